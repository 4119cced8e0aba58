/*
 * Startup servlet that loads I18n and Config from the servlet context, chooses the Axis server
 * configuration, and checks the required vallalio system properties. It then validates the
 * database, numbers tasks that have none, builds the index, and creates the task cache, the daemon
 * and the session cluster, in that order. Failures are kept rather than rethrown.
 */
package gran.app;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.tools.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

/**
 * Startup servlet.
 * It initializes the configuration parameters and the application services.
 */

public class TSLoader extends HttpServlet {
    private static transient Logger logger = new Logger("TSLoader");
    /**
     * Holds the last initialization failure for other code to read through getInitException; it
     * stays null when init succeeds.
     */
    private static GranException initException = null;

    public static GranException getInitException() {
        return initException;
    }

    /**
     * Initializes the servlet.
     * @param config  the Servlet configuration
     */
    public void init(ServletConfig config) {
        try {
            I18n.loadConfig(config.getServletContext());
            Config.loadConfig(config.getServletContext());

            // Without SOAP, Axis is pointed at empty.wsdd as its server configuration.
            if (!Config.getInstance().isSOAP())
                System.setProperty("axis.ServerConfigFile", "empty.wsdd");

            Config.getInstance().checkCommandLineParametres();

            logger.assertVal(System.getProperty("vallalio.sendMail") != null, "vallalio.sendMail is null");
            logger.assertVal(System.getProperty("vallalio.FormMailNotification") != null, "vallalio.FormMailNotification is null");
            logger.assertVal(System.getProperty("vallalio.siteURL") != null, "vallalio.siteURL is null");
            logger.assertVal(System.getProperty("vallalio.uploadDir") != null, "vallalio.uploadDir is null");
            logger.assertVal(System.getProperty("vallalio.indexDir") != null, "vallalio.indexDir is null");
        } catch (Exception e) {
            logger.debug("Can't initialize");
            initException = new GranException(e);
        }
        // This block runs even when the configuration block failed, and an exception here replaces
        // any earlier stored one.
        try {
            DatabaseValidator.getInstance().validate();
            TaskNumerator.getInstance().initTaskNumbers();

            AdapterManager.getInstance().getIndexAdapterManager().index();
            TaskCacheManager.getInstance(); //init cache

            // Creating the Daemon singleton starts its background thread, because autorun defaults
            // to enabled.
            Daemon.getInstance();//init daemon
            SessionManager.getInstance().initializeCluster();
        } catch (Exception e) {
            initException = new GranException(e);
            e.printStackTrace();
        }
    }
}
