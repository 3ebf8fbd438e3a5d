// Stand-in for the wearable API's Wearable (Play services and a watch are not here): the data
// layer keeps each item put in memory, per app and path; tests read it with getDataMapForTest.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");

    public static final DataApi DataApi = new DataLayer();

    /** The data items of each app (by application context), by path. */
    private static final Map<Context, Map<String, DataItem>> ITEMS = new WeakHashMap<>();

    private Wearable() {
    }

    static synchronized void store(Context context, DataItem item) {
        Context app = context.getApplicationContext();
        Map<String, DataItem> items = ITEMS.get(app);
        if (items == null) {
            items = new HashMap<>();
            ITEMS.put(app, items);
        }
        // Keyed by path alone, so a watch's item and this app's item at one path replace each
        // other; the real data layer keeps them apart by node.
        items.put(item.getUri().getPath(), item);
    }

    /** For tests only: the DataMap last put at {@code path} by this app or a watch, or null. */
    public static synchronized DataMap getDataMapForTest(Context context, String path) {
        Map<String, DataItem> items = ITEMS.get(context.getApplicationContext());
        DataItem item = items == null ? null : items.get(path);
        return item == null ? null : item.dataMap.copy();
    }

    private static final class DataLayer implements DataApi {

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            final Status status;
            if (client.isConnected()) {
                store(client.getContext(), new DataItem("local", request.path, request.dataMap.copy()));
                status = new Status(0, "stored");
            } else {
                status = new Status(17, "GoogleApiClient is not connected");
            }
            final DataItemResult result = () -> status;
            return new PendingResult<DataItemResult>() {
                @Override
                public void setResultCallback(ResultCallback<? super DataItemResult> callback) {
                    // Runs the callback before setResultCallback returns; Play services posts it
                    // to a looper instead.
                    callback.onResult(result);
                }
            };
        }
    }
}
