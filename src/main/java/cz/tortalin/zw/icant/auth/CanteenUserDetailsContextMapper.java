/*
 * After LDAP has authenticated a user, finds the matching canteen rows by comparing a configurable
 * column with the LDAP username and turns them into CanteenUserDetails. Each row is loaded in full
 * through UserDao.getUserById and given a single authority from its role. Rows are checked in
 * query order against platnostOd and platnostDo, and the first row valid now is returned at once.
 * Otherwise, the details built from the last row are returned with the validity flag false. No
 * rows, or a database error, end in UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Maps an LDAP-authenticated user to the canteen user stored in database.
 * 
 */
public class CanteenUserDetailsContextMapper extends JdbcDaoSupport implements UserDetailsContextMapper {
    
    @Autowired
    private UserController userController;
    
    @Autowired
    private UserDao userDao;
    
    /**
     * The column compared with the username; it is placed into the SQL text, so it must name a
     * column of the joined tables.
     */
    private String ldapColumn;
    
    @Override
    public UserDetails mapUserFromContext(DirContextOperations dco, String username, Collection<? extends GrantedAuthority> clctn) {
        try {            
            
            // An empty setting is replaced once and stored, so the warning is logged only on the
            // first call.
            if (ldapColumn == null || ldapColumn.length() == 0) {
                logger.warn("Nezad\u00e1n sloupec pro LDAP propojen\u00ed, pou\u017e\u00edv\u00e1m StravnikLoginName");
                ldapColumn = "StravnikLoginName";
            }
            SqlRowSet  list = getJdbcTemplate().queryForRowSet("SELECT *, tstravnici.stravnici_id, tstravnici.hromadny, tstravnici.evCis, "
                + "tstravnici.limitKr, tkategorie.velikostPorce, tstravnici.Kategorie_ID, tstravnici.SimulaceKr, vydejnaTxt,  "
                + "StravnikGSM, `StravnikEMail`, DefVlastChodu_id, FixVyd FROM tstravnicistat "
                + "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                + "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id "
                + "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id "
                + "WHERE " + ldapColumn + "= ?",
                new Object[]{username});
        
            if (list != null) {
                Date now = Calendar.getInstance().getTime();
                CanteenUserDetails canteenUser = null;
                while (list.next()) {
                    // Each row's details carry only that row's role.
                    List<GrantedAuthority> authorities = new ArrayList<>();
                    // The DAO runs its own query by stravnici_id; a UsernameNotFoundException from
                    // it is not caught here and ends the mapping.
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"), list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
 
                    Date validFrom = list.getDate("platnostOd");
                    Date validUntil = list.getDate("platnostDo");
                    // Moves platnostDo to 23:59:59 of its day so the last day still counts as
                    // valid; e.g. an end day D stays valid until D 23:59:59.
                    if (validUntil != null) {
                        Calendar untilCalendar = Calendar.getInstance();
                        untilCalendar.setTime(validUntil);
                        untilCalendar.set(Calendar.HOUR_OF_DAY, 23);
                        untilCalendar.set(Calendar.MINUTE, 59);
                        untilCalendar.set(Calendar.SECOND, 59);
                        validUntil = untilCalendar.getTime();
                    }
                    
                    boolean validUser = false;
                    String password = list.getString("StravnikPassword");
                    // A null password column is replaced by a fixed literal, so the details never
                    // get a null password.
                    if (password == null) {
                        password = "fakeldappassword";
                    }
                    // Requires a start date on or before now. A missing end date means no upper
                    // limit, while a missing start date makes the row invalid.
                    if (validFrom != null && validFrom.compareTo(now) <= 0 && (validUntil == null || validUntil.compareTo(now) >= 0)) {
                        validUser = true;
                        canteenUser = new CanteenUserDetails(username, password, true, validUser, true, true, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    }
                    // Overwritten on each loop pass, so only the last invalid row's details
                    // survive.
                    canteenUser = new CanteenUserDetails(username, password, true, validUser, true, true, authorities);
                    canteenUser.setUser(user);
                }
                // Null here means the query returned no rows, and the code falls through to the
                // not-found exception.
                if (canteenUser != null) {
                    return canteenUser;
                }
            }
        } catch (DataAccessException e) {
            // Database errors are logged and wrapped with the username, keeping the original
            // exception as the cause.
            logger.error(e);
            throw new UsernameNotFoundException("Vyskytla se chyba p\u0159i hled\u00e1n\u00ed u\u017eivatele: " + username, e);
        }
        
        throw new UsernameNotFoundException("Nebyl nalezen u\u017eivatel se jm\u00e9nem: " + username);
    }

    @Override
    public void mapUserToContext(UserDetails ud, DirContextAdapter dca) {
        throw new UnsupportedOperationException("Not supported yet."); 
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

    public void setLdapColumn(String ldapColumn) {
        this.ldapColumn = ldapColumn;
    }

}
