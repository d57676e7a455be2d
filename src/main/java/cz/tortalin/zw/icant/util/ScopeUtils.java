/*
 * Looks up a bean by name in the web application context of the request bound to the current
 * thread.
 */
package cz.tortalin.zw.icant.util;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

public final class ScopeUtils {

    private ScopeUtils() {
    }

    /**
     * @return the Spring bean of that name of the web application serving the current request
     */
    public static Object getScopedObject(String name) {
        // Both lookups throw IllegalStateException rather than return null:
        // currentRequestAttributes when no request is bound to this thread, and
        // getRequiredWebApplicationContext when the servlet context has no root web context.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return WebApplicationContextUtils.getRequiredWebApplicationContext(
                attributes.getRequest().getServletContext()).getBean(name);
    }
}
