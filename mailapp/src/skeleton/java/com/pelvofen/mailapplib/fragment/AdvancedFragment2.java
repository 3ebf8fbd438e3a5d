// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.pelvofen.mailapplib.fragment;

import androidx.fragment.app.Fragment;

public class AdvancedFragment2 extends Fragment {
    public AdvancedFragment2() {}
}
