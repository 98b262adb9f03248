<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Rummy</title>
</head>
<body>
<p>Be the first to lay down all your cards in melds: sets of cards of one rank, or runs in one suit. On your turn, draw from the stock or the discard pile, meld what you can, and discard one card. The winner of a hand scores the cards left in the other hands.</p>
<c:choose>
    <c:when test="${matchType == 'POINTS_TARGET'}"><p>The match ends when a player reaches ${target} points.</p></c:when>
    <c:when test="${matchType == 'FIXED_DEALS'}"><p>The match lasts ${target} deals.</p></c:when>
    <c:when test="${matchType == 'SINGLE_HAND'}"><p>The match is a single hand.</p></c:when>
</c:choose>
</body>
</html>
