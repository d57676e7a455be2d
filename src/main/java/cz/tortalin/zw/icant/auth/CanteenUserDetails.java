/*
 * Extends Spring Security's User with a CanteenUser attached after construction. The constructor
 * only hands the account flags and authorities to User, so getUser returns null until setUser is
 * called.
 */
package cz.tortalin.zw.icant.auth;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Spring Security principal carrying the signed-in canteen user.
 */
public class CanteenUserDetails extends User {

    private static final long serialVersionUID = 1L;

    /**
     * Held beside the credentials; CanteenTestBase.signIn reads it back after the details service
     * has loaded the details by username.
     */
    private CanteenUser user;

    public CanteenUserDetails(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked,
            Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }

    public CanteenUser getUser() {
        return user;
    }

    public void setUser(CanteenUser user) {
        this.user = user;
    }
}
