// Stand-in for the Qualcomm Toq SDK's ListCard (the SDK is not served here): the ordered cards of
// a deck.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class ListCard {

    private final List<Card> cards = new ArrayList<>();

    public int size() {
        return cards.size();
    }

    public Card childAtIndex(int index) {
        return cards.get(index);
    }

    public void add(int index, Card card) {
        cards.add(index, card);
    }

    public Card remove(int index) {
        return cards.remove(index);
    }

    public boolean remove(Card card) {
        return cards.remove(card);
    }

    public JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Card card : cards) {
            array.put(card.toJson());
        }
        return array;
    }

    public static ListCard fromJson(JSONArray array) throws JSONException {
        ListCard list = new ListCard();
        for (int i = 0; i < array.length(); i++) {
            list.cards.add(Card.fromJson(array.getJSONObject(i)));
        }
        return list;
    }
}
