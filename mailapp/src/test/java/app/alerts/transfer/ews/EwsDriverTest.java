/*
 * Opens EwsDriver through MailHelper against an ExchangeStandIn server created fresh for each
 * test. getNewItems reports the subscription id and watermark to the observer, which stores them
 * in fields. open passes those fields to each new MailHelper, so separate opens act as successive
 * scans of one mailbox. Deleted items go to the server's deleteditems folder, and a later call on
 * such an item fails with an EwsException.
 */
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
    /**
     * Saves the state each scan reports, so the next open resumes from it.
     */
    private final MailHelper.EwsObserver observer = (subscriptionId, mark) -> {
        subscription = subscriptionId;
        watermark = mark;
    };

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server and a new instance of this class, so subscription and
        // watermark start as null.
        exchange = new ExchangeStandIn("alice", "secret");
    }

    @After
    public void stopServer() {
        exchange.stop();
    }

    private EwsDriver open(String password) {
        MailHelper helper = new MailHelper("127.0.0.1", "alice", password, "", exchange.getUrl());
        // Must be called before open so that the driver resumes from the saved subscription and
        // watermark.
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
        // With no saved state, the first scan only fixes a starting watermark. Mail delivered
        // before it is not reported.
        assertEquals(List.of(), open("secret").getNewItems(observer));

        String id = exchange.deliver("bob@example.com", "Bob", "Server down", "It is down.");
        EwsDriver driver = open("secret");
        // Mail delivered after the saved watermark is reported by its id, and getItem returns its
        // sender, subject and body.
        assertEquals(List.of(id), driver.getNewItems(observer));
        EwsDriver.Item item = driver.getItem(id);
        assertEquals("Bob", item.senderName);
        assertEquals("bob@example.com", item.senderAddress);
        assertEquals("Server down", item.subject);
        assertEquals("It is down.", item.body);
        // A scan starting from the watermark just saved finds nothing new, so each mail is
        // reported once.
        assertEquals(List.of(), open("secret").getNewItems(observer));

        // a subscription the server dropped is made again from the kept watermark
        String later = exchange.deliver("bob@example.com", "Bob", "Server up", "");
        subscription = "expired";
        assertEquals(List.of(later), open("secret").getNewItems(observer));
        // The observer stored the new subscription, replacing the stale one.
        assertFalse("expired".equals(subscription));
    }

    /** Mark read, delete, archive and reply go through AppUtils (AppUtilsMailTest); here the error of a mail gone. */
    @Test
    public void anItemThatLeftTheInboxIsNotFound() throws Exception {
        String deleted = exchange.deliver("bob@example.com", "Bob", "Delete me", "");
        EwsDriver driver = open("secret");
        // deleteItem moves the mail to deleteditems rather than erasing it.
        driver.deleteItem(deleted);
        assertEquals("Delete me", exchange.folder("deleteditems").get(0).subject);
        try {
            driver.markRead(deleted);
            fail("marked a mail that left the inbox");
        } catch (EwsDriver.EwsException ex) {
            // An item that left the inbox gives an EwsException with code ErrorItemNotFound.
            assertEquals("ErrorItemNotFound", ex.code);
        }
    }
}
