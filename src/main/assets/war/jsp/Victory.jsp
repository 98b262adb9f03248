<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:choose>
    <c:when test="${playerState == 'WON'}"><c:set var="title" value="You won!"/><c:set var="text" value="Congratulations, you won the game."/></c:when>
    <c:when test="${playerState == 'LOST'}"><c:set var="title" value="You lost"/><c:set var="text" value="Better luck next time."/></c:when>
    <c:when test="${playerState == 'DRAWN'}"><c:set var="title" value="A draw"/><c:set var="text" value="The game ended in a draw."/></c:when>
    <c:otherwise><c:set var="title" value="Game over"/><c:set var="text" value="The game has ended."/></c:otherwise>
</c:choose>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/victoryDialog.css">
    <title>${title}</title>
</head>
<body>
<p>${text}</p>
</body>
</html>
