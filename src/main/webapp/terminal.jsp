<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>iCanteen - terminál</title></head>
<body>
<h1>iCanteen - terminál</h1>
<% if (request.getParameter("error") != null) { %><p class="error">Čip nebyl přijat.</p><% } %>
<%-- The chip reader types the chip number into this field and ends it with Enter --%>
<form method="post" action="terminalLogin">
    <label>Přiložte čip <input type="text" name="username" autofocus autocomplete="off"></label>
    <input type="hidden" name="password" value="chipLogin">
</form>
</body>
</html>
