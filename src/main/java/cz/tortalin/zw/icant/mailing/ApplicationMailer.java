/*
 * Builds and sends the application's notification e-mails: a history report for each user, a
 * low-credit warning and a no-orders warning. Each task method runs only when the global
 * mail.enabled flag and its own flag are both true. It fetches recipients from MailingDao, fills a
 * template model with message text and the application URL, and hands the result to
 * EmailNotificationService. With mail.debug on, every recipient address is replaced by
 * debugMailToAddress before sending. The link URL comes from app.externalUrl or, failing that,
 * from the current JSF request.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.db.GlobalCanteenService;
import cz.tortalin.zw.icant.db.HistoryReportService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
public class ApplicationMailer {

    private static final Log log = LogFactory.getLog(ApplicationMailer.class);
    @Autowired
    private MailingDao mailingDao;
    @Autowired
    private EmailNotificationService emailNotificationService;
    @Autowired
    private GlobalCanteenService globalCanteenService;
    @Autowired
    private HistoryReportService historyReportService;
    @Autowired
    private UserDao userDao;
    /**
     * Used as the link in mails only when it is longer than 5 characters; see getUrl().
     */
    @Value("${app.externalUrl}")
    private String url;
    @Value("${mail.debug}")
    private boolean debug;
    @Value("${mail.enabled}")
    private boolean enabled;
    @Value("${mail.noorders.enabled}")
    private boolean noOrdersEnabled;
    @Value("${mail.noenoughcredit.enabled}")
    private boolean noEnoughCreditEnabled;
    @Value("${mail.historyreporttask.enabled}")
    private boolean historyReportTaskEnabled;
    /**
     * Receives every mail in place of the real recipients when debug is on.
     */
    @Value("${mail.debug.mailToAddress}")
    private String debugMailToAddress;

    /**
     * Builds one PrivateMailMessage per user because each report is personal, while the other two
     * tasks share one message across all recipients.
     */
    public void historyReportTask() {
        if (enabled && historyReportTaskEnabled) {
            log.debug("Odesíláme maily ...");
            // Only user ids come back here; each id is resolved separately to a CanteenUser and to
            // a mail address.
            List<Integer> userIds = mailingDao.getUsersForHistoryReport();
            List<PrivateMailMessage> recieverMessages = new ArrayList<PrivateMailMessage>();
            for (Integer userId : userIds) {
                // A failure for one user is logged and skipped, so the remaining users still get
                // their reports.
                try {
                    CanteenUser user = userDao.getUserByUsersId(userId, false);
                    Map<String, Object> message = new HashMap<String, Object>();
                    message.put("message", "Vážený uživateli, v tomto e-mailu naleznete informace o stavu konta a přehled objednávek za uplynulý měsíc.");
                    message.put("jidelna", globalCanteenService.getInfoOnJidelna().getHtmlString());
                    message.put("url", getUrl());
                    message.put("report", historyReportService.getHtmlReport(user));
                    String reciever = mailingDao.getUserMailById(userId);
                    // The recipient is swapped for the debug address per message here, before the
                    // message is queued.
                    PrivateMailMessage mailMessage = new PrivateMailMessage("iCanteen - elektronický přehled objednávek", message, replaceForDebug(reciever));
                    mailMessage.setTemplate("velocity/historyReport.vm");
                    recieverMessages.add(mailMessage);
                } catch (Exception ex) {
                    log.warn("Chyba při tvorbě e-mailu služby: historyReport pro uživatele stravnici_id: " + userId);
                }
            }
            // All collected messages go out in one call, and nothing is sent when none qualified
            // or every user failed.
            if (recieverMessages.size() > 0) {
                getEmailNotificationService().sendHtmlNotification(recieverMessages);
                // The log line joins the messages' toString() output, so what it lists depends on
                // PrivateMailMessage.
                log.info("Maily úlohy 'historyReport' odeslány na adresy: " + StringUtils.join(recieverMessages.toArray(), ", "));
            }
        } else {
            log.debug("Mailování je vypnuto ...");
        }
    }

    /**
     * One shared message goes to all addresses returned by getUsersKreditLessThanAmount, and only
     * when that list is not empty.
     */
    public void noEnoughCreditTask() {
        if (enabled && noEnoughCreditEnabled) {
            log.debug("Odesíláme maily ...");
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("message", "Vážený uživateli, rádi bychom Vás upozornili, že Váš kredit klesl pod nastavenou hodnotu.");
            message.put("url", getUrl());
            MailMessage mailMessage = new MailMessage("iCanteen - upozornění na nízký kredit", message);
            mailMessage.setTemplate("velocity/noEnoughCredit.vm");
            List<String> recieversEmail = new ArrayList<String>();
            // replaceAllForDebug returns the same list it received, already rewritten when debug
            // is on, and only then is it copied.
            recieversEmail.addAll(replaceAllForDebug(mailingDao.getUsersKreditLessThanAmount()));
            if (recieversEmail.size() > 0) {
                getEmailNotificationService().sendHtmlNotification(recieversEmail, mailMessage);
                log.info("Maily úlohy 'noEnoughCredit' odeslány na adresy: " + StringUtils.join(recieversEmail.toArray(), ", "));
            }
        } else {
            log.debug("Mailování je vypnuto ...");
        }
    }

    /**
     * Same shape as noEnoughCreditTask, with recipients taken from getUsersNoOrdersForNextWeek and
     * a different template and subject.
     */
    public void noOrderTask() {
        if (enabled && noOrdersEnabled) {
            log.debug("Odesíláme maily ...");
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("message", "Vážený uživateli, rádi bychom Vás upozornili, že nemáte na příští stravovací týden žádné objednávky stravy.");
            message.put("url", getUrl());
            MailMessage mailMessage = new MailMessage("iCanteen - nemáte objednávky na příští týden", message);
            mailMessage.setTemplate("velocity/noOrdersNotificationMessage.vm");
            List<String> recieversEmail = new ArrayList<String>();
            recieversEmail.addAll(replaceAllForDebug(mailingDao.getUsersNoOrdersForNextWeek()));
            getEmailNotificationService().sendHtmlNotification(recieversEmail, mailMessage);
            log.info("Maily úlohy 'noorders' odeslány na adresy: " + StringUtils.join(recieversEmail.toArray(), ", "));
        } else {
            log.debug("Mailování je vypnuto ...");
        }
    }

    /**
     * Serves the per-user history mails; returns the debug address instead of the given one when
     * debug is on.
     */
    private String replaceForDebug(String recieverEmail) {
        if (isDebug()) {
            return getDebugMailToAddress();
        }
        return recieverEmail;
    }

    /**
     * Overwrites each element of the passed list in place with the debug address, so the list from
     * MailingDao is itself changed and then returned.
     */
    private List<String> replaceAllForDebug(List<String> recieversEmail) {
        if (isDebug()) {
            int index = 0;
            for (String reciever : recieversEmail) {
                recieversEmail.set(index, getDebugMailToAddress());
                index++;
            }
        }
        return recieversEmail;
    }

    /**
     * These accessors let the mailer be wired through setters as well as through the field
     * injection above.
     */
    public EmailNotificationService getEmailNotificationService() {
        return emailNotificationService;
    }

    public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
        this.emailNotificationService = emailNotificationService;
    }

    /**
     * Example: an unset value, or one such as "http" with length 4, falls through to the address
     * derived from the request.
     */
    public String getUrl() {
        if (url != null && url.length() > 5) {
            return url;
        }
        return getApplicationUri();
    }

    /**
     * Rebuilds the scheme, host, port and context path of the current JSF request. Outside a
     * request thread there is no FacesContext, so a fixed placeholder URL is returned. A malformed
     * URI is rethrown as FacesException.
     */
    public String getApplicationUri() {
        try {
            FacesContext ctxt = FacesContext.getCurrentInstance();
            if (ctxt == null) {
                return "https://nezadany_server_v_nastaveni";
            }
            ExternalContext ext = ctxt.getExternalContext();
            URI uri = new URI(ext.getRequestScheme(), null, ext.getRequestServerName(), ext.getRequestServerPort(), ext.getRequestContextPath(), null, null);
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            throw new FacesException(e);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getDebugMailToAddress() {
        return debugMailToAddress;

    }

    public void setDebugMailToAddress(String debugMailToAddress) {
        this.debugMailToAddress = debugMailToAddress;
    }

    public MailingDao getMailingDao() {
        return mailingDao;
    }

    public void setMailingDao(MailingDao mailingDao) {
        this.mailingDao = mailingDao;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNoOrdersEnabled() {
        return noOrdersEnabled;
    }

    public void setNoOrdersEnabled(boolean noOrdersEnabled) {
        this.noOrdersEnabled = noOrdersEnabled;
    }

    public boolean isNoEnoughCreditEnabled() {
        return noEnoughCreditEnabled;
    }

    public void setNoEnoughCreditEnabled(boolean noEnoughCreditEnabled) {
        this.noEnoughCreditEnabled = noEnoughCreditEnabled;
    }

    public boolean isHistoryReportTaskEnabled() {
        return historyReportTaskEnabled;
    }

    public void setHistoryReportTaskEnabled(boolean historyReportTaskEnabled) {
        this.historyReportTaskEnabled = historyReportTaskEnabled;
    }
}
