/*
 * Stand-in for the universalrouter library, which cannot be had: a small working replacement
 * holding only the members this application calls.
 */
package universalrouter.comm;

import java.util.Calendar;
import java.util.Date;

/**
 * Deadlines for ordering and cancelling a meal: the limit's time of day on the day that lies the
 * given number of days before the meal's date.
 */
public class OrderLimit {

    private final int daysOrder;
    private final int daysCancel;
    private final Date timeOrder;
    private final Date timeCancel;
    private final boolean absoluteOrder;
    private final boolean absoluteCancel;

    public OrderLimit(int daysOrder, int daysCancel, Date timeOrder, Date timeCancel,
            boolean absoluteOrder, boolean absoluteCancel) {
        this.daysOrder = daysOrder;
        this.daysCancel = daysCancel;
        this.timeOrder = timeOrder;
        this.timeCancel = timeCancel;
        this.absoluteOrder = absoluteOrder;
        this.absoluteCancel = absoluteCancel;
    }

    public boolean isLimitTimeOrderExceeded(Date date, boolean weekends) {
        return new Date().after(deadline(date, daysOrder, timeOrder, absoluteOrder || weekends));
    }

    public boolean isLimitTimeCancelExceeded(Date date, boolean weekends) {
        return new Date().after(deadline(date, daysCancel, timeCancel, absoluteCancel || weekends));
    }

    /**
     * Steps back the given number of days from the meal's date; unless every day counts,
     * Saturdays and Sundays are stepped over without being counted.
     */
    private static Date deadline(Date date, int days, Date time, boolean everyDayCounts) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        for (int left = days; left > 0;) {
            day.add(Calendar.DATE, -1);
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            if (everyDayCounts || (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)) {
                left--;
            }
        }
        Calendar clock = Calendar.getInstance();
        clock.setTime(time);
        day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
