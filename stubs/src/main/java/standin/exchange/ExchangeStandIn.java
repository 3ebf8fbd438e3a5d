/*
 * Keeps the whole mailbox as one list of items, each tagged with a well-known folder name, so
 * every FolderId and ParentFolderId it sends back carries that name where a real server gives an
 * opaque id.
 */
package standin.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a Microsoft Exchange server (no Exchange can be had here), for tests and tries: an
 * Exchange Web Services endpoint on loopback HTTP that answers the SOAP operations the app sends
 * (GetFolder, Subscribe to pull notifications, GetEvents, GetItem, CreateItem, UpdateItem of the read
 * flag, DeleteItem, MoveItem) from one in-memory mailbox behind Basic authentication. A test fills the
 * inbox with {@link #deliver} and reads any well-known folder with {@link #folder}.
 */
public class ExchangeStandIn {

    private static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";
    /**
     * Only these distinguished names are known, and a FolderId that names a folder by its id is
     * never read; a real server has more distinguished folders and also the user's own folders.
     */
    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList(
            "inbox", "sentitems", "deleteditems", "drafts", "junkemail", "archive"));
    // most events one GetEvents answer carries
    private static final int MAX_EVENTS = 50;

    private final String mLogin;
    private final String mAuthorization;
    private final HttpServer mServer;
    private final List<Item> mItems = new ArrayList<>();
    // the item id of every new-mail event, in order: a watermark is a position in this list
    private final List<String> mNewMail = new ArrayList<>();
    private final Map<String, Subscription> mSubscriptions = new HashMap<>();

    /** Starts the server on a free loopback port for one mailbox with that login and password. */
    public ExchangeStandIn(String login, String password) throws IOException {
        mLogin = login;
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + password).getBytes(StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/EWS/Exchange.asmx", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Puts an unread mail into the inbox and returns its id. */
    public synchronized String deliver(String fromAddress, String fromName, String subject, String body) {
        Item item = new Item(fromAddress, fromName, "", subject, body);
        store(item, "inbox");
        mNewMail.add(item.id);
        return item.id;
    }

    /** The items of a well-known folder ("inbox", "sentitems", "deleteditems", "archive", ...). */
    public synchronized List<Item> folder(String name) {
        List<Item> items = new ArrayList<>();
        for (Item item : mItems) {
            if (item.folder.equals(name)) items.add(item);
        }
        return items;
    }

    private void store(Item item, String folder) {
        item.id = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        item.folder = folder;
        if (!mItems.contains(item)) mItems.add(item);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Exchange\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Element operation;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(in);
                operation = firstChild(all(request.getDocumentElement(), "Body").get(0));
                if (operation == null) throw new IllegalArgumentException("no operation");
            } catch (Exception ex) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String name = operation.getLocalName();
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><m:" + name
                    + "Response xmlns:m=\"" + MESSAGES_NS + "\" xmlns:t=\"" + TYPES_NS + "\"><m:ResponseMessages>");
            switch (name) {
                case "GetFolder":
                    for (Element id : all(operation, "DistinguishedFolderId")) getFolder(out, id.getAttribute("Id"));
                    break;
                case "Subscribe":
                    subscribe(out, operation);
                    break;
                case "GetEvents":
                    getEvents(out, text(operation, "SubscriptionId"), text(operation, "Watermark"));
                    break;
                case "GetItem":
                    for (Element id : all(operation, "ItemId")) getItem(out, id.getAttribute("Id"));
                    break;
                case "CreateItem":
                    createItem(out, operation);
                    break;
                case "UpdateItem":
                    for (Element change : all(operation, "ItemChange")) updateItem(out, change);
                    break;
                case "DeleteItem":
                    // Any DeleteType but MoveToDeletedItems removes the item outright, where a
                    // real server keeps a SoftDelete in the recoverable-items folder.
                    for (Element id : all(operation, "ItemId")) {
                        moveItem(out, name, id.getAttribute("Id"),
                                "MoveToDeletedItems".equals(operation.getAttribute("DeleteType")) ? "deleteditems" : null);
                    }
                    break;
                case "MoveItem":
                    String folder = all(all(operation, "ToFolderId").get(0), "DistinguishedFolderId").get(0).getAttribute("Id");
                    for (Element id : all(operation, "ItemId")) moveItem(out, name, id.getAttribute("Id"), folder);
                    break;
                default:
                    error(out, name, "ErrorInvalidRequest", "Not an operation of this server");
            }
            byte[] answer = out.append("</m:ResponseMessages></m:").append(name).append("Response></s:Body></s:Envelope>")
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    private void getFolder(StringBuilder out, String folder) {
        if (!FOLDERS.contains(folder)) {
            error(out, "GetFolder", "ErrorFolderNotFound", "The folder does not exist");
            return;
        }
        int unread = 0;
        List<Item> items = folder(folder);
        for (Item item : items) {
            if (!item.read) unread++;
        }
        success(out, "GetFolder").append("<m:Folders><t:Folder><t:FolderId Id=\"").append(folder)
                .append("\"/><t:TotalCount>").append(items.size()).append("</t:TotalCount><t:UnreadCount>")
                .append(unread).append("</t:UnreadCount></t:Folder></m:Folders></m:GetFolderResponseMessage>");
    }

    /**
     * The Timeout of the request is ignored, so a subscription lives as long as the server; a real
     * pull subscription expires once that many minutes pass without a GetEvents call.
     */
    private void subscribe(StringBuilder out, Element request) {
        Subscription subscription = new Subscription();
        for (Element id : all(request, "DistinguishedFolderId")) subscription.folders.add(id.getAttribute("Id"));
        for (Element type : all(request, "EventType")) subscription.newMail |= "NewMailEvent".equals(type.getTextContent());
        String watermark = text(request, "Watermark");
        int position = (watermark == null) ? mNewMail.size() : position(watermark);
        if (position < 0) {
            error(out, "Subscribe", "ErrorInvalidWatermark", "The watermark is not valid");
            return;
        }
        String id = UUID.randomUUID().toString();
        mSubscriptions.put(id, subscription);
        success(out, "Subscribe").append("<m:SubscriptionId>").append(id).append("</m:SubscriptionId><m:Watermark>")
                .append(watermark(position)).append("</m:Watermark></m:SubscribeResponseMessage>");
    }

    private void getEvents(StringBuilder out, String id, String watermark) {
        Subscription subscription = mSubscriptions.get(id);
        if (subscription == null) {
            error(out, "GetEvents", "ErrorSubscriptionNotFound", "The subscription does not exist");
            return;
        }
        int position = position(watermark);
        if (position < 0) {
            error(out, "GetEvents", "ErrorInvalidWatermark", "The watermark is not valid");
            return;
        }
        StringBuilder events = new StringBuilder();
        int count = 0;
        for (; position < mNewMail.size() && count < MAX_EVENTS; position++) {
            // Only new mail in the inbox raises events; creating, moving, deleting or marking
            // items raises none, unlike a real server's Created, Moved, Deleted and Modified
            // events.
            if (subscription.newMail && subscription.folders.contains("inbox")) {
                count++;
                events.append("<t:NewMailEvent><t:Watermark>").append(watermark(position + 1))
                        .append("</t:Watermark><t:ItemId Id=\"").append(mNewMail.get(position))
                        .append("\"/><t:ParentFolderId Id=\"inbox\"/></t:NewMailEvent>");
            }
        }
        if (count == 0) {
            events.append("<t:StatusEvent><t:Watermark>").append(watermark(position)).append("</t:Watermark></t:StatusEvent>");
        }
        success(out, "GetEvents").append("<m:Notification><t:SubscriptionId>").append(id)
                .append("</t:SubscriptionId><t:PreviousWatermark>").append(watermark)
                .append("</t:PreviousWatermark><t:MoreEvents>").append(position < mNewMail.size())
                .append("</t:MoreEvents>").append(events).append("</m:Notification></m:GetEventsResponseMessage>");
    }

    private void getItem(StringBuilder out, String id) {
        Item item = find(id);
        if (item == null) {
            error(out, "GetItem", "ErrorItemNotFound", "The item does not exist");
            return;
        }
        // The same fields come back whatever ItemShape asks for, with the body always as text and
        // the ItemId without the ChangeKey a real server adds.
        success(out, "GetItem").append("<m:Items><t:Message><t:ItemId Id=\"").append(item.id).append("\"/><t:Subject>")
                .append(escape(item.subject)).append("</t:Subject><t:Body BodyType=\"Text\">").append(escape(item.body))
                .append("</t:Body><t:IsRead>").append(item.read).append("</t:IsRead><t:From><t:Mailbox><t:Name>")
                .append(escape(item.fromName)).append("</t:Name><t:EmailAddress>").append(escape(item.from))
                .append("</t:EmailAddress></t:Mailbox></t:From></t:Message></m:Items></m:GetItemResponseMessage>");
    }

    private void createItem(StringBuilder out, Element request) {
        String disposition = request.getAttribute("MessageDisposition");
        // A SendOnly message is dropped and goes to nobody, where a real server sends it;
        // SendAndSaveCopy, or no disposition at all, lands in sentitems.
        String folder = "SaveOnly".equals(disposition) ? "drafts" : "SendOnly".equals(disposition) ? null : "sentitems";
        if (!all(request, "SavedItemFolderId").isEmpty()) {
            folder = all(all(request, "SavedItemFolderId").get(0), "DistinguishedFolderId").get(0).getAttribute("Id");
        }
        if (folder != null && !FOLDERS.contains(folder)) {
            error(out, "CreateItem", "ErrorFolderNotFound", "The folder does not exist");
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (Element message : all(request, "Message")) {
            List<String> to = new ArrayList<>();
            // Every EmailAddress under the message counts as a recipient, To, Cc and Bcc alike,
            // and all end up in one to string; a real server keeps these lists apart.
            for (Element address : all(message, "EmailAddress")) to.add(address.getTextContent());
            if (to.isEmpty() && !"drafts".equals(folder)) {
                error(out, "CreateItem", "ErrorInvalidRecipients", "The message has no recipient");
                return;
            }
            Item item = new Item(mLogin, "", String.join(", ", to), text(message, "Subject"), text(message, "Body"));
            item.read = true;
            if (folder != null) {
                store(item, folder);
                ids.append("<t:Message><t:ItemId Id=\"").append(item.id).append("\"/></t:Message>");
            }
        }
        success(out, "CreateItem").append("<m:Items>").append("SaveOnly".equals(disposition) ? ids : "")
                .append("</m:Items></m:CreateItemResponseMessage>");
    }

    private void updateItem(StringBuilder out, Element change) {
        Item item = find(all(change, "ItemId").get(0).getAttribute("Id"));
        if (item == null) {
            error(out, "UpdateItem", "ErrorItemNotFound", "The item does not exist");
            return;
        }
        for (Element field : all(change, "SetItemField")) {
            if (!"message:IsRead".equals(all(field, "FieldURI").get(0).getAttribute("FieldURI"))) {
                error(out, "UpdateItem", "ErrorInvalidPropertySet", "This server only sets message:IsRead");
                return;
            }
            item.read = Boolean.parseBoolean(text(field, "IsRead"));
        }
        success(out, "UpdateItem").append("<m:Items><t:Message><t:ItemId Id=\"").append(item.id)
                .append("\"/></t:Message></m:Items></m:UpdateItemResponseMessage>");
    }

    // moves the item to the folder (a new id, as on Exchange), or deletes it for a null folder
    private void moveItem(StringBuilder out, String operation, String id, String folder) {
        Item item = find(id);
        if (item == null) {
            error(out, operation, "ErrorItemNotFound", "The item does not exist");
            return;
        }
        if (folder != null && !FOLDERS.contains(folder)) {
            error(out, operation, "ErrorFolderNotFound", "The folder does not exist");
            return;
        }
        if (folder == null) {
            mItems.remove(item);
        } else {
            store(item, folder);
        }
        success(out, operation);
        if (folder != null && operation.equals("MoveItem")) {
            out.append("<m:Items><t:Message><t:ItemId Id=\"").append(item.id).append("\"/></t:Message></m:Items>");
        }
        out.append("</m:").append(operation).append("ResponseMessage>");
    }

    private Item find(String id) {
        for (Item item : mItems) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    private static StringBuilder success(StringBuilder out, String operation) {
        return out.append("<m:").append(operation)
                .append("ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>");
    }

    private static void error(StringBuilder out, String operation, String code, String text) {
        out.append("<m:").append(operation).append("ResponseMessage ResponseClass=\"Error\"><m:MessageText>")
                .append(text).append("</m:MessageText><m:ResponseCode>").append(code).append("</m:ResponseCode></m:")
                .append(operation).append("ResponseMessage>");
    }

    private static String watermark(int position) {
        return Base64.getEncoder().encodeToString(("wm" + position).getBytes(StandardCharsets.UTF_8));
    }

    // the event position a watermark stands for, or -1 for one this server did not give
    private int position(String watermark) {
        try {
            String text = new String(Base64.getDecoder().decode(watermark), StandardCharsets.UTF_8);
            int position = Integer.parseInt(text.substring(2));
            return (text.startsWith("wm") && position >= 0 && position <= mNewMail.size()) ? position : -1;
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private static List<Element> all(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
        return elements;
    }

    private static Element firstChild(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) return (Element) node;
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        List<Element> elements = all(parent, localName);
        return elements.isEmpty() ? null : elements.get(0).getTextContent();
    }

    private static String escape(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One mail of the mailbox. */
    public static class Item {
        public final String from;
        public final String fromName;
        /** the recipients' addresses, comma-separated (sent mail only) */
        public final String to;
        public final String subject;
        public final String body;
        public String id;
        public String folder;
        public boolean read;

        Item(String from, String fromName, String to, String subject, String body) {
            this.from = from;
            this.fromName = fromName;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private static class Subscription {
        final Set<String> folders = new HashSet<>();
        boolean newMail;
    }
}
