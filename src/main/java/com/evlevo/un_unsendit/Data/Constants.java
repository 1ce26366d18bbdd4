/*
 * Shared constants: the two package ids that get their own lists, the chat-title pattern, a colour
 * table, and the action codes that fragments pass to MainActivity.
 */
package com.evlevo.un_unsendit.Data;

public class Constants {
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_INSTA = "com.instagram.android";

    /** The chat's name: what comes before a trailing " (N messages)" count, if there is one. */
    public static final String REGEX_TITLE = "^.*?(?= \\(\\d+ messages\\)$|$)";

    /** Chat title colours, dark enough to read on the list's light background. */
    public static final int[] colors = {0xFFC62828, 0xFFAD1457, 0xFF6A1B9A, 0xFF283593,
            0xFF1565C0, 0xFF00695C, 0xFF2E7D32, 0xFFE65100, 0xFF4E342E};

    /**
     * These are action codes for onFragmentInteraction(int); MainActivity rebuilds its tabs when
     * it receives ACTION_SETTING_MORE_ENABLED.
     */
    public static final int ACTION_SETTING_MORE_ENABLED = 1;
    public static final int ACTION_SETTING_FIX_APP = 2;
    public static final int ACTION_SETTING_URL = 3;
    public static final int ACTION_SETTING_TO_SOCIAL = 4;
}
