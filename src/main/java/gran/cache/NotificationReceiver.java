/*
 * Implemented by the parts of the program that react to notifications sent by other cluster
 * members. Each implementation is registered with JavaGroupsCommunicator at start and dispatches
 * on the notification's invoked method name, ignoring names that are not its own.
 */
package gran.cache;

import gran.exception.GranException;

import net.sf.swarmcache.CacheNotification;

public interface NotificationReceiver {

    /**
     * Handles one notification received from another member. It must not send the same
     * notification again, or the members would pass it back and forth.
     */
    void receive(CacheNotification notification) throws GranException;
}
