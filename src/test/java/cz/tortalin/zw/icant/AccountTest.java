/*
 * Checks UserController's statement figures for the previous month, that PaymentModel instances in
 * parallel threads keep their own dates, that the month calendar tag marks meals and orders and
 * starts its grid on a Monday, and that the refresh task rereads the settings. Every test runs on
 * the fixture that CanteenTestBase reloads.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.db.PaymentModel;
import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.GlobalSettingRefreshTask;
import cz.tortalin.zw.icant.tag.dbCalendarMonthTag;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * The account statement, the month calendar and the settings refresh.
 */
public class AccountTest extends CanteenTestBase {

    @Autowired
    private UserController userController;
    @Autowired
    private MockHttpServletRequest request;
    @Autowired
    private ServletContext servletContext;

    @Test
    public void statementOfThePreviousMonth() {
        signIn("novak");
        PaymentModel model = context.getBean("paymentModel", PaymentModel.class);
        // The fixture holds three kinds of payment.
        assertEquals(3, model.getAuditType().size());
        String range = model.getSelectedRange();
        // Day 5 of last month lies inside the selected range, which the test expects to be the
        // previous month; its 2 pieces make the 60 of orders.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, ?, 1, 2)",
                Date.valueOf(LocalDate.now().minusMonths(1).withDayOfMonth(5)));
        jdbc.update("INSERT INTO pavzust VALUES (1, ?, 140), (1, ?, 100)", range, model.getPreviousRange());
        assertEquals(60, userController.getOrdersSum(model.getStartDate(), model.getEndDate()), 0.001);
        // There are no payment rows, so the expected 100 is the closing 140 minus the opening 100
        // plus the 60 ordered.
        assertEquals(100, userController.getPaymentsSum(model.getStartDate(), model.getEndDate(), range, model.getPreviousRange()), 0.001);
        assertEquals(140, userController.getZustatekObdobi(range), 0.001);
    }

    @Test
    public void statementsOfDifferentMonthsAtOnceKeepTheirOwnDates() throws Exception {
        // Each row gives a selected range, its expected start date and its previous range; 0116
        // crosses into the year before.
        String[][] months = {{"0116", "2016-01-01", "1215"}, {"0617", "2017-06-01", "0517"},
            {"1118", "2018-11-01", "1018"}, {"0320", "2020-03-01", "0220"}};
        ExecutorService threads = Executors.newFixedThreadPool(months.length);
        List<Future<Boolean>> results = new ArrayList<>();
        for (String[] month : months) {
            results.add(threads.submit(() -> {
                PaymentModel model = new PaymentModel();
                model.setSelectedRange(month[0]);
                // Many repetitions per thread make any state shared between PaymentModel instances
                // likely to show up as a wrong date.
                for (int i = 0; i < 20000; i++) {
                    if (!model.getFormattedStartDate().equals(month[1]) || !model.getPreviousRange().equals(month[2])) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        threads.shutdown();
    }

    @Test
    public void calendarMarksDaysWithMealsAndOrders() throws Exception {
        signIn("novak");
        request.setParameter("day", DAY);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(servletContext, request, response);
        dbCalendarMonthTag tag = new dbCalendarMonthTag();
        tag.setPageContext(page);
        tag.doStartTag();
        tag.doEndTag();
        page.getOut().flush();
        String html = response.getContentAsString();
        assertTrue(html.contains("Kal5 Kal1"));
        assertTrue(html.contains("main.jsp?day=" + DAY));
        // the header starts on Monday, and so does the grid: its first day is the Monday on or before the 1st
        LocalDate first = LocalDate.parse(DAY).withDayOfMonth(1);
        Matcher cell = Pattern.compile("<div>(\\d+)</div>").matcher(html);
        assertTrue(cell.find());
        // For example, if the 1st is a Wednesday, getValue is 3, so the grid starts two days
        // earlier, on the Monday.
        assertEquals(first.minusDays(first.getDayOfWeek().getValue() - 1).getDayOfMonth(), Integer.parseInt(cell.group(1)));

        // After the order, the same tag object is rendered again with only doEndTag, relying on
        // what doStartTag set up, and the day's classes are expected to change.
        userController.makeOrder(DAY, "1");
        response = new MockHttpServletResponse();
        page = new MockPageContext(servletContext, request, response);
        tag.setPageContext(page);
        tag.doEndTag();
        page.getOut().flush();
        assertTrue(response.getContentAsString().contains("Kal5 Kal6"));
    }

    @Test
    public void settingsAreReadAgainByTheRefreshTask() {
        // Only the database changes here; globalSetting keeps the old value until the refresh task
        // rereads it.
        jdbc.update("UPDATE rtr_settings SET value = '1' WHERE name = 'flipCode'");
        context.getBean(GlobalSettingRefreshTask.class).refreshGlobalSetting();
        assertTrue(globalSetting.isFlipCode());
    }
}
