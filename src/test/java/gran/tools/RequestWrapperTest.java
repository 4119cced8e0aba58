/*
 * Checks that RequestWrapper hands out request parameters HTML-escaped, applies defaults for
 * missing or blank values, and cuts values to a maximum length. The request is a dynamic proxy
 * that answers from a map of parameter arrays.
 */
package gran.tools;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.Test;

public class RequestWrapperTest {

    /** A request as the container hands it over: parameters from a map, UTF-8. */
    static ServletRequest request(final Map params) {
        // Only four request methods are answered; every other call returns null.
        return (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(), new Class[] { ServletRequest.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        // The first argument of any call is used as a map key; it is only used by
                        // the two parameter getters.
                        String[] v = a != null ? (String[]) params.get(a[0]) : null;
                        if (m.getName().equals("getParameter"))
                            return v != null ? v[0] : null;
                        if (m.getName().equals("getParameterValues"))
                            return v != null ? v.clone() : null;
                        if (m.getName().equals("getParameterNames"))
                            return Collections.enumeration(params.keySet());
                        return m.getName().equals("getCharacterEncoding") ? "UTF-8" : null;
                    }
                });
    }

    @Test
    public void parametersAreReadEscaped() throws Exception {
        Map p = new HashMap();
        p.put("name", new String[] { "<b>Tom & \"Jerry\"</b> ő" });
        p.put("blank", new String[] { "  " });
        p.put("many", new String[] { "a<", "b'" });
        StringBuffer longValue = new StringBuffer();
        for (int i = 0; i < 300; i++)
            longValue.append('x');
        // 300 x's plus "&" is 301 characters; escaping the "&" as "&amp;" adds 4, giving the 305
        // checked below.
        p.put("long", new String[] { longValue.toString() + "&" });
        RequestWrapper r = new RequestWrapper(request(p), "UTF-8");

        // <, >, & and " become entities while the non-ASCII letter passes through; decodeString
        // turns the entities back.
        assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt; ő", r.getParameter("name"));
        assertEquals("<b>Tom & \"Jerry\"</b> ő", BaseWrapper.decodeString(r.getParameter("name")));
        assertNull(r.getParameter("absent"));
        assertEquals("d", r.getParameter("absent", "d"));
        // A value of only spaces counts as missing, so the default is returned, and paramAvailable
        // is false for it.
        assertEquals("d", r.getParameter("blank", "d"));
        // getParameterAndFixLength cuts the escaped value to MAX_LENGTH, while getParameter keeps
        // all 305 characters.
        assertEquals(BaseWrapper.MAX_LENGTH, r.getParameterAndFixLength("long").length());
        assertEquals(305, r.getParameter("long").length());
        // An apostrophe is escaped as a numeric entity.
        assertArrayEquals(new String[] { "a&lt;", "b&#39;" }, r.getParameterValues("many"));
        assertNull(r.getParameterValues("absent"));
        assertNull(r.getParameterValues(null));
        assertArrayEquals(new String[] { "a&lt;", "b&#39;" }, (String[]) r.getParameterHash().get("many"));
        // The hash holds one entry for each of the four map keys.
        assertEquals(4, r.getParameterHash().size());
        assertTrue(r.paramAvailable("name"));
        assertFalse(r.paramAvailable("blank"));
        assertFalse(r.buttonClicked("absent"));
        assertEquals("UTF-8", r.getCharacterEncoding());
    }
}
