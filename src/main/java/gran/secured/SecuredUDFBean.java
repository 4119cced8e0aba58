/*
 * Base of the session-scoped views of a UDF definition. A subclass sets udfId, udfSourceId and sc
 * and, when its owner is visible to the session, calls init, which copies the definition; a
 * definition the session may not see keeps only its udfId.
 */
package gran.secured;

import gran.model.Udf;

public abstract class SecuredUDFBean extends Secured {

    protected String udfId;
    protected String udfSourceId;
    protected String caption;
    protected Integer order;
    protected String def;
    protected Integer required;
    protected Integer type;
    protected Integer visible;
    protected Integer mail;
    protected String scriptId;

    protected SecuredUDFBean() {
    }

    /**
     * Copies the definition fields of the Udf; the script is kept as its id.
     */
    protected void init(Udf u) {
        caption = u.getCaption();
        order = u.getOrder();
        def = u.getDef();
        required = u.getRequired();
        type = u.getType();
        visible = u.getVisible();
        mail = u.getMail();
        scriptId = u.getScript() != null ? u.getScript().getId() : null;
    }

    public String getId() {
        return udfId;
    }

    public String getUdfSourceId() {
        return udfSourceId;
    }

    public String getCaption() {
        return caption;
    }

    public Integer getOrder() {
        return order;
    }

    public String getDef() {
        return def;
    }

    public Integer getRequired() {
        return required;
    }

    public Integer getType() {
        return type;
    }

    public Integer getVisible() {
        return visible;
    }

    public Integer getMail() {
        return mail;
    }

    public String getScriptId() {
        return scriptId;
    }
}
