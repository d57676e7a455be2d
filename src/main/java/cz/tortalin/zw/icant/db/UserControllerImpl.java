/*
 * Connects the canteen web pages to data access for the signed-in diner. Each method takes the
 * current user from the Spring Security context and parses the string ids that pages send. It then
 * either hands the work to CanteenService, TablesDao or UserDao, or runs JDBC against the canteen
 * tables directly. Most failures are caught, logged and turned into false, 0 or null, so a page
 * gets a neutral value instead of an exception. Settings actions save fields already held on the
 * session user, record a statistics entry, and report a localized message through JSF. Operation
 * tokens hash a per-user value with the configured secret, so a later request can be checked
 * against the item, date and operation it was issued for.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.core.context.SecurityContextHolder;

import universalrouter.comm.GlobalSetting;

/**
 * JdbcDaoSupport supplies getJdbcTemplate, so the bean must have a DataSource set before any
 * method that queries directly is called.
 */
public class UserControllerImpl extends JdbcDaoSupport implements UserController {

    private static final Log LOGGER = LogFactory.getLog(UserControllerImpl.class);
    /**
     * Each thread gets its own SimpleDateFormat because one instance is not safe to share across
     * threads. All day strings parsed here must use the yyyy-MM-dd pattern.
     */
    public static final ThreadLocal<SimpleDateFormat> FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    /**
     * Separates the parts of the string that is hashed into operation tokens.
     */
    public static final String DELIMITER = ";";
    @Autowired
    private GlobalSetting globalSetting;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private UserDao userDao;
    @Autowired
    private TablesDao tablesDao;
    @Autowired
    private StatisticsFunction statisticsFunction;
    @Autowired
    private CanteenService canteenService;

    @Autowired
    @Qualifier("localizationSource")
    ResourceBundleMessageSource messages;
    @Value("${mail.enabled}")
    private boolean mailEnabled;
    /**
     * Server-side secret mixed into every operation hash, so a token cannot be recomputed from the
     * user value, item id, date and operation name alone.
     */
    @Value("${app.secretKey}")
    private String secret;

    @Override
    public boolean getBurza(Object date, Object id, Object sId, Object vId) {
        try {
            int chodId = Integer.parseInt((String) id);
            int vydejnaId = Integer.parseInt((String) vId);
            return canteenService.getBurza(getUser(), date, chodId, vydejnaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při převzetí z burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean minusBurza(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.minusBurza(getUser(), date, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při zrušení z burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean plusBurza(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.plusBurza(getUser(), date, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při přidání do burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean changeServery(Object vydejna, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            int vydejnaId = Integer.parseInt((String) vydejna);
            return canteenService.changeServery(getUser(), vydejnaId, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při přidání do burzy . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean deleteOrder(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.deleteOrder(getUser(), date, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při rušení objednávky . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean makeOrder(Object date, Object id) {
        return makeOrder(date, id, getUser().getVydejna());
    }

    @Override
    public boolean makeOrder(Object date, Object id, int vydejnaId) {
        return makeOrder(date, id, vydejnaId, false);
    }

    @Override
    public boolean makeOrder(Object date, Object id, int vydejnaId, boolean reorder) {
        try {
            int chodId = Integer.parseInt((String) id);
            return canteenService.makeOrder(getUser(), date, chodId, vydejnaId, reorder);
        } catch (Exception ex) {
            LOGGER.error("Chyba při objednávání . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean plusOrder(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.plusOrder(getUser(), date, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při přidávání objednávky . " + ex, ex);
            return false;
        }
    }

    @Override
    public boolean minusOrder(Object date, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.minusOrder(getUser(), date, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při odebírání objednávky . " + ex, ex);
        }
        return false;
    }

    @Override
    public double getZustatekKreditu(Date endDate) {
        return getZustatekKreditu(getUser().getId(), null, endDate);
    }

    @Override
    public double getZustatekKreditu(int userId, Date startDate, Date endDate) {
        if (startDate == null) {
            // A null start falls back to a fixed early date. Calendar.set leaves the current time
            // of day in place, and the java.sql.Date conversions below carry those milliseconds
            // along.
            Calendar cal = Calendar.getInstance();
            cal.set(2000, Calendar.JANUARY, 1);

            startDate = cal.getTime();
        }

        try {
            // Every part is LEFT JOINed onto the one-row TStrav and wrapped in IFNULL, so a
            // missing closing, payment or order adds 0 instead of making the total null. The user
            // id is concatenated into the text as an int, while the dates are bound as parameters.
            final String sql = new StringBuilder("SELECT IFNULL(TUzav.ZustatekKontaUz,0) + IFNULL(TPlat.Zaplaceno,0) + IFNULL(TPlatHist.ZaplacenoHist,0) ").
                    append("- IFNULL(TPohled.Objednano,0) - IFNULL(TPohledHist.ObjednanoHist,0) AS ZustatekKonta ").
                    append("FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id=")
                    .append(userId).append(") as TStrav ")
                    .append("LEFT JOIN (SELECT TS.Stravnik_Id, ").
                    append("SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objednano ").
                    append("FROM tcenik AS TCen LEFT JOIN tstravnici AS TS ").
                    append("ON (TS.Kategorie_Id = TCen.Kategorie_Id) ").
                    append("LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) ").
                    append("LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) ").
                    append("WHERE (TObj.Datum BETWEEN ? AND ?) ").
                    append("AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) ").
                    append("AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = ").append(userId).append(") ").
                    // podminka na omezeni dle cenniku
                    append("and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) ").
                    append("GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ").
                    append("ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) ").
                    append("LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS ObjednanoHist ").
                    append("FROM tcenik AS TCen LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) ").
                    append("LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) ").
                    append("LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) WHERE (TObj.Datum < ?) ").
                    append("AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) ").
                    append("AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = ").append(userId).append(") ").
                    // podminka na omezeni dle cenniku
                    append("and ((TCen.PlatnostCenyOd <= TObj.Datum) and ").
                    append("((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) ").
                    append("GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohledHist ").
                    append("ON (TStrav.Stravnik_Id = TPohledHist.Stravnik_Id) ").
                    append("LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz ").
                    append("FROM tuzaverka AS TUz WHERE (TUz.DatumUzaverky <= ?) AND TUz.Stravnik_Id = ? ").
                    append("ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) ").
                    append("LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Zaplaceno ").
                    append("FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) ").
                    append("AND TPL.Stravnik_Id = ").append(userId).append(" WHERE (TDP.DruhPlatbyKonto >0) ").
                    append("AND DatumPlatby BETWEEN ? AND ? GROUP BY TPL.Stravnik_Id) AS TPlat ").
                    append("ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ").
                    append("LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS ZaplacenoHist ").
                    append("FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ").
                    append("ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = ").append(userId).append(" ").
                    append("WHERE (TDP.DruhPlatbyKonto >0) AND DatumPlatby < ? GROUP BY TPL.Stravnik_Id) AS TPlatHist ").
                    append("ON (TStrav.Stravnik_Id = TPlatHist.Stravnik_Id)").
                    toString();

            // Parameters must follow the eight ? marks in order: start and end for TPohled, start
            // for TPohledHist, start and user id for TUzav, start and end for TPlat, and start for
            // TPlatHist.
            List args = new ArrayList();
            args.add(0, new java.sql.Date(startDate.getTime()));
            args.add(1, new java.sql.Date(endDate.getTime()));
            args.add(2, new java.sql.Date(startDate.getTime()));
            args.add(3, new java.sql.Date(startDate.getTime()));
            args.add(4, new java.sql.Date(startDate.getTime()));
            args.add(5, new java.sql.Date(endDate.getTime()));
            args.add(6, new java.sql.Date(startDate.getTime()));
            // Inserting at index 4 shifts the last three dates one place right, giving [start,
            // end, start, start, userId, start, end, start], which matches that order. Using set
            // or appending instead would misalign every later parameter.
            args.add(4, userId);

            // The SQL sum comes back as a BigDecimal and is narrowed to double for the pages.
            return getJdbcTemplate().queryForObject(sql, args.toArray(), BigDecimal.class).doubleValue();
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu stavu kreditu. " + ex, ex);
            return 0;
        } catch (Exception ex) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + ex, ex);
        }
        return 0;
    }

    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        try {
            return canteenService.actualizeZustatekKreditu(user);
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu stavu kreditu. " + ex, ex);
            return 0;
        } catch (Exception ex) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + ex, ex);
        }
        return 0;
    }
    
    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        try {
	         // When the setting disables consumption, 0 is returned without any database work.
	         if(!globalSetting.isSpotrebaAvailable()){
	          return 0;
	         }
            return canteenService.actualizeMesicniSpotreba(user);
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu měsíční spotřeby. " + ex, ex);
            return 0;
        } catch (Exception ex) {
            LOGGER.error("Chyba při výpočtu měsíční spotřeby. " + ex, ex);
        }
        return 0;        
    }    
    
    @Override
    public boolean hasNeplatneOrder(Object date, long id) {
        try {
            int chodId = (int) id;
            String sql = new StringBuilder("SELECT count(*) FROM tobjednavky WHERE stravnik_id = ").append(getUser().getId()).append(" AND datum = ? ")
                    .append("AND chod_id = ? AND platne = -1").toString();
            int count = getJdbcTemplate().queryForObject(sql, Integer.class, new Object[]{date.toString(), chodId});
            return count > 0 ;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return false;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění platnosti. " + ex, ex);
            return false;
        }
    }

    @Override
    public String getVydejnaName(Object id) {
        try {
            int vydejnaId = Integer.parseInt((String)id);
            final String sql = "SELECT VydejnaTxt FROM tvydejny WHERE Vydejna_id = ?";
            return getJdbcTemplate().queryForObject(sql, new Object[] {vydejnaId}, String.class);
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + ex, ex);
        }
        return "Unknown";
    }

    @Override
    public boolean hasUserTypeOrdered(String date, int typChodu, boolean jenNevydane) {
        Date parsedDate;
        try {
            parsedDate = UserControllerImpl.FORMATTER.get().parse(date);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return false;
        }

        try {
            return canteenService.hasUserTypeOrdered(getUser(), parsedDate, typChodu, jenNevydane);
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return false;
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return true;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění zda má uživatel objednáno. " + ex, ex);
            return false;
        }
    }

    /**
     * Same lookup as hasUserTypeOrdered, but returns the service's Long. Null stands for an
     * unparsable date, no rows, several rows or any other failure alike, so callers cannot tell
     * these cases apart.
     */
    public Long getUserTypeOrdered(String date, int typChodu, boolean jenNevydane) {
        Date parsedDate;
        try {
            parsedDate = UserControllerImpl.FORMATTER.get().parse(date);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }

        try {
            return canteenService.getUserTypeOrdered(getUser(), parsedDate, typChodu, jenNevydane);
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return null;
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return null;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění zda má uživatel objednáno. " + ex, ex);
            return null;
        }
    }

    @Override
    public boolean makeAllDayOrder(Object date, Object id) {
        try {
            int chodId = Integer.parseInt((String) id);
            return canteenService.makeAllDayOrder(getUser(), date, chodId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění platnosti. " + ex, ex);
            return false;
        }
    }

    @Override
    public CanteenUser getUser() {
        return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }
    
    @Override
    public String userSaveSettingAction() {
        try {
            final String sql = "update tstravnici SET StravnikGSM = ?, StravnikEmail = ? WHERE Stravnik_Id=?";
            Object args[] = {getUser().getMobil(), getUser().getEmail(), getUser().getId()};
            getJdbcTemplate().update(sql, args);
            final String log = "***NASTAVENI*** Změněno osobní nastavení uzivatelem:" + getUser().getInfoForDebug();
            statisticsFunction.insertStatistics(getUser().getId(), StatisticsFunction.TYPE_SETTING, log);
        } catch (Exception ex) {
            LOGGER.error("Chyba při ukladani informaci o uzivateli . " + ex, ex);
        }
        return null;
    }

    @Override
    public String passwordSaveSettingAction() {
       String result = passwordSaveSetting();
       FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
       return result;
    }
    
    @Override
    public String passwordSaveSetting() {
        try {
            String sql = "select StravnikPassword from tstravnicistat WHERE Stravnik_Id = ?";
            String currentPass = getJdbcTemplate().queryForObject(sql, new Object[] {getUser().getId()}, String.class);
            
            if (currentPass==null){
                return messages.getMessage("errorPasswordChangeFailed", null, getUser().getLocale());                
            }
            // the stored password may be either plain text or encoded
            if (!(currentPass).equals(getUser().getPasswordcurrent()) && !currentPass.equals(passwordEncoder.encodePassword(getUser().getPasswordcurrent(),null))) {
                return messages.getMessage("errorMustBeSamePassword", null, getUser().getLocale());
            }
            
            sql = "update tstravnicistat SET zmenenyUdaje = 1, StravnikPassword = ? WHERE Stravnik_Id=?";
            // The new password is always stored encoded. zmenenyUdaje is set to 1 in the same
            // update.
            String password = passwordEncoder.encodePassword(getUser().getPassword(),null);
            getJdbcTemplate().update(sql, new Object[]{password, Integer.valueOf(getUser().getId())});
            final String log = "***NASTAVENI*** Změněno heslo uzivatelem:" + getUser().getInfoForDebug();
            statisticsFunction.insertStatistics(getUser().getId(), StatisticsFunction.TYPE_SETTING, log);
            return messages.getMessage("successPasswordChange", null, getUser().getLocale());
        } catch (Exception ex) {
            LOGGER.error("Chyba při změně hesla . " + ex, ex);
            return messages.getMessage("errorPasswordChangeFailed", null, getUser().getLocale());
        }
    }
    
    @Override    
    public double getOrdersSum(Date dateFrom, Date dateTo) {
        try {
            return canteenService.getOrdersSum(getUser(), dateFrom, dateTo);
        } catch (Exception ex) {
            LOGGER.error("Chyba při pouštění SQL funkce GetPredpis. " + ex, ex);
        }
        return 0;
    }

    @Override
    public double getPaymentsSum(Date dateFrom, Date dateTo, String selectedRange, String previousRange) {
        try {
            return canteenService.getOrdersSum(getUser(), dateFrom, dateTo) + getZustatekObdobi(selectedRange) - getZustatekObdobi(previousRange);
        } catch (Exception ex) {
            LOGGER.error("Chyba při pouštění SQL funkce GetPredpis. " + ex, ex);
        }
        return 0;
    }

    @Override
    public Double getMealPrice(String datum, int chodId) {
        try {
            return canteenService.getCenaChodu(getUser(), datum, chodId, BY_ID_CHOD);
        } catch (IncorrectResultSizeDataAccessException exception) {
            return null;
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
        }
        return null;
     }

    @Override
    public double getMealSumPrice(String datum, int typChodu) {
        try {
            return canteenService.getCenaObjednavky(getUser(), datum, typChodu);
        } catch (IncorrectResultSizeDataAccessException exception) {
            return 0;
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
        }
        return 0;
    }

    @Override
    public double getZustatekObdobi(String obdobi) {
        try {
            return canteenService.getZustatekObdobi(getUser(), obdobi);
        } catch (IncorrectResultSizeDataAccessException exception) {
            return 0;
        } catch (DataAccessException exception) {
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
        }
        return 0;
    }

    @Override
    public CanteenLimit getLimitByObjednavka(String datum, int objednavka_id) {
        Date parsedDate;
        try {
            parsedDate = UserControllerImpl.FORMATTER.get().parse(datum);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }

        return canteenService.getLimit(getUser(), parsedDate, objednavka_id, BY_ID_OBJEDNAVKA);
    }
    @Override
    public CanteenLimit getLimitByChod(String datum, int chod_id) {
        Date parsedDate;
        try {
            parsedDate = UserControllerImpl.FORMATTER.get().parse(datum);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }

        return canteenService.getLimit(getUser(), parsedDate, chod_id, BY_ID_CHOD);
    }

    @Override
    public Date getLastOrderDate() {
        try {
        if (globalSetting.isShowLastOrderOnline()) {
            final String sql = "select max(datum) from tobjednavky where stravnik_id = ? and kusu >0 and platne >= 0;";
            return getJdbcTemplate().queryForObject(sql, Date.class, new Object[]{getUser().getId()});
        }
        if (globalSetting.isShowLastOrderOffline()) {
            // Each of the five maxima falls back to a fixed date, so the offline result is never
            // null. A diner with no rows gets that fallback date.
            final String sql = "select GREATEST(COALESCE(MAX(dto),'2010-01-01'), COALESCE(MAX(dts),'2010-01-01'), COALESCE(MAX(dtv),'2010-01-01'), COALESCE(MAX(dtds),'2010-01-01'), COALESCE(MAX(dtsv),'2010-01-01')) lastOrder from pavpoctyobj where oscis = ?;";
            return getJdbcTemplate().queryForObject(sql, Date.class, new Object[]{getUser().getId()});
        }
        } catch (IncorrectResultSizeDataAccessException ex) {
            return null;
        }
        return null;

    }

    @Override
    public String saveLocaleAction(final String locale) {
        getUser().setLocale(LocaleUtils.toLocale(locale));
        userDao.saveLocale(getUser(), locale);
        FacesContext.getCurrentInstance().getViewRoot().setLocale(getUser().getLocale());
        final String log = "***SETTING*** Nastaveny jazyk uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        statisticsFunction.insertStatistics(getUser().getId(), StatisticsFunction.TYPE_SETTING, log);

        FacesContext.getCurrentInstance().addMessage("errorMessage", new FacesMessage(messages.getMessage("successLanguageSetting", null, getUser().getLocale())));
        return messages.getMessage("successLanguageSetting", null, getUser().getLocale());
    }
    
    @Override
    public String saveNotificationsAction() {
        userDao.saveNotifications(getUser());
        final String log = "***SETTING*** Nastaveny notifikace uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        statisticsFunction.insertStatistics(getUser().getId(), StatisticsFunction.TYPE_SETTING, log);

        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(messages.getMessage("successNotificationSetting", null, getUser().getLocale())));
        return messages.getMessage("successNotificationSetting", null, getUser().getLocale());
    }

    @Override
    public String saveAlergensAction() {
        userDao.saveAlergens(getUser());
        final String log = "***SETTING*** Nastaveny alergeny uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        statisticsFunction.insertStatistics(getUser().getId(), StatisticsFunction.TYPE_SETTING, log);

        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(messages.getMessage("successAllergenSetting", null, getUser().getLocale())));
        return messages.getMessage("successAllergenSetting", null, getUser().getLocale());
    }
    
    @Override
    public boolean isStatusBlocked() {
        return getTablesDao().isStatusBlocked(getUser().getVydejna(),getUser().getKategorie());
    }

    public TablesDao getTablesDao() {
        return tablesDao;
    }

    public void setTablesDao(TablesDao tablesDao) {
        this.tablesDao = tablesDao;
    }
    
    @Override
    public List<Allergen> getAllergens() {
        List<Allergen> allergens = new ArrayList<Allergen>();        
        List<Map<String, Object>> resultset = tablesDao.getAllergens(getUser());
        for (Map<String, Object> allergen:resultset) {
            allergens.add(new Allergen(Integer.parseInt(allergen.get("cislo").toString()), allergen.get("nazev").toString(), allergen.get("popis").toString()));
        }
        return allergens;
    }

    public StatisticsFunction getStatisticsFunction() {
        return statisticsFunction;
    }

    public void setStatisticsFunction(StatisticsFunction statisticsFunction) {
        this.statisticsFunction = statisticsFunction;
    }

    @Override
    public String getOperationHash(int itemId, String date, String operationName) {
        String operationHash = getOperationHash(String.valueOf(itemId), date, operationName);
        return URLEncoder.encode(calculateOperationHash(operationHash));
    }

    @Override
    public boolean isOperationHashEquals(String originalHash, String itemId, String itemDate, String operationName) {
        String operationHash = getOperationHash(itemId, itemDate, operationName);
        return calculateOperationHash(operationHash).equals(originalHash);
    }

    private String getOperationHash(String itemId, String date, String operationName) {
        // Builds a string such as random;secret;12;day;plusOrder, with the user's getRandom value
        // first, so different users get different tokens for the same item.
        return getUser().getRandom() + DELIMITER + secret + DELIMITER + itemId + DELIMITER + date + DELIMITER + operationName;
    }

    private String calculateOperationHash(String operationHash) {
        // Every Java platform must provide SHA-256 and UTF-8, so the catch branches do not occur
        // in practice. If one did, the result would be null.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(operationHash.getBytes("UTF-8"));
            return Base64.encodeBase64String(digest);
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Chyba při generování hashe. " + ex, ex);
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error("Chyba při generování hashe. " + ex, ex);
        }
        return null;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

}
