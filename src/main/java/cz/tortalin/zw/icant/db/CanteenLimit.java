/*
 * Extends OrderLimit with the order and cancel deadlines as shown to the diner. The day counts,
 * limit dates and absolute flags go to OrderLimit, and only the two display dates are kept here.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Time;
import java.util.Date;

import universalrouter.comm.OrderLimit;

/**
 * Order and cancel limits of a meal template (rtr_sablony), with the order and cancel times shown
 * to the diner.
 */
public class CanteenLimit extends OrderLimit {

    /**
     * Kept apart from limitObjednat and limitZrusit, which OrderLimit holds; this class only
     * returns these two and never compares them.
     */
    private final Date objednatDoDisplay;
    private final Date zrusitDoDisplay;

    public CanteenLimit(Integer daysObjednat, Integer daysZrusit, Date limitObjednat, Date limitZrusit,
            boolean absoluteLimitObjednat, boolean absoluteLimitZrusit, Date objednatDoDisplay,
            Date zrusitDoDisplay, Date vydejOdDisplay, Date vydejDoDisplay, Date burzaOd, Date burzaDo,
            Time vydejDo) {
        super(daysObjednat, daysZrusit, limitObjednat, limitZrusit, absoluteLimitObjednat, absoluteLimitZrusit);
        this.objednatDoDisplay = objednatDoDisplay;
        this.zrusitDoDisplay = zrusitDoDisplay;
    }

    public Date getObjednatDoDisplay() {
        return objednatDoDisplay;
    }

    public Date getZrusitDoDisplay() {
        return zrusitDoDisplay;
    }
}
