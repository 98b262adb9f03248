<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title><c:out value="${param.templateName}"/></title>
</head>
<body>
<p><c:out value="${param.templateName}"/> is a table saved from Sandbox Mode. There are no rules and no winner: move and turn the cards as you like.</p>
</body>
</html>
