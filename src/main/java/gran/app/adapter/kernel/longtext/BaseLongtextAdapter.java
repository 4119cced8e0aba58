/*
 * Stores text of any length in the Longtext table by splitting it into ordered chunks and rebuilds
 * it on read. createLongtextImpl saves a head chunk under a generated key plus follow-up chunks
 * referencing that head; getLongtextImpl loads the head and appends the others sorted by their
 * order field; removeLongtextImpl deletes the row with the given id. Each call opens its own
 * session and transaction, rolls back on failure and closes the session in finally. The ret
 * argument passed in by LongtextAdapterManager is not used here.
 */
package gran.app.adapter.kernel.longtext;

import gran.app.Config;
import gran.app.adapter.kernel.LongtextAdapter;
import gran.exception.GranException;
import gran.model.Longtext;
import gran.tools.Logger;

import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 *
 * This class stores longtext information into database
 */
public class BaseLongtextAdapter implements LongtextAdapter {


        private static transient Logger log= new Logger("gran.app.adapter.kernel.longtext.BaseLongtextAdapter");

        public BaseLongtextAdapter() {
        }

        public boolean init() {
            return true;
        }

        public String getDescription() {
            return "Base Longtext Kernel Adapter";
        }

        public String createLongtextImpl(String longText,String ret) throws GranException {
            log.call("createLongtextImpl");
            // The head chunk's id is the key returned to the caller; each later chunk gets its own
            // generated id.
            String masterkey=(String)new UUIDHexGenerator().generate(null,null);
            try {
                Session sess=Config.getInstance().getSessionFactory().openSession();
                try {
                    Transaction trans=sess.beginTransaction();
                    try {
                        // text is stored in chunks of 2000 characters referencing the first chunk
                        int size=longText.length()/2000;
                        // For 4500 characters size is 2: the head holds characters 0-1999 at order
                        // 0, the loop saves 2000-3999 at order 1, and the last chunk holds
                        // 4000-4499 at order 2; a length that is an exact multiple of 2000 gives
                        // an empty last chunk.
                        if (size>=1) {
                            Longtext first=new Longtext(masterkey,null,new Integer(0), longText.substring(0,2000));
                            sess.save(first);
                            for (int i=1;i<size;i++) {
                                String value=longText.substring(2000*i,2000*i+2000);
                                Longtext l=new Longtext((String)new UUIDHexGenerator().generate(null,null),first,new Integer(i),value);
                                sess.save(l);
                            }
                            Longtext last=new Longtext((String)new UUIDHexGenerator().generate(null,null),first,new Integer(size),longText.substring(2000*size));
                            sess.save(last);
                        }
                        else
                            sess.save(new Longtext(masterkey,null,new Integer(0),longText));
                        sess.flush();
                    }
                    catch (Exception ex) { trans.rollback(); throw new GranException(ex); }
                    // Commit is reached only when no exception occurred, because the catch
                    // rethrows after rolling back.
                    trans.commit();
                }
                finally { sess.close(); }
            }
            catch (Exception e) { throw new GranException(e); }
            return masterkey;
        }

        public void removeLongtextImpl(String id) throws GranException {
           log.call("removeLongtextImpl");
           try {
                Session sess=Config.getInstance().getSessionFactory().openSession();
                try {
                    Transaction trans=sess.beginTransaction();
                    try {
                        // The row is loaded first so Hibernate has an instance to delete.
                        sess.delete(sess.load(Longtext.class,id));
                        sess.flush();
                    }
                    catch (Exception ex) { trans.rollback(); throw new GranException(ex); }
                    trans.commit();
                }
                finally { sess.close(); }
            }
            catch (Exception e) { throw new GranException(e.getMessage()); }

        }

        public String getLongtextImpl(String id,String ret) throws GranException {
            log.call("getLongtextImpl("+id+")");
            // A null id returns null rather than an empty string.
            if (id==null) return null;
            StringBuffer retVal=new StringBuffer();
            try {
                Session sess=Config.getInstance().getSessionFactory().openSession();
                try {
                    Transaction trans=sess.beginTransaction();
                    try {
                        Longtext ltext=(Longtext)sess.load(Longtext.class,id);
                        retVal.append(ltext.getValue());
                        // The parameter binds the head id, so the chunks that reference the head
                        // follow its value, sorted by order, as created by createLongtextImpl.
                        List list=sess.createQuery("select l.value from l in class gran.model.Longtext where l.reference=? order by l.order").setString(0,id).setCacheable(true).list();
                        Iterator it=list.iterator();
                        while (it.hasNext())
                            retVal.append(it.next());
                    }
                    catch (Exception ex) { trans.rollback(); throw new GranException(ex); }
                    trans.commit();
                }
                finally { sess.close(); }
            }
            catch (Exception e) { throw new GranException(e.getMessage()); }
            return retVal.toString();
        }
}
