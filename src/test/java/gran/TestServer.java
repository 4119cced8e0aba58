package gran;

import gran.app.adapter.AdapterManager;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The web application started once per test JVM in an in-process Jetty, with the shipped settings,
 * an in-memory database, folders under target/test-data and a GreenMail SMTP server on loopback.
 */
public final class TestServer {
    public static GreenMail mail;
    private static Server server;
    private static int port;
    /** the running web application, for tests that call what its servlets call */
    public static javax.servlet.ServletContext context;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        File data = new File("target/test-data");
        deleteTree(data);
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.setProperty("vallalio.db.url", "jdbc:hsqldb:mem:test");
        System.setProperty("vallalio.uploadDir", new File(data, "upload").getPath());
        System.setProperty("vallalio.indexDir", new File(data, "index").getPath());
        System.setProperty("vallalio.mail.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("vallalio.sendMail", "true");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        webapp.setBaseResource(new ResourceCollection(new Resource[] {
                Resource.newResource("src/main/webapp"), Resource.newResource("target/generated-webapp") }));
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        port = connector.getLocalPort();
        context = webapp.getServletContext();
    }

    /** @return the address of a path of the running web application */
    public static String url(String path) throws Exception {
        start();
        return "http://127.0.0.1:" + port + path;
    }

    /** @return a new session of the seeded root user, made the way the SOAP service logs on */
    public static String rootSession() throws Exception {
        start();
        return AdapterManager.getInstance().getSecuredUserAdapterManager().authenticate("root", "root");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                deleteTree(children[i]);
        f.delete();
    }
}
