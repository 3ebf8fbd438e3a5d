// Stand-in for the Qualcomm Toq SDK's DeckOfCardsEventListener (the SDK is not served here): what
// the watch user does with a card.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards;

public interface DeckOfCardsEventListener {

    void onCardOpen(String cardId);

    void onMenuOptionSelected(String cardId, String menuOption);

    void onCardInvisible(String cardId);

    void onCardVisible(String cardId);

    void onCardClosed(String cardId);
}
