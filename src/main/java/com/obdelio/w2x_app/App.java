/*
 * Starts the desktop converter. It sets up the processor's resolver and plugins, loads user
 * preferences and applies any command-line preference edits, then builds a window around a
 * ConvertPane with Help and Quit buttons and places it at the saved position, kept within the
 * screen. A one-shot timer later finishes setup on the event thread by adding macOS integration
 * and loading the pane's settings. As the pane's owner, App disables Quit while a conversion runs,
 * and quit() refuses to exit while Quit is disabled, so closing the window is blocked then too. On
 * exit the window position and the pane's settings are written back to the preferences file, when
 * one could be located.
 */
package com.obdelio.w2x_app;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.InitLAF;
import com.obdelio.jhelp.JHelp;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.w2x.docx.toxhtml.Product;
import com.obdelio.w2x.processor.Main;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Acts both as the listener for the Quit button and for "about" and "quit" commands, and as the
 * ConvertPane's owner, which is told when conversions begin and end.
 */
final public class App implements ActionListener, ConvertPane.Owner
{
    public static void main(String[] args)
    {
        new App().run(args);
    }

    public App()
    {
        this(null);
    }

    /**
     * A non-null context must hold "installDirectory" as a File, "searchPluginErrors" as a String
     * array and "pluginURLs" as a URL array; a missing key leaves that field null. Without a
     * context, Start locates the install directory and empty lists are used for the plugin errors
     * and URLs.
     */
    public App(Map<String,Object> context)
    {
        if (context != null) {
            installDirectory = (File) context.get("installDirectory");
            searchPluginErrors =
                (String[]) context.get("searchPluginErrors");
            pluginURLs = (URL[]) context.get("pluginURLs");
        } else {
            installDirectory = Start.findInstallDir();
            searchPluginErrors = StringList.EMPTY_LIST;
            pluginURLs = URLUtil.EMPTY_LIST;
        }
    }

    public void run(String[] args)
    {
        // Sets the thread context class loader to the one that loaded App, so code that resolves
        // classes or resources through the context loader sees this application's classes.
        Thread.currentThread().setContextClassLoader(
            App.class.getClassLoader());
        // Plugins must be registered before anything calls Conversion.getStockConversions, because
        // that method caches the plugin list on its first call.
        Main.initResolver(installDirectory);
        Main.initPlugins(searchPluginErrors, pluginURLs);
        initPreferences();

        boolean debug = false;

        // Each option consumes its operands. For example, "-putpref windowX 100 -vv" stores
        // windowX=100, skips two entries, then turns debug on. An unknown argument, or an option
        // that lacks operands, ends in usage(), which exits the JVM, so the lookup after a failed
        // check is never reached.
        int count = args.length;
        for (int i = 0; i < count; ++i) {
            String arg = args[i]; 

            if ("-vv".equals(arg)) {
                debug = true;
            } else if ("-putpref".equals(arg)) {
                if (i + 2 >= count) {
                    usage();
                }
                // Edits change only the in-memory preferences; they reach the file when quit()
                // saves.
                preferences.putString(args[i + 1], args[i + 2]);
                i += 2;
            } else if ("-delpref".equals(arg)) {
                if (i + 1 >= count) {
                    usage();
                }
                preferences.remove(args[++i]);
            } else {
                usage();
            }
        }

        createUI(debug);
        showUI();

        // The rest of the setup runs once, 250 ms later, on the Swing event thread, after the
        // window is already visible.
        Timer timer = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    App.this.addPlatformDependentSupport();
                    App.this.initUI();
                }
            });

        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Prints help to standard error and ends the JVM with status 1; it never returns.
     */
    private static void usage()
    {
        String usage =
            "usage: w2x-app [Advanced options]\n" +
            "Advanced options are:\n" +
            "  -vv                   Show debug messages.\n" +
            "  -putpref key value    Set specified preference.\n" +
            "  -delpref key          Unset specified preference.\n";
        System.err.println(usage);

        System.exit(1);
    }

    /**
     * Set once in the constructor and handed to the processor in run(); installDirectory also
     * locates local help and is given to the ConvertPane.
     */
    private File installDirectory;
    private String[] searchPluginErrors;
    private URL[] pluginURLs;

    /**
     * Null when no preferences directory could be made; preferences then live only in memory and
     * are neither loaded nor saved.
     */
    private File preferencesFile;
    private Preferences preferences;

    private JFrame frame;
    private ConvertPane convertPane;
    /**
     * Quit's enabled state doubles as the "conversion running" flag: beginConvert clears it,
     * endConvert sets it again, and quit() checks it.
     */
    private JButton quitButton;

    private void initPreferences()
    {
        // If the path exists but is not a directory, whatever is there is deleted before the
        // directory is created; if creation fails, dir becomes null.
        File dir = SystemUtil.userPreferencesDir();
        if (!dir.isDirectory()) {
            // Delete the file, if any, with same name as dir.
            FileUtil.doDeleteFileOrDir(dir);

            if (!dir.mkdirs()) {
                dir = null;
            }
        }

        preferences = new Preferences();

        preferencesFile = null;
        if (dir != null) {
            preferencesFile = new File(dir, "w2x-app.properties");
        }

        if (preferencesFile != null) {
            preferences.load(preferencesFile);
        }
        // Installs these preferences as the shared instance, so other code that reads Preferences
        // sees the values just loaded.
        Preferences.setPreferences(preferences);
    }

    private void createUI(boolean debug)
    {
        // The look and feel is chosen before any component exists, from the preferences, with no
        // default given.
        InitLAF.init(preferences, null /* defaultLookAndFeel */);

        frame = new JFrame(Product.getFullName());
        frame.setIconImage(ImageResource.get(App.class, "app.png"));
        // Closing goes through quit() instead of Swing, so a close during a conversion is ignored
        // and a normal close saves preferences first.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    App.this.quit();
                }
            });

        initHelp();

        JPanel contentPane = (JPanel) frame.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Three rows: the pane spans all three columns and takes all spare space, a separator
        // spans the width without side insets, and the last row holds strut, Help and Quit. The
        // constraints object is reused, so the bottom inset is set only for that last row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        convertPane = createConvertPane(debug);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        contentPane.add(convertPane, DialogUtil.px(gbc));

        JSeparator separator = new JSeparator();

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        gbc.gridy++;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        contentPane.add(separator, DialogUtil.px(gbc));

        // Insure a (50,0) size.
        Component strut = DialogUtil.pxHorizontalStrut(50);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 5;
        contentPane.add(strut, DialogUtil.px(gbc));

        // Help button.

        IconResource helpIcon = new IconResource(App.class, "help.png");
        JButton helpButton = new JButton(helpIcon);
        // Using the same icon when disabled keeps it from being greyed out.
        helpButton.setDisabledIcon(helpIcon);

        DialogUtil.setHelpText(helpButton);
        JHelp.configureHelpButton(helpButton, "converting_docx_to_xml");

        // Help sits in the middle column with weightx 1.0, so it takes the extra width and stays
        // centered between the strut and Quit.
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1.0;
        contentPane.add(helpButton, DialogUtil.px(gbc));

        // Quit button.

        String label = Msg.msg("quit");
        IconResource quitIcon = new IconResource(App.class, "quit.png");

        quitButton = new JButton(DialogUtil.buttonLabel(label), quitIcon);
        quitButton.setDisabledIcon(quitIcon);
        DialogUtil.setMnemonic(quitButton, label);

        quitButton.addActionListener(this);
        // actionPerformed dispatches on this command string.
        quitButton.setActionCommand("quit");

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0.0;
        contentPane.add(quitButton, DialogUtil.px(gbc));

        frame.pack();
    }

    private void initHelp()
    {
        // Without the context-help map resource, help is not initialized at all.
        URL cshelpURL = App.class.getResource("/w2x_app_cshelp.xml");
        if (cshelpURL == null) {
            return;
        }

        URI uri = null;
        File file;
        // A local doc/index.html under the install directory is preferred; otherwise the online
        // documentation address is used, and if that cannot be parsed, uri stays null and help is
        // skipped.
        if (installDirectory != null &&
            (file = new File(installDirectory,
                             "doc" + File.separator + "index.html")).isFile()) {
            uri = FileUtil.fileToURI(file);
        } else {
            try {
                uri = new URI("http://docs.example/w2x/_distrib/doc/index.html");
            } catch (URISyntaxException ignored) {
            }
        }

        if (uri == null) {
            return;
        }

        JHelp.initialize(null, uri, null);
        JHelp.addIdMap(cshelpURL);
    }

    private ConvertPane createConvertPane(boolean debug)
    {
        // The debug flag comes from -vv on the command line.
        ConvertPane pane = new ConvertPane(installDirectory, true);
        pane.setDebug(debug);
        pane.setOwner(this);

        return pane;
    }

    private void showUI()
    {
        // Bounds of the screen that holds the frame; a missing saved position defaults to that
        // screen's top-left corner.
        Rectangle r = frame.getGraphicsConfiguration().getBounds();

        int x = preferences.getInt("windowX", r.x);
        int y = preferences.getInt("windowY", r.y);
        // w and h are clamped only to compute the position; the frame itself is not resized.
        int w = frame.getWidth();
        if (w > r.width) {
            w = r.width;
        }
        int h = frame.getHeight();
        if (h > r.height) {
            h = r.height;
        }

        // Example: on a screen at (0,0) sized 1920x1080 with an 800-wide frame and a saved x of
        // 1500, 1500+800 exceeds 1920, so x becomes 1120; a negative saved x becomes 0.
        if (x < r.x) {
            x = r.x;
        } else if (x + w > r.x + r.width) {
            x = r.x + r.width - w;
        }

        if (y < r.y) {
            y = r.y;
        } else if (y + h > r.y + r.height) {
            y = r.y + r.height - h;
        }

        frame.setLocation(x, y);
        frame.setVisible(true);
    }

    private void addPlatformDependentSupport()
    {
        // Only on macOS is a DesktopIntegration created, with this App passed to it.
        if (SystemUtil.IS_MAC_OS) {
            // Mac-specific desktop integration.
            new DesktopIntegration(this);
        }
    }

    private void initUI()
    {
        // Called from the timer, after the window is shown: the pane's saved settings are loaded
        // first, then it gets focus.
        convertPane.loadPreferences(preferences);
        convertPane.focusPane();
    }

    ///////////////////////////////////////////////////////////////////////////
    // ConvertPane.Owner
    ///////////////////////////////////////////////////////////////////////////

    public boolean canConvert(Conversion conversion, File inDocument,
                              File outFragment)
    {
        // Always accept a request to start a conversion.
        return true;
    }

    /**
     * Disabling Quit also blocks window closing, because quit() checks this state.
     */
    public void beginConvert(Conversion conversion, File inDocument,
                             File outFragment)
    {
        // Cannot quit during a conversion.
        quitButton.setEnabled(false);
    }

    /**
     * Quit is enabled again after every conversion, whatever its status.
     */
    public void endConvert(Conversion conversion, File inDocument,
                           File outFragment, ConversionStatus status)
    {
        quitButton.setEnabled(true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ActionListener
    ///////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent event)
    {
        // Commands other than "about" and "quit" are ignored.
        String command = event.getActionCommand();
        if (command.equals("about")) {
            about();
        } else if (command.equals("quit")) {
            // Shift-click on Quit shows the About dialog.
            if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                about();
            } else {
                quit();
            }
        }
    }

    /**
     * Shows a modal message dialog with the product name and logo over the frame; it returns when
     * the user dismisses it.
     */
    void about()
    {
        IconResource icon = new IconResource(App.class, "logo.png");
        JOptionPane.showMessageDialog(
            frame,
            // Message.
            Msg.msg("about.message",
                    Product.getFullName(), Integer.toString(2020)),
            // Title.
            Msg.msg("about.title", "ObdeLio Word To XML"),
            // Message type.
            JOptionPane.PLAIN_MESSAGE,
            // Icon.
            icon);
    }

    void quit()
    {
        // Reached from the Quit button, window closing and any other caller; a disabled Quit means
        // a conversion is running.
        if (!quitButton.isEnabled()) {
            // Cannot quit during a conversion.
            return;
        }

        savePreferences();

        System.exit(0);
    }

    private void savePreferences()
    {
        // getLocationOnScreen needs the frame on screen; run() shows it before any quit can
        // happen.
        Point location = frame.getLocationOnScreen();
        preferences.putInt("windowX", location.x);
        preferences.putInt("windowY", location.y);

        // The pane writes its settings before the file is saved, so they are stored in the same
        // file.
        convertPane.savePreferences(preferences);
        if (preferencesFile != null) {
            preferences.save(preferencesFile, Product.getFullName());
        }
    }
}
