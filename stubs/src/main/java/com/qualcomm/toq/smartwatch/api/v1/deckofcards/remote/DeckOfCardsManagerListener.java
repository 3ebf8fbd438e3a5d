// Stand-in for the Qualcomm Toq SDK's DeckOfCardsManagerListener (the SDK is not served here).
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

public interface DeckOfCardsManagerListener {

    void onConnected();

    void onDisconnected();

    void onInstallationSuccessful();

    void onInstallationDenied();

    void onUninstalled();
}
