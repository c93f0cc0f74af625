/*
 * Checks Mail.GetMail() directly against LocalGmail's server, without Robolectric or an activity:
 * first the line it makes from the newest message, then its exception on a refused login.
 */
package com.google.android.gms.example.textmomndad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.example.LocalGmail;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailTest {

    private GreenMail greenMail;

    @Before
    public void startGmail() {
        greenMail = LocalGmail.start();
    }

    @After
    public void stopGmail() {
        greenMail.stop();
    }

    @Test
    public void readsTheNewestMessageAsOneLine() throws Exception {
        Mail mail = new Mail(LocalGmail.ADDRESS, LocalGmail.PASSWORD);
        // A new account's inbox is empty, so the count check returns "".
        assertEquals("", mail.GetMail());

        GreenMailUtil.sendTextEmail(LocalGmail.ADDRESS, "old@localhost", "old", "older", greenMail.getSmtp().getServerSetup());
        // Built with an empty body; its content is then replaced by a multipart holding a text
        // part and a PNG attachment.
        MimeMessage reply = GreenMailUtil.createTextEmail(LocalGmail.ADDRESS, "mom@localhost", "Re:", "", greenMail.getSmtp().getServerSetup());
        reply.setContent(GreenMailUtil.createMultipartWithAttachment("call me\nlater", new byte[]{1}, "image/png", "a.png", "photo"));
        // Delivered straight into the mailbox after "old", so it becomes the last message number.
        greenMail.getUserManager().getUser(LocalGmail.ADDRESS).deliver(reply);

        // The newline in the text part collapses to a space, and the PNG part adds nothing.
        assertEquals("mom@localhost>Re: call me later", mail.GetMail());
    }

    @Test
    public void refusedInboxLoginThrows() {
        Mail mail = new Mail(LocalGmail.ADDRESS, "wrong");
        assertThrows(AuthenticationFailedException.class, mail::GetMail);
    }
}
