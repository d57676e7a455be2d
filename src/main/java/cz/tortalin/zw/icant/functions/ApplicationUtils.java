/*
 * Hands out random long tokens from a single SecureRandom; any long can come back, including
 * negatives and zero.
 */
package cz.tortalin.zw.icant.functions;

import java.security.SecureRandom;

public class ApplicationUtils {

    private final SecureRandom random = new SecureRandom();

    /**
     * @return a fresh random value
     */
    public long generateToken() {
        return random.nextLong();
    }
}
