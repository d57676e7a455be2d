package cz.tortalin.zw.icant.functions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records an event as a counter row; a repeat hitting an existing unique key increments that row's
 * count instead of adding another row.
 */
public class BaseStatisticsFunction extends JdbcDaoSupport implements StatisticsFunction {
    private static final Log LOGGER = LogFactory.getLog(BaseStatisticsFunction.class);
    /**
     * Method insert statistics into database.
     * @param user user identification number
     * @param type type of event
     * @param message additional message
     */
    @Override
    @Transactional
    public void insertStatistics(int user, int type, String message) {
        // Each call either inserts a row with count 1 or adds 1 to the count of the row it
        // collides with.
        getJdbcTemplate().update("INSERT INTO rtr_statistics (count, stravnik_id, date, type, message) values (1, ?, NOW(), ?, ?)"
                + "ON DUPLICATE KEY UPDATE count = count + 1", user, type, message);
    }
}
