/*
 * Loads diners through the named UserDetailsService beans and the LDAP context mapper, and checks
 * the diner, role, password and account flags each gives back. Those beans are the login form,
 * single sign-on, terminal chip and connected system. Where a test needs the full sign-in with its
 * side effects, it uses the base class's signIn instead.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.CanteenUserDetailsContextMapper;

import org.junit.Test;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class SignInTest extends CanteenTestBase {

    /**
     * Looks the service up by bean name, so a renamed bean fails here with Spring's bean lookup
     * exception.
     */
    private UserDetailsService service(String name) {
        return context.getBean(name, UserDetailsService.class);
    }

    /**
     * The cast assumes each of these services returns CanteenUserDetails; any other type throws
     * ClassCastException.
     */
    private CanteenUserDetails load(String service, String name) {
        return (CanteenUserDetails) service(service).loadUserByUsername(name);
    }

    @Test
    public void loginFormSignInRefreshesCreditAndStoresLoginRow() {
        // The stored preference text 'true' must come back as Boolean.TRUE in the notifications
        // map.
        jdbc.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (1, 'noEnoughCredit', 'true')");
        CanteenUser user = signIn("novak");
        assertEquals(1000, user.getZustatekKreditu(), 0.001);
        assertEquals(Boolean.TRUE, user.getNotifications().get("noEnoughCredit"));
        // Each sign-in writes one type-7 statistics row.
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7", Integer.class));
        // A message showing from now until seven days on counts as one unread message at the next
        // sign-in.
        jdbc.update("INSERT INTO ic_messages (stravnik_id, showFrom, showTill) VALUES (1, NOW(), NOW() + INTERVAL 7 DAY)");
        assertEquals(1, signIn("novak").getUnreadedMessages());
    }

    @Test
    public void onlyTheValidRowsRoleIsGranted() {
        // an old account with the same login, chip and evidence number: one row ended, one not yet
        // valid, read before novak's valid row both in table order and newest first
        jdbc.update("INSERT INTO tstravnicistat (Stravnik_Id, StravnikLoginName, StravnikPassword, role) VALUES (4, 'novak', 'x', 'ROLE_ADMIN')");
        jdbc.update("DELETE FROM tstravnici WHERE Stravnik_Id = 1");
        jdbc.update("INSERT INTO tstravnici (Stravnik_Id, Kategorie_Id, PlatnostOd, PlatnostDo, Cip_Id) VALUES "
                + "(4, 1, '2000-01-01', '2001-01-01', 1), (1, 1, '2000-01-01', NULL, 1), (4, 1, CURDATE() + INTERVAL 1 YEAR, NULL, 1)");
        // Every route must grant only ROLE_USER, never the ROLE_ADMIN of account 4, despite the
        // shared login and chip.
        for (String service : new String[] {"canteenUserDetailsService", "keyshieldUserDetailsService"}) {
            assertEquals(service, "[ROLE_USER]", load(service, "novak").getAuthorities().toString());
        }
        assertEquals("[ROLE_USER]", load("terminalUserDetailsService", "12345678").getAuthorities().toString());
        // The mapper is given no context and no authorities and still resolves the diner from the
        // name alone.
        assertEquals("[ROLE_USER]", context.getBean(CanteenUserDetailsContextMapper.class)
                .mapUserFromContext(null, "novak", null).getAuthorities().toString());
    }

    @Test
    public void singleSignOnFindsTheDinerByJoinColumn() {
        CanteenUserDetails details = load("keyshieldUserDetailsService", "novak");
        assertTrue(details.isAccountNonExpired());
        // This service reports the fixed password "keyshield" rather than a stored one.
        assertEquals("keyshield", details.getPassword());
        assertEquals(1, details.getUser().getId());
    }

    @Test
    public void terminalChipFlipsAndLockedChipIsLocked() {
        assertEquals(1, load("terminalUserDetailsService", "12345678").getUser().getId());
        setting("flipCode", "1");
        // With flipCode on, the code is read with its hex-digit pairs reversed, so 78563412 finds
        // the chip 12345678; the longer FF78563412 finds the same diner.
        assertEquals(1, load("terminalUserDetailsService", "78563412").getUser().getId());
        assertEquals(1, load("terminalUserDetailsService", "FF78563412").getUser().getId());
        // With codes read as written again, chip AABBCCDD is found but marked locked rather than
        // refused.
        setting("flipCode", "0");
        CanteenUserDetails locked = load("terminalUserDetailsService", "AABBCCDD");
        assertFalse(locked.isAccountNonLocked());
    }

    @Test(expected = UsernameNotFoundException.class)
    public void unknownChipIsRefused() {
        // A chip with no matching diner throws UsernameNotFoundException, which the annotation
        // expects.
        load("terminalUserDetailsService", "00000000");
    }

    @Test
    public void connectedSystemSignsInByEvidenceNumber() {
        CanteenUserDetails details = load("connectedUserDetailsService", "E100");
        // The evidence number E100 finds diner 1, and the password is the fixed "connectedLogin".
        assertEquals("connectedLogin", details.getPassword());
        assertTrue(details.isAccountNonExpired());
        assertEquals(1, details.getUser().getId());
    }

    @Test
    public void expiredDinerIsMarkedExpired() {
        // dvorak is loaded but flagged expired rather than refused.
        assertFalse(load("canteenUserDetailsService", "dvorak").isAccountNonExpired());
    }
}
