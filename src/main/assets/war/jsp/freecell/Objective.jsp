<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Freecell</title>
</head>
<body>
<p>Move all 52 cards onto the four foundations, each built up in one suit from ace to king. Every card is dealt face up; build the tableau down in alternating colours, and park single cards in the free cells while you work.</p>
</body>
</html>
