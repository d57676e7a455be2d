/*
 * Extends the router's User with canteen-specific state: allergen flags and display mode,
 * notification flags, unread-message count, last login time, kreditSend and a random value fixed
 * at construction. Several getters derive values from the inherited preferences map.
 * getShowAlergens caches the showAlergen preference, and loadNotifications copies the three
 * notification keys into their own map. The isSpec methods and getAlergenClass turn stored numeric
 * codes into booleans and class-name strings.
 */
package cz.tortalin.zw.icant.auth;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import universalrouter.user.User;

/**
 * Object wrapping personal and other user data in database
 * 
 */
public class CanteenUser extends User {
    
    /**
     * The keys are preference keys; loadNotifications reads them, and
     * BaseUserDao.saveNotifications writes them back.
     */
    public enum Notification {
        NO_ORDER("noOrdersMailing"),
        KREDIT_SEND("noEnoughCredit"),
        HISTORY_REPORT("historyReport");
        
        private final String key;
        
        Notification(String key) {
            this.key = key;
        }
        
        public String getKey() {
            return key;
        }
        
    }
    
    private long random;
    
    private int unreadedMessages;
    
    private Date lastLoginTime;
    
    /**
     * Null means not yet resolved; getShowAlergens fills it from preferences on its first call.
     */
    private Integer showAlergens = null;
    
    /**
     * Indexed by allergen cislo; BaseUserDao fills it with 25 entries.
     */
    private List<Boolean> alergens;
    
    private Map<String, Boolean> notifications = new HashMap<>();
    
    private BigDecimal kreditSend;
    
    private static final int SPEC_JEN_DVA_DRUHY = 91;

    public CanteenUser(int userId, long random) {
        setId(userId);
        this.random = random;
    }

    public long getRandom() {
        return random;
    }

    public int getUnreadedMessages() {
        return unreadedMessages;
    }

    public void setUnreadedMessages(int unreadedMessages) {
        this.unreadedMessages = unreadedMessages;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
    
    public List<Boolean> getAlergens() {
        return alergens;
    }

    public void setAlergens(List alergens) {
        this.alergens = alergens;
    }
    
    /**
     * The value is cached after the first call, so a later change to the preference map has no
     * effect unless setShowAlergens is called. A missing preference gives 2, and a non-numeric one
     * throws NumberFormatException.
     */
    public int getShowAlergens() {
        if (showAlergens == null) {
            if (getPreferences().containsKey("showAlergen")) {
                showAlergens = Integer.parseInt((String) getPreferences().get("showAlergen"));
            } else {
                showAlergens = 2;
            }
        }
        return showAlergens;
    }

    public void setShowAlergens(int showAlergens) {
        this.showAlergens = showAlergens;
    }
    
    /**
     * Each isSpec method compares getSpecialniPravidlo with one fixed code.
     */
    public boolean isSpecNemoznostOdhlasek() {
        return 9 == getSpecialniPravidlo();
    }
    
    public boolean isSpecJenJednoJidloAll() {
        return 2 == getSpecialniPravidlo();
    }

    public boolean isSpecCelyDen() {
        return 8 == getSpecialniPravidlo();
    }
    
    public boolean isSpecJenJednoJidloDenne() {
        return 1 == getSpecialniPravidlo();
    }
    
    public boolean isSpecPevneObjednavky() {
        return 7 == getSpecialniPravidlo();
    }
    
    public boolean isSpecJenDvaDruhy() {
        return SPEC_JEN_DVA_DRUHY == getSpecialniPravidlo();
    }
    
    @Override
    public boolean isOnlyOneMessPerMeal() {
        // Also true when the special rule is 91.
        return super.isOnlyOneMessPerMeal() || isSpecJenDvaDruhy();
    }
    
    /**
     * Modes 1 and 2 ignore the allergen, while modes 3 to 5 look up alergens at id, so the list
     * must be loaded and id must be in range. E.g. mode 3 with a flagged allergen gives
     * "important" and an unflagged one gives "textGrey"; mode 4 gives "textGrey" and "none"
     * instead. Any other mode gives "textGrey".
     */
    public String getAlergenClass(int id) {
        switch (getShowAlergens()) {
            case 1:
                return "none";                
            case 2:
                return "textGrey";
            case 3:
                if (alergens.get(id)) {                    
                    return "important";
                }
                return "textGrey";                
            case 4:
                if (alergens.get(id)) {                    
                    return "textGrey";
                }
                return "none";
            case 5:
                if (alergens.get(id)) {
                    return "important";
                }                
                return "none";
        }
        return "textGrey";                
    }
    
    public String getInfoForDebug() {
        return " strID:" + getId() + " | Stravnik:" + getLastName() + " " + getFirstName() + " Kredit:" + getZustatekKreditu() + " Vydejna:" + getVydejnaName() + " " + getTimeStamp();
    }
    
    /**
     * Only keys present in preferences are copied, and existing map entries are not removed.
     * Boolean.valueOf yields true only for "true" in any letter case, so any other stored value
     * reads as false.
     */
    public void loadNotifications() {        
        if (getPreferences().containsKey(Notification.NO_ORDER.getKey())) {
            notifications.put(Notification.NO_ORDER.getKey(), Boolean.valueOf(getPreferences().get(Notification.NO_ORDER.getKey()).toString()));
        }
        if (getPreferences().containsKey(Notification.KREDIT_SEND.getKey())) {
            notifications.put(Notification.KREDIT_SEND.getKey(), Boolean.valueOf(getPreferences().get(Notification.KREDIT_SEND.getKey()).toString()));
        }
        if (getPreferences().containsKey(Notification.HISTORY_REPORT.getKey())) {
            notifications.put(Notification.HISTORY_REPORT.getKey(), Boolean.valueOf(getPreferences().get(Notification.HISTORY_REPORT.getKey()).toString()));
        }        
    }
    
    public Map<String, Boolean> getNotifications() {
        return notifications;
    }

    public BigDecimal getKreditSend() {
        return kreditSend;
    }

    public void setKreditSend(BigDecimal kreditSend) {
        this.kreditSend = kreditSend;
    }
    
}
