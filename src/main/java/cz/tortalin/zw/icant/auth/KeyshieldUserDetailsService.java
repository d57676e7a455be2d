/*
 * Loads a user after an external login, matching on the database column named by the
 * ldap.joinColumn property rather than a fixed one. The query joins the diner tables on that
 * column, each row becomes a CanteenUser through UserDao, and the row's platnostOd and platnostDo
 * dates decide validity, with the end date covering its whole day. Rows are read highest
 * Stravnici_id first, and the first valid one is returned. Otherwise the last row read is returned
 * marked invalid, and an empty result or a database error raises UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Tato třída se stará o nalezení uživatele v databázi na základě jména
 * zadaného při přihlašování. Pokud je uživatel nalezen je vytvořen odpovídající
 * objekt CanteenUserDetails
 */
public class KeyshieldUserDetailsService extends JdbcDaoSupport implements
        UserDetailsService {

    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;
    /**
     * Injected from the ldap.joinColumn property and written into the SQL as a column name, so it
     * must name a column reachable in the joined tables; the setter replaces it for later calls.
     */
    @Value("${ldap.joinColumn}")
    private String ldapColumn;
    
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException,
            DataAccessException {
        try {
            // Only the login value is bound as a parameter, while the column name is spliced into
            // the text, so the statement changes with the property. Unlike the password lookup,
            // there is no test for empty strings here.
            SqlRowSet list = getJdbcTemplate().queryForRowSet(
                    new StringBuilder().append("SELECT *, tstravnici.stravnici_id, ")
                    .append("tstravnici.hromadny, tstravnici.evCis, ")
                    .append("tstravnici.limitKr, tkategorie.velikostPorce, tstravnici.Kategorie_ID, ")
                    .append("tstravnici.SimulaceKr, vydejnaTxt, ")
                    .append(" StravnikGSM, `StravnikEMail`, DefVlastChodu_id, FixVyd FROM tstravnicistat ")
                    .append("LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id ")
                    .append("LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id ")
                    .append("LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id ")
                    .append("WHERE ").append(ldapColumn).append("= ? ")
                    .append("ORDER BY Stravnici_id DESC").toString(), new Object[] {username});
            if (list != null) {
                Date now = Calendar.getInstance().getTime();

                CanteenUserDetails canteenUser = null;
                while (list.next()) {
                    // Each row's details carry only that row's role.
                    List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"),
                            list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    // zjistim platnost
                    Date validFrom = list.getDate("platnostOd");
                    Date validUntil = list.getDate("platnostDo");

                    // aby byl uživatel platný do celého dne
                    if (validUntil != null) {
                        // Pushed to 23:59:59 so a record whose platnostDo is today stays valid
                        // until the day ends.
                        Calendar c = Calendar.getInstance();
                        c.setTime(validUntil);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        validUntil = c.getTime();
                    }

                    boolean validUser = false;
                    // A row without platnostOd never counts as valid, and a row without platnostDo
                    // never expires.
                    if (validFrom != null && validFrom.compareTo(now) <= 0
                            && (validUntil == null || validUntil.compareTo(now) >= 0)) {
                        validUser = true;
                        canteenUser =
                                new CanteenUserDetails(username,
                                        "keyshield", 
                                        true, validUser, true, true, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    } else {
                        canteenUser =
                                new CanteenUserDetails(username, "keyshield",
                                        true, validUser, true, true, authorities);
                        // Replaced by each later invalid row, so when every row is invalid, the
                        // one with the lowest Stravnici_id is returned.
                        canteenUser.setUser(user);
                    }
                }
                if (canteenUser != null) {
                    return canteenUser;
                }
            }

        } catch (DataAccessException e) {
            logger.error(e);
            // Keeps the data error as the cause, so the failure reaches the caller as a single
            // exception type.
            throw new UsernameNotFoundException(
                    "Vyskytla se chyba při hledání uživatele: " + username, e);
        }

        throw new UsernameNotFoundException("Nebyl nalezen uživatel se jménem: " + username);
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public String getLdapColumn() {
        return ldapColumn;
    }

    /**
     * Takes effect on the next call, because the query text is built anew on every call.
     */
    public void setLdapColumn(String ldapColumn) {
        this.ldapColumn = ldapColumn;
    }
}
