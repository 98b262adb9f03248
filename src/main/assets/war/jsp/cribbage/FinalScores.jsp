<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/victoryDialog.css">
    <title><c:out value="${title}"/></title>
</head>
<body>
<p><c:out value="${message}"/></p>
<table>
    <c:forEach var="score" items="${playersToScores}">
        <tr><td><c:out value="${score.key}"/></td><td>${score.value}</td></tr>
    </c:forEach>
</table>
</body>
</html>
