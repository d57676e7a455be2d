/*
 * Keeps a canteen's meal orders in the database through Spring's JdbcTemplate. It places, adds to,
 * reduces and cancels orders, offers orders on the exchange (burza) and takes them over, and moves
 * an order to another serving point. It also reads prices, account balances and monthly
 * consumption. The time-limited order methods parse the date with FORMATTER, load limits through
 * getLimit, check credit against the balance held on the CanteenUser, write to tobjednavky, call
 * DonationFunction.rewritePrices, refresh figures cached on the user and write a statistics
 * record. The CanteenUser is shared mutable state: several methods change its balance in memory,
 * and actualizeZustatekKreditu later overwrites it with the value computed from the database.
 * Prices from getCenaChodu depend on how many pieces the user already has that day, so each caller
 * reads them at a fixed point before or after its write.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.functions.DonationFunction;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

import universalrouter.comm.GlobalSetting;
import universalrouter.comm.OrderLimit;

/**
 * Provádí SQL operace nad databází.
 * Jedná se o službu z které je možné objednávat, rušit a upravovat objednávky.
 */
public class CanteenServiceImpl extends JdbcDaoSupport implements CanteenService {

	/**
	 * Shared logger; most messages append user.getInfoForDebug() so an entry can be tied to the
	 * diner it concerns.
	 */
	private static final Log LOGGER = LogFactory.getLog(CanteenServiceImpl.class);
	
	/**
	 * This is the date form expected from every Object or String date parameter. SimpleDateFormat
	 * is lenient by default, and not thread-safe, so each thread has its own.
	 */
	public static final ThreadLocal<SimpleDateFormat> FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	
	/**
	 * Writes the audit record that ends each successful change; the TYPE_ constant passed with it
	 * marks the kind of change.
	 */
	@Autowired
	private StatisticsFunction statisticsFunction;
	
	/**
	 * rewritePrices(userId, date) is called after every order change here; a false result makes
	 * the calling method return false.
	 */
	@Autowired 
	private DonationFunction donationFunction;
	
	/**
	 * Supplies the switches read in this class: weekends for the time-limit checks, usePlatne to
	 * invalidate instead of delete, spotrebaAvailable to refresh monthly consumption, useDonation
	 * to pick the balance formula.
	 */
	@Autowired
	private GlobalSetting globalSetting;
	
	/**
	 * Objedná jídlo z burzy.
	 */
	@Override
	@Transactional
	public synchronized boolean getBurza(CanteenUser user, Object date, int chodId, int vydejnaId) {
		
		// The method is synchronized, so calls through this instance run one at a time. FOR UPDATE
		// below also locks the chosen offer row in the database. The price is read before any
		// write, so getCenaChodu's count of the user's pieces does not yet include the piece being
		// taken over.
		double cenaChodu = getCenaChodu(user, (String) date, chodId, UserController.BY_ID_CHOD);
		
		// kontrola jestli má uživatel na účtu dostatek kreditu
		if (!(user.getZustatekKreditu() >= cenaChodu) &&
				!(!user.isKontrolovatKredit() && user.getZustatekKreditu() >= cenaChodu + user.getMaxKredit())) {
			// Reached only when both checks fail: the balance is below the price, and either
			// credit checking is on or the balance is below the price plus getMaxKredit. Example:
			// balance 30, price 40, checking off, getMaxKredit -20 gives 30 >= 20, so the takeover
			// goes on. Nothing has been written yet when this returns.
			LOGGER.info("Nedostatek kreditu pro prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " 
					+ cenaChodu + user.getInfoForDebug());
			return false;
		} else {
			// Lowers the balance only on the user object; actualizeZustatekKreditu later replaces
			// it with the value read from the database.
			user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
		}
		
		// podmínka k vyhledání objednávek
		Object[] args = {date.toString(), chodId, user.getVelikostPorce()};
		// Sums the pieces of offered rows (Burza = 1) that still have unissued pieces for this
		// course and day. A category whose velikostPorce is null or 0 matches any portion size;
		// any other value must equal the user's.
		String sql = "SELECT SUM(kusu) as pocetKs FROM tobjednavky JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id "
				+ "WHERE datum = ? AND chod_id = ? AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) ";
		// With a fixed serving point the count is narrowed to vydejnaId, and the args array is
		// rebuilt so that a fourth value matches the added placeholder.
		if (user.isFixVydejna()) {
			sql += "AND tobjednavky.vydejna_id = ? ";
			args = new Object[] {date.toString(), chodId, user.getVelikostPorce(), vydejnaId};
		}
		
		// SUM vrací NULL, pokud žádná objednávka neodpovídá
		Integer dostupneKusy = this.getJdbcTemplate().queryForObject(sql, Integer.class, args);
		// A null from the query becomes 0, so having no matching offers leads to the same refusal
		// as having no pieces left.
		int pocetKs = dostupneKusy != null ? dostupneKusy : 0;
		
		// No piece is on offer. Nothing has been written, so returning here leaves every table
		// unchanged.
		if (pocetKs == 0) {
			LOGGER.warn("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " 
					+ cenaChodu + user.getInfoForDebug() + " jidlo jiz neexistuje");
			return false;
		} else {
			LOGGER.info("++BURZA++ pocet dostupnych kusu: " + pocetKs + " den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
		}
		
		
		// jedná se o speciální pravidlo, stravník může mít daný chod objednán jen jednou
		// je nezbytné zkontrolovat jestli nemá byť 1 jídlo u dané výdejny objednáno
		if (user.isOnlyOneMessPerMeal() && !user.isHromadny()) {
			
			// Under the one-per-meal rule for users who are not bulk diners (isHromadny false),
			// sums the user's own pieces of this course on that day at this serving point.
			sql = "SELECT SUM(kusu) as pocetKs FROM tobjednavky " +
					" WHERE vydejna_id=? AND datum=? AND chod_id=? "
					+ " AND stravnik_id = ?";
			
			Integer objednaneKusy = this.getJdbcTemplate().queryForObject(sql, Integer.class, vydejnaId, date.toString(), chodId, user.getId());
			pocetKs = objednaneKusy != null ? objednaneKusy : 0;
			
			if (pocetKs > 0) {
				LOGGER.error("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " 
						+ cenaChodu + user.getInfoForDebug() + " stravnik jiz ma objednavku");
				return false;
			} else {
				LOGGER.info("++BURZA++ pocet objednanych kusu: " + pocetKs + " den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
			}
			
			// One-per-meal variant: if the insert hits an existing key, that row's Kusu is set to
			// 1 rather than raised. The row is also taken off the exchange (Burza 0, BurzaDatumCas
			// null). ZdrojObj_Id 3 is the source that every insert in this class writes.
			sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
					+ "ON DUPLICATE KEY UPDATE Kusu=1, Burza = 0, BurzaDatumCas = null";
		} else {
			// Otherwise a repeated key adds one piece to the existing row. In both variants the
			// buyer's row leaves the exchange.
			sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
					+ "ON DUPLICATE KEY UPDATE Kusu=Kusu + 1, Burza = 0, BurzaDatumCas = null";
		}
		
		// Writes the buyer's row first; the offerer's row is found, locked and reduced afterwards
		// within the same transaction.
		this.getJdbcTemplate().update(sql, user.getId(), vydejnaId, date.toString(), chodId);
		
		// zjistí se, kdo nabízí jídlo do burzy
		sql = "SELECT tobjednavky.stravnik_id FROM tobjednavky "
				+ " JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id";
				
		// Joins the category so that the chosen offer must fit the user's portion size, as in the
		// count above.
		sql += " JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id ";
		
		// Unlike the count above, this search always filters by vydejnaId. Offers counted at other
		// serving points are never chosen here.
		sql += " WHERE tobjednavky.vydejna_id=?" +
				" AND datum=?" +
				" AND chod_id=? " +
				" AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) "
				+ "ORDER BY BurzaDatumCas LIMIT 1 FOR UPDATE";
		
		// This takes the oldest offer first, by BurzaDatumCas, and FOR UPDATE locks the row for
		// the rest of the transaction. If no row matches, queryForObject throws, and the exception
		// rolls back the insert above.
		int stravnikId = this.getJdbcTemplate().queryForObject(sql, Integer.class, vydejnaId, date.toString(), chodId, user.getVelikostPorce());
		
		//snížím počty objednaných kusů u toho co nabízí do burzy
		sql = "UPDATE tobjednavky "
				+ "SET Kusu=Kusu-1 "
				+ "WHERE vydejna_id=? AND datum=? "
				+ "AND chod_id=?  AND Kusu > VydanoKusu AND Burza = 1 AND stravnik_id = ? "
				+ "ORDER BY BurzaDatumCas LIMIT 1";
		
		// Takes one piece from the offerer's oldest matching row. ORDER BY BurzaDatumCas with
		// LIMIT 1 keeps the change to a single row when the offerer has several that match.
		this.getJdbcTemplate().update(sql, vydejnaId, date.toString(), chodId, stravnikId);
		LOGGER.info("++BURZA++ snizuji pocet kusu u objednavkek  den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
		
		// promažu objednávky, u kterých počet kusů klesl pod 1
		sql = "DELETE FROM tobjednavky "
				+ "WHERE Vydejna_Id=? "
				+ "AND datum=? "
				+ "AND chod_id=? AND Kusu < 1 AND VydanoKusu = 0 AND Burza = 1 ORDER BY BurzaDatumCas LIMIT 1";
		// Deletes at most one row, the oldest, whose Kusu fell below 1, that has nothing issued
		// and is still marked Burza. The filter does not name the offerer, so it can match any
		// such row for this serving point, day and course.
		this.getJdbcTemplate().update(sql, vydejnaId, date.toString(), chodId);
		
		//přepočítám ceny
		if (!donationFunction.rewritePrices(user.getId(), date)) {
			// Prices are recalculated for the buyer here and for the offerer next, because the
			// piece moved from one to the other.
			LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " 
					+ cenaChodu + user.getInfoForDebug()); 
			return false;
		}
		//přepočítám ceny toho, co nabízel jídlo do burzy
		if (!donationFunction.rewritePrices(stravnikId, date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " 
					+ cenaChodu + " strID: " + stravnikId); 
			return false;
		}
		
		// Reloads the buyer's balance from the database, replacing the in-memory deduction made
		// above.
		actualizeZustatekKreditu(user);
		//pokud je spotřeba dostupná, přepočítám i měsíční spotřebu
		if(globalSetting.isSpotrebaAvailable()) {
			// Monthly consumption is refreshed only when the global setting makes it available.
			actualizeMesicniSpotreba(user);
		}
		
		String log = "***OBJEDNANO+BURZA*** Prevzeto jidlo chodId:" + chodId + "od uzivatele strId: " + stravnikId
				+ " na den:" + date + ". Cena: " + cenaChodu + " uzivatelem:" +  user.getInfoForDebug();
		LOGGER.info(log);
		statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_BURZA, log);
		
		return true;		
	}
	
	/**
	 * Odebere objednávku z burzy.
	 */
	@Override
	@Transactional
	public boolean minusBurza(CanteenUser user, Object date, int objednavkaId) {
		
		//odeberu objednávku z burzy
		String sql = "update tobjednavky SET Burza=0, BurzaDatumCas=NOW() " +
				"WHERE Objednavka_Id=? AND stravnik_id = ?";
		// Takes the order off the exchange only if it belongs to the user. The affected row count
		// is not checked, so true is returned even when no row matched.
		this.getJdbcTemplate().update(sql, objednavkaId, user.getId());
		
		// The date is used only in this log text.
		String log = "***BURZA*** Objednavka ObjId:" + objednavkaId + " na den:" + date + " " +
				"odebrana z burzy " + "uzivatelem:" +  user.getInfoForDebug();
		LOGGER.info(log);
		statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_BURZA, log);
		
		return true;
		
	}
	
	/**
	 * Přidá objednávku do burzy.
	 */
	@Override
	@Transactional
	public boolean plusBurza(CanteenUser user, Object date, int objednavkaId) {
		
		//dám objednávku do burzy
		String sql = "update tobjednavky SET Burza=1, BurzaDatumCas=NOW() " +
				"WHERE Objednavka_Id=? AND stravnik_id = ?";
		// Marks the order as offered and stamps BurzaDatumCas with NOW(). getBurza takes offers
		// oldest stamp first, so a newly offered order is taken after every earlier one. As in
		// minusBurza, the row count is not checked.
		this.getJdbcTemplate().update(sql, objednavkaId, user.getId());
		
		String log = "***BURZA*** Objednavka ObjId:" + objednavkaId + " na den:" + date + " " +
				"dana do burzy " + "uzivatelem:" +  user.getInfoForDebug();
		LOGGER.info(log);
		statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_BURZA, log);
		
		return true;
	}
	
	/**
	 * Smaže objednávku.
	 */
	@Override
	@Transactional
	public boolean deleteOrder(CanteenUser user, Object date, int objednavkaId) {
		
		Date parsedDate;
		try {
			// The cast requires a yyyy-MM-dd String. The parsed Date is used for the limit lookup
			// and the limit check, while the string itself is bound in the SQL below.
			parsedDate = FORMATTER.get().parse((String) date);
		} catch (ParseException e) {
			LOGGER.error("Chyba při rušení (delete) objednávky. Nebylo možné Parsovat datum. Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		
		// zjištění limitu pro zrušení objednávky
		OrderLimit limit = getLimit(user, parsedDate, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
		// getLimit returns null on any lookup failure or missing template row, so null counts as a
		// refusal.
		if (limit == null) {
			LOGGER.error("Chyba při rušení (delete) objednávky. Nebyl vytvořen objekt limitu Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		//pokud jsme za hranicí zrušení, končíme
		if (limit.isLimitTimeCancelExceeded(parsedDate, globalSetting.isWeekends())) {
			// isLimitTimeCancelExceeded decides from the order's date and the weekends setting
			// whether cancelling is still allowed.
			LOGGER.info("Nebylo možné zrušit (delete) objedávku. Vypršel časový limit. Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		
		//u objednávky se zdrojem 8 vrátím stravníkovi cenu jídla platbou
		if (getTypObjednavky(objednavkaId) == 8 && isObjednavkaUzivatele(user, objednavkaId)) {
			// Refund path for orders with source 8 that belong to the user. The price is read
			// while the order row still exists, because BY_ID_OBJEDNAVKA finds the course through
			// that row. The refund is stored as a tplatby row with payment method 9 and kind 1.
			double cenaChodu = getCenaChodu(user, (String) date, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
			{
				String sql = "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) "
						+ "values (?, ?, CURDATE(), 9, 1)";
				this.getJdbcTemplate().update(sql, user.getId(), cenaChodu);
			}
		}
		
		//podle nastavení objednávku zneplatním, nebo smažu
		
		String sql;
		// With usePlatne the rows are kept and marked Platne = -1. The price, balance and
		// consumption queries in this class leave such rows out through their platne >= 0 filters.
		if (globalSetting.isUsePlatne()) {
			sql = "UPDATE tobjednavky SET Platne = -1 WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ?";
		} else {
			// The delete variant also requires kusu > 0, which the update variant does not. Both
			// leave rows with issued pieces (VydanoKusu > 0) untouched.
			sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND kusu > 0 AND stravnik_id = ? AND vydejna_id = ? and datum = ? ";
		}
		
		//dle speciálních pravidel
		if (user.isSpecCelyDen() ||
				user.isSpecPevneObjednavky()) {
			//je třeba zrušit všechny objednávky z daného dne, proto se nefiltruje podle objedn. id
		} else {
			// Without the whole-day or fixed-orders rules, only the given order is affected. In
			// every case the match uses user.getVydejna(), not the order's own serving point.
			sql += "  AND Objednavka_Id=?";
		}
		
		// Values follow placeholder order: user, serving point, date, then the order id only when
		// the SQL gained the Objednavka_Id clause. That gives 3 or 4 values.
		List<Object> args = new ArrayList<Object>();
		args.add(0, user.getId());
		args.add(1, user.getVydejna());
		args.add(2, date);
		
		if (user.isSpecCelyDen() ||
				user.isSpecPevneObjednavky()) {
			//je třeba zrušit všechny objednávky z daného dne, proto se nefiltruje podle objedn. id
		} else {
			args.add(3, objednavkaId);
		}
		
		// The affected row count is not checked; zero matches still lead on to price recalculation
		// and logging.
		this.getJdbcTemplate().update(sql, args.toArray());
		
		//přepočítám ceny
		if (!donationFunction.rewritePrices(user.getId(), date)) { 
			LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: " + date + user.getInfoForDebug()); 
			return false;
		}
		
		// Reloads the balance from the database, so the removed or invalidated order no longer
		// counts against it.
		actualizeZustatekKreditu(user);
		//pokud je spotřeba dostupná, přepočítám i měsíční spotřebu
		if(globalSetting.isSpotrebaAvailable()) {
			actualizeMesicniSpotreba(user);
		}
		
		String log = "***ZRUSENO*** (delete) Objednavka ObjId:" + objednavkaId + " na den:" + date + " " +
				"uzivatelem:" +  user.getInfoForDebug();
		LOGGER.info(log);
		statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_DELETE, log);
		
		return true;		
	}
	
	/**
	 * Udělá objednávku na celý den, tedy k vybranému chodu i po jednom chodu
	 * z každého dalšího typu k dané výdejně.
	 */
	@Override
	@Transactional
	public boolean makeAllDayOrder(CanteenUser user, Object date, int chodId) {
		
		//objednám vybraný chod
		makeOrder(user, date, chodId, user.getVydejna(), false);
		
		//zjistím jaký je daný chod
		int excludeTypChodu = getTypChodu(chodId);
		
		// For each course type other than the chosen one, picks the lowest dish id served that day
		// that is shown, approved and priced for the user's category on that date. It must also
		// stay below jidel_max once valid ordered pieces are summed. The NOT IN subquery skips
		// dishes where the user already has a row with zero pieces at the dish's serving point.
		// GROUP BY typchodu yields one id per type.
		String sql = "SELECT MIN(cid) FROM jidlo "
				+ "JOIN tchody ON jidlo.cid = tchody.chod_id "
				+ "JOIN tcenik ON jidlo.cid  = tcenik.chod_id "
				+ "WHERE typChodu <> ? "
				+ "AND tchody.zobrazitchod=1 AND jidlo.datum = ? AND jidlo.schvaleno = 1 AND cid NOT IN "
				+ "(SELECT chod_id FROM tobjednavky AS tobj "
				+ "WHERE jidlo.cid = tobj.chod_id "
				+ "AND jidlo.datum = tobj.datum AND jidlo.id_misto = tobj.vydejna_id "
				+ "AND tobj.stravnik_id = ? AND kusu = 0) "
				
				+ "AND tcenik.kategorie_id = ? "
				
				+ "AND (tcenik.platnostcenyod <= ?) "
				+ "AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
				
				+ "AND jidel_max > IFNULL((SELECT SUM(Kusu) FROM tobjednavky "
				+ "WHERE tobjednavky.platne >= 0 AND tobjednavky.vydejna_id = jidlo.id_misto "
				+ "AND tobjednavky.datum=jidlo.datum and tobjednavky.chod_id = jidlo.cid),0) "
				
				+ "GROUP BY typchodu";
		 
		// Six values in placeholder order. The date string fills the day match and both bounds of
		// the price validity.
		Object[] args = new Object[6];
		args[0] = excludeTypChodu;
		args[1] = date.toString();
		args[2] = user.getId();
		args[3] = user.getKategorie();
		args[4] = date.toString();
		args[5] = date.toString();
		
		// An empty list means that only the chosen course is ordered.
		List<Integer> cids = this.getJdbcTemplate().queryForList(sql, args, Integer.class);
		
		//projdu list a udělám objednávky např pro rohlíček a další jídla k tomu.
		for (Integer cid : cids) {
			// Each extra course passes through makeOrder's own limit, credit and one-per-type
			// checks. Its boolean result, like that of the first call, is not used, and the method
			// returns true.
			makeOrder(user, date, cid, user.getVydejna(), false);
		}
		
		return true;
		
	}
	
	/**
	 * Udělá objednávku.
	 */
	@Override
	@Transactional
	public boolean makeOrder(CanteenUser user, Object date, int chodId, int vydejnaId, boolean reorder) {
		
		Date parsedDate;
		try {
			// The cast requires a yyyy-MM-dd String. A parse failure is logged and ends the order
			// before anything is written.
			parsedDate = FORMATTER.get().parse((String) date);
		} catch (ParseException e) {
			LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. Datum: " + date +
					" ObjId: " + chodId + " . " + user.getInfoForDebug());
			return false;
		}
		
		// zjištění limitu pro vytvoření objednávky
		OrderLimit limit = getLimit(user, parsedDate, chodId, UserController.BY_ID_CHOD);
		// A null limit means the template lookup failed, and the order is refused.
		if (limit == null) {
			LOGGER.error("Chyba při vytváření (create) objednávky. Nebyl vytvořen objekt limitu Datum: " + date +
					" ChodId: " + chodId + " . " + user.getInfoForDebug());
			return false;
		}
		//pokud jsme za hranicí objednání, končíme
		if (limit.isLimitTimeOrderExceeded(parsedDate, globalSetting.isWeekends())) {
			// isLimitTimeOrderExceeded decides from the order's date and the weekends setting
			// whether ordering is still allowed.
			LOGGER.info("Nebylo možné objednat (create) objedávku. Vypršel časový limit. Datum: " + date +
					" ObjId: " + chodId + " . " + user.getInfoForDebug());
			return false;
		}

		// Read before the insert, so when the user is not limited the +1 in getCenaChodu counts
		// this new piece. Example: one DotChod piece of this type already ordered that day and
		// PocetKusuDo 1 give 1 + 1 = 2 > 1, so Cena2VcetneDPH is charged.
		double cenaChodu = getCenaChodu(user, (String) date, chodId, UserController.BY_ID_CHOD);
		
		// kontrola jestli má uživatel na účtu dostatek kreditu
		if (!reorder) {
			// Credit passes when the balance covers the price, or when checking is off and the
			// balance is at least the price plus getMaxKredit. The no-cancellation and whole-day
			// rules skip the check entirely. A reorder skips the whole block, so the balance is
			// not lowered then.
			if (!(user.getZustatekKreditu() >= cenaChodu) 
					&& !(!user.isKontrolovatKredit() 
						&& user.getZustatekKreditu() >= cenaChodu + user.getMaxKredit())
					&& !user.isSpecNemoznostOdhlasek()
					&& !user.isSpecCelyDen()) {
				LOGGER.info("Nedostatek kreditu pro objednání (create). Datum: " + date +
						" ChodId: " + chodId + " . " + user.getInfoForDebug());
				return false;
			} else {
				//odečtu cenu chodu ze zůstatku kreditu
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
			}
		}
		
		// The course type drives both the reorder deletion and the one-per-type rule below.
		int typChodu = getTypChodu(chodId);
		
		//pokud je to přeobednání tak chci smazat zde všechna jídla daného typu
		//a vytvořím nové
		if (reorder) {
			// Reordering first removes every order the user has that day whose course has the same
			// type, at any serving point. The new order is inserted afterwards.
			String sql = "SELECT objednavka_id FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
					+ "WHERE datum = ? and stravnik_id = ? and tchody.typchodu = ?";
			List<Integer> objednavky = this.getJdbcTemplate().queryForList(sql,
					new Object[] {date.toString(), user.getId(), typChodu}, Integer.class);
			for (Integer objednavka : objednavky) {
				
				//u objednávky se zdrojem 8 vrátím stravníkovi cenu jídla platbou
				if (getTypObjednavky(objednavka) == 8) {
					// The refund price is read before the DELETE below, because BY_ID_OBJEDNAVKA
					// finds the course through the order row.
					double cenaRusenehoChodu = getCenaChodu(user, (String) date, objednavka, UserController.BY_ID_OBJEDNAVKA);
					{
						String sqlDel = "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) "
								+ "values (?, ?, CURDATE(), 9, 1)";
						this.getJdbcTemplate().update(sqlDel, user.getId(), cenaRusenehoChodu);
					}
				}
				
				// Deletes outright, even when usePlatne is set, so the reorder's old rows do not
				// remain as invalidated rows.
				sql = "DELETE FROM tobjednavky WHERE objednavka_id = ?";
				this.getJdbcTemplate().update(sql, objednavka);
			}
		}
		
		//zkontroluju si zda uživatel nemá objednáno něco z daného typu, pokud je spec. po pravidlo MessPerDay
		if ((!user.isSpecJenJednoJidloDenne() && !user.isOnlyOneMessPerMeal()) || user.isHromadny() ||
				!hasUserTypeOrdered(user, parsedDate, typChodu, false)) {
			
			// Reached when no one-dish rule applies, the user is a bulk diner, or
			// hasUserTypeOrdered finds no valid order of this type that day. If the insert hits an
			// existing key, that row keeps its Kusu; only CasObj, Platne = 1 and ZdrojObj_Id = 3
			// change. Ordering a dish that already has a row therefore revives or refreshes that
			// row instead of adding a piece.
			String sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, DatumObj, ZdrojObj_Id, platne, VlastChodu_Id, BurzaDatumCas) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?, ?, null) ON DUPLICATE KEY UPDATE "
					+ "CasObj=CURTIME(), Platne = 1, ZdrojObj_Id = 3";
			
			Object[] args = new Object[6];
			args[0] = user.getId();
			args[1] = vydejnaId;
			args[2] = date.toString();
			args[3] = chodId;
			// platne is written as the negation of usePlatne: true (stored as 1) when invalidation
			// is off and false (0) when it is on.
			args[4] = !globalSetting.isUsePlatne();
			args[5] = user.getVlastnostChodu();
			
			// The affected row count is not checked before the prices are rewritten.
			this.getJdbcTemplate().update(sql, args);
			
			//přepočítám ceny
			if (!donationFunction.rewritePrices(user.getId(), date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: " + date + user.getInfoForDebug()); 
				return false;
			}
			
			// Reloads the balance from the database, replacing the in-memory deduction made above.
			actualizeZustatekKreditu(user);
			//pokud je spotřeba dostupná, přepočítám i měsíční spotřebu
			if(globalSetting.isSpotrebaAvailable()) {
				actualizeMesicniSpotreba(user);
			}
			
			String log = "***OBJEDNANO*** (create) Objednavka ChodId:" + chodId + " na den:" + date + " " +
					"uzivatelem:" +  user.getInfoForDebug();
			LOGGER.info(log);
			statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_MAKE, log);
			
			return true;		
		} else {
			LOGGER.info("Uživatel již má objednávku není možné objednat (create). Datum: " + date +
					" ChodId: " + chodId + " . " + user.getInfoForDebug());
			// Refused by the one-dish rules; nothing has been inserted, although a reorder has
			// already deleted the same-type orders.
			return false;
		}
	}
	
	/**
	 * Přidá k objednávce 1 kus.
	 */
	@Override
	@Transactional
	public boolean plusOrder(CanteenUser user, Object date, int objednavkaId) {
		
		// kontrola jestli má uživatel na účtu dostatek kreditu
		double cenaChodu = getCenaChodu(user, (String) date, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
		// Fails only when both checks fail, using the same credit rule as getBurza. The price
		// comes from the order row, so the order must exist.
		if (!(user.getZustatekKreditu() >= cenaChodu) &&
				!(!user.isKontrolovatKredit() && user.getZustatekKreditu() >= cenaChodu + user.getMaxKredit())) {
			LOGGER.info("Nedostatek kreditu pro objednání (+1). Datum: " + date +
					" ChodId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		} else {
			// The credit check and in-memory deduction come before the date and limit checks. This
			// method never reloads the balance from the database.
			user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
		}
		
		Date parsedDate;
		try {
			parsedDate = FORMATTER.get().parse((String) date);
		} catch (ParseException e) {
			// A parse failure returns false here without logging.
			return false;
		}
		
		// zjištění limitu pro vytvoření objednávky
		OrderLimit limit = getLimit(user, parsedDate, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
		if (limit == null) {
			LOGGER.error("Chyba při vytváření (+1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		//pokud jsme za hranicí objednání, končíme
		if (limit.isLimitTimeOrderExceeded(parsedDate, globalSetting.isWeekends())) {
			LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Vypršel časový limit. Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		
		// Adds one piece and sets platne = 1, which also revives a row marked -1. The owner filter
		// gives a row count of zero for another user's order or an unknown id.
		String sql = "update tobjednavky SET Kusu=Kusu+1, platne = 1 WHERE Objednavka_Id=?  AND stravnik_id = ?";
		if (this.getJdbcTemplate().update(sql, objednavkaId, user.getId()) == 0) {
			return false;
		}
		
		//přepočítám ceny
		if (!donationFunction.rewritePrices(user.getId(), date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: " + date + user.getInfoForDebug()); 
			return false;
		}
		
		//pokud je spotřeba dostupná, přepočítám i měsíční spotřebu
		if(globalSetting.isSpotrebaAvailable()) {
			// Only consumption is refreshed here; the balance keeps the in-memory value set above.
			actualizeMesicniSpotreba(user);
		}
		
		
		String log = "***OBJEDNANO*** (+1) ObjId:" + objednavkaId + " na den:" + date + " " +
				"uzivatelem:" +  user.getInfoForDebug();
		LOGGER.info(log);
		statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_PLUS, log);
		
		return true;
	}
	
	/**
	 * Odebere k objednávce 1 kus.
	 */
	@Override
	@Transactional
	public boolean minusOrder(CanteenUser user, Object date, int objednavkaId) {
		
		Date parsedDate;
		try {
			// The cast requires a yyyy-MM-dd String; a parse failure is logged and nothing is
			// changed.
			parsedDate = FORMATTER.get().parse((String) date);
		} catch (ParseException e) {
			LOGGER.error("Chyba při rušení (-1) objednávky. Nebylo možné Parsovat datum. Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		
		// zjištění limitu pro zrušení objednávky
		OrderLimit limit = getLimit(user, parsedDate, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
		// A null limit means the template lookup failed, and the cancellation is refused.
		if (limit == null) {
			LOGGER.error("Chyba při rušení (-1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		//pokud jsme za hranicí zrušení, končíme
		if (limit.isLimitTimeCancelExceeded(parsedDate, globalSetting.isWeekends())) {
			LOGGER.info("Nebylo možné zrušit (-1) objedávku. Vypršel časový limit. Datum: " + date +
					" ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
			return false;
		}
		
		//odeberu jeden kus z objednávky
		String sql = "update tobjednavky SET Kusu=Kusu-1, platne = 1 WHERE Objednavka_Id=? AND Kusu>VydanoKusu AND stravnik_id = ?";
		// Kusu > VydanoKusu stops the count from dropping below the pieces already issued; when no
		// row changes, nothing is refunded.
		if (this.getJdbcTemplate().update(sql, objednavkaId, user.getId()) == 0) {
			// Nothing changed, so there is nothing to refund or recalculate.
			return false;
		}
		
		//přepočítám ceny
		if (!donationFunction.rewritePrices(user.getId(), date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: " + date + user.getInfoForDebug()); 
			return false;
		}
		
		//vrátím cenu chodu do zůstatku kreditu uživatele
		double cenaChodu = getCenaChodu(user, (String) date, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
		// The refund price is read after the decrement, so it reflects the reduced count. Example,
		// not limited: two DotChod pieces of the type before and PocetKusuDo 1; afterwards ks1.kus
		// is 1, and 1 + 1 = 2 > 1 gives Cena2VcetneDPH as the amount added back.
		user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
		
		//pokud je spotřeba dostupná, přepočítám i měsíční spotřebu
		if(globalSetting.isSpotrebaAvailable()) {
			// The balance keeps the in-memory refund; only consumption is reloaded when available.
			actualizeMesicniSpotreba(user);
		}
		
		String log = "***ZRUSENO*** (-1). ObjId:" + objednavkaId + " na den:" + date + " " +
				"uzivatelem:" +  user.getInfoForDebug();
		LOGGER.info(log);
		statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_MINUS, log);
		
		return true;
	}
	
	/**
	 * Získá hodnotu objednávky daného typu chodu na daný den.
	 */
	@Override
	public double getCenaObjednavky(CanteenUser user, String date, int typChodu) {
		
		// Twenty values in placeholder order. Each of the two subqueries takes the user id and
		// five copies of the date, the price row takes the user id and four dates, and the outer
		// query takes user, date and course type.
		Object[] args = {user.getId(), date, date, date, date, date,
				user.getId(), date, date, date, date, date,
				user.getId(), date, date, date, date,
				user.getId(), date, typChodu};
		
		
		// For the user's valid order of the given type with pieces on that day, multiplies the
		// chosen price row's Cena1VcetneDPH by kusuC1 and Cena2VcetneDPH by kusuC2. The price row
		// is picked as in getCenaChodu: the largest ks1 count first, then ks.
		String sql = "SELECT (SELECT Cena1VcetneDPH*tobjednavky.kusuC1+Cena2VcetneDPH*tobjednavky.kusuC2 "
				+ "FROM tcenik "
				
				
				//Zjistění kategorie s největším počtem jídel na daný den, podle kategorie platí dotovaný
				//a nedotovaný chod. Řeší se Posledni priorita pri vybirani ceny obedu (Zjištění základní
				//ceny jídla, to co je objednané je libovolné). 
				+ "LEFT JOIN ("

					+ "SELECT SUM(Kusu) as kus, tcenik.kategorie_id "
					+ "FROM tobjednavky "
					+ "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
					+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
					+ "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND "
					+ "(tobjednavky.datum BETWEEN ? AND ?) "
					+ "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
					+ "AND tstravnici.platnostOd <= ? "
					+ "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
					+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
					+ "AND tcenik.dotchod = 1 "
					+ "GROUP BY tcenik.dotChod, tcenik.kategorie_id"
				+ ") As ks on (tcenik.kategorie_id = ks.kategorie_id) "


				//Zjistění typu obědu s největším počtem jídel na daný den, musí být ten samý typ jako je objednaný
				//k objednanému jídlu. Řeší se 2. nejvyšší priorita pri vybirani ceny obedu, tedy daný typ
				//je důležitý, ale konkrétní cena jídla v objednávce je dopoctena ze statistiky
				+ "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) "
				+ "LEFT JOIN ("
					
					+ "SELECT SUM(Kusu) as kus, tchody.typChodu "
					+ "FROM tobjednavky "
					+ "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
					+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
					+ "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
					+ "WHERE tobjednavky.stravnik_id = ? AND "
					+ "(tobjednavky.datum BETWEEN ? AND ?) "
					+ "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
					+ "AND tobjednavky.platne >= 0 "
					+ "AND tstravnici.platnostOd <= ? "
					+ "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
					+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
					+ "AND tcenik.dotchod = 1 "
					+ "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
					+ "GROUP BY tchody.typChodu"
				+ ") As ks1 "
				+ "on (ks1.typChodu = tc.typChodu) "
				
				+ "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
				+ "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
				+ "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) "
				+ "WHERE tcenik.chod_id = tobjednavky.chod_id AND tstravnici.stravnik_id = ? "
				+ "AND (tcenik.platnostcenyod <= ?) "
				+ "AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tstravnici.platnostOd <= ? "
				+ "AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				
				//jelikož v obou kategoriích mohou být shody
				+ "ORDER BY ks1.kus DESC, ks.kus DESC "
				+ "LIMIT 1"
			+ ") as CenaVcetneDPH "
				+ "FROM tobjednavky "
				+ "JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
				+ "AND tobjednavky.platne >= 0 AND Stravnik_Id= ? AND Datum = DATE(?) AND Kusu > 0 AND typChodu=?";
		
		// queryForObject expects exactly one row. When no order, or several orders, of the type
		// match, Spring throws its result-size exceptions.
		return this.getJdbcTemplate().queryForObject(sql, args, Double.class);
	}

	/**
	 * Získá hodnotu pokrmu.
	 */
	@Override
	public double getCenaChodu(CanteenUser user, String date, int id, int type) {
		
		// A user is limited under the one-per-meal or no-cancellation rule, unless bulk or
		// whole-day applies. For limited users the counts are compared as they stand. Otherwise
		// one is added to stand for the piece being priced.
		boolean limited = (user.isOnlyOneMessPerMeal() || user.isSpecNemoznostOdhlasek())
				&& !user.isHromadny() && !user.isSpecCelyDen();
		
		// Eighteen values in placeholder order. BETWEEN receives the same date twice, so both
		// count subqueries cover that single day.
		Object[] args = { user.getId(), date, date, date, date, date,
				user.getId(), date, date, date, date, date, id,
				user.getId(), date, date, date, date };
		
		// A course with DotChod other than 1 always costs Cena2VcetneDPH. A subsidised course
		// costs Cena2 when the user's DotChod pieces of its type (ks1.kus) exceed PocetKusuDo, or
		// the pieces in the category (ks.kus) exceed tkategorie.pocetdot; otherwise it costs
		// Cena1. With no pieces yet both sums are NULL, MySQL's IF treats the NULL comparisons as
		// false, and Cena1VcetneDPH results.
		String sql = "SELECT IF (DotChod = 1,IF (ks1.kus" + (limited ? "" : "+1") + " > PocetKusuDo,Cena2VcetneDPH, "
				+ "if (ks.kus" + (limited ? "" : "+1") + " > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)),Cena2VcetneDPH) as CenaVcetneDPH "
				+ "FROM tcenik "

				// Zjistění kategorie s největším počtem jídel na daný den, podle
				// kategorie platí dotovaný
				// a nedotovaný chod. Řeší se Posledni priorita pri vybirani
				// ceny obedu (Zjištění základní
				// ceny jídla, to co je objednané je libovolné).
				+ "LEFT JOIN ("

				+ "SELECT SUM(Kusu) as kus, tcenik.kategorie_id "
				+ "FROM tobjednavky "
				+ "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
				+ "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND "
				+ "(tobjednavky.datum BETWEEN ? AND ?) "
				+ "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tstravnici.platnostOd <= ? "
				+ "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
				+ "AND tcenik.dotchod = 1 "
				+ "GROUP BY tcenik.dotChod, tcenik.kategorie_id"
				+ ") As ks on (tcenik.kategorie_id = ks.kategorie_id) "

				// Zjistění typu obědu s největším počtem jídel na daný den,
				// musí být ten samý typ jako je objednaný
				// k objednanému jídlu. Řeší se 2. nejvyšší priorita pri
				// vybirani ceny obedu, tedy daný typ
				// je důležitý, ale konkrétní cena jídla v objednávce je
				// dopoctena ze statistiky
				+ "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) "
				+ "LEFT JOIN ("

				+ "SELECT SUM(Kusu) as kus, tchody.typChodu "
				+ "FROM tobjednavky "
				+ "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
				+ "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
				+ "WHERE tobjednavky.stravnik_id = ? AND "
				+ "(tobjednavky.datum BETWEEN ? AND ?) "
				+ "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tobjednavky.platne >= 0 "
				+ "AND tstravnici.platnostOd <= ? "
				+ "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
				+ "AND tcenik.dotchod = 1 "
				+ "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
				+ "GROUP BY tchody.typChodu"
				+ ") As ks1 "
				+ "on (ks1.typChodu = tc.typChodu) "

				+ "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
				+ "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
				+ "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) "
				+ "WHERE tcenik.chod_id = ";
		
		// BY_ID_CHOD binds id as the course id. BY_ID_OBJEDNAVKA finds the course through the
		// order row, which must still exist. Any other type is treated as a course id.
		switch (type) {
			case UserController.BY_ID_CHOD:
				sql += " ? ";
				break;
			case UserController.BY_ID_OBJEDNAVKA:
				sql += " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
				break;
			default:
				sql += " ? ";
				break;
		}
		
		// Among price rows valid on the date for the user's category, the one with the largest ks1
		// count, then ks count, wins; LIMIT 1 returns a single value.
		sql += "AND tstravnici.stravnik_id = ? " + "AND (tcenik.platnostcenyod <= ?) "
				+ "AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tstravnici.platnostOd <= ? "
				+ "AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "

				+ "ORDER BY ks1.kus DESC, ks.kus DESC " + "LIMIT 1";
		
		// With no matching price row Spring throws EmptyResultDataAccessException instead of
		// returning a price.
		return this.getJdbcTemplate().queryForObject(sql, args, Double.class);
	}
	
	/**
	 * Spočítá měsíční spotřebu.
	 */
	@Override
	public double actualizeMesicniSpotreba(CanteenUser user) {

		// Sums KusuC1 times Cena1VcetneDPH plus KusuC2 times Cena2VcetneDPH over the user's valid
		// orders dated from the first to the last day of the current month. It uses price rows and
		// category membership valid on each order's date. The outer IFNULL turns no orders into 0,
		// so the BigDecimal below is never null.
		String sql = "SELECT IFNULL((SELECT SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) "
				+ "+ SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel "
				+ "FROM tcenik AS TCen "
				+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
				+ "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) "
				+ "AND (TCen.Chod_Id = TObj.Chod_Id) "
				+ "AND (TS.Stravnik_Id = ?) "
				+ "WHERE TObj.Platne >= 0 AND (TObj.Datum BETWEEN DATE_ADD(LAST_DAY(DATE_SUB(NOW(), INTERVAL 1 MONTH)), INTERVAL 1 DAY) AND LAST_DAY(NOW())) "
				+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
				+ "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd)) "
				+ "group by TS.stravnik_id), 0)";
		
		double spotreba = this.getJdbcTemplate().queryForObject(sql, new Object[] { user.getId() }, BigDecimal.class).doubleValue(); 
		// Caches the sum on the user as well as returning it.
		user.setMesicniSpotreba(spotreba);
		
		return spotreba;
	}

	/**
	 * Zjistí zůstatek na kartě.
	 */
	@Override
	public double actualizeZustatekKreditu(CanteenUser user) {

		String sql;

		// The balance is the latest closing balance from tuzaverka, plus payments whose kind has
		// DruhPlatbyKonto > 0, minus the value of valid orders not from source 8. Example: closing
		// 500, payments 200, orders 350 give 350. With donations on, orders are valued at KusuC1
		// times Cena1 plus KusuC2 times Cena2 and the total is rounded to one decimal. Otherwise
		// every piece (Kusu) is valued at Cena1, without rounding.
		if (globalSetting.isUseDonation()) {

			// TStrav drives the query, so a user id with no tstravnici row yields no row at all.
			// Only the tuzaverka filter is a ? placeholder, bound from the single argument passed
			// below.
			sql = "SELECT ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) AS ZustatekKonta "
					+ "FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= "
					+ user.getId()
					+ ") as TStrav "

					+ "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
					+ "FROM tcenik AS TCen "
					+ "LEFT JOIN tobjednavky AS TObj ON (TObj.Stravnik_Id = "
					+ user.getId()
					+ ") AND (TCen.Chod_Id = TObj.Chod_Id) "
					+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
					+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
					+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
					+ "WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
					+ " AND TObj.ZdrojObj_Id <> 8 "
					+ "AND (TS.Stravnik_Id = "
					+ user.getId()
					+ ") "
					+ "GROUP BY TS.Stravnik_Id "
					+ "ORDER BY TS.Stravnik_Id) AS TPohled "
					+ "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "

					+ "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz "
					+ "FROM tuzaverka AS TUz "
					+ "WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = ? "
					+ "ORDER BY TUz.DatumUzaverky DESC "
					+ "LIMIT 1) AS TUzav "
					+ "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "

					+ "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
					+ "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP "
					+ "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
					+ "AND TPL.Stravnik_Id =  "
					+ user.getId()
					+ " "
					+ "WHERE (TDP.DruhPlatbyKonto >0) "
					+ "GROUP BY TPL.Stravnik_Id) AS TPlat "
					+ "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";

		} else {

			// This variant takes closings up to now(), while the donation variant uses
			// current_date.
			sql = "SELECT IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta "
					+ "FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS "
					+ "WHERE stravnik_id="
					+ user.getId()
					+ ") as TStrav "
					+ "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "
					+ "FROM tcenik AS TCen "
					+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
					+ "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) "
					+ "AND (TCen.Chod_Id = TObj.Chod_Id) "
					+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
					+ "WHERE TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 "
					+ "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) "
					+ "AND (TObj.Datum >=TS.PlatnostOd)) "
					+ "AND (TS.Stravnik_Id = "
					+ user.getId()
					+ ") "
					+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
					+ "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled "
					+ "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
					+ "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz "
					+ "FROM tuzaverka AS TUz "
					+ "WHERE (TUz.DatumUzaverky <= now()) AND TUz.Stravnik_Id = ? "
					+ "ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "
					+ "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
					+ "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
					+ "FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP "
					+ "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
					+ "AND TPL.Stravnik_Id = "
					+ user.getId()
					+ " "
					+ "WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat "
					+ "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";

		}

		// The one BigDecimal result becomes the user's balance, replacing any in-memory change
		// made by the caller.
		double zustatek = this.getJdbcTemplate().queryForObject(sql, BigDecimal.class, user.getId()).doubleValue();
		user.setZustatekKreditu(zustatek);

		return zustatek;
	}

	/**
	 * Získá limit pro buď zrušení, nebo vytvoření objednávky.
	 */
	@Override
	public CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type) {

		String sql = null;
		try {

			// The first three values are shared by both queries. The course variant adds the date
			// twice for its validity bounds.
			List<Object> args = new ArrayList<Object>();
			args.add(0, id);
			args.add(1, user.getVydejna());
			args.add(2, user.getKategorie());

			switch (type) {
			case UserController.BY_ID_CHOD:
				// By course: picks the rtr_sablony row whose variant equals the course id at the
				// user's serving point, valid on the date, for the user's category or for all
				// categories (id_kategorie 0 or null). Priority DESC with LIMIT 1 takes the
				// highest priority.
				sql = "SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, "
						+ "absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, "
						+ "TIME(vydejoddisplay) AS vydejoddisplay, TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo "
						+ "FROM rtr_sablony WHERE rtr_sablony.variant = ? AND id_misto = ? AND (id_kategorie = 0 or id_kategorie is null or id_kategorie = ?) "
						+ "AND platiOd <= DATE(?) AND platiDo >= DATE(?) ORDER BY Priority DESC LIMIT 1";
				args.add(3, datum);
				args.add(4, datum);
				break;
			case UserController.BY_ID_OBJEDNAVKA:
				// By order: matches the template to the order's own course, serving point and
				// date. Vydejna_Id must also equal the user's serving point, so an order at
				// another serving point yields no row.
				sql = "SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, "
						+ "absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, "
						+ "TIME(vydejoddisplay) AS vydejoddisplay, TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo "
						+ "FROM tobjednavky "
						+ "LEFT JOIN rtr_sablony ON tobjednavky.chod_id = rtr_sablony.variant AND tobjednavky.Vydejna_Id = rtr_sablony.id_misto "
						+ "AND platiOd <= tobjednavky.datum AND platiDo >= tobjednavky.datum "
						+ "WHERE objednavka_id = ? AND Vydejna_Id = ? AND (rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie is null or rtr_sablony.id_kategorie = ?) "
						+ "ORDER BY Priority DESC LIMIT 1";
				break;
			// Any other type leaves sql null, and the failing query is caught below and gives
			// null.
			default:
				break;
			}

			// queryForMap expects exactly one row; Spring throws when there is none, and that
			// exception is caught below.
			Map<String, Object> results = this.getJdbcTemplate().queryForMap(sql, args.toArray());
			CanteenLimit limit = null;
			if (results.isEmpty()) {
				LOGGER.fatal("Nebyl nalezen žádný záznam pro zjištění limitů objednávek. chodId: " + id + ", datum: " + datum + user.getInfoForDebug() + "\n" + sql);
			} else {
				// TIME() columns are cast to Date, since java.sql.Time extends java.util.Date. The
				// two absolute flags are Integers compared with 1, and a null flag fails on
				// unboxing and is caught.
				limit = new CanteenLimit((Integer) results.get("daysObjednat"), (Integer) results.get("daysZrusit"),
						(Date) results.get("limitObjednat"), (Date) results.get("limitZrusit"),
						(((Integer) results.get("absoluteLimitObjednat")) == 1),
						(((Integer) results.get("absoluteLimitZrusit")) == 1),
						(Date) results.get("objednatdodisplay"),
						(Date) results.get("zrusitdodisplay"),
						(Date) results.get("vydejoddisplay"),
						(Date) results.get("vydejdodisplay"),
						(Date) results.get("burzaod"),
						(Date) results.get("burzado"),
						(Time) results.get("vydejDo"));
			}

			return limit;
		} catch (Exception ex) {
			// Any failure is logged and turned into null, which every caller in this class treats
			// as a refusal.
			LOGGER.error("Chyba při získávání limitu. " + ex, ex);
			return null;
		}
	}

	/**
	 * Zkontroluje zda uživatel má nějaké objednávky daného typu na nějaký den.
	 */
	@Override
	public boolean hasUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane) {

		Number number;
		try {
			// getUserTypeOrdered rethrows when several orders match, and that case counts as
			// ordered.
			number = getUserTypeOrdered(user, date, typChodu, jenNevydane);
		} catch (IncorrectResultSizeDataAccessException ex) {
			// several orders of the type
			return true;
		}

		// Otherwise this is true only when getUserTypeOrdered returned an id greater than zero.
		return number != null ? number.longValue() > 0 : false;
	}

	/**
	 * Returns the id of the user's single valid order with pieces of the given course type on the
	 * date, or null when there is none. With jenNevydane true, only orders with nothing issued
	 * count; makeOrder passes false, so issued orders count too.
	 */
	@Override
	public Long getUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane) {
		
		String sql = "SELECT objednavka_id FROM tobjednavky join tchody on tobjednavky.chod_id = tchody.chod_id" 
				+ " WHERE tobjednavky.platne >= 0 AND kusu > 0 AND typchodu = ?"
				+ " AND Stravnik_Id=? AND Datum = DATE(?)";
		
		if (jenNevydane) {
			sql += " AND VydanoKusu = 0 ";
		}
						
		Object[] args = new Object[3];
		args[0] = typChodu;
		args[1] = user.getId();
		// java.sql.Date binds the day only, and DATE(?) in the SQL also drops any time part.
		args[2] = new java.sql.Date(date.getTime());
		
		Long number;
		
		try {
			// This returns the order id when exactly one order matches, and null when there are
			// none; several throw IncorrectResultSizeDataAccessException.
			number = this.getJdbcTemplate().queryForObject(sql, args, Long.class);
		} catch (EmptyResultDataAccessException ex) {
			// EmptyResultDataAccessException extends IncorrectResultSizeDataAccessException, so
			// this catch must stay before the other one; the reverse order would not compile.
			LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
			return null;
		} catch (IncorrectResultSizeDataAccessException ex) {
			LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
			// Rethrown so that hasUserTypeOrdered can treat several orders as ordered.
			throw ex;
		}
		
		return number;
			
	}
	
	/**
	 * Vrací hodnotu předpisu objedávek. 
	 */
	@Override
	public double getOrdersSum(CanteenUser user, Date dateFrom, Date dateTo) {
		
		// Calls the database function GetPredpis with four named parameters, including the
		// donation switch from the global settings.
		SimpleJdbcCall simpleJdbcCall = new SimpleJdbcCall(this.getJdbcTemplate())  
	        .withFunctionName("GetPredpis");  
	    SqlParameterSource in = new MapSqlParameterSource()  
	        .addValue("stravid", user.getId())
	        .addValue("dotace", globalSetting.isUseDonation())
	        .addValue("datod", dateFrom)
	        .addValue("datdo", dateTo);
	    
		return simpleJdbcCall.executeFunction(Double.class, in);
	}
	
	/**
	 * Získá hodnotu zůstatku buď aktuální, nebo z historie.
	 */
	@Override
	public double getZustatekObdobi(CanteenUser user, String obdobi) {
		
		// The current time gives the range label that obdobi is compared with.
		Calendar current = Calendar.getInstance();
		//pokud je období aktuální, je třeba údaje aktualizovat
		if (!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
			// For the current period the balance is recomputed from live data, which also updates
			// the user object.
			return actualizeZustatekKreditu(user);
		} else {
			// Other periods, and a null or empty obdobi, read the stored balance from pavzust by
			// user and period. Spring throws when no such row exists.
			return this.getJdbcTemplate().queryForObject("select zustatek from pavzust where oscis = ? and obdobi = ?",
					Double.class, user.getId(), obdobi);
		}
	}
	
	/**
	 * Vrací zdroj objednávky (ZdrojObj_Id).
	 */
	private int getTypObjednavky(int objednavkaId) {
		// Source of the order: 8 triggers refunds in deleteOrder and makeOrder, and 3 is what this
		// class writes.
		String sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
		return this.getJdbcTemplate().queryForObject(sql, Integer.class, objednavkaId);
	}
	
	/**
	 * Zjistí, zda objednávka patří danému stravníkovi.
	 */
	private boolean isObjednavkaUzivatele(CanteenUser user, int objednavkaId) {
		String sql = "SELECT COUNT(*) FROM tobjednavky WHERE Objednavka_Id = ? AND stravnik_id = ?";
		Integer count = this.getJdbcTemplate().queryForObject(sql, Integer.class, objednavkaId, user.getId());
		// A null or zero count means the order does not belong to the user.
		return count != null && count > 0;
	}
	
	/**
	 * Vrací typ daného chodu.
	 */
	private int getTypChodu(int chodId) {
		String sql = "SELECT typChodu FROM tchody WHERE chod_id = ? ";
		// Spring throws when the course id has no row, so callers never see a default type.
		return this.getJdbcTemplate().queryForObject(sql, Integer.class, chodId);
	}
	
	/**
	 * Změní výdejnu
	 */
	@Override
	@Transactional
	public boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId) {
		
		//zjistím si zda nová výdejna je dovolena a přístupná
		String sql = "SELECT count(*) from tvydejny WHERE verejna = 1 AND vydejna_id = ? "
				+ "AND vydejna_id NOT IN (select vydejna_id from tzakvyd where stravnik_id = ?) ";
		//pokud jsou pouze fixní výdejny, je při aktualizaci třeba zajistit ošetření
		if (user.isFixVydejna()) {
			// With fixed serving points the target must also equal the user's own serving point.
			sql += "AND vydejna_id = " + user.getVydejna();
		}
		int count = this.getJdbcTemplate().queryForObject(sql, Integer.class, vydejnaId, user.getId());
		// Zero means the target is not public, is listed in tzakvyd for this user, or is not the
		// fixed serving point.
		if (count == 0) {
			return false;
		}
		
		//provedu uložení
		{
			// Moves the order only if it belongs to the user; the affected row count is not
			// checked.
			this.getJdbcTemplate().update("update tobjednavky SET vydejna_id=? " +
					"WHERE Objednavka_Id=? AND stravnik_id = ?", vydejnaId, objednavkaId, user.getId());
			
			//zaznamenávám do statistik
			String log = "***VYDEJNA*** Objednavce ObjId:" + objednavkaId + " " +
					"změněna výdejna z VydId: " + user.getVydejna() + " na VydId:" 
					+ vydejnaId + " uzivatelem:" +  user.getInfoForDebug();
			// The "from" value logged is user.getVydejna(), not the serving point read from the
			// order row.
			LOGGER.info(log);
			statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_VYDEJNA, log);
			
			return true;
		}
		
	}
}
