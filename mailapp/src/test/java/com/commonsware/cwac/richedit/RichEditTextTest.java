/*
 * Drives the editor's format bar the way a user does. A selection is set, the Format item is
 * chosen from the selection's action mode, and buttons are clicked in the popup bars that open.
 * Each test then reads back the resulting HTML or spans. The format helper is the single path
 * every test uses, and setUp must run first because it inflates the editor and enables its action
 * modes.
 */
package com.commonsware.cwac.richedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Html;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.PopupWindow;
import androidx.appcompat.app.AppCompatActivity;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

/** The format bar that the editor's text selection offers, and the effects it sets. */
@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {

    private RichEditText editor;

    @Before
    public void openEditor() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(LayoutIds.editor);
        editor = activity.findViewById(IdIds.editor);
        // Without action modes enabled, the editor offers no custom selection callback for format
        // to drive.
        editor.enableActionModes(true);
    }

    /** Selects start..end, chooses Format in the selection's action mode, then the buttons. */
    private void format(int start, int end, int... buttons) {
        editor.setSelection(start, end);
        ActionMode.Callback callback = editor.getCustomSelectionActionModeCallback();
        Menu menu = new RoboMenu(editor.getContext());
        // A fake menu stands in for the real action mode; onCreateActionMode has to fill it and
        // return true, or the Format item is not there to click.
        assertTrue(callback.onCreateActionMode(null, menu));
        // the action mode's end leaves a bare cursor behind
        callback.onActionItemClicked(null, menu.findItem(RichEditToolbarIds.cwac_richedittext_format));
        editor.setSelection(end);
        for (int button : buttons) {
            // Each click can open a new bar, so the latest popup is looked up again for every
            // button rather than kept from the first.
            PopupWindow bar = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(bar.isShowing());
            bar.getContentView().findViewById(button).performClick();
        }
    }

    private String html() {
        return Html.toHtml(editor.getText());
    }

    @Test
    public void effectsToggleOnTheSelection() {
        editor.setText("Hello world");
        // Two separate selections: 0..5 is "Hello" and 6..11 is "world", leaving the space at 5
        // unstyled.
        format(0, 5, RichEditToolbarIds.cwac_richedittext_effects, RichEditToolbarIds.cwac_richedittext_bold);
        format(6, 11, RichEditToolbarIds.cwac_richedittext_effects, RichEditToolbarIds.cwac_richedittext_italic);
        assertEquals("<p dir=\"ltr\"><b>Hello</b> <i>world</i></p>\n", html());

        // bold again on part of the bold word takes it off there only
        format(0, 2, RichEditToolbarIds.cwac_richedittext_effects, RichEditToolbarIds.cwac_richedittext_bold);
        assertEquals("<p dir=\"ltr\">He<b>llo</b> <i>world</i></p>\n", html());
    }

    @Test
    public void fontsAndAlignmentApplyToTheSelectionAndItsLines() {
        editor.setText("one\ntwo three");
        // In "one\ntwo three", 8..13 is "three", because the newline sits at 3 and "two " runs
        // from 4 to 7.
        format(8, 13, RichEditToolbarIds.cwac_richedittext_fonts, RichEditToolbarIds.cwac_richedittext_mono);
        // Only 5..6 is selected, inside "two", yet centring wraps the whole second line in the div
        // while "one" stays outside it.
        format(5, 6, RichEditToolbarIds.cwac_richedittext_center);
        assertEquals("<p dir=\"ltr\">one<br>\n</p>\n<div align=\"center\"  ><p dir=\"ltr\">two <tt>three</tt></p>\n</div>",
                html());

        // A bare cursor at 5, still on the second line, is enough for Normal to remove that line's
        // centring.
        format(5, 5, RichEditToolbarIds.cwac_richedittext_normal);
        assertFalse(html(), html().contains("center"));
    }

    @Test
    public void aFontSetBetweenTwoOthersLeavesEachNeighbourItsOwn() {
        editor.setText("aaaa bbbb");
        format(0, 5, RichEditToolbarIds.cwac_richedittext_fonts, RichEditToolbarIds.cwac_richedittext_serif);
        format(5, 9, RichEditToolbarIds.cwac_richedittext_fonts, RichEditToolbarIds.cwac_richedittext_mono);
        // Sans over 3..6 cuts into both neighbours: serif 0-5 keeps 0-3 and mono 5-9 keeps 6-9,
        // with sans over 3-6 between them.
        format(3, 6, RichEditToolbarIds.cwac_richedittext_fonts, RichEditToolbarIds.cwac_richedittext_sans);
        Spanned text = editor.getText();
        StringBuilder families = new StringBuilder();
        for (TypefaceSpan span : text.getSpans(0, text.length(), TypefaceSpan.class)) {
            families.append(span.getFamily()).append(' ').append(text.getSpanStart(span)).append('-')
                    .append(text.getSpanEnd(span)).append(';');
        }
        // The expected text also fixes the order in which getSpans returns the three spans.
        assertEquals("sans-serif 3-6;serif 0-3;monospace 6-9;", families.toString());
    }
}
