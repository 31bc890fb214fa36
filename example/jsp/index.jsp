<html>
<head><title>Start</title></head>
<body>
<p><a href="form.jsp?user=guest">Start</a></p>
</body>
</html>
