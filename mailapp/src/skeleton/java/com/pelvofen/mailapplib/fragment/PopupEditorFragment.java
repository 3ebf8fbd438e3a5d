// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.fragment;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public class PopupEditorFragment extends Fragment {
    public PopupEditorFragment() {}

    public static class PopupModel implements Parcelable {
        public static final Creator<PopupModel> CREATOR = null;

        public String bgFile;
        public int bgFileType;
        public int bgTransparency;
        public int buttonColor;
        public int buttonTextColor;
        public int separatorColor;
        public int subjectTextColor;
        public int subjectTextSize;
        public int messageTextColor;
        public int messageTextSize;
        public int senderTextColor;
        public int senderTextSize;
        public int buttonRowStyle;
        public int buttonStyle;
        public boolean corners;

        public PopupModel() {}

        @Override
        public int describeContents() { throw new UnsupportedOperationException("skeleton"); }

        @Override
        public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException("skeleton"); }
    }
}
