/*
 * Declares the diner's order operations (ordering, all-day orders, piece changes, deletion, the
 * exchange and changing the výdejna) and the price, credit and limit queries behind them. Every
 * method takes the CanteenUser first, so an implementation acts on that diner. Existing orders are
 * addressed by objednavkaId, and new ones by chodId and vydejnaId.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

/**
 * Ordering, cancelling and changing orders, and the credit and price queries they rest on.
 */
public interface CanteenService {

	boolean getBurza(CanteenUser user, Object date, int chodId, int vydejnaId);

	boolean minusBurza(CanteenUser user, Object date, int objednavkaId);

	boolean plusBurza(CanteenUser user, Object date, int objednavkaId);

	boolean deleteOrder(CanteenUser user, Object date, int objednavkaId);

	boolean makeAllDayOrder(CanteenUser user, Object date, int chodId);

	boolean makeOrder(CanteenUser user, Object date, int chodId, int vydejnaId, boolean reorder);

	boolean plusOrder(CanteenUser user, Object date, int objednavkaId);

	boolean minusOrder(CanteenUser user, Object date, int objednavkaId);

	double getCenaObjednavky(CanteenUser user, String date, int typChodu);

	double getCenaChodu(CanteenUser user, String date, int id, int type);

	double actualizeMesicniSpotreba(CanteenUser user);

	double actualizeZustatekKreditu(CanteenUser user);

	/**
	 * Returns CanteenLimit rather than OrderLimit, so callers get the display times along with the
	 * limits.
	 */
	CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type);

	/**
	 * Takes the same arguments as getUserTypeOrdered but answers with a boolean instead of a Long.
	 */
	boolean hasUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane);

	Long getUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane);

	double getOrdersSum(CanteenUser user, Date dateFrom, Date dateTo);

	double getZustatekObdobi(CanteenUser user, String obdobi);

	boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId);
}
