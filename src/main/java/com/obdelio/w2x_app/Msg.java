package com.obdelio.w2x_app;

import com.obdelio.util.Localizer;

/**
 * Provides access to the localized messages for this package.
 */
final class Msg
{
    /**
     * One Localizer shared by all callers; it resolves message keys relative to this class.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    /**
     * Returns the localized message identified by <code>key</code>.
     */
    public static String msg(String key) {
        // Java picks this overload over the varargs one whenever no formatting arguments are
        // given.
        return localizer.msg(key);
    }

    /**
     * Returns the formatted localized message identified by <code>key</code>.
     *
     * @param key the message identifier
     * @param args a list of formatting arguments
     */
    public static String msg(String key, Object... args) {
        // Arguments are passed through unchanged to the localizer, which substitutes them into the
        // message found for the key.
        return localizer.msg(key, args);
    }
}
