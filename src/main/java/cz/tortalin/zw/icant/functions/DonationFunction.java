/*
 * Recalculates, for one user and one order date, how each order's pieces (Kusu) are split between
 * the KusuC1 and KusuC2 columns of tobjednavky. One query joins the orders with their prices, the
 * user's category and the course types. The loop then walks the rows in query order, drawing
 * pieces into KusuC1 from a per-day allowance (pocDot, loaded from pocetdot) and a per-type
 * allowance (pocDotTyp, loaded from PocetKusuDo). Each row is written back with its own UPDATE,
 * and rows earlier in the ORDER BY use up the allowances first.
 */
package cz.tortalin.zw.icant.functions;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DonationFunction extends JdbcDaoSupport {
    /**
     * Method calculate real count of donated order or order for normal price.
     * @param userID ID of the user whose orders are recalculated
     * @param date date of ordering event
     * @return always true
     */
    public boolean rewritePrices(int userID, Object date) {
        // tmDat and tmTyp hold the day and course type of the previous row; starting at -1 makes
        // the first row trigger the reset below.
        int tmDat = -1;
        int tmTyp = -1;
        int mxKusuTyp = 0;
        int mxKusuDot = 0;
        int pocDot = 0;
        int pocDotTyp = 0;
        int kusu = 0;
        int resultKusuC1 = 0;
        int resultKusuC2 = 0;

        // Only price rows with PocetKusu = 1 whose validity span covers the order date are joined.
        // A PlatnostDo that is null or the zero date counts as open-ended.
        String sql = "SELECT TObj.objednavka_id, TObj.Kusu, TCen.dotchod, " 
                + " TS.stravnik_id, extract(day from datum) as Day,"
                + "tkategorie.pocetdot, " 
                + " TCh.TypChodu, TCen.PocetKusuDo, TCh.ChodTxt, TObj.Kusu, TObj.KusuC1, " 
                + " TObj.KusuC2, TCen.Cena1VcetneDPH, "
                + "SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) AS Celkem FROM tcenik AS TCen " 
                + " LEFT JOIN tobjednavky AS TObj "
                + " ON (TObj.Stravnik_Id = ?) AND (TCen.Chod_Id = TObj.Chod_Id)"
                + " LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id)"
                + " AND (TCen.PocetKusu = 1) "
                + " and ((TCen.PlatnostCenyOd <= TObj.Datum) and  "
                + " ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
                + " and (TS.stravnik_id = ?)"
                + " LEFT JOIN tkategorie  on TS.kategorie_id = tkategorie.kategorie_id"
                + " LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id)"
                + " WHERE  (TObj.Datum = ?) AND TObj.Kusu > 0 AND "
                + "(((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) "
                + "AND (TObj.Datum >=TS.PlatnostOd))"
                + "GROUP BY TObj.Datum, TS.Kategorie_Id, TCh.Chod_id,"
                + "TS.Stravnik_Id, TObj.vydejna_id, TObj.objednavka_id, TCen.dotchod, TCen.PocetKusuDo, TCen.Cena1VcetneDPH "
                + "ORDER BY TS.Stravnik_Id, TObj.Datum, TCh.PrioritaC12, TObj.objednavka_id, TCh.TypChodu";

        // The user id fills both user placeholders, and the date is bound as its toString() text.
        // Spring returns case-insensitive row maps, so keys such as pocetDot and DotChod match the
        // lower-case column names.
        List<Map<String, Object>> orders = getJdbcTemplate().queryForList(sql, new Object[] {userID, userID, date.toString()});
        int objednavka_id = 0;
        for (Map order : orders) {
            final int dat = (Integer) order.get("Day");
            final int typ = (Integer) order.get("TypChodu");
            kusu = (Integer) order.get("Kusu");
            // Every row shares the one requested date, so this fires on the first row and loads
            // both allowances.
            if (tmDat != dat) {
                mxKusuDot = Integer.parseInt(order.get("pocetDot").toString());
                mxKusuTyp = Integer.parseInt(order.get("pocetKusuDo").toString());
                pocDot = mxKusuDot;
                pocDotTyp = mxKusuTyp;
                tmTyp = typ;
                tmDat = dat;
            }

            // A new course type refills only the per-type allowance; mxKusuTyp keeps the value
            // read on the first row.
            if (tmTyp != typ) {
                pocDotTyp = Integer.parseInt(order.get("pocetKusuDo").toString());
                tmTyp = typ;
            }

            // Example with pocDot 2, pocDotTyp 1 and Kusu 2: Kusu exceeds pocDotTyp, so KusuC1 = 1
            // and KusuC2 = 1, pocDotTyp drops to 0 and pocDot to 1.
            if ((Boolean) order.get("DotChod") && kusu <= pocDot) {
                if (pocDotTyp == 0 && mxKusuTyp == 0) {
                    resultKusuC1 = 0;
                    resultKusuC2 = kusu;
                } else {
                    if (kusu <= pocDotTyp) {
                        resultKusuC1 = kusu;
                        resultKusuC2 = 0;
                        pocDotTyp -= kusu;
                    } else {
                        if (kusu > pocDotTyp) {
                            resultKusuC1 = pocDotTyp;
                            resultKusuC2 = kusu - pocDotTyp;
                            pocDotTyp = 0;
                        }
                    }
                }
                pocDot -= resultKusuC1;
            } else {
                // Reached when the course qualifies but Kusu exceeds pocDot. KusuC1 takes the
                // smaller of pocDot and pocDotTyp; for example, pocDot 2, pocDotTyp 1 and Kusu 3
                // give KusuC1 1 and KusuC2 2, and the day allowance is emptied.
                if ((Boolean) order.get("DotChod")) {
                    if (pocDot == 0 && mxKusuDot == 0) {
                        resultKusuC1 = 0;
                        resultKusuC2 = kusu;
                    } else {
                        if (pocDotTyp > pocDot) {
                            resultKusuC1 = pocDot;
                            resultKusuC2 = kusu - pocDot;
                        } else {
                            resultKusuC1 = pocDotTyp;
                            resultKusuC2 = kusu - pocDotTyp;
                        }
                        pocDot = 0;
                    }
                } else {
                    resultKusuC1 = 0;
                    resultKusuC2 = kusu;
                }
            }
            objednavka_id = Integer.parseInt(order.get("objednavka_id").toString());
            getJdbcTemplate().execute("UPDATE tobjednavky SET KusuC1 = " + resultKusuC1 + ", "
                    + "KusuC2 = " + resultKusuC2 + " WHERE objednavka_id =" + objednavka_id);
        }
        return true;
    }
}
