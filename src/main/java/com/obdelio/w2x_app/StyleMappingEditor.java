/*
 * A modal dialog in which the user picks a character or paragraph style from styles loaded out of
 * DOCX files, views its read-only CSS rule, chooses a paragraph mapping kind, and enters a target
 * element name plus up to three attribute name/value pairs. edit() stores the shared CustomStyles
 * and the element-check flag, then shows the dialog and fills the form from a timer while the
 * modal setVisible call blocks. It returns the mapping that ok() built, or null. The radios, the
 * style combo and the add button send action commands that match the names of the public methods
 * styleTypeChanged, styleChanged and addStyles, and these methods rebuild or reread the styleCombo
 * model.
 */
package com.obdelio.w2x_app;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.processor.HTMLElements;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Style mapping editor.
 */
public class StyleMappingEditor extends DialogBase {
    /**
     * Builds a modal, resizable dialog with OK, Cancel and Help buttons; the form is built
     * separately in createForm.
     */
    public StyleMappingEditor(Component parent, String title) {
	super(parent, title,
	      OK_BUTTON | CANCEL_BUTTON | HELP_BUTTON | MODAL | RESIZABLE);

	setHelpId("style_mapping_editor");
    }

    // -----------------------------------------------------------------------
    // Components
    // -----------------------------------------------------------------------

    private JRadioButton charStylesToggle;
    private JRadioButton paraStylesToggle;
    private ButtonGroup styleTypeGroup; 
    private JButton addStylesButton;
    /**
     * Set to true only while selectStyle changes the combo selection in code, and reset right
     * after.
     */
    private boolean selectingStyle;
    private JComboBox<CustomStyles.Entry> styleCombo;
    private JTextArea cssRuleText;

    /**
     * Shared by all instances and built on first use in createForm. Entry i belongs to the
     * StyleMappingType with ordinal i, and entry 0 holds a null value.
     */
    private static LabeledValue[] paraMappingValues;
    /**
     * Parallel to paraMappingValues: tooltip i describes mapping i, and entry 0 is null.
     */
    private static String[] paraMappingTooltips;
    private JComboBox<LabeledValue> paraMappingCombo;

    private JTextField elementQNameField;
    /**
     * Six fields, read as three pairs.
     */
    private JTextField[] attributeFields; // name, value, name, value...
    
    // -----------------------------------------------------------------------
    // Form
    // -----------------------------------------------------------------------

    private CustomStyles customStyles;
    private boolean checkElement; // true if qname must be an XHTML element
    /**
     * Stays null unless ok() passes every check; edit() returns it.
     */
    private OptionsWizardState.StyleMapping result;

    /**
     * Lays out a five-column GridBag form: caption, radios and add button; style combo; CSS area;
     * paragraph mapping; element caption, field and hint; attribute caption, three attribute rows
     * and a hint. One constraints object is reused, so each add changes only the settings that
     * differ from the previous one.
     */
    protected Component createForm() {
	JPanel form = new JPanel(new GridBagLayout()); {
	    GridBagConstraints c = new GridBagConstraints();
	    c.insets.top = 5;
	    c.insets.left = 5;
	    c.anchor = GridBagConstraints.WEST;

	    // Style caption

	    JLabel caption = new JLabel(Msg.msg("SME.style"));
	    c.gridx = 0; c.gridy = 0;
	    c.anchor = GridBagConstraints.WEST;
	    form.add(caption, DialogUtil.px(c));

	    // Style type radios

	    charStylesToggle = new JRadioButton(Msg.msg("SME.character"));
	    charStylesToggle.setSelected(true);
	    charStylesToggle.setActionCommand("styleTypeChanged");
	    charStylesToggle.addActionListener(this);
	    c.gridx++;
	    form.add(charStylesToggle, DialogUtil.px(c));

	    styleTypeGroup = new ButtonGroup();

	    paraStylesToggle = new JRadioButton(Msg.msg("SME.paragraph"));
	    paraStylesToggle.setSelected(false);
	    paraStylesToggle.setActionCommand("styleTypeChanged");
	    paraStylesToggle.addActionListener(this);
	    // The paragraph radio covers columns 2 and 3, so the add button lands in column 4, the
	    // last of the five columns that the full-width rows span.
	    c.gridx++; c.gridwidth = 2;
	    c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
	    form.add(paraStylesToggle, DialogUtil.px(c));

	    styleTypeGroup.add(charStylesToggle);
	    styleTypeGroup.add(paraStylesToggle);

	    // addStyles icon button

	    IconResource addStylesIcon = 
		new IconResource(StyleMappingEditor.class, "add_styles.png");
	    addStylesButton = new JButton(addStylesIcon);
	    addStylesButton.setDisabledIcon(addStylesIcon);
	    addStylesButton.setToolTipText(Msg.msg("SME.addStylesTip"));
	    DialogUtil.setIconic(addStylesButton);
	    addStylesButton.setActionCommand("addStyles");
	    addStylesButton.addActionListener(this);
	    c.gridx += 2; c.gridwidth = 1;
	    c.fill = GridBagConstraints.NONE; c.weightx = 0.0;
	    c.insets.right = 5;
	    form.add(addStylesButton, DialogUtil.px(c));

	    // Styles combo

	    styleCombo = new JComboBox<CustomStyles.Entry>();
	    // Custom rendering in order to display 4 spaces after the main
	    // style name followed by a smaller local style name.
	    styleCombo.setRenderer(new StyleRenderer());
	    styleCombo.setActionCommand("styleChanged");
	    styleCombo.addActionListener(this);
	    c.gridx = 0; c.gridy++; c.gridwidth = 5;
	    c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
	    c.insets.top = 5;
	    form.add(styleCombo, DialogUtil.px(c));

	    // CSS rule

	    cssRuleText = new JTextArea(/*rows*/8, /*columns*/40);
	    cssRuleText.setEditable(false);
	    Font f = cssRuleText.getFont();
	    // Uses a monospaced font one point smaller than the default, never below 8; a 12-point
	    // default gives 11, and an 8-point default stays 8.
	    cssRuleText.setFont(new Font("Monospaced", Font.PLAIN,
					 Math.max(8, f.getSize() - 1)));

	    JScrollPane scrollPane = DialogUtil.createScrollPane(cssRuleText);
	    c.gridy++;
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = 1.0; c.weighty = 1.0;
	    form.add(scrollPane, DialogUtil.px(c));

	    // Paragraph mapping caption
	  
	    JLabel paraMappingCaption = new JLabel(Msg.msg("SME.paraMapping"));
	    c.gridx = 0; c.gridy++;
	    c.fill = GridBagConstraints.NONE;
	    c.gridwidth = 1;
	    c.weightx = 0.0; c.weighty = 0.0;
	    c.insets.top = 20;
	    c.insets.right = 0;
	    form.add(paraMappingCaption, DialogUtil.px(c));

	    // Built once, when the first form is created; later dialogs reuse the static arrays.
	    if (paraMappingValues == null) {
		paraMappingValues = paraMappingValues();
		paraMappingTooltips = paraMappingTooltips();
	    }

	    paraMappingCombo = new JComboBox<LabeledValue>(paraMappingValues) {
		public String getToolTipText(MouseEvent e) {
		    // The tooltip follows the selected item, not the item under the mouse; index 0, the
		    // "-" entry, gives null and so shows no tooltip.
		    int item = getSelectedIndex();
		    if (item < 0) {
			return null;
		    }

		    return paraMappingTooltips[item];
		}
	    };
	    // A non-null tool tip text registers the combo box with the tool
	    // tip manager, which then calls getToolTipText(MouseEvent).
	    paraMappingCombo.setToolTipText("");
	    paraMappingCombo.setEnabled(false); // because charStylesToggle
	    c.gridx++; c.gridwidth = 4;
	    c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
	    c.insets.right = 5;
	    form.add(paraMappingCombo, DialogUtil.px(c));

	    // Target element caption

	    JLabel elementCaption =
		new JLabel(Msg.msg("OW.styleMapping.targetElement"));
	    c.gridx = 0; c.gridy++;
	    c.gridwidth = 5;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets.top = 20;
	    form.add(elementCaption, DialogUtil.px(c));

	    // Element field

	    elementQNameField = new JTextField(50);
	    c.gridy++;
	    c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
	    c.insets.top = 5;
	    form.add(elementQNameField, DialogUtil.px(c));

	    // Hint
	    HintLabel hintLabel = new HintLabel(Msg.msg("SME.localNamesHint"));
	    c.gridy++;
	    c.fill = GridBagConstraints.NONE; c.weightx = 0.0;
	    c.insets.top = 2;
	    form.add(hintLabel, DialogUtil.px(c));

	    // Optional attributes caption
	    JLabel optionalCaption =
		new JLabel(Msg.msg("SME.optionalAttributes"));
	    c.gridy++;
	    c.insets.top = 20;
	    form.add(optionalCaption, DialogUtil.px(c));

	    attributeFields = new JTextField[6];
	    // Even indices are name fields that start a new row in columns 0–1, and odd indices are
	    // value fields two columns further, spanning columns 2–4. For example, i=0 goes on a new
	    // row at gridx 0, and i=1 on the same row at gridx 2.
	    for (int i = 0; i < attributeFields.length; ++i) {
		boolean isValue = (i%2 == 1);

		if (isValue) {
		    attributeFields[i] = new JTextField();
		    c.gridx += 2;
		    c.gridwidth = 3;
		    c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
		    c.insets.right = 5;
		} else {
		    attributeFields[i] = new JTextField(20);
		    c.gridx = 0; c.gridy++;
		    c.gridwidth = 2;
		    c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 0.0;
		    c.insets.right = 0;
		}
		c.insets.top = 5;
		form.add(attributeFields[i], DialogUtil.px(c));
	    }

	    // Hint
	    hintLabel = new HintLabel(Msg.msg("SME.attributeFieldsHint"));
	    c.gridx = 0; c.gridy++;
	    c.gridwidth = 5;
	    c.fill = GridBagConstraints.NONE; c.weightx = 0.0;
	    c.insets.top = 2;
	    c.insets.bottom = 5;
	    form.add(hintLabel, DialogUtil.px(c));
	}

	return form;
    }

    /**
     * Renders each CustomStyles.Entry as an HTML label: the escaped style name and, when there is
     * one, a bold, smaller local name in a color derived from the list background.
     */
    private static final class StyleRenderer extends DefaultListCellRenderer {
	/**
	 * Computed from the list background the first time a local name is drawn, then cached for this
	 * renderer.
	 */
	private String localNameColor;

	public StyleRenderer() {
	}

	public Component getListCellRendererComponent(JList<?> list,
						      Object value,
						      int index,
						      boolean isSelected,
						      boolean cellHasFocus) {
	    if ((value != null) && value instanceof CustomStyles.Entry) {
		CustomStyles.Entry entry = (CustomStyles.Entry) value;
		StringBuilder buf = new StringBuilder("<html><span>");

		String s = entry.styleName;
		// Names longer than 100 characters are shortened before they are escaped.
		if (s.length() > 100) {
		    s = StringUtil.shortenText(s, 100);
		}

		XMLText.escapeXML(s, buf);

		String localName = entry.localStyleName;
		// The local name appears only when the style name, after any shortening, has at most 50
		// characters; the local name itself is cut to 50.
		if ((localName != null) && s.length() <= 50) {
		    if (localName.length() > 50) {
			localName = StringUtil.shortenText(localName, 50);
		    }

		    buf.append("</span>&#xA0;&#xA0;&#xA0;&#xA0;");

		    buf.append("<b style='font-size: 90%; color: ");

		    if (localNameColor == null) {
			localNameColor = AWTUtil.toHexString(AWTUtil.editHSB(
			    list.getBackground(), 240, +0.3f, -0.5f, true));
		    }

		    buf.append(localNameColor);
		    buf.append(";'>");

		    XMLText.quoteXML(localName, buf);
		    buf.append("</b>");
		}

		// Values that are not entries go to the default renderer unchanged.
		value = buf.toString();
	    }

	    return super.getListCellRendererComponent(
		list, value, index, isSelected, cellHasFocus);
	}
    }

    // -----------------------------------------------------------------------
    // styleTypeChanged
    // -----------------------------------------------------------------------

    private static LabeledValue[] paraMappingValues() {
	// Makes one labeled value per enum constant, in declaration order, so each index equals the
	// ordinal. Slot 0 is the "-" entry with a null value, so selectedParaMapping() returns null
	// for it and ok() rejects it in paragraph mode.
	StyleMappingType[] types = StyleMappingType.values();

	LabeledValue[] values = new LabeledValue[types.length];

	values[0] = new LabeledValue("-", null); // because CHARACTER_STYLE
	for (int i = 1; i < types.length; ++i) {
	    StyleMappingType type = types[i];
	    values[i] = new LabeledValue(type.getLabel(), type);
	}

	return values;
    }

    /**
     * Builds one HTML tooltip per paragraph mapping type from message key "SME." plus the constant
     * name. Alert.checkMessage runs with width 80 and columns 20, then newlines become <br>. Slot
     * 0 stays null.
     */
    private static String[] paraMappingTooltips() {
	StyleMappingType[] types = StyleMappingType.values();

	String[] tips = new String[types.length];

	tips[0] = null;

	int width = 80;
	int columns = 20;

	for (int i = 1; i < types.length; ++i) {
	    StyleMappingType type = types[i];

	    StringBuilder buf = new StringBuilder("<html>");
	    DialogUtil.appendHTML(Msg.msg("SME." + type.toString()), buf);
	    String message = buf.toString();

	    message = Alert.checkMessage(message, width, columns);
	    message = StringUtil.replaceAll(message, "\n", "<br>\n");

	    tips[i] = message;
	}

	return tips;
    }

    /**
     * Runs when either radio fires; reloads the combo for the selected style kind and shows the
     * first entry.
     */
    public void styleTypeChanged() {
	updateStyleCombo(charStylesToggle.isSelected());
	setStyle(null); // select style corresponding to 1st style name
    }

    private void updateStyleCombo(boolean characterStyles) { 
	CustomStyles.Entry[] entries = customStyles.getAll(characterStyles);
	DefaultComboBoxModel<CustomStyles.Entry> model = 
	    new DefaultComboBoxModel<CustomStyles.Entry>(entries);
	styleCombo.setModel(model);
    }

    /**
     * Selects a style by name, or the first one when the name is null, and shows its rule and
     * mapping. When nothing matches, the CSS area is cleared and the mapping combo shows "-"
     * disabled.
     */
    private void setStyle(String styleName) {
	CustomStyles.Entry style = selectStyle(styleName);
	doSetStyle(style);
    }

    /**
     * Searches the current model for an exact styleName match, or takes entry 0 when styleName is
     * null. It returns null for an empty model or a missing name and then leaves the combo
     * selection unchanged.
     */
    private CustomStyles.Entry selectStyle(String styleName) {
	CustomStyles.Entry style = null;
	int item = -1; // not found

	ComboBoxModel<CustomStyles.Entry> model = styleCombo.getModel();
	int n = model.getSize();

	if (styleName != null) {
	    for (int i = 0; i < n; ++i) {
		CustomStyles.Entry e = model.getElementAt(i);
		if (e.styleName.equals(styleName)) {
		    style = e;
		    item = i;
		    break;
		}
	    }
	} else {
	    if (n > 0) {
		style = model.getElementAt(0);
		item = 0;
	    }
	}

	if (item >= 0) {
	    selectingStyle = true;
	    // setSelectedIndex fires the combo's "styleChanged" action.
	    styleCombo.setSelectedIndex(item);
	    selectingStyle = false;
	}

	return style;
    }

    // -----------------------------------------------------------------------
    // addStyles
    // -----------------------------------------------------------------------

    public void addStyles() {
	File directory = null;

	// When a DOCX was loaded before, the chooser starts at a file path in that file's directory.
	File lastLoadedHere = customStyles.lastLoadedFile();
	if (lastLoadedHere != null) {
	    File d = lastLoadedHere.getParentFile();
	    directory = new File(d, "any.docx");
	}

	ChooseFileOptions options = ConvertPane.getChooseFileOptions();

	options.setActiveFilter(new String[] { "docx" });
	File file = ChooseFile.chooseOpenFile(this, directory, options);
	// Saves the chooser size even when the user cancels.
	ConvertPane.saveFileChooserSize(options);
	if (file == null) {
	    return;
	}

	file = file.getAbsoluteFile();
	final File docxFile = file;
	// The load runs on a one-shot Swing timer 100 ms later on the event thread. Only a successful
	// load rebuilds the combo for the current style kind and selects its first entry.
	runLater(100, new Runnable() {
		public void run() {
		    if (customStyles.load(docxFile, StyleMappingEditor.this)) {
			updateStyleCombo(charStylesToggle.isSelected());
			setStyle(null); // select style corresponding to 1st
					// style name
		    }
		}
	    });
    }

    /**
     * Runs cb once on the Swing event thread after delay milliseconds, using a non-repeating
     * javax.swing.Timer.
     */
    private static void runLater(int delay, Runnable cb) {
	Timer timer = new Timer(delay, new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    cb.run();
		}
	    });
	timer.setRepeats(false);
	timer.start();
    }

    // -----------------------------------------------------------------------
    // styleChanged
    // -----------------------------------------------------------------------

    public void styleChanged() {
	CustomStyles.Entry style = selectedStyle();
	if (style == null) {
	    return;
	}

	doSetStyle(style);
    }

    private CustomStyles.Entry selectedStyle() {
	return (CustomStyles.Entry) styleCombo.getSelectedItem();
    }

    /**
     * A null style clears the CSS area and resets the mapping to "-", disabled.
     */
    private void doSetStyle(CustomStyles.Entry style) {
	if (style == null) {
	    setCSSRuleText(null);
	    setParaMapping(null);
	} else {
	    setCSSRuleText(style.cssRule);
	    setParaMapping(style.styleMappingType);
	}
    }

    private void setCSSRuleText(String cssRule) {
	cssRuleText.setText(cssRule != null ? cssRule : "");
	// Moves the caret to the start so that a long rule is shown from its top.
	cssRuleText.setCaretPosition(0);
    }

    private void setParaMapping(StyleMappingType mappingType) {
	selectParaMapping(mappingType);

	// Enabled only for the paragraph mapping types; null or CHARACTER_STYLE leaves the combo
	// disabled on "-".
	boolean enabled = (mappingType != null) &&
	    (mappingType != StyleMappingType.CHARACTER_STYLE);
	paraMappingCombo.setEnabled(enabled);
    }

    private void selectParaMapping(StyleMappingType mappingType) {
	int item = -1; // not found

	if (mappingType != null) {
	    item = LabeledValue.indexOfValue(paraMappingValues, mappingType);
	}

	// A type not found in the values falls back to index 0, the "-" entry.
	paraMappingCombo.setSelectedIndex((item >= 0) ? item : 0);
    }

    // -----------------------------------------------------------------------
    // cancel
    // -----------------------------------------------------------------------

    public void cancel() {
	// Clearing result makes edit() return null.
	result = null;
	setVisible(false);
	dispose();
    }

    // -----------------------------------------------------------------------
    // ok
    // -----------------------------------------------------------------------

    public void ok() {
	// mappingType
	StyleMappingType mappingType;
	// Character mode always yields CHARACTER_STYLE, whatever the mapping combo shows; paragraph
	// mode with "-" selected beeps and keeps the dialog open.
	if (charStylesToggle.isSelected()) {
	    mappingType = StyleMappingType.CHARACTER_STYLE;
	} else {
	    mappingType = selectedParaMapping();
	    if (mappingType == null) {
		badComboBox(paraMappingCombo);
		return;
	    }
	}

	// styleName
	CustomStyles.Entry style = selectedStyle();
	if (style == null) {
	    badComboBox(styleCombo);
	    return;
	}
	String styleName = style.styleName;

	// elementQName
	String elementQName = elementQNameField.getText().trim();
	// The element name must be an NCName, so a prefixed name such as "h:div" fails. An empty field
	// is only marked bad, with no message.
	if (! XMLText.isNCName(elementQName)) {
	    if (elementQName.length() > 0) {
		Alert.showError(this,
				Msg.msg("SME.notAnNCName", elementQName));
	    }
	    DialogUtil.badField(elementQNameField);
	    return;
	}

	// With checking on, the name must be a known element in the XHTML namespace.
	if (checkElement) {
	    Name elementName = Name.get(Namespace.XHTML, elementQName);
	    if (! HTMLElements.has(elementName)) {
		Alert.showError(this,
				Msg.msg("SME.notAnXHTMLElement",
					elementQName));
		DialogUtil.badField(elementQNameField);
		return;
	    }

	    Name innerElementName = null;
	    String innerName = null;

	    // Grouping mappings need a container for their inner element: PARAGRAPH_STYLE_N_TO_1 needs
	    // one that may hold p, and PARAGRAPH_STYLE_N_TO_PRE one that may hold span; other types
	    // skip this check. innerName is used only in the error message.
	    switch (mappingType) {
	    case PARAGRAPH_STYLE_N_TO_1:
		innerElementName = Name.get(Namespace.XHTML, "p");
		innerName = "div";
		break;
	    case PARAGRAPH_STYLE_N_TO_PRE:
		innerElementName = Name.get(Namespace.XHTML, "span");
		innerName = "pre";
		break;
	    default:
		break;
	    }

	    if ((innerElementName != null) &&
		! HTMLElements.mayContain(elementName, innerElementName)) {
		Alert.showError(this,
				Msg.msg(
				    "SME.invalidGroupContainer", styleName,
				    innerElementName.localPart, innerName,
				    elementQName));
		DialogUtil.badField(elementQNameField);
		return;
	    }
	}

	// attributes
	String[] attributes = null;

	// Walks the name/value pairs. A pair with an empty name is skipped even if its value is
	// filled, a non-empty name must be an XML Name, and it needs a non-empty value. For example,
	// names "class", "", "id" with values "x", "y", "z" give {"class", "x", "id", "z"}; all-empty
	// names leave attributes null.
	for (int i = 0; i < attributeFields.length; i += 2) {
	    String att = attributeFields[i].getText().trim();

	    if (att.length() == 0) {
		continue;
	    }

	    if (! XMLText.isName(att)) {
		Alert.showError(this, Msg.msg("SME.notAName", att));
		DialogUtil.badField(attributeFields[i]);
		return;
	    }

	    String value = attributeFields[i + 1].getText().trim();
	    if (value.length() == 0) {
		DialogUtil.badField(attributeFields[i + 1]);
		return;
	    }

	    if (attributes == null) {
		attributes = new String[] { att, value };
	    } else {
		attributes = StringList.append(
		    StringList.append(attributes, att), value);
	    }
	}

	// Remember the style mapping type of this style
	customStyles.put(styleName, mappingType);

	// Reached only after every check passes, so customStyles is updated only for accepted
	// mappings.
	result = new OptionsWizardState.StyleMapping(
	    mappingType, styleName, elementQName, attributes);

	// Hiding the dialog ends the modal setVisible call in edit(), which then returns result.
	setVisible(false);
	dispose();
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------

    private StyleMappingType selectedParaMapping() {
	// Returns null when nothing is selected or when the "-" entry is selected.
	LabeledValue value = (LabeledValue) paraMappingCombo.getSelectedItem();
	return (value == null) ? null : (StyleMappingType) value.value;
    }

    /**
     * Signals a bad combo with a beep and focus only, without a message.
     */
    private static void badComboBox(JComboBox<?> comboBox) {
	comboBox.getToolkit().beep();
	comboBox.requestFocus();
    }

    // -----------------------------------------------------------------------
    // Public interface
    // -----------------------------------------------------------------------

    public OptionsWizardState.StyleMapping edit(OptionsWizardState.StyleMapping mapping,
						CustomStyles customStyles,
						File inputDocx,
						boolean checkElement) {
	// Checked only when assertions are enabled.
	assert(customStyles != null);
	this.customStyles = customStyles;
	this.checkElement = checkElement;

	getRootPane().setDefaultButton(dialogButtons[0]); // OK
	pack();
	setLocationRelativeTo(dialogAnchor);

	charStylesToggle.requestFocus();

	result = null;

	// The timer fires during the blocking modal setVisible call below, so the DOCX load and the
	// form filling happen with the dialog already shown.
	runLater(250, new Runnable() {
		public void run() {
		    fillForm(mapping, customStyles, inputDocx);
		}
	    });

	setVisible(true);

	return result;
    }

    /**
     * Loads docx unless customStyles already lists it as loaded, and records the type of the
     * mapping's style. It then sets the radio, rebuilds the combo and selects the style.
     * setSelected on a radio fires no action event, so the combo is rebuilt here directly.
     */
    private void fillForm(OptionsWizardState.StyleMapping mapping,
			  CustomStyles customStyles, File docx) {
	if ((docx != null) && ! customStyles.getLoadedFiles().contains(docx)) {
	    customStyles.load(docx, this);
	}

	boolean isCharacterStyle = true;
	String styleName = null;

	// A null mapping or mapping type leaves character mode and selects the first style.
	if ((mapping != null) && (mapping.type != null)) {
	    isCharacterStyle = 
		(mapping.type == StyleMappingType.CHARACTER_STYLE);
	    styleName = mapping.styleName;

	    if (styleName != null) {
		customStyles.put(styleName, mapping.type);
	    }
	}

	if (isCharacterStyle) {
	    charStylesToggle.setSelected(true);
	} else {
	    paraStylesToggle.setSelected(true);
	}
	updateStyleCombo(isCharacterStyle);
	setStyle(styleName);

	if (mapping != null) {
	    if (mapping.elementQName != null) {
		elementQNameField.setText(mapping.elementQName);
	    }

	    if (mapping.attributes != null) {
		// At most six entries are copied, so only the first three pairs of a longer array are
		// shown.
		int n = Math.min(attributeFields.length, 
				 mapping.attributes.length);
		for (int i = 0; i < n; i += 2) {
		    attributeFields[i].setText(mapping.attributes[i]);
		    attributeFields[i + 1].setText(mapping.attributes[i + 1]);
		}
	    }
	}
    }
}
