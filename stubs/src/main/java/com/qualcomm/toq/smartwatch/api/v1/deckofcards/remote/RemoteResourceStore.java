// Stand-in for the Qualcomm Toq SDK's RemoteResourceStore (the SDK is not served here): the images
// sent to the watch along with a deck.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.resource.DeckOfCardsLauncherIcon;

import java.util.ArrayList;
import java.util.List;

public class RemoteResourceStore {

    private final List<DeckOfCardsLauncherIcon> resources = new ArrayList<>();

    void add(DeckOfCardsLauncherIcon icon) {
        if (!resources.contains(icon)) {
            resources.add(icon);
        }
    }
}
