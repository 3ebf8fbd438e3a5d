package app.launch;

import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3Store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

/**
 * The app reaches a mail server on its protocol's standard port (an account holds no port); test
 * servers listen on free ports. META-INF/javamail.providers of each app's tests puts these stores in
 * place of JavaMail's: each is JavaMail's own, connecting to the port set here for its protocol.
 */
public final class TestMailPorts {

    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    private TestMailPorts() {
    }

    /**
     * Starts GreenMail on free loopback ports for the protocols (ServerSetup.PROTOCOL_...), and points
     * the stores of each at its server. A busy machine may take more than GreenMail's default 2 s to
     * start a server.
     */
    public static GreenMail start(String... protocols) {
        ServerSetup[] setups = new ServerSetup[protocols.length];
        for (int i = 0; i < protocols.length; i++) {
            setups[i] = new ServerSetup(0, "127.0.0.1", protocols[i]);
            setups[i].setServerStartupTimeout(10000);
        }
        GreenMail greenMail = new GreenMail(setups);
        greenMail.start();
        for (AbstractServer server : new AbstractServer[] { greenMail.getImap(), greenMail.getImaps(),
                greenMail.getPop3(), greenMail.getPop3s() }) {
            if (server != null) {
                PORTS.put(server.getProtocol(), server.getPort());
            }
        }
        return greenMail;
    }

    private static int port(String protocol, int port) {
        return (port != -1) ? port : PORTS.getOrDefault(protocol, -1);
    }

    public static class Imap extends IMAPStore {
        public Imap(Session session, URLName url) {
            this(session, url, "imap", false);
        }

        Imap(Session session, URLName url, String name, boolean ssl) {
            super(session, url, name, ssl);
        }

        @Override
        protected synchronized boolean protocolConnect(String host, int port, String user, String password)
                throws MessagingException {
            return super.protocolConnect(host, port(name, port), user, password);
        }
    }

    public static class Imaps extends Imap {
        public Imaps(Session session, URLName url) {
            super(session, url, "imaps", true);
        }
    }

    public static class Pop3 extends POP3Store {
        public Pop3(Session session, URLName url) {
            this(session, url, "pop3", false);
        }

        private final String protocol;

        Pop3(Session session, URLName url, String name, boolean ssl) {
            super(session, url, name, ssl);
            protocol = name;
        }

        @Override
        protected synchronized boolean protocolConnect(String host, int port, String user, String password)
                throws MessagingException {
            return super.protocolConnect(host, port(protocol, port), user, password);
        }
    }

    public static class Pop3s extends Pop3 {
        public Pop3s(Session session, URLName url) {
            super(session, url, "pop3s", true);
        }
    }
}
