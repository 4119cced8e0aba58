package gran.app;

import gran.exception.GranException;
import gran.tools.Logger;
import gran.tools.formatter.DateFormatter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * Texts of the user interface in the user's language, from the bundle gran/app/messages*.properties
 * on the classpath (messages.properties holds the English texts; a file messages_xx.properties
 * may give the texts of language xx).
 */
public class I18n {

    private static transient Logger log = new Logger("gran.app.I18n");

    /** Base name of the bundle. */
    public static final String BUNDLE = "gran.app.messages";

    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * Loads the texts again (at start of the application) and checks that the default bundle is
     * there.
     * @param context the web application
     */
    public static void loadConfig(ServletContext context) {
        ResourceBundle.clearCache(I18n.class.getClassLoader());
        ResourceBundle b = bundle(null);
        context.log("I18n: " + b.keySet().size() + " texts loaded from " + BUNDLE);
    }

    /**
     * @param locale locale name of the user, e.g. "en" or "ru_RU" (null: the default language)
     * @param key key of the text
     * @return the text, or the key itself when no text has this key
     * @throws GranException if the texts can't be read
     */
    public static String getString(String locale, String key) throws GranException {
        ResourceBundle b;
        try {
            b = bundle(locale);
        } catch (MissingResourceException e) {
            throw new GranException(e);
        }
        try {
            return b.getString(key);
        } catch (MissingResourceException e) {
            log.debug("No text for key " + key + ", locale " + locale);
            return key;
        }
    }

    /**
     * The bundle of a locale; a language without texts of its own gets the default ones.
     */
    private static ResourceBundle bundle(String locale) {
        return ResourceBundle.getBundle(BUNDLE, DateFormatter.toLocale(locale), I18n.class.getClassLoader(), CONTROL);
    }
}
