/*
 * Tests the secured script manager: creating, copying, renaming and reformulating scripts, and
 * that a copy's formula is kept apart from its source. It then checks a user whose prstatus has
 * only createScript, editScript and deleteScript: the user can see root's scripts and edit their
 * own, but cannot copy or change root's. formula and ids read results back through the finder, the
 * long-text store and the available list.
 */
package gran.app.adapter.external.script;

import static gran.app.adapter.external.Fixture.*;
import static org.junit.Assert.*;

import gran.TestServer;
import gran.exception.AccessDeniedException;
import gran.model.Script;
import gran.secured.SecuredScriptBean;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Test;

public class ScriptTest {

    /**
     * A script's formula is kept as a long text and read by that text's id.
     */
    static String formula(String id) throws Exception {
        Script s = am().getFindAdapterManager().findScriptById(id);
        return am().getLongtextAdapterManager().getLongtext(s.getFormula().getId());
    }

    static ArrayList ids(String sid, String userId) throws Exception {
        ArrayList ids = new ArrayList();
        for (Iterator it = am().getSecuredScriptAdapterManager().getAvailableScriptList(sid, userId).iterator(); it.hasNext();)
            ids.add(((SecuredScriptBean) it.next()).getId());
        return ids;
    }

    @Test
    public void scriptsAndTheirRights() throws Exception {
        String root = TestServer.rootSession();
        SecuredScriptAdapterManager sm = am().getSecuredScriptAdapterManager();
        String name = unique("Sum");
        String type = unique("t");
        String id = sm.createScript(root, name, "adds", type, "a + b");
        assertEquals("a + b", formula(id));
        // The copy gets " copy" appended to its name and the same formula.
        String copy = sm.copyScript(root, id);
        assertEquals(name + " copy", am().getFindAdapterManager().findScriptById(copy).getName());
        assertEquals("a + b", formula(copy));
        sm.updateScript(root, copy, name + "2", "adds too");
        sm.updateScriptFormula(root, copy, "a - b");
        assertEquals(name + "2", am().getFindAdapterManager().findScriptById(copy).getName());
        assertEquals("a - b", formula(copy));
        // Changing the copy's formula left the source at "a + b", so each copy has its own formula
        // text.
        assertEquals("a + b", formula(id));
        assertTrue(sm.getScriptTypeList(root).contains(type));
        assertTrue(ids(root, "1").containsAll(java.util.Arrays.asList(new String[] { id, copy })));
        sm.deleteScript(root, copy);
        assertNull(am().getFindAdapterManager().findScriptById(copy));

        // u may only make and change scripts; root's script is not his to change or delete
        String login = unique("sc");
        // The prstatus has no copyScript right.
        String u = user(root, login, null, prstatus(new String[] { "createScript", "editScript", "deleteScript" }));
        try {
            String s = logon(login);
            String own = sm.createScript(s, "own", "", type, "1");
            // Root's script is in the list of scripts available to u.
            assertTrue(ids(s, u).contains(id));
            try {
                // Without copyScript, u cannot copy even his own script.
                sm.copyScript(s, own);
                fail();
            } catch (AccessDeniedException e) {
            }
            String[] denied = { "update", "formula", "delete" };
            // The index picks the call: a rename, a formula change, then a delete, each expected
            // to throw AccessDeniedException.
            for (int i = 0; i < denied.length; i++) {
                try {
                    if (i == 0)
                        sm.updateScript(s, id, "x", "");
                    else if (i == 1)
                        sm.updateScriptFormula(s, id, "x");
                    else
                        sm.deleteScript(s, id);
                    fail(denied[i]);
                } catch (AccessDeniedException e) {
                }
            }
            sm.updateScriptFormula(s, own, "2");
            assertEquals("2", formula(own));
            // Root deletes u's script, and root's own script is expected to remain.
            sm.deleteScript(root, own);
            assertNotNull(am().getFindAdapterManager().findScriptById(id));
        } finally {
            update(root, u, login, null, "1", false);
        }
    }
}
