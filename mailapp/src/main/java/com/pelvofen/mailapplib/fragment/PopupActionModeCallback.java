/*
 * Action mode callback whose create hook returns false, so any action mode started with it is
 * cancelled at once; prepare and item clicks report nothing handled, and destroy does nothing.
 */
package com.pelvofen.mailapplib.fragment;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class PopupActionModeCallback implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }
}
