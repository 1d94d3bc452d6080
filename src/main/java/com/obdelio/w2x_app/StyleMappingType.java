/*
 * The five ways a Word style can map to output. fromString accepts exact constant names and
 * returns null for anything else, including null; getLabel looks up a localized label under
 * "styleMappingType." plus the constant name.
 */
package com.obdelio.w2x_app;

/**
 * The editor's mapping combo relies on this order, with index equal to ordinal and slot 0 as the
 * character-style placeholder.
 */
enum StyleMappingType {
    CHARACTER_STYLE,
    PARAGRAPH_STYLE,
    PARAGRAPH_STYLE_N_TO_1,
    PARAGRAPH_STYLE_N_TO_PRE,
    PARAGRAPH_STYLE_1_TO_PRE;

    public static StyleMappingType fromString(String s) {
	if ("CHARACTER_STYLE".equals(s)) {
	    return CHARACTER_STYLE;
	} else if ("PARAGRAPH_STYLE".equals(s)) {
	    return PARAGRAPH_STYLE;
	} else if ("PARAGRAPH_STYLE_N_TO_1".equals(s)) {
	    return PARAGRAPH_STYLE_N_TO_1;
	} else if ("PARAGRAPH_STYLE_N_TO_PRE".equals(s)) {
	    return PARAGRAPH_STYLE_N_TO_PRE;
	} else if ("PARAGRAPH_STYLE_1_TO_PRE".equals(s)) {
	    return PARAGRAPH_STYLE_1_TO_PRE;
	} else {
	    return null;
	}
    }

    public String getLabel() {
	return Msg.msg("styleMappingType." + toString());
    }
}
