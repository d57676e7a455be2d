<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="cz.tortalin.zw.icant.db.UserController, cz.tortalin.zw.icant.functions.SecurityFunction, cz.tortalin.zw.icant.util.ScopeUtils" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="ic" uri="http://icanteen/tags" %>
<%
    UserController uc = (UserController) ScopeUtils.getScopedObject("userController");
    String day = request.getParameter("day");
    if (day == null) {
        day = (String) session.getAttribute("day");
    }
    if (day == null) {
        day = ((SecurityFunction) ScopeUtils.getScopedObject("securityFunction")).getInitialDateIncrement();
    }
    session.setAttribute("day", day);

    // An action runs only when its link's hash matches its item, day and operation
    String op = request.getParameter("op");
    String id = request.getParameter("id");
    if (op != null && id != null) {
        String done = "hash";
        if (uc.isOperationHashEquals(request.getParameter("hash"), id, day, op)) {
            boolean ok = false;
            switch (op) {
                case "order": ok = uc.makeOrder(day, id); break;
                case "allDay": ok = uc.makeAllDayOrder(day, id); break;
                case "reorder": ok = uc.makeOrder(day, id, uc.getUser().getVydejna(), true); break;
                case "plus": ok = uc.plusOrder(day, id); break;
                case "minus": ok = uc.minusOrder(day, id); break;
                case "delete": ok = uc.deleteOrder(day, id); break;
                case "burzaPlus": ok = uc.plusBurza(day, id); break;
                case "burzaMinus": ok = uc.minusBurza(day, id); break;
                case "burzaGet": ok = uc.getBurza(day, id, "0", String.valueOf(uc.getUser().getVydejna())); break;
                case "vydejna": ok = uc.changeServery(request.getParameter("vydejna"), id); break;
                default: break;
            }
            done = String.valueOf(ok);
        }
        response.sendRedirect("main.jsp?day=" + day + "&done=" + done);
        return;
    }
    pageContext.setAttribute("day", day);
    pageContext.setAttribute("uc", uc);
    pageContext.setAttribute("user", uc.getUser());
    pageContext.setAttribute("tablesDao", ScopeUtils.getScopedObject("tablesDao"));
%>
<fmt:setLocale value="${user.locale}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>iCanteen</title>
<script src="webjars/jquery/3.7.1/jquery.min.js"></script>
<style>
    .KalTable td { cursor: default; }
    .Kal1 { background: #dde8ff; cursor: pointer; }
    .Kal6 { background: #b6e3b6; cursor: pointer; }
    .Kal5 { font-weight: bold; outline: 2px solid #333; }
    .KalDnes { color: #c00; }
    .KalOtherMonth { opacity: 0.5; }
    .meals td { padding: 4px 8px; border-bottom: 1px solid #ddd; }
    .error { color: #c00; }
</style>
</head>
<body>
<p>Poslední přihlášení: ${user.lastLogin} | <a href="settings.xhtml">Nastavení</a> | <a href="payments.xhtml">Přehled konta</a> | <a href="logout">Odhlásit</a></p>

<ic:calendar/>

<div id="mainContext">
    <h2>${day}</h2>
    <c:choose>
        <c:when test="${param.done == 'true'}"><p>Provedeno.</p></c:when>
        <c:when test="${param.done == 'false'}"><p class="error">Akci nebylo možné provést.</p></c:when>
        <c:when test="${param.done == 'hash'}"><p class="error">Neplatný odkaz, nic nebylo změněno.</p></c:when>
    </c:choose>
    <p>${user.firstName} ${user.lastName} | Kredit: <fmt:formatNumber value="${user.zustatekKreditu}" minFractionDigits="2" maxFractionDigits="2"/> Kč
       | Výdejna: ${uc.getVydejnaName(user.vydejna += '')}
       <c:set var="lastOrder" value="${uc.getLastOrderDate()}"/>
       <c:if test="${lastOrder != null}">| Poslední objednávka: <fmt:formatDate value="${lastOrder}" pattern="yyyy-MM-dd"/></c:if></p>
    <c:if test="${uc.statusBlocked}"><p class="error">Objednávání je na Vaší výdejně zablokováno.</p></c:if>

    <c:set var="vydejny" value="${tablesDao.getVydejny(user)}"/>
    <table class="meals">
        <tr><th>Druh</th><th>Jídlo</th><th>Cena</th><th>Objednat do / zrušit do</th><th>Objednáno</th><th>Burza</th><th></th></tr>
        <c:forEach var="meal" items="${tablesDao.getDayMeals(user, day)}">
            <c:set var="limit" value="${uc.getLimitByChod(day, meal.chodId)}"/>
            <tr>
                <td>${meal.chodTxt}</td>
                <td>${meal.nazev}</td>
                <td><fmt:formatNumber value="${uc.getMealPrice(day, meal.chodId)}" minFractionDigits="2" maxFractionDigits="2"/> Kč</td>
                <td><fmt:formatDate value="${limit.objednatDoDisplay}" pattern="HH:mm"/> / <fmt:formatDate value="${limit.zrusitDoDisplay}" pattern="HH:mm"/></td>
                <td>
                    <c:if test="${meal.objednavkaId != null}">${meal.kusu} ks (${meal.objVydejnaTxt})<c:if test="${meal.burza == 1}">, nabízeno na burze</c:if></c:if>
                    <c:if test="${uc.hasNeplatneOrder(day, meal.chodId)}"><span class="error">zrušeno</span></c:if>
                </td>
                <td><c:if test="${meal.naBurze > 0}">${meal.naBurze} ks
                    <a href="main.jsp?day=${day}&amp;op=burzaGet&amp;id=${meal.chodId}&amp;hash=${uc.getOperationHash(meal.chodId, day, 'burzaGet')}">převzít</a></c:if></td>
                <td>
                <c:choose>
                    <c:when test="${meal.objednavkaId == null}">
                        <c:choose>
                            <c:when test="${uc.hasUserTypeOrdered(day, meal.typChodu, false)}">
                                <a href="main.jsp?day=${day}&amp;op=reorder&amp;id=${meal.chodId}&amp;hash=${uc.getOperationHash(meal.chodId, day, 'reorder')}">přeobjednat</a>
                            </c:when>
                            <c:otherwise>
                                <a href="main.jsp?day=${day}&amp;op=order&amp;id=${meal.chodId}&amp;hash=${uc.getOperationHash(meal.chodId, day, 'order')}">objednat</a>
                                <a href="main.jsp?day=${day}&amp;op=allDay&amp;id=${meal.chodId}&amp;hash=${uc.getOperationHash(meal.chodId, day, 'allDay')}">objednat celý den</a>
                            </c:otherwise>
                        </c:choose>
                    </c:when>
                    <c:otherwise>
                        <c:set var="oid" value="${meal.objednavkaId}"/>
                        <a href="main.jsp?day=${day}&amp;op=plus&amp;id=${oid}&amp;hash=${uc.getOperationHash(oid, day, 'plus')}">+1</a>
                        <a href="main.jsp?day=${day}&amp;op=minus&amp;id=${oid}&amp;hash=${uc.getOperationHash(oid, day, 'minus')}">&minus;1</a>
                        <a href="main.jsp?day=${day}&amp;op=delete&amp;id=${oid}&amp;hash=${uc.getOperationHash(oid, day, 'delete')}">zrušit</a>
                        <c:choose>
                            <c:when test="${meal.burza == 1}"><a href="main.jsp?day=${day}&amp;op=burzaMinus&amp;id=${oid}&amp;hash=${uc.getOperationHash(oid, day, 'burzaMinus')}">stáhnout z burzy</a></c:when>
                            <c:otherwise><a href="main.jsp?day=${day}&amp;op=burzaPlus&amp;id=${oid}&amp;hash=${uc.getOperationHash(oid, day, 'burzaPlus')}">nabídnout na burzu</a></c:otherwise>
                        </c:choose>
                        | výdejna:
                        <c:forEach var="v" items="${vydejny}">
                            <a href="main.jsp?day=${day}&amp;op=vydejna&amp;id=${oid}&amp;vydejna=${v.Vydejna_Id}&amp;hash=${uc.getOperationHash(oid, day, 'vydejna')}">${v.VydejnaTxt}</a>
                        </c:forEach>
                    </c:otherwise>
                </c:choose>
                </td>
            </tr>
        </c:forEach>
    </table>
</div>
</body>
</html>
