/*
 * Opens a mail connection for one account and hands it to callers: a JavaMail store for IMAP or
 * POP3, or an EwsDriver for Exchange. The constructor fixes the server, credentials, domain and
 * service URL. open() maps the numeric server type to a protocol, builds session properties from a
 * MailHelperProperties and connects, while close() releases the folder and store. Exchange
 * sessions read the subscription and watermark stored by setEwsSessionState, so that call must
 * come before open() to resume an earlier session. Failures in open() reach the caller as the
 * original exception, not wrapped.
 */
package com.pelvofen.mailapplib.mail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sun.mail.util.MailSSLSocketFactory;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.ews.EwsDriver;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import java.util.Properties;

import support.check.Unreachable;

public class MailHelper extends Authenticator {

    private static final String TAG = MailHelper.class.getName();

    private final String mUser;
    private final String mPassword;
    private final String mServer;
    private final String mDomain;
    private final String mServiceUrl;
    /**
     * Assigned by open() for server types 1 and 2 and null before that, which getFolder checks
     * for.
     */
    private Store mStore;
    private Folder mInbox;
    /**
     * Exchange session state, kept only to be passed to the EwsDriver built in open(); null until
     * setEwsSessionState is called.
     */
    private String mSubscription;
    private String mWatermark;
    /**
     * Set only by open() for server type 3; it stays null for IMAP and POP3 accounts.
     */
    private EwsDriver mEwsDriver;

    public MailHelper(String server, String user, String password, String domain, String serviceUrl) {
        this.mServer = server;
        this.mUser = user;
        this.mPassword = password;
        this.mDomain = domain;
        this.mServiceUrl = serviceUrl;
    }

    /**
     * Maps the server type used by open() to a JavaMail protocol name: 1 gives imap or imaps, 2
     * gives pop3 or pop3s, and 3 gives ews whatever secure is, so (1, true) returns imaps. The
     * result also forms the mail.<protocol>.* property keys that open() writes.
     */
    private String typeToProtocol(int type, boolean secure) {

        String protocol = null;

        switch (type) {
            case 1: { // IMAP
                protocol = (secure) ? "imaps" : "imap";
                break;
            }
            case 2: { // POP3
                protocol = secure ? "pop3s" : "pop3";
                break;
            }
            case 3: { // Exchange
                protocol = "ews";
                break;
            }
            default: {
                Log.e(TAG, "unsupported protocol");
                // always throws
                Unreachable.fail();
            }
        }

        return protocol;
    }

    public void close(boolean expunge) {
        try {

            // The folder is closed before its store, and expunge is passed through so flagged
            // messages are removed only when asked. Any error is logged and swallowed, so close
            // never throws; a failure while closing the folder skips the store close.
            if ((mInbox != null) && mInbox.isOpen()) {
                mInbox.close(expunge);
            }
            if ((mStore != null) && mStore.isConnected()) {
                mStore.close();
            }

        } catch (Exception ex) {

            Log.e(MailHelper.class.toString(), ex.getMessage(), ex);

        }
    }

    public EwsDriver getEwsDriver() {
        return mEwsDriver;
    }

    public Folder getFolder(String folderName) throws MessagingException {
        // Returns null when open() has not created a store, as for Exchange accounts.
        if (mStore == null) return null;
        return mStore.getFolder(folderName);
    }

    public Folder[] getFolderList() throws MessagingException {
        // The pattern * lists every folder below the default folder at all depths, not just the
        // top level.
        Folder folder = mStore.getDefaultFolder();
        return folder.list("*");
    }

    public Store getStore() {
        return mStore;
    }

    public void open(Context ctx, int serverType, boolean secure, MailHelperProperties mhProperties) {
        try {
            Properties props = new Properties();
            // Resolved first, so an unknown type fails before any property is set.
            String protocol = typeToProtocol(serverType, secure);

            props.setProperty("mail.store.protocol", protocol);

            switch (serverType) {
                case 1: // IMAP
                case 2: { // POP3

                    // For IMAP the socket factory is named by class for JavaMail to create; for
                    // POP3 a MailSSLSocketFactory that trusts all hosts is passed as an object,
                    // which is why put is used there instead of setProperty.
                    if (mhProperties.mAcceptAllCertificates) {

                        if (serverType == 1) {

                            props.setProperty("mail.imaps.socketFactory.class", "com.pelvofen.mailapplib.mail.MailSslSocketFactory");

                        } else if (serverType == 2) {
                            MailSSLSocketFactory sf = new MailSSLSocketFactory();
                            sf.setTrustAllHosts(true);
                            props.put("mail.pop3s.ssl.socketFactory", sf);
                        }
                    }

                    if (mhProperties.mAcceptAllCertificates2) {

                        if (serverType == 1) {
                            // Keys use the resolved protocol, so secure IMAP writes
                            // mail.imaps.ssl.trust and insecure IMAP writes mail.imap.ssl.trust.
                            props.put("mail." + protocol + ".ssl.trust", "*");
                        } else if (serverType == 2) {
                            props.setProperty("mail." + protocol + ".ssl.trust", "*");
                        }
                    }

                    if (mhProperties.mDisableAuthPlain) {
                        if (serverType == 1) {
                            // Both branches write the same key because protocol already tells the
                            // types apart, e.g. mail.pop3.auth.plain.disable for insecure POP3.
                            props.setProperty("mail." + protocol + ".auth.plain.disable", "true");
                        } else if (serverType == 2) {
                            props.setProperty("mail." + protocol + ".auth.plain.disable", "true");
                        }
                    }

                    if (mhProperties.mDisableAuthNtlm) {
                        if (serverType == 1) {
                            props.setProperty("mail." + protocol + ".auth.ntlm.disable", "true");
                        } else if (serverType == 2) {
                            props.setProperty("mail." + protocol + ".auth.ntlm.disable", "true");
                        }
                    }

                    // The session takes this object as its Authenticator, and the store is created
                    // for the same protocol name set in mail.store.protocol.
                    Session session = Session.getInstance(props, this);

                    mStore = session.getStore(protocol);

                    // When mUsePassword is false only IMAP switches to OAuth: the token from
                    // AppUtils takes the password's place in connect, and an empty token aborts
                    // with an exception. POP3 still connects with the stored password.
                    if (mhProperties.mUsePassword) {
                        mStore.connect(mServer, mUser, mPassword);
                    } else {
                        if (serverType == 1) {
                            props.put("mail.imaps.ssl.enable", Boolean.TRUE);
                            props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
                            props.put("mail.imaps.auth.login.disable", "true");
                            props.put("mail.imaps.auth.plain.disable", "true");

                            String oauthToken = AppUtils.getOAuthToken(ctx, mUser);

                            if (TextUtils.isEmpty(oauthToken)) {
                                Log.e(TAG, "Warning: Cannot obtain the GMail access token from device account manager");
                                throw new Exception("no OAuth access token available on device");
                            }

                            mStore.connect(mServer, mUser, oauthToken);
                        } else {
                            mStore.connect(mServer, mUser, mPassword);
                        }
                    }
                    break;
                }
                case 3: { // Exchange
                    // Exchange has no separate trust options, so either certificate flag makes the
                    // driver accept bad certificates.
                    boolean acceptBadCertificates = mhProperties.mAcceptAllCertificates || mhProperties.mAcceptAllCertificates2;

                    // Uses the subscription and watermark last given to setEwsSessionState; both
                    // are null if it was never called.
                    mEwsDriver = new EwsDriver(mServiceUrl, mDomain, mUser, mPassword, mSubscription, mWatermark, acceptBadCertificates);
                    break;
                }
                default: {
                    Log.e(TAG, "Unsupported server type: " + serverType);
                    // always throws
                    Unreachable.fail();
                }
            }
        } catch (Throwable t) {
            // Every Throwable, including MessagingException and the missing-token exception, is
            // rethrown unchanged even though open declares no throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Takes effect only if called before open(), which copies these values into the new EwsDriver.
     */
    public void setEwsSessionState(String subscription, String watermark) {
        mSubscription = subscription;
        mWatermark = watermark;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the original Throwable is thrown as is;
        // callers write throw sneakyThrow(t) only to satisfy flow analysis, and the return never
        // happens.
        throw (T) thrown;
    }

    /**
     * Options read by open(). Every flag defaults to false, so an IMAP account uses OAuth unless
     * mUsePassword is set.
     */
    public static class MailHelperProperties {
        /**
         * mAcceptAllCertificates installs an all-trusting socket factory for imaps or pop3s, while
         * mAcceptAllCertificates2 sets ssl.trust to * instead; for Exchange either one has the
         * same effect.
         */
        public boolean mAcceptAllCertificates;
        public boolean mAcceptAllCertificates2;
        public boolean mDisableAuthPlain;
        public boolean mDisableAuthNtlm;
        public boolean mUsePassword;
    }

    /**
     * Callback that carries a new subscription id and watermark, the same pair that
     * setEwsSessionState stores.
     */
    public interface EwsObserver {
        void onUpdateSubscription (String subscriptionId, String watermark);
    }
}
