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
     * @return the kinds of payment as rows with auditType and auditTxt
     */
    public List<Map<String, Object>> getAuditTypes(User user) {
        return getJdbcTemplate().queryForList(
                "SELECT DruhPlatby_Id AS auditType, DruhPlatbyTxt AS auditTxt FROM tdruhplatby ORDER BY DruhPlatby_Id");
    }
}
