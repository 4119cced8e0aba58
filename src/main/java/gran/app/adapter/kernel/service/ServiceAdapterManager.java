package gran.app.adapter.kernel.service;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.model.Subscriber;
import gran.tools.Logger;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * The periodic work that the Daemon runs: mailing of subscriptions. A subscription (Subscriber)
 * is due when its next run time has come and the current time lies within its start and stop
 * dates (each may be absent). It is then sent to its user as a filter mail for its task, and its
 * next run is moved on by its interval in minutes; a subscription without a positive interval is
 * sent once. Failures are logged and never leave this class, so the Daemon keeps running.
 */
public class ServiceAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.service.ServiceAdapterManager");

    private static final long MINUTE = 60 * 1000L;

    public ServiceAdapterManager() {
    }

    /**
     * Runs the periodic services once.
     * @param minuteCounter minutes since the Daemon started
     */
    public void process(long minuteCounter) {
        log.call("process");
        log.debug("Service run at minute " + minuteCounter);
        try {
            if (Config.getInstance().isSendMail())
                sendSubscriptions();
        } catch (Exception e) {
            log.error("Subscriptions could not be processed", e);
        }
    }

    private void sendSubscriptions() throws Exception {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List due;
        Session sess = Config.getInstance().getSessionFactory().openSession();
        try {
            due = sess.createQuery("from s in class gran.model.Subscriber where s.nextrun is not null and s.nextrun<=:now"
                    + " and (s.startdate is null or s.startdate<=:now) and (s.stopdate is null or s.stopdate>=:now)")
                    .setTimestamp("now", now).list();
        } finally {
            sess.close();
        }
        for (Iterator it = due.iterator(); it.hasNext();) {
            Subscriber s = (Subscriber) it.next();
            try {
                send(s);
            } catch (Exception e) {
                log.error("Subscription " + s.getId() + " could not be sent", e);
            }
            try {
                moveNextRun(s, now);
            } catch (Exception e) {
                log.error("Next run of subscription " + s.getId() + " could not be stored", e);
            }
        }
    }

    /**
     * Mails the subscription's filter for its task to its user, if the user is active.
     */
    private void send(Subscriber s) throws Exception {
        String userId = s.getUser().getId();
        if (!AdapterManager.getInstance().getUserAdapterManager().getActive(userId))
            return;
        String locale = s.getUser().getLocale();
        String filterInfo = I18n.getString(locale, "HTMLFilterNotifyAdapter.java.FMESSAGE1")
                + " '" + s.getFilter().getName() + "' "
                + I18n.getString(locale, "HTMLFilterNotifyAdapter.java.FMESSAGE2")
                + " '" + s.getTask().getName() + "'";
        AdapterManager.getInstance().getFilterNotifyAdapterManager().sendMsg(filterInfo, s.getFilter().getId(), null, userId,
                s.getTask().getId());
    }

    /**
     * Stores the next run after now: the old one plus as many intervals as needed, or none
     * without a positive interval.
     */
    private void moveNextRun(Subscriber s, Timestamp now) throws Exception {
        Timestamp next = null;
        if (s.getInterval() != null && s.getInterval().intValue() > 0) {
            long step = s.getInterval().intValue() * MINUTE;
            long time = s.getNextrun().getTime();
            time += ((now.getTime() - time) / step + 1) * step;
            next = new Timestamp(time);
        }
        Session sess = Config.getInstance().getSessionFactory().openSession();
        Transaction tr = sess.beginTransaction();
        try {
            Subscriber stored = (Subscriber) sess.load(Subscriber.class, s.getId());
            stored.setNextrun(next);
            sess.flush();
            tr.commit();
        } catch (Exception e) {
            tr.rollback();
            throw e;
        } finally {
            sess.close();
        }
    }
}
