/*
 * Stand-in for the universalrouter library, which cannot be had: a small working replacement
 * holding only the members this application calls.
 */
package universalrouter.user;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

/**
 * The diner's properties as the application sets and reads them.
 */
public class User {

    private int id;
    private String firstName;
    private String lastName;
    private String login;
    private String password;
    private String passwordcurrent;
    private String email;
    private String mobil;
    private int vydejna;
    private String vydejnaName;
    private int kategorie;
    private boolean kontrolovatKredit;
    private double maxKredit;
    private boolean hromadny;
    private long timeStamp;
    private boolean saveVydejna;
    private int vlastnostChodu;
    private boolean fixVydejna;
    private int velikostPorce;
    private int specialniPravidlo;
    private String evidenceNumber;
    private boolean inkaso;
    private BigDecimal inkasoMin;
    private BigDecimal inkasoMax;
    private Locale locale;
    private String homePage;
    private String role;
    private Map<String, Object> preferences;
    private String lastLogin;
    private double zustatekKreditu;
    private double mesicniSpotreba;

    /**
     * Special rule 2 ("jen jedno jídlo") allows one piece per meal.
     */
    public boolean isOnlyOneMessPerMeal() {
        return specialniPravidlo == 2;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordcurrent() {
        return passwordcurrent;
    }

    public void setPasswordcurrent(String passwordcurrent) {
        this.passwordcurrent = passwordcurrent;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobil() {
        return mobil;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    public int getVydejna() {
        return vydejna;
    }

    public void setVydejna(int vydejna) {
        this.vydejna = vydejna;
    }

    public String getVydejnaName() {
        return vydejnaName;
    }

    public void setVydejnaName(String vydejnaName) {
        this.vydejnaName = vydejnaName;
    }

    public int getKategorie() {
        return kategorie;
    }

    public void setKategorie(int kategorie) {
        this.kategorie = kategorie;
    }

    public boolean isKontrolovatKredit() {
        return kontrolovatKredit;
    }

    public void setKontrolovatKredit(boolean kontrolovatKredit) {
        this.kontrolovatKredit = kontrolovatKredit;
    }

    public double getMaxKredit() {
        return maxKredit;
    }

    public void setMaxKredit(double maxKredit) {
        this.maxKredit = maxKredit;
    }

    public boolean isHromadny() {
        return hromadny;
    }

    public void setHromadny(boolean hromadny) {
        this.hromadny = hromadny;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isSaveVydejna() {
        return saveVydejna;
    }

    public void setSaveVydejna(boolean saveVydejna) {
        this.saveVydejna = saveVydejna;
    }

    public int getVlastnostChodu() {
        return vlastnostChodu;
    }

    public void setVlastnostChodu(int vlastnostChodu) {
        this.vlastnostChodu = vlastnostChodu;
    }

    public boolean isFixVydejna() {
        return fixVydejna;
    }

    public void setFixVydejna(boolean fixVydejna) {
        this.fixVydejna = fixVydejna;
    }

    public int getVelikostPorce() {
        return velikostPorce;
    }

    public void setVelikostPorce(int velikostPorce) {
        this.velikostPorce = velikostPorce;
    }

    public int getSpecialniPravidlo() {
        return specialniPravidlo;
    }

    public void setSpecialniPravidlo(int specialniPravidlo) {
        this.specialniPravidlo = specialniPravidlo;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public boolean isInkaso() {
        return inkaso;
    }

    public void setInkaso(boolean inkaso) {
        this.inkaso = inkaso;
    }

    public BigDecimal getInkasoMin() {
        return inkasoMin;
    }

    public void setInkasoMin(BigDecimal inkasoMin) {
        this.inkasoMin = inkasoMin;
    }

    public BigDecimal getInkasoMax() {
        return inkasoMax;
    }

    public void setInkasoMax(BigDecimal inkasoMax) {
        this.inkasoMax = inkasoMax;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Map<String, Object> getPreferences() {
        return preferences;
    }

    public void setPreferences(Map<String, Object> preferences) {
        this.preferences = preferences;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public double getZustatekKreditu() {
        return zustatekKreditu;
    }

    public void setZustatekKreditu(double zustatekKreditu) {
        this.zustatekKreditu = zustatekKreditu;
    }

    public double getMesicniSpotreba() {
        return mesicniSpotreba;
    }

    public void setMesicniSpotreba(double mesicniSpotreba) {
        this.mesicniSpotreba = mesicniSpotreba;
    }
}
