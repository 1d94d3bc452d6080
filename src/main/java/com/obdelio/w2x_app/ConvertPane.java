/*
 * Builds a Swing form for one conversion: an input file, a conversion (a stock one picked from a
 * combo box, or a custom one given by an options file), and an output file, with a message console
 * and a progress bar below. The convert button starts a ConvertThread. While it runs, the pane is
 * that thread's ProgressMonitor: calls from the worker are carried to the event thread through
 * invokeAndWait, and each returns !canceled so the worker can tell it should stop. The fields
 * convertThread and canceled are the state shared between the button and those callbacks. stop(),
 * or a forced stop from convert(), ends in endConversion, which re-enables the form. An optional
 * Owner can veto a conversion and is told when one begins and ends, and the field values
 * round-trip through loadPreferences and savePreferences.
 */
package com.obdelio.w2x_app;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.guiutil.Wizard;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.w2x.docx.toxhtml.Product;
import com.obdelio.w2x.processor.XSLTCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The Conversion User Interface.
 */
public final class ConvertPane extends JPanel
    implements ItemListener, ActionListener, ProgressMonitor
{
    /**
     * Highest MessageType ordinal that appendMessage will show; messages with a greater ordinal
     * are dropped. setDebug sets it to the VERBOSE or the DEBUG ordinal, and the constructor
     * starts it at VERBOSE.
     */
    private int maxMessageLevel;
    /**
     * Optional; when null, conversions start without asking anyone, and begin and end go
     * unreported.
     */
    private Owner owner;

    private JTextField inputField; // not null

    private JButton chooseInputButton; // not null

    /**
     * Both radio buttons join conversionTypeGroup, so exactly one is selected. The stock toggle
     * starts out selected, and getConversion branches on it.
     */
    private JRadioButton stockConversionToggle; // not null
    private JRadioButton customConversionToggle; // not null

    private ButtonGroup conversionTypeGroup;

    /**
     * Set by loadPreferences while it picks a combo item in code, so that itemStateChanged does
     * not rewrite the output extension for that programmatic selection.
     */
    private boolean selectingStockConversion;

    private JButton copyOptionsButton; // not null

    /**
     * Holds a sorted copy of the stock conversions; index 0 is the fallback selection in
     * loadPreferences.
     */
    private JComboBox<Conversion> stockConversionCombo; // not null

    private JTextField optionsFileField; // not null

    private JButton clearOptionsFileButton; // not null

    private JButton optionsWizardButton; // not null

    private JButton editOptionsFileButton; // not null

    private JButton chooseOptionsFileButton; // not null

    /**
     * Set by initOptionsReferenceURI. When it stays null, the reference button gets no listener
     * and toggleConversionType keeps it disabled, so optionsReference can rely on it being
     * non-null.
     */
    private URI optionsReferenceURI; // may be null
    private LinkButton optionsReferenceButton; // not null

    private JTextField outputField; // not null
    private JButton chooseOutputButton; // not null
    /**
     * Created only when the constructor gets withPreview true, together with viewFolderButton;
     * every later use tests them for null first.
     */
    private JCheckBox previewToggle; // not null if present
    private JButton viewFolderButton; // not null if present

    // console_

    private SimpleAttributeSet[] evenStyles; // not null
    /**
     * Paired with evenStyles and indexed by MessageType ordinal. Messages alternate between the
     * two arrays according to totalMessageCount, so neighbouring messages of the same type get
     * different background shades.
     */
    private SimpleAttributeSet[] oddStyles; // not null
    private JTextPane console; // not null
    /**
     * Range 0 to 100; setProgress writes a percentage into it, and enableUI resets it to 0.
     */
    private JProgressBar progressBar; // not null

    // End of console_

    private String convertText;
    /**
     * The convert button shows convertIcon and convertText when idle and cancelIcon and cancelText
     * while a conversion runs. Its action command stays "convert" in both states, and convert()
     * tells them apart by convertThread.
     */
    private IconResource convertIcon;
    private String cancelText;
    private IconResource cancelIcon;
    private JButton convertButton; // not null

    /**
     * Cap on the number of messages kept in the console; appendMessage removes the oldest messages
     * first to stay within it.
     */
    private static final int MESSAGE_MAX_COUNT = 1000;
    /**
     * Written by stepCount() on the caller's thread and read by step(). A value of zero or less
     * means the progress is indeterminate, and step() then leaves the bar alone.
     */
    private int stepCount; // total step count

    /**
     * Number of messages now in the console. It drops when the oldest are trimmed, whereas
     * totalMessageCount only grows until clearMessages. That keeps the even/odd shading of
     * messages already shown unchanged after a trim.
     */
    private int messageCount; // current message count
    private int totalMessageCount; // total message count (for alternate styling)

    /**
     * Non-null only between the start of a conversion and endConversion. convert() uses it to
     * choose between starting a new conversion and canceling the running one.
     */
    private ConvertThread convertThread;
    /**
     * Set by convert() when the user cancels. The ProgressMonitor methods return its negation, and
     * beginConversion and endConversion reset it to false.
     */
    private boolean canceled;

    /**
     * Last files picked in the three choosers; each one is the chooser's starting point when its
     * text field is empty.
     */
    private File lastInputFile; // may be null
    private File lastOptionsFile; // may be null
    private File lastOutputFile; // may be null
    /**
     * Created on the first options-wizard run and handed to every later run, so those runs share
     * one instance.
     */
    private CustomStyles customStyles; // may be null

    /**
     * Creates a new <code>ConvertPane</code> object.
     *
     * @param withPreview if true, show the preview toggle.
     */
    public ConvertPane(boolean withPreview)
    {
        // A null homeDir means initOptionsReferenceURI never looks for a local manual.
        this(null, withPreview);
    }

    /**
     * Creates a new <code>ConvertPane</code> object.
     *
     * @param homeDir possibly null.
     * @param withPreview if true, show {@link #previewToggle}.
     */
    public ConvertPane(File homeDir, boolean withPreview)
    {
        // Stacks the sub-panes in one column. gridy starts at -1, so the first gridy++ places the
        // first row at 0, whether or not the optional info label comes first.
        super(new GridBagLayout());

        // Called before any message can be appended, so maxMessageLevel starts at the VERBOSE
        // ordinal.
        setDebug(false);

        GridBagConstraints gridc = new GridBagConstraints();
        gridc.gridx = 0;
        gridc.gridy = -1;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1;

        // When Product.isMangled() is true, an extra info row goes first and the next row gets a
        // top inset of 5.
        if (Product.isMangled()) {
            JLabel mangledInfo = createMangledInfo();
            gridc.gridy++;
            add(mangledInfo, DialogUtil.px(gridc));

            gridc.insets.top = 5;
        }

        JPanel inputPane = createInputPane();
        gridc.gridy++;
        add(inputPane, DialogUtil.px(gridc));

        JPanel conversionPane = createConversionPane(homeDir);
        gridc.gridy++;
        gridc.insets.top = 5;
        add(conversionPane, DialogUtil.px(gridc));

        JPanel outputPane = createOutputPane(withPreview);
        gridc.gridy++;
        add(outputPane, DialogUtil.px(gridc));

        JPanel convertPane = createConvertPane();
        gridc.gridy++;
        gridc.insets.top = 20;
        add(convertPane, DialogUtil.px(gridc));

        // The same 15 by 80 size is passed both to createConsole and to createConsolePane, which
        // turns it into a preferred size in pixels.
        final int consoleRows = 15;
        final int consoleColumns = 80;

        console = createConsole(consoleRows, consoleColumns);
        JScrollPane scrollPane =
            createConsolePane(console, consoleRows, consoleColumns);

        // Only the console row gets a vertical weight, so extra height from resizing the window
        // goes to the console alone.
        gridc.fill = GridBagConstraints.BOTH;
        gridc.weighty = 1;
        gridc.gridy++;
        gridc.insets.top = 2;
        add(scrollPane, DialogUtil.px(gridc));
    }

    private JLabel createMangledInfo()
    {
        // multiLineToHTML lets the label wrap over several lines. The font is then made 2 points
        // smaller, but never below 10 (a 12 point font becomes 10, an 11 point font stays 10).
        JLabel label = new JLabel(DialogUtil.multiLineToHTML(Msg.msg("mangledInfo")));
        label.setIcon(new IconResource(ConvertPane.class, "info.png"));
        label.setVerticalTextPosition(SwingConstants.TOP); // when multi-line
        Font font = label.getFont();
        // Much smaller!
        label.setFont(new Font(font.getFamily(), Font.PLAIN, Math.max(10, font.getSize() - 2)));
        label.setOpaque(true);

        // The border colour is derived from this same background through AWTUtil.editHSB, so the
        // two always match.
        Color background = new Color(255, 255, 240);
        label.setBackground(background);
        label.setForeground(Color.black);
        label.setBorder(BorderFactory.createCompoundBorder(
                            DialogUtil.pxLineBorder(AWTUtil.editHSB(background, -1, 0, -0.15f, false), 1),
                            DialogUtil.pxEmptyBorder(5, 5, 5, 5)));

        return label;
    }

    private JPanel createInputPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        // One row: a stretching text field for the input path, and a browse button at its right.
        pane.setBorder(BorderFactory.createTitledBorder(Msg.msg("inputFile")));

        GridBagConstraints gridc = new GridBagConstraints();
        gridc.insets.top = 5;
        gridc.insets.bottom = 5;
        gridc.insets.left = 5;
        gridc.anchor = GridBagConstraints.WEST;

        // Input file

        inputField = new JTextField(45);

        gridc.gridx = 0;
        gridc.gridy = 0;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1.0;
        pane.add(inputField, DialogUtil.px(gridc));

        IconResource browseIcon = new IconResource(ConvertPane.class, "browse.png");
        chooseInputButton = new JButton(browseIcon);
        // Setting the disabled icon to the normal one keeps the full icon shown while enableUI
        // disables the button during a conversion; the same is done for every icon button in this
        // pane.
        chooseInputButton.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(chooseInputButton);
        chooseInputButton.setToolTipText(Msg.msg("chooseInputFile"));
        chooseInputButton.addActionListener(this);
        chooseInputButton.setActionCommand("chooseInputFile");

        gridc.gridx++;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0;
        gridc.insets.left = 2;
        gridc.insets.right = 5;
        pane.add(chooseInputButton, DialogUtil.px(gridc));

        return pane;
    }

    /**
     * Rows, top to bottom: the stock toggle with the copy button at the right; the stock combo
     * box, indented 25 pixels; the custom toggle with the clear, wizard, edit and browse buttons;
     * the options file field, indented; and the manual link.
     */
    private JPanel createConversionPane(File homeDir)
    {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createTitledBorder(Msg.msg("conversionSpec")));

        GridBagConstraints gridc = new GridBagConstraints();
        gridc.insets.top = 5;
        gridc.insets.left = 5;
        gridc.insets.right = 5;
        gridc.anchor = GridBagConstraints.WEST;

        // Selecting among stock conversions.

        String conversionText = Msg.msg("convertTo");
        stockConversionToggle = new JRadioButton(DialogUtil.buttonLabel(conversionText));
        stockConversionToggle.setSelected(true);
        DialogUtil.setMnemonic(stockConversionToggle, conversionText);
        stockConversionToggle.addActionListener(this);
        stockConversionToggle.setActionCommand("toggleConversionType");

        gridc.gridx = 0;
        gridc.gridy = 0;
        pane.add(stockConversionToggle, DialogUtil.px(gridc));

        // The strut spans columns 1 to 4 and takes all horizontal weight, which pushes the copy
        // button to the far right of the six-column grid.
        Component stretch = DialogUtil.pxVerticalStrut(20);
        gridc.gridx++;
        gridc.gridwidth = 4;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1.0;
        pane.add(stretch, DialogUtil.px(gridc));

        IconResource copyIcon = new IconResource(ConvertPane.class, "copy_options.png");
        copyOptionsButton = new JButton(copyIcon);
        copyOptionsButton.setDisabledIcon(copyIcon);
        copyOptionsButton.setToolTipText(Msg.msg("copyOptions"));
        DialogUtil.setIconic(copyOptionsButton);
        copyOptionsButton.addActionListener(this);
        copyOptionsButton.setActionCommand("copyOptions");

        gridc.gridx += 4;
        gridc.gridwidth = 1;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0.0;
        gridc.anchor = GridBagConstraints.EAST;
        pane.add(copyOptionsButton, DialogUtil.px(gridc));

        // Conversion combo.

        Conversion[] conversions = Conversion.getStockConversions();
        // clone() because sort() modifies the original.
        conversions = conversions.clone();
        // Sorts by Conversion's natural ordering, which decides which conversion sits at index 0
        // of the combo box.
        Arrays.sort(conversions);

        // The override makes the tooltip follow the selected conversion: the selected item's
        // getToolTip(), or no tooltip when nothing is selected.
        stockConversionCombo = new JComboBox<Conversion>(conversions) {
                @Override
                public String getToolTipText(MouseEvent evt) {
                    Conversion conversion = (Conversion)
                        stockConversionCombo.getSelectedItem();
                    if (conversion == null) {
                        return null;
                    }
                    return conversion.getToolTip();
                }
            };
        // Without the next statement, getToolTipText() will never be called.
        stockConversionCombo.setToolTipText("");
        // Selecting a different stock conversion reaches itemStateChanged, which gives the output
        // path the new conversion's extension.
        stockConversionCombo.addItemListener(this);

        gridc.gridx = 0;
        gridc.gridy++;
        gridc.gridwidth = 6;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1.0;
        gridc.insets.top = 2;
        gridc.insets.left = 25;
        pane.add(stockConversionCombo, DialogUtil.px(gridc));

        // Selecting a custom conversion.

        String optionsFileText = Msg.msg("useOptionsFile");
        // Shares the action command "toggleConversionType" with the stock toggle, so
        // actionPerformed handles both buttons in one branch.
        customConversionToggle = new JRadioButton(DialogUtil.buttonLabel(optionsFileText));
        DialogUtil.setMnemonic(customConversionToggle, optionsFileText);
        customConversionToggle.addActionListener(this);
        customConversionToggle.setActionCommand("toggleConversionType");

        // Columns of this row: custom toggle 0, clear 1, wizard 2, stretching strut 3, edit 4,
        // browse 5.
        gridc.gridy++;
        gridc.gridwidth = 1;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0.0;
        gridc.insets.top = 20;
        gridc.insets.left = 5;
        gridc.insets.right = 0;
        pane.add(customConversionToggle, DialogUtil.px(gridc));

        IconResource clearIcon = new IconResource(ConvertPane.class, "clear.png");
        clearOptionsFileButton = new JButton(clearIcon);
        clearOptionsFileButton.setDisabledIcon(clearIcon);
        clearOptionsFileButton.setToolTipText(Msg.msg("clearOptionsFile"));
        DialogUtil.setIconic(clearOptionsFileButton);
        clearOptionsFileButton.addActionListener(this);
        clearOptionsFileButton.setActionCommand("clearOptionsFile");

        gridc.gridx++;
        pane.add(clearOptionsFileButton, DialogUtil.px(gridc));

        IconResource optionsWizardIcon = new IconResource(ConvertPane.class, "options_wizard.png");
        optionsWizardButton = new JButton(optionsWizardIcon);
        optionsWizardButton.setDisabledIcon(optionsWizardIcon);
        optionsWizardButton.setToolTipText(Msg.msg("optionsWizard"));
        DialogUtil.setIconic(optionsWizardButton);
        optionsWizardButton.addActionListener(this);
        optionsWizardButton.setActionCommand("optionsWizard");

        gridc.gridx++;
        pane.add(optionsWizardButton, DialogUtil.px(gridc));

        stretch = DialogUtil.pxVerticalStrut(20);
        gridc.gridx++;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1.0;
        pane.add(stretch, DialogUtil.px(gridc));

        IconResource editIcon = new IconResource(ConvertPane.class, "edit.png");
        editOptionsFileButton = new JButton(editIcon);
        editOptionsFileButton.setDisabledIcon(editIcon);
        editOptionsFileButton.setToolTipText(Msg.msg("editOptionsFile"));
        DialogUtil.setIconic(editOptionsFileButton);
        editOptionsFileButton.addActionListener(this);
        editOptionsFileButton.setActionCommand("editOptionsFile");

        gridc.gridx++;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0.0;
        gridc.anchor = GridBagConstraints.EAST;
        pane.add(editOptionsFileButton, DialogUtil.px(gridc));

        IconResource browseIcon = new IconResource(ConvertPane.class, "browse.png");
        chooseOptionsFileButton = new JButton(browseIcon);
        chooseOptionsFileButton.setDisabledIcon(browseIcon);
        chooseOptionsFileButton.setToolTipText(Msg.msg("chooseOptionsFile"));
        DialogUtil.setIconic(chooseOptionsFileButton);
        chooseOptionsFileButton.addActionListener(this);
        chooseOptionsFileButton.setActionCommand("chooseOptionsFile");

        gridc.gridx++;
        gridc.insets.right = 5;
        pane.add(chooseOptionsFileButton, DialogUtil.px(gridc));

        optionsFileField = new JTextField(45);

        gridc.gridx = 0;
        gridc.gridy++;
        gridc.gridwidth = 6;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1;
        gridc.anchor = GridBagConstraints.WEST;
        gridc.insets.top = 2;
        gridc.insets.left = 25;
        pane.add(optionsFileField, DialogUtil.px(gridc));

        String optionsReferenceText = Msg.msg("optionsReference");
        optionsReferenceButton =
            new LinkButton(DialogUtil.buttonLabel(optionsReferenceText),
                           LinkButton.getStockIcon());

        // The link only gets a listener and a tooltip when a URI could be built; otherwise
        // clicking it does nothing and it stays disabled.
        initOptionsReferenceURI(homeDir); // may set optionsReferenceURI
        if (optionsReferenceURI != null) {
            optionsReferenceButton.setToolTipText(optionsReferenceURI.toString());
            optionsReferenceButton.addActionListener(this);
            optionsReferenceButton.setActionCommand("optionsReference");
        }

        gridc.gridy++;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0.0;
	gridc.insets.top = 5;
	gridc.insets.bottom = 5;
        pane.add(optionsReferenceButton, DialogUtil.px(gridc));

        // The group is built only after both toggles exist; it is what makes selecting one toggle
        // deselect the other.
        conversionTypeGroup = new ButtonGroup();
        conversionTypeGroup.add(stockConversionToggle);
        conversionTypeGroup.add(customConversionToggle);

        // Must run after every control it enables has been created, including
        // optionsReferenceButton and the options field buttons, otherwise it would dereference
        // null fields.
        toggleConversionType(); // updates UI

        return pane;
    }

    /**
     * Uses the local manual when homeDir holds doc/manual/index.html, and the URL of homeDir is
     * then the prefix. Otherwise it falls back to a fixed online prefix. Either way
     * "doc/manual/index.html#w2x_command" is appended. A URISyntaxException leaves
     * optionsReferenceURI null, which disables the link.
     */
    private void initOptionsReferenceURI(File homeDir)
    {
        // Use the local manual when it is installed, otherwise the online one.

        String urlPrefix = null; // may be null

        if (homeDir != null) {
            File fileForCheck = new File(homeDir, "doc" + File.separator + "manual" + File.separator + "index.html");
            if (fileForCheck.isFile()) {
                urlPrefix = FileUtil.fileToURL(homeDir).toExternalForm();
            }
        }

        if (urlPrefix == null) {
            urlPrefix = "http://www.vendor.example/w2x/_distrib/"; // a trailing slash is OK
        }

        try {
            optionsReferenceURI = new URI(urlPrefix + "doc/manual/index.html#w2x_command");
        } catch (URISyntaxException ignored) {
        }
    }

    /**
     * Without the preview row, the first row carries the bottom inset itself; with it, the preview
     * row's folder button adds the bottom inset instead.
     */
    private JPanel createOutputPane(boolean withPreview)
    {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createTitledBorder(Msg.msg("outputFile")));

        GridBagConstraints gridc = new GridBagConstraints();
        gridc.insets.top = 5;
        gridc.insets.left = 5;
        if (!withPreview) {
            gridc.insets.bottom = 5;
        }
        gridc.anchor = GridBagConstraints.WEST;

        // Output file

        outputField = new JTextField(45);

        gridc.gridx = 0;
        gridc.gridy = 0;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1.0;
        pane.add(outputField, DialogUtil.px(gridc));

        IconResource browseIcon = new IconResource(ConvertPane.class, "browse.png");
        chooseOutputButton = new JButton(browseIcon);
        chooseOutputButton.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(chooseOutputButton);
        chooseOutputButton.setToolTipText(Msg.msg("chooseOutputFile"));
        chooseOutputButton.addActionListener(this);
        chooseOutputButton.setActionCommand("chooseOutputFile");

        gridc.gridx++;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0;
        gridc.insets.left = 2;
        gridc.insets.right = 5;
        pane.add(chooseOutputButton, DialogUtil.px(gridc));

        if (withPreview) {
            String openText = Msg.msg("openOutputFile");
            previewToggle = new JCheckBox(DialogUtil.buttonLabel(openText));
            DialogUtil.setMnemonic(previewToggle, openText);
            // Previewing opens the result in a browser, so the check box is only enabled when
            // Desktop supports BROWSE.
            previewToggle.setEnabled(canPreviewHTML());

            gridc.gridx = 0;
            gridc.gridy++;
            gridc.insets.left = 5;
            gridc.insets.right = 0;
            pane.add(previewToggle, DialogUtil.px(gridc));

            IconResource folderIcon = new IconResource(ConvertPane.class, "viewFolder.png");
            viewFolderButton = new JButton(folderIcon);
            viewFolderButton.setDisabledIcon(folderIcon);
            DialogUtil.setIconic(viewFolderButton);
            viewFolderButton.setToolTipText(Msg.msg("openContainingFolder"));
            // Enabled when canOpenContainingFolder reports 1 or 2, meaning at least the folder can
            // be opened.
            viewFolderButton.setEnabled(canOpenContainingFolder() > 0);
            viewFolderButton.addActionListener(this);
            viewFolderButton.setActionCommand("openContainingFolder");

            gridc.gridx++;
            gridc.insets.left = 2;
            gridc.insets.right = 5;
            gridc.insets.bottom = 5;
            pane.add(viewFolderButton, DialogUtil.px(gridc));
        }

        return pane;
    }

    /**
     * True only when a Desktop exists and it supports the BROWSE action; the result decides
     * whether the preview and manual-link controls may be enabled.
     */
    private static boolean canPreviewHTML()
    {
        boolean can = false;
        if (Desktop.isDesktopSupported()) {
            can = Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        }
        return can;
    }

    // 0: can't open containing folder.
    // 1: can open containing folder but can't show outputFile (select it).
    // 2: can open containing folder and can show outputFile (select it).
    private static int canOpenContainingFolder()
    {
        // Desktop.Action.valueOf throws IllegalArgumentException on a runtime whose enum has no
        // BROWSE_FILE_DIR constant. The catch turns that into 0, and the OPEN check below then
        // decides between 1 and 0.
        int can = 0;
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();

            try {
                if (desktop.isSupported(Desktop.Action.valueOf("BROWSE_FILE_DIR"))) {
                    can = 2;
                }
            } catch (Exception e) {
            }
            if (can == 0) {
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    can = 1;
                }
            }
        }
        return can;
    }

    /**
     * The progress bar takes all horizontal slack and the convert button sits at its right; both
     * are fields used again by enableUI and the ProgressMonitor methods.
     */
    private JPanel createConvertPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());

        GridBagConstraints gridc = new GridBagConstraints();
        gridc.insets.top = 5;
        gridc.insets.left = 5;
        gridc.insets.bottom = 5;

        // Progress bar

        progressBar = new JProgressBar(0, 100);

        gridc.fill = GridBagConstraints.HORIZONTAL;
        gridc.weightx = 1.0;
        gridc.gridx = 0;
        gridc.gridy = 0;
        pane.add(progressBar, DialogUtil.px(gridc));

        // Convert Button

        convertText = Msg.msg("convert");
        convertIcon = new IconResource(ConvertPane.class, "convert.png");

        cancelText = Msg.msg("cancel");
        cancelIcon = new IconResource(ConvertPane.class, "cancel.png");

        convertButton = new JButton(DialogUtil.buttonLabel(convertText), convertIcon);
        convertButton.setDisabledIcon(convertIcon);
        DialogUtil.setMnemonic(convertButton, convertText);
        convertButton.addActionListener(this);
        convertButton.setActionCommand("convert");

        gridc.gridx++;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0;
        gridc.insets.right = 5;
        pane.add(convertButton, DialogUtil.px(gridc));

        return pane;
    }

    /**
     * Preferred size is one extra character and one extra line over the requested grid: with a
     * charWidth('x') of 7 and a line height of 15, 80 columns by 15 rows gives 7 × 81 = 567 by 15
     * × 16 = 240 pixels.
     */
    private JScrollPane createConsolePane(JTextPane console, int rows, int columns)
    {
        JScrollPane scrollPane = DialogUtil.createScrollPane(console);

        FontMetrics fm = console.getFontMetrics(console.getFont());
        scrollPane.setPreferredSize(new Dimension(fm.charWidth('x') * (columns + 1),
                                                  fm.getHeight() * (rows + 1)));

        return scrollPane;
    }

    // console_

    private JTextPane createConsole(int rows, int columns)
    {
        // Read-only console using a SansSerif font 2 points smaller than the default, but never
        // below 10.
        JTextPane console = new JTextPane();

        Font font = console.getFont();
        console.setFont(new Font("SansSerif", Font.PLAIN, Math.max(10, font.getSize() - 2))); // smaller
        console.setEditable(false);

        console.setBackground(Color.white);
        console.setForeground(Color.black);

        // The arrays cover ordinals 0 through DEBUG's. maxMessageLevel never goes above DEBUG's
        // ordinal, and appendMessage drops higher levels before indexing, so its lookups stay in
        // range.
        int count = Console.MessageType.DEBUG.ordinal() + 1;
        evenStyles = new SimpleAttributeSet[count];
        oddStyles = new SimpleAttributeSet[count];

        // Every style gets a black foreground; the message types below differ only in their even
        // and odd background shades.
        for (int i = 0; i < count; ++i) {
            evenStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(evenStyles[i], Color.black);
            oddStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(oddStyles[i], Color.black);
        }

        int index;
        Color color;

        index = Console.MessageType.ERROR.ordinal();
        color = new Color(255, 192, 192);
        StyleConstants.setBackground(evenStyles[index], color);
        color = new Color(255, 224, 224);
        StyleConstants.setBackground(oddStyles[index], color);

        index = Console.MessageType.WARNING.ordinal();
        color = new Color(255, 240, 192);
        StyleConstants.setBackground(evenStyles[index], color);
        color = new Color(255, 240, 224);
        StyleConstants.setBackground(oddStyles[index], color);

        index = Console.MessageType.INFO.ordinal();
        color = new Color(255, 255, 240);
        StyleConstants.setBackground(evenStyles[index], color);
        color = new Color(255, 255, 192);
        StyleConstants.setBackground(oddStyles[index], color);

        index = Console.MessageType.VERBOSE.ordinal();
        color = new Color(224, 224, 255);
        StyleConstants.setBackground(evenStyles[index], color);
        color = new Color(240, 240, 255);
        StyleConstants.setBackground(oddStyles[index], color);

        index = Console.MessageType.DEBUG.ordinal();
        color = new Color(224, 224, 224);
        StyleConstants.setBackground(evenStyles[index], color);
        color = new Color(240, 240, 240);
        StyleConstants.setBackground(oddStyles[index], color);

        return console;
    }

    // End of console_

    // ItemListener

    public void itemStateChanged(ItemEvent evt)
    {
        // Skips the update while loadPreferences selects an item in code; loadPreferences decides
        // itself whether the extension must change.
        if (selectingStockConversion) {
            return;
        }
        // A combo box change fires DESELECTED for the old item and SELECTED for the new one;
        // reacting only to SELECTED updates the extension once per change.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateOutputFileExt();
        }
    }

    /**
     * An empty output field is left empty. Otherwise the path goes through FileUtil.setExtension
     * with getConversionExtension's result, so the output name follows the chosen conversion.
     */
    private void updateOutputFileExt()
    {
        String outputFile = outputField.getText().trim();
        if (outputFile.length() > 0) {
            String outFileExt = getConversionExtension();
            outputFile = FileUtil.setExtension(outputFile, outFileExt);
            outputField.setText(outputFile);
        }
    }

    // ActionListener

    public void actionPerformed(ActionEvent evt)
    {
        // Each command string matches the one given to a control when it was created; a command
        // that matches none of them is ignored.
        String command = evt.getActionCommand();

        if (command.equals("chooseInputFile")) {
            chooseInputFile();
        } else if (command.equals("copyOptions")) {
            copyOptions();
        } else if (command.equals("toggleConversionType")) {
            // Switching between stock and custom can change the conversion, so the output
            // extension is refreshed after the controls are re-enabled.
            toggleConversionType();
            updateOutputFileExt();
        } else if (command.equals("clearOptionsFile")) {
            clearOptionsFile();
        } else if (command.equals("optionsWizard")) {
            optionsWizard();
        } else if (command.equals("editOptionsFile")) {
            editOptionsFile();
        } else if (command.equals("chooseOptionsFile")) {
            chooseOptionsFile();
        } else if (command.equals("optionsReference")) {
            optionsReference();
        } else if (command.equals("chooseOutputFile")) {
            chooseOutputFile();
        } else if (command.equals("openContainingFolder")) {
            openContainingFolder();
        } else if (command.equals("convert")) {
            // The same button cancels a running conversion. Holding Shift while clicking it asks
            // for a forced stop instead of a polite cancel.
            int modifiers = evt.getModifiers();
            boolean shiftPressed = (modifiers & ActionEvent.SHIFT_MASK) != 0;
            convert(shiftPressed);
        }
    }

    /**
     * Starts from the typed input path, or else from the last chosen file. The docx filter is made
     * active when there is no starting path or it ends in docx; otherwise docx is only offered as
     * one more filter. The chooser size is saved even when the dialog is canceled.
     */
    private void chooseInputFile()
    {
        File currentDir = null;

        String inputFile = inputField.getText().trim();
        if (inputFile.length() > 0) {
            currentDir = new File(inputFile);
        }
        if (currentDir == null) {
            currentDir = lastInputFile;
        }

        ChooseFileOptions options = getChooseFileOptions();
        if (currentDir == null ||
                "docx".equalsIgnoreCase(FileUtil.getExtension(currentDir))) {
            options.setActiveFilter(new String[]{ "docx" });
        } else {
            options.addFilter("docx");
        }

        File file = ChooseFile.chooseOpenFile(this, currentDir, options);
        saveFileChooserSize(options);
        if (file == null) {
            return;
        }

        setInputFile(file);
    }

    /**
     * Fills in the output path as well. If the output field holds an absolute path, its directory
     * is kept and the input file's name is used; otherwise the path starts from the input file.
     * Then the conversion's extension is applied. For example, input /a/report.docx with output
     * /b/old.html gives /b/report plus the conversion's extension, while a relative output gives
     * /a/report plus that extension.
     */
    void setInputFile(File file)
    {
        file = file.getAbsoluteFile();
        lastInputFile = file;
        inputField.setText(file.getPath());

        String outputFile = outputField.getText().trim();
        if (outputFile.length() > 0) {
            File f = new File(outputFile);
            if (f.isAbsolute()) {
                outputFile = f.getParent();
            } else {
                outputFile = null;
            }

            // Keep the output directory, take the name of the input file.

            if (outputFile != null) {
                String inputFileName = file.getName();
                // An empty name (for example a root path) leaves the output next to the input
                // instead.
                if (inputFileName.length() > 0) {
                    file = new File(outputFile, inputFileName);
                }
            }
        }

        String outFileExt = getConversionExtension();
        file = FileUtil.setExtension(file, outFileExt);
        outputField.setText(file.getPath());
    }

    /**
     * Returns Save and open file options.
     */
    static ChooseFileOptions getChooseFileOptions()
    {
        // Shared by every file chooser here, and always followed by saveFileChooserSize. It reads
        // useNativeFileChooser (default false) and a two-int fileChooserSize, which is used only
        // when both of its values are positive.
        ChooseFileOptions options = new ChooseFileOptions();

        Preferences prefs = Preferences.getUserPreferences();
        boolean nativeDialog = prefs.getBoolean("useNativeFileChooser", false);
        options.nativeDialog = (nativeDialog ? Boolean.TRUE : Boolean.FALSE);

        int[] sizeDim = prefs.getInts("fileChooserSize", null);
        if (sizeDim != null && sizeDim[0] > 0 && sizeDim[1] > 0) {
            options.size = new Dimension(sizeDim[0], sizeDim[1]);
        } else {
            // required, in order to disable use of a saved size
            options.size = new Dimension(-1, -1);
        }

        return options;
    }

    /**
     * Stores the chooser's final size when both dimensions are positive and removes the key
     * otherwise, so getChooseFileOptions never picks up an unusable size.
     */
    static void saveFileChooserSize(ChooseFileOptions options)
    {
        Preferences prefs = Preferences.getUserPreferences();

        if (options.size != null && options.size.width > 0 && options.size.height > 0) {
            prefs.putInts("fileChooserSize", new int[] { options.size.width, options.size.height });
        } else {
            prefs.remove("fileChooserSize");
        }
    }

    /**
     * Returns "xml" when getConversion gives null, which happens in custom mode when the options
     * field does not name an existing file.
     */
    private String getConversionExtension()
    {
        Conversion conversion = getConversion(null, false);
        if (conversion == null) {
            return "xml";
        }
        return conversion.outFileExt;
    }

    /**
     * In stock mode the result is the combo box's selection, and defaultOutFileExt and checkErrors
     * are not used. In custom mode both are passed on to getCustomConversion.
     */
    private Conversion getConversion(String defaultOutFileExt, boolean checkErrors)
    {
        if (stockConversionToggle.isSelected()) {
            return (Conversion) stockConversionCombo.getSelectedItem();
        } else {
            return getCustomConversion(defaultOutFileExt, checkErrors);
        }
    }

    /**
     * Builds an ad hoc Conversion whose id and label are both "__CUSTOM" and whose arguments are
     * "-f" followed by the options file path. loadPreferences recognises that id when it restores
     * the custom mode.
     */
    private Conversion getCustomConversion(String defaultOutFileExt, boolean checkErrors)
    {
        String id = "__CUSTOM";
        String label = "__CUSTOM";
        String outFileExt = defaultOutFileExt;

        File customFile = getCustomConversionFile(checkErrors);
        if (customFile == null) {
            return null;
        }

        return new Conversion(id, label, outFileExt, null, "-f", customFile.getPath());
    }

    // If checkErrors, update UI (brutally, DialogUtil.badField(optionsFileField)).
    // If checkErrors, if the content of optionsFileField is not empty, alert if it isn't
    // a file.

    private File getCustomConversionFile(boolean checkErrors)
    {
        // Returns null in stock mode without flagging anything, even when checkErrors is set.
        // Otherwise only an existing regular file is accepted and it is made absolute; an empty
        // field, a missing path or a directory all give null.
        if (stockConversionToggle.isSelected()) {
            return null;
        }

        File file = null;

        String optionsFile = optionsFileField.getText().trim();
        if (optionsFile.length() > 0) {
            file = new File(optionsFile);
            if (!file.isFile()) {
                file = null;
            }
        }

        if (file == null) {
            if (checkErrors) {
                if (optionsFile.length() > 0) {
                    Alert.showError(this, Msg.msg("notAFile", optionsFile));
                }
                DialogUtil.badField(optionsFileField);
            }
            return null;
        }

        return file.getAbsoluteFile();
    }

    /**
     * Copies the conversion's arguments to the clipboard and echoes them to the console at INFO.
     * Each argument is quoted by StringUtil.quoteArgument. An argument starting with "-" begins a
     * new line and any other argument follows on the same line after a space, so {"-f",
     * "opts.txt", "-p", "a"} becomes "-f opts.txt" and "-p a" on two lines.
     */
    private void copyOptions()
    {
        Conversion conversion = getConversion("xml", false);
        if (conversion == null) {
            return;
        }

        int argc = conversion.args.length;
        if (argc < 0) {
            return;
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < argc; ++i) {
            String arg = conversion.args[i];

            if (i > 0) {
                if (arg.startsWith("-")) {
                    buffer.append('\n');
                } else {
                    buffer.append(' ');
                }
            }
            arg = StringUtil.quoteArgument(arg);
            buffer.append(arg);
        }

        String options = buffer.toString();
        ClipboardHelper.setString(null, options);

        appendMessage(Msg.msg("copiedOptions", conversion.label, options),
                      Console.MessageType.INFO);
    }

    /**
     * Enables the controls of the selected mode only. The edit button also needs Desktop EDIT
     * support, and the manual link also needs BROWSE support and a URI. Called at construction, on
     * each toggle, from loadPreferences, and by enableUI(true) after it has enabled everything.
     */
    private void toggleConversionType()
    {
        boolean toggle = stockConversionToggle.isSelected();

        stockConversionCombo.setEnabled(toggle);
        copyOptionsButton.setEnabled(toggle);

        optionsFileField.setEnabled(!toggle);
        clearOptionsFileButton.setEnabled(!toggle);
        optionsWizardButton.setEnabled(!toggle);
        editOptionsFileButton.setEnabled(!toggle && canEditText());
        chooseOptionsFileButton.setEnabled(!toggle);
        optionsReferenceButton.setEnabled(!toggle && canPreviewHTML() && optionsReferenceURI != null);
    }

    /**
     * True only when a Desktop exists and supports EDIT; toggleConversionType uses this to decide
     * whether the edit button may be enabled.
     */
    private static boolean canEditText()
    {
        boolean canEditText = false;
        if (Desktop.isDesktopSupported()) {
            canEditText = Desktop.getDesktop().isSupported(Desktop.Action.EDIT);
        }
        return canEditText;
    }

    /**
     * Only empties the field; the output extension is left as it is until the conversion is next
     * changed.
     */
    private void clearOptionsFile()
    {
        optionsFileField.setText("");
    }

    /**
     * Edits the current options file when it names an existing file and starts a blank wizard
     * state otherwise. A file that OptionsWizardState.load returns null for is rejected through
     * the thrown exception, and the catch reports it under cannotLoadFile. The shared customStyles
     * and the input file are given to the state; the input file is read without checks, so it may
     * be null. When the wizard finishes with DONE, the saved file becomes the options file, the
     * output extension is refreshed and XSLTCache is emptied before any later conversion.
     */
    private void optionsWizard()
    {
        OptionsWizardState state = null;
        File customFile = getCustomConversionFile(false);

        if (customFile != null) {
            try {
                state = OptionsWizardState.load(customFile);
                if (state == null) {
                    throw new RuntimeException(Msg.msg("notCreatedByWizard"));
                }
            } catch (Exception e) {
                Alert.showError(this, Msg.msg("cannotLoadFile", customFile,
                                              ThrowableUtil.reason(e)));
                return;
            }
        } else {
            state = new OptionsWizardState();
        }

        if (customStyles == null) {
            customStyles = new CustomStyles();
        }

        File inputFile = getInputFile(false);

        state.customStyles = customStyles;
        state.inputFile = inputFile;

        OptionsWizard wizard = new OptionsWizard(this, state);
        Wizard.Status status = wizard.start();
        if (status == Wizard.Status.DONE) {
            optionsFileField.setText(state.saveFile.getPath());
            updateOutputFileExt();
            XSLTCache.clear();
        }
    }

    /**
     * Calls getCustomConversionFile with checkErrors set, so an invalid path is reported and the
     * field is flagged before any editor is opened.
     */
    private void editOptionsFile()
    {
        File customFile = getCustomConversionFile(true);
        if (customFile == null) {
            return;
        }

        try {
            Desktop.getDesktop().edit(customFile);
        } catch (Exception e) {
            Alert.showError(this, Msg.msg("cannotEditFile", customFile,
                                          ThrowableUtil.reason(e)));
        }
    }

    /**
     * The starting point is the options field, then the last chosen options file, then the input
     * path with a txt extension (/a/report.docx suggests /a/report.txt). The w2x filter is always
     * added. The txt filter is active when there is no starting point or it already ends in txt.
     */
    private void chooseOptionsFile()
    {
        File currentDir = null;

        String outputFile = optionsFileField.getText().trim();
        if (outputFile.length() > 0) {
            currentDir = new File(outputFile);
        }
        if (currentDir == null) {
            currentDir = lastOptionsFile;
        }
        if (currentDir == null) {
            String inputFile = inputField.getText().trim();
            if (inputFile.length() > 0) {
                currentDir = FileUtil.setExtension(new File(inputFile), "txt");
            }
        }

        ChooseFileOptions options = getChooseFileOptions();
        final String W2X_TXT = "w2x";
        options.addFilter(W2X_TXT);

        String TXT = "txt";
        if (currentDir == null ||
                TXT.equalsIgnoreCase(FileUtil.getExtension(currentDir))) {
            options.setActiveFilter(new String[]{ TXT });
        } else {
            options.addFilter(TXT);
        }

        File file = ChooseFile.chooseOpenFile(this, currentDir, options);
        saveFileChooserSize(options);
        if (file == null) {
            return;
        }

        file = file.getAbsoluteFile();
        lastOptionsFile = file;
        optionsFileField.setText(file.getPath());
        updateOutputFileExt();
    }

    /**
     * Reached only through the link's listener, which is attached only when the URI was built.
     */
    private void optionsReference()
    {
        // optionsReferenceURI != null

        try {
            Desktop.getDesktop().browse(optionsReferenceURI);
        } catch (Exception e) {
            Alert.showError(this, Msg.msg("cannotBrowseURI", optionsReferenceURI,
                                          ThrowableUtil.reason(e)));
        }
    }

    /**
     * Opens a save dialog. The starting path's extension, lowercased and with htm and shtml
     * counted as html, becomes the active filter; the remaining known extensions are added before
     * it. For example, /b/out.HTM gives dbk, dita, ditamap, xhtml and xml as extra filters and
     * {htm, html, shtml} as the active one. An unknown extension such as txt leaves all six as
     * extra filters and makes txt active.
     */
    private void chooseOutputFile()
    {
        File currentDir = null;

        String outputFile = outputField.getText().trim();
        if (outputFile.length() > 0) {
            currentDir = new File(outputFile);
        }
        if (currentDir == null) {
            currentDir = lastOutputFile;
        }

        ChooseFileOptions options = getChooseFileOptions();

        String activeExt = null;
        if (currentDir != null) {
            activeExt = FileUtil.getExtension(currentDir);
            if (activeExt != null && activeExt.length() == 0) {
                activeExt = null;
            }
            if (activeExt != null) {
                activeExt = activeExt.toLowerCase();
                if ("htm".equals(activeExt) || "shtml".equals(activeExt)) {
                    activeExt = "html";
                }
            }
        }

        String[]  allFilters = new String[] {
                                   "dbk", "dita", "ditamap", "html", "xhtml", "xml"
                               };
        if (activeExt != null) {
            allFilters = StringList.remove(allFilters, activeExt);
        }

        for (String ext : allFilters) {
            String[] filters;
            if ("html".equals(ext)) {
                filters = new String[]{ "htm", "html", "shtml" };
            } else {
                filters = new String[]{ ext };
            }
            options.addFilter(filters);
        }
        if (activeExt != null) {
            String[] filters;
            if ("html".equals(activeExt)) {
                filters = new String[]{ "htm", "html", "shtml" };
            } else {
                filters = new String[]{ activeExt };
            }
            options.setActiveFilter(filters);
        }

        File file = ChooseFile.chooseSaveFile(this, currentDir, options);
        saveFileChooserSize(options);
        if (file == null) {
            return;
        }

        file = file.getAbsoluteFile();
        lastOutputFile = file;
        outputField.setText(file.getPath());
    }

    // If outputFile exists, select the file. Otherwise, open outputFile's
    // parent folder.

    private void openContainingFolder()
    {
        // Support is checked again on each click rather than cached. f and folder are set or
        // cleared together, so f is non-null whenever folder is; an output path whose parent is
        // not an existing directory just flags the field.
        int can = canOpenContainingFolder();
        if (can <= 0) {
            return;
        }

        File folder = null; // outputFile's parent folder

        File f = null; // outputFile
        String outputFile = outputField.getText().trim();
        if (outputFile.length() > 0) {
            f = new File(outputFile).getAbsoluteFile();
            folder = f.getParentFile();
            if (folder == null || !folder.isDirectory()) {
                f = null;
                folder = null;
            }
        }
        if (folder == null) {
            DialogUtil.badField(outputField);
            return;
        }

        try {
            // Selects the file itself only when BROWSE_FILE_DIR is supported and the output
            // already exists; otherwise the parent folder is opened.
            if (can == 2 && f.exists()) {
                // Desktop.browseFileDirectory is looked up by reflection.
                Desktop.class.getMethod("browseFileDirectory", File.class)
                    .invoke(Desktop.getDesktop(), f);
            } else {
                Desktop.getDesktop().open(folder);
            }
        } catch (Exception e) {
            Alert.showError(this, Msg.msg("cannotOpenContainingFolder", folder,
                                          ThrowableUtil.reason(e)));
        }
    }

    /**
     * With a conversion running, a plain click only sets canceled; the worker learns of it from
     * the next ProgressMonitor call, and a second plain click adds a hint about forcing a stop. A
     * Shift-click requests a stop, waits up to 3000 ms on the event thread, kills the thread if it
     * is still alive and ends the conversion at once. With nothing running, the inputs are checked
     * in order: input file, conversion, output path, output location, then the owner's veto.
     */
    private void convert(boolean conversionForceStop)
    {
        if (convertThread != null) {
            boolean lastCanceled = canceled;
            canceled = true;

            if (conversionForceStop) {
                appendMessage(Msg.msg("stoppingConversion"), Console.MessageType.VERBOSE);

                convertThread.requestStop();
                try {
                    // Blocks the event thread for up to 3 seconds, so the console and the form do
                    // not repaint while waiting.
                    convertThread.join(3000);
                } catch (InterruptedException ignored) {
                }
                if (convertThread.isAlive()) {
                    appendMessage(Msg.msg("killingConversion"), Console.MessageType.VERBOSE);
                    convertThread.kill();
                } else {
                    appendMessage(Msg.msg("conversionStopped"), Console.MessageType.VERBOSE);
                }
                endConversion();
            } else {
                appendMessage(Msg.msg("cancelingConversion"), Console.MessageType.VERBOSE);
                if (lastCanceled) {
                    appendMessage(Msg.msg("stopConversionTip"), Console.MessageType.VERBOSE);
                }
            }
        } else {
            File inputFile = getInputFile(true);
            if (inputFile == null) {
                return;
            }

            Conversion conversion = getConversion("xml", true);
            if (conversion == null) {
                return;
            }

            String output = outputField.getText().trim();
            if (output.length() == 0) {
                DialogUtil.badField(outputField);
                return;
            }
            File outputFile = new File(output);

            if (!checkConversionOutput(conversion, inputFile, outputFile)) {
                return;
            }
            if (owner != null) {
                if (!owner.canConvert(conversion, inputFile, outputFile)) {
                    return;
                }
            }

            convertThread = new ConvertThread(conversion, inputFile, outputFile,
                                              this);
            // Runs before start(), so canceled is reset, the console cleared and the form disabled
            // before the worker can report anything.
            beginConversion(conversion, inputFile, outputFile);
            convertThread.start();
        }
    }

    // If checkErrors, update UI (brutally, DialogUtil.badField(inputField))
    // and maybe alert depending on its content.

    private File getInputFile(boolean checkErrors)
    {
        // Same rules as getCustomConversionFile: only an existing regular file is accepted and
        // made absolute, and with checkErrors a non-empty bad path is reported and the field is
        // flagged either way.
        File file = null;

        String inputFile = inputField.getText().trim();
        if (inputFile.length() > 0) {
            file = new File(inputFile);
            if (!file.isFile()) {
                file = null;
            }
        }

        if (file == null) {
            if (checkErrors) {
                if (inputFile.length() > 0) {
                    Alert.showError(this, Msg.msg("notAFile", inputFile));
                }
                DialogUtil.badField(inputField);
            }
            return null;
        }
        return file.getAbsoluteFile();
    }

    // Returns whether the conversion may proceed.

    private boolean checkConversionOutput(Conversion conversion, File inputFile,
                                          File outputFile)
    {
        // Both paths are made canonical when possible, so that /a/x.docx and /a/./x.docx compare
        // equal. On an IOException the path is kept as given.
        try {
            inputFile = inputFile.getCanonicalFile();
        } catch (IOException ignored) {
        }
        try {
            outputFile = outputFile.getCanonicalFile();
        } catch (IOException ignored) {
        }

        if (outputFile.equals(inputFile)) {
            Alert.showError(this, Msg.msg("willNotOverwriteInputFile",
                                          inputFile));
            return false;
        }

        // Only multi-file conversions go on to the output folder checks; single-file ones may
        // proceed once the output differs from the input.
        if (!conversion.multiFile) {
            // QUESTION Must we check whether outputFile exits?
            return true;
        }

        // A parent folder that does not exist yet is let through, as is an empty one (next check).
        File outputDir = outputFile.getParentFile();
        if (outputDir == null || !outputDir.isDirectory()) {
            return true;
        }

        // Always allow an empty outputDir.

        if (FileUtil.isEmptyDir(outputDir)) {
            return true;
        }

        // The first choice is only a prompt and counts as a refusal. Dismissing the dialog gives
        // null, also a refusal. The result can be compared with == because showInputDialog returns
        // the very element picked from this array.
        String[] optionsTemplate = new String[]{
            Msg.msg("chooseAnOption"),
            Msg.msg("emptyOutputDir"),
            Msg.msg("keepOutputDirAsIs")
        };
        Object option = JOptionPane.showInputDialog(
                            DialogUtil.getDialogAnchor(this),
                            Msg.msg("outputDirNotEmpy.question", outputDir),
                            Msg.msg("outputDirNotEmpy.title"),
                            JOptionPane.QUESTION_MESSAGE,
                            new IconResource(Alert.class, "question.png"),
                            optionsTemplate, optionsTemplate[0]);
        if (option == null) {
            return false;
        }
        if (option == optionsTemplate[1]) {
            // Refuses to empty a folder that holds the input file at any depth, since emptying it
            // would delete the input.
            if (findFile(outputDir, inputFile)) {
                Alert.showError(this, Msg.msg("cannotEmptyDir", outputDir,
                                              Msg.msg("outputDirContainsInputFile", inputFile)));
                return false;
            }

            try {
                FileUtil.emptyDir(outputDir);
            } catch (IOException e) {
                Alert.showError(this, Msg.msg("cannotEmptyDir", outputDir,
                                              ThrowableUtil.reason(e)));
                return false;
            }
        } else if (option == optionsTemplate[2]) {
            return true;
        } else {
            return false;
        }
        return true;
    }

    // Is the specified file, or one of its paths, under a directory?

    private static final boolean findFile(File dir, File file)
    {
        // Recursive search through dir. Entries from listFiles are built from dir's path, so with
        // a canonical dir and a canonical file, File.equals matches them by path. A null listing
        // (not a directory, or an I/O error) counts as not found.
        File files[] = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.equals(file)) {
                    return true;
                }
                if (f.isDirectory()) {
                    if (findFile(f, file)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Prepares the pane for a new conversion: resets canceled, clears the console, switches the
     * form to its running state, and tells the owner. Runs on the event thread just before the
     * worker starts.
     */
    private void beginConversion(Conversion conversion, File inputFile,
                                 File outputFile)
    {
        canceled = false;

        clearMessages();
        enableUI(false);

        if (owner != null) {
            owner.beginConvert(conversion, inputFile, outputFile);
        }
    }

    // endConversion() :
    // - Called by stop (when the convert thread completes normally);
    // - Called by convert (when the convert thread is stopped).

    private void endConversion()
    {
        // Reached either from stop() on the event thread or directly from a forced stop in
        // convert(). The thread's conversion, files and status are read before convertThread is
        // cleared; with no thread they stay null and are passed to the owner as such. The
        // completion message and the browser preview happen only when the status is DONE.
        Conversion conversion = null;
        File inputFile = null;
        File outputFile = null;
        ConversionStatus status = null;

        if (convertThread != null) {
            conversion = convertThread.conversion;
            inputFile = convertThread.inputFile;
            outputFile = convertThread.outputFile;
            status = convertThread.getStatus();
        }

        convertThread = null;
        canceled = false;

        enableUI(true);

        if (owner != null) {
            owner.endConvert(conversion, inputFile, outputFile, status);
        }

        if (status == ConversionStatus.DONE) {
            appendMessage(Msg.msg("conversionComplete"), Console.MessageType.INFO);

            if (previewToggle != null && previewToggle.isSelected() &&
                    outputFile != null) {
                URI uri = FileUtil.fileToURI(outputFile);

                try {
                    Desktop.getDesktop().browse(uri);
                } catch (Exception e) {
                    Alert.showError(this, Msg.msg("cannotBrowseURI", uri,
                                                  ThrowableUtil.reason(e)));
                }
            }
        }
    }

    /**
     * Enables or disables all the listed controls at once. When enabling, toggleConversionType
     * then turns the unselected mode's controls back off, which the blanket loop cannot do.
     * convertButton is not in the list, so it stays clickable and only swaps to the cancel label
     * and icon while running.
     */
    private void enableUI(boolean enabled)
    {
        Component[] comps = new Component[]{
            inputField, chooseInputButton, stockConversionToggle, stockConversionCombo,
            copyOptionsButton, customConversionToggle,
            optionsFileField, clearOptionsFileButton, optionsWizardButton,
            editOptionsFileButton, chooseOptionsFileButton, optionsReferenceButton,
            outputField, chooseOutputButton
        };

        for (Component comp : comps) {
            comp.setEnabled(enabled);
        }

        // Except for some particular cases...

        if (enabled) {
            toggleConversionType();
        }

        if (previewToggle != null) {
            previewToggle.setEnabled(enabled && canPreviewHTML());
        }

        if (viewFolderButton != null) {
            viewFolderButton.setEnabled(enabled);
        }

        // The bar is reset to a determinate 0 both when a conversion starts and when it ends.
        progressBar.setIndeterminate(false);

        progressBar.setValue(0);

        if (enabled) {
            convertButton.setText(DialogUtil.buttonLabel(convertText));
            DialogUtil.setMnemonic(convertButton, convertText);
            convertButton.setIcon(convertIcon);
            convertButton.setDisabledIcon(convertIcon);
        } else {
            convertButton.setText(DialogUtil.buttonLabel(cancelText));
            DialogUtil.setMnemonic(convertButton, cancelText);
            convertButton.setIcon(cancelIcon);
            convertButton.setDisabledIcon(cancelIcon);
        }
    }

    // ProgressMonitor
    // Each method returns whether the conversion should continue or not.
    // Simply returns !canceled.

    public void start()
    {
        // Nothing.
    }

    /**
     * Called by the worker thread. It blocks until the message has been appended on the event
     * thread, so messages appear in the order they were sent.
     */
    public boolean message(final String message, final Console.MessageType messageType)
    {
        invokeAndWait(new Runnable() {
            public void run() {
                appendMessage(message, messageType);
            }
        });

        return !canceled;
    }

    /**
     * Sets stepCount on the caller's thread and switches the bar to indeterminate mode when count
     * is zero or less.
     */
    public boolean stepCount(final int count)
    {
        stepCount = count;
        final boolean indeterminate = (count <= 0);

        invokeAndWait(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(indeterminate);
            }
        });

        return !canceled;
    }

    /**
     * Ignored while stepCount is zero or less. Otherwise setProgress turns the step into a
     * percentage on the event thread.
     */
    public boolean step(final int step)
    {
        if (stepCount > 0) {
            invokeAndWait(new Runnable() {
                public void run() {
                    setProgress(step, stepCount);
                }
            });
        }

        return !canceled;
    }

    /**
     * Runs endConversion on the event thread and waits for it, so the form is re-enabled before
     * the worker's stop() returns.
     */
    public void stop()
    {
        invokeAndWait(new Runnable() {
            public void run() {
                endConversion();
            }
        });
    }

    // Except if you know what you are doing, never call the 2 methods below directly.

    private void setProgress(int step, int stepCount)
    {
        // Integer division truncates, so step 3 of 8 gives 300 / 8 = 37. The bar is only touched
        // when the value changes.
        int value = (step * 100 / stepCount); // 0<=value<=100

        if (progressBar.getValue() != value) {
            progressBar.setValue(value);
        }
    }

    private void clearMessages()
    {
        // Installs a fresh document instead of deleting the text. Both counters go back to 0, so
        // the next message uses the even styles.
        Document doc = console.getEditorKit().createDefaultDocument();
        console.setDocument(doc);
        totalMessageCount = 0;
        messageCount = 0;
    }

    // Except if you know what you are doing, never call this method directly.

    private void appendMessage(String message, Console.MessageType messageType)
    {
        // A null type passes this filter and is shown as INFO below.
        if (messageType != null && messageType.ordinal() > maxMessageLevel) {
            return;
        }

        // Trimming removes whole messages from the front until fewer than MESSAGE_MAX_COUNT
        // remain. With messageCount at 1000, one message is removed (999) and the insert below
        // brings it back to 1000. If no message end can be found, trimming stops and the console
        // grows past the cap.
        if (messageCount >= MESSAGE_MAX_COUNT) {
            Document doc = console.getDocument();

            Segment segment = new Segment();
            segment.setPartialReturn(true);

            while (messageCount >= MESSAGE_MAX_COUNT) {
                int length = findEndOfMessage(doc, segment);

                if (length < 0) {
                    break;
                }

                try {
                    doc.remove(0, length);
                    --messageCount;
                } catch (BadLocationException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        if (messageType == null) {
            messageType = Console.MessageType.INFO;
        }
        int messageLevel = messageType.ordinal();

        SimpleAttributeSet[] styles;
        // totalMessageCount decides the shade, so trimming old messages never changes the colours
        // of those still shown.
        if (totalMessageCount % 2 == 0) {
            styles = evenStyles;
        } else {
            styles = oddStyles;
        }

        Document doc = console.getDocument();
        try {
            // Each message ends with a no-break space followed by a newline.
            doc.insertString(doc.getLength(), message + "\u00A0\n", styles[messageLevel]);
            ++messageCount;
            ++totalMessageCount;
        } catch (BadLocationException e) {
        }
    }

    // Returns the length of the first message of doc, terminator included,
    // or -1 if not found.

    private static final int findEndOfMessage(Document doc, Segment segment)
    {
        // Scans the document for the first no-break space immediately followed by a newline, which
        // is the terminator appendMessage adds. With partial return enabled, getText may fill the
        // segment with only part of the text, so the loop goes on from offset + read. The match
        // position is turned back into a document offset, so "ab" + terminator gives 4.
        int offset = 0;
        int length = doc.getLength();
        // Kept across chunks, so a terminator split between two chunks is found.
        char last = '\0';

        try {
            while (length > 0) {
                doc.getText(offset, length, segment);

                int read = segment.count;

                char[] array = segment.array;
                int end = segment.offset + read;

                for (int i = segment.offset; i < end; ++i) {
                    char c = array[i];
                    if (c == '\n' && last == '\u00A0') {
                        return offset + (i - segment.offset) + 1; // found the message border
                    }
                    last = c;
                }

                offset += read;
                length -= read;
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Runs r at once on the event thread, because SwingUtilities.invokeAndWait throws an Error
     * when called from that thread. Elsewhere it blocks until r has run. Interruption, or an
     * exception thrown by r, is printed to standard error and not rethrown.
     */
    private static final void invokeAndWait(Runnable r)
    {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception e) {
            System.err.println("Internal error: " + ThrowableUtil.detailedReason(e));
        }
    }

    // ConvertPane

    public void setDebug(boolean debug)
    {
        // Any ordinal above the limit chosen here is dropped by appendMessage.
        if (debug) {
            maxMessageLevel = Console.MessageType.DEBUG.ordinal();
        } else {
            maxMessageLevel = Console.MessageType.VERBOSE.ordinal();
        }
    }

    /**
     * Mirrors setDebug: true only after setDebug(true) raised the level to DEBUG.
     */
    public boolean isDebug()
    {
        return (maxMessageLevel >= Console.MessageType.DEBUG.ordinal());
    }

    /**
     * May be set to null, which removes any veto and all begin and end notifications.
     */
    public void setOwner(Owner owner)
    {
        this.owner = owner;
    }

    public Owner getOwner()
    {
        return owner;
    }

    public void focusPane()
    {
        inputField.requestFocus();
    }

    /**
     * Restores the three paths as stored, without checking them. Preview is ticked only when it
     * was saved ticked and BROWSE is supported. A missing conversion key or an unknown stock id
     * selects the first stock conversion and refreshes the extension. "__CUSTOM" selects the
     * custom mode and keeps the saved output path as is. setSelected on a radio button fires no
     * action event, so toggleConversionType is called explicitly afterwards.
     */
    public void loadPreferences(Preferences prefs)
    {
        String inputFile = prefs.getString("w2x.inputFile", "");
        inputField.setText(inputFile);

        String optionsFile = prefs.getString("w2x.optionsFile", "");
        optionsFileField.setText(optionsFile);

        String outputFile = prefs.getString("w2x.outputFile", "");
        outputField.setText(outputFile);

        if (previewToggle != null) {
            boolean preview = prefs.getBoolean("w2x.preview", false);
            if (preview) {
                previewToggle.setSelected(canPreviewHTML());
            } else {
                previewToggle.setSelected(false);
            }
        }

        // Suppresses itemStateChanged during the selections below; the flag must be cleared again
        // before toggleConversionType and the extension update run.
        selectingStockConversion = true;

        boolean updateOutputFileExt = false;
        String conversion = prefs.getString("w2x.conversion", null);
        if (conversion == null) {
            stockConversionToggle.setSelected(true);

            stockConversionCombo.setSelectedIndex(0);
            updateOutputFileExt = true;
        } else if (!"__CUSTOM".equals(conversion)) {
            stockConversionToggle.setSelected(true);

            ComboBoxModel model = stockConversionCombo.getModel();
            int n = model.getSize();
            int i = 0;
            for (; i < n; ++i) {
                Conversion te = (Conversion) model.getElementAt(i);
                if (te.id.equals(conversion)) {
                    stockConversionCombo.setSelectedIndex(i);
                    break;
                }
            }
            if (i >= n) {
                stockConversionCombo.setSelectedIndex(0);
                updateOutputFileExt = true;
            }
        } else {
            customConversionToggle.setSelected(true);

            stockConversionCombo.setSelectedIndex(0);
        }

        selectingStockConversion = false;
        toggleConversionType();

        if (updateOutputFileExt) {
            updateOutputFileExt();
        }
    }

    /**
     * Empty fields remove their keys. In custom mode with an options path that is not an existing
     * file, getConversion returns null and the conversion key is removed too, so the next load
     * falls back to the first stock conversion.
     */
    public void savePreferences(Preferences prefs)
    {
        String inputFile = inputField.getText().trim();
        if (inputFile.length() > 0) {
            prefs.putString("w2x.inputFile", inputFile);
        } else {
            prefs.remove("w2x.inputFile");
        }

        String optionsFile = optionsFileField.getText().trim();
        if (optionsFile.length() > 0) {
            prefs.putString("w2x.optionsFile", optionsFile);
        } else {
            prefs.remove("w2x.optionsFile");
        }

        String outputFile = outputField.getText().trim();
        if (outputFile.length() > 0) {
            prefs.putString("w2x.outputFile", outputFile);
        } else {
            prefs.remove("w2x.outputFile");
        }

        if (previewToggle != null) {
            prefs.putBoolean("w2x.preview", previewToggle.isSelected());
        } else {
            prefs.remove("w2x.preview");
        }

        Conversion conversion = getConversion("xml", false);
        if (conversion == null) {
            prefs.remove("w2x.conversion");
        } else {
            prefs.putString("w2x.conversion", conversion.id);
        }
    }

    /**
     * Owner of a {@link ConvertPane}.
     */
    public interface Owner
    {
        /**
         * Called when a potentially lengthy conversion is about to start.
         * It is called by the AWT event thread.
         *
         * @return whether conversion can proceed, false otherwise.
         */
        boolean canConvert(Conversion conversion, File inputFile, File outputFile);

        /**
         * Called when a potentially lengthy conversion is about to start. It
         * is called by the AWT event thread.
         */
        void beginConvert(Conversion conversion, File inputFile, File outputFile);

        /**
         * Called when a potentially lengthy conversion ends. It is called by
         * the AWT event thread.
         */
        void endConvert(Conversion conversion, File inputFile, File outputFile, ConversionStatus status);
    }
}
