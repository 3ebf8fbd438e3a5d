// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package com.commonsware.cwac.richedit;

public abstract class StyleToggle<T> {
  abstract boolean isApplied(RichEditText edit);

  abstract void apply(RichEditText edit, T value);

  abstract T getValue(RichEditText edit);
}
