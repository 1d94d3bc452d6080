package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import javax.swing.UIManager;

/**
 * Sets the look and feel of the application: the class name found in
 * preference <tt>lookAndFeel</tt>, else <code>defaultLookAndFeel</code>, else
 * the look and feel of the system.
 */
public final class InitLAF
{
    private InitLAF()
    {
    }

    public static void init(Preferences preferences, String defaultLookAndFeel)
    {
        // A null preferences is allowed and behaves as if the preference were unset.
        String laf = (preferences == null)? null : 
            preferences.getString("lookAndFeel", null);
        if( laf == null )
        {
            laf = defaultLookAndFeel;
        }
        if( laf == null )
        {
            laf = UIManager.getSystemLookAndFeelClassName();
        }
        try
        {
            UIManager.setLookAndFeel(laf);
        }
        catch( Exception e )
        {
            // The failure is only reported, and the look and feel in use is kept.
            System.err.println("Cannot use look and feel '" + laf + "': " + e);
        }
    }
}
