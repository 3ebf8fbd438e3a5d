/*
 * Supplies JavaMail with a MailSSLSocketFactory that has trust-all-hosts set, building a new one
 * on each getDefault call.
 */
package com.pelvofen.mailapplib.mail;

import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

/**
 * SSL socket factory that trusts every certificate and host. JavaMail loads it by name
 * ("mail.imaps.socketFactory.class") for an IMAP account that accepts all certificates.
 */
public class MailSslSocketFactory extends MailSSLSocketFactory {

    public MailSslSocketFactory() throws GeneralSecurityException {
        setTrustAllHosts(true);
    }

    // JavaMail calls this through reflection
    public static SocketFactory getDefault() {
        try {
            return new MailSslSocketFactory();
        } catch (GeneralSecurityException ex) {
            // getDefault can throw no checked exception, so a failure to build the factory comes
            // out as IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }
}
