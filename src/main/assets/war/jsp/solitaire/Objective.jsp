<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Solitaire</title>
</head>
<body>
<p>Move all 52 cards onto the four foundations, each built up in one suit from ace to king. On the seven tableau piles, build down in alternating colours, and turn cards from the stock when you have no other move.</p>
</body>
</html>
