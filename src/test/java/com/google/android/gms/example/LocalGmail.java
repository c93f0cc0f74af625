/*
 * Starts GreenMail's SMTP and IMAP test servers on the local machine with one account. It sets
 * JVM-wide JavaMail system properties so that Mail.session() connects to those servers without
 * SSL. It also routes SMTP sockets through DeviceSockets. Nothing here clears the properties, so
 * they stay set for later tests in the same JVM.
 */
package com.google.android.gms.example;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

// GreenMail on loopback in place of Gmail, with one account; JavaMail's properties point the apps at it.
public class LocalGmail {

    public static final String ADDRESS = "me@localhost";
    public static final String PASSWORD = "secret";

    public static GreenMail start() {
        point("smtp", ServerSetupTest.SMTP);
        point("imap", ServerSetupTest.IMAP);
        // JavaMail builds its SMTP sockets through this class, calling its static getDefault();
        // IMAP gets no such factory, so only sends are checked for the main thread.
        System.setProperty("mail.smtp.socketFactory.class", DeviceSockets.class.getName());
        // Without fallback false, a factory failure could be retried with a plain socket and hide
        // a main-thread send.
        System.setProperty("mail.smtp.socketFactory.fallback", "false");
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);
        greenMail.start();
        // The address also serves as the login name, so Mail can log in with ADDRESS and PASSWORD.
        greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        return greenMail;
    }

    /**
     * For example, "smtp" sets mail.smtp.host to localhost, mail.smtp.port to the test server's
     * port and turns SSL off.
     */
    private static void point(String protocol, ServerSetup setup) {
        System.setProperty("mail." + protocol + ".host", "localhost");
        System.setProperty("mail." + protocol + ".port", String.valueOf(setup.getPort()));
        System.setProperty("mail." + protocol + ".ssl.enable", "false");
    }

    // Refuses a socket on the main thread, as Android's StrictMode does on a device; JavaMail calls createSocket() alone
    public static class DeviceSockets extends SocketFactory {

        /**
         * JavaMail obtains the factory through this static method, so each lookup gets a new
         * instance.
         */
        public static SocketFactory getDefault() {
            return new DeviceSockets();
        }

        @Override
        public Socket createSocket() {
            // Under Robolectric the test thread is the main looper's thread, so work done directly
            // in a click handler fails here.
            if (Looper.getMainLooper().isCurrentThread()) {
                throw new NetworkOnMainThreadException();
            }
            // Returned unconnected; the caller connects it.
            return new Socket();
        }

        @Override
        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    }
}
