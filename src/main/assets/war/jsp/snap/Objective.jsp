<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Snap</title>
</head>
<body>
<p>Win all the cards. Players take turns turning up the top card of their pile; when two turned-up cards match in rank, be the first to call Snap! to take the matching piles. A call with no match puts your turned-up cards in the pool.</p>
</body>
</html>
