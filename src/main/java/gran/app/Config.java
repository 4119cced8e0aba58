package gran.app;

import gran.exception.GranException;
import gran.tools.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import net.sf.hibernate.CallbackException;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Interceptor;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.cfg.Configuration;
import net.sf.hibernate.type.Type;

/**
 * Settings of the application and the services built from them (Hibernate, JavaMail).
 * The settings are the file WEB-INF/vallalio.properties of the web application; a system
 * property of the same name wins over each value. At load every setting is also made a system
 * property (unless one is already set), because parts of the program read them from there.
 */
public class Config {

    private static transient Logger log = new Logger("gran.app.Config");

    /** The settings file, in the web application. */
    public static final String SETTINGS = "/WEB-INF/vallalio.properties";

    /** SQL run once into an empty database, from the classpath. */
    public static final String SEED = "seed.sql";

    private static volatile Config instance = null;

    /** Values of the settings file. */
    private Properties settings;

    private SessionFactory sessionFactory;

    private javax.mail.Session mailSession;

    private Config(Properties settings) {
        this.settings = settings;
    }

    /**
     * @return the settings loaded by loadConfig
     * @throws IllegalStateException before loadConfig
     */
    public static Config getInstance() {
        Config c = instance;
        if (c == null)
            throw new IllegalStateException("The settings are not loaded (Config.loadConfig)");
        return c;
    }

    /**
     * Reads the settings of the web application, publishes them as system properties, opens the
     * database (Hibernate; the schema comes from the mappings) and fills an empty database from
     * seed.sql, and makes the mail session.
     * @param context the web application
     */
    public static synchronized void loadConfig(ServletContext context) throws GranException {
        try {
            Properties file = new Properties();
            InputStream in = context.getResourceAsStream(SETTINGS);
            if (in == null)
                throw new GranException("Settings file " + SETTINGS + " not found");
            try {
                file.load(in);
            } finally {
                in.close();
            }
            for (Enumeration e = file.propertyNames(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (System.getProperty(key) == null)
                    System.setProperty(key, file.getProperty(key).trim());
            }
            Config c = new Config(file);
            c.sessionFactory = c.buildSessionFactory();
            c.mailSession = c.buildMailSession();
            Config old = instance;
            instance = c;
            if (old != null && old.sessionFactory != null)
                old.sessionFactory.close();
            c.seed();
            log.info("Settings loaded from " + SETTINGS + ", database " + c.get("vallalio.db.url"));
        } catch (Exception e) {
            // the caller (TSLoader) only notes the failure at debug level
            log.error("Can't load the settings", e);
            throw e instanceof GranException ? (GranException) e : new GranException(e);
        }
    }

    /**
     * @return the value of a setting: the system property, else the file value, else null
     */
    private String get(String key) {
        String v = System.getProperty(key);
        if (v == null)
            v = settings.getProperty(key);
        return v == null ? null : v.trim();
    }

    private boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(get(key));
    }

    private SessionFactory buildSessionFactory() throws Exception {
        Configuration cfg = new Configuration().configure();
        String url = get("vallalio.db.url");
        if (url == null)
            throw new GranException("vallalio.db.url is not set");
        cfg.setProperty("hibernate.connection.url", url);
        cfg.setProperty("hibernate.connection.username", "sa");
        cfg.setProperty("hibernate.connection.password", "");
        if (cfg.getProperty("hibernate.connection.driver_class") == null)
            cfg.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbcDriver");
        if (isCluster()) // the query cache is this node's own: other nodes' writes would not empty it
            cfg.setProperty("hibernate.cache.use_query_cache", "false");
        DeleteInterceptor interceptor = new DeleteInterceptor();
        cfg.setInterceptor(interceptor);
        SessionFactory sf = cfg.buildSessionFactory();
        interceptor.factory = sf;
        return sf;
    }

    /**
     * Empties the query cache after a flush that deleted something. The database deletes the
     * dependent rows itself (foreign keys ON DELETE CASCADE, from seed.sql), which Hibernate does
     * not see, so cached query results over those tables would keep them.
     */
    private static class DeleteInterceptor implements Interceptor {

        private SessionFactory factory;

        /** set when the current thread's session deleted an object since its last flush */
        private final ThreadLocal deleted = new ThreadLocal();

        public void onDelete(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
            deleted.set(Boolean.TRUE);
        }

        public void postFlush(Iterator entities) throws CallbackException {
            if (deleted.get() == null)
                return;
            deleted.set(null);
            try {
                factory.evictQueries();
            } catch (HibernateException e) {
                throw new CallbackException(e);
            }
        }

        public boolean onLoad(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
            return false;
        }

        public boolean onFlushDirty(Object entity, Serializable id, Object[] current, Object[] previous,
                                    String[] names, Type[] types) {
            return false;
        }

        public boolean onSave(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
            return false;
        }

        public void preFlush(Iterator entities) {
        }

        public Boolean isUnsaved(Object entity) {
            return null;
        }

        public int[] findDirty(Object entity, Serializable id, Object[] current, Object[] previous,
                               String[] names, Type[] types) {
            return null;
        }

        public Object instantiate(Class c, Serializable id) {
            return null;
        }
    }

    private javax.mail.Session buildMailSession() {
        Properties p = new Properties();
        p.setProperty("mail.transport.protocol", "smtp");
        p.setProperty("mail.smtp.host", get("vallalio.mail.host"));
        p.setProperty("mail.smtp.port", get("vallalio.mail.port"));
        p.setProperty("mail.from", get("vallalio.mail.from"));
        return javax.mail.Session.getInstance(p);
    }

    /**
     * When the database has no task, runs the statements of seed.sql (each ends with ";" at the
     * end of a line; lines starting with "--" are comments) in one transaction.
     */
    private void seed() throws Exception {
        Session sess = sessionFactory.openSession();
        try {
            Object count = sess.createQuery("select count(*) from gran.model.Task").uniqueResult();
            if (count != null && ((Number) count).intValue() > 0)
                return;
            List statements = readStatements();
            Transaction tr = sess.beginTransaction();
            try {
                Statement st = sess.connection().createStatement();
                try {
                    // a file database writes its log at once from now on (HSQLDB keeps this in its files)
                    if (get("vallalio.db.url").startsWith("jdbc:hsqldb:file:"))
                        st.executeUpdate("SET WRITE_DELAY FALSE");
                    for (Iterator it = statements.iterator(); it.hasNext();)
                        st.executeUpdate((String) it.next());
                } finally {
                    st.close();
                }
                tr.commit();
            } catch (Exception e) {
                tr.rollback();
                throw e;
            }
            log.info("Empty database filled from " + SEED + " (" + statements.size() + " statements)");
        } finally {
            sess.close();
        }
    }

    private List readStatements() throws Exception {
        InputStream in = Config.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null)
            throw new GranException(SEED + " not found on the classpath");
        List ret = new ArrayList();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.length() == 0 || t.startsWith("--"))
                    continue;
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(t);
                if (t.endsWith(";")) {
                    ret.add(sb.substring(0, sb.length() - 1));
                    sb.setLength(0);
                }
            }
            if (sb.toString().trim().length() > 0)
                ret.add(sb.toString());
        } finally {
            r.close();
        }
        return ret;
    }

    /**
     * Checks the settings that name folders (vallalio.uploadDir, vallalio.indexDir): each folder
     * is made if it does not exist yet.
     * @throws GranException if a folder setting is missing or is not a folder that can be made
     */
    public void checkCommandLineParametres() throws GranException {
        String[] dirs = {"vallalio.uploadDir", "vallalio.indexDir"};
        for (int i = 0; i < dirs.length; i++) {
            String d = get(dirs[i]);
            if (d == null || d.length() == 0)
                throw new GranException(dirs[i] + " is not set");
            File f = new File(d);
            if (!f.isDirectory() && !f.mkdirs())
                throw new GranException(dirs[i] + "=" + d + " is not a folder and can't be made");
        }
        for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("vallalio."))
                log.debug(key + "=" + System.getProperty(key));
        }
    }

    /** @return the Hibernate session factory of the database */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /** @return the JavaMail session (SMTP host and port, property mail.from) */
    public javax.mail.Session getSession() {
        return mailSession;
    }

    /** @return vallalio.soap: whether the SOAP service is on */
    public boolean isSOAP() {
        return getBoolean("vallalio.soap");
    }

    /** @return vallalio.cluster: whether the caches notify the other cluster members */
    public boolean isCluster() {
        return getBoolean("vallalio.cluster");
    }

    /** @return vallalio.sendMail: whether notification mails are sent */
    public boolean isSendMail() {
        return getBoolean("vallalio.sendMail");
    }

    /** @return vallalio.FormMailNotification: whether mails carry a reply form */
    public boolean isFormMailNotification() {
        return getBoolean("vallalio.FormMailNotification");
    }

    /** @return vallalio.forwardUnprocessed: whether mail the import can't use is forwarded */
    public boolean isForwardUnprocessed() {
        return getBoolean("vallalio.forwardUnprocessed");
    }

    /** @return vallalio.forwardEmail: where unprocessed mail is forwarded */
    public String getForwardEmail() {
        return get("vallalio.forwardEmail");
    }

    /** @return vallalio.encoding: character set of pages, requests and mails */
    public String getEncoding() {
        return get("vallalio.encoding");
    }

    /** @return vallalio.uploadDir: folder of the attachments */
    public String getUploadDir() {
        return get("vallalio.uploadDir");
    }

    /** @return vallalio.indexDir: folder of the full-text index */
    public String getIndexDir() {
        return get("vallalio.indexDir");
    }

    /** @return vallalio.siteURL: address of the application, without a "/" at the end */
    public String getSiteURL() {
        String url = get("vallalio.siteURL");
        while (url != null && url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /** @return vallalio.logoutURL: where a user goes after logging out */
    public String getLogoutURL() {
        return get("vallalio.logoutURL");
    }

    /**
     * @param locale locale of the user (may be null); all locales share one skin
     * @return vallalio.skinPath: path of the skin (style and images) in the web application
     */
    public String getSkinPath(String locale) {
        return get("vallalio.skinPath");
    }

    /**
     * @return vallalio.license.units: number of users the licence allows, 0 for any number
     * @throws NumberFormatException if the setting is missing or not a number
     */
    public int getLicenseUnits() {
        return Integer.parseInt(get("vallalio.license.units"));
    }
}
