<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/help.css">
    <title>Standard</title>
</head>
<body>
<p>The standard pack: 52 cards in four suits, ace to king, and two jokers.</p>
</body>
</html>
