// Stand-in for the Qualcomm Toq SDK's SimpleTextCard (the SDK is not served here): a card of the
// deck, with header, title and message texts.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleTextCard extends Card {

    private String headerText;
    private long timeMillis;
    private String titleText;
    private String[] messageText;
    private boolean showDivider;

    public SimpleTextCard(String id, String headerText, long timeMillis, String titleText, String[] messageText) {
        super(id);
        this.headerText = headerText;
        this.timeMillis = timeMillis;
        this.titleText = titleText;
        this.messageText = messageText.clone();
    }

    SimpleTextCard(JSONObject json) throws JSONException {
        this(json.getString("id"), json.optString("headerText", null), json.getLong("timeMillis"),
                json.optString("titleText", null), fromJson(json.getJSONArray("messageText")));
        showDivider = json.getBoolean("showDivider");
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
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

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("type", "simple").put("headerText", headerText).put("timeMillis", timeMillis)
                .put("titleText", titleText).put("messageText", toJson(messageText)).put("showDivider", showDivider);
    }
}
