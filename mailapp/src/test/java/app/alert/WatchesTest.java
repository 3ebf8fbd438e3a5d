/*
 * Sends alerts out along every wearable path the app has and feeds watch commands back in, all
 * under Robolectric, whose shadows record broadcasts and service starts. Each test first writes
 * preferences or provider rows. It then calls AlertManager, AlertSender or a service, and reads
 * the result from the shadow's broadcast list, its queue of started services, the wearable data
 * layer or a content provider. Reading the started-service queue empties it, so a test that reads
 * it must build the services it needs from the intents it took. Ui.await polls until a background
 * result appears.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCards;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.util.ParcelableUtil;
import com.sonyericsson.extras.liveware.aef.notification.LiveWareHostProvider;
import com.sonyericsson.extras.liveware.aef.notification.Notification;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.MailFixture;
import app.launch.Ui;
import app.obbedor.SonyNotificationExt;
import app.toq.ToqManager;
import com.pelvofen.mailapplib.androidnotification.AlertSender;
import com.pelvofen.mailapplib.androidnotification.WearAppReceiveService;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

/** The watches and accessories an alert reaches, and the commands they send back. */
@RunWith(RobolectricTestRunner.class)
public class WatchesTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, fetched again in setUp; tests write accessory and command
     * settings here before they trigger an alert.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void alertReachesEachAccessoryAndTheWatchAppGetsItsDataItem() throws Exception {
        // command1 is set to 3 here so that it can be checked later as cmd1 in the watch app's
        // data item.
        prefs.edit().putBoolean("show_accessory", true).putBoolean("enable_watch_app", true)
                .putInt("command1", 3).commit();
        ContentValues vibrate = new ContentValues();
        vibrate.put("accessoryIsVibrate", 1);
        // Sets accessoryIsVibrate on alert row 1; with this flag set, the data item below is
        // expected to carry vibrate_pattern "0,300".
        context.getContentResolver().update(AlertContract.ALERTS_URI, vibrate, "_id=1", null);

        new AlertManager(context, new android.os.Handler(Looper.getMainLooper()), "Default", 0)
                .scanAlerts(TestMessage.mail("bob@example.com", "Server down", "It is down."));

        List<String> actions = new ArrayList<>();
        // The shadow only records broadcasts, so their actions are collected to check that both
        // notification broadcasts went out.
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            actions.add(broadcast.getAction());
        }
        assertTrue(actions.contains("com.getpebble.action.SEND_NOTIFICATION"));
        assertTrue(actions.contains("org.metawatch.manager.NOTIFICATION"));
        Intent watchApp = null;
        List<String> services = new ArrayList<>();
        // getNextStartedService removes each intent from the shadow's queue, so this loop empties
        // it; the WearAppSendService intent is kept because it is needed to run that service by
        // hand.
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null;
                intent = shadowOf(context).getNextStartedService()) {
            services.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(WearAppSendService.class.getName())) {
                watchApp = intent;
            }
        }
        assertTrue(services.contains(SonyNotificationExt.class.getName()));
        assertTrue(services.contains("app.liveview.plugin.core.service.LiveViewService"));

        // Robolectric does not run a started service by itself, so the captured intent is replayed
        // through create and startCommand to make WearAppSendService publish its data item.
        Robolectric.buildService(WearAppSendService.class, watchApp).create().startCommand(0, 1);
        // The data item appears asynchronously; await polls until the /watch-only path has a map.
        Ui.await(() -> Wearable.getDataMapForTest(context, "/watch-only") != null);
        DataMap item = Wearable.getDataMapForTest(context, "/watch-only");
        // The title is the sender address and the text begins with the subject; cmd1 repeats the
        // command1 preference of 3.
        assertEquals(0, item.getInt("op"));
        assertEquals("bob@example.com", item.getString("title"));
        assertTrue(item.getString("text").startsWith("Server down"));
        assertEquals(3, item.getInt("cmd1"));
        assertEquals("0,300", item.getString("vibrate_pattern"));
    }

    @Test
    public void commandFromTheWatchIsDone() throws Exception {
        // A messages row of type 1 with a phone number in replyTo; its generated _id goes into
        // notification_info_id so the command points at this row.
        ContentValues row = new ContentValues();
        row.put("type", 1);
        row.put("replyTo", "+15550100");
        Uri message = context.getContentResolver().insert(AlertContract.MESSAGES_URI, row);
        // Only create is run, because this service is driven by a data change rather than by a
        // start intent.
        WearAppReceiveService service = Robolectric.buildService(WearAppReceiveService.class).create().get();
        // Builds the map a watch would write on /watch-command: op 3, cmd_id 100 and the reply
        // text in string_data.
        PutDataMapRequest command = PutDataMapRequest.create("/watch-command");
        command.getDataMap().putInt("op", 3);
        command.getDataMap().putInt("cmd_id", 100);
        command.getDataMap().putInt("notification_info_id", Integer.parseInt(message.getLastPathSegment()));
        command.getDataMap().putString("string_data", "On my way");

        // idle runs pending main-looper work so the handling started by the data change can go on;
        // the SMS may still go out later, hence the await.
        WearableListenerService.deliverDataChangedForTest(service, command);
        Ui.idle();

        // The shadow SmsManager keeps the last text sent; matching "On my way" shows that
        // string_data reached it.
        Ui.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    /**
     * Counts the rows in the LiveWare host provider's Event table, so a test can see events added
     * and then removed by actions.
     */
    private int events() {
        try (Cursor cursor = context.getContentResolver().query(Notification.Event.URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void sonyGetsOneEventAndItsActionsDoTheirWork() throws Exception {
        // The provider is registered before any alert is sent, so inserts made by
        // SonyNotificationExt have a provider to reach.
        Robolectric.setupContentProvider(LiveWareHostProvider.class, Notification.AUTHORITY);
        MailFixture mail = new MailFixture(context);
        // A real message is delivered to the fixture's server, so action_1 has a server message it
        // can mark SEEN.
        String msgId = mail.deliver("bob@example.com", "Server down", "It is down.").getMessageID();
        prefs.edit().putInt("command1", 3).putInt("command2", 4).commit();
        // Two detailed alerts, ids "7" and "8": the first points at the fixture's account and
        // message, the second at account 1 and a message id that was never delivered.
        AlertSender.sendSonyDetailedAlert(context, "7", Integer.toString(mail.accountId), "bob", "Server down",
                "INBOX", msgId, "bob@example.com", "Server down");
        AlertSender.sendSonyDetailedAlert(context, "8", "1", "ann", "Lunch", "INBOX", "<b@x>",
                "ann@example.com", "Lunch");
        ServiceController<SonyNotificationExt> sony = null;
        // Each queued intent is run through a new SonyNotificationExt controller, and the last one
        // is kept to receive the action intents; two alerts must give two events.
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null;
                intent = shadowOf(context).getNextStartedService()) {
            sony = Robolectric.buildService(SonyNotificationExt.class, intent).create().startCommand(0, 1);
        }
        assertEquals(2, events());

        // A VIEW_EVENT_INTENT with action_1 on event 1, with command1 and command2 set above; it
        // must remove that event and mark the server message read.
        Intent action = new Intent(Notification.Intents.VIEW_EVENT_INTENT);
        action.putExtra("action", "action_1");
        action.putExtra("event_id", 1);
        sony.withIntent(action).startCommand(0, 2);
        Ui.await(() -> events() == 1);
        Ui.await(() -> mail.inboxFlags().contains(Flags.Flag.SEEN));
        // The mail server is stopped before action_2, and event 2 must still be removed without
        // it.
        mail.stop();
        action.putExtra("action", "action_2");
        action.putExtra("event_id", 2);
        // startId goes up with each call, so every startCommand is a new delivery to the same
        // service instance.
        sony.withIntent(action).startCommand(0, 3);
        Ui.await(() -> events() == 0);
    }

    /**
     * Reads the deck the Toq code saved in toq_prefs_file, rebuilds it with
     * RemoteDeckOfCards.CREATOR and counts its cards.
     */
    private int cards() {
        String saved = context.getSharedPreferences("toq_prefs_file", 0).getString("deck_of_cards_key", null);
        return ParcelableUtil.unmarshall(saved, RemoteDeckOfCards.CREATOR).getListCard().size();
    }

    @Test
    public void toqKeepsTwentyCardsNotifiesAndRunsMenuOptions() throws Exception {
        // installApplet must succeed first; the alerts below add their cards to the installed
        // deck.
        assertTrue(ToqManager.getInstance(context).installApplet(context));
        // 21 alerts, while the deck keeps 20 cards: cards() stays at 20 but the notification list
        // records all 21.
        for (int i = 1; i <= 21; i++) {
            AlertSender.sendToqAlert(context, Integer.toString(i), "bob", "Subject " + i, "text " + i);
        }
        assertEquals(20, cards());
        DeckOfCardsManager toq = DeckOfCardsManager.getInstance(context);
        assertEquals(21, toq.getNotificationsForTest().size());

        // Picking remove_notice on card "21" takes the deck from 20 to 19 cards; idle and await
        // cover work done after the menu callback.
        toq.selectMenuOptionForTest("21", context.getString(StringIds.remove_notice));
        Ui.idle();
        Ui.await(() -> cards() == 19);

        // the options on a mail: mark it read on the server, send a canned reply to its sender
        MailFixture mail = new MailFixture(context);
        // mail.message gives the row id of the delivered server message, and that id becomes the
        // card id, so the menu options act on that mail.
        String id = Integer.toString(mail.message("Server down",
                mail.deliver("bob@example.com", "Server down", "It is down.").getMessageID()));
        AlertSender.sendToqAlert(context, id, "bob", "Server down", "It is down.");
        toq.selectMenuOptionForTest(id, context.getString(StringIds.mark_as_read));
        Ui.await(() -> mail.inboxFlags().contains(Flags.Flag.SEEN));
        toq.selectMenuOptionForTest(id, context.getString(StringIds.canned_reply_name1));
        // The server has then received 2 messages, the delivered one and the canned reply, and the
        // reply's first recipient must be the original sender.
        Ui.await(() -> mail.greenMail.getReceivedMessages().length == 2);
        assertEquals("bob@example.com", mail.greenMail.getReceivedMessages()[1].getAllRecipients()[0].toString());
        mail.stop();
    }

    @Test
    public void pebbleAppAndLiveViewGetTheirIntents() {
        // current_accessory is set to 3; the first recorded broadcast must then be the app SEND
        // action, whose JSON msg_data carries the id 7.
        prefs.edit().putInt("current_accessory", 3).commit();
        AlertSender.dismissPebbleNotification(context, 7);
        Intent pebble = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("com.getpebble.action.app.SEND", pebble.getAction());
        assertTrue(pebble.getStringExtra("msg_data").contains("\"value\":7"));

        // sendLiveViewAlert only starts LiveViewService; running the captured intent makes the
        // service broadcast the ANNOUNCE that carries the subject as message.
        AlertSender.sendLiveViewAlert(context, "bob", "Server down");
        Intent live = shadowOf(context).getNextStartedService();
        Robolectric.buildService(app.liveview.plugin.core.service.LiveViewService.class, live).create()
                .startCommand(0, 1);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // The newest broadcast is taken because the earlier dismiss broadcast is still in the
        // shadow's list.
        Intent announce = sent.get(sent.size() - 1);
        assertEquals("com.sonyericsson.extras.liveview.ANNOUNCE", announce.getAction());
        assertEquals("Server down", announce.getStringExtra("message"));
    }
}
