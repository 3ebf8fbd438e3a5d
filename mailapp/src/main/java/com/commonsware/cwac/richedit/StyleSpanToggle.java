/*
 * Turns one StyleSpan style on or off over a RichEditText selection. Only StyleSpans whose style
 * equals the constructor's value are read or removed, so toggling one style leaves spans of other
 * styles in place. apply passes the widget's selection to applyToSelection, and getValue simply
 * returns isApplied.
 */
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.style.StyleSpan;

/** StyleSpan-specific version of StyleToggle */
public class StyleSpanToggle extends StyleToggle<Boolean> {
  /**
   * Compared with getStyle by plain equality, so a span holding Typeface.BOLD_ITALIC (3) does not
   * count for a toggle built with Typeface.BOLD (1).
   */
  private final int style;

  StyleSpanToggle(int style) {
    super();
    this.style=style;
  }

  private StyleSpan[] getStyleSpans(Spannable buf, TextSelection selection) {
    return(buf.getSpans(selection.start, selection.end, StyleSpan.class));
  }

  @Override
  boolean isApplied(RichEditText edit) {
    TextSelection selection=new TextSelection(edit);
    Spannable buf=edit.getText();
    int start=selection.start;
    int end=selection.end;

    // For a real range, one matching span overlapping it is enough.
    if (start != end) {
      StyleSpan[] spans=getStyleSpans(buf, selection);

      for (StyleSpan span : spans) {
        if (span.getStyle() == style) {
          return(true);
        }
      }

      return(false);
    }
    else {
      // For a caret, a matching span must appear in the range one character back and then, checked
      // only if it does, in the range one character forward.
      StyleSpan[] leftSpans=
        buf.getSpans(start - 1, end, StyleSpan.class);
      StyleSpan[] rightSpans=
        buf.getSpans(selection.start, selection.end + 1,
                     StyleSpan.class);
      boolean found=false;

      for (StyleSpan span : leftSpans) {
        if (span.getStyle() == style) {
          found=true;
          break;
        }
      }

      if (found) {
        for (StyleSpan span : rightSpans) {
          if (span.getStyle() == style) {
            return(true);
          }
        }
      }

      return(false);
    }
  }

  @Override
  void apply(RichEditText edit, Boolean value) {
    applyToSelection(edit.getText(), new TextSelection(edit), value);
  }

  void applyToSelection(Spannable buf, TextSelection selection, Boolean value) {
    int spanMinStart=Integer.MAX_VALUE;
    int spanMaxEnd=-1;

    // getSpans returns StyleSpans of every style; the loop filters on style before recording
    // bounds or removing anything.
    StyleSpan[] spans=getStyleSpans(buf, selection);

    for (StyleSpan span : spans) {
      if (span.getStyle() == style) {
        int spanStart=buf.getSpanStart(span);

        if (spanStart < selection.start) {
          spanMinStart=Math.min(spanMinStart, spanStart);
        }

        int spanEnd=buf.getSpanEnd(span);

        if (spanEnd > selection.end) {
          spanMaxEnd=Math.max(spanMaxEnd, spanEnd);
        }

        buf.removeSpan(span);
      }
    }

    if (value) {
      buf.setSpan(new StyleSpan(style), selection.start,
                  selection.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    else {
      // Turning off keeps the style outside the selection: a span on 0..10 switched off over 3..6
      // becomes spans on 0..3 and 6..10.
      if (spanMinStart < Integer.MAX_VALUE) {
        buf.setSpan(new StyleSpan(style), spanMinStart,
                    selection.start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      if (spanMaxEnd > -1) {
        buf.setSpan(new StyleSpan(style), selection.end,
                    spanMaxEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  @Override
  Boolean getValue(RichEditText edit) {
    return(isApplied(edit));
  }
}
