// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class RichEditText extends AppCompatEditText {
  public RichEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void enableActionModes(boolean enabled) { throw new UnsupportedOperationException("skeleton"); }
}
