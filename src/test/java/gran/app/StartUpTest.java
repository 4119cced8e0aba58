package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gran.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void startSequenceRunsAndServesTheSoapService() throws Exception {
        TestServer.start();
        assertNull(TSLoader.getInitException());
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/services/User?wsdl")).openConnection();
        assertEquals(200, c.getResponseCode());
    }
}
