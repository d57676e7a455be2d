/*
 * Base for the integration tests. It runs them in the program's Spring web context and recreates
 * the database from sql/schema.sql once. Before each test it empties every table, loads
 * fixture.sql and reloads the settings. Helpers sign in through the real UserDetailsService and
 * success event, make a mocked FacesContext current, and read or change the orders and settings of
 * the fixture's day; signOut clears the security and faces state after each test.
 */
package cz.tortalin.zw.icant;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import universalrouter.comm.GlobalSetting;

/**
 * Loads the schema into the test database once, the program's own context, and the fixture
 * before each test.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class CanteenTestBase {

    /** The day of the fixture's meals. */
    protected static final String DAY = LocalDate.now().plusDays(7).toString();

    private static boolean schemaLoaded;

    @Autowired
    protected ApplicationContext context;
    @Autowired
    protected DataSource dataSource;
    @Autowired
    protected GlobalSetting globalSetting;
    protected JdbcTemplate jdbc;

    @BeforeClass
    public static void loadSchema() throws SQLException {
        if (schemaLoaded) {
            return;
        }
        // The connection comes from the db.url, db.user and db.password system properties, because
        // this static method runs before anything is injected.
        try (Connection con = DriverManager.getConnection(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password"));
                Statement st = con.createStatement()) {
            // db.url must name a database, since its catalog is dropped and created again with
            // utf8mb4.
            String db = con.getCatalog();
            st.execute("DROP DATABASE IF EXISTS " + db);
            st.execute("CREATE DATABASE " + db + " CHARACTER SET utf8mb4");
            st.execute("USE " + db);
            ScriptUtils.executeSqlScript(con, new ClassPathResource("sql/schema.sql"));
        }
        schemaLoaded = true;
    }

    @Before
    public void loadFixture() throws SQLException {
        jdbc = new JdbcTemplate(dataSource);
        // Deleting rather than dropping keeps the schema while emptying every table, so no row
        // from an earlier test survives.
        for (String table : jdbc.queryForList("SHOW TABLES", String.class)) {
            jdbc.execute("DELETE FROM " + table);
        }
        try (Connection con = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(con, new ClassPathResource("fixture.sql"));
        }
        // Runs after the fixture, so globalSetting reflects the fixture's rtr_settings rows rather
        // than a previous test's changes.
        globalSetting.init();
    }

    @After
    public void signOut() {
        SecurityContextHolder.clearContext();
        // FacesContext's current instance is thread-bound, so it is cleared as well; otherwise a
        // mock would leak into the next test.
        CurrentFaces.set(null);
    }

    /**
     * Makes a stand-in FacesContext current, as the FacesServlet does for a JSF action.
     */
    protected FacesContext faces() {
        FacesContext faces = Mockito.mock(FacesContext.class);
        Mockito.when(faces.getViewRoot()).thenReturn(Mockito.mock(UIViewRoot.class));
        CurrentFaces.set(faces);
        return faces;
    }

    /**
     * setCurrentInstance is protected and static on FacesContext, so this abstract subclass exists
     * only to call it.
     */
    private abstract static class CurrentFaces extends FacesContext {
        static void set(FacesContext faces) {
            setCurrentInstance(faces);
        }
    }

    /**
     * Signs in as the program does: the service's details in the security context, then the
     * interactive success event, which the success listener handles.
     */
    protected CanteenUser signIn(UserDetailsService service, String name) {
        CanteenUserDetails details = (CanteenUserDetails) service.loadUserByUsername(name);
        // The credentials are null; the constructor that takes authorities marks the token as
        // authenticated.
        UsernamePasswordAuthenticationToken authentication =
                new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(authentication);
        // The event is published after the context is set, so the listeners that handle it see the
        // signed-in user.
        context.publishEvent(new InteractiveAuthenticationSuccessEvent(authentication, getClass()));
        return details.getUser();
    }

    protected CanteenUser signIn(String login) {
        return signIn(context.getBean("canteenUserDetailsService", UserDetailsService.class), login);
    }

    protected int orderId(int stravnikId, int chodId) {
        // queryForObject throws if the diner has no order, or more than one order, of the meal on
        // DAY.
        return jdbc.queryForObject("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = ? AND Chod_Id = ? AND Datum = ?",
                Integer.class, stravnikId, chodId, DAY);
    }

    protected int kusu(int stravnikId, int chodId) {
        // IFNULL turns no rows into 0, and SUM adds up the pieces of all the diner's orders of the
        // meal that day.
        return jdbc.queryForObject("SELECT IFNULL(SUM(Kusu), 0) FROM tobjednavky WHERE Stravnik_Id = ? AND Chod_Id = ? AND Datum = ?",
                Integer.class, stravnikId, chodId, DAY);
    }

    protected void setting(String name, String value) {
        // REPLACE overwrites the existing row with the same key or inserts a new one, and init
        // then reloads the settings so the change applies at once.
        jdbc.update("REPLACE INTO rtr_settings (name, value) VALUES (?, ?)", name, value);
        globalSetting.init();
    }
}
