/*
 * Holds one account's login and drives two JavaMail jobs with it. send() builds a plain-text
 * message from the fields the setters filled and hands it to SMTP. GetMail() opens the IMAP inbox
 * read-only and flattens its last message into one line. Both build a fresh Session through
 * session(), so the properties are read again on every call. Callers set the recipients, sender
 * and subject before send(), while GetMail() needs only the login.
 */
package com.google.android.gms.example.textmomndad;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

// Sends a message from the user's Gmail account and reads the newest one in its inbox.
// Java system properties with JavaMail's own names (mail.smtp.host, mail.imap.port, ...) override Gmail's hosts.
public class Mail {

    /**
     * The same login authenticates both the SMTP send and the IMAP store connection.
     */
    private final String user;
    private final String password;
    /**
     * Unset fields start empty rather than null, so send() rejects them with false instead of
     * failing on them.
     */
    private String[] to = {};
    private String from = "";
    private String subject = "";
    private String body = "";

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Session.getInstance makes a new session rather than a shared default, so property changes
     * made between calls, such as LocalGmail's, take effect on the next call.
     */
    private static Session session() {
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", "smtp.gmail.com");
        properties.setProperty("mail.smtp.port", "465");
        properties.setProperty("mail.smtp.ssl.enable", "true");
        properties.setProperty("mail.smtp.auth", "true");
        // Lets getStore() with no argument return an IMAP store.
        properties.setProperty("mail.store.protocol", "imap");
        properties.setProperty("mail.imap.host", "imap.gmail.com");
        properties.setProperty("mail.imap.port", "993");
        properties.setProperty("mail.imap.ssl.enable", "true");
        // Must run after the defaults, because putAll replaces equal keys; for example,
        // mail.smtp.ssl.enable set to false by the tests wins over true.
        properties.putAll(System.getProperties());
        return Session.getInstance(properties);
    }

    // False, sending nothing, when the account, the recipients, the sender or the subject is missing
    public boolean send() throws Exception {
        // Only emptiness is checked, so a blank subject such as " " passes and an empty body is
        // allowed.
        if (user.isEmpty() || password.isEmpty() || to.length == 0 || from.isEmpty() || subject.isEmpty()) {
            return false;
        }
        MimeMessage message = new MimeMessage(session());
        // The InternetAddress constructor parses the address and throws on a malformed one, so
        // send() then throws rather than returning false.
        message.setFrom(new InternetAddress(from));
        // Every recipient goes on the TO line of one message.
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        message.setSubject(subject);
        message.setText(body);
        // Connects with the login, sends and closes; a refused login surfaces as an exception,
        // which callers can tell apart from the false of a missing field.
        Transport.send(message, user, password);
        return true;
    }

    // The inbox's newest message as one line, "sender>subject body"; "" when the inbox is empty
    public String GetMail() throws Exception {
        // connect runs before the try, so a refused login throws (MailTest expects
        // AuthenticationFailedException) without reaching the finally.
        Store store = session().getStore();
        store.connect(user, password);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            int count = inbox.getMessageCount();
            if (count == 0) {
                return "";
            }
            // Message numbers start at 1, so number count is the last message in the folder.
            Message message = inbox.getMessage(count);
            String sender = ((InternetAddress) message.getFrom()[0]).getAddress();
            String subjectText = message.getSubject() == null ? "" : message.getSubject();
            // Only subject and body are collapsed: subject "Re:" and body "call me\nlater" give
            // "Re: call me later"; with no subject and no text the result is just "sender>".
            return sender + ">" + (subjectText + " " + plainText(message)).replaceAll("\\s+", " ").trim();
        } finally {
            store.close();
        }
    }

    /**
     * Depth-first search: a text/plain part returns its content, and a multipart returns the first
     * non-empty text found among its parts in order; any other type, such as HTML-only mail or an
     * image, gives "".
     */
    private static String plainText(Part part) throws Exception {
        if (part.isMimeType("text/plain")) {
            return part.getContent().toString();
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = plainText(multipart.getBodyPart(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }
}
