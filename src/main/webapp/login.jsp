<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>iCanteen - přihlášení</title></head>
<body>
<h1>iCanteen</h1>
<% if (request.getParameter("error") != null) { %><p class="error">Přihlášení se nezdařilo.</p><% } %>
<form method="post" action="login">
    <label>Přihlašovací jméno <input type="text" name="username" autofocus></label><br>
    <label>Heslo <input type="password" name="password"></label><br>
    <button type="submit">Přihlásit</button>
</form>
<p><a href="terminal.jsp">Přihlášení čipem</a></p>
</body>
</html>
