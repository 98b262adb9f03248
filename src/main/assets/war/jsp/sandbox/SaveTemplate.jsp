<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/victoryDialog.css">
    <title>Save template</title>
</head>
<body>
<form action="../../actions" method="post">
    <input type="hidden" name="name" value="Save">
    <p>Template name: <input type="text" name="templateName" value="<c:out value="${name}"/>"></p>
    <button type="submit">Save</button>
    <button type="submit" name="cancel" value="true">Cancel</button>
</form>
</body>
</html>
