// Stand-in for the Qualcomm Toq SDK's ParcelableUtil (the SDK is not served here): saves and loads
// a deck as text. The stand-in's parcelables write themselves as one JSON string, which is kept.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.util;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableUtil {

    private ParcelableUtil() {
    }

    public static String marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.readString();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T unmarshall(String text, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeString(text);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
