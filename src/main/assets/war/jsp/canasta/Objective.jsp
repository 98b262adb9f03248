<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Canasta</title>
</head>
<body>
<p>Score points by laying down melds of three or more cards of one rank; jokers and twos are wild. A meld of seven cards is a canasta and earns a bonus. The first side to reach the target score, 5000 unless the game was set otherwise, wins.</p>
</body>
</html>
