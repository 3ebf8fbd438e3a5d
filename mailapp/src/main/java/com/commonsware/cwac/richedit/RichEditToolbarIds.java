/*
 * Fifteen distinct int constants name view identifiers for the rich-text editing controls, so code
 * in this package can refer to them by name. Being static final ints with constant values, they
 * are inlined into the code that uses them, so a changed value takes effect only after that code
 * is recompiled.
 */
package com.commonsware.cwac.richedit;

/**
 * Emulates the layout of R.id but for values defined within the
 * RichEditText library project.
 */
public final class RichEditToolbarIds {
    public static final int cwac_richedittext_strike= 0x7f090162;
    public static final int cwac_richedittext_bold= 0x7f090157;
    public static final int cwac_richedittext_italic= 0x7f09015c;
    public static final int cwac_richedittext_center= 0x7f090158;
    public static final int cwac_richedittext_subscript= 0x7f090163;
    public static final int cwac_richedittext_opposite= 0x7f09015f;
    public static final int cwac_richedittext_fonts= 0x7f09015a;
    public static final int cwac_richedittext_format= 0x7f09015b;
    public static final int cwac_richedittext_serif= 0x7f090161;
    public static final int cwac_richedittext_mono= 0x7f09015d;
    public static final int cwac_richedittext_superscript= 0x7f090164;
    public static final int cwac_richedittext_sans= 0x7f090160;
    public static final int cwac_richedittext_underline= 0x7f090165;
    public static final int cwac_richedittext_effects= 0x7f090159;
    public static final int cwac_richedittext_normal= 0x7f09015e;
}
