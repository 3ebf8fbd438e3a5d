/*
 * Subclasses implement the three package-private hooks through which RichEditText reads and sets
 * one effect of type T.
 */
package com.commonsware.cwac.richedit;

/**
 * An effect that RichEditText applies to its selection: whether it is there, what its value is,
 * and how to set it.
 */
public abstract class StyleToggle<T> {
  abstract boolean isApplied(RichEditText edit);

  abstract void apply(RichEditText edit, T value);

  abstract T getValue(RichEditText edit);
}
