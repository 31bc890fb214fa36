<html>
<head><title>Broken</title></head>
<body>
<ul><p>Not a list item</p></ul>
</body>
</html>
