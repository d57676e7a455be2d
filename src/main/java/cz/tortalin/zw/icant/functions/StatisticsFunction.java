package cz.tortalin.zw.icant.functions;

import org.springframework.transaction.annotation.Transactional;

public interface StatisticsFunction {

    /**
     * Event type codes passed as type to insertStatistics. They are stored in rows, so renumbering
     * one would change the meaning of existing rows.
     */
    int TYPE_MAKE = 1;
    int TYPE_DELETE = 2;
    int TYPE_PLUS = 3;
    int TYPE_MINUS = 4;
    int TYPE_BURZA = 5;
    int TYPE_LOGIN_TERMINAL = 6;
    int TYPE_LOGIN_WEB = 7;
    int TYPE_LOGIN_CONNECTED = 8;
    int TYPE_SETTING = 9;
    int TYPE_VYDEJNA = 10;
    /**
     * Method insert statistics into database.
     * @param user user identification number
     * @param type type of event
     * @param message additional message
     */
    @Transactional
    void insertStatistics(int user, int type, String message);
}
