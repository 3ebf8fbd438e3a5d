package com.pelvofen.mailapplib.mail;

import com.sun.mail.imap.IMAPStore;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * The app reaches a mail server on its protocol's standard port (an account holds no port); the
 * test server listens on a free port. META-INF/javamail.providers of the tests puts this store in
 * place of JavaMail's IMAP store: JavaMail's own, connecting to the port set here.
 */
public final class TestMailPorts {

    private static volatile int imapPort = -1;

    private TestMailPorts() {
    }

    /** Where IMAP stores connect from now on. */
    public static void setImap(int port) {
        imapPort = port;
    }

    public static class Imap extends IMAPStore {
        public Imap(Session session, URLName url) {
            super(session, url, "imap", false);
        }

        @Override
        protected synchronized boolean protocolConnect(String host, int port, String user, String password)
                throws MessagingException {
            return super.protocolConnect(host, port != -1 ? port : imapPort, user, password);
        }
    }
}
