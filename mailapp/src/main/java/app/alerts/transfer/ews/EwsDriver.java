/*
 * Builds SOAP requests as XML strings, posts each through call() on a new HTTP connection and
 * reads the answers with namespace-aware DOM lookups. Every public operation funnels through
 * call(), which turns an EWS error answer into an EwsException that carries the response code.
 * mSubscription and mWatermark are the only mutable state: subscribe and getNewItems replace them
 * as the server answers, and getNewItems hands them to the observer so a later driver can resume
 * from them. Caller strings are inserted into the XML through escape().
 */
package app.alerts.transfer.ews;

import android.util.Base64;
import android.util.Log;

import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.mail.MailSslSocketFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Exchange Web Services client: SOAP over HTTP(S) with Basic authentication (as domain\\user when
 * the account has a domain), for the inbox of one account. New mail is pulled through a pull
 * subscription whose id and watermark the caller keeps between scans.
 */
public class EwsDriver {

    private static final String TAG = EwsDriver.class.getName();

    /**
     * call() binds the soap, m and t prefixes to these, and first() and text() look elements up by
     * them.
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 60000;
    // minutes the server keeps a pull subscription without a call
    private static final int SUBSCRIPTION_TIMEOUT = 1440;

    private final String mServiceUrl;
    /**
     * Built once in the constructor and sent with every request.
     */
    private final String mLogin;
    private final String mPassword;
    private final boolean mAcceptBadCertificates;
    /**
     * Start as the constructor's values, may be null, and are overwritten by subscribe and
     * getNewItems.
     */
    private String mSubscription;
    private String mWatermark;

    public EwsDriver(String serviceUrl, String domain, String user, String password, String subscription,
                     String watermark, boolean acceptBadCertificates) {
        mServiceUrl = serviceUrl;
        // Prefixes the domain with a single backslash: domain "corp" and user "mail" give
        // "corp\mail"; a null or empty domain leaves the user alone.
        mLogin = (domain == null || domain.isEmpty()) ? user : domain + "\\" + user;
        // A null password becomes empty, so the Basic credentials read "login:".
        mPassword = (password == null) ? "" : password;
        mSubscription = subscription;
        mWatermark = watermark;
        mAcceptBadCertificates = acceptBadCertificates;
    }

    /** True when the server takes the account's credentials and opens its inbox. */
    public boolean checkAccount() {
        try {
            // Fetches only the inbox id; any IOException, including an EwsException for a refused
            // login, yields false.
            call("<m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>"
                    + "<m:FolderIds>" + folderId("inbox") + "</m:FolderIds></m:GetFolder>");
            return true;
        } catch (IOException ex) {
            Log.w(TAG, "account check failed: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the ids of the mails that reached the inbox since the watermark. Without a subscription
     * it first subscribes (from the watermark, or from now when there is none), and again when the
     * server has dropped the subscription. The observer gets the subscription and watermark to keep.
     */
    public List<String> getNewItems(MailHelper.EwsObserver observer) throws IOException {
        if (mSubscription == null) {
            // The first scan without a stored subscription subscribes, which also replaces the
            // watermark.
            subscribe();
        }
        List<String> ids = new ArrayList<>();
        boolean more = true;
        // GetEvents is called again until the server stops reporting MoreEvents, so one scan
        // drains every waiting page.
        while (more) {
            Element message;
            try {
                message = call("<m:GetEvents>" + element("m:SubscriptionId", mSubscription)
                        + element("m:Watermark", mWatermark) + "</m:GetEvents>");
            } catch (EwsException ex) {
                // Only a lost subscription is retried: subscribe() sends the current watermark, so
                // events after it are not skipped, and the loop repeats the request. Other EWS
                // errors propagate.
                if (!"ErrorSubscriptionNotFound".equals(ex.code)) throw ex;
                subscribe();
                continue;
            }
            Element notification = first(message, MESSAGES_NS, "Notification");
            for (Node node = notification.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element)) continue;
                Element event = (Element) node;
                // Each event carries its own watermark; keeping the last one seen makes the next
                // call start after it.
                String watermark = text(event, "Watermark");
                if (watermark != null) {
                    mWatermark = watermark;
                }
                // Only NewMailEvent yields an id; other events just move the watermark.
                if ("NewMailEvent".equals(event.getLocalName())) {
                    ids.add(first(event, TYPES_NS, "ItemId").getAttribute("Id"));
                }
            }
            // Anything but the exact text "true", including a missing element, ends the loop.
            more = "true".equals(text(notification, "MoreEvents"));
        }
        if (observer != null) {
            // Reached only after all pages succeed; on an exception the observer hears nothing,
            // though mWatermark may already have advanced in this instance.
            observer.onUpdateSubscription(mSubscription, mWatermark);
        }
        return ids;
    }

    /** Reads a mail's sender, subject and body (as plain text). */
    public Item getItem(String itemId) throws IOException {
        // IdOnly plus three extra fields keeps the answer small; BodyType Text makes the server
        // return the body as plain text.
        Element message = call("<m:GetItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "<t:BodyType>Text</t:BodyType><t:AdditionalProperties>"
                + "<t:FieldURI FieldURI=\"item:Subject\"/><t:FieldURI FieldURI=\"item:Body\"/>"
                + "<t:FieldURI FieldURI=\"message:From\"/></t:AdditionalProperties></m:ItemShape>"
                + "<m:ItemIds>" + itemId(itemId) + "</m:ItemIds></m:GetItem>");
        // The first element child of Items is the one item requested.
        Element item = firstChild(first(message, MESSAGES_NS, "Items"));
        Element from = first(item, TYPES_NS, "From");
        // With no From element the sender name and address are null; a missing subject or body is
        // null too.
        return new Item(itemId, (from == null) ? null : text(from, "Name"),
                (from == null) ? null : text(from, "EmailAddress"), text(item, "Subject"), text(item, "Body"));
    }

    /** Sends a plain-text mail to the given addresses and keeps a copy in the sent items. */
    public void sendMessage(String to, String subject, String body) throws IOException {
        StringBuilder recipients = new StringBuilder();
        try {
            // Parses a comma-separated list; a bad address is wrapped as an IOException, so
            // callers handle a single exception type.
            for (InternetAddress address : InternetAddress.parse(to)) {
                recipients.append("<t:Mailbox>");
                // The display name is included only when the address has one.
                if (address.getPersonal() != null) {
                    recipients.append(element("t:Name", address.getPersonal()));
                }
                recipients.append(element("t:EmailAddress", address.getAddress())).append("</t:Mailbox>");
            }
        } catch (AddressException ex) {
            throw new IOException(ex);
        }
        // SendAndSaveCopy both sends the mail and saves it in the folder named by
        // SavedItemFolderId, here sentitems.
        call("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:SavedItemFolderId>" + folderId("sentitems")
                + "</m:SavedItemFolderId><m:Items><t:Message>" + element("t:Subject", subject)
                + "<t:Body BodyType=\"Text\">" + escape(body) + "</t:Body><t:ToRecipients>" + recipients
                + "</t:ToRecipients></t:Message></m:Items></m:CreateItem>");
    }

    public void markRead(String itemId) throws IOException {
        // Sets IsRead to true; SaveOnly changes the item without sending anything, and AutoResolve
        // avoids needing the item's change key.
        call("<m:UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AutoResolve\"><m:ItemChanges>"
                + "<t:ItemChange>" + itemId(itemId) + "<t:Updates><t:SetItemField>"
                + "<t:FieldURI FieldURI=\"message:IsRead\"/><t:Message><t:IsRead>true</t:IsRead></t:Message>"
                + "</t:SetItemField></t:Updates></t:ItemChange></m:ItemChanges></m:UpdateItem>");
    }

    /** Moves a mail to the deleted items. */
    public void deleteItem(String itemId) throws IOException {
        call("<m:DeleteItem DeleteType=\"MoveToDeletedItems\"><m:ItemIds>" + itemId(itemId)
                + "</m:ItemIds></m:DeleteItem>");
    }

    /** Moves a mail to a well-known folder ("archive", "junkemail", ...); returns its new id. */
    public String moveItem(String itemId, String folder) throws IOException {
        // The answer carries the moved item's new id, which is returned.
        Element message = call("<m:MoveItem><m:ToFolderId>" + folderId(folder) + "</m:ToFolderId><m:ItemIds>"
                + itemId(itemId) + "</m:ItemIds></m:MoveItem>");
        Element moved = first(message, TYPES_NS, "ItemId");
        // Null when the answer has no ItemId.
        return (moved == null) ? null : moved.getAttribute("Id");
    }

    private void subscribe() throws IOException {
        // A pull subscription to new-mail events in the inbox. The watermark is sent only when one
        // is known, so with none the subscription starts from now.
        Element message = call("<m:Subscribe><m:PullSubscriptionRequest><t:FolderIds>" + folderId("inbox")
                + "</t:FolderIds><t:EventTypes><t:EventType>NewMailEvent</t:EventType></t:EventTypes>"
                + ((mWatermark == null) ? "" : element("t:Watermark", mWatermark))
                + "<t:Timeout>" + SUBSCRIPTION_TIMEOUT + "</t:Timeout></m:PullSubscriptionRequest></m:Subscribe>");
        // Both fields are replaced from the answer; an element that is missing makes its field
        // null.
        mSubscription = text(message, "SubscriptionId");
        mWatermark = text(message, "Watermark");
    }

    /**
     * Posts one request and returns its response message; an answer other than success is thrown
     * as an EwsException, a transport or HTTP failure as an IOException.
     */
    private Element call(String request) throws IOException {
        // The prefixes are declared on the Envelope, so request fragments can use m: and t:
        // freely; the header fixes the schema version the server answers in.
        byte[] envelope = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                + "\" xmlns:m=\"" + MESSAGES_NS + "\" xmlns:t=\"" + TYPES_NS + "\"><soap:Header>"
                + "<t:RequestServerVersion Version=\"Exchange2010_SP2\"/></soap:Header><soap:Body>"
                + request + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        // One connection per call, always closed in the finally block.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServiceUrl).openConnection();
        try {
            if (mAcceptBadCertificates && (connection instanceof HttpsURLConnection)) {
                try {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new MailSslSocketFactory());
                } catch (GeneralSecurityException ex) {
                    throw new IOException(ex);
                }
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            // The body length is known in advance, so it is sent unchunked with a Content-Length
            // header.
            connection.setFixedLengthStreamingMode(envelope.length);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Basic credentials are the base64 of "login:password" in UTF-8; NO_WRAP keeps line
            // breaks out of the header value.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (mLogin + ":" + mPassword).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope);
            }
            int status = connection.getResponseCode();
            // Any status but 200 is thrown with the code and message, before the body is read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            Document document;
            try (InputStream in = connection.getInputStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Needed for getElementsByTagNameNS to match by namespace in first().
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().parse(in);
            } catch (Exception ex) {
                throw new IOException("unreadable answer", ex);
            }
            // Takes the first response message, the one for the single request sent; none at all
            // is a failure.
            Element message = firstChild(first(document.getDocumentElement(), MESSAGES_NS, "ResponseMessages"));
            if (message == null) {
                throw new IOException("no response message");
            }
            // Only the class Error is thrown; Success or Warning is returned as is.
            if ("Error".equals(message.getAttribute("ResponseClass"))) {
                throw new EwsException(text(message, "ResponseCode"), text(message, "MessageText"));
            }
            return message;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * getElementsByTagNameNS searches all descendants, so this is the first match in document
     * order, at any depth. A null parent returns null, so chained lookups yield null instead of
     * throwing.
     */
    private static Element first(Element parent, String namespace, String name) {
        if (parent == null) return null;
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return (nodes.getLength() == 0) ? null : (Element) nodes.item(0);
    }

    /**
     * Skips text and whitespace nodes and returns the first element child, or null.
     */
    private static Element firstChild(Element parent) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) return (Element) node;
        }
        return null;
    }

    // text of the first descendant of that name in either EWS namespace
    private static String text(Element parent, String name) {
        // The name is looked up in the types namespace first, then in the messages namespace.
        Element element = first(parent, TYPES_NS, name);
        if (element == null) {
            element = first(parent, MESSAGES_NS, name);
        }
        return (element == null) ? null : element.getTextContent();
    }

    private static String folderId(String folder) {
        // The folder must be an EWS well-known folder name such as "inbox" or "sentitems".
        return "<t:DistinguishedFolderId Id=\"" + escape(folder) + "\"/>";
    }

    private static String itemId(String id) {
        return "<t:ItemId Id=\"" + escape(id) + "\"/>";
    }

    private static String element(String name, String value) {
        // The value is escaped, so "a<b" becomes "a&lt;b"; a null value gives an empty element.
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        if (text == null) return "";
        // & is replaced first so the entities added afterwards are not escaped twice; null becomes
        // "".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A mail as read from the server. */
    public static class Item {
        /**
         * Fields other than id may be null when the server omits them.
         */
        public final String id;
        public final String senderName;
        public final String senderAddress;
        public final String subject;
        public final String body;

        Item(String id, String senderName, String senderAddress, String subject, String body) {
            this.id = id;
            this.senderName = senderName;
            this.senderAddress = senderAddress;
            this.subject = subject;
            this.body = body;
        }
    }

    /** An error that the server answered to a request, with its EWS response code. */
    public static class EwsException extends IOException {
        /**
         * The EWS ResponseCode, for example "ErrorSubscriptionNotFound", which getNewItems
         * compares against.
         */
        public final String code;

        EwsException(String code, String text) {
            super(code + ": " + text);
            this.code = code;
        }
    }
}
