/*
 * Builds an HTML account statement for one user covering the calendar month before today, and
 * supplies static helpers that turn dates into month range keys of the form MMyy and back.
 * getHtmlReport derives the current and previous keys and asks canteenService for the closing
 * balances of both months and for the order total between the month's first and last moment. It
 * derives payments from those three figures. It then appends two more tables: meal counts from
 * globalCanteenService for the same key, and the dated order history for the same dates. The range
 * helpers are public and static, and PaymentModel uses them, so both share one key format.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class HistoryReportServiceImpl implements HistoryReportService {

	/**
	 * Supplies meal counts, meal-type names and order history; balances and the order total come
	 * from the separate canteenService field below.
	 */
	@Autowired
	GlobalCanteenService globalCanteenService;

	/**
	 * Prepended to the two-digit year of a range key, so "0116" parses to the year 2016.
	 */
	private static final String FULL_YEAR_PREFIX = "20";

	/**
	 * Formats range keys for the canteen services. This format and the parsing in the compute
	 * methods must stay in step. One formatter per thread, as SimpleDateFormat is not thread-safe.
	 */
	public static final ThreadLocal<SimpleDateFormat> RANGE_FORMATTER = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("MMyy"));
	/**
	 * Long label for a month: the standalone full month name plus a four-digit year in the default
	 * locale, used as heading text and never parsed back.
	 */
	public static final ThreadLocal<SimpleDateFormat> RANGE_FORMATTER_LONG = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("LLLL yyyy"));

	/**
	 * Locale code passed to the history lookup in getHtmlOrders.
	 */
	private static final String LOCALE = "cs";

	/**
	 * Inline styles copied into the style attribute of every table, header row, cell and data row;
	 * all three tables share them, so one edit changes the whole report.
	 */
	final String tableCss = 
			"color:#666; "
			+ "text-shadow: 1px 1px 0px #fff; "
			+ "background:#eaebec; "
			+ "width: 100%; "
			+ "border: #ccc 1px solid;"
			+ "border-radius:3px;"
			+ "box-shadow: 0 1px 2px #d1d1d1;"
			+ "border-collapse: separate;";
	final String tdCss = "padding:8px 10px 8px 10px;";
	final String thCss = 
			"font-weight:bold;"
			+ "border-top:1px solid #fafafa;"
			+ "border-bottom:1px solid #e0e0e0;"
			+ "background: #ededed;";
	final String trCss = 
			"border-top: 1px solid #ffffff;"
			+ "border-bottom:1px solid #e0e0e0; "
			+ "border-left: 1px solid #e0e0e0;"
			+ "background: #fafafa;";

	@Autowired
	private CanteenService canteenService;

	@Override
	public String getHtmlReport(CanteenUser user) {
		final Calendar cal = Calendar.getInstance();
		// the report covers the previous month
		String currentRange = getPreviousRange(cal);

		// For a report run in March 2016, currentRange is "0216" and previousRange is "0116";
		// January's closing balance serves as February's opening balance.
		String previousRange = computePreviousRange(currentRange);

		final Double koncovyStav = canteenService.getZustatekObdobi(user,
				currentRange);
		final Double pocatecniStav = canteenService.getZustatekObdobi(user,
				previousRange);

		Date startDate = computeStartDateFromRange(currentRange);
		Date endDate = computeEndDateFromRange(currentRange);

		String rangeFormatted = RANGE_FORMATTER_LONG.get().format(startDate);
		Double predpis = canteenService.getOrdersSum(user, startDate, endDate);

		// Payments are inferred from the balance movement rather than fetched: with an opening
		// balance of 100, orders of 300 and a closing balance of 50, payments come out as 300 + 50
		// - 100 = 250.
		Double platby = predpis + koncovyStav - pocatecniStav;

		String reportText = "<h3>Stav konta za období: " + rangeFormatted
				+ " </h3>";

		StringBuilder htmlTable = new StringBuilder();
		htmlTable.append("<table style=\"").append(tableCss).append("\">\n")
				.append("    <tbody><tr style=\"").append(thCss).append("\">\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Počáteční stav konta</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Předpis za stravu</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Přijaté platby</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Konečný zůstatek konta</td>\n")
				.append("    </tr>\n")
				.append("    <tr style=\"").append(trCss).append("\">\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(pocatecniStav).append(" Kč</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(predpis).append(" kč</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(platby).append(" Kč</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(koncovyStav).append(" Kč</td>\n")
				.append("    </tr>\n")
				.append("</tbody></table>");

		// The same range key and the same start and end dates feed both following tables, so all
		// three sections describe one month.
		return reportText + htmlTable.toString() + "<br/>"
				+ getHtmlMeals(user, currentRange) + "<br/>"
				+ getHtmlOrders(user, startDate, endDate);
	}

	private String getHtmlMeals(CanteenUser user, String obdobi) {
		PavPoctyObjDto ppo = globalCanteenService.getPavPoctyObj(user.getId(),
				obdobi);

		StringBuilder htmlTable = new StringBuilder();

		// Header labels come from getChodNameBySymbol for the symbols O, S, V, DS and SV, and the
		// count row lists the DTO getters in the same order; the two rows must stay matched column
		// by column.
		htmlTable
				.append("<table style=\"")
				.append(tableCss)
				.append("\">\n")
				.append("    <tbody><tr style=\"")
				.append(thCss)
				.append("\">\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("O")).append("</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("S")).append("</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("V")).append("</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("DS")).append("</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(globalCanteenService.getChodNameBySymbol("SV")).append("</td>\n")
				.append("    </tr>\n")
				.append("    <tr style=\"").append(trCss).append("\">\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getObedy()).append(" ks</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getSnidane()).append(" ks</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getVecere()).append(" ks</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getDopSvaciny()).append(" ks</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(ppo.getOdpSvaciny()).append(" ks</td>\n")
				.append("    </tr>\n").append("</tbody></table>");

		return htmlTable.toString();
	}

	private String getHtmlOrders(CanteenUser user, Date startDate, Date endDate) {

		List<HistoryDto> history = globalCanteenService.getHistory(
				user.getId(), LOCALE, startDate, endDate);
		
		StringBuilder htmlTable = new StringBuilder();

		htmlTable.append("<h3>Podrobný rozpis objednávek</h3>");

		htmlTable.append("<table style=\"").append(tableCss).append("\">\n")
				.append("    <tbody><tr style=\"")
				.append(thCss).append("\">\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Datum</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Popis</td>\n")
				.append("        <td align=\"left\" style=\"").append(tdCss).append("\">Částka</td>\n")
				.append("    </tr>\n");
		// One data row per history entry, in the order getHistory returns them; an empty list
		// leaves a table with only its header row.
		for (HistoryDto item : history) {
			htmlTable.append("    <tr style=\"").append(trCss).append("\">\n")
					.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(item.getDate()).append(" </td>\n")
					.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(item.getDescription()).append(" </td>\n")
					.append("        <td align=\"left\" style=\"").append(tdCss).append("\">").append(item.getPrice()).append(" Kč</td>\n")
					.append("    </tr>\n");
		}
		htmlTable.append("</tbody></table>");

		return htmlTable.toString();
	}

	/**
	 * Key for the month containing the calendar's time, e.g. any day of February 2016 gives
	 * "0216".
	 */
	public static String getCurrentRange(Calendar cal) {
		return RANGE_FORMATTER.get().format(cal.getTime());
	}

	public static String getCurrentRangeLong(Calendar cal) {
		return RANGE_FORMATTER_LONG.get().format(cal.getTime());
	}

	/**
	 * Works on a copy, so the caller's calendar keeps its time. Calendar.add clamps the day, so 31
	 * March 2016 becomes 29 February 2016 and yields "0216" instead of skipping a month.
	 */
	public static String getPreviousRange(Calendar original) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(original.getTime());
		cal.add(Calendar.MONTH, -1);
		return RANGE_FORMATTER.get().format(cal.getTime());
	}

	/**
	 * Same steps as getPreviousRange, but formatted with the long month label.
	 */
	public static String getPreviousRangeLong(Calendar original) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(original.getTime());
		cal.add(Calendar.MONTH, -1);
		return RANGE_FORMATTER_LONG.get().format(cal.getTime());
	}

	/**
	 * Parses the MMyy key into a month and a four-digit year and steps back one month, so "0116"
	 * gives "1215" across the year boundary.
	 */
	public static String computePreviousRange(String currentRange) {
		// MMyy 0116
		int month = Integer.valueOf(currentRange.substring(0, 2));
		int year = Integer.valueOf(FULL_YEAR_PREFIX
				+ currentRange.substring(2, 4));

		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.YEAR, year);
		begin.set(Calendar.MONTH, month - 1);
		// Setting the day to 1 along with the year and month means today's day of month cannot
		// push the date into the following month before the subtraction.
		begin.set(Calendar.DATE, 1);
		begin.add(Calendar.MONTH, -1);

		return RANGE_FORMATTER.get().format(begin.getTime());
	}

	/**
	 * First moment used for a month's queries: day 1 at 00:00:01 in the default time zone, e.g.
	 * "0216" gives 1 February 2016 00:00:01.
	 */
	public static Date computeStartDateFromRange(String range) {
		int month = Integer.valueOf(range.substring(0, 2));
		int year = Integer.valueOf(FULL_YEAR_PREFIX + range.substring(2, 4));

		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.YEAR, year);
		begin.set(Calendar.MONTH, month - 1);
		begin.set(Calendar.DATE, 1);
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 1);

		return begin.getTime();
	}

	/**
	 * Finds the last day by going to the first of the next month and back one day, which follows
	 * month lengths and leap years: "0216" gives 29 February 2016 at 23:59:59.
	 */
	public static Date computeEndDateFromRange(String range) {
		int month = Integer.valueOf(range.substring(0, 2));
		int year = Integer.valueOf(FULL_YEAR_PREFIX + range.substring(2, 4));

		Calendar end = Calendar.getInstance();
		end.set(Calendar.YEAR, year);
		end.set(Calendar.MONTH, month - 1);
		end.set(Calendar.DATE, 1);
		end.add(Calendar.MONTH, 1);
		end.add(Calendar.DATE, -1);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);

		return end.getTime();
	}

}
