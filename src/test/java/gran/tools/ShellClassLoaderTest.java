/*
 * Checks that the shared ShellClassLoader loads a class only when its name matches an entry of its
 * import list, and that entries can be added and removed at run time. Both tests use the one
 * singleton, so the first ends with the default entries back in place.
 */
package gran.tools;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShellClassLoaderTest {

    static boolean loads(String name) {
        try {
            // A class counts as loaded when loadClass returns a class of that very name;
            // ClassNotFoundException counts as refused.
            return ShellClassLoader.getInstance().loadClass(name).getName().equals(name);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void onlyClassesStartingWithAnAllowedEntryLoad() {
        ShellClassLoader l = (ShellClassLoader) ShellClassLoader.getInstance();
        String[] allowed = { "java.lang.String", "java.lang.Integer", "java.util.ArrayList", "java.util.concurrent.atomic.AtomicLong",
                "java.sql.Timestamp", "gran.secured.SecuredTaskBean" };
        for (int i = 0; i < allowed.length; i++)
            assertTrue(allowed[i], loads(allowed[i]));
        String[] refused = { "java.lang.Runtime", "java.lang.System", "java.io.File", "java.sql.DriverManager", "gran.app.Config" };
        for (int i = 0; i < refused.length; i++)
            assertFalse(refused[i], loads(refused[i]));
        // An entry ending in a dot admits a whole package.
        l.addImport("java.io.");
        assertTrue(loads("java.io.File"));
        l.removeImport("java.io.");
        assertFalse(loads("java.io.File"));
        l.addImport("java.io.File");
        l.addImport("java.io.Reader");
        // removeAllImport drops every entry starting with the prefix, here both single class
        // entries.
        l.removeAllImport("java.io.");
        assertFalse(loads("java.io.File") || loads("java.io.Reader"));
        // Default entries outside the removed prefix stay.
        assertTrue(loads("java.util.ArrayList"));
    }

    @Test
    public void anEntryNamingAClassAdmitsNoOtherClassStartingWithIt() {
        // The entry admitting java.lang.Class must not admit java.lang.ClassLoader, while a
        // $-nested class name such as Character$UnicodeBlock does load.
        assertFalse(loads("java.lang.ClassLoader"));
        assertTrue(loads("java.lang.Class") && loads("java.lang.Character$UnicodeBlock"));
    }
}
