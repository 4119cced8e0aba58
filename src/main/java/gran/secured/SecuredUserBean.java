/*
 * Wraps a cached user as a view filtered by one session's permissions. The id and the name are
 * always kept, since task handlers, submitters and message authors are shown by name to every
 * session that sees the task. The other fields are copied only when the user is on sight of the
 * session (in its user chain, above or below), and the phone, SMS address, company and last visit
 * each need their own view action. The manager is kept as an id and looked up on demand.
 */
package gran.secured;

import com.vallalio.soap.bean.UserBean;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.cache.Action;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.BaseWrapper;
import gran.tools.formatter.DateFormatter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class SecuredUserBean extends Secured implements Comparable {

    private String id;
    private String login;
    private String name;
    private String email;
    private String tel;
    private String smsmail;
    private String company;
    private String locale;
    private String timezone;
    private String prstatusId;
    private String managerId;
    private String emailTypeId;
    private String defaultProjectId;
    private Timestamp expireDate;
    private Timestamp lastVisited;
    private Integer active;
    private boolean onSight = false;

    /**
     * Reads the user from UserCacheManager. An unknown id raises a GranException.
     */
    public SecuredUserBean(String userId, SessionContext sec) throws GranException {
        sc = sec;
        UserCacheItem uci = UserCacheManager.getInstance().find(userId);
        if (uci == null || uci.getUser() == null)
            throw new GranException("User not found: " + userId);
        User u = uci.getUser();
        id = u.getId();
        name = u.getName();
        if (onSight = sc.userOnSight(id)) {
            login = u.getLogin();
            email = u.getEmail();
            locale = u.getLocale();
            timezone = u.getTimezone();
            active = u.getActive();
            expireDate = u.getExpireDate();
            prstatusId = u.getPrstatus() != null ? u.getPrstatus().getId() : null;
            managerId = u.getManager() != null ? u.getManager().getId() : null;
            emailTypeId = u.getEmailType() != null ? u.getEmailType().getId() : null;
            defaultProjectId = u.getDefaultProject() != null ? u.getDefaultProject().getId() : null;
            if (sc.canAction(Action.viewUserPhone)) tel = u.getTel();
            if (sc.canAction(Action.viewUserSMS)) smsmail = u.getSmsmail();
            if (sc.canAction(Action.viewUserCompany)) company = u.getCompany();
            if (sc.canAction(Action.viewUserLastvisited)) lastVisited = u.getLastVisited();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Null when the user never logged in, or when the session may not see the last visit.
     */
    public Timestamp getLastVisited() {
        return lastVisited;
    }

    /**
     * Null at the top of the tree and when the user is not on sight of the session.
     */
    public SecuredUserBean getManager() throws GranException {
        return AdapterManager.getInstance().getSecuredFindAdapterManager().findUserById(sc.getId(), managerId);
    }

    /**
     * The direct subordinates, each wrapped for this session; an empty list when there are none
     * or the user is not on sight.
     */
    public ArrayList getChildren() throws GranException {
        ArrayList l = new ArrayList();
        if (onSight) {
            ArrayList children = UserCacheManager.getInstance().find(id).getChildren();
            if (children != null)
                for (Iterator it = children.iterator(); it.hasNext();)
                    l.add(new SecuredUserBean(((User) it.next()).getId(), sc));
        }
        return l;
    }

    /**
     * Formats and parses dates in this user's time zone and locale.
     */
    public DateFormatter getDateFormatter() {
        return new DateFormatter(timezone, locale);
    }

    /**
     * The session may change users in its own subtree.
     */
    public boolean canUpdate() throws GranException {
        return sc.allowedByUser(id);
    }

    public int compareTo(Object o) {
        SecuredUserBean u = (SecuredUserBean) o;
        return compare(id, name, u.getId(), u.getName());
    }

    /**
     * Text fields pass through BaseWrapper.decodeString; missing or hidden dates become -1.
     */
    public UserBean getSOAP() {
        UserBean bean = new UserBean();
        bean.setActive(active);
        bean.setCompany(BaseWrapper.decodeString(company));
        bean.setDefaultProjectId(defaultProjectId);
        bean.setEmail(BaseWrapper.decodeString(email));
        bean.setEmailTypeId(emailTypeId);
        bean.setExpireDate(toMillis(expireDate));
        bean.setId(id);
        bean.setLastVisited(toMillis(lastVisited));
        bean.setLocale(locale);
        bean.setLogin(BaseWrapper.decodeString(login));
        bean.setManagerId(managerId);
        bean.setName(BaseWrapper.decodeString(name));
        bean.setPrstatusId(prstatusId);
        bean.setSmsmail(BaseWrapper.decodeString(smsmail));
        bean.setTel(BaseWrapper.decodeString(tel));
        bean.setTimezone(timezone);
        return bean;
    }
}
