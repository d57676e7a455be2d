/*
 * Looks up an employee by the code read from a chip at a terminal. When GlobalSetting.isFlipCode()
 * is on, the code is first rearranged by reversing its two-character groups, and the query then
 * matches its last eight characters against CipKod. Each matching row becomes a CanteenUser
 * through UserDao; CipStav decides the lock flag, and the platnostOd and platnostDo dates, with
 * the end date covering its whole day, decide validity. The first valid row is returned, otherwise
 * the last row read is returned marked invalid, and no row or a database error raises
 * UsernameNotFoundException.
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
 * Tato třída se stará o nalezení zaměstnance přes zadaný čip v databázi.
 */
public class TerminalUserDetailsService extends JdbcDaoSupport implements
        UserDetailsService {
    
    // loger
    private static final Log LOGGER = LogFactory.getLog(TerminalUserDetailsService.class);
    @Autowired
    private UserController userController;
    @Autowired
    private GlobalSetting globalSetting;
    @Autowired
    private UserDao userDao;
    
    @Override
    public UserDetails loadUserByUsername(String sChipNumber) throws UsernameNotFoundException,
            DataAccessException {
        String dChipNumber = "UNDEFINED_CHIP";
        
        try {
            
            //kontrola flipCode
            if (globalSetting.isFlipCode()) {
                if (sChipNumber.length() == 8) {
                    // The four two-character groups are reversed, so 12345678 becomes 78563412.
                    dChipNumber = sChipNumber.substring(6, 8) + sChipNumber.substring(4, 6) 
                            + sChipNumber.substring(2, 4) + sChipNumber.substring(0, 2);
                } else if (sChipNumber.length() == 10) {
                    // For ten characters, the first two are dropped and the remaining four pairs
                    // reversed, so 0112345678 becomes 78563412.
                    dChipNumber = sChipNumber.substring(8, 10) + sChipNumber.substring(6, 8) 
                            + sChipNumber.substring(4, 6) + sChipNumber.substring(2, 4);
                } else {
                    // Any other length, including an empty code, is used unchanged.
                    dChipNumber = sChipNumber;
                }
            } else {
                dChipNumber = sChipNumber;
            }
            
            // RIGHT(?,8) compares only the last eight characters, so a longer code still matches
            // CipKod by its tail; for example, ABCD12345678 is checked as 12345678. There is no
            // ORDER BY, so among several matching rows the database's order decides which valid
            // one is returned.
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
                    + "WHERE CipKod = RIGHT(?,8)", new Object[] {dChipNumber});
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
                        // Pushed to 23:59:59 so a record ending today stays valid for the rest of
                        // the day.
                        Calendar c = Calendar.getInstance();
                        c.setTime(validUntil);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        validUntil = c.getTime();
                    }
                    // kontrola stavu cipu
                    boolean nonLockedUser = false;
                    // CipStav 0 means the chip is not locked; any other value passes false as the
                    // sixth flag.
                    if (list.getInt("CipStav") == 0) {
                        nonLockedUser = true;
                    }
                    boolean validUser = false;
                    // Rows without platnostOd are never valid, and rows without platnostDo never
                    // expire.
                    if (validFrom != null && validFrom.compareTo(now) <= 0
                            && (validUntil == null || validUntil.compareTo(now) >= 0)) {
                        validUser = true;
                        canteenUser =
                                new CanteenUserDetails(dChipNumber, "chipLogin",
                                        true, validUser, true, nonLockedUser, authorities);
                        canteenUser.setUser(user);
                        return canteenUser;
                    } else {
                        // Kept as a fallback and overwritten by each later invalid row.
                        canteenUser =
                                new CanteenUserDetails(dChipNumber, "chipLogin",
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
            // This message uses the code as received, whereas the not-found message below uses the
            // rearranged code.
            throw new UsernameNotFoundException(
                    "Vyskytla se chyba při hledání uživatele: " + sChipNumber, e);
        }

        throw new UsernameNotFoundException("Nebyl nalezen uživatel s čipem: " + dChipNumber);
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
