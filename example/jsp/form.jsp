<html>
<head><title>Order</title></head>
<body>
<form action="next.jsp" method="post">
<p>
<input type="hidden" name="step" value="2">
<input type="hidden" name="note" value="<%= request.getParameter("user") %>">
<select name="color"><option>red</option><% for (String c : new String[] { "blue", "green" }) { %><option><%= c %></option><% } %></select>
<input type="submit" value="Go">
</p>
</form>
</body>
</html>
