/*
 * Looks up mailing recipients by running SQL through the inherited Spring JdbcTemplate. Each query
 * keeps only diners whose email contains '@' and whose validity interval covers the reference
 * date; an end date that is NULL or zero counts as open. Three of the four interface methods also
 * require a preference row whose settingKey is one of the constants below and whose value is
 * 'true'. The low-credit lookup writes a timestamp as well, so a diner is returned once per drop
 * in credit and not on every run.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import universalrouter.comm.GlobalSetting;

public class BaseMailingDao extends JdbcDaoSupport implements MailingDao {

    /**
     * Supplies the flag bound as the second argument of GetKonto in the three low-credit
     * statements.
     */
    @Autowired
    private GlobalSetting globalSetting;

    /**
     * These values equal the settingKey literals written into the queries below, which use the
     * strings directly, so a rename must change both places.
     */
    public static final String NO_ORDERS_MAILING = "noOrdersMailing";
    public static final String KREDIT_SEND_MAILING = "noEnoughCredit";
    public static final String HISTORY_REPORT_MAILING = "historyReport";

    /**
     * Finds the email of the valid diner with the given stravnici_id. GROUP BY merges duplicate
     * join rows into one per stravnik_id and email. If no row remains, or more than one,
     * queryForObject throws.
     */
    @Override
    public String getUserMailById(Integer stravnikiId) {
        String sql =
"select StravnikEmail \n" +
"from tstravnicistat \n" +
"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
"WHERE StravnikEmail LIKE '%@%' " +
"AND tstravnici.platnostOd <= CURDATE() " +
"AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +
"AND tstravnici.stravnici_id = ? " +
"GROUP BY tstravnicistat.stravnik_id, StravnikEmail";

        return getJdbcTemplate().queryForObject(sql, String.class, new Object[]{stravnikiId});
    }

    /**
     * Returns one stravnici_id per stravnik_id for valid diners with historyReport set to 'true'.
     * The WHERE clause tests settingKey and settingValue, so diners with no preference row are
     * dropped despite the LEFT JOIN.
     */
    @Override
    public List<Integer> getUsersForHistoryReport() {

        String sql =
"select tstravnici.stravnici_id \n" +
"from tstravnicistat \n" +
"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " +
"WHERE StravnikEmail LIKE '%@%' " +
"AND tstravnici.platnostOd <= CURDATE() " +
"AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +
        "AND settingKey='historyReport' AND settingValue='true' " +
"GROUP BY tstravnicistat.stravnik_id";

        return getJdbcTemplate().queryForList(sql, Integer.class);

    }


    /**
     * Picks low-credit recipients and records the notice, in three statements that must run in
     * this order. The first clears lastKredit where kreditSend is not above GetKonto. The select
     * then takes diners with kreditSend above GetKonto and lastKredit unset, and the last update
     * stamps that same condition with NOW(). Example: kreditSend 100 and GetKonto 80 returns and
     * stamps the diner; at 80 the next time he is skipped; at 120 the stamp is cleared; at 50 he
     * is returned again.
     */
    @Override
    public List<String> getUsersKreditLessThanAmount() {


        String sqlUpdate =
"update tstravnicistat " +
"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " +
"SET lastKredit = null " +
"WHERE StravnikEmail LIKE '%@%' " +
"AND tstravnici.platnostOd <= CURDATE() " +

"AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +

"AND settingKey='noEnoughCredit' AND settingValue='true' " +
   	"AND tstravnicistat.kreditSend <= GetKonto(tstravnicistat.stravnik_id, ?)";

        getJdbcTemplate().update(sqlUpdate, new Object[]{globalSetting.isUseDonation()});


        String sql =
"select StravnikEmail \n" +
"from tstravnicistat \n" +
"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " +
"WHERE StravnikEmail LIKE '%@%' " +
"AND tstravnici.platnostOd <= CURDATE() " +
"AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +

"AND settingKey='noEnoughCredit' AND settingValue='true' " +
        "AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?) " +
        "AND tstravnicistat.lastKredit IS NULL " +

"GROUP BY tstravnicistat.stravnik_id, StravnikEmail";




        // This must run before the stamping update, because that update fills lastKredit on
        // exactly the rows this query needs to have lastKredit NULL.
        List<String> result = getJdbcTemplate().queryForList(sql, String.class, globalSetting.isUseDonation());

//store the time of the low credit record
sqlUpdate=

"update tstravnicistat " +
"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " +
"SET lastKredit = NOW() " +
"WHERE StravnikEmail LIKE '%@%' " +
"AND tstravnici.platnostOd <= CURDATE() " +

"AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +

"AND settingKey='noEnoughCredit' AND settingValue='true' " +
"AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?)" +
"AND tstravnicistat.lastKredit IS NULL";

        getJdbcTemplate().update(sqlUpdate, new Object[]{globalSetting.isUseDonation()});



        return result;
    }

    /**
     * Returns emails of opted-in diners valid on next Monday who have an approved, displayed meal
     * dated on or after that Monday. The meal must be priced for their category and have a valid
     * rtr_sablony row for category 0, null or theirs, must have no tzasji row for them, and must
     * fall on a date with no order of theirs.
     */
    @Override
    public List<String> getUsersNoOrdersForNextWeek() {


        // Monday of the following week at 00:00:00. For example,
        // on Wednesday the 10th, adding a week gives the 17th and setting Monday gives the 15th.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_MONTH, 1);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date nextMonday = calendar.getTime();

        /* Monday */
        /* kdo je z tohoto seznamu (stravnici), aktivni  a ma povoleno ic_userpreferences.KeyValue 'noOrdersMailing' a ic_userpreferences.VALUE 'true'  */
        /* Dotaz pro vybrane, kteri si na pristi tyden jeste nic neobjednali */


        String sql = "select StravnikEmail\n" +
  "from tstravnicistat \n" +
  "JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id \n" +
  "LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " +
  "WHERE StravnikEmail LIKE '%@%' " +
  "AND tstravnici.platnostOd <= ? " +
  "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00'))\n" +
  "AND settingKey='noOrdersMailing' AND settingValue='true' " +
  "AND EXISTS (\n" +
  "  SELECT jidlo.id from jidlo \n" +
  "  JOIN tchody ON jidlo.cid=tchody.chod_id \n" +
  "  JOIN rtr_sablony ON jidlo.cid = rtr_sablony.variant \n" +
  "  JOIN tcenik ON jidlo.cid = tcenik.chod_id\n" +
  "  where jidlo.schvaleno = 1 AND tchody.zobrazitchod = 1 AND jidlo.datum >= ? \n" +
  "  AND tcenik.kategorie_id = tstravnici.kategorie_id AND (tcenik.platnostcenyod <= ?)\n" +
  "                                                    AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL))\n" +
  "  AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = tstravnici.kategorie_id))\n" +
  "  AND NOT EXISTS (SELECT 1 FROM tzasji WHERE tzasji.stravnik_id = tstravnicistat.stravnik_id AND tzasji.chod_id = jidlo.cid)\n" +
  "  AND NOT EXISTS (SELECT objednavka_id FROM tobjednavky where stravnik_id = tstravnicistat.stravnik_id AND tobjednavky.datum = jidlo.datum)\n" +
  ")\n" +
  "\n" +
  "GROUP BY tstravnicistat.stravnik_id, StravnikEmail";




        // The same Monday fills all seven placeholders: the diner's validity window, the meal date
        // bound, the price window and the template window.
        return getJdbcTemplate().queryForList(sql, String.class, nextMonday, nextMonday, nextMonday, nextMonday, nextMonday, nextMonday, nextMonday);
    }

    private List<String> getUsersWithEmail() {
        String sql = "select StravnikJmeno, StravnikPrijmeni, StravnikEmail from\n" +
" tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id =\n" +
" tstravnici.stravnik_id WHERE StravnikEmail LIKE '%@%' AND\n" +
" tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >=\n" +
" CURDATE()) OR (tstravnici.platnostdo IS NULL) OR\n" +
" (tstravnici.platnostdo = '0000-00-00'))";
        return getJdbcTemplate().queryForList(sql, String.class);
    }
}
