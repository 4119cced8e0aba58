/*
 * Checks that creating a message on a task mails only users who have an address and whose
 * notification filter passes the task, and that a filter's view columns reach the FreeMarker data
 * map. Mails are read back from the GreenMail server held by TestServer and told apart by unique
 * addresses and task names. Fixture builds the task, users and sessions. The notification test
 * turns its users inactive again in a finally block, since Fixture keeps active users under the
 * licence limit of 10.
 */
package gran.app.adapter.email;

import static gran.app.adapter.external.Fixture.*;
import static org.junit.Assert.*;

import freemarker.template.Template;

import gran.TestServer;
import gran.app.adapter.external.filter.SecuredFilterAdapterManager;
import gran.app.filter.FValue;
import gran.app.session.SessionManager;
import gran.secured.SecuredFValueBean;
import gran.secured.SecuredTaskBean;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

public class NotificationTest {

    /** The mails GreenMail holds whose recipient or subject contains the text. */
    static List mails(String text) throws Exception {
        // Matches by substring, so passing a unique address or task name picks one test's mails
        // out of everything received during the run; only the first TO recipient is compared.
        List result = new ArrayList();
        MimeMessage[] all = TestServer.mail.getReceivedMessages();
        for (int i = 0; i < all.length; i++)
            if (all[i].getSubject().indexOf(text) >= 0 || all[i].getRecipients(Message.RecipientType.TO)[0].toString().indexOf(text) >= 0)
                result.add(all[i]);
        return result;
    }

    @Test
    public void newMessageMailsTheUsersWhoseNotificationFilterPassesTheTask() throws Exception {
        String root = TestServer.rootSession();
        SecuredFilterAdapterManager fm = am().getSecuredFilterAdapterManager();
        String taskName = unique("Notified");
        String task = task(root, taskName);
        // Three unique logins; only the first and third get an address, so the second user can
        // never be mailed.
        String l1 = unique("n"), l2 = unique("n"), l3 = unique("n");
        String a1 = l1 + "@example.org", a3 = l3 + "@example.org";
        String u1 = user(root, l1, a1), u2 = user(root, l2, null), u3 = user(root, l3, a3);
        try {
            // u1 reads mails of an HTML type whose template shows the reply form
            String type = am().getSecuredEmailTypeAdapterManager().createEmailType(root, unique("Form"), "2");
            // The Form value is printed only when present, so one template serves both the form
            // and the no-form case checked later.
            am().getSecuredEmailTypeAdapterManager().setTemplate(root, type,
                    "Hello ${addval.userName}: ${task.name}<#if addval.Form??>${addval.Form}</#if>");
            // Switches u1 to the HTML type and keeps the user active.
            update(root, u1, l1, a1, type, true);
            String[] users = { u1, u2, u3 };
            for (int i = 0; i < users.length; i++)
                assertNotNull(am().getSecuredAclAdapterManager().createAcl(root, task, users[i]));
            // u3's own filter wants priority "High", the task has "Normal"
            String s3 = logon(l3);
            // A private filter (flag 1) owned by u3, made in u3's own session.
            String high = fm.createFilter(s3, unique("High"), "", new Integer(1), task, u3, "1");
            FValue fv = new FValue();
            fv.put(FValue.PRIORITY, "2");
            fm.setFValue(s3, high, new SecuredFValueBean(fv, null));
            // u1 and u2 are notified through filter "1"; u3 gets filter "1" set and then unset,
            // which leaves only the private filter.
            fm.setNotification(root, "1", u1, task);
            fm.setNotification(root, "1", u2, task);
            fm.setNotification(s3, high, u3, task);
            fm.setNotification(root, "1", u3, task);
            fm.unsetNotification(root, "1", u3, task);
            assertTrue(fm.hasNotification(root, "1", u1, task));
            assertFalse(fm.hasNotification(root, "1", u3, task));
            assertTrue(fm.hasNotification(root, high, u3, task));
            // u1's notification is set on the task itself, and hasParentNotification is expected
            // to report false for it.
            assertFalse(fm.hasParentNotification(root, "1", u1, task));

            // Mails are expected right after this call returns, so notification is checked as
            // synchronous.
            am().getSecuredMessageAdapterManager().createMessage(root, task, "", "first", "", "", null, null, null, null, null, null);
            List mails = mails(a1);
            assertEquals(1, mails.size());
            MimeMessage m = (MimeMessage) mails.get(0);
            // Example: a task named Notified…_3 with number 7 gives a subject ending in
            // "Notified…_3 #7".
            assertTrue(m.getSubject(), m.getSubject().endsWith(taskName + " #" + am().getFindAdapterManager().findTaskById(task).getNumber()));
            String body = GreenMailUtil.getBody(m);
            assertTrue(body, body.startsWith("Hello " + l1 + ": " + taskName));
            // With the property unset, the HTML body holds a form with an MSTATUS field and the
            // task id as a value.
            assertTrue(body, body.indexOf("name=\"MSTATUS\"") > 0 && body.indexOf("value='" + task + "'") > 0);
            assertTrue(m.getContentType(), m.getContentType().startsWith("text/html"));
            assertEquals(0, mails(a3).size());
            // Only u1's mail carries the task name: u3's filter fails on priority and u2 has no
            // address.
            assertEquals(1, mails(taskName).size()); // u2 has no address

            // without the setting the mail has no form; u3's filter now passes the task
            System.setProperty("vallalio.FormMailNotification", "false");
            try {
                // Priority "1" now lets u3's filter pass the task, so the second message mails u3
                // as well.
                fv.put(FValue.PRIORITY, "1");
                fm.setFValue(s3, high, new SecuredFValueBean(fv, null));
                am().getSecuredMessageAdapterManager().createMessage(root, task, "", "second", "", "", null, null, null, null, null, null);
            } finally {
                // Cleared in finally so later tests see the default setting, which includes the
                // form.
                System.clearProperty("vallalio.FormMailNotification");
            }
            mails = mails(a1);
            assertEquals(2, mails.size());
            // The second mail to u1 comes second in GreenMail's list, and without the form only
            // the greeting line is left.
            assertEquals("Hello " + l1 + ": " + taskName, GreenMailUtil.getBody((MimeMessage) mails.get(1)).trim());
            assertEquals(1, mails(a3).size());
        } finally {
            // Restores e-mail type "1" and deactivates each user, even after a failed assertion.
            update(root, u1, l1, a1, "1", false);
            update(root, u2, l2, null, "1", false);
            update(root, u3, l3, a3, "1", false);
        }
    }

    @Test
    public void theColumnsOfTheFilterViewReachTheTemplate() throws Exception {
        String root = TestServer.rootSession();
        SecuredFilterAdapterManager fm = am().getSecuredFilterAdapterManager();
        String task = task(root, unique("Dated"));
        String f = fm.createFilter(root, unique("Dated"), "", new Integer(1), task, "1", "1");
        FValue fv = new FValue();
        // The view holds a single column, SUBMITDATE.
        fv.put(FValue.VIEW, FValue.SUBMITDATE);
        fm.setFValue(root, f, new SecuredFValueBean(fv, null));
        Map data = am().getFilterNotifyAdapterManager().getDataMap(root,
                new SecuredTaskBean(task, SessionManager.getInstance().getSessionContext(root)), "", f, null);
        StringWriter out = new StringWriter();
        // The filter map holds one boolean per column, and ?string turns each into "true" or
        // "false": SUBMITDATE is in the view and UPDATEDATE is not.
        new Template("t", new StringReader("${filter.SUBMITDATE?string} ${filter.UPDATEDATE?string}")).process(data, out);
        assertEquals("true false", out.toString());
    }
}
