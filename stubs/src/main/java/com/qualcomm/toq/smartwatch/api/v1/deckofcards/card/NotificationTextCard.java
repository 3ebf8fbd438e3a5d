// Stand-in for the Qualcomm Toq SDK's NotificationTextCard (the SDK is not served here): the card
// of a notification that pops up on the watch.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTextCard extends Card {

    private final long timeMillis;
    private String titleText;
    private String[] messageText;
    private boolean showDivider;
    private boolean vibeAlert;

    public NotificationTextCard(long timeMillis, String titleText, String[] messageText) {
        super(null);
        this.timeMillis = timeMillis;
        this.titleText = titleText;
        this.messageText = messageText.clone();
    }

    NotificationTextCard(JSONObject json) throws JSONException {
        this(json.getLong("timeMillis"), json.optString("titleText", null),
                fromJson(json.getJSONArray("messageText")));
        showDivider = json.getBoolean("showDivider");
        vibeAlert = json.getBoolean("vibeAlert");
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String[] messageText) {
        this.messageText = messageText.clone();
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public void setVibeAlert(boolean vibeAlert) {
        this.vibeAlert = vibeAlert;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("type", "notification").put("timeMillis", timeMillis).put("titleText", titleText)
                .put("messageText", toJson(messageText)).put("showDivider", showDivider).put("vibeAlert", vibeAlert);
    }
}
