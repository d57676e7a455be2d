/*
 * Drives the user controller's ordering, exchange, výdejna and day-information calls for a
 * signed-in diner, then checks the results three ways: the returned booleans, the CanteenUser's
 * credit balance and the table rows read with JDBC. Each test starts from the base class's fixture
 * data and changes settings or rows in place to reach one rule. signIn must come before any
 * controller call, and the user it returns is the object whose balance the tests then read. The
 * credit figures follow from novak's 1000 balance, a subsidized price of 30 for meal 1, and 60 for
 * each further piece, since 1000 - 30 - 60 = 910.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.UserController;

import java.net.URLDecoder;
import java.sql.Date;
import java.time.LocalDate;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Ordering, cancelling, the exchange, výdejna changes and day information, and the
 * rules they rest on.
 */
public class OrderTest extends CanteenTestBase {

    @Autowired
    private UserController userController;

    /**
     * Counts rows, not their count column, for diner 1 and one statistics type: type 1 follows an
     * order, types 3 and 4 follow adding and removing a piece.
     */
    private int statistics(int type) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1 AND type = ?", Integer.class, type);
    }

    @Test
    public void orderDeductsPriceAndSplitsSubsidy() {
        CanteenUser user = signIn("novak");
        assertTrue(userController.makeOrder(DAY, "1"));
        assertEquals(1, kusu(1, 1));
        // The single piece ordered at the subsidized price is counted in KusuC1, and 1000 - 30
        // leaves 970.
        assertEquals(1, (int) jdbc.queryForObject("SELECT KusuC1 FROM tobjednavky WHERE Objednavka_Id = ?", Integer.class, orderId(1, 1)));
        assertEquals(970, user.getZustatekKreditu(), 0.001);
        assertEquals(1, statistics(1));
    }

    @Test
    public void wholeDayOrdersOneMealOfEachOtherType() {
        signIn("novak");
        // Meal 2 gets no piece because it has the same type as meal 1, as the reorder test shows;
        // meals 1 and 3 get one piece each.
        assertTrue(userController.makeAllDayOrder(DAY, "1"));
        assertEquals(1, kusu(1, 1));
        assertEquals(0, kusu(1, 2));
        assertEquals(1, kusu(1, 3));
    }

    @Test
    public void reorderReplacesTheMealOfTheSameType() {
        signIn("novak");
        userController.makeOrder(DAY, "1");
        // The second piece is charged without subsidy: 970 - 60 = 910.
        userController.plusOrder(DAY, String.valueOf(orderId(1, 1)));
        CanteenUser user = userController.getUser();
        assertEquals(910, user.getZustatekKreditu(), 0.001);
        // This makeOrder form, with the extra arguments 1 and true, swaps both pieces of meal 1
        // for one piece of meal 2: 910 + 90 refunded - 30 charged = 970.
        assertTrue(userController.makeOrder(DAY, "2", 1, true));
        assertEquals(0, kusu(1, 1));
        assertEquals(1, kusu(1, 2));
        assertEquals(970, user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void plusAndMinusOnePiece() {
        CanteenUser user = signIn("novak");
        userController.makeOrder(DAY, "1");
        String id = String.valueOf(orderId(1, 1));
        // Adding a piece raises the count to 2 and costs the full 60; removing it brings the
        // balance back and logs one row each of types 3 and 4.
        assertTrue(userController.plusOrder(DAY, id));
        assertEquals(2, kusu(1, 1));
        assertEquals(910, user.getZustatekKreditu(), 0.001);
        assertTrue(userController.minusOrder(DAY, id));
        assertEquals(1, kusu(1, 1));
        assertEquals(1, statistics(3));
        assertEquals(1, statistics(4));
        double credit = user.getZustatekKreditu();
        // Every ordered piece is marked as issued (VydanoKusu = Kusu), so removing a piece must
        // fail and leave both the count and the balance as they were.
        jdbc.update("UPDATE tobjednavky SET VydanoKusu = Kusu");
        assertFalse(userController.minusOrder(DAY, id));
        assertEquals(1, kusu(1, 1));
        assertEquals(credit, user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void cancelDeletesTheOrderAndRestoresCredit() {
        CanteenUser user = signIn("novak");
        userController.makeOrder(DAY, "1");
        // Cancelling deletes the row outright, since usePlatne is not set here, and refunds the
        // 30.
        assertTrue(userController.deleteOrder(DAY, String.valueOf(orderId(1, 1))));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM tobjednavky", Integer.class));
        assertEquals(1000, user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void exchangeOfferWithdrawAndTake() {
        signIn("novak");
        userController.makeOrder(DAY, "1");
        String id = String.valueOf(orderId(1, 1));
        // Offering and then withdrawing leaves Burza at 0; the offer is made again so that the
        // second diner has something to take.
        assertTrue(userController.plusBurza(DAY, id));
        assertTrue(userController.minusBurza(DAY, id));
        assertEquals(0, (int) jdbc.queryForObject("SELECT Burza FROM tobjednavky WHERE Objednavka_Id = " + id, Integer.class));
        userController.plusBurza(DAY, id);

        // From here the controller acts for svobodova, whose order for meal 1 receives the piece.
        CanteenUser taker = signIn("svobodova");
        assertTrue(userController.getBurza(DAY, "1", "0", "1"));
        // The taken piece moves from the first diner's order, now at 0 pieces, to the taker's
        // order, now at 1.
        assertEquals(0, kusu(1, 1));
        assertEquals(1, kusu(2, 1));
        assertEquals(470, taker.getZustatekKreditu(), 0.001);
    }

    @Test
    public void changeServeryOnlyToAPublicAllowedVydejna() {
        signIn("novak");
        userController.makeOrder(DAY, "1");
        String id = String.valueOf(orderId(1, 1));
        // Výdejna 3 is always refused; výdejna 2 is refused only while tzakvyd holds the row (1,
        // 2) and accepted once that table is empty.
        assertFalse(userController.changeServery("3", id));
        jdbc.update("INSERT INTO tzakvyd VALUES (1, 2)");
        assertFalse(userController.changeServery("2", id));
        jdbc.update("DELETE FROM tzakvyd");
        assertTrue(userController.changeServery("2", id));
        assertEquals(2, (int) jdbc.queryForObject("SELECT Vydejna_Id FROM tobjednavky WHERE Objednavka_Id = " + id, Integer.class));
    }

    @Test
    public void dayInformation() {
        signIn("novak");
        assertEquals(30, userController.getMealPrice(DAY, 1), 0.001);
        assertNotNull(userController.getLimitByChod(DAY, 1).getObjednatDoDisplay());
        assertFalse(userController.hasUserTypeOrdered(DAY, 1, false));
        userController.makeOrder(DAY, "1");
        assertTrue(userController.hasUserTypeOrdered(DAY, 1, false));
        assertEquals(30, userController.getMealSumPrice(DAY, 1), 0.001);
        assertNotNull(userController.getLimitByObjednavka(DAY, orderId(1, 1)));
        assertEquals(1000, userController.getZustatekKreditu(Date.valueOf(LocalDate.now())), 0.001);
        // Today's balance is still 1000 and the balance 30 days ahead is 970, so the order's 30
        // counts only from DAY on.
        assertEquals(970, userController.getZustatekKreditu(Date.valueOf(LocalDate.now().plusDays(30))), 0.001);
        assertEquals("Pobočka", userController.getVydejnaName("2"));
        assertEquals(DAY, new java.text.SimpleDateFormat("yyyy-MM-dd").format(userController.getLastOrderDate()));
        // With the online flag off and the offline flag on, getLastOrderDate gives the fixed
        // 2010-01-01 instead of DAY.
        setting("showLastOrderOnline", "0");
        setting("showLastOrderOffline", "1");
        assertEquals("2010-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(userController.getLastOrderDate()));
        assertFalse(userController.isStatusBlocked());
        // A single tblokace row (1, 1) turns the diner's status to blocked.
        jdbc.update("INSERT INTO tblokace VALUES (1, 1)");
        assertTrue(userController.isStatusBlocked());
    }

    @Test
    public void operationHashMatchesOnlyItsOwnLink() throws Exception {
        signIn("novak");
        // The hash comes URL-encoded for a link and is decoded before comparing; it matches only
        // the id, date and operation name it was made for.
        String hash = URLDecoder.decode(userController.getOperationHash(1, DAY, "makeOrder"), "UTF-8");
        assertTrue(userController.isOperationHashEquals(hash, "1", DAY, "makeOrder"));
        assertFalse(userController.isOperationHashEquals(hash, "2", DAY, "makeOrder"));
        assertFalse(userController.isOperationHashEquals(hash, "1", DAY, "deleteOrder"));
    }

    // Rules

    @Test
    public void orderAndCancelAreRefusedAfterTheirLimits() {
        signIn("novak");
        userController.makeOrder(DAY, "1");
        // With both limits 8 days before the meal the deadlines have passed, so a new order and a
        // cancel are both refused and the existing piece stays.
        jdbc.update("UPDATE rtr_sablony SET daysObjednat = 8, daysZrusit = 8");
        assertFalse(userController.makeOrder(DAY, "2"));
        assertFalse(userController.deleteOrder(DAY, String.valueOf(orderId(1, 1))));
        assertEquals(1, kusu(1, 1));
    }

    @Test
    public void creditIsCheckedUnlessMaxKreditAllowsIt() {
        // With no payments the balance is 0, and the order for 30 is refused.
        jdbc.update("DELETE FROM tplatby");
        signIn("novak");
        assertFalse(userController.makeOrder(DAY, "1"));
        // After SimulaceKr 0 and limitKr -100 and a new sign-in, the order is accepted: 0 - 30 =
        // -30, above the -100 limit.
        jdbc.update("UPDATE tstravnici SET SimulaceKr = 0, limitKr = -100 WHERE Stravnik_Id = 1");
        CanteenUser user = signIn("novak");
        assertTrue(userController.makeOrder(DAY, "1"));
        assertEquals(-30, user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void specialRules() {
        // 1: one meal of a type a day
        jdbc.update("UPDATE tstravnicistat SET specialniPravidlo = 1 WHERE Stravnik_Id = 1");
        signIn("novak");
        assertTrue(userController.makeOrder(DAY, "1"));
        // Meal 2 has the same type as meal 1, so rule 1 refuses it.
        assertFalse(userController.makeOrder(DAY, "2"));
        jdbc.update("DELETE FROM tobjednavky");

        // 2: one piece per meal, also from the exchange
        jdbc.update("UPDATE tstravnicistat SET specialniPravidlo = 2 WHERE Stravnik_Id = 1");
        // Diner 2 offers one piece of meal 1; once novak holds a piece of meal 1, taking the offer
        // would make two, so it is refused and diner 2 keeps the piece.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Burza, BurzaDatumCas) VALUES (2, 1, ?, 1, 1, 1, NOW())", DAY);
        signIn("novak");
        assertTrue(userController.makeOrder(DAY, "1"));
        assertFalse(userController.getBurza(DAY, "1", "0", "1"));
        assertEquals(1, kusu(2, 1));
        jdbc.update("DELETE FROM tobjednavky");

        // 7 and 8: cancelling one order cancels the whole day
        jdbc.update("UPDATE tstravnicistat SET specialniPravidlo = 8 WHERE Stravnik_Id = 1");
        signIn("novak");
        userController.makeAllDayOrder(DAY, "1");
        // With rule 8, cancelling only meal 1's order removes every row of the whole-day order.
        assertTrue(userController.deleteOrder(DAY, String.valueOf(orderId(1, 1))));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM tobjednavky", Integer.class));

        // 9: orders without credit
        jdbc.update("UPDATE tstravnicistat SET specialniPravidlo = 9 WHERE Stravnik_Id = 1");
        // Payments are deleted as in the credit test, yet under rule 9 the order still goes
        // through.
        jdbc.update("DELETE FROM tplatby");
        signIn("novak");
        assertTrue(userController.makeOrder(DAY, "1"));
    }

    @Test
    public void subsidyGoesToPocetDotPiecesAndPocetKusuDoPerType() {
        signIn("novak");
        userController.makeOrder(DAY, "1");
        String id = String.valueOf(orderId(1, 1));
        userController.plusOrder(DAY, id);
        userController.plusOrder(DAY, id);
        userController.makeOrder(DAY, "2");
        // Three pieces of meal 1 and one of meal 2, which share a type, give KusuC1 and KusuC2 of
        // 1 and 2 for meal 1 and 0 and 1 for meal 2. The subsidy covers one piece per type for the
        // day. The union lists both columns per row, ordered by Chod_Id and then by column.
        assertEquals(java.util.Arrays.asList(1, 2, 0, 1), jdbc.queryForList(
                "SELECT x FROM (SELECT Chod_Id, 1 AS k, KusuC1 AS x FROM tobjednavky UNION ALL SELECT Chod_Id, 2, KusuC2 FROM tobjednavky) t ORDER BY Chod_Id, k",
                Integer.class));
        // Once PocetKusuDo and pocetdot are both 0, removing a piece recounts the split and no
        // piece stays in KusuC1.
        jdbc.update("UPDATE tcenik SET PocetKusuDo = 0");
        jdbc.update("UPDATE tkategorie SET pocetdot = 0");
        userController.minusOrder(DAY, id);
        assertEquals(0, (int) jdbc.queryForObject("SELECT SUM(KusuC1) FROM tobjednavky", Integer.class));
    }

    @Test
    public void exchangeTakesOnePieceFromTheOldestOffer() {
        // Diner 2 offers 2 pieces from an hour ago and diner 3 one piece from two hours ago; the
        // taker gets diner 3's older piece, and diner 2's offer stays untouched.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Burza, BurzaDatumCas) VALUES "
                + "(2, 1, ?, 1, 2, 1, NOW() - INTERVAL 1 HOUR), (3, 1, ?, 1, 1, 1, NOW() - INTERVAL 2 HOUR)", DAY, DAY);
        signIn("novak");
        assertTrue(userController.getBurza(DAY, "1", "0", "1"));
        assertEquals(1, kusu(1, 1));
        assertEquals(2, kusu(2, 1));
        assertEquals(0, kusu(3, 1));
        // Nothing was offered for the day 8 days ahead, and taking there fails.
        assertFalse(userController.getBurza(LocalDate.now().plusDays(8).toString(), "1", "0", "1"));
    }

    @Test
    public void everyDinerCountsHisOwnLastClosing() {
        // Closing rows from ten days back with balances 200 and 300 feed each diner's own total:
        // novak's 1000 becomes 1200 and svobodova reaches 800.
        jdbc.update("INSERT INTO tuzaverka (Stravnik_Id, DatumUzaverky, ZustatekKontaUz) VALUES "
                + "(1, CURDATE() - INTERVAL 10 DAY, 200), (2, CURDATE() - INTERVAL 10 DAY, 300)");
        assertEquals(1200, signIn("novak").getZustatekKreditu(), 0.001);
        assertEquals(800, signIn("svobodova").getZustatekKreditu(), 0.001);
        // The explicit form with diner id 2 and a range of today alone gives the same 800.
        assertEquals(800, userController.getZustatekKreditu(2, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now())), 0.001);
        // Turning useDonation on leaves both balances unchanged.
        setting("useDonation", "1");
        assertEquals(1200, signIn("novak").getZustatekKreditu(), 0.001);
        assertEquals(800, signIn("svobodova").getZustatekKreditu(), 0.001);
    }

    @Test
    public void platneModeKeepsCancelledOrderAndSource8IsRefunded() {
        setting("usePlatne", "1");
        CanteenUser user = signIn("novak");
        userController.makeOrder(DAY, "1");
        assertTrue(userController.deleteOrder(DAY, String.valueOf(orderId(1, 1))));
        // With usePlatne the cancelled order stays as a row with Platne -1, and the credit still
        // returns to 1000; queryForObject needs exactly one row, so no other row may exist.
        assertEquals(-1, (int) jdbc.queryForObject("SELECT Platne FROM tobjednavky", Integer.class));
        assertTrue(userController.hasNeplatneOrder(DAY, 1L));
        assertEquals(1000, user.getZustatekKreditu(), 0.001);

        // The order for meal 2 is inserted directly with ZdrojObj_Id 8; cancelling it writes a
        // payment row of method 9 with a positive amount.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, ZdrojObj_Id) VALUES (1, 1, ?, 2, 1, 8)", DAY);
        assertTrue(userController.deleteOrder(DAY, String.valueOf(orderId(1, 2))));
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM tplatby WHERE ZpusobPlatby_Id = 9 AND Castka > 0", Integer.class));
    }
}
