/*
 * Checks the installation's license against settings read from system properties. init loads
 * product, expiration in days, licensee, user units, signature and type. expireTestImpl then
 * compares the stored signature with one recomputed from those values, limits the user count to
 * units, and asks LicenseAdapterManager for the expiry date, which that manager fills by calling
 * getExpireDateImpl here. The trial clock is taken from task submit dates in the database, and
 * each database method opens and closes its own Hibernate session. getVersionDescriptionImpl
 * builds the display text from type, licensee, units and expiration.
 */
package gran.app.adapter.kernel.license;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.LicenseAdapter;
import gran.exception.GranException;
import gran.exception.LicenseException;
import gran.exception.UserException;
import gran.model.Task;
import gran.tools.Logger;
import gran.tools.MD5;

import java.util.Date;
import java.util.Iterator;

import net.sf.hibernate.Session;

public class BaseLicenseAdapter implements LicenseAdapter {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.license.BaseLicenseAdapter");
    
        /**
         * Set only by init, and read by the check and description methods, so init must run before
         * them or these stay null.
         */
        private String product;
	private Integer expiration;
	private String licensee;
	private Integer units;
	private String signature;
	private String type;

    public BaseLicenseAdapter() {
    }

    public boolean init() {
        this.product=System.getProperty("vallalio.license.product");
        // new Integer throws NumberFormatException when the expiration or units property is absent
        // or not a number, so init fails by exception instead of returning false.
        this.expiration=new Integer(System.getProperty("vallalio.license.expiration"));
        this.licensee=System.getProperty("vallalio.license.licensee");
        this.units=new Integer(System.getProperty("vallalio.license.units"));
        this.signature=System.getProperty("vallalio.license.signature");
        this.type=System.getProperty("vallalio.license.type");
        log.debug("Product:"+this.product);
        log.debug("Expiration:"+this.expiration);
        log.debug("Type:"+this.type);
        log.debug("Licensee:"+this.licensee);
        log.debug("Units:"+this.units);
        return true;
    }

    public String getDescription() {
        return "Base License Kernel Adapter";
    }

    public long getExpireDateImpl() throws GranException {
        // This default is returned when expiration is 0, or when fewer than five tasks have a
        // submit date; LicenseAdapterManager treats exactly this value as not yet settled and asks
        // again on its next call.
        long expireDate=2000000000000L;
        try {
            Session sess=Config.getInstance().getSessionFactory().openSession();
            try {
                if (this.expiration.intValue()!=0) {
                    int taskCount=0;
                    Iterator i=sess.iterate("from gran.model.Task task WHERE task.submitdate IS NOT NULL order by task.submitdate asc");
                    while (i.hasNext()) {
                        Task task = (Task) i.next();
                        // the trial period starts at the submit date of the fifth task
                        if (taskCount==4){
                            // Logs the default value, because expireDate is only replaced on the
                            // next line.
                            log.debug("Submit date = "+task.getSubmitdate()+" expire date = "+new Date(expireDate));
                            // Converts the expiration in days to milliseconds in long arithmetic,
                            // so it cannot overflow int; 30 days adds 30*24*60*60*1000 =
                            // 2,592,000,000 ms to the fifth task's submit date.
                            expireDate=task.getSubmitdate().getTime()+(long)this.expiration.longValue()*24L*60L*60L*1000L;
                            break;
                        }
                        taskCount++;
                    }
                }
            }
            catch (Exception ex) {
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
        }
        catch (GranException e) { throw e;}
        catch(Exception e) { throw new GranException(e); }
        log.debug("Your license will expire "+new Date(expireDate));
        return expireDate;
    }

    public void expireTestImpl() throws GranException {
        try {
            Session sess=Config.getInstance().getSessionFactory().openSession();
            try {
                // The signature is recomputed from expiration, licensee, type and units, so
                // changing any of those properties without a matching signature fails at this
                // first check.
                if (!this.getSignature().equals(this.signature))
                    throw new LicenseException("Invalid license 1");

                if (this.expiration==null)
                    throw new LicenseException("Invalid license 2");

                // Counts all users; units of 0 means no user limit, otherwise, for example, units
                // 10 with 11 users is rejected below.
                Integer userCount=(Integer)sess.createQuery("select count(u.id) from u in class gran.model.User").setCacheable(true).list().get(0);
                log.assertVal(userCount!=null,"Error condition 2, please contact support");

                if (userCount==null || this.units==null)
                     throw new LicenseException("License error, database error");
                int ucnt=userCount.intValue();
                if (this.units.intValue()!=0 && ucnt>this.units.intValue())
                    throw new LicenseException("Sorry, but only "+this.units+" users licensed.");

                // Goes through the manager rather than calling getExpireDateImpl directly, so the
                // manager's cached date is reused.
                long exp=AdapterManager.getInstance().getLicenseAdapterManager().getExpireDate();
                if (exp<System.currentTimeMillis())
                    throw new LicenseException("Your license has been already expired");
            }
            catch (UserException ex) {
                // UserException passes through unchanged; any other failure, including session
                // errors, is wrapped in GranException below.
                throw ex;
            }
            catch (Exception ex) {
                throw new GranException(ex);
            }
            finally {
                sess.close();
            }
        }
        catch (GranException e) { throw e;}
        catch(Exception e) { throw new GranException(e); }
    }

    /**
     * Builds three MD5 digests from fixed strings plus the license fields, the third combining the
     * first two, and prefixes the result; a null field is concatenated as the text null.
     */
    private String getSignature() throws GranException {
        try {
            String code1=MD5.encode("SIGN1VallaLio Enterprise 2.7"+this.expiration+this.licensee);
            String code2=MD5.encode("SIGN2"+this.type+this.licensee+this.units);
            String code3=MD5.encode(code1+"vallalio"+code2);
            String signature="TSL780527-"+code3;
            return signature;
        }
        catch (Exception e) { throw new GranException(e); }
    }

    public String getVersionImpl() {
        return "VallaLio 3.0.3";
    }
    
    public String getVersionDescriptionImpl() throws GranException {
        // The product text comes from the manager's first adapter, not necessarily from this
        // instance.
        String currentProduct=AdapterManager.getInstance().getLicenseAdapterManager().getVersion();
        // Any type other than HOSTED, EVAL, NONCOMMERCE, GLOBAL, SITE or COMMERCE ends in
        // GranException, and a null type throws NullPointerException at this comparison.
        if (this.type.equals("HOSTED")) {
                 return currentProduct+". Hosted License";
        }
        else if (this.type.equals("EVAL")) {
                 return currentProduct+". Evaluation License ("+this.expiration+"-Day Trial)"+
                    ", "+this.units+" users allowed. <a target=_new href=\"http://www.vendor.example/products-epricing.html\">Purchase today!</a>";
        }
        else if (this.type.equals("NONCOMMERCE")) 
            if (this.units.intValue()!=0) {
                return currentProduct+", licensed to "+this.licensee+" (NON-COMMERCIAL license), "+
                this.units+" users allowed";
            }
            else {
                // Units of 0 means no user limit, so the user count is left out of the text.
                return currentProduct+", licensed to "+this.licensee+" (NON-COMMERCIAL license)";
            }
	else if (this.type.equals("GLOBAL") || this.type.equals("SITE") || this.type.equals("COMMERCE")) 
                return currentProduct+", licensed to "+this.licensee+", global license";
        else throw new GranException("Unknown license type");

    }
}
