// Stand-in for the Qualcomm Toq SDK's DeckOfCardsLauncherIcon (the SDK is not served here): an
// icon of the applet's launcher, of type 1 (white) or 2 (colour).
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource;

import android.graphics.Bitmap;

public class DeckOfCardsLauncherIcon {

    private final String id;
    private final Bitmap bitmap;
    private final int type;

    public DeckOfCardsLauncherIcon(String id, Bitmap bitmap, int type) {
        this.id = id;
        this.bitmap = bitmap;
        this.type = type;
    }
}
