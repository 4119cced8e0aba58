/*
 * Checks TSLoader's start sequence inside the shared Jetty. The first start must leave no init
 * exception and serve the User SOAP service's WSDL. A second init on the same running webapp and
 * in-memory database must keep existing rows, number and repair them, and not seed root a second
 * time.
 */
package gran.app;

import static gran.app.DatabaseValidatorTest.get;
import static gran.app.DatabaseValidatorTest.save;
import static gran.app.DatabaseValidatorTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import gran.TestServer;
import gran.model.Category;
import gran.model.Status;
import gran.model.Task;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;

import javax.servlet.ServletConfig;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void startSequenceRunsAndServesTheSoapService() throws Exception {
        TestServer.start();
        assertNull(TSLoader.getInitException());
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/services/User?wsdl")).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    /** starts TSLoader again on the running webapp and its database, as a restart of the container does */
    private static void restart() throws Exception {
        TestServer.start();
        // A dynamic proxy implements ServletConfig: getServletContext returns the running webapp's
        // context and every other method returns null, so TSLoader gets nothing else from its
        // config.
        new TSLoader().init((ServletConfig) Proxy.newProxyInstance(StartUpTest.class.getClassLoader(),
                new Class[] {ServletConfig.class},
                (p, m, a) -> "getServletContext".equals(m.getName()) ? TestServer.context : null));
    }

    @Test
    public void aSecondStartKeepsTheDataAndRepairsAndNumbersIt() throws Exception {
        TestServer.start();
        Task t = task("kept", (Category) get(Category.class, "1"), (Status) get(Status.class, "1"),
                new Timestamp(System.currentTimeMillis()));
        // A null abudget is the defect the restart must repair to zero.
        t.setAbudget(null);
        save(t);
        restart();
        assertNull(TSLoader.getInitException());
        t = (Task) get(Task.class, t.getId());
        assertEquals("kept", t.getName());
        // The task was saved without a number, so one present after the restart was given by the
        // restart.
        assertNotNull(t.getNumber());
        assertEquals(0.0, t.getAbudget().doubleValue(), 0);
        // Exactly one root user shows the restart did not seed it again.
        assertEquals(1, DatabaseValidatorTest.find("from u in class gran.model.User where u.login=?", "root").size());
    }
}
