<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/help.css">
    <title>Baraja española</title>
</head>
<body>
<p>The Spanish pack: cards ace to nine, with jack, queen and king, in four suits, and two jokers. It has no tens.</p>
</body>
</html>
