/*
 * Renders a MailMessage's Velocity template with its model into UTF-8 HTML and sends it through
 * the JavaMailSender from the mail.from address. Both public methods funnel into send, one mail
 * per receiver.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * Sends HTML mails built from Velocity templates.
 */
public class EmailNotificationService {

    @Autowired
    private JavaMailSender mailSender;
    @Autowired
    private VelocityEngine velocityEngine;
    @Value("${mail.from}")
    private String from;

    /**
     * Sends the message to each address.
     */
    public void sendHtmlNotification(List<String> recievers, MailMessage message) {
        // Mails go out one by one. If one fails, the exception ends the loop: the earlier
        // receivers have already been sent their mail and the later ones get none.
        for (String reciever : recievers) {
            send(reciever, message);
        }
    }

    /**
     * Sends each message to its own receiver.
     */
    public void sendHtmlNotification(List<PrivateMailMessage> messages) {
        for (PrivateMailMessage message : messages) {
            send(message.getReciever(), message);
        }
    }

    private void send(String reciever, MailMessage message) {
        // The template is merged anew for every receiver, even when all receivers share one
        // message.
        String html = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, message.getTemplate(), "UTF-8",
                message.getModel());
        MimeMessage mime = mailSender.createMimeMessage();
        try {
            MimeMessageHelper helper = new MimeMessageHelper(mime, "UTF-8");
            helper.setFrom(from);
            helper.setTo(reciever);
            helper.setSubject(message.getSubject());
            helper.setText(html, true);
        } catch (MessagingException e) {
            // The checked MessagingException is rethrown as Spring's unchecked
            // MailPreparationException, so callers need no throws clause.
            throw new MailPreparationException(e);
        }
        mailSender.send(mime);
    }
}
