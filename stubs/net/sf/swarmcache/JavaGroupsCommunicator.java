/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library (which has no getInstance and no public send). It carries
 * CacheNotification objects between the members of a cluster.
 *
 * When Config.isCluster() is off, nothing is opened and send does nothing. When it is on, the
 * first getInstance joins the cluster through JGroups over TCP bound to 127.0.0.1 on the port
 * named by the setting vallalio.cluster.port; the other members are found by TCPPING from the
 * setting vallalio.cluster.members (for example 127.0.0.1[7800],127.0.0.1[7801]). send hands a
 * notification to every other member, not to this one. A clear of an ObjectCache received from
 * another member is done on this member's cache of the same name; each other notification is
 * passed to every registered gran.cache.NotificationReceiver in the order of registration.
 */
package net.sf.swarmcache;

import gran.app.Config;
import gran.cache.NotificationReceiver;
import gran.tools.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jgroups.BytesMessage;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.Protocol;

public class JavaGroupsCommunicator {
    private static transient Logger log = new Logger("net.sf.swarmcache.JavaGroupsCommunicator");

    /**
     * Name of the JGroups cluster that every member joins.
     */
    private static final String CLUSTER_NAME = "vallalio";

    private static final String BIND_ADDRESS = "127.0.0.1";

    private static final int DEFAULT_PORT = 7800;

    private static JavaGroupsCommunicator instance;

    /**
     * Registered receivers. The list is replaced, never changed in place, so delivery can walk it
     * without a lock while another thread registers.
     */
    private volatile List receivers = new ArrayList();

    /**
     * Null when clustering is off or the channel could not be opened.
     */
    private JChannel channel;

    public static synchronized JavaGroupsCommunicator getInstance() {
        if (instance == null) instance = new JavaGroupsCommunicator();
        return instance;
    }

    private JavaGroupsCommunicator() {
        if (Config.getInstance().isCluster()) connect();
    }

    /**
     * Builds the protocol stack in code, bottom (transport) first, and joins the cluster. A failure
     * is logged and leaves the channel closed, so the program keeps working as a single node.
     */
    private void connect() {
        JChannel ch = null;
        try {
            int port = DEFAULT_PORT;
            String portSetting = System.getProperty("vallalio.cluster.port");
            if (portSetting != null && portSetting.trim().length() > 0) port = Integer.parseInt(portSetting.trim());

            TCP tcp = new TCP();
            tcp.setBindAddress(InetAddress.getByName(BIND_ADDRESS));
            tcp.setBindPort(port);
            // Only the named port: a second program on the same port must fail, not drift to the
            // next free port where the other members would not look for it.
            tcp.setPortRange(0);

            TCPPING ping = new TCPPING();
            ping.setInitialHosts(parseMembers(System.getProperty("vallalio.cluster.members")));
            ping.setPortRange(0);

            NAKACK2 nakack = new NAKACK2();
            nakack.useMcastXmit(false);

            GMS gms = new GMS();
            gms.setJoinTimeout(2000);
            gms.printLocalAddress(false);

            ch = new JChannel(new Protocol[] {tcp, ping, new MERGE3(), new FD_ALL3(), new VERIFY_SUSPECT(),
                nakack, new UNICAST3(), new STABLE(), gms, new FRAG2()});
            ch.setDiscardOwnMessages(true);
            ch.setReceiver(new Receiver() {
                public void receive(Message msg) {
                    deliver(msg);
                }

                public void viewAccepted(View view) {
                    log.info("Cluster members: " + view);
                }
            });
            ch.connect(CLUSTER_NAME);
            channel = ch;
            final JChannel opened = ch;
            // Leaving on shutdown lets the other members drop this one at once instead of waiting
            // for failure detection.
            Runtime.getRuntime().addShutdownHook(new Thread("cluster-close") {
                public void run() {
                    opened.close();
                }
            });
            log.info("Joined cluster " + CLUSTER_NAME + " as " + ch.getAddress() + " on " + BIND_ADDRESS + ":" + port);
        } catch (Exception e) {
            log.error("Cannot join the cluster; running as a single node", e);
            if (ch != null) ch.close();
        }
    }

    /**
     * Reads "host[port],host[port],..." into socket addresses; entries without a port use the
     * default port.
     */
    private static List parseMembers(String members) throws IOException {
        List ret = new ArrayList();
        if (members == null) return ret;
        for (StringTokenizer st = new StringTokenizer(members, ","); st.hasMoreTokens();) {
            String member = st.nextToken().trim();
            if (member.length() == 0) continue;
            int open = member.indexOf('[');
            String host = open < 0 ? member : member.substring(0, open).trim();
            int port = DEFAULT_PORT;
            if (open >= 0) {
                int close = member.indexOf(']', open);
                if (close < 0) throw new IOException("Bad cluster member " + member);
                port = Integer.parseInt(member.substring(open + 1, close).trim());
            }
            ret.add(new InetSocketAddress(InetAddress.getByName(host), port));
        }
        return ret;
    }

    /**
     * Adds a receiver for the notifications that other members send; adding the same receiver
     * again has no effect.
     */
    public synchronized void register(NotificationReceiver receiver) {
        if (receivers.contains(receiver)) return;
        List copy = new ArrayList(receivers);
        copy.add(receiver);
        receivers = copy;
    }

    /**
     * Sends the notification to every other member. Does nothing when no channel is open. A
     * failure is logged and not thrown, as the callers (a login, an invalidation) must go on.
     */
    public void send(CacheNotification notification) {
        JChannel ch = channel;
        if (ch == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(notification);
            out.close();
            ch.send(new BytesMessage(null, bytes.toByteArray()));
        } catch (Exception e) {
            log.error("Cannot send " + notification, e);
        }
    }

    /**
     * Reads the notification out of a received message and passes it to each receiver. A failing
     * receiver is logged and does not keep the others from getting it.
     */
    private void deliver(Message msg) {
        CacheNotification notification;
        try {
            ObjectInputStream in = new LoaderObjectInputStream(
                new ByteArrayInputStream(msg.getArray(), msg.getOffset(), msg.getLength()));
            try {
                notification = (CacheNotification)in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            log.error("Cannot read a notification from " + msg.getSrc(), e);
            return;
        }
        if (ObjectCache.received(notification)) return;
        List current = receivers;
        for (int i = 0; i < current.size(); i++) {
            try {
                ((NotificationReceiver)current.get(i)).receive(notification);
            } catch (Exception e) {
                log.error("Receiver failed on " + notification, e);
            }
        }
    }

    /**
     * Resolves classes through the loader that loaded this class, which in a web application is
     * the one that sees the application's classes; the JGroups threads may have another context
     * loader.
     */
    private static class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, JavaGroupsCommunicator.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
