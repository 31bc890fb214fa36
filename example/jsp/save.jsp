<% session.setAttribute("step", request.getParameter("step")); %>
<html>
<head><title>Saved</title></head>
<body>
<p>Saved. Note: <%= request.getParameter("note") %></p>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
