/*
 * Looks up a canteen user by login name for Spring Security. It queries the joined diner tables
 * for every record with that login, builds a CanteenUser for each row through UserDao, and uses
 * the row's platnostOd and platnostDo dates to decide whether that record is valid now. The first
 * valid row wins and is returned with its stored password, which the caller then checks. If no row
 * is valid, the details of the last row read are returned with validity cleared, and an empty
 * result or a database error ends in UsernameNotFoundException.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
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
public class CanteenUserDetailsService extends JdbcDaoSupport implements
        UserDetailsService {

    @Autowired
    private UserController userController;
    @Autowired
    private UserDao userDao;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException,
            DataAccessException {
        try {
            // Rows with an empty login or an empty password never match. Sorting by Stravnici_id
            // descending means the highest-numbered record is examined first, so with ids 7 and 5
            // both valid, row 7 is returned.
            SqlRowSet list = getJdbcTemplate().queryForRowSet("SELECT *, tstravnici.stravnici_id, "
                    + "tstravnici.hromadny, tstravnici.evCis, "
                    + "tstravnici.limitKr, tkategorie.velikostPorce, tstravnici.Kategorie_ID, "
                    + "tstravnici.SimulaceKr, vydejnaTxt, "
                    + " StravnikGSM, `StravnikEMail`, DefVlastChodu_id, FixVyd FROM tstravnicistat "
                    + "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id "
                    + "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id "
                    + "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id "
                    + "WHERE StravnikLoginName=? AND StravnikLoginName<>'' AND StravnikPassword<>'' "
                    + "ORDER BY Stravnici_id DESC", new Object[] {username});
            if (list != null) {
                Date now = Calendar.getInstance().getTime();

                CanteenUserDetails canteenUser = null;
                while (list.next()) {
                    // Each row's details carry only that row's role.
                    List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
                    // Loaded before the validity check, so every row visited costs one UserDao
                    // call even if it is then rejected; a DataAccessException from it is wrapped
                    // like a query failure.
                    CanteenUser user = userDao.getUserById(list.getInt("stravnik_id"),
                            list.getInt("stravnici_id"));
                    authorities.add(new SimpleGrantedAuthority(user.getRole()));
                    // zjistim platnost
                    Date validFrom = list.getDate("platnostOd");
                    Date validUntil = list.getDate("platnostDo");

                    // aby byl uživatel platný do celého dne
                    if (validUntil != null) {
                        // platnostDo holds only a date, so it is pushed to 23:59:59 of that day; a
                        // record ending today still passes at 18:00 instead of counting as expired
                        // since midnight.
                        Calendar c = Calendar.getInstance();
                        c.setTime(validUntil);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        validUntil = c.getTime();
                    }

                    boolean validUser = false;
                    // A missing platnostOd makes the row invalid, while a missing platnostDo means
                    // the record has no end date.
                    if (validFrom != null && validFrom.compareTo(now) <= 0
                            && (validUntil == null || validUntil.compareTo(now) >= 0)) {
                        // v případě platnosti beru nastavení hesla z platné entity
                        validUser = true;
                        canteenUser =
                                new CanteenUserDetails(username, list.getString("StravnikPassword"),
                                        true, validUser, true, true, authorities);
                        canteenUser.setUser(user);
                        // Returning at once means a valid record is never displaced by a later
                        // row.
                        return canteenUser;
                    } else {
                        // v případě neplatnosti beru nastavení hesla z neplatné entity
                        canteenUser =
                                new CanteenUserDetails(username, list.getString("StravnikPassword"),
                                        true, validUser, true, true, authorities);
                        // Overwritten by each later invalid row, so with ids 7 and 5 both expired,
                        // the details of row 5 are returned.
                        canteenUser.setUser(user);
                    }
                }
                if (canteenUser != null) {
                    return canteenUser;
                }
            }

        } catch (DataAccessException e) {
            logger.error(e);
            // Keeps the original exception as the cause, so the login failure still shows the
            // database error.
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
}
