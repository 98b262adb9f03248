<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Cribbage</title>
</head>
<body>
<p>Be the first to peg 121 points. Each hand you lay two cards in the crib, then play in turn without the count passing 31, scoring for fifteens, pairs, runs, 31 and the last card. Then each hand, and the dealer's crib, is scored with the turned-up card.</p>
</body>
</html>
