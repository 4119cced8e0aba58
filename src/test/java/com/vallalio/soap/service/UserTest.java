/*
 * Drives the User SOAP service end to end over HTTP through TestServer, logging on as root and
 * creating users whose logins carry System.nanoTime() so runs never collide. call builds a fresh
 * Axis call for each operation, fault turns an expected refusal into its fault text, and ids, user
 * and update shorten the common checks. The tests cover the normal use of the service, the
 * refusals (bad logons, unknown sessions, users outside the session's tree, duplicates, limits),
 * empty answers and a user left without a manager.
 */
package com.vallalio.soap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallalio.soap.bean.EmailTypeBean;
import com.vallalio.soap.bean.UserBean;
import com.vallalio.soap.bean.UserSliderBean;

import gran.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.Test;

/** The SOAP service /services/User called over HTTP with Axis's own client. */
public class UserTest {

    /**
     * A new Service and Call per invocation, so no state is carried between calls; the operation
     * is named in the namespace "User".
     */
    private static Object call(String op, Object... args) throws Exception {
        Call c = (Call) new Service().createCall();
        c.setTargetEndpointAddress(TestServer.url("/services/User"));
        c.setOperationName(new QName("User", op));
        Class[] beans = { UserBean.class, EmailTypeBean.class, UserSliderBean.class };
        for (int i = 0; i < beans.length; i++) {
            // Each bean is mapped both ways under one QName made of the class's simple name, e.g.
            // {urn:com.vallalio.soap.bean}UserBean, so Axis can write and read bean arrays in
            // answers.
            QName q = new QName("urn:com.vallalio.soap.bean", beans[i].getSimpleName());
            c.registerTypeMapping(beans[i], q, new BeanSerializerFactory(beans[i], q), new BeanDeserializerFactory(beans[i], q));
        }
        return c.invoke(args);
    }

    /** @return the fault string of a call that must fail */
    private static String fault(String op, Object... args) throws Exception {
        // A refusal comes back as an AxisFault whose fault string names the server exception,
        // which callers match with contains.
        try {
            call(op, args);
        } catch (AxisFault f) {
            return f.getFaultString();
        }
        // fail throws, so the null below is only reached by the compiler.
        fail(op + " was not refused");
        return null;
    }

    /**
     * Keeps null entries as null so positions in the answer stay comparable; a non-array answer
     * fails on the cast.
     */
    private static List ids(Object users) {
        List l = new ArrayList();
        UserBean[] a = (UserBean[]) users;
        for (int i = 0; i < a.length; i++)
            l.add(a[i] == null ? null : a[i].getId());
        return l;
    }

    private static UserBean user(String sid, String id) throws Exception {
        // The first entry of getUserAndChildrenList is the user asked for, as the check further
        // down shows (id before its child).
        return ((UserBean[]) call("getUserAndChildrenList", sid, id))[0];
    }

    private static void update(String sid, String id, String name) throws Exception {
        call("updateUser", sid, id, "x", name, "555", id + "@example.org", "sms@example.org", "1", "1", "GMT", "en",
                "Firm", "1", "1", "", "", Boolean.TRUE);
    }

    @Test
    public void everyMethodAnswersARealCall() throws Exception {
        String sid = (String) call("authenticate", "root", "root");
        assertEquals("1", call("getUserId", sid));
        // The nanoTime suffix keeps the login unique so createUser does not raise
        // DuplicateUserLoginException on a rerun.
        String login = "soap" + System.nanoTime();
        String id = (String) call("createUser", sid, "1", login, "Soap user", "1");
        // A name with < and > checks the round trip: getSOAP passes the name through
        // BaseWrapper.decodeString, so the answer must equal the text sent.
        update(sid, id, "Soap <name>");
        UserBean u = user(sid, id);
        assertEquals(login, u.getLogin());
        assertEquals("Soap <name>", u.getName());
        assertEquals("555", u.getTel());
        assertEquals("Firm", u.getCompany());
        assertEquals("1", u.getDefaultProjectId());
        call("changePassword", sid, id, "secret", "secret");
        // Logging on with the new password must open a session of the new user.
        assertEquals(id, call("getUserId", call("authenticate", login, "secret")));

        assertEquals(Boolean.TRUE, call("viewUserAllowed", sid, id));
        List managers = ids(call("getPossibleManagerList", sid, id, "1"));
        // Root is offered as a manager, the user itself never.
        assertTrue(managers.contains("1") && !managers.contains(id));
        assertEquals(Arrays.asList(id), ids(call("getUserChain", sid, id)));
        assertEquals(Boolean.TRUE, call("hasChildren", sid, "1"));
        assertEquals(Boolean.FALSE, call("hasChildren", sid, id));
        EmailTypeBean[] types = (EmailTypeBean[]) call("getEmailTypeList", sid);
        boolean seeded = false;
        for (int i = 0; i < types.length; i++)
            seeded |= "1".equals(types[i].getId());
        assertTrue(seeded);
        assertEquals(id, call("findUserIdByEmailNameProject", sid, id + "@example.org", "Soap <name>", "1"));
        assertEquals(Boolean.TRUE, call("getActive", sid, id));
        assertTrue((Long) call("getExpireDate", sid, id) > System.currentTimeMillis());

        // one user allowed below: a child fills the place, a second child is refused
        call("setMaximumChildrenAllowed", sid, id, Integer.valueOf(1));
        // With a limit of one, the free places go from 1 to 0 once a child exists, and the next
        // child is refused.
        assertEquals(1, call("getAllowableUserQty", sid, id));
        String child = (String) call("createUser", sid, id, login + "c", "Child", "1");
        assertEquals(0, call("getAllowableUserQty", sid, id));
        assertTrue(fault("createUser", sid, id, login + "d", "Child", "1").contains("UsersLimitExceedException"));
        // Page 0 of getUserList lists only the users below id, with 50 per page.
        UserSliderBean page = (UserSliderBean) call("getUserList", sid, id, Integer.valueOf(0));
        assertEquals(50, page.getPageSize());
        assertEquals(Arrays.asList(child), ids(page.getUsers()));
        assertEquals(Arrays.asList(id, child), ids(call("getUserAndChildrenList", sid, id)));

        // The child is deleted before its manager.
        call("deleteUser", sid, child);
        call("deleteUser", sid, id);
        // A deleted user can no longer log on.
        assertTrue(fault("authenticate", login, "secret").contains("AuthException"));
    }

    @Test
    public void refusesBadLogonsUnknownSessionsOutsidersDuplicatesAndUsersBeyondTheLicence() throws Exception {
        assertTrue(fault("authenticate", "root", "wrong").contains("AuthException"));
        assertTrue(fault("authenticate", "nobody" + System.nanoTime(), "root").contains("AuthException"));
        // An unknown session id is refused as a bad parameter, not as a failed logon.
        assertTrue(fault("hasChildren", "SESSION:unknown", "1").contains("InvalidParameterException"));
        assertTrue(fault("findUserIdByEmailNameProject", "SESSION:unknown", "root@localhost", "Administrator", "1")
                .contains("InvalidParameterException"));

        String sid = (String) call("authenticate", "root", "root");
        String n = "rule" + System.nanoTime();
        String a = (String) call("createUser", sid, "1", n + "a", "A", "1");
        String b = (String) call("createUser", sid, "1", n + "b", "B", "1");
        assertTrue(fault("createUser", sid, "1", n + "a", "Again", "1").contains("DuplicateUserLoginException"));
        // A password and a differing confirmation are refused.
        assertTrue(fault("changePassword", sid, a, "pa", "other").contains("BadPasswordException"));
        call("changePassword", sid, a, "pa", "pa");
        String sa = (String) call("authenticate", n + "a", "pa");

        // b and root are outside a's tree: a sees b's name only and can't change or delete them
        assertEquals(Boolean.FALSE, call("viewUserAllowed", sa, b));
        // SecuredUserBean copies the login only for users on sight of the session, so a sees b
        // with a null login.
        assertNull(user(sa, b).getLogin());
        assertTrue(fault("deleteUser", sa, "1").contains("AccessDeniedException"));
        assertTrue(fault("changePassword", sa, b, "pb", "pb").contains("AccessDeniedException"));
        // Creating under a user outside the session's tree answers null instead of a fault.
        assertNull(call("createUser", sa, b, n + "c", "C", "1"));
        // The update by a raises no fault, yet root still reads the name "B".
        update(sa, b, "Renamed");
        assertEquals("B", user(sid, b).getName());

        // the licence allows 10 active users: fill the places that are left, then one more is refused
        List made = new ArrayList();
        UserBean[] all = (UserBean[]) call("getUserAndChildrenList", sid, "1");
        int active = 0;
        for (int i = 0; i < all.length; i++)
            if (Boolean.TRUE.equals(call("getActive", sid, all[i].getId())))
                active++;
        // Fills the places up to 10 active users; with 4 active, i runs from 4 to 9 and six users
        // are made.
        for (int i = active; i < 10; i++)
            made.add(call("createUser", sid, "1", n + "u" + i, "U", "1"));
        assertTrue(fault("createUser", sid, "1", n + "x", "X", "1").contains("UsersLimitExceedException"));
        // Root can still log on while the limit is reached.
        assertTrue(call("authenticate", "root", "root") != null);
        // a and b join the list so the loop below removes every user this test made.
        made.add(a);
        made.add(b);
        for (int i = 0; i < made.size(); i++)
            call("deleteUser", sid, made.get(i));
    }

    @Test
    public void emptyListsComeBackEmptyAndAChainOutsideTheSessionsTreeAsNull() throws Exception {
        String sid = (String) call("authenticate", "root", "root");
        // Root has no possible manager: the answer is an empty array, not null.
        assertEquals(0, ((UserBean[]) call("getPossibleManagerList", sid, "1", "1")).length);
        String id = (String) call("createUser", sid, "1", "empty" + System.nanoTime(), "Empty", "1");
        assertEquals(0, ((UserSliderBean) call("getUserList", sid, id, Integer.valueOf(0))).getUsers().length);
        call("deleteUser", sid, id);
        // Root's chain lies outside the session's tree and comes back null.
        assertNull(call("getUserChain", sid, "1"));
    }

    @Test
    public void anEmptyManagerMakesTheUserTopLevel() throws Exception {
        String sid = (String) call("authenticate", "root", "root");
        String login = "top" + System.nanoTime();
        String id = (String) call("createUser", sid, "1", login, "Top", "1");
        // The update leaves the other fields empty or null and clears the manager, after which the
        // user no longer appears under root.
        call("updateUser", sid, id, login, "Top", "", "", "", "1", "", "GMT", "en", "", "1", null, "", "", Boolean.FALSE);
        assertFalse(ids(call("getUserAndChildrenList", sid, "1")).contains(id));
    }
}
