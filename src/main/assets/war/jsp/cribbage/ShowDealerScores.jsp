<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/victoryDialog.css">
    <title>Show</title>
</head>
<body>
<p><c:out value="${player.name}"/>: hand</p>
<table>
    <c:forEach var="score" items="${handScores}">
        <tr><td>${score.key}</td><td>${score.value}</td></tr>
    </c:forEach>
</table>
<p><c:out value="${player.name}"/>: crib</p>
<table>
    <c:forEach var="score" items="${cribScores}">
        <tr><td>${score.key}</td><td>${score.value}</td></tr>
    </c:forEach>
</table>
<form action="submitAction" method="post">
    <input type="hidden" name="action" value="1">
    <button type="submit">OK</button>
</form>
</body>
</html>
