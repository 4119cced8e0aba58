/*
 * Tests the full-text index behind task search: words in a task's name, description or message are
 * found, a second term narrows the hits, similar tasks are listed without the task itself, and
 * deleted tasks drop out. Removing the skip flag forces a full rebuild, which writes the flag
 * again. The second test checks escaping of query characters, that indexing a missing task leaves
 * later tasks indexable, and that unparsable queries don't leak file descriptors. Words carry
 * nanoTime in base 36 so only this run's tasks match.
 */
package gran.app.adapter.kernel.index;

import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.task.SecuredTaskAdapterManager;
import gran.secured.SecuredTaskBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

public class IndexAdapterManagerTest {

    @Test
    public void createdTasksAndMessagesAreFoundAndSimilarTasksListed() throws Exception {
        String sid = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        SecuredTaskAdapterManager tm = am.getSecuredTaskAdapterManager();
        IndexAdapterManager im = am.getIndexAdapterManager();
        // The base-36 prefix makes tokens such as w + "name" unique to this run.
        String w = "w" + Long.toString(System.nanoTime(), 36);
        String a = tm.createTask(sid, "1", "1", "1", "printer " + w + "name jammed");
        tm.updateTask(sid, a, null, "printer " + w + "name jammed", "paper " + w + "desc", "", "", "", "1", "", null, null, false);
        am.getSecuredMessageAdapterManager().createMessage(sid, a, "", "cleaned " + w + "msg", "", "", null, null, null, null, null, null);
        // 2100 spaces put the word that far into the description, so the search must cover text
        // past that point.
        char[] filler = new char[2100];
        Arrays.fill(filler, ' ');
        String b = tm.createTask(sid, "1", "1", "1", "printer " + w + "name again");
        tm.updateTask(sid, b, null, "printer " + w + "name again", new String(filler) + w + "long", "", "", "", "1", "", null, null, false);

        assertEquals(Collections.singletonList(a), im.search(w + "desc", null));
        // An empty second term behaves like null.
        assertEquals(Collections.singletonList(a), im.search(w + "msg", ""));
        assertEquals(Collections.singletonList(b), im.search(w + "long", null));
        ArrayList both = im.search(w + "name", null);
        assertTrue(both.contains(a) && both.contains(b) && both.size() == 2);
        // The second term keeps only tasks that also contain it.
        assertEquals(Collections.singletonList(a), im.search(w + "name", w + "msg"));
        // A blank query gives null, not an empty list.
        assertNull(im.search(" ", null));

        TreeMap similar = tm.findSimilar(sid, a);
        assertTrue(similar.containsValue(am.getSecuredFindAdapterManager().findTaskById(sid, b)));
        assertFalse(similar.containsValue(am.getSecuredFindAdapterManager().findTaskById(sid, a)));

        tm.deleteTask(sid, a);
        assertEquals(Collections.singletonList(b), im.search(w + "name", null));

        // a full rebuild runs only without the skip flag, and leaves it again
        File flag = new File(Config.getInstance().getIndexDir(), BaseIndexAdapter.SKIPFLAG);
        // delete is true only if the flag existed, so the index had been built before.
        assertTrue(flag.delete());
        im.index();
        assertTrue(flag.exists());
        assertEquals(Collections.singletonList(b), im.search(w + "long", null));
    }

    @Test
    public void specialCharactersAndFailedAddsNeitherBreakSearchNorSimilarTasks() throws Exception {
        String sid = TestServer.rootSession();
        AdapterManager am = AdapterManager.getInstance();
        IndexAdapterManager im = am.getIndexAdapterManager();
        String w = "s" + Long.toString(System.nanoTime(), 36);
        // Each special character is escaped with a backslash; "&&" is escaped as one unit.
        assertEquals("a\\+b \\(c\\) \\&& d\\:", im.checkLuceneCharacter("a+b (c) && d:"));
        // The HTML entities are decoded to "&&" before escaping.
        assertEquals("x \\&&", im.checkLuceneCharacter("x &amp;&amp;"));
        // a task that is gone when it is added: the writer is closed, so later tasks are indexed
        im.indexTask(w);
        // text is stored HTML-escaped, as the request wrapper hands it on
        String t = am.getSecuredTaskAdapterManager().createTask(sid, "1", "1", "1", w + " (urgent) &amp;&amp;");
        // a search text that is no query: the searcher opened for it is closed again
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Descriptors counted before 50 unparsable queries; the margin of 10 allows for unrelated
        // files.
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++)
            assertEquals(0, im.search("(" + w, null).size());
        assertTrue(os.getOpenFileDescriptorCount() < open + 10);
        // The escaped form of the stored text finds the task.
        assertEquals(Collections.singletonList(t), im.search(im.checkLuceneCharacter(w + " (urgent) &amp;&amp;"), null));
        TreeMap similar = am.getSecuredTaskAdapterManager().findSimilar(sid, t);
        for (java.util.Iterator it = similar.values().iterator(); it.hasNext();)
            assertFalse(t.equals(((SecuredTaskBean) it.next()).getId()));
    }
}
