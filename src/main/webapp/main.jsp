<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>iCanteen</title></head>
<body>
<p>${sessionScope.SPRING_SECURITY_CONTEXT.authentication.principal.user.firstName}
   ${sessionScope.SPRING_SECURITY_CONTEXT.authentication.principal.user.lastName} | <a href="logout">Odhlásit</a></p>
</body>
</html>
