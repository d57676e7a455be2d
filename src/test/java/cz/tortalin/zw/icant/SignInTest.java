package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import org.junit.Test;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class SignInTest extends CanteenTestBase {

    private UserDetailsService service(String name) {
        return context.getBean(name, UserDetailsService.class);
    }

    private CanteenUserDetails load(String service, String name) {
        return (CanteenUserDetails) service(service).loadUserByUsername(name);
    }

    @Test
    public void loginFormSignInRefreshesCreditAndStoresLoginRow() {
        jdbc.update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (1, 'noEnoughCredit', 'true')");
        CanteenUser user = signIn("novak");
        assertEquals(1000, user.getZustatekKreditu(), 0.001);
        assertEquals(Boolean.TRUE, user.getNotifications().get("noEnoughCredit"));
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM rtr_statistics WHERE stravnik_id = 1 AND type = 7", Integer.class));
    }

    @Test
    public void singleSignOnFindsTheDinerByJoinColumn() {
        CanteenUserDetails details = load("keyshieldUserDetailsService", "novak");
        assertTrue(details.isAccountNonExpired());
        assertEquals("keyshield", details.getPassword());
        assertEquals(1, details.getUser().getId());
    }

    @Test
    public void terminalChipFlipsAndLockedChipIsLocked() {
        assertEquals(1, load("terminalUserDetailsService", "12345678").getUser().getId());
        setting("flipCode", "1");
        assertEquals(1, load("terminalUserDetailsService", "78563412").getUser().getId());
        assertEquals(1, load("terminalUserDetailsService", "FF78563412").getUser().getId());
        setting("flipCode", "0");
        CanteenUserDetails locked = load("terminalUserDetailsService", "AABBCCDD");
        assertFalse(locked.isAccountNonLocked());
    }

    @Test(expected = UsernameNotFoundException.class)
    public void unknownChipIsRefused() {
        load("terminalUserDetailsService", "00000000");
    }

    @Test
    public void connectedSystemSignsInByEvidenceNumber() {
        CanteenUserDetails details = load("connectedUserDetailsService", "E100");
        assertEquals("connectedLogin", details.getPassword());
        assertTrue(details.isAccountNonExpired());
        assertEquals(1, details.getUser().getId());
    }

    @Test
    public void expiredDinerIsMarkedExpired() {
        assertFalse(load("canteenUserDetailsService", "dvorak").isAccountNonExpired());
    }
}
