/*
 * Turns one span class on or off over a RichEditText selection, making new spans by reflection
 * from spanClass, so that class needs an accessible no-argument constructor. isApplied and
 * getValue give the same answer; apply passes the widget's selection to applyToSelection, which
 * removes every span of the class in the range and then either covers the selection or, when
 * turning off, rebuilds the parts that lay outside it.
 */
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.util.Log;

/** Class to enable/disable character-related spans */
public class SpanClassToggle<T> extends StyleToggle<Boolean> {
  private final Class<T> spanClass;

  SpanClassToggle(Class<T> spanClass) {
    super();
    this.spanClass=spanClass;
  }

  @Override
  boolean isApplied(RichEditText edit) {
    TextSelection selection=new TextSelection(edit);
    Spannable buf=edit.getText();
    int start=selection.start;
    int end=selection.end;

    // A real range counts as styled if any span of the class overlaps it.
    if (start != end) {
      int spans=buf.getSpans(start, end, spanClass).length;

      return(spans > 0);
    }
    else {
      // With a caret, a span of the class must be found both in the range one character back and
      // in the range one character forward.
      boolean spanLeft=(buf.getSpans(start-1, end, spanClass).length > 0);
      boolean spanRight=(buf.getSpans(selection.start, selection.end+1,
                                      spanClass).length > 0);

      return(spanLeft && spanRight);
    }
  }

  @Override
  void apply(RichEditText edit, Boolean value) {
    applyToSelection(edit.getText(), new TextSelection(edit), value);
  }

  void applyToSelection(Spannable buf, TextSelection selection, Boolean value) {
    int spanMinStart=Integer.MAX_VALUE;
    int spanMaxEnd=-1;
    Object[] spans=buf.getSpans(selection.start, selection.end, spanClass);

    for (Object span : spans) {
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

    // If newInstance fails, the spans removed above are not replaced and the failure is only
    // logged.
    try {
      // value is unboxed here, so it must not be null.
      if (value) {
        buf.setSpan(spanClass.newInstance(), selection.start,
                    selection.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      else {
        // Example: turning off over 3..6 inside one span on 0..10 leaves new spans on 0..3 and
        // 6..10.
        if (spanMinStart < Integer.MAX_VALUE) {
          buf.setSpan(spanClass.newInstance(), spanMinStart,
                      selection.start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (spanMaxEnd > -1) {
          buf.setSpan(spanClass.newInstance(), selection.end,
                      spanMaxEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }

    }
    catch (IllegalAccessException e) {
      Log.e("RichEditText", "Exception instantiating "+spanClass.toString(), e);
    }
    catch (InstantiationException e) {
      Log.e("RichEditText", "Exception instantiating "+spanClass.toString(), e);
    }
  }

  @Override
  Boolean getValue(RichEditText edit) {
    return(isApplied(edit));
  }
}
