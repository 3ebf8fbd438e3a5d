// Stand-in for the Qualcomm Toq SDK's RemoteDeckOfCards (the SDK is not served here): the applet's
// list of cards and launcher icons; it parcels itself as one JSON string.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource.DeckOfCardsLauncherIcon;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeckOfCards implements Parcelable {

    public static final Creator<RemoteDeckOfCards> CREATOR = new Creator<RemoteDeckOfCards>() {
        @Override
        public RemoteDeckOfCards createFromParcel(Parcel source) {
            try {
                JSONObject json = new JSONObject(source.readString());
                return new RemoteDeckOfCards(ListCard.fromJson(json.getJSONArray("cards")));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Not a stored deck of cards", e);
            }
        }

        @Override
        public RemoteDeckOfCards[] newArray(int size) {
            return new RemoteDeckOfCards[size];
        }
    };

    private final ListCard listCard;
    private DeckOfCardsLauncherIcon[] launcherIcons = new DeckOfCardsLauncherIcon[0];

    public RemoteDeckOfCards(Context context, ListCard listCard) {
        this(listCard);
    }

    private RemoteDeckOfCards(ListCard listCard) {
        this.listCard = listCard;
    }

    public ListCard getListCard() {
        return listCard;
    }

    /** Sets the applet's launcher icons and puts their images into {@code store} to be sent. */
    public void setLauncherIcons(RemoteResourceStore store, DeckOfCardsLauncherIcon[] icons) {
        launcherIcons = icons.clone();
        for (DeckOfCardsLauncherIcon icon : launcherIcons) {
            store.add(icon);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(new JSONObject().put("cards", listCard.toJson()).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
