/*
 * Changes the signed-in CanteenUser's fields, runs the controller's settings actions, and checks
 * the returned message, the user object and the stored columns. A second signIn shows which
 * settings are loaded back from the database. Tests whose actions return a message call faces()
 * first.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.UserController;

import java.util.Locale;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The settings page's actions.
 */
public class SettingsTest extends CanteenTestBase {

    @Autowired
    private UserController userController;

    /**
     * Returns diner 1's password column exactly as stored.
     */
    private String password() {
        return jdbc.queryForObject("SELECT StravnikPassword FROM tstravnicistat WHERE Stravnik_Id = 1", String.class);
    }

    @Test
    public void contactDetailsAreSaved() {
        CanteenUser user = signIn("novak");
        user.setMobil("+420 777 888 999");
        user.setEmail("jan.novak@example.com");
        userController.userSaveSettingAction();
        assertEquals("+420 777 888 999", jdbc.queryForObject("SELECT StravnikGSM FROM tstravnici WHERE Stravnik_Id = 1", String.class));
        assertEquals("jan.novak@example.com", jdbc.queryForObject("SELECT StravnikEmail FROM tstravnici WHERE Stravnik_Id = 1", String.class));
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() {
        faces();
        CanteenUser user = signIn("novak");
        user.setPasswordcurrent("spatne");
        user.setPassword("noveheslo");
        // A wrong current password returns the Czech refusal and changes nothing; with novak's
        // real password "heslo" the change goes through.
        assertEquals("Současné heslo nesouhlasí.", userController.passwordSaveSettingAction());
        user.setPasswordcurrent("heslo");
        assertEquals("Heslo bylo změněno.", userController.passwordSaveSettingAction());
        // The stored value is compared to a fixed 64-hex-digit string, not to the plain new
        // password, and zmenenyUdaje becomes 1.
        assertEquals("c07c6b45721fb46534a4cb58a47cb8ad05aef54070fc56f10066d670ed9cfa47", password());
        assertEquals(1, (int) jdbc.queryForObject("SELECT zmenenyUdaje FROM tstravnicistat WHERE Stravnik_Id = 1", Integer.class));
    }

    @Test
    public void languageIsSaved() {
        faces();
        CanteenUser user = signIn("novak");
        // The message already comes back in the newly chosen language.
        assertEquals("The language has been set.", userController.saveLocaleAction("en"));
        assertEquals(Locale.ENGLISH, user.getLocale());
        assertEquals("en", jdbc.queryForObject("SELECT locale FROM tstravnicistat WHERE Stravnik_Id = 1", String.class));
    }

    @Test
    public void notificationsAreSavedAndLoadedAtSignIn() {
        faces();
        CanteenUser user = signIn("novak");
        // Keys are put in through the enum's getKey and read back below as "historyReport" and
        // "noOrdersMailing", so those literals must equal the enum's keys.
        user.getNotifications().put(CanteenUser.Notification.HISTORY_REPORT.getKey(), true);
        user.getNotifications().put(CanteenUser.Notification.NO_ORDER.getKey(), false);
        user.setEmail("jan@example.com");
        user.setKreditSend(new java.math.BigDecimal("250"));
        userController.saveNotificationsAction();
        assertEquals("jan@example.com", jdbc.queryForObject("SELECT StravnikEmail FROM tstravnici WHERE Stravnik_Id = 1", String.class));
        assertEquals(250, jdbc.queryForObject("SELECT kreditSend FROM tstravnicistat WHERE Stravnik_Id = 1", Double.class), 0.001);

        CanteenUser again = signIn("novak");
        assertEquals(Boolean.TRUE, again.getNotifications().get("historyReport"));
        assertEquals(Boolean.FALSE, again.getNotifications().get("noOrdersMailing"));
    }

    @Test
    public void allergensAreListedSavedAndHighlighted() {
        faces();
        CanteenUser user = signIn("novak");
        // The list holds three allergens, with "Vejce" at index 1.
        assertEquals(3, userController.getAllergens().size());
        assertEquals("Vejce", userController.getAllergens().get(1).getNazev());
        // Marking index 3 and setting showAlergens to 3 stores one talergstr row whose alergeny_id
        // reads 103.
        user.getAlergens().set(3, true);
        user.setShowAlergens(3);
        userController.saveAlergensAction();
        assertEquals(103, (int) jdbc.queryForObject("SELECT alergeny_id FROM talergstr WHERE stravnik_id = 1", Integer.class));

        CanteenUser again = signIn("novak");
        assertEquals(3, again.getShowAlergens());
        // After a new sign-in the marked allergen 3 gets the "important" class, and the unmarked
        // allergen 1 gets "textGrey".
        assertEquals("important", again.getAlergenClass(3));
        assertEquals("textGrey", again.getAlergenClass(1));
    }
}
