/*
 * Reads platform facts once at class load from system properties, and wraps the runtime's version
 * numbers in a comparable Version so that callers can test it against constants such as
 * JAVA_9_0_0. userPreferencesDir picks a per-platform folder under the home directory or APPDATA.
 */
package com.obdelio.util;

import java.io.File;

/**
 * Facts about the platform.
 */
public final class SystemUtil
{
    /**
     * A missing os.name gives an empty string, which leaves both platform flags false.
     */
    private static final String OS_NAME =
        System.getProperty("os.name", "").toLowerCase();

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");

    public static final boolean IS_MAC_OS = OS_NAME.startsWith("mac");

    /**
     * True if the Java runtime is Apple's own (Java 6 and before on macOS).
     */
    public static final boolean IS_APPLE_JAVA = IS_MAC_OS &&
        System.getProperty("java.vendor", "").startsWith("Apple");

    public static final Version JAVA_9_0_0 = new Version(9, 0, 0);

    private SystemUtil()
    {}

    /**
     * A Java version, compared number by number.
     */
    public static final class Version implements Comparable<Version>
    {
        public final int major;
        public final int minor;
        public final int micro;

        public Version(int major, int minor, int micro)
        {
            this.major = major;
            this.minor = minor;
            this.micro = micro;
        }

        public int compareTo(Version other)
        {
            // Numbers compare in order: 2.0.1 against 10.0.0 stops at major, 2 before 10; 10.0.2
            // against 10.0.1 falls through to micro and is greater.
            if (major != other.major) {
                return Integer.compare(major, other.major);
            }
            if (minor != other.minor) {
                return Integer.compare(minor, other.minor);
            }
            return Integer.compare(micro, other.micro);
        }
    }

    public static Version javaVersionNumber()
    {
        Runtime.Version v = Runtime.version();
        // Runtime.version supplies feature, interim and update, which fill major, minor and micro.
        return new Version(v.feature(), v.interim(), v.update());
    }

    public static File homeDir()
    {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Returns the folder where an application keeps the preferences of the
     * user.
     */
    public static File userPreferencesDir()
    {
        File home = homeDir();
        if (IS_WINDOWS) {
            String appData = System.getenv("APPDATA");
            // Without APPDATA the home directory itself is used.
            return (appData != null) ? new File(appData) : home;
        } else if (IS_MAC_OS) {
            return new File(home, "Library/Preferences");
        } else {
            return new File(home, ".config");
        }
    }
}
