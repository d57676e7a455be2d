package cz.tortalin.zw.icant.auth;

import org.springframework.transaction.annotation.Transactional;

public interface UserDao {
    
    /**
     * The login services pass stravnik_id as employeeId and stravnici_id as userId, both from the
     * same row. They call getRole on the result without a null check, so a null return would end
     * the login with a NullPointerException.
     */
    public CanteenUser getUserById(int employeeId, int userId);
    
    /**
     * Metoda vyhledá uživatele v databázi podle usersId.
     * 
     * @param usersId
     * @param displayActiveOnly
     *            pokud je nastaveno zda zobrazit pouze aktivnich uzivatelu.
     * @return objekt s daty uživatele s daným usersId
     */
    public CanteenUser getUserByUsersId(int usersId, boolean displayActiveOnly);
    
    /**
     * Metoda uloží nastavení alergenů uživatele do databáze.
     * 
     * @param user uživatel, kterému se ukládá nastavení alergenů.
     */
    @Transactional
    public void saveAlergens(final CanteenUser user);
    
    /**
     * Metoda uloží nastavení notifikací uživatele do databáze.
     * 
     * @param user uživatel, kterému se ukládá nastavení notifikací.
     */
    @Transactional
    public void saveNotifications(final CanteenUser user);
    
    /**
     * Metoda uloží nastavení locale uživatele do databáze.
     * 
     * @param user uživatel, kterému se ukládá nastavení locale.
     * @param usersLocale jazyk uživatele
     */
    @Transactional
    public void saveLocale(final CanteenUser user, final String usersLocale);
    
    /**
     * Metoda uloží preferenci uživatele do databáze.
     * 
     * @param user uživatel, kterému se ukládá preferenci
     * @param preferenceName název preference
     * @param preferenceValue hodnota preference
     */
    @Transactional
    public void saveOrUpdatePreference(final CanteenUser user, final String preferenceName, 
            final String preferenceValue);
}
