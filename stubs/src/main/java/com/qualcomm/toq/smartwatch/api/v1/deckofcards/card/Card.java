// Stand-in for the Qualcomm Toq SDK's Card (the SDK is not served here): a card with its menu,
// kept as JSON when a deck is stored or sent.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Card {

    private final String id;
    private String[] menuOptions = new String[0];
    private boolean receivingEvents;

    Card(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setMenuOptions(String[] menuOptions) {
        this.menuOptions = menuOptions.clone();
    }

    public void setReceivingEvents(boolean receivingEvents) {
        this.receivingEvents = receivingEvents;
    }

    /** The card as JSON, with its kind under "type". */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("menuOptions", toJson(menuOptions))
                .put("receivingEvents", receivingEvents);
    }

    void readJson(JSONObject json) throws JSONException {
        menuOptions = fromJson(json.getJSONArray("menuOptions"));
        receivingEvents = json.getBoolean("receivingEvents");
    }

    /** Reads a card written by toJson. */
    public static Card fromJson(JSONObject json) throws JSONException {
        Card card = "notification".equals(json.getString("type")) ? new NotificationTextCard(json)
                : new SimpleTextCard(json);
        card.readJson(json);
        return card;
    }

    static JSONArray toJson(String[] texts) {
        JSONArray array = new JSONArray();
        for (String text : texts) {
            array.put(text);
        }
        return array;
    }

    static String[] fromJson(JSONArray array) throws JSONException {
        String[] texts = new String[array.length()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = array.getString(i);
        }
        return texts;
    }
}
