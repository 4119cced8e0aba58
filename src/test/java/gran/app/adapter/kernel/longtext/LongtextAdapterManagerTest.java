/*
 * Checks that descriptions and message texts too long for one column are kept as chained Longtext
 * rows and read back whole, counting rows straight through Hibernate. A short description
 * replacing a long one removes every chunk, and round trips through LongtextAdapterManager at
 * lengths around 2000 come back unchanged.
 */
package gran.app.adapter.kernel.longtext;

import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.cache.TaskCacheManager;
import gran.secured.SecuredMessageBean;

import java.util.List;

import net.sf.hibernate.Session;

import org.junit.Test;

public class LongtextAdapterManagerTest {

    /**
     * Numbers and spaces cut to exactly length characters; text(5) builds "0 1 2 " and returns "0
     * 1 2".
     */
    static String text(int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; sb.length() < length; i++)
            sb.append(i).append(' ');
        return sb.substring(0, length);
    }

    /**
     * Counts the head row and every row whose reference points at it.
     */
    static int rows(String headId) throws Exception {
        Session s = Config.getInstance().getSessionFactory().openSession();
        try {
            List l = s.createQuery("select count(l.id) from l in class gran.model.Longtext where l.id=? or l.reference=?")
                    .setString(0, headId).setString(1, headId).list();
            return ((Number) l.get(0)).intValue();
        } finally {
            s.close();
        }
    }

    @Test
    public void longTextsAreStoredInChunksAndReadBackWhole() throws Exception {
        String sid = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        String task = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", "L" + System.nanoTime());
        String long1 = text(4500);
        am.getSecuredTaskAdapterManager().updateTask(sid, task, null, "L", long1, "", "", "", "1", "", null, null, false);
        assertEquals(long1, am.getSecuredFindAdapterManager().findTaskById(sid, task).getDescription());
        String head = TaskCacheManager.getInstance().find(task).getTask().getLongtext().getId();
        // The task's own description column stays null when the text goes to Longtext.
        assertNull(TaskCacheManager.getInstance().find(task).getTask().getDescription());
        // Three rows for 4500 characters, as 2000 + 2000 + 500 if chunks hold 2000.
        assertEquals(3, rows(head));
        // a short description replaces the long text, which goes with all its chunks
        am.getSecuredTaskAdapterManager().updateTask(sid, task, null, "L", "short", "", "", "", "1", "", null, null, false);
        assertEquals("short", am.getSecuredFindAdapterManager().findTaskById(sid, task).getDescription());
        // All chunks, head included, are gone.
        assertEquals(0, rows(head));

        String long2 = text(2500);
        am.getSecuredMessageAdapterManager().createMessage(sid, task, "", long2, "", "", null, null, null, null, null, null);
        SecuredMessageBean m = (SecuredMessageBean) am.getSecuredFindAdapterManager().findTaskById(sid, task).getMessages().get(0);
        assertEquals(long2, m.getDescription());

        LongtextAdapterManager lm = am.getLongtextAdapterManager();
        // Empty, either side of 2000, and exactly 4000.
        int[] lengths = { 0, 1999, 2000, 2001, 4000 };
        for (int i = 0; i < lengths.length; i++) {
            String s = text(lengths[i]);
            assertEquals(s, lm.getLongtext(lm.createLongtext(s)));
        }
        // A null id reads as null.
        assertNull(lm.getLongtext(null));
    }
}
