package app.alerts.transfer.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvofen.mailapplib.mail.MailHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.exchange.ExchangeStandIn;

/** Exchange accounts opened through MailHelper on the Exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EwsDriverTest {

    private ExchangeStandIn exchange;
    // the subscription state a scan keeps for the next one
    private String subscription;
    private String watermark;
    private final MailHelper.EwsObserver observer = (subscriptionId, mark) -> {
        subscription = subscriptionId;
        watermark = mark;
    };

    @Before
    public void startServer() throws Exception {
        exchange = new ExchangeStandIn("alice", "secret");
    }

    @After
    public void stopServer() {
        exchange.stop();
    }

    private EwsDriver open(String password) {
        MailHelper helper = new MailHelper("127.0.0.1", "alice", password, "", exchange.getUrl());
        helper.setEwsSessionState(subscription, watermark);
        helper.open(RuntimeEnvironment.getApplication(), 3, false, new MailHelper.MailHelperProperties());
        return helper.getEwsDriver();
    }

    @Test
    public void checkAccountTakesOnlyTheRightPassword() {
        assertTrue(open("secret").checkAccount());
        assertFalse(open("wrong").checkAccount());
    }

    @Test
    public void newMailSinceTheWatermarkIsFoundOnce() throws Exception {
        exchange.deliver("old@example.com", "Old", "Before the first scan", "");
        assertEquals(List.of(), open("secret").getNewItems(observer));

        String id = exchange.deliver("bob@example.com", "Bob", "Server down", "It is down.");
        EwsDriver driver = open("secret");
        assertEquals(List.of(id), driver.getNewItems(observer));
        EwsDriver.Item item = driver.getItem(id);
        assertEquals("Bob", item.senderName);
        assertEquals("bob@example.com", item.senderAddress);
        assertEquals("Server down", item.subject);
        assertEquals("It is down.", item.body);
        assertEquals(List.of(), open("secret").getNewItems(observer));

        // a subscription the server dropped is made again from the kept watermark
        String later = exchange.deliver("bob@example.com", "Bob", "Server up", "");
        subscription = "expired";
        assertEquals(List.of(later), open("secret").getNewItems(observer));
        assertFalse("expired".equals(subscription));
    }

    @Test
    public void replyLandsInSentItems() throws Exception {
        open("secret").sendMessage("Bob <bob@example.com>", "Re: Server down", "On it.");
        List<ExchangeStandIn.Item> sent = exchange.folder("sentitems");
        assertEquals(1, sent.size());
        assertEquals("bob@example.com", sent.get(0).to);
        assertEquals("Re: Server down", sent.get(0).subject);
        assertEquals("On it.", sent.get(0).body);
    }

    @Test
    public void markReadDeleteAndArchiveChangeTheItem() throws Exception {
        String read = exchange.deliver("bob@example.com", "Bob", "Read me", "");
        String deleted = exchange.deliver("bob@example.com", "Bob", "Delete me", "");
        String archived = exchange.deliver("bob@example.com", "Bob", "Archive me", "");
        EwsDriver driver = open("secret");

        driver.markRead(read);
        driver.deleteItem(deleted);
        String archivedId = driver.moveItem(archived, "archive");

        List<ExchangeStandIn.Item> inbox = exchange.folder("inbox");
        assertEquals(1, inbox.size());
        assertTrue(inbox.get(0).read);
        assertEquals("Delete me", exchange.folder("deleteditems").get(0).subject);
        assertEquals(archivedId, exchange.folder("archive").get(0).id);
        try {
            driver.markRead(deleted);
            fail("marked a mail that left the inbox");
        } catch (EwsDriver.EwsException ex) {
            assertEquals("ErrorItemNotFound", ex.code);
        }
    }
}
