/*
 * The toggles read the selection's state with getValue and set it with apply on this view.
 * Choosing the format item saves the selection in formatSelection and opens the main bar as a
 * popup. The bar's buttons either swap in another bar (effects, fonts) or restore the saved
 * selection, apply one effect and close the bar. Only one bar is open at a time, and it is closed
 * when the view leaves its window.
 */
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatEditText;

import app.alerts.transfer.StringIds;

/**
 * EditText whose selection takes effects: bold, italic, underline, strikethrough, superscript,
 * subscript, a font family and the alignment of its lines. With action modes enabled, the text
 * selection's action mode offers a format item that opens a bar of these effects (the
 * RichEditLayoutIds layouts, with the RichEditToolbarIds buttons).
 */
public class RichEditText extends AppCompatEditText {
  /**
   * Shared by every instance; each call acts on the view passed to it.
   */
  private static final StyleToggle<Boolean> BOLD=new StyleSpanToggle(Typeface.BOLD);
  private static final StyleToggle<Boolean> ITALIC=new StyleSpanToggle(Typeface.ITALIC);
  private static final StyleToggle<Boolean> UNDERLINE=new SpanClassToggle<>(UnderlineSpan.class);
  private static final StyleToggle<Boolean> STRIKETHROUGH=
      new SpanClassToggle<>(StrikethroughSpan.class);
  private static final StyleToggle<Boolean> SUPERSCRIPT=new SpanClassToggle<>(SuperscriptSpan.class);
  private static final StyleToggle<Boolean> SUBSCRIPT=new SpanClassToggle<>(SubscriptSpan.class);
  private static final StyleToggle<String> TYPEFACE=new FontFamilyToggle();

  private final ActionMode.Callback formatCallback=new FormatCallback();
  private final View.OnClickListener barListener=new BarListener();
  /**
   * The bar now shown, or null when none is; dismissFormatBar keeps it in step.
   */
  private PopupWindow formatBar=null;
  // The selection the bar acts on, kept while the bar is open.
  private TextSelection formatSelection=null;

  public RichEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Offers the format bar in the text selection's action mode, or stops offering it. */
  public void enableActionModes(boolean enable) {
    setCustomSelectionActionModeCallback(enable ? formatCallback : null);
  }

  private void toggle(StyleToggle<Boolean> effect) {
    // Flips an on/off effect: when the selection already has it, apply(false) removes it;
    // otherwise apply(true) adds it.
    effect.apply(this, !effect.getValue(this));
  }

  /** Aligns the whole lines that the selection touches. */
  private void applyAlignment(Layout.Alignment alignment) {
    Editable buf=getText();
    TextSelection selection=new TextSelection(this);
    // Widens the selection to whole lines. start is just after the newline before the selection,
    // or 0 when there is none. The search for end starts at selection.end - 1, so a selection
    // ending right after a newline does not pull in the next line. It also starts no earlier than
    // start, so an empty cursor at the start of a line still finds the end of its own line. In
    // "ab\ncd\nef", a cursor at 3 gives start 3, searches from 3 and finds the newline at 5.
    int start=TextUtils.lastIndexOf(buf, '\n', selection.start - 1) + 1;
    int end=TextUtils.indexOf(buf, '\n', Math.max(selection.end - 1, start));

    // Including the newline, or reaching the end of the text, puts both ends on line boundaries,
    // as a SPAN_PARAGRAPH span requires; the example above gives the range 3 to 6, covering
    // "cd\n".
    end=(end < 0 ? buf.length() : end + 1);

    // Alignment spans touching the range are removed first, so each line keeps only the new
    // alignment.
    for (AlignmentSpan span : buf.getSpans(start, end, AlignmentSpan.class)) {
      buf.removeSpan(span);
    }

    // ALIGN_NORMAL is the default, so choosing it just leaves the lines without a span.
    if (alignment != Layout.Alignment.ALIGN_NORMAL) {
      buf.setSpan(new AlignmentSpan.Standard(alignment), start, end,
                  Spanned.SPAN_PARAGRAPH);
    }
  }

  private void showFormatBar(int layoutId) {
    // Inflated with no parent; the popup is sized to wrap the bar instead.
    View bar=LayoutInflater.from(getContext()).inflate(layoutId, null);

    // The old bar is closed before the new one is made, so switching bars replaces the bar instead
    // of stacking a second one.
    listenToButtons(bar);
    dismissFormatBar();
    formatBar=new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT,
                              ViewGroup.LayoutParams.WRAP_CONTENT);
    formatBar.setOutsideTouchable(true);
    // This view only supplies the window; the bar sits at the bottom center of that window.
    formatBar.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
  }

  private void listenToButtons(View view) {
    // Recurses through groups; only leaf views with an id get the listener, so containers and
    // views without an id do nothing when tapped.
    if (view instanceof ViewGroup) {
      ViewGroup group=(ViewGroup)view;

      for (int i=0; i < group.getChildCount(); i++) {
        listenToButtons(group.getChildAt(i));
      }
    }
    else if (view.getId() != View.NO_ID) {
      view.setOnClickListener(barListener);
    }
  }

  private void dismissFormatBar() {
    if (formatBar != null) {
      formatBar.dismiss();
      formatBar=null;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Closing the popup here keeps it from outliving the view's window.
    dismissFormatBar();
    super.onDetachedFromWindow();
  }

  private class FormatCallback implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // Added to the menu the system has already filled, so its own items stay.
      menu.add(Menu.NONE, RichEditToolbarIds.cwac_richedittext_format, Menu.NONE,
               StringIds.format);

      return(true);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returns false because the menu is not changed when the mode is refreshed.
      return(false);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      if (item.getItemId() == RichEditToolbarIds.cwac_richedittext_format) {
        // Saved before the bar opens, since touching the bar can end the action mode and move the
        // cursor.
        formatSelection=new TextSelection(RichEditText.this);
        showFormatBar(RichEditLayoutIds.cwac_richedittext_main);

        return(true);
      }

      // Other items are left for the system to handle.
      return(false);
    }

    /**
     * Nothing happens when the mode ends: the bar stays open until one of its buttons closes it or
     * the view is detached.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
  }

  private class BarListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int id=v.getId();

      // Switching bars leaves formatSelection and the text untouched.
      if (id == RichEditToolbarIds.cwac_richedittext_effects) {
        showFormatBar(RichEditLayoutIds.cwac_richedittext_effects);
        return;
      }
      if (id == RichEditToolbarIds.cwac_richedittext_fonts) {
        showFormatBar(RichEditLayoutIds.cwac_richedittext_fonts);
        return;
      }

      // Closing the selection's action mode may have moved the cursor: the effect acts on the
      // selection that the format item was chosen for.
      formatSelection.selectIn(RichEditText.this);

      if (id == RichEditToolbarIds.cwac_richedittext_bold) {
        toggle(BOLD);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_italic) {
        toggle(ITALIC);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_underline) {
        toggle(UNDERLINE);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_strike) {
        toggle(STRIKETHROUGH);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_superscript) {
        toggle(SUPERSCRIPT);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_subscript) {
        toggle(SUBSCRIPT);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_serif) {
        TYPEFACE.apply(RichEditText.this, "serif");
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_sans) {
        TYPEFACE.apply(RichEditText.this, "sans-serif");
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_mono) {
        TYPEFACE.apply(RichEditText.this, "monospace");
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_normal) {
        applyAlignment(Layout.Alignment.ALIGN_NORMAL);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_center) {
        applyAlignment(Layout.Alignment.ALIGN_CENTER);
      }
      else if (id == RichEditToolbarIds.cwac_richedittext_opposite) {
        applyAlignment(Layout.Alignment.ALIGN_OPPOSITE);
      }

      // Every other button closes the bar after the selection is restored, including one whose id
      // matches no branch.
      dismissFormatBar();
    }
  }
}
