/*
 * Reads and writes canteen user data with plain JDBC through the inherited JdbcTemplate.
 * getUserByUsersId builds a CanteenUser from one joined row of tstravnicistat, tstravnici,
 * tvydejny and tkategorie. When asked, initUser then adds the last login, preferences, a message
 * count and the allergen list. The save methods write back the e-mail, kreditSend, locale,
 * preferences and allergens, using count-then-update-or-insert for preference and allergen rows.
 * The allergen list is indexed by the alergeny.cislo value in both reading and writing.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.functions.ApplicationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * User repository loading and saving canteen user data in database.
 * 
 */
public class BaseUserDao extends JdbcDaoSupport implements UserDao {

    @Autowired
    private ApplicationUtils applicationUtils;
    
    private final static Log LOGGER = LogFactory.getLog(BaseUserDao.class);

    @Override
    public CanteenUser getUserById(int userId, int stravniciId) {
        // Only stravniciId selects the user, and the user is always initialized; userId appears
        // only in the message of the rethrown exception.
        try {
            return getUserByUsersId(stravniciId, true);
        } catch (UsernameNotFoundException ex) {
            throw new UsernameNotFoundException("Nebyl nalezen u\u017eivatel s id: " + userId);
        }
    }

    @Override
    public CanteenUser getUserByUsersId(int stravniciId, boolean init) {
        SqlRowSet  list = getJdbcTemplate().queryForRowSet("SELECT *, tstravnici.ZpusobPlatbyMenu_Id, tstravnici.hromadny, " +
                "tstravnici.evCis, tstravnici.limitKr, tkategorie.velikostPorce, tstravnici.Kategorie_ID, "
                + "tstravnici.SimulaceKr, vydejnaTxt,  StravnikGSM, `StravnikEMail`, DefVlastChodu_id, FixVyd FROM tstravnicistat " + 
                "LEFT JOIN tstravnici ON tstravnicistat.stravnik_Id=tstravnici.stravnik_Id " + 
                "LEFT JOIN tvydejny ON tstravnicistat.defaultVydejna=tvydejny.vydejna_id " +
                "LEFT JOIN tkategorie ON tstravnici.Kategorie_ID = tkategorie.kategorie_id " +
                "WHERE tstravnici.stravnici_id=?",
                new Object[]{stravniciId});
        
        // Only the first matching row is used; any further rows are ignored.
        if (list != null && list.next()) {
            // Each load gets a new token, so two loads of the same row yield different random
            // values.
            CanteenUser user = new CanteenUser(list.getInt("Stravnik_Id"), applicationUtils.generateToken());
            user.setFirstName(list.getString("StravnikJmeno"));
            user.setLastName(list.getString("StravnikPrijmeni"));
            user.setVydejna(list.getInt("defaultVydejna"));
            user.setKategorie(list.getInt("Kategorie_ID"));
            // As in JDBC, NULL columns from the left joins read as false for booleans and as 0 for
            // numbers.
            user.setKontrolovatKredit(list.getBoolean("SimulaceKr"));
            user.setLogin(list.getString("StravnikLoginName"));
            user.setPassword(list.getString("StravnikPassword"));
            user.setEmail(list.getString("StravnikEMail"));
            user.setMobil(list.getString("StravnikGSM"));
            user.setMaxKredit(list.getDouble("limitKr"));
            user.setHromadny(list.getBoolean("hromadny"));
            user.setTimeStamp(Calendar.getInstance().getTime().getTime());
            user.setVydejnaName(list.getString("VydejnaTxt"));
            user.setSaveVydejna(list.getBoolean("saveVydejna"));
            user.setVlastnostChodu(list.getInt("DefVlastChodu_id"));
            user.setFixVydejna(list.getBoolean("FixVyd"));
            user.setVelikostPorce(list.getInt("velikostPorce"));            
            user.setSpecialniPravidlo(list.getInt("specialniPravidlo"));
            user.setEvidenceNumber(list.getString("evCis"));
            user.setInkasoMin(list.getBigDecimal("inkMin"));
            user.setInkasoMax(list.getBigDecimal("inkMax"));
            // Inkaso is true only when the payment-method id equals 11; a NULL reads as 0 and
            // gives false.
            user.setInkaso(list.getInt("ZpusobPlatbyMenu_Id") == 11);
            // The locale column must not be NULL, since the Locale constructor throws
            // NullPointerException on null.
            user.setLocale(new Locale(list.getString("locale")));
            user.setHomePage(list.getString("homePage"));
            user.setKreditSend(list.getBigDecimal("kreditSend"));
            user.setRole(list.getString("role"));
            // The empty map must be set before initUser runs, because initUser puts the stored
            // preferences into it.
            user.setPreferences(new HashMap<>());
            if (init) {
                initUser(user);
            }
            LOGGER.info("Na\u010dten u\u017eivatel: " + user.getLastName() + " " + user.getFirstName() + " UsrId: " + user.getId() + " StravniciId: " + stravniciId);
            return user;
        }
        // Reached when the query returns no row.
        throw new UsernameNotFoundException("Nebyl nalezen u\u017eivatel s sravnici_id: " + stravniciId);
    }

    /**
     * Loads last login, preferences, unread message count and allergens into the user.
     * 
     * @param user
     * @return the same user
     */
    private CanteenUser initUser(CanteenUser user) {
        // Last login
        SqlRowSet audit = getJdbcTemplate().queryForRowSet("select * from rtr_statistics where stravnik_id = ? and type = 7 order by date desc limit 1", new Object[]{user.getId()});
        
        // Defaults to now, so with no earlier login record the message count below only counts
        // messages whose showFrom is now or later.
        Date lastLogin = Calendar.getInstance().getTime();
        // The query is limited to one row, so last() lands on the newest record if there is one.
        if (audit != null && audit.last()) {            
            user.setLastLogin(audit.getString("date") + " IP: " + audit.getString("message"));
            lastLogin.setTime(audit.getTimestamp("date").getTime());
        } else {
            user.setLastLogin("p\u0159ihl\u00e1\u0161en poprv\u00e9");
        }
        
        // Preferences
        SqlRowSet userpreferences = getJdbcTemplate().queryForRowSet("select * from ic_userpreferences where stravnik_id = ?", new Object[]{user.getId()});
        // A later row with the same settingKey overwrites an earlier one in the map.
        while (userpreferences.next()) {
            user.getPreferences().put(userpreferences.getString("settingKey"), userpreferences.getString("settingValue"));
        }
        
        // Messages
        SqlRowSet messages = getJdbcTemplate().queryForRowSet("select count(*) as messagesCount from ic_messages where (stravnik_id = ? OR stravnik_id IS NULL) and showFrom >= ? and (showTill >= ? or showTill IS NULL)", new Object[]{user.getId(), lastLogin, Calendar.getInstance().getTime()});
        // count(*) without grouping returns one row, so this branch runs whenever the query
        // succeeds, and lastLoginTime is set only here.
        if (messages != null && messages.last()) {
            user.setUnreadedMessages(messages.getInt("messagesCount"));
            user.setLastLoginTime(lastLogin);
        }
        
        // Alergeny uzivatele
        user.setAlergens(getAlergens(user));
        
        return user;
    }

    /**
     * Load allergens for user
     * 
     * @param user
     * @return flags indexed by allergen number
     */
    private List<Boolean> getAlergens(CanteenUser user) {
        SqlRowSet list = getJdbcTemplate().queryForRowSet(
                "SELECT *, alergeny.cislo FROM talergstr JOIN alergeny ON talergstr.alergeny_id = alergeny.id WHERE stravnik_id=?",
                new Object[]{user.getId()});
        List<Boolean> alergens = new ArrayList<>();
        // The list has positions 0 to 24, all false until a matching row sets them.
        for (int i = 0; i < 25; i++) {
            alergens.add(Boolean.FALSE);
        }

        while (list.next()) {
            // Each row's cislo is used as the list position; e.g. a row with cislo 3 sets position
            // 3 to true. A cislo outside 0 to 24 makes set throw IndexOutOfBoundsException.
            alergens.set(list.getInt("cislo"), true);
        }
        return alergens;
    }
    
    @Override
    public void saveNotifications(CanteenUser user) {
        // Notifikace se jen aktualizuji a nemazou
        getJdbcTemplate().update("UPDATE tstravnici set StravnikEmail = ? WHERE stravnik_id= ?", new Object[]{user.getEmail(), user.getId()});
        // kreditSend is stored on tstravnicistat while the e-mail goes to tstravnici; both updates
        // are keyed by stravnik_id.
        getJdbcTemplate().update("UPDATE tstravnicistat set kreditSend = ? WHERE stravnik_id= ?", new Object[]{user.getKreditSend(), user.getId()});
        for (Map.Entry<String, Boolean> entry : user.getNotifications().entrySet()) {
            // Each flag is stored as the string "true" or "false", which loadNotifications later
            // parses back.
            saveOrUpdatePreference(user, entry.getKey(), entry.getValue().toString());
        }
    }
        
    @Override
    public void saveLocale(CanteenUser user, String locale) {
        getJdbcTemplate().update("UPDATE tstravnicistat set locale = ? WHERE stravnik_id=?", new Object[]{locale, user.getId()});
    }
    
    @Override
    public void saveOrUpdatePreference(CanteenUser user, String key, String value) {        
        // Runs two separate statements: a count of rows with this user and key, then an UPDATE if
        // any exist or an INSERT otherwise. E.g. the first save of showAlergen inserts a row, and
        // a second save updates it.
        if (getJdbcTemplate().queryForObject("SELECT count(*) from ic_userpreferences WHERE stravnik_id=? AND settingKey = ?", Integer.class, new Object[]{user.getId(), key}) > 0) {
            getJdbcTemplate().update("UPDATE ic_userpreferences set settingValue=? WHERE stravnik_id=? AND settingKey = ?", new Object[]{value, user.getId(), key});
        } else {
            getJdbcTemplate().update("INSERT INTO ic_userpreferences (stravnik_id, settingValue, settingKey) values (?, ?, ?)", new Object[]{user.getId(), value, key});
        }
    }

    @Override
    public void saveAlergens(CanteenUser user) {
        // The list position i is the allergen's cislo, stored as the id of that allergen. A row is
        // deleted when its flag is false, inserted when its flag is true and missing, and left
        // alone otherwise.
        int i = 0;
        for (Boolean b : user.getAlergens()) {
            if (getJdbcTemplate().queryForObject("SELECT count(*) from talergstr WHERE stravnik_id=? AND alergeny_id = (SELECT id FROM alergeny WHERE cislo = ?)", Integer.class, new Object[]{user.getId(), i}) > 0) {
                if (!b) {
                    getJdbcTemplate().update("DELETE FROM talergstr WHERE stravnik_id=? AND alergeny_id = (SELECT id FROM alergeny WHERE cislo = ?)", new Object[]{user.getId(), i});
                }
            } else {
                if (b) {
                    getJdbcTemplate().update("INSERT INTO talergstr (stravnik_id, alergeny_id) SELECT ?, id FROM alergeny WHERE cislo = ?", new Object[]{user.getId(), i});
                }
            }
            // Advances for every element, including unchanged ones, so the position keeps matching
            // cislo.
            i++;
        }
        // The display mode is stored as its decimal string, which getShowAlergens parses with
        // Integer.parseInt.
        saveOrUpdatePreference(user, "showAlergen", "" + user.getShowAlergens());
    }    
        
}
