/*
 * Tests mail import rules on a fresh task: creating and updating keywords, search-in and category;
 * refusing a non-numeric search-in while keeping the stored values; denying creation to a user who
 * has only viewTask; and deleting the rule by its task.
 */
package gran.app.adapter.external.mailimport;

import static gran.app.adapter.external.Fixture.*;
import static org.junit.Assert.*;

import gran.TestServer;
import gran.exception.AccessDeniedException;
import gran.exception.GranException;
import gran.model.MailImport;

import org.junit.Test;

public class MailImportTest {

    @Test
    public void mailImportRules() throws Exception {
        String root = TestServer.rootSession();
        SecuredMailImportAdapterManager mm = am().getSecuredMailImportAdapterManager();
        String task = task(root, unique("Import"));
        // Search-in "1" is stored as Integer 1.
        String id = mm.createMailImport(root, task, "bug crash", "1", "1");
        MailImport mi = am().getFindAdapterManager().findMailImportById(id);
        assertEquals("bug crash", mi.getKeywords());
        assertEquals(new Integer(1), mi.getSearchIn());
        assertEquals(task, mi.getTask().getId());
        mm.updateMailImport(root, id, "error", "2", "2");
        mi = am().getFindAdapterManager().findMailImportById(id);
        assertEquals("error", mi.getKeywords());
        assertEquals(new Integer(2), mi.getSearchIn());
        assertEquals("2", mi.getCategory().getId());
        try {
            // "body" is not a number, so the update throws and the earlier keywords stay.
            mm.updateMailImport(root, id, "x", "body", "1");
            fail();
        } catch (GranException e) {
        }
        assertEquals("error", am().getFindAdapterManager().findMailImportById(id).getKeywords());

        String login = unique("m");
        // viewTask alone does not allow creating an import rule.
        String u = user(root, login, null, prstatus(new String[] { "viewTask" }));
        try {
            try {
                mm.createMailImport(logon(login), task, "x", "1", "1");
                fail();
            } catch (AccessDeniedException e) {
            }
        } finally {
            update(root, u, login, null, "1", false);
        }
        // the rule of the task is deleted
        mm.deleteMailImport(root, task);
        assertNull(am().getFindAdapterManager().findMailImportById(id));
    }
}
