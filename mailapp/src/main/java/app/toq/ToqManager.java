/*
 * Bridges the app's alerts to a Toq watch through the deck-of-cards API: showNotification stores
 * each alert as a card in a persisted list deck capped at 20 and pushes a vibrating pop-up. Menu
 * choices from the watch reach ToqEventListener, hop to the main thread and then a worker thread,
 * where the chosen label is matched against command names and reply labels and routed to AppUtils
 * or to deck edits. Adding or removing a card loads the marshalled deck from a private preferences
 * file, changes it, pushes it with updateDeckOfCards and saves it back. A main-looper Handler
 * re-runs initialize after one minute, then every five.
 */
package app.toq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;
import app.alerts.transfer.log.Logger;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.DeckOfCardsEventListener;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.Card;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.NotificationTextCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.SimpleTextCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManagerListener;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCards;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCardsException;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteResourceStore;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteToqNotification;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource.DeckOfCardsLauncherIcon;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.util.ParcelableUtil;

public class ToqManager {
  final static String TAG = "e.d.a.d1.a";

  /**
   * Holds the one shared manager, which keeps the Context from the first getInstance call; the
   * context arguments of later calls are ignored.
   */
  @SuppressLint("StaticFieldLeak")
  private static ToqManager instance;
  /**
   * One receiver object is reused so registerStateReceiver can unregister it before registering it
   * again.
   */
  private final ToqStateReceiver receiver = new ToqStateReceiver();
  /**
   * Runs on the main looper; each message, whatever its what value, starts pollTask on a new
   * thread so initialize runs off the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      final Thread t = new Thread(pollTask);
      t.start();

      // Rechecks the logging preferences on each poll; in this class showAccessory is only ever
      // set to true here, never back to false.
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      if (sp.getBoolean("show_accessory", false) && sp.getInt("current_accessory", -1) == 0) {
        showAccessory = true;
      }
    }
  };
  /**
   * Id of the card most recently passed to showNotification; a menu event whose id is the literal
   * "notification" acts on this id instead.
   */
  static String lastNotificationId = "";

  private DeckOfCardsManager api;
  boolean showAccessory = false;

  /**
   * One refresh cycle: re-initializes the API, then queues the next message 300000 ms (five
   * minutes) later, so the cycle repeats only as long as initialize returns normally; an exception
   * skips the requeue.
   */
  private final Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      try {
        initialize();

        // Refresh every 5 minutes
        handler.sendEmptyMessageDelayed(1, 300000L);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Open, visible, invisible and closed events are only logged; menu selections are the only
   * events that cause work.
   */
  class ToqEventListener implements DeckOfCardsEventListener {

    private ToqEventListener() {
    }

    @Override
    public void onCardOpen(String id) {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: notification opened: " + id);
      }
    }

    @Override
    public void onMenuOptionSelected(String id, String option) {
      Log.i(TAG, "onMenuOptionSelected: " + option);
      // Posting to the main looper makes MenuOptionTask.run and its ensureConnected call happen on
      // the main thread, whatever thread delivers the event.
      new Handler(context.getMainLooper()).post(new MenuOptionTask(id, option));
    }

    @Override
    public void onCardInvisible(String id) {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: notification invisible: " + id);
      }
    }

    @Override
    public void onCardVisible(String id) {

      if (showAccessory) {
        Logger.verbose(TAG, "Toq: notification visible: " + id);
      }
    }

    @Override
    public void onCardClosed(String id) {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: notification closed: " + id);
      }
    }

    /**
     * Carries the card id and chosen option label from the event to the worker thread.
     */
    class MenuOptionTask implements Runnable {
      final String id;
      final String option;

      MenuOptionTask(String id, String option) {
        this.id = id;
        this.option = option;
      }

      @Override
      public void run() {
        // Checks the connection on the main thread, then does the option's work on a new thread.
        ensureConnected();
        Runnable r = new MenuOptionRunnable(this);
        new Thread(r).start();
      }

      class MenuOptionRunnable implements Runnable {
        final MenuOptionTask task;

        MenuOptionRunnable(MenuOptionTask task) {
          this.task = task;
        }

        @Override
        public void run() {
          AppUtils.prepareSession(context);
          AppUtils.clearAll(context);
          String id = task.id;
          final String option = task.option;
          // Example: an event with id "notification" while lastNotificationId is "42" acts on
          // "42"; any other id is used as given.
          if (id.equals("notification")) {
            id = lastNotificationId;
          }
          // Branches are tried in order and the first matching label wins, so a reply label equal
          // to a built-in label, such as the open label, runs the built-in action; the labels
          // arrive as built by getMenuOptions.
          if (option.equals(context.getString(StringIds.open))) {
            openNotification(id);
          } else if (option.equals(context.getString(StringIds.delete)) ||
              option.equals(context.getString(StringIds.remove_notice))) {
            deleteNotification(id);
          } else if (option.equals(context.getString(StringIds.mark_as_read))) {
            markAsRead(id);
          } else if (option.equals(context.getString(StringIds.delete_message))) {
            deleteMessage(id);
          } else if (option.equals(context.getString(StringIds.delete_all))
              || option.equals(context.getString(StringIds.remove_all))
              ) {
            ToqManager.this.deleteAllCards();
          } else if (option.equals(context.getString(StringIds.mark_high_pri))) {
            markHighPriority(id);
          } else if (option.equals(context.getString(StringIds.archive))) {
            archiveNotification(id);
          } else {
            // Labels not built in are checked against five reply slots; each slot has a fixed
            // localized name and a user-set name, the two texts getMenuOptions can show for that
            // slot.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            final String canned1Label = context.getString(StringIds.canned_reply_name1);
            final String canned2Label = context.getString(StringIds.canned_reply_name2);
            final String canned3Label = context.getString(StringIds.canned_reply_name3);
            final String canned4Label = context.getString(StringIds.canned_reply_name4);
            final String canned5Label = context.getString(StringIds.canned_reply_name5);

            final String custom1Label = sp.getString("accessory_action1_name", "");
            final String custom2Label = sp.getString("accessory_action2_name", "");
            final String custom3Label = sp.getString("accessory_action3_name", "");
            final String custom4Label = sp.getString("accessory_action4_name", "");
            final String custom5Label = sp.getString("accessory_action5_name", "");

            // Both labels of slot n send the same text, accessory_action{n}_data, falling back to
            // canned_reply_default_n; e.g. choosing the slot-2 custom name sends
            // accessory_action2_data.
            if (option.equals(canned1Label)) {
              String reply = sp.getString("accessory_action1_data",
                  context.getString(StringIds.canned_reply_default_1));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(custom1Label)) {
              String reply = sp.getString("accessory_action1_data",
                  context.getString(StringIds.canned_reply_default_1));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(canned2Label)) {
              String reply = sp.getString("accessory_action2_data",
                  context.getString(StringIds.canned_reply_default_2));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(custom2Label)) {
              String reply = sp.getString("accessory_action2_data",
                  context.getString(StringIds.canned_reply_default_2));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(canned3Label)) {
              String reply = sp.getString("accessory_action3_data",
                  context.getString(StringIds.canned_reply_default_3));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(custom3Label)) {
              String reply = sp.getString("accessory_action3_data",
                  context.getString(StringIds.canned_reply_default_3));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(canned4Label)) {
              String reply = sp.getString("accessory_action4_data",
                  context.getString(StringIds.canned_reply_default_4));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(custom4Label)) {
              String reply = sp.getString("accessory_action4_data",
                  context.getString(StringIds.canned_reply_default_4));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(canned5Label)) {
              String reply = sp.getString("accessory_action5_data",
                  context.getString(StringIds.canned_reply_default_5));
              ToqManager.this.sendCannedReply(id, reply);
            } else if (option.equals(custom5Label)) {
              String reply = sp.getString("accessory_action5_data",
                  context.getString(StringIds.canned_reply_default_5));
              ToqManager.this.sendCannedReply(id, reply);
            } else {
              // An unmatched label changes nothing; it only logs an error when logging is on.
              if (showAccessory) {
                Logger.error(TAG, "Command not supported: " + option);
              }
            }
          }
          if (showAccessory) {
            Logger.verbose(TAG, "Toq: option selected: " + option);
          }
        }
      }
    }
  }

  final Context context;
  private final SharedPreferences prefs;

  private final InstallListener installListener = new InstallListener();
  private final ToqEventListener eventListener = new ToqEventListener();

  /**
   * Order matters: context is set before initialize reads it, and the first refresh is queued
   * 60000 ms out, after which pollTask repeats every five minutes.
   */
  private ToqManager(Context context) {
    this.context = context;
    initialize();
    prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    handler.sendEmptyMessageDelayed(1, 60000L);
  }

  /**
   * Removes the card with this id from the stored deck and pushes the shortened deck to the watch;
   * a confirmation pop-up follows unless confirmation_notification is false.
   */
  final void deleteNotification(String id) {
    if (showAccessory) {
      Logger.verbose(TAG, "Toq: onDelete: notification ID: " + id);
    }
    Card card = null;
    RemoteDeckOfCards deck = null;
    try {
      // A load failure leaves deck null, so it is handled like having no stored deck and the
      // method returns below.
      deck = loadDeck();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (deck == null) {
      if (showAccessory) {
        Logger.warn(TAG, "Toq: onDelete: no notifications found -- aborting: " + id);
      }
      return;
    }

    // Linear scan of the list by card id.
    final ListCard cards = deck.getListCard();
    for (int i = 0; i < cards.size(); i++) {
      Card c = cards.childAtIndex(i);
      if (id.equals(c.getId())) {
        card = c;
        break;
      }
    }

    // Only the first card whose getId() equals id is removed. The stored deck and the confirmation
    // change only after api.updateDeckOfCards returns without throwing.
    if (card != null) {
      cards.remove(card);
      try {
        final RemoteResourceStore resp = new RemoteResourceStore();
        api.updateDeckOfCards(deck, resp);
        saveDeck(deck);
        if (prefs.getBoolean("confirmation_notification", true)) {
          sendNotification(context, context.getString(StringIds.removed), context
              .getString(StringIds.removed_toq));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      if (showAccessory) {
        Logger.warn(TAG, "Toq: onDelete: cannot find notification to remove -- aborting: " + id);
      }

    }
  }

  /**
   * deleteMessage, markAsRead and archiveNotification pass the AppUtils result to notifyResult;
   * markHighPriority and openNotification call AppUtils without reporting. None of these touches
   * the watch deck.
   */
  final void deleteMessage(String id) {
    AppUtils.notifyResult(context, AppUtils.deleteAlert(context, id));
  }

  final void markAsRead(String id) {
    AppUtils.notifyResult(context, AppUtils.markAsRead(context, id));
  }
  final void markHighPriority(String id) {
    AppUtils.markHighPriority(context, id);
  }
  final void openNotification(String id) {
    AppUtils.openMessage(context, id);
  }

  final void archiveNotification(String id) {
    AppUtils.notifyResult(context, AppUtils.archiveAlert(context, id));
  }

  /**
   * Sends via AppUtils.sendReply and, unless confirmation_notification is false, shows a sent or
   * failed pop-up chosen by its boolean result.
   */
  final void sendCannedReply(String id, String reply) {
    boolean b =
        AppUtils.sendReply(context, null, id, reply);
    if (prefs.getBoolean("confirmation_notification", true)) {
      if (b) {
        sendNotification(context, context.getString(StringIds.sent), context.getString(StringIds
            .send_success_toq));
      } else {

        sendNotification(context, context.getString(StringIds.failed), context.getString(StringIds
            .send_fail_toq));
      }
    }
  }

  /**
   * Runs from the constructor and every poll: listeners are removed before being added so each
   * stays registered once, and the receiver is registered again each time.
   */
  private void initialize() {
    api = DeckOfCardsManager.getInstance(context);
    api.removeDeckOfCardsManagerListener(installListener);
    this.api.addDeckOfCardsManagerListener(installListener);

    this.api.removeDeckOfCardsEventListener(eventListener);
    this.api.addDeckOfCardsEventListener(eventListener);

    registerStateReceiver(this.context);
    // Disconnecting first makes every call do a fresh connect, not only when the API reports no
    // connection.
    this.api.disconnect();
    ensureConnected();
  }

  private void registerStateReceiver(Context context) {
    try {
      // Unregistering a receiver that is not registered throws, as on the first call; the
      // throwable is caught so registration proceeds.
      context.unregisterReceiver(this.receiver);
    } catch (Throwable t) {
      t.printStackTrace();
    }

    IntentFilter filter = new IntentFilter();
    // Bluetooth, pairing and connection changes are all delivered, but ToqStateReceiver acts only
    // on connected and disconnected.
    filter.addAction("com.qualcomm.toq.smartwatch.bluetooth.enabled");
    filter.addAction("com.qualcomm.toq.smartwatch.bluetooth.disabled");
    filter.addAction("com.qualcomm.toq.smartwatch.paired");
    filter.addAction("com.qualcomm.toq.smartwatch.unpaired");
    filter.addAction("com.qualcomm.toq.smartwatch.connected");
    filter.addAction("com.qualcomm.toq.smartwatch.disconnected");
    // The Toq app sends these, so the receiver is exported on Android 13 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(this.receiver, filter);
    }
  }

  /**
   * Used for the short "removed"/"sent"/"failed" confirmations. An api.sendNotification failure is only logged.
   */
  private void sendNotification(Context context, final String title, String message) {
    // The empty header and message placeholders are replaced by the setters below; unlike
    // sendAlert it sets no menu options and no vibration.
    final NotificationTextCard model =
        new NotificationTextCard(System.currentTimeMillis(), "", new String[] {
            ""});
    model.setReceivingEvents(true);
    model.setTitleText(title);
    model.setMessageText(new String[] {message});
    final RemoteToqNotification event = new RemoteToqNotification(context, model);
    try {
      api.sendNotification(event);
    } catch (RemoteDeckOfCardsException e) {
      Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
    }
  }

  /**
   * Adds a new card at the front of the stored deck and pushes the deck when the applet is
   * installed; load, save and push failures are only logged.
   */
  private void addCard(Context context, final String id, String title, String body, String
      actionId) {

    ensureConnected();

    RemoteDeckOfCards deck;

    try {
      deck = loadDeck();
      // No stored deck yet: start from an empty list.
      if (deck == null) {
        final ListCard cards = new ListCard();
        deck = new RemoteDeckOfCards(context, cards);
      }
    } catch (Exception e) {
      if (showAccessory) {
        Logger.error(TAG, "Toq: Exception: " + e.getMessage());
      }
      return;
    }

    ListCard cards = deck.getListCard();
    // New cards go to the front; at 20 cards the last one is dropped
    if (cards.size() == 20) {
      // Worked: a deck of 20 loses index 19, then the new card at index 0 brings it back to 20.
      cards.remove(cards.size() - 1);
    }

    final SimpleTextCard card = new SimpleTextCard(id, title, System
        .currentTimeMillis(), body, new String[] {""});
    card.setReceivingEvents(true);
    final String[] menuOptions = getMenuOptions(context);
    card.setMenuOptions(menuOptions);
    card.setShowDivider(true);
    card.setHeaderText(title);
    card.setTitleText(body);
    card.setMessageText(new String[] {actionId});
    card.setReceivingEvents(true);
    card.setShowDivider(true);
    card.setTimeMillis(System.currentTimeMillis());
    cards.add(0, card);
    try {
      // Saved before the push, so the stored deck keeps the card even when the applet is not
      // installed or the update throws; the next successful update carries it.
      saveDeck(deck);
    } catch (Exception e) {
      if (showAccessory) {
        Logger.error(TAG, "Toq: Cannot store cards: " + e.getMessage());
      }
    }
    final RemoteResourceStore resp = new RemoteResourceStore();
    try {
      if (api.isInstalled()) {

        if (showAccessory) {
          Logger.verbose(TAG, "Toq: installed: updating");
        }
        api.updateDeckOfCards(deck, resp);
      } else {
        if (showAccessory) {
          Logger.warn(TAG, "Warning: Toq Applet deactivated: Go to Qualcomm Toq App" +
              " -> 'More " +
              "Applets' to reactivate");
        }
      }
    } catch (Exception e) {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: Cannot send notification: " + e.getMessage());
      }
    }
  }

  /**
   * Pop-up for the same alert with vibration and the same menu options as the card, so choices on
   * it follow the same dispatch path.
   */
  private void sendAlert(Context context, String id, final String title, String
      body) {
    final NotificationTextCard model =
        new NotificationTextCard(System.currentTimeMillis(), id, new String[] {title});
    model.setReceivingEvents(true);
    model.setMenuOptions(getMenuOptions(context));
    model.setShowDivider(true);
    model.setVibeAlert(true);
    model.setTitleText(id);
    model.setMessageText(new String[] {title, body});
    final RemoteToqNotification event = new RemoteToqNotification(context, model);
    try {
      api.sendNotification(event);
    } catch (RemoteDeckOfCardsException e) {
      Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
    }
  }

  /**
   * Stores the deck as a ParcelableUtil string with version tag 140 in toq_prefs_file; apply
   * writes asynchronously, and loadDeck reads the string back but not the version.
   */
  private void saveDeck(RemoteDeckOfCards deckOfCards) {
    final SharedPreferences.Editor edit =
        this.context.getSharedPreferences("toq_prefs_file", Context.MODE_PRIVATE).edit();
    edit.putString("deck_of_cards_key", ParcelableUtil.marshall(deckOfCards));
    edit.putInt("deck_of_cards_version_key", 140);
    edit.apply();
  }

  /**
   * Reads an image from the app's assets; open errors are rethrown with the asset name, while
   * decodeStream returns null rather than throwing on undecodable data.
   */
  private Bitmap loadIcon(String icon) throws Exception {
    try (InputStream stream = context.getAssets().open(icon)) {
      return BitmapFactory.decodeStream(stream);
    } catch (Exception exception) {
      throw new Exception("An error occurred getting the icon: " + icon, exception);
    }

  }

  /**
   * Lazily creates the single instance under the class lock.
   */
  public static synchronized ToqManager getInstance(Context context) {
    ToqManager _instance = null;
    if (ToqManager.instance != null) {
      _instance = ToqManager.instance;
    }
    if (_instance == null) {
      instance = new ToqManager(context);
      _instance = instance;
    }
    return _instance;
  }

  /**
   * Builds the five menu labels shared by cards and pop-ups from prefs command1 to command5
   * (defaults 0, 9, 2, 3, 6), each mapped through CommandLabels.label.
   */
  private String[] getMenuOptions(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    final int cmd1 = sp.getInt("command1", 0);
    final int cmd2 = sp.getInt("command2", 9);

    final int cmd3 = sp.getInt("command3", 2);
    final int cmd5 = sp.getInt("command5", 6);
    final int cmd4 = sp.getInt("command4", 3);

    String[] options =
        new String[] {
            context.getString(CommandLabels.label(cmd1)),
            context.getString(CommandLabels.label(cmd2)),
            context.getString(CommandLabels.label(cmd3)),
            context.getString(CommandLabels.label(cmd4)),
            context.getString(CommandLabels.label(cmd5))
        };
    // A slot whose command is 2 shows a reply name instead: with the defaults, slot 3 shows
    // accessory_action3_name or else canned_reply_name3, labels MenuOptionRunnable matches to
    // reply slots.
    if (cmd1 == 2) {
      options[0] = sp.getString("accessory_action1_name", this.context.getString(StringIds
          .canned_reply_name1));
    }
    if (cmd2 == 2)
      options[1] = sp.getString("accessory_action2_name", this.context.getString(StringIds
          .canned_reply_name2));
    if (cmd3 == 2)
      options[2] = sp.getString("accessory_action3_name", this.context.getString(StringIds
          .canned_reply_name3));
    if (cmd4 == 2)
      options[3] = sp.getString("accessory_action4_name", this.context.getString(StringIds
          .canned_reply_name4));
    if (cmd5 == 2)
      options[4] = sp.getString("accessory_action5_name", this.context.getString(StringIds
          .canned_reply_name5));
    return options;
  }

  /**
   * Returns null when nothing is stored, which addCard treats as an empty deck and
   * deleteNotification as nothing to delete.
   */
  private RemoteDeckOfCards loadDeck() {

    // isSupported returns true, so this branch is not taken.
    if (!isSupported()) {
      Log.w("DeckOfCards", "ToqApiDemo.getStoredDeckOfCards - stored deck " +
          "of cards not valid for this version of the demo, recreating...");
      return null;
    }
    final SharedPreferences sharedPreferences =
        this.context.getSharedPreferences("toq_prefs_file", Context.MODE_PRIVATE);
    final String deckJson = sharedPreferences.getString("deck_of_cards_key", null);
    if (deckJson == null) {
      return null;
    }
    return ParcelableUtil.unmarshall(deckJson, RemoteDeckOfCards.CREATOR);
  }

  /**
   * Order: the card is stored and pushed first, then lastNotificationId is set, then the pop-up is
   * sent.
   */
  public void showNotification(Context context, final String id, String title, String
      body,
                               String actionId) {
    addCard(context, id, title, body, actionId);
    lastNotificationId = id;
    sendAlert(context, id, title, body);
  }
  /**
   * Only logs install outcomes; connect and disconnect callbacks do nothing.
   */
  private class InstallListener implements  DeckOfCardsManagerListener {


    @Override
    public void onUninstalled() {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: Uninstalled");
      }
    }

    @Override
    public void onInstallationDenied() {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: Installation Denied");
      }
    }

    @Override
    public void onInstallationSuccessful() {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: Installation successful");
      }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
  }
  /**
   * Connects only if the API reports no connection; a failed connect is swallowed, and later API
   * calls report failures through their own catch blocks.
   */
  public void ensureConnected() {
    if (!api.isConnected()) {
      try {
        api.connect();
      } catch (RemoteDeckOfCardsException e) {

      }
    }
  }
  public void deleteAllCards() {
    if (showAccessory) {
      Logger.verbose(TAG, "Toq: onDeleteAll");
    }
    ensureConnected();
    final ListCard cards = new ListCard();
    // Replaces the whole deck with an empty one instead of removing cards one at a time. The
    // stored deck is cleared only if api.updateDeckOfCards succeeds.
    RemoteDeckOfCards deck = new RemoteDeckOfCards(context, cards);

    try {
      final RemoteResourceStore resp = new RemoteResourceStore();

      api.updateDeckOfCards(deck, resp);
      saveDeck(deck);
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: onDeleteAll: Success");
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (showAccessory) {
        Logger.warn(TAG, "Toq: onDeleteAll: Failure: " + e.getMessage());
      }
    }
  }

    /**
     * Returns true if the applet is already installed or installation succeeds, false on any
     * exception, including a missing icon asset.
     */
    public boolean installApplet(Context context) {
    try {
      // Returns true without building anything when api.isInstalled() already reports true.
      if (api.isInstalled()) {
        return true;
      }
      final ListCard cards = new ListCard();
      RemoteDeckOfCards deck = new RemoteDeckOfCards(context, cards);
      // Two asset icons, white with id 1 and color with id 2, are set on the empty deck through
      // resp before it is installed.
      final DeckOfCardsLauncherIcon whiteIcon = new DeckOfCardsLauncherIcon("white",
          loadIcon("toq_white.png"), 1);
      final DeckOfCardsLauncherIcon colorIcon = new DeckOfCardsLauncherIcon("color",
          loadIcon("toq_color.png"), 2);
      final RemoteResourceStore resp = new RemoteResourceStore();
      deck.setLauncherIcons(resp, new DeckOfCardsLauncherIcon[] {
          whiteIcon, colorIcon});
      api.installDeckOfCards(deck, resp);
    } catch (RemoteDeckOfCardsException e) {
      e.printStackTrace();
      return false;
    } catch (Exception e) {
        e.printStackTrace();
        return false;
    }
    return true;
  }

  /**
   * Reports false instead of throwing when the API check fails.
   */
  public boolean isInstalled() {
    try {
      return api.isInstalled();
    } catch (RemoteDeckOfCardsException e) {
      if (showAccessory) {
        Logger.verbose(TAG, "Toq: isInstalled: Exception");
      }
      return false;
    }
  }

  /**
   * Returns true in every case, so loadDeck never rejects a stored deck.
   */
  private boolean isSupported() {
    return true;
  }
}
