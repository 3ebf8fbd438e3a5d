/*
 * Reads and changes the font family of the text selected in a RichEditText by way of TypefaceSpan
 * objects. apply wraps the widget's current selection in a TextSelection and passes the text to
 * applyToSelection, which does the editing, while getValue and isApplied only read spans.
 */
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.style.TypefaceSpan;

/** TypefaceSpan-specific version of StyleToggle */
public class FontFamilyToggle extends StyleToggle<String> {
  private TypefaceSpan[] getTypefaceSpans(Spannable buf, TextSelection selection) {
    return(buf.getSpans(selection.start, selection.end,
                        TypefaceSpan.class));
  }

  @Override
  boolean isApplied(RichEditText edit) {
    return(getValue(edit) != null);
  }

  @Override
  void apply(RichEditText edit, String family) {
    applyToSelection(edit.getText(), new TextSelection(edit), family);
  }

  /**
   * Removes every TypefaceSpan found in the selection range, puts the new family over exactly the
   * selection, then re-adds spans for the parts of old spans that reached outside it. Example: one
   * span on 0..10 and selection 3..6 set to "serif" end as spans 0..3 in the old family, 3..6
   * serif and 6..10 in the old family. A null family leaves only those outer pieces.
   */
  void applyToSelection(Spannable buf, TextSelection selection, String family) {
    int spanMinStart=Integer.MAX_VALUE;
    int spanMaxEnd=-1;
    // Families of the spans reaching out of the selection on the left and on the right.
    String leftFamily=null;
    String rightFamily=null;

    TypefaceSpan[] spans=getTypefaceSpans(buf, selection);

    for (TypefaceSpan span : spans) {
      int spanStart=buf.getSpanStart(span);

      if (spanStart < selection.start) {
        spanMinStart=Math.min(spanMinStart, spanStart);
        leftFamily=span.getFamily();
      }

      int spanEnd=buf.getSpanEnd(span);

      if (spanEnd > selection.end) {
        spanMaxEnd=Math.max(spanMaxEnd, spanEnd);
        rightFamily=span.getFamily();
      }

      buf.removeSpan(span);
    }

    if (family != null) {
      buf.setSpan(new TypefaceSpan(family), selection.start,
                  selection.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    if (spanMinStart < Integer.MAX_VALUE) {
      buf.setSpan(new TypefaceSpan(leftFamily), spanMinStart,
                  selection.start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    if (spanMaxEnd > -1) {
      buf.setSpan(new TypefaceSpan(rightFamily), selection.end,
                  spanMaxEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  @Override
  String getValue(RichEditText edit) {
    TextSelection selection=new TextSelection(edit);
    TypefaceSpan[] spans=getTypefaceSpans(edit.getText(), selection);

    // Returns the family of the first span getSpans gives for the range, so a selection that mixes
    // families still reports just one.
    if (spans.length > 0) {
      return(spans[0].getFamily());
    }

    return(null);
  }
}
