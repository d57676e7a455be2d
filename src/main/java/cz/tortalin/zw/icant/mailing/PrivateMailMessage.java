/*
 * Adds a fixed receiver to MailMessage, for the list variant of sendHtmlNotification.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Map;

/**
 * A mail for one receiver.
 */
public class PrivateMailMessage extends MailMessage {

    private final String reciever;

    public PrivateMailMessage(String subject, Map<String, Object> model, String reciever) {
        super(subject, model);
        this.reciever = reciever;
    }

    public String getReciever() {
        return reciever;
    }

    /**
     * toString gives only the receiver, without the subject or the template.
     */
    @Override
    public String toString() {
        return reciever;
    }
}
