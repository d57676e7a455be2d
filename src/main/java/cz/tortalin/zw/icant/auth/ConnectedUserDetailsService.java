/*
 * Finds an employee by evidence number (EvCis) for Spring Security, without using a stored
 * password. The query already keeps only records whose platnostOd and platnostDo span today, and
 * the loop repeats that check in Java with the end date stretched to the end of its day. Each row
 * becomes a CanteenUser via UserDao, and the chip state from tcipy decides the lock flag; the
 * first row that passes the date check is returned. If none passes, the last row read comes back
 * with validity cleared, while no row or a database error gives UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import universalrouter.comm.GlobalSetting;

/**
 * Tato třída se stará o nalezení zaměstnance přes zadané evidenční číslo v databázi.
 */
public class ConnectedUserDetailsService extends JdbcDaoSupport implements
        UserDetailsService {
    
    // loger
    private static final Log LOGGER = LogFactory.getLog(ConnectedUserDetailsService.class);
    @Autowired
    private UserController userController;
    @Autowired
    private GlobalSetting globalSetting;
    @Autowired
    private UserDao userDao;
    
    @Override
    public UserDetails loadUserByUsername(String evidenceNumber) throws UsernameNotFoundException,
            DataAccessException {
        try {
            // There is no ORDER BY, so when several records share the evidence number, which valid
            // one is returned depends on the row order the database produces. A platnostDo of
            // '0000-00-00' or NULL counts as open-ended.
            SqlRowSet list = getJdbcTemplate().queryForRowSet("SELECT *, tstravnici.stravnici_id, "
                    + "tstravnici.hromadny, "
                    + "tstravnici.limitKr, tkategorie.velikostPorce, tstravnici.Kategorie_ID, "
                    + "tstravnici.SimulaceKr, vydejnaTxt, "
                    + " StravnikGSM, `StravnikEMail`, DefVlastChodu_id, FixVyd, CipStav, CipKod "
                    + "FROM tstravnicistat "
                    + "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                    + "LEFT JOIN tcipy ON tstravnici.cip_Id=tcipy.cip_Id "
                    + "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id "
                    + "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id "
                    + "WHERE EvCis = ? AND tstravnici.platnostOd <= CURDATE() "
                    + "AND (tstravnici.platnostDo >= CURDATE() OR tstravnici.platnostDo = '0000-00-00'"
                    + " OR tstravnici.platnostDo IS null)", 
                    new Object[] {evidenceNumber});
            if (list != null) {
                Date now = Calendar.getInstance().getTime();

                // Created once for all rows, so each role is appended to the same list; details
                // built from the second row carry the roles of both the first and second rows.
                List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();

                CanteenUserDetails canteenUser = null;
                while (list.next()) {
                    // Looked up before any check, so every row visited costs one UserDao call.
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"),
                            list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    // zjistim platnost
                    Date validFrom = list.getDate("platnostOd");
                    Date validUntil = list.getDate("platnostDo");

                    // aby byl uživatel platný do celého dne
                    if (validUntil != null) {
                        // Stretched to 23:59:59, so during the whole last day the Java check
                        // agrees with the SQL condition platnostDo >= CURDATE().
                        Calendar c = Calendar.getInstance();
                        c.setTime(validUntil);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        validUntil = c.getTime();
                    }
                    // kontrola stavu cipu
                    boolean nonLockedUser = false;
                    // CipStav 0 marks the chip as usable. A record with no joined chip row reads
                    // NULL, which getInt turns into 0, so it also counts as not locked.
                    if (list.getInt("CipStav") == 0) {
                        nonLockedUser = true;
                    }
                    boolean validUser = false;
                    if (validFrom != null && validFrom.compareTo(now) <= 0
                            && (validUntil == null || validUntil.compareTo(now) >= 0)) {
                        validUser = true;
                        canteenUser =
                                new CanteenUserDetails(evidenceNumber, "connectedLogin",
                                        true, validUser, true, nonLockedUser, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    } else {
                        // Kept only as a fallback; each later row overwrites it.
                        canteenUser =
                                new CanteenUserDetails(evidenceNumber, "connectedLogin",
                                        true, validUser, true, nonLockedUser, authorities);
                        canteenUser.setUser(user);
                    }
                }
                if (canteenUser != null) {
                    return canteenUser;
                }
            }

        } catch (DataAccessException e) {
            logger.error(e);
            // Wraps the data error with its cause, so callers see one exception type for any
            // lookup failure.
            throw new UsernameNotFoundException(
                    "Vyskytla se chyba při hledání uživatele s čipem: " + evidenceNumber, e);
        }

        throw new UsernameNotFoundException("Nebyl nalezen uživatel s čipem: " + evidenceNumber);
    }
    
    /**
     * @return the userController
     */
    public UserController getUserController() {
        return userController;
    }

    /**
     * @param userController the userController to set
     */
    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    /**
     * @return the globalSetting
     */
    public GlobalSetting getGlobalSetting() {
        return globalSetting;
    }

    /**
     * @param globalSetting the globalSetting to set
     */
    public void setGlobalSetting(GlobalSetting globalSetting) {
        this.globalSetting = globalSetting;
    }
}
