/*
 * Reads code and lookup tables through the inherited JdbcTemplate: whether ordering is blocked,
 * the allergens, a day's meals with the diner's own orders, the výdejny a diner may pick, and the
 * kinds of payment. The list queries return column-to-value maps keyed by the SQL aliases, so
 * callers depend on those alias names.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

import universalrouter.user.User;

/**
 * Reads the canteen's code tables.
 */
public class TablesDao extends JdbcDaoSupport {

    /**
     * @return whether ordering is blocked for the výdejna and category
     */
    public boolean isStatusBlocked(int vydejna, int kategorie) {
        // COUNT(*) always yields exactly one row, so queryForObject never comes back empty; any
        // number of matching tblokace rows means blocked.
        return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tblokace WHERE Vydejna_Id = ? AND Kategorie_Id = ?",
                Integer.class, vydejna, kategorie) > 0;
    }

    /**
     * @return rows of all allergens with cislo, nazev and popis
     */
    public List<Map<String, Object>> getAllergens(CanteenUser user) {
        return getJdbcTemplate().queryForList("SELECT cislo, nazev, popis FROM alergeny ORDER BY cislo");
    }

    /**
     * @return the day's approved meals at the diner's výdejna, each with the diner's order of it
     *         (objednavkaId, kusu, burza, objVydejnaTxt; null when not ordered) and the pieces
     *         others offer there on the exchange (naBurze)
     */
    public List<Map<String, Object>> getDayMeals(CanteenUser user, String day) {
        // The placeholders are the diner's id twice (first for the exchange subquery, then for the
        // order join), the day, and the diner's výdejna. naBurze sums the pieces that others have
        // put on the exchange for that meal and výdejna and that are not yet issued: offers of 3
        // pieces with 1 issued and of 2 pieces with none issued give 4. A meal the diner holds in
        // several valid orders appears once per order.
        return getJdbcTemplate().queryForList("SELECT j.cid AS chodId, ch.ChodTxt AS chodTxt, ch.TypChodu AS typChodu, "
                + "j.nazev AS nazev, o.Objednavka_Id AS objednavkaId, o.Kusu AS kusu, o.Burza AS burza, v.VydejnaTxt AS objVydejnaTxt, "
                + "(SELECT IFNULL(SUM(b.Kusu - b.VydanoKusu), 0) FROM tobjednavky b WHERE b.Datum = j.datum AND b.Chod_Id = j.cid "
                + "AND b.Vydejna_Id = j.id_misto AND b.Burza = 1 AND b.Kusu > b.VydanoKusu AND b.Stravnik_Id <> ?) AS naBurze "
                + "FROM jidlo j JOIN tchody ch ON ch.Chod_Id = j.cid "
                + "LEFT JOIN tobjednavky o ON o.Chod_Id = j.cid AND o.Datum = j.datum AND o.Stravnik_Id = ? AND o.Platne >= 0 "
                + "LEFT JOIN tvydejny v ON v.Vydejna_Id = o.Vydejna_Id "
                + "WHERE j.datum = ? AND j.id_misto = ? AND j.schvaleno = 1 AND ch.zobrazitchod = 1 "
                + "ORDER BY ch.TypChodu, ch.PrioritaC12, j.cid",
                user.getId(), user.getId(), day, user.getVydejna());
    }

    /**
     * @return the výdejny the diner may choose (Vydejna_Id, VydejnaTxt): public, not forbidden to
     *         him, and with a fixed výdejna only his own
     */
    public List<Map<String, Object>> getVydejny(CanteenUser user) {
        // For a diner without a fixed výdejna, 0 is passed and the middle condition lets every
        // public, non-forbidden výdejna through. For a fixed one, 1 is passed and only the diner's
        // own Vydejna_Id matches.
        return getJdbcTemplate().queryForList("SELECT Vydejna_Id, VydejnaTxt FROM tvydejny WHERE verejna = 1 "
                + "AND Vydejna_Id NOT IN (SELECT Vydejna_Id FROM tzakvyd WHERE Stravnik_Id = ?) "
                + "AND (? = 0 OR Vydejna_Id = ?) ORDER BY Vydejna_Id",
                user.getId(), user.isFixVydejna() ? 1 : 0, user.getVydejna());
    }

    /**
     * @return the kinds of payment as rows with auditType and auditTxt
     */
    public List<Map<String, Object>> getAuditTypes(User user) {
        return getJdbcTemplate().queryForList(
                "SELECT DruhPlatby_Id AS auditType, DruhPlatbyTxt AS auditTxt FROM tdruhplatby ORDER BY DruhPlatby_Id");
    }
}
