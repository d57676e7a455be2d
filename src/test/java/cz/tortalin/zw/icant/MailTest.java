/*
 * Runs the mailer's history report, low-credit and no-orders tasks against a GreenMail SMTP server
 * and checks who receives mail and what the report contains. The server runs for the whole class.
 * Each test starts with empty mailboxes and with the mailer's debug and no-orders flags reset,
 * since the tests change them.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.mailing.ApplicationMailer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The three scheduled mailings, sent to an in-process SMTP server at the mail.port
 * setting.
 */
public class MailTest extends CanteenTestBase {

    private static GreenMail smtp;

    @Autowired
    private ApplicationMailer mailer;

    @BeforeClass
    public static void startSmtp() {
        // Integer.getInteger gives null when mail.port is unset, and unboxing that null fails, so
        // the property is required.
        smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.port"), "localhost", "smtp"));
        smtp.start();
    }

    @AfterClass
    public static void stopSmtp() {
        smtp.stop();
    }

    @Before
    public void emptyMailboxes() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        mailer.setDebug(false);
        mailer.setNoOrdersEnabled(true);
    }

    private void optIn(int stravnikId, String key) {
        // A preference of 'true' under the task's key opts the diner in.
        jdbc.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (?, ?, 'true')", stravnikId, key);
    }

    /**
     * Only the first recipient of each message is taken, and the mailboxes are then purged so that
     * the next call sees only new mail.
     */
    private List<String> receivers() throws Exception {
        List<String> receivers = new ArrayList<>();
        for (MimeMessage message : smtp.getReceivedMessages()) {
            receivers.add(message.getAllRecipients()[0].toString());
        }
        smtp.purgeEmailFromAllMailboxes();
        return receivers;
    }

    @Test
    public void historyReportGoesToOptedInDinersWithBalanceAndOrders() throws Exception {
        optIn(1, "historyReport");
        optIn(3, "historyReport");
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        // Period keys are a two-digit month followed by a two-digit year, as in 0116. Last month
        // opens at 1000 and closes at 940, matching the 60 of orders.
        jdbc.update("INSERT INTO pavzust VALUES (1, ?, 940), (1, ?, 1000)", String.format("%tm%<ty", lastMonth),
                String.format("%tm%<ty", lastMonth.minusMonths(1)));
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, ?, 1, 2)",
                java.sql.Date.valueOf(lastMonth.withDayOfMonth(3)));
        mailer.historyReportTask();
        MimeMessage[] messages = smtp.getReceivedMessages();
        // Diner 3 opted in as well but gets no mail, as the test name requires both a balance and
        // orders.
        assertEquals(1, messages.length);
        assertEquals("novak@example.com", messages[0].getAllRecipients()[0].toString());
        String html = (String) messages[0].getContent();
        assertTrue(html.contains("Počáteční stav konta"));
        assertTrue(html.contains(">1000.0 Kč<") && html.contains(">60.0 kč<") && html.contains(">940.0 Kč<"));
        assertTrue(html.contains(">Oběd 1 </td>") && html.contains(">60.0 Kč<"));
        assertTrue(html.contains("Závodní jídelna"));
    }

    @Test
    public void lowCreditMailGoesOnceUntilCreditRisesAboveTheLevel() throws Exception {
        optIn(1, "noEnoughCredit");
        optIn(2, "noEnoughCredit");
        // Raising the level to 1500 puts both opted-in diners below it.
        jdbc.update("UPDATE tstravnicistat SET kreditSend = 1500");
        mailer.noEnoughCreditTask();
        assertEquals(java.util.Arrays.asList("novak@example.com", "svobodova@example.com"), receivers());
        // A second run sends nothing, because each diner has already been warned.
        mailer.noEnoughCreditTask();
        assertEquals(0, receivers().size());

        // A payment of 600 lifts diner 1 above the level without any mail; the later -200 drops
        // the credit below it again, so a new warning goes out.
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DruhPlatby_Id) VALUES (1, 600, CURDATE(), 1)");
        mailer.noEnoughCreditTask();
        assertEquals(0, receivers().size());
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DruhPlatby_Id) VALUES (1, -200, CURDATE(), 1)");
        mailer.noEnoughCreditTask();
        assertEquals(java.util.Arrays.asList("novak@example.com"), receivers());
    }

    @Test
    public void noOrdersMailSkipsDinersWithOrdersAndDebugRedirects() throws Exception {
        optIn(1, "noOrdersMailing");
        optIn(2, "noOrdersMailing");
        optIn(3, "noOrdersMailing");
        // a meal after next Monday whatever weekday today is; Svobodová has orders on both meal days
        String later = LocalDate.now().plusDays(10).toString();
        jdbc.update("INSERT INTO jidlo (cid, datum, id_misto, schvaleno) VALUES (1, ?, 1, 1)", later);
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (2, 1, ?, 1, 1), (2, 1, ?, 1, 1)", DAY, later);
        mailer.noOrderTask();
        assertEquals(java.util.Arrays.asList("novak@example.com"), receivers());

        mailer.setDebug(true);
        // With debug on, the one mail goes to the debug receiver instead of the diner.
        mailer.noOrderTask();
        assertEquals(java.util.Arrays.asList("debug@localhost"), receivers());

        mailer.setNoOrdersEnabled(false);
        // With the no-orders flag off, the task sends nothing at all.
        mailer.noOrderTask();
        assertEquals(0, receivers().size());
    }
}
