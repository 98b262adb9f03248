<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Hearts</title>
</head>
<body>
<p>Take as few points as you can in your tricks: each heart is one point and the queen of spades thirteen. Take all 26 and you shoot the moon, and every other player takes 26 instead. The lowest score wins.</p>
<c:choose>
    <c:when test="${matchType == 'POINTS_TARGET'}"><p>The match ends when a player reaches ${target} points.</p></c:when>
    <c:when test="${matchType == 'FIXED_DEALS'}"><p>The match lasts ${target} deals.</p></c:when>
    <c:when test="${matchType == 'SINGLE_HAND'}"><p>The match is a single hand.</p></c:when>
</c:choose>
</body>
</html>
