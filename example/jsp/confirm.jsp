<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Confirm</title></head>
<body>
<s:form action="confirm">
<s:hidden name="code" value="42"/>
<s:hidden name="comment" value="none"/>
<s:submit/>
</s:form>
</body>
</html>
