// Stand-in for the Qualcomm Toq SDK's DeckOfCardsManager (the SDK and the Toq app are not here): it
// keeps the installed deck and the notifications sent in memory; tests drive it by ...ForTest.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.DeckOfCardsEventListener;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.util.ParcelableUtil;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeckOfCardsManager {

    private static DeckOfCardsManager instance;

    private final Context context;
    private final List<DeckOfCardsManagerListener> managerListeners = new CopyOnWriteArrayList<>();
    private final List<DeckOfCardsEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private boolean connected;
    /** The deck on the watch, as ParcelableUtil saves it; null until installed. */
    private String installedDeck;

    private DeckOfCardsManager(Context context) {
        this.context = context;
    }

    /** The one manager of the app. */
    public static synchronized DeckOfCardsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DeckOfCardsManager(app);
        }
        return instance;
    }

    public void addDeckOfCardsManagerListener(DeckOfCardsManagerListener listener) {
        if (!managerListeners.contains(listener)) {
            managerListeners.add(listener);
        }
    }

    public void removeDeckOfCardsManagerListener(DeckOfCardsManagerListener listener) {
        managerListeners.remove(listener);
    }

    public void addDeckOfCardsEventListener(DeckOfCardsEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeDeckOfCardsEventListener(DeckOfCardsEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Connects at once and tells the listeners on the calling thread, while the Toq SDK binds to
     * the Toq app and reports onConnected later.
     */
    public void connect() throws RemoteDeckOfCardsException {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        for (DeckOfCardsManagerListener listener : managerListeners) {
            listener.onConnected();
        }
    }

    public void disconnect() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        for (DeckOfCardsManagerListener listener : managerListeners) {
            listener.onDisconnected();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    private void requireConnected() throws RemoteDeckOfCardsException {
        if (!connected) {
            throw new RemoteDeckOfCardsException("Not connected to the Toq app");
        }
    }

    public synchronized boolean isInstalled() throws RemoteDeckOfCardsException {
        requireConnected();
        return installedDeck != null;
    }

    /**
     * The resource store is ignored and success is reported at once, whereas the SDK hands the
     * deck and its images to the Toq app and may report onInstallationDenied.
     */
    public void installDeckOfCards(RemoteDeckOfCards deck, RemoteResourceStore resources)
            throws RemoteDeckOfCardsException {
        synchronized (this) {
            requireConnected();
            if (installedDeck != null) {
                throw new RemoteDeckOfCardsException("The applet is already installed");
            }
            installedDeck = ParcelableUtil.marshall(deck);
        }
        for (DeckOfCardsManagerListener listener : managerListeners) {
            listener.onInstallationSuccessful();
        }
    }

    public synchronized void updateDeckOfCards(RemoteDeckOfCards deck, RemoteResourceStore resources)
            throws RemoteDeckOfCardsException {
        requireConnected();
        if (installedDeck == null) {
            throw new RemoteDeckOfCardsException("The applet is not installed");
        }
        installedDeck = ParcelableUtil.marshall(deck);
    }

    /**
     * Only records the card's JSON, while the SDK hands the notification to the Toq app for the
     * watch.
     */
    public synchronized void sendNotification(RemoteToqNotification notification) throws RemoteDeckOfCardsException {
        requireConnected();
        try {
            notifications.add(notification.card.toJson().toString());
        } catch (JSONException e) {
            throw new RemoteDeckOfCardsException("Cannot send the notification: " + e.getMessage());
        }
    }

    /** For tests only: the deck installed on the watch, or null. */
    public synchronized RemoteDeckOfCards getInstalledDeckForTest() {
        return installedDeck == null ? null : ParcelableUtil.unmarshall(installedDeck, RemoteDeckOfCards.CREATOR);
    }

    /** For tests only: each notification sent so far, as its card's JSON. */
    public synchronized List<String> getNotificationsForTest() {
        return new ArrayList<>(notifications);
    }

    /** For tests only: the watch user picks {@code menuOption} on the card {@code cardId}. */
    public void selectMenuOptionForTest(String cardId, String menuOption) {
        for (DeckOfCardsEventListener listener : eventListeners) {
            listener.onMenuOptionSelected(cardId, menuOption);
        }
    }
}
