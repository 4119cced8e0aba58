/*
 * Tests the secured filter manager on a fresh task. The first test covers a filter's lifecycle:
 * values, copies, per-task listing, current-filter rows and deletion. The second checks what a
 * user gets with only createFilter and editFilter. The third checks subscriptions, which
 * ServiceAdapterManager.process mails once they are due. The names and values helpers reduce bean
 * lists to names and build one-entry FValues.
 */
package gran.app.adapter.external.filter;

import static gran.app.adapter.external.Fixture.*;
import static org.junit.Assert.*;

import gran.TestServer;
import gran.app.adapter.kernel.find.FindAdapterManager;
import gran.app.filter.FValue;
import gran.exception.AccessDeniedException;
import gran.model.Subscriber;
import gran.secured.SecuredFValueBean;
import gran.secured.SecuredFilterBean;

import java.util.ArrayList;
import java.util.Iterator;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

public class FilterTest {

    /**
     * Reduces filter beans to names so lists can be checked with contains.
     */
    static ArrayList names(ArrayList beans) {
        ArrayList names = new ArrayList();
        for (Iterator it = beans.iterator(); it.hasNext();)
            names.add(((SecuredFilterBean) it.next()).getName());
        return names;
    }

    static FValue values(String key, String value) {
        FValue fv = new FValue();
        fv.put(key, value);
        return fv;
    }

    @Test
    public void filtersAreCreatedCopiedUpdatedListedAndDeleted() throws Exception {
        String root = TestServer.rootSession();
        SecuredFilterAdapterManager fm = am().getSecuredFilterAdapterManager();
        FindAdapterManager find = am().getFindAdapterManager();
        String task = task(root, unique("Filtered"));
        String name = unique("Open");
        // Privacy flag 0 makes a public filter, which later tests show needs createPublicFilter.
        String f = fm.createFilter(root, name, "open ones", new Integer(0), task, "1", "1");
        FValue fv = values(FValue.STATUS, "1");
        // The view is a list of column keys joined with FValue.SEPARATOR.
        fv.put(FValue.VIEW, FValue.TASKNUMBER + FValue.SEPARATOR + FValue.PRIORITY);
        fm.setFValue(root, f, new SecuredFValueBean(fv, null));
        assertEquals(fv, fm.getFValue(root, f).getFValue());

        String copy = fm.copyFilter(root, f, task);
        assertEquals(name + " copy", find.findFilterById(copy).getName());
        // A copy is private (flag 1) even when the source is public.
        assertEquals(new Integer(1), find.findFilterById(copy).getPriv());
        assertEquals(fv, fm.getFValue(root, copy).getFValue());
        // Copying "X copy" gives "X copy" again, not "X copy copy".
        assertEquals(name + " copy", find.findFilterById(fm.copyFilter(root, copy, task)).getName());

        fm.updateFilter(root, f, name + "!", "all open", new Integer(0));
        assertEquals("all open", find.findFilterById(f).getDescription());
        ArrayList list = names(fm.getFilterList(root, task));
        assertTrue(list.contains("Default"));
        assertTrue(list.contains(name + "!"));
        assertTrue(list.contains(name + " copy"));
        // Filters are listed per task, so root task "1" does not show this one.
        assertFalse(names(fm.getFilterList(root, "1")).contains(name + "!"));
        // no private flag given: the private copy keeps its flag and stays listed
        fm.updateFilter(root, copy, name + " kept", "", null);
        assertTrue(names(fm.getFilterList(root, task)).contains(name + " kept"));

        // Before any setCurrentFilter call, the current filter for user "1" on the task is "1".
        assertEquals("1", fm.getCurrentFilterId(root, task, "1"));
        String row = fm.setCurrentFilter(root, task, "1", f);
        assertEquals(f, fm.getCurrentFilterId(root, task, "1"));
        // Setting the current filter again reuses the same row id and only changes the filter.
        assertEquals(row, fm.setCurrentFilter(root, task, "1", copy));
        assertEquals(copy, fm.getCurrentFilterId(root, task, "1"));

        // a deleted filter's current filter rows fall back to filter "1", which itself stays
        fm.deleteFilter(root, copy);
        assertNull(find.findFilterById(copy));
        // A deleted filter reads back as an empty FValue, not null.
        assertEquals(0, fm.getFValue(root, copy).getFValue().size());
        assertEquals("1", fm.getCurrentFilterId(root, task, "1"));
        // Deleting filter "1" is expected to leave it in place.
        fm.deleteFilter(root, "1");
        assertNotNull(find.findFilterById("1"));
    }

    @Test
    public void filterRightsAndValues() throws Exception {
        String root = TestServer.rootSession();
        SecuredFilterAdapterManager fm = am().getSecuredFilterAdapterManager();
        String task = task(root, unique("Rights"));
        String login = unique("f");
        // The user's prstatus holds only createFilter and editFilter, so deleteFilter and
        // createPublicFilter are missing.
        String u = user(root, login, null, prstatus(new String[] { "createFilter", "editFilter" }));
        try {
            String s = logon(login);
            // The ACL lets u reach the task; without it every call below would fail for that
            // reason alone.
            am().getSecuredAclAdapterManager().createAcl(root, task, u);
            // a public filter needs createPublicFilter as well
            try {
                fm.createFilter(s, "x", "", new Integer(0), task, u, "1");
                fail();
            } catch (AccessDeniedException e) {
            }
            String own = fm.createFilter(s, unique("Mine"), "", new Integer(1), task, u, "1");
            // another user's objects: root can't see u's private filter, u can't change root's
            String[][] denied = { { root, own }, { s, "1" } };
            for (int i = 0; i < denied.length; i++) {
                try {
                    // Each pair is a session and a filter it must not change, and each must throw
                    // AccessDeniedException.
                    fm.updateFilter(denied[i][0], denied[i][1], "x", "", new Integer(0));
                    fail();
                } catch (AccessDeniedException e) {
                }
            }
            // own filter: editFilter allows its values, deleteFilter is missing
            fm.setFValue(s, own, new SecuredFValueBean(values(FValue.STATUS, "1"), null));
            assertEquals(values(FValue.STATUS, "1"), fm.getFValue(s, own).getFValue());
            try {
                fm.deleteFilter(s, own);
                fail();
            } catch (AccessDeniedException e) {
            }
        } finally {
            // Deactivates u so the active-user count stays under the licence limit.
            update(root, u, login, null, "1", false);
        }
    }

    @Test
    public void subscriptionsAreMailedWhenDue() throws Exception {
        String root = TestServer.rootSession();
        SecuredFilterAdapterManager fm = am().getSecuredFilterAdapterManager();
        String taskName = unique("Subscribed");
        String task = task(root, taskName);
        String sub = task(root, unique("Sub"));
        // Puts the second task under the first and names it "<taskName> child", which is the one
        // item the mail is expected to list.
        am().getSecuredTaskAdapterManager().updateTask(root, sub, null, taskName + " child", "", "", "", "", "1", "1", task, null, false);
        String login = unique("s"), address = login + "@example.org";
        String u = user(root, login, address);
        try {
            String type = am().getSecuredEmailTypeAdapterManager().createEmailType(root, unique("List"), "1");
            // The template prints the filter info, then each item's name after a space; items may
            // be absent.
            am().getSecuredEmailTypeAdapterManager().setTemplate(root, type,
                    "${addval.filterInfo}:<#if items??><#list items as i> ${i.name}</#list></#if>");
            update(root, u, login, address, type, true);
            am().getSecuredAclAdapterManager().createAcl(root, task, u);
            // A second, public filter for the subscription to move to.
            String f2 = fm.createFilter(root, unique("Other"), "", new Integer(0), task, "1", "1");
            long now = System.currentTimeMillis(), hour = 3600000L;
            // The last argument is an interval in minutes: 60 minutes is 3600000 ms, exactly one
            // hour.
            String first = fm.createSubscriber(root, "new", u, "1", task, now - hour, -1, now + hour, new Integer(60));
            assertEquals(first, fm.getSubscriberId(root, "1", u, task));
            // resubscribing to another filter keeps the schedule
            fm.subscribe(root, f2, first);
            fm.subscribe(root, f2, first);
            String second = fm.getSubscriberId(root, f2, u, task);
            assertEquals(now + hour, am().getFindAdapterManager().findSubscriberById(second).getNextrun().getTime());
            // Nothing is left on filter "1" after unsubscribing there, since the subscription
            // already moved to f2.
            fm.unSubscribe(root, "1", u, task);
            assertNull(fm.getSubscriberId(root, "1", u, task));

            // due one minute ago: the daemon's work mails the filter's tasks and moves the next run on by the interval
            fm.createSubscriber(root, second, u, f2, task, now - hour, now + hour, now - 60000, new Integer(60));
            String due = fm.getSubscriberId(root, f2, u, task);
            // Runs the daemon's work once, in this thread, so its mails are there for the next
            // line.
            am().getServiceAdapterManager().process(0);
            MimeMessage[] all = TestServer.mail.getReceivedMessages();
            String body = null;
            // Keeps the last mail sent to the address, which is the one process just sent.
            for (int i = 0; i < all.length; i++)
                if (all[i].getAllRecipients()[0].toString().indexOf(address) >= 0)
                    body = GreenMailUtil.getBody(all[i]);
            assertEquals("Filter '" + am().getFindAdapterManager().findFilterById(f2).getName() + "' for task '" + taskName
                    + "': " + taskName + " child", body.trim());
            Subscriber s = am().getFindAdapterManager().findSubscriberById(due);
            // Example: next run now − 60000 plus 60 minutes (3600000 ms) gives now + 3540000.
            assertEquals(now - 60000 + hour, s.getNextrun().getTime());
        } finally {
            update(root, u, login, address, "1", false);
        }
    }
}
