/*
 * On each interactive login, refreshes the authenticated canteen user's balance figures from the
 * database, loads its notification flags from its preferences, logs the login and records a
 * web-login statistics entry with the client address. The user object is taken from the security
 * context's principal, so that principal must be a CanteenUserDetails. The two balance values come
 * from UserController, and the statistics row goes through StatisticsFunction.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.UserController;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

public class AuthenticationSuccessListener  implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

    private final static Log LOGGER = LogFactory.getLog(AuthenticationSuccessListener.class);
    
    @Autowired
    private HttpServletRequest request;
    
    @Autowired
    private UserController userController;
    
    @Autowired
    private StatisticsFunction statisticsFunction;

    @Override
    @Transactional
    public void onApplicationEvent(InteractiveAuthenticationSuccessEvent event) {
        
        CanteenUser user = ((CanteenUserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
        user.setZustatekKreditu(getUserController().actualizeZustatekKreditu(user));
        user.setMesicniSpotreba(getUserController().actualizeMesicniSpotreba(user));
        // Reads the preferences that were filled when the user was loaded, so they must already be
        // on the user.
        user.loadNotifications();
        // The log line uses the socket's remote address while the statistics row uses
        // getClientIpAddress, so behind a proxy the two can differ.
        LOGGER.info("P\u0159ihl\u00e1\u0161en u\u017eivatel" + user.getInfoForDebug() + " IP:" + request.getRemoteAddr());
        statisticsFunction.insertStatistics(user.getId(), StatisticsFunction.TYPE_LOGIN_WEB, getClientIpAddress(request));
    }

    public UserController getUserController() {
        return userController;
    }

    public void setUserController(UserController userController) {
        this.userController = userController;
    }

    public StatisticsFunction getStatisticsFunction() {
        return statisticsFunction;
    }

    public void setStatisticsFunction(StatisticsFunction statisticsFunction) {
        this.statisticsFunction = statisticsFunction;
    }

    /**
     * Returns the first comma-separated entry of X-Forwarded-For, trimmed; e.g. the header
     * "client, proxy1" gives "client". Without the header, the socket's remote address is used. A
     * header with an empty value makes nextToken throw NoSuchElementException.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        if (xForwardedForHeader == null) {
            return request.getRemoteAddr();
        } else {
            return new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
        }
    }
}
