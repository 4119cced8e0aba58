/*
 * Tests the secured e-mail type manager. It covers creating, templating, copying, updating and
 * deleting types, and refusing templates FreeMarker cannot parse or render while keeping the
 * stored one. It also checks that a plain user cannot change root's type "1" and that a type still
 * assigned to a user cannot be deleted. The second test makes its user through Fixture and
 * deactivates that user in finally.
 */
package gran.app.adapter.external.emailtype;

import static gran.app.adapter.external.Fixture.*;
import static org.junit.Assert.*;

import gran.TestServer;
import gran.exception.AccessDeniedException;
import gran.exception.CantDeleteEmailTypeException;
import gran.exception.GranException;
import gran.secured.SecuredEmailTypeBean;

import java.util.Iterator;

import org.junit.Test;

public class EmailTypeTest {

    /**
     * Linear scan of the types the manager lists for that user; true on the first id match.
     */
    static boolean listed(String sid, String userId, String typeId) throws Exception {
        for (Iterator it = am().getSecuredEmailTypeAdapterManager().getAvailableEmailTypeList(sid, userId).iterator(); it.hasNext();)
            if (((SecuredEmailTypeBean) it.next()).getId().equals(typeId))
                return true;
        return false;
    }

    @Test
    public void emailTypesAndTheirTemplates() throws Exception {
        String root = TestServer.rootSession();
        SecuredEmailTypeAdapterManager em = am().getSecuredEmailTypeAdapterManager();
        String name = unique("Type");
        String t = em.createEmailType(root, name, "1");
        // A new type starts with an empty template, not null.
        assertEquals("", em.getTemplate(root, t));
        String text = "Hi ${addval.userName}, <#list titles?keys as k>${k} </#list>";
        em.setTemplate(root, t, "first ${task.name}");
        // The second set replaces the first; the check below confirms only the last text is kept.
        em.setTemplate(root, t, text);
        assertEquals(text, em.getTemplate(root, t));

        // The copy's name gets " copy" appended and it carries the same template text.
        String copy = em.copyEmailType(root, t);
        assertEquals(name + " copy", am().getFindAdapterManager().findEmailTypeById(copy).getName());
        assertEquals(text, em.getTemplate(root, copy));
        em.updateEmailType(root, copy, name + "!", "2");
        assertEquals(name + "!", am().getFindAdapterManager().findEmailTypeById(copy).getName());
        // Kind "2" is stored as text/html.
        assertEquals("text/html", am().getFindAdapterManager().findEmailTypeById(copy).getType().getString());
        assertTrue(listed(root, "1", copy));
        em.deleteEmailType(root, copy);
        // After deletion the finder returns null instead of throwing.
        assertNull(am().getFindAdapterManager().findEmailTypeById(copy));

        // a template FreeMarker can't parse or render is refused, the old one stays
        String[] bad = { "<#if true>open", "${nosuch.value}" };
        // The first text leaves an #if unclosed, which fails parsing; the second refers to an
        // undefined variable, which fails rendering.
        for (int i = 0; i < bad.length; i++) {
            try {
                em.setTemplate(root, t, bad[i]);
                fail(bad[i]);
            } catch (GranException e) {
            }
            // Checked after every refused attempt, so a failed set must not touch the stored
            // template.
            assertEquals(text, em.getTemplate(root, t));
        }
    }

    @Test
    public void anotherUsersTypeIsNotChangedOrDeletedAndATypeInUseNotDeleted() throws Exception {
        String root = TestServer.rootSession();
        SecuredEmailTypeAdapterManager em = am().getSecuredEmailTypeAdapterManager();
        String login = unique("e");
        String u = user(root, login, null);
        try {
            String s = logon(login);
            String own = em.createEmailType(s, unique("Own"), "1");
            // A user's own type is listed for that user but not for user "1".
            assertTrue(listed(s, u, own));
            assertFalse(listed(root, "1", own));
            // Type "1"'s name and template are recorded so the checks after the refused calls can
            // prove nothing changed.
            String name = am().getFindAdapterManager().findEmailTypeById("1").getName();
            String text = em.getTemplate(root, "1");
            try {
                em.deleteEmailType(s, "1");
                fail();
            } catch (AccessDeniedException e) {
            }
            try {
                em.updateEmailType(s, "1", "x", "2");
                fail();
            } catch (AccessDeniedException e) {
            }
            try {
                em.setTemplate(s, "1", "x");
                fail();
            } catch (AccessDeniedException e) {
            }
            assertEquals(name, am().getFindAdapterManager().findEmailTypeById("1").getName());
            assertEquals(text, em.getTemplate(root, "1"));
            // Assigning the type to u puts it in use, so root's delete must throw
            // CantDeleteEmailTypeException even with full rights.
            update(root, u, login, null, own, true);
            try {
                em.deleteEmailType(root, own);
                fail();
            } catch (CantDeleteEmailTypeException e) {
            }
            assertNotNull(am().getFindAdapterManager().findEmailTypeById(own));
        } finally {
            // Points u back to type "1" and deactivates the user.
            update(root, u, login, null, "1", false);
        }
    }
}
