/*
 * Marks the read-only view of one message. MessageCacheItem implements it for a message held in
 * the message cache; no code reads a message through this type, so it declares no methods.
 */
package gran.cache;

public interface MessageBean {
}
