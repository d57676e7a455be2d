/*
 * Declares the operations a canteen user's session offers. These cover balances and monthly
 * consumption, and placing, adding to, reducing and cancelling meal orders along with the burza
 * operations. They also cover serving-point changes, saving settings, notifications, allergens and
 * locale, operation hashes, and price and limit lookups by date.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;

public interface UserController {

	/**
	 * Selectors for what the id given to the price and limit lookups stands for.
	 */
	static final int BY_ID_CHOD = 1;
	/**
	 * Interface fields are implicitly public, static and final; the three selectors hold the
	 * distinct values 1, 2 and 3.
	 */
	static final int BY_ID_OBJEDNAVKA = 2;
	static final int ORDERED_PRICE = 3;

	double actualizeMesicniSpotreba(final CanteenUser user);

	double actualizeZustatekKreditu(final CanteenUser user);

	double getZustatekKreditu(final Date endDate);
	
	/**
	 * Two overloads: one takes only an end date, the other a user id and an explicit start and
	 * end.
	 */
	double getZustatekKreditu(final int userId, final Date startDate, final Date endDate);

	CanteenUser getUser();

	boolean deleteOrder(final Object date, final Object id);

	boolean getBurza(final Object date, final Object id, final Object sId, final Object vId);

	String getVydejnaName(final Object id);

	boolean hasNeplatneOrder(final Object date, final long id);

	boolean hasUserTypeOrdered(final String date, final int typChodu, final boolean jenNevydane);

	boolean makeAllDayOrder(final Object date, final Object id);

	/**
	 * The makeOrder overloads add, in turn, a serving-point id and a reorder flag.
	 */
	boolean makeOrder(final Object date, final Object id);

	boolean makeOrder(final Object date, final Object id, final int vydejnaId);
	
	boolean makeOrder(final Object date, final Object id, final int vydejnaId, boolean reorder);

	boolean minusBurza(final Object date, final Object id);

	boolean minusOrder(final Object date, final Object id);

	String passwordSaveSetting();
	
	String passwordSaveSettingAction();
	
	boolean plusBurza(final Object date, final Object id);

	boolean changeServery(final Object vydejna, final Object id);

	boolean plusOrder(final Object date, final Object id);
	
	String userSaveSettingAction();

	String saveNotificationsAction();

	String saveAlergensAction();
	
	boolean isStatusBlocked();
	
	List<Allergen> getAllergens();
	
	String saveLocaleAction(String locale);
	
	String getOperationHash(final int itemId, final String date, final String operationName);

	/**
	 * Takes the same item, date and operation name as getOperationHash, though with the item id as
	 * a String, plus the hash to compare against.
	 */
	boolean isOperationHashEquals(final String originalHash, final String itemId, final String itemDate, final String operationName);

	double getOrdersSum(Date dateFrom, Date dateTo);

	/**
	 * Payments of a period, from its orders and the balances of the selected and previous periods.
	 */
	double getPaymentsSum(Date dateFrom, Date dateTo, String selectedRange,
			String previousRange);

	double getZustatekObdobi(String obdobi);

	Date getLastOrderDate();

	Double getMealPrice(String datum, int chodId);

	double getMealSumPrice(String datum, int typChodu);

	CanteenLimit getLimitByChod(String datum, int chod_id);

	CanteenLimit getLimitByObjednavka(String datum, int objednavka_id);
}
