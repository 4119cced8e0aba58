/*
 * Checks that Wiki turns text into HTML: rules, coloured quote levels, web, ftp and mail links,
 * nested lists, and #number task references built on the given site base.
 */
package gran.tools;

import static org.junit.Assert.*;

import gran.TestServer;

import org.junit.Test;

public class WikiTest {

    static String html(String text) throws Exception {
        // The second argument is the base under which #references are linked.
        return new Wiki(text, "http://site").toHTML();
    }

    @Test
    public void wikiTextBecomesHtml() throws Exception {
        TestServer.start();
        assertEquals("", html(null));
        assertEquals("a\n<hr>\nb", html("a\n---\nb"));
        assertTrue(html("&gt; quoted").startsWith("<span style=\"margin: 0px; padding: 0px; border: none; color: rgb(136, 68, 0);\">&gt; quoted"));
        assertTrue(html("&gt;&gt; twice").contains("color: rgb(0, 102, 0);"));
        assertEquals("go <a href=\"http://www.x.org\">www.x.org</a> now", html("go www.x.org now"));
        assertEquals("<a href=\"ftp://h/f\">ftp://h/f</a>", html("ftp://h/f"));
        assertEquals("mail <a href=\"mailto:ann@x.org\">ann@x.org</a>", html("mail ann@x.org"));
        // A mail address whose domain runs on into more letters is left as text.
        assertEquals("not ann@x.organisation", html("not ann@x.organisation"));
        // A leading space before # opens an ordered list nested in the previous item.
        assertEquals("<ul><li>a\n<ol><li>b\n</li></ol></li><li>c</li></ul>", html("* a\n # b\n* c"));
        assertEquals("see <a href=\"http://site/jsp/SwitchAction.jsp?QUICK_GO=1\">#1</a>.", html("see #1."));
        // Neither the # of an entity nor a number this large becomes a reference.
        assertEquals("&#39; and #999999999", html("&#39; and #999999999"));
        // A # inside an existing link is left untouched.
        assertEquals("<a href=\"http://h/#1\">x</a>", html("<a href=\"http://h/#1\">x</a>"));
    }
}
