/*
 * Stand-in for the universalrouter library, which cannot be had: a small working replacement
 * holding only the members this application calls.
 */
package universalrouter.comm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Application-wide settings, read from the name/value table rtr_settings of the canteen database.
 * A missing row reads as false or 0.
 */
public class GlobalSetting {

    private DataSource dataSource;

    private volatile Map<String, String> values = new HashMap<String, String>();

    /**
     * Reads all settings again from the database.
     */
    public void init() {
        Map<String, String> read = new HashMap<String, String>();
        try (Connection con = dataSource.getConnection();
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT name, value FROM rtr_settings")) {
            while (rs.next()) {
                read.put(rs.getString("name"), rs.getString("value"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Global settings cannot be read", e);
        }
        values = read;
    }

    private boolean flag(String name) {
        String value = values.get(name);
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    public boolean isFlipCode() {
        return flag("flipCode");
    }

    public boolean isSpotrebaAvailable() {
        return flag("spotrebaAvailable");
    }

    public boolean isShowLastOrderOnline() {
        return flag("showLastOrderOnline");
    }

    public boolean isShowLastOrderOffline() {
        return flag("showLastOrderOffline");
    }

    public boolean isWeekends() {
        return flag("weekends");
    }

    public boolean isShowWeekends() {
        return flag("showWeekends");
    }

    public boolean isUsePlatne() {
        return flag("usePlatne");
    }

    public boolean isUseDonation() {
        return flag("useDonation");
    }

    public int getInitialDateIncrement() {
        String value = values.get("initialDateIncrement");
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
