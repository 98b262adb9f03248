<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/victoryDialog.css">
    <title>Your bid</title>
</head>
<body>
<table>
    <c:forEach var="bid" items="${currentBids}">
        <tr><td><c:out value="${bid.key}"/></td><td>${bid.value}</td></tr>
    </c:forEach>
</table>
<c:if test="${existingBid != null}"><p>Your partner bid ${existingBid}.</p></c:if>
<form action="submitAction" method="post">
    <p>How many tricks will you take?</p>
    <select name="bid">
        <c:forEach var="n" begin="0" end="13"><option value="${n}">${n}</option></c:forEach>
    </select>
    <button type="submit">Bid</button>
</form>
</body>
</html>
