<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Spades</title>
</head>
<body>
<p>Play in partnerships of two. Before each hand, every player bids the number of tricks they will take; spades are always trumps. Make your partnership's bid to score, and be the first partnership past the target score to win.</p>
</body>
</html>
