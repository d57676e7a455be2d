/*
 * Declares the mailing recipient lookups: one address by id, history-report ids, and no-order and
 * low-credit emails.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.List;

public interface MailingDao {

    public String getUserMailById(Integer userId);

    public List<Integer> getUsersForHistoryReport();

    public List<String> getUsersNoOrdersForNextWeek();

    List<String> getUsersKreditLessThanAmount();
}
