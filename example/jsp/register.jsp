<%@ taglib prefix="s" uri="/struts-tags" %>
<html>
<head><title>Register</title></head>
<body>
<s:form action="register">
<s:hidden name="plan" value="basic"/>
<s:textfield name="email" label="Email"/>
<s:submit/>
</s:form>
</body>
</html>
