/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library (whose notification carries a type and a single key). It
 * is the message that JavaGroupsCommunicator sends to the other cluster members: the name of the
 * method that the receivers should run and its arguments. Everything in it must be Serializable,
 * since it is sent as a serialized object.
 */
package net.sf.swarmcache;

import java.io.Serializable;

public class CacheNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    private final String invokedMethod;

    private final Serializable[] parameters;

    /**
     * @param type kind of notification (the code always passes "REMOTE")
     * @param invokedMethod name that the receivers dispatch on
     * @param parameters arguments of that method, in order
     */
    public CacheNotification(String type, String invokedMethod, Serializable[] parameters) {
        this.type = type;
        this.invokedMethod = invokedMethod;
        this.parameters = parameters;
    }

    public String getInvokedMethod() {
        return invokedMethod;
    }

    public Serializable[] getParameters() {
        return parameters;
    }

    public String toString() {
        return type + ":" + invokedMethod + "(" + (parameters == null ? 0 : parameters.length) + " parameters)";
    }
}
