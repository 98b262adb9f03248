<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" type="text/css" href="/css/${isGameRunning ? 'help' : 'chooser'}.css">
    <title>Sandbox Mode</title>
</head>
<body>
<p>There are no rules and no winner: deal, move and turn cards as you like, and save the table as a template to play it again.</p>
</body>
</html>
