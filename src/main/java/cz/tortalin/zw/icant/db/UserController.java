package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;

/**
 * Operations on the current user's orders, exchange entries, credit and settings.
 */
public interface UserController {

	/**
	 * Selectors for what the id given to the price and limit lookups stands for.
	 */
	static final int BY_ID_CHOD = 1;
	static final int BY_ID_OBJEDNAVKA = 2;
	static final int ORDERED_PRICE = 3;

	double actualizeMesicniSpotreba(final CanteenUser user);

	double actualizeZustatekKreditu(final CanteenUser user);

	double getZustatekKreditu(final  Date  date);
	
	double getZustatekKreditu(final int chod,final Date from, final Date to);

	CanteenUser getUser();

	boolean deleteOrder(final Object id_objednavky, final Object den);

	boolean getBurza(final Object id_chodu, final Object od, final Object bylaSlovyKreditu, final Object cisloObdobi);

	String getVydejnaName(final Object id_vydejny);

	boolean hasNeplatneOrder(final Object id_chodu, final long limit);

	boolean hasUserTypeOrdered(final String symbol, final int obdobi, final boolean byType);

	boolean makeAllDayOrder(final Object id_chodu, Object day);

	boolean makeOrder(final Object id_chodu, final Object id_pavouze);

	boolean makeOrder(final Object id_chodu, final Object id_pavouze, final int pocet);
	
	boolean makeOrder(final Object id_chodu, final Object id_pavouze, final int pocet, boolean update);

	boolean minusBurza(final Object id_chodu, final Object od);

	boolean minusOrder(final Object id_chodu, final Object id_pavouze);

	String passwordSaveSetting();
	
	String passwordSaveSettingAction();
	
	boolean plusBurza(final Object id_chodu, final Object od);

	boolean changeServery(final Object id_chodu, final Object id_pavouze);

	boolean plusOrder(final Object id_chodu, final Object id_pavouze);
	
	String userSaveSettingAction();

	String saveNotificationsAction();

	String saveAlergensAction();
	
	boolean isStatusBlocked();
	
	List<Allergen> getAllergens();
	
	String saveLocaleAction(String localeStr);
	
	/**
	 * Takes the meal id as an int, while isOperationHashEquals takes it as a String. Both must
	 * render the id the same way for the hashes to match.
	 */
	String getOperationHash(final int id_chodu, final String iduzivatel, final String  obdobi);

	boolean isOperationHashEquals( final String hash, final String id_chodu, final String iduzivatel, final String  obdobi);

	double getOrdersSum(Date startDate, Date endDate);

	/**
	 * Filters payments by two type codes in addition to the date range.
	 */
	double getPaymentsSum(Date startDate, Date endDate, String vysvTyp,
			String auditTyp);

	/**
	 * Takes a period key. HistoryReportServiceImpl passes "MMyy" keys to the service-level
	 * variant.
	 */
	double getZustatekObdobi(String obdobi);

	Date getLastOrderDate();

	Double getMealPrice(String orderType, int chodId);

	double getMealSumPrice(String orderType, int chodId);

	/**
	 * Looks up the same limit either by meal id or by order id.
	 */
	CanteenLimit getLimitByChod(String symbol, int chod);

	CanteenLimit getLimitByObjednavka(String symbol, int objednavka);
}
