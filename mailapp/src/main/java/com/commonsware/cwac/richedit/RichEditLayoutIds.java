package com.commonsware.cwac.richedit;

/**
 * Emulates the layout of R.layout but for values defined within the
 * RichEditText library project.
 */
public final class RichEditLayoutIds {
    /**
     * Literal values, not generated ones. Keep each equal to the built layout resource of the same
     * name.
     */
    public static final int cwac_richedittext_lines = 0x7f0d0009;
    public static final int cwac_richedittext_effects = 0x7f0d0006;
    public static final int cwac_richedittext_fonts = 0x7f0d0008;
    public static final int cwac_richedittext_entry = 0x7f0d0007;
    public static final int cwac_richedittext_main = 0x7f0d000a;
}
