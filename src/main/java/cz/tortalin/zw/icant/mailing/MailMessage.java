/*
 * Carries what EmailNotificationService.send needs: the subject and model are fixed at
 * construction, while the template path is set afterwards.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Map;

/**
 * A mail: its subject, the model merged into its Velocity template, and the template's path.
 */
public class MailMessage {

    private final String subject;
    private final Map<String, Object> model;
    private String template;

    public MailMessage(String subject, Map<String, Object> model) {
        this.subject = subject;
        this.model = model;
    }

    public String getSubject() {
        return subject;
    }

    public Map<String, Object> getModel() {
        return model;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Must be called before the mail is sent, because send merges whatever getTemplate returns.
     */
    public void setTemplate(String template) {
        this.template = template;
    }
}
