package gran.cache;

import static org.junit.Assert.*;

import gran.TestServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;

import net.sf.swarmcache.JavaGroupsCommunicator;

import org.jgroups.JChannel;
import org.junit.Test;

/**
 * The cluster: SessionManager, ActionCacheManager and JavaGroupsCommunicator are
 * singletons and the communicator reads its port when it is made, so each node here is a class
 * loader of its own holding its own copy of those classes and of the swarmcache caches (the
 * rest of the program is shared),
 * as a second instance of the program would.
 */
public class ClusterTest {
    private static final String SM = "gran.app.session.SessionManager";
    private static final String ACM = "gran.cache.ActionCacheManager";
    private static final String SWARM = "net.sf.swarmcache.";
    private static final String JGC = SWARM + "JavaGroupsCommunicator";

    @Test
    public void twoNodesShareSessionsAndActionCacheInvalidation() throws Exception {
        TestServer.start();
        int pa = freePort(), pb = freePort(), pc = freePort();
        Node a = new Node(), b = new Node(), c = new Node();
        String[] keys = {"vallalio.cluster", "vallalio.cluster.port", "vallalio.cluster.members"};
        String[] old = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            old[i] = System.getProperty(keys[i]);
        try {
            System.setProperty("vallalio.cluster.members", "127.0.0.1[" + pa + "],127.0.0.1[" + pb + "]");
            a.start(pa, true);
            String early = (String) a.run(SM, "create", "1");
            // session:request from the node that starts, session:allSessions in reply
            b.start(pb, true);
            assertTrue(await(b, early));
            // session:addSession
            String later = (String) a.run(SM, "create", "1");
            assertTrue(await(b, later));
            // session:removeSession
            a.run(SM, "remove", later);
            for (int i = 0; i < 50 && b.run(SM, "getSessionContext", later) != null; i++)
                Thread.sleep(100);
            assertNull(b.run(SM, "getSessionContext", later));
            // invalidateAction: the other node drops its map and builds a new one
            Object actions = b.run(ACM, "getStoredActions", null);
            a.run(ACM, "invalidate", null);
            for (int i = 0; i < 100 && b.run(ACM, "getStoredActions", null) == actions; i++)
                Thread.sleep(100);
            assertNotSame(actions, b.run(ACM, "getStoredActions", null));
            // a clear of a cache made through CacheFactory is done on the cache of that name on the other node
            Object cacheA = a.cache("userCache"), cacheB = b.cache("userCache");
            call(cacheA, "put", "k", "a");
            call(cacheB, "put", "k", "b");
            call(cacheA, "clear", "k");
            for (int i = 0; i < 50 && call(cacheB, "get", "k") != null; i++)
                Thread.sleep(100);
            assertNull(call(cacheB, "get", "k"));

            // clustering off: no port opened, nothing sent
            c.start(pc, false);
            String alone = (String) c.run(SM, "create", "1");
            c.run(ACM, "invalidate", null);
            c.instance(JGC);
            new ServerSocket(pc, 1, InetAddress.getByName("127.0.0.1")).close();
            assertFalse(await(b, alone));
        } finally {
            for (int i = 0; i < keys.length; i++)
                if (old[i] == null)
                    System.clearProperty(keys[i]);
                else
                    System.setProperty(keys[i], old[i]);
            a.stop();
            b.stop();
        }
    }

    private static boolean await(Node node, String sessionId) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (node.run(SM, "getSessionContext", sessionId) != null)
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length)
                return m.invoke(target, args);
        throw new NoSuchMethodException(method);
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        s.close();
        return s.getLocalPort();
    }

    /** One node: its own copy of the session manager, the action cache and the communicator. */
    private static class Node extends URLClassLoader {
        Node() {
            super(new URL[] {JavaGroupsCommunicator.class.getProtectionDomain().getCodeSource().getLocation()},
                    ClusterTest.class.getClassLoader());
        }

        protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("gran.app.session.") && !name.startsWith(ACM) && !name.startsWith(JGC)
                    && !name.startsWith(SWARM + "ObjectCache") && !name.startsWith(SWARM + "CacheFactory"))
                return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        }

        /** Starts the node as TSLoader does, with clustering on or off and its own port. */
        void start(int port, boolean cluster) throws Exception {
            System.setProperty("vallalio.cluster", String.valueOf(cluster));
            System.setProperty("vallalio.cluster.port", String.valueOf(port));
            run(SM, "initializeCluster", null);
        }

        /** @return the node's singleton of the class */
        Object instance(String cls) throws Exception {
            return loadClass(cls).getMethod("getInstance").invoke(null);
        }

        /** @return a new cache made through the node's own CacheFactory */
        Object cache(String name) throws Exception {
            Object conf = loadClass(SWARM + "CacheConfigurationManager").getMethod("getConfig").invoke(null);
            Object factory = loadClass(SWARM + "CacheFactory").getConstructors()[0].newInstance(conf);
            return call(factory, "createCache", name);
        }

        /** Calls a method of the node's singleton of the class. */
        Object run(String cls, String method, String arg) throws Exception {
            Class c = loadClass(cls);
            return arg == null ? c.getMethod(method).invoke(instance(cls))
                    : c.getMethod(method, String.class).invoke(instance(cls), arg);
        }

        /** Leaves the cluster (the channel is otherwise closed when the JVM ends). */
        void stop() throws Exception {
            Field f = loadClass(JGC).getDeclaredField("channel");
            f.setAccessible(true);
            JChannel ch = (JChannel) f.get(instance(JGC));
            if (ch != null)
                ch.close();
        }
    }
}
