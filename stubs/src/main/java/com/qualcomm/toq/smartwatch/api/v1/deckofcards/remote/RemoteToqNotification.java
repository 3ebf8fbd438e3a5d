// Stand-in for the Qualcomm Toq SDK's RemoteToqNotification (the SDK is not served here).
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.NotificationTextCard;

public class RemoteToqNotification {

    final NotificationTextCard card;

    public RemoteToqNotification(Context context, NotificationTextCard card) {
        this.card = card;
    }
}
