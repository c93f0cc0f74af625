package com.google.android.gms.example;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

// GreenMail on loopback in place of Gmail, with one account; JavaMail's properties point the apps at it.
public class LocalGmail {

    public static final String ADDRESS = "me@localhost";
    public static final String PASSWORD = "secret";

    public static GreenMail start() {
        point("smtp", ServerSetupTest.SMTP);
        point("imap", ServerSetupTest.IMAP);
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);
        greenMail.start();
        greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        return greenMail;
    }

    private static void point(String protocol, ServerSetup setup) {
        System.setProperty("mail." + protocol + ".host", "localhost");
        System.setProperty("mail." + protocol + ".port", String.valueOf(setup.getPort()));
        System.setProperty("mail." + protocol + ".ssl.enable", "false");
    }
}
