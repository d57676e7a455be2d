/*
 * Declares how a diner's account report for the previous month is rendered as HTML.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

public interface HistoryReportService {

	/**
	 * @return the diner's account report of the previous month as HTML
	 */
	String getHtmlReport(CanteenUser user);
}
