/*
 * Stores a selection's bounds ordered low to high, as the constructor swaps reversed input, so (7,
 * 2) becomes start 2, end 7. selectIn sets them back on a widget.
 */
package com.commonsware.cwac.richedit;

import android.widget.EditText;

class TextSelection {
  int start;
  int end;

  TextSelection(int start, int end) {
    this.start=start;
    this.end=end;

    if (start > end) {
      this.end=start;
      this.start=end;
    }
  }

  TextSelection(EditText widget) {
    this(widget.getSelectionStart(),
         widget.getSelectionEnd());
  }

  void selectIn(EditText widget) {
    widget.setSelection(start, end);
  }
}
