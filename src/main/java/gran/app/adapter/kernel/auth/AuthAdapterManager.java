package gran.app.adapter.kernel.auth;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.MD5;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * Stores and checks user passwords. Only the MD5 hash of a password is kept, in User.password.
 */
public class AuthAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.auth.AuthAdapterManager");

    public AuthAdapterManager() {
    }

    /**
     * Stores the hash of the new password for the user, in the database and in the given object.
     * @param u the user (may be detached or cached)
     * @param password the new password in plain text
     */
    public void changePassword(User u, String password) throws GranException {
        log.call("changePassword");
        if (u == null || password == null)
            throw new GranException("User and password are required");
        String hash = MD5.encode(password);
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                User stored = (User) sess.load(User.class, u.getId());
                stored.setPassword(hash);
                sess.flush();
                tr.commit();
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            u.setPassword(hash);
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * @param u the user as read from the database
     * @param password the password given at logon, in plain text
     * @return true when the password's hash equals the stored one
     */
    public boolean authorize(User u, String password) throws GranException {
        log.call("authorize");
        if (u == null || password == null || u.getPassword() == null)
            return false;
        return u.getPassword().equals(MD5.encode(password));
    }
}
