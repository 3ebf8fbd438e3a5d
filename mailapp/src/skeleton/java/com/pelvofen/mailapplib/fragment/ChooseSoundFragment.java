// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.fragment;

import androidx.fragment.app.Fragment;

public class ChooseSoundFragment extends Fragment {
    public ChooseSoundFragment() {}
    public void finishWithResult() { throw new UnsupportedOperationException("skeleton"); }
}
