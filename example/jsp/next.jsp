<% if (request.getParameter("step") != null) { %><jsp:forward page="save.jsp"/><% } %>
<html>
<head><title>Missing step</title></head>
<body>
<p>No step was given.</p>
</body>
</html>
