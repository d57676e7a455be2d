/*
 * Runs read-only JDBC queries for a diner's account report: meal counts per type in one period, a
 * meal type's name, the priced order history between two dates, and the canteen's name and
 * contacts. Each method is a single query through the inherited JdbcTemplate, so a DataSource must
 * be set before use. Rows are mapped into the small immutable DTOs of this package.
 */
package cz.tortalin.zw.icant.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import universalrouter.comm.GlobalSetting;

/**
 * Canteen-wide data for the account report: meal counts, meal type names, order history and the
 * canteen's contacts.
 */
public class GlobalCanteenService extends JdbcDaoSupport {

    /**
     * Read on every getHistory call, so a change to the donation setting applies to the next
     * query.
     */
    @Autowired
    private GlobalSetting globalSetting;

    /**
     * @return the diner's meal counts per meal type for the "MMyy" period, zeros when there is no row
     */
    public PavPoctyObjDto getPavPoctyObj(int stravnikId, String obdobi) {
        // oscis and obdobi select the diner and the period; if several rows match, only the first
        // is used.
        List<PavPoctyObjDto> rows = getJdbcTemplate().query(
                "SELECT pocto, pocts, poctv, poctds, poctsv FROM pavpoctyobj WHERE oscis = ? AND obdobi = ?",
                new RowMapper<PavPoctyObjDto>() {
                    @Override
                    public PavPoctyObjDto mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return new PavPoctyObjDto(rs.getInt("pocto"), rs.getInt("pocts"), rs.getInt("poctv"),
                                rs.getInt("poctds"), rs.getInt("poctsv"));
                    }
                }, stravnikId, obdobi);
        // A diner with no counts for the period gets all zeros instead of null.
        return rows.isEmpty() ? new PavPoctyObjDto(0, 0, 0, 0, 0) : rows.get(0);
    }

    /**
     * @return the name of the meal type with the symbol (O, S, V, DS, SV)
     */
    public String getChodNameBySymbol(String symbol) {
        // For an unknown symbol queryForObject throws EmptyResultDataAccessException, and for a
        // symbol that is not unique it throws IncorrectResultSizeDataAccessException, so a miss
        // never yields a null name.
        return getJdbcTemplate().queryForObject("SELECT TypChoduTxt FROM ttypchodu WHERE Symbol = ?", String.class, symbol);
    }

    /**
     * @return each of the diner's valid orders from dateFrom to dateTo, priced as the balance prices
     *         them
     */
    public List<HistoryDto> getHistory(int stravnikId, String locale, Date dateFrom, Date dateTo) {
        // The parameters follow the placeholders, with the donation flag first. With donation the
        // price is KusuC1 times Cena1VcetneDPH plus KusuC2 times Cena2VcetneDPH, a missing count
        // being 0; otherwise it is Kusu times Cena1VcetneDPH, so 2 pieces at 30 give 60. The diner
        // row and the price row must both be valid on the order's date, and a PlatnostDo that is
        // null or the zero date is open-ended. An order whose date matches several such rows is
        // listed more than once. DATE() drops the time, so both end days are included.
        return getJdbcTemplate().query("SELECT o.Datum, ch.ChodTxt, j.nazev, "
                + "IF(?, IFNULL(o.KusuC1, 0) * c.Cena1VcetneDPH + IFNULL(o.KusuC2, 0) * c.Cena2VcetneDPH, "
                + "o.Kusu * c.Cena1VcetneDPH) AS cena "
                + "FROM tobjednavky o "
                + "JOIN tchody ch ON ch.Chod_Id = o.Chod_Id "
                + "JOIN tstravnici s ON s.Stravnik_Id = o.Stravnik_Id AND o.Datum >= s.PlatnostOd "
                + "AND (o.Datum <= s.PlatnostDo OR s.PlatnostDo IS NULL OR s.PlatnostDo = '0000-00-00') "
                + "JOIN tcenik c ON c.Chod_Id = o.Chod_Id AND c.Kategorie_Id = s.Kategorie_Id AND c.PlatnostCenyOd <= o.Datum "
                + "AND (c.PlatnostCenyDo >= o.Datum OR c.PlatnostCenyDo IS NULL) "
                + "LEFT JOIN jidlo j ON j.cid = o.Chod_Id AND j.datum = o.Datum AND j.id_misto = o.Vydejna_Id "
                + "WHERE o.Stravnik_Id = ? AND o.Platne >= 0 AND o.ZdrojObj_Id <> 8 AND o.Kusu > 0 "
                + "AND o.Datum BETWEEN DATE(?) AND DATE(?) ORDER BY o.Datum, o.Objednavka_Id",
                new RowMapper<HistoryDto>() {
                    @Override
                    public HistoryDto mapRow(ResultSet rs, int rowNum) throws SQLException {
                        // The dish name comes from a LEFT JOIN, so without a jidlo row the
                        // description is ChodTxt alone.
                        String nazev = rs.getString("nazev");
                        return new HistoryDto(rs.getDate("Datum"),
                                rs.getString("ChodTxt") + (nazev == null ? "" : " " + nazev), rs.getDouble("cena"));
                    }
                }, globalSetting.isUseDonation(), stravnikId, dateFrom, dateTo);
    }

    /**
     * @return the canteen's name and contacts
     */
    public JidelnaDto getInfoOnJidelna() {
        // LIMIT 1 takes whichever row comes first, and an empty tjidelna makes queryForObject
        // throw.
        return getJdbcTemplate().queryForObject("SELECT JidelnaTxt, Adresa, Telefon, JidelnaEmail FROM tjidelna LIMIT 1",
                new RowMapper<JidelnaDto>() {
                    @Override
                    public JidelnaDto mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return new JidelnaDto(rs.getString("JidelnaTxt"), rs.getString("Adresa"),
                                rs.getString("Telefon"), rs.getString("JidelnaEmail"));
                    }
                });
    }
}
