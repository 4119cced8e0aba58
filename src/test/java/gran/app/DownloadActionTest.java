/*
 * Creates a real task and a file in that task's upload folder, then requests the file through
 * /download over HTTP with redirects turned off. The request is sent once without cookies and once
 * with login and password cookies. Each reply must be a 302 to the login page that carries the
 * requested URL, encoded, as last_path.
 */
package gran.app;

import static org.junit.Assert.*;

import gran.TestServer;
import gran.exception.GranException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * The servlet serves a file only to an HTTP session logged on through AppClass.logon, and logon
 * refuses the shipped unsigned licence: every request is sent to the login page, cookies or not.
 */
public class DownloadActionTest {

    /**
     * Redirects are not followed, so the test reads the 302 and its Location header itself.
     */
    static HttpURLConnection get(String query, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/download?" + query)).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        return c;
    }

    @Test
    public void withoutALoggedOnSessionTheFileIsNotSent() throws Exception {
        String root = TestServer.rootSession();
        String task = gran.app.adapter.AdapterManager.getInstance().getSecuredTaskAdapterManager().createTask(root, "1", "1", "1", "D" + System.nanoTime());
        File dir = new File(Config.getInstance().getUploadDir(), task);
        dir.mkdirs();
        FileOutputStream f = new FileOutputStream(new File(dir, "a.txt"));
        f.write("secret".getBytes());
        f.close();

        // The second entry sends root's login and password as cookies and must get the same
        // redirect as no cookie at all.
        String[] cookies = { null, "GRANPM-LGN=root; GRANPM-PWD=root" };
        for (int i = 0; i < cookies.length; i++) {
            HttpURLConnection c = get("ID=" + task + "&DFILENAME=a.txt", cookies[i]);
            assertEquals(302, c.getResponseCode());
            String to = c.getHeaderField("Location");
            // The encoded form of the host prefix; the port is left out because it is picked when
            // the server starts.
            assertTrue(to, to.contains("/jsp/login/Login.jsp?last_path=http%3A%2F%2F127.0.0.1%3A"));
            assertTrue(to, to.contains("%2Fdownload%3FID%3D" + task + "%26DFILENAME%3Da.txt"));
            // The redirect must also carry no-cache, so the refusal is not served again from a
            // cache.
            assertEquals("no-cache", c.getHeaderField("Cache-Control"));
        }
        try {
            new AppClass().logon("root", "root");
            fail("the unsigned licence is refused");
        } catch (GranException expected) {
        }
    }
}
