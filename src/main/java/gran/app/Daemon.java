package gran.app;

import gran.app.adapter.AdapterManager;
import gran.tools.Logger;

import java.util.Date;

/**
 * Daemon periodically runs service processing in the background.
 * The run interval can be set in hours and minutes.<br>
 */
public class Daemon extends Thread implements Runnable {

    private static Daemon ourInstance;
    private static transient Logger log = new Logger("gran.app.Daemon");
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;

    //lock used as monitor for the processing operation
    private Object processLock = new Object();

    private long runInterval = MINUTE;

    /**
     * Returns the hours part of the run interval.
     * @return Returns the interval in hours.
     * @see #setRunInterval
     */
    public int getHoursRunInterval() {
        return (int) (runInterval / HOUR);
    }

    /**
     * Returns the minutes part of the run interval.
     * @return Returns the interval in minutes.
     * @see #setRunInterval
     */
    public int getMinutesRunInterval() {
        return (int) ((runInterval - getHoursRunInterval() * HOUR) / MINUTE);
    }

    /**
     * Sets interval for daemon
     * @param minutes Minutes to set interval
     * @param hours Hours to set interval
     * @see #getHoursRunInterval
     * @see #getMinutesRunInterval
     */
    public void setRunInterval(int minutes, int hours) {
        this.runInterval = minutes * MINUTE + hours * HOUR;
    }

    private long lastRun = System.currentTimeMillis();

    /**
     * @return Returns date to last run.
     */
    public Date getLastRunDate() {
        return new Date(lastRun);
    }

    private boolean autoRun = true;

    /**
     * Checks whether an autostart is switched on.
     * @return Returns <code>true</code> if an autostart is enabled.
     * @see #setAutoRunEnabled
     */
    public boolean isAutoRunEnabled() {
        return autoRun;
    }

    /**
     * Sets an autostart enabled or disabled.
     * By default an autostart is enabled.
     * Daemon starts automatically on creation if autostart is enabled.
     * @param val If <code>true</code> autostart should be enabled.
     */
    public void setAutoRunEnabled(boolean val) {
        this.autoRun = val;
    }

    private volatile boolean atWork = false;

    /**
     * Check is daemon in work
     * @return <code>true</code> if daemon in work.
     */
    public boolean isAtWork() {
        return atWork;
    }

    /**
     * Returns a singleton instance.
     * @return Daemon
     */
    public static synchronized Daemon getInstance() {
        if (ourInstance == null) {
            ourInstance = new Daemon();
        }
        return ourInstance;
    }

    private Daemon() {
        setDaemon(true);
        if (isAutoRunEnabled()) {
            startup();
        }
    }

    /**
     * Starts daemon
     */
    public void startup() {
        atWork = true;
        start();
    }

    /**
     * Shutdowns daemon
     */
    public void shutdown() {
        atWork = false;
    }

    /**
     * Checks the time every minute and runs service processing when the interval has passed.
     */
    public void run() {
        log.debug("Starting Daemon");
        long minCnt = 0;
        while (isAtWork()) {
            long now = System.currentTimeMillis();
            long nextRun = lastRun + runInterval;
            if (now > nextRun) {
                synchronized (processLock) {
                    AdapterManager.getInstance().getServiceAdapterManager().process(minCnt);
                    lastRun = now;
                }
            }
            try {
                sleep(MINUTE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            minCnt++;
        }
    }

}
