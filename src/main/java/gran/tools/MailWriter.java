package gran.tools;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends e-mail through a JavaMail session (Config.getSession(): SMTP host, port and the
 * property mail.from, the address of the application).
 */
public class MailWriter {

    private static transient Logger log = new Logger("gran.tools.MailWriter");

    private Session session;

    /**
     * @param session the JavaMail session to send with
     */
    public MailWriter(Session session) {
        this.session = session;
    }

    /**
     * The address of the application (session property mail.from), to send from or reply to
     * when a user has no address of his own.
     * @param personal name shown with the address (may be null)
     * @return one address
     */
    public InternetAddress[] getDefaultReplyTo(String personal)
            throws UnsupportedEncodingException, AddressException {
        InternetAddress a = new InternetAddress(session.getProperty("mail.from"));
        if (personal != null)
            a.setPersonal(personal, "UTF-8");
        return new InternetAddress[]{a};
    }

    /**
     * Builds one message and sends it.
     * @param from sender
     * @param to recipients
     * @param cc copy recipients (may be null)
     * @param bcc blind copy recipients (may be null)
     * @param subject subject line
     * @param body the text
     * @param replyTo addresses for replies (null: replies go to the sender)
     * @param charset character set of the subject and the text
     * @param transferEncoding Content-Transfer-Encoding of the text (e.g. "8bit"; null lets
     *        JavaMail choose)
     * @param type content type of the text: a MIME type ("text/html") or its subtype alone
     *        ("html", "plain"); null means plain text
     * @param priority X-Priority, 1 (highest) to 5 (lowest)
     * @param header one extra header written "Name: value" (may be null)
     */
    public void send(Address from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc,
                     String subject, String body, Address[] replyTo, String charset, String transferEncoding,
                     String type, int priority, String header) throws MessagingException {
        log.call("send");
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(from);
        msg.setRecipients(Message.RecipientType.TO, to);
        if (cc != null)
            msg.setRecipients(Message.RecipientType.CC, cc);
        if (bcc != null)
            msg.setRecipients(Message.RecipientType.BCC, bcc);
        if (replyTo != null)
            msg.setReplyTo(replyTo);
        msg.setSubject(subject, charset);
        msg.setSentDate(new Date());
        String mime = type == null || type.length() == 0 ? "text/plain"
                : (type.indexOf('/') < 0 ? "text/" + type : type);
        msg.setContent(body, charset != null ? mime + "; charset=" + charset : mime);
        // after setContent, which drops an earlier Content-Transfer-Encoding
        if (transferEncoding != null)
            msg.setHeader("Content-Transfer-Encoding", transferEncoding);
        msg.setHeader("X-Priority", String.valueOf(priority));
        if (header != null) {
            int colon = header.indexOf(':');
            if (colon > 0)
                msg.setHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        msg.saveChanges();
        Transport.send(msg);
        log.debug("Mail sent to " + to[0]);
    }
}
