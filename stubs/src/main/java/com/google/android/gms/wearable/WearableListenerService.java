// Stand-in for the wearable API's WearableListenerService (see Wearable): no watch is here, so a
// test delivers what a watch would change with deliverDataChangedForTest.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;

public abstract class WearableListenerService extends Service {

    /**
     * For tests only: a watch puts {@code request}'s DataMap at its path; the item is stored in the
     * data layer and {@code service} hears it as a changed data item.
     */
    public static void deliverDataChangedForTest(WearableListenerService service, PutDataMapRequest request) {
        PutDataRequest put = request.asPutDataRequest();
        DataItem item = new DataItem("watch", put.path, put.dataMap);
        Wearable.store(service, item);
        DataEvent changed = new DataEvent(DataEvent.TYPE_CHANGED, item);
        // Called on the caller's thread; Play services calls onDataChanged on a background thread.
        service.onDataChanged(new DataEventBuffer(Collections.singletonList(changed)));
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
