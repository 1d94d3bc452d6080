/*
 * A wizard dialog that leads the user through choosing an output format, that format's options,
 * style mappings, extra parameters and a save file, and then saves these choices by calling
 * state.save(). All choices live in the shared OptionsWizardState. whichNextScreen validates the
 * screen being left, copies its widget values into that state and may skip screens. showingScreen
 * fills the widgets of the screen being entered back from the state. The options form is rebuilt
 * whenever the chosen format differs from the one it was last built for. The review screen renders
 * the state as HTML, and performTask records any save error for the finish screen.
 */
package com.obdelio.w2x_app;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.Wizard;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.html.HTMLEditorKit;

public class OptionsWizard extends Wizard implements ListSelectionListener {
    /**
     * The state is stored before initialize is called. Document-modal blocks the windows of the
     * same document while the wizard is open.
     */
    public OptionsWizard(Component parent, OptionsWizardState state) {
	super(parent);
	setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
	this.state = state;
	setTitle(Msg.msg("OW.title"));
	
	int screensNumberHint = 3;
	initialize(screensNumberHint);
    }

    /**
     * Screens are added in the order of the SCREEN_ constants 0 to 7, and whichNextScreen and
     * showingScreen switch on those numbers, so the order here and those constants must change
     * together.
     */
    protected void addAllScreens() {
	setHeaderDefaultIcon(new IconResource(OptionsWizard.class,
						  "options_wizard_icon.png"));
	// Read before the forms are built because the review, saving and finish forms apply normalFont
	// to their widgets.
	normalFont = UIManager.getFont("TextField.font");

	Screen screen = new Screen(
	    this, outputFormatForm(), Msg.msg("OW.outputFormatScreen.title"), 
	    null
	);
	screen.setHelpId("options_wizard_format_screen");
	addScreen(screen);

	screen = new Screen(
	    this, optionsForm(), Msg.msg("OW.optionsScreen.title"),
	    null
	);
	screen.setHelpId("options_wizard_options_screen");
	addScreen(screen);

	screen = new Screen(
	    this, styleMappingForm(), Msg.msg("OW.styleMappingScreen.title"), 
	    null
	);
	screen.setHelpId("options_wizard_style_mapping_screen");
	addScreen(screen);

	screen = new Screen(
	    this, otherParametersForm(), 
	    Msg.msg("OW.otherParametersScreen.title"),
	    null
	);
	screen.setHelpId("options_wizard_other_parameters_screen");
	addScreen(screen);

	screen = new Screen(
	    this, saveFileForm(), Msg.msg("OW.saveFileScreen.title"), 
	    null
	);
	screen.setHelpId("options_wizard_save_file_screen");
	addScreen(screen);

	screen = new Screen(
	    this, reviewForm(), Msg.msg("OW.reviewScreen.title"), 
	    null
	);
	screen.setHelpId("options_wizard_review_screen");
	addScreen(screen);

	screen = new Screen(
	    this, savingFileForm(), Msg.msg("OW.savingFileScreen.title"), 
	    null
	);
	screen.setHelpId("options_wizard_saving_file_screen");
	addScreen(screen);

	screen = new Screen(
	    this, finishForm(), Msg.msg("OW.finishScreen.title"), 
	    null
	);
	screen.setHelpId("options_wizard_finish_screen");
	addScreen(screen);
    }

    /**
     * Builds two combos side by side: categories on the left and the subcategories of the selected
     * category on the right. list[0] means at least one category must exist.
     */
    private JPanel outputFormatForm() {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	String[] list = OutputFormat.getCategories();
	categoryCombo = new JComboBox<String>(list);
	categoryCombo.addActionListener(this);
	gc.gridx = 0;
	gc.gridy = 0;
	form.add(categoryCombo, DialogUtil.px(gc));

	// A JComboBox built from an array preselects its first item, so the subcategory list starts
	// with the subcategories of that first category.
	list = OutputFormat.getSubCategories(list[0]);
	subCategoryCombo = new JComboBox<String>(list);
	gc.gridx++;
	gc.insets.left = 5;
	form.add(subCategoryCombo, DialogUtil.px(gc));

	// The command string is the same as the name of the public method categorySelected below.
	categoryCombo.setActionCommand("categorySelected");
	return form;
    }

    /**
     * Replaces the subcategory list with the subcategories of the newly selected category. A fresh
     * DefaultComboBoxModel preselects its first entry. A null selection, as with an empty combo,
     * leaves the list unchanged.
     */
    public void categorySelected() {
	String category = (String) categoryCombo.getSelectedItem();
	if (category != null) {
	    String[] list = OutputFormat.getSubCategories(category);
	    DefaultComboBoxModel<String> model = 
		new DefaultComboBoxModel<String>(list);
	    subCategoryCombo.setModel(model);
	}
    }

    /**
     * Builds the options form once, for the format already in the state or, if none is set yet,
     * for the first subcategory of the first category. showingScreen rebuilds it when the chosen
     * format differs.
     */
    private JPanel optionsForm() {
	optionsForm = new JPanel(new GridBagLayout());

	OutputFormat outputFormat = state.outputFormat;
	if (outputFormat == null) {
	    String[] list = OutputFormat.getCategories(); 
	    String category = list[0]; 
	    
	    list = OutputFormat.getSubCategories(category);
	    String subCategory = list[0];

	    outputFormat = OutputFormat.get(category, subCategory);
	}

	populateOptionsForm(outputFormat);
	return optionsForm;
    }

    // ---	

    private void populateOptionsForm(OutputFormat outputFormat) {
	// Rebuilds the form from scratch. Each option gets a label, or a check box for YES_NO,
	// spanning two columns, then its editing widget, then an optional hint row. optionFields[i]
	// ends up holding the editor for options[i], and whichNextScreen and showingScreen cast it by
	// the option type at the same index, so the two arrays must stay parallel.
	optionsForm.removeAll();

	ArrayList<JComponent> fieldList = new ArrayList<JComponent>();
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;
	gc.gridx = 0;
	// Starts at -1 so that the first gridy++ puts the first option on row 0.
	gc.gridy = -1;

	OutputFormat.Option[] list = outputFormat.options;

	for (int i = 0; i < list.length; ++i) {
	    OutputFormat.Option option = list[i];
	    JComponent field = null;

	    // A yes/no option is edited directly by its check box.
	    JComponent compo;
	    if (option.type == OutputFormat.OptionType.YES_NO) {
		compo = new JCheckBox(option.label);
		field = compo;
	    } else {
		compo = new JLabel(option.label);
	    }

	    gc.gridy++;
	    gc.gridwidth = 2;
	    
	    // A 20-pixel gap separates each option from the one before, except above the first one.
	    if (i > 0) {
		gc.insets.top = 20;
	    }

	    optionsForm.add(compo, DialogUtil.px(gc));
	    // Rows that belong to the same option use a small 2-pixel gap.
	    gc.insets.top = 2;

	    switch (option.type) {
	    case ENUMERATED_VALUES: {
		compo = new JComboBox<String>(option.enumeratedValues);
		field = compo;

		gc.gridy++;
		optionsForm.add(compo, DialogUtil.px(gc));
	    } break;
		
	    // The text field takes one column and the browse button the second. Afterwards gridx,
	    // gridwidth and the left inset are reset so the rows that follow span both columns again.
	    case OPEN_FILE_PATH: {
		JTextField textField = new JTextField(40);
		field = textField;

		gc.gridy++;
		gc.gridwidth = 1;
		optionsForm.add(textField, DialogUtil.px(gc));

		IconResource iconResource = 
		    new IconResource(OptionsWizard.class, "browse.png");
		JButton browseButton = new JButton(iconResource);
		browseButton.setDisabledIcon(iconResource);
		DialogUtil.setIconic(browseButton);
		browseButton.setToolTipText(Msg.msg("OW.chooseOpenFile"));

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
			    chooseOpenFile(textField);
			}
		    });
		
		gc.gridx++;
		gc.insets.left = 2;
		optionsForm.add(browseButton, DialogUtil.px(gc));

		gc.gridx = 0;
		gc.gridwidth = 2;
		gc.insets.left = 0;
	    } break;
		
	    // These four types share a plain text field. They differ only in how whichNextScreen
	    // validates and converts the text.
	    case SAVE_FILE_URI:
	    case SAVE_DIRECTORY_URI:
	    case ID:
	    case STRING: {
		field = new JTextField(40);
		gc.gridy++;
		optionsForm.add(field, DialogUtil.px(gc));
	    } break;

	    default:
		break;
	    }

	    // field is added even when null (an option type with no editor) so that the indices stay
	    // aligned with outputFormat.options.
	    fieldList.add(field);

	    if (option.hint != null) {
		HintLabel hint = new HintLabel(Alert.checkMessage(option.hint, 80, 50));
		gc.gridy++;
		optionsForm.add(hint, DialogUtil.px(gc));
	    }
	}

	optionFields = new JComponent[fieldList.size()];
	fieldList.toArray(optionFields);
	optionFieldsFor = outputFormat.name;
    }

    /**
     * Opens a file chooser for an OPEN_FILE_PATH option and writes the chosen absolute path into
     * textField. When the field is empty and an input file is known, the preselection is a file
     * named "any" in the input file's folder. Otherwise it is the typed path.
     */
    private void chooseOpenFile(JTextField textField) {
	// Determine the "preselected folder and file" name.

	File filename = null;

	String text = textField.getText().trim();
	if (text.length() == 0) {
	    if (state.inputFile != null) {
		File directory = state.inputFile.getParentFile();
		filename = new File(directory, "any");
	    }
	}

	if (filename == null) {
	    if (text.length() > 0) {
		filename = new File(text);
	    }
	}

	// Dialog.

	ChooseFileOptions options = ConvertPane.getChooseFileOptions();

	options.addFilter("css");
	options.addFilter("png");
	// jpg and jpeg form one filter. The extension of the preselected file then picks the active
	// filter, so "C:\img\logo.PNG" activates "png".
	options.addFilter(new String[] { "jpg", "jpeg" });

	String extension;
	if (filename != null) {
	    extension = FileUtil.getExtension(filename);
	    if (extension != null)
		options.setActiveFilter(new String[] { extension.toLowerCase() });
	}

	File resource = ChooseFile.chooseOpenFile(this, filename, options);
	// Called once the dialog has closed, whether or not a file was picked.
	ConvertPane.saveFileChooserSize(options);

	if (resource == null)
	    return;

	// The absolute form is stored so that a relative choice does not depend on the working
	// directory later.
	resource = resource.getAbsoluteFile();
	textField.setText(resource.getPath());
    }

    // ---

    private JPanel styleMappingForm() {
	// Builds the style-mapping table with add, edit and remove buttons. Each column's preferred
	// width is the larger of n times the width of 'x' and the header width plus padding, with n =
	// 20, 25 and 40. For example, with 'x' 7 pixels wide and a 60-pixel header, column 0 gets
	// max(140, 65) = 140.
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	styleMappingModel = new StyleMappingModel();
	styleMappingTable = new JTable(styleMappingModel);
	styleMappingTable.setRowSelectionAllowed(true);
	styleMappingTable.setColumnSelectionAllowed(false);
	// Single selection means edit and remove always act on exactly one row.
	styleMappingTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	styleMappingTable.setShowGrid(true);
	DialogUtil.adjustRowHeight(styleMappingTable, 0);

	// valueChanged enables or disables the edit and remove buttons as the selection changes.
	styleMappingTable.getSelectionModel().addListSelectionListener(this);

	styleMappingTable.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
		    // A double click edits the selected row. editStyleMapping does nothing when no row is
		    // selected.
		    if (event.getClickCount() == 2)
			editStyleMapping();
		}
	    });

	TableColumnModel columnModel = styleMappingTable.getColumnModel();

	int column = 0;
	TableColumn tableColumn = columnModel.getColumn(column);
	String header = Msg.msg("OW.styleMapping.type");
	tableColumn.setHeaderValue(header);

	FontMetrics fm = styleMappingTable.getFontMetrics(styleMappingTable.getFont());

	int padding = AWTUtil.px(5);
	int minWidth = fm.stringWidth(header) + padding;
	int width = 20;
	int averageCharWidth = fm.charWidth('x');
	width = Math.max(width * averageCharWidth, minWidth);

	tableColumn.setPreferredWidth(width);
	tableColumn.setResizable(true); // default

	ZebraCellRenderer zebraCellRenderer = new ZebraCellRenderer();
	tableColumn.setCellRenderer(zebraCellRenderer);
	int width0 = width;

	column = 1;
	tableColumn = columnModel.getColumn(column);
	header = Msg.msg("OW.styleMapping.styleName");
	tableColumn.setHeaderValue(header);

	minWidth = fm.stringWidth(header) + padding;
	width = 25;
	width = Math.max(width * averageCharWidth, minWidth);

	tableColumn.setPreferredWidth(width);
	tableColumn.setResizable(true); // default

	tableColumn.setCellRenderer(zebraCellRenderer);
	int width1 = width;

	column = 2;
	tableColumn = columnModel.getColumn(column);
	header = Msg.msg("OW.styleMapping.targetElement");
	tableColumn.setHeaderValue(header);

	minWidth = fm.stringWidth(header) + padding;
	width = 40;
	width = Math.max(width * averageCharWidth, minWidth);

	// ---

	tableColumn.setPreferredWidth(width);
	tableColumn.setResizable(true); // default

	tableColumn.setCellRenderer(zebraCellRenderer);
	
	JScrollPane scrollPane = DialogUtil.createScrollPane(styleMappingTable);

	// Room for the three columns and about 10 rows.
	int gap = AWTUtil.px(2);
	// With column widths of 140, 175 and 280 and a 2-pixel gap, the width is 8 + 595 = 603. With a
	// 16-pixel font height, the height is 2 + 18 × 10 = 182.
	scrollPane.setPreferredSize(
	    new Dimension(
		gap + width0 + gap + width1 + gap + width + gap,
		gap + (fm.getHeight() + gap) * 10
	    )
	);

	gc.gridx = 0;
	gc.gridy = 0;
	gc.gridwidth = 3;
	gc.fill = GridBagConstraints.BOTH;
	gc.weightx = gc.weighty = 1;
	form.add(scrollPane, DialogUtil.px(gc));

	// ---

	IconResource iconResource = 
		new IconResource(OptionsWizard.class, "add.png");
	addStyleMappingButton = new JButton(Msg.msg("OW.add"), iconResource);
	addStyleMappingButton.setDisabledIcon(iconResource);
	addStyleMappingButton.addActionListener(this);
	addStyleMappingButton.setActionCommand("addStyleMapping");

	// The buttons sit on the row below the table. Add is on the left, edit is centred and takes
	// the spare width through weightx 1, and remove is on the right.
	gc.gridy++;
	gc.gridwidth = 1;
	gc.insets.top = 5;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = gc.weighty = 0;
	form.add(addStyleMappingButton, DialogUtil.px(gc));

	iconResource = 
	    new IconResource(OptionsWizard.class, "edit.png");
	editStyleMappingButton = new JButton(Msg.msg("OW.edit"), iconResource);
	editStyleMappingButton.setDisabledIcon(iconResource);
	editStyleMappingButton.addActionListener(this);
	editStyleMappingButton.setActionCommand("editStyleMapping");

	gc.gridx++;
	gc.anchor = GridBagConstraints.CENTER;
	gc.weightx = 1;
	form.add(editStyleMappingButton, DialogUtil.px(gc));

	iconResource = 
	    new IconResource(OptionsWizard.class, "remove.png");
	removeStyleMappingButton = new JButton(Msg.msg("OW.remove"), iconResource);
	removeStyleMappingButton.setDisabledIcon(iconResource);
	removeStyleMappingButton.addActionListener(this);
	removeStyleMappingButton.setActionCommand("removeStyleMapping");

	gc.gridx++;
	gc.anchor = GridBagConstraints.EAST;
	gc.weightx = 0;
	form.add(removeStyleMappingButton, DialogUtil.px(gc));

	// Initial enabled state of the edit/remove buttons.
	valueChanged(null);
	return form;
    }

    /**
     * A read-only table model over an array of mappings, with columns type label, style name and
     * XSLT start tag. setList copies the given array, and null becomes an empty array. getList
     * returns the model's own array, not a copy, so callers that write into it change the model's
     * rows.
     */
    private static final class StyleMappingModel extends AbstractTableModel {
	private OptionsWizardState.StyleMapping[] list;

	public StyleMappingModel() {
	    setList(null);
	}

	public void setList(OptionsWizardState.StyleMapping[] newList) {
	    if (newList == null) {
		list = new OptionsWizardState.StyleMapping[0]; 
	    } else {
		list = newList.clone();
	    }

	    fireTableDataChanged();
	}

	public OptionsWizardState.StyleMapping[] getList() {
	    return list;
	}

	/**
	 * Returns null for any index outside the list, including -1 when no row is selected.
	 */
	public OptionsWizardState.StyleMapping get(int ndx) {
	    OptionsWizardState.StyleMapping mapping = null;

	    if (ndx >= 0 && ndx < list.length)
		mapping = list[ndx];

	    return mapping;
	}

	public int getColumnCount() {
	    return 3;
	}

	public int getRowCount() {
	    return list.length;
	}

	/**
	 * Every column index of 2 or above shows the start tag.
	 */
	public Object getValueAt(int row, int column) {
	    OptionsWizardState.StyleMapping mapping = list[row];

	    String value;
	    if (column == 0) {
		value = mapping.type.getLabel();
	    } else if (column == 1) {
		value = mapping.styleName;
	    } else {
		value = mapping.getXSLTStartTag();
	    }
	    
	    return value;
	}
    }

    /**
     * Enables edit and remove only while a row is selected. The event argument is not read, so the
     * form builder can pass null to set the initial button state.
     */
    public void valueChanged(ListSelectionEvent event) {
	int ndx = styleMappingTable.getSelectedRow();
	boolean enabled = (ndx >= 0);

	editStyleMappingButton.setEnabled(enabled);
	removeStyleMappingButton.setEnabled(enabled);
    }

    /**
     * With a row selected, the editor is seeded with a new mapping of the same type and no style
     * or element. Without a selection, it receives null.
     */
    public void addStyleMapping() {
	OptionsWizardState.StyleMapping mapping = null;

	int ndx = styleMappingTable.getSelectedRow(); 
	mapping = styleMappingModel.get(ndx);
	if (mapping != null) {
	    // Create a mapping with the same .type: likely to add yet
	    // another similar mapping.
	    mapping = new OptionsWizardState.StyleMapping(mapping.type, null, null, null);
	}

	addOrEditStyleMapping(mapping);
    }

    public void editStyleMapping() {
	int ndx = styleMappingTable.getSelectedRow(); 
	OptionsWizardState.StyleMapping mapping = styleMappingModel.get(ndx);
	if (mapping == null)
	    return;

	addOrEditStyleMapping(mapping);
    }

    /**
     * Opens the mapping editor and merges its result into the table. The title is "Add" when there
     * is no mapping or it has no element name, so a seeded new mapping also shows "Add". Rows are
     * keyed by styleName: a result whose name matches an existing row replaces that row (the last
     * match wins), and any other result is appended. A null result means the editor was cancelled.
     */
    private void addOrEditStyleMapping(OptionsWizardState.StyleMapping mapping) {
	String title = (mapping == null || mapping.elementQName == null) ?
	    Msg.msg("OW.add") : Msg.msg("OW.edit");
	
	title = DialogUtil.dialogTitle(title);
	StyleMappingEditor editor = new StyleMappingEditor(this, title);

	// The editor's checkElement: without a stylesheet template, which would map other elements,
	// the element must be an XHTML element.
	boolean checkElement = 
	    (state.outputFormat.stylesheetTemplate == null);

	mapping = editor.edit(
	    mapping, state.customStyles,
	    state.inputFile, checkElement
	);
	if (mapping == null)
	    return;

	int ndx = -1;

	OptionsWizardState.StyleMapping[] array = styleMappingModel.getList();
	for (int i = 0; i < array.length; ++i) {
	    OptionsWizardState.StyleMapping curMapping = array[i];
	    if (curMapping.styleName.equals(mapping.styleName))
		ndx = i;
	}
	
	if (ndx < 0) {
	    ndx = array.length;
	    array = (OptionsWizardState.StyleMapping[])
		ArrayUtil.append(array, mapping);
	} else {
	    // This writes into the model's own array. The setList call below then replaces it with a
	    // copy and notifies the table.
	    array[ndx] = mapping;
	}

	styleMappingModel.setList(array);
	// Scrolls to the added or replaced row.
	ensureRowIsVisible(styleMappingTable, ndx);
    }

    /**
     * Removes the selected row and scrolls back to the top. It does nothing when no row is
     * selected.
     */
    public void removeStyleMapping() {
	int ndx = styleMappingTable.getSelectedRow();
	if (ndx < 0)
	    return;

	OptionsWizardState.StyleMapping[] array = (OptionsWizardState.StyleMapping[])
	    ArrayUtil.removeAt(styleMappingModel.getList(), ndx);
	styleMappingModel.setList(array);
	ensureRowIsVisible(styleMappingTable, 0);
    }

    // ---

    private static final void ensureRowIsVisible(JTable table, int row) {
	// The cell rectangle can have a zero width or height, for example for row 0 of an empty table.
	// It is widened to at least 1 so that scrollRectToVisible has an area to work with.
	Rectangle cellRect = table.getCellRect(row, 0, true);

	if (cellRect.width <= 0)
	    cellRect.width = 1;
	if (cellRect.height <= 0)
	    cellRect.height = 1;

	table.scrollRectToVisible(cellRect);
    }

    // ---

    private JPanel otherParametersForm() {
	// Builds a free-text area for the extra parameters. The monospaced font is one point smaller
	// than the default with a floor of 8, so 12 becomes 11 and 8 stays 8. Wrapping is off so each
	// parameter stays on its own line.
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	JLabel label = new JLabel(Msg.msg("OW.otherParameters"));
	gc.gridx = 0;
	gc.gridy = 0;
	form.add(label, DialogUtil.px(gc));

	otherParametersText = new JTextArea(15, 60);
	Font font = otherParametersText.getFont();
	font = new Font(
	    "Monospaced", Font.PLAIN, Math.max(8, font.getSize() - 1)
	);
	otherParametersText.setFont(font);
	otherParametersText.setLineWrap(false);
	JScrollPane scrollPane = DialogUtil.createScrollPane(otherParametersText);

	gc.gridy++;
	gc.insets.top = 2;
	gc.fill = GridBagConstraints.BOTH;
	gc.weightx = gc.weighty = 1;
	form.add(scrollPane, DialogUtil.px(gc));

	HintLabel hint = new HintLabel(Msg.msg("OW.otherParametersHint"));
	gc.gridy++;
	gc.fill = GridBagConstraints.NONE;
	gc.weightx = gc.weighty = 0;
	form.add(hint, DialogUtil.px(gc));

	return form;
    }

    // ---

    private JPanel saveFileForm() {
	// Builds a wide text field for the save file path, with a browse button whose command matches
	// chooseSaveFile.
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	JLabel label = new JLabel(Msg.msg("OW.whichSaveFile"));
	gc.gridx = 0;
	gc.gridy = 0;
	gc.gridwidth = 2;
	form.add(label, DialogUtil.px(gc));

	saveFileField = new JTextField(50);
	gc.gridy++;
	gc.gridwidth = 1;
	gc.insets.top = 2;
	form.add(saveFileField, DialogUtil.px(gc));

	IconResource iconResource = 
		new IconResource(OptionsWizard.class, "browse.png");
	JButton browseButton = new JButton(iconResource);
	browseButton.setDisabledIcon(iconResource);
	DialogUtil.setIconic(browseButton);
	browseButton.setToolTipText(Msg.msg("OW.chooseSaveFile"));
	browseButton.addActionListener(this);
	browseButton.setActionCommand("chooseSaveFile");

	gc.gridx++;
	gc.insets.left = 2;
	form.add(browseButton, DialogUtil.px(gc));

	return form;
    }

    /**
     * Opens a save-file chooser preselected with the typed path and writes the chosen absolute
     * path back into the field. The active filter is the typed file's extension in lower case,
     * else "txt", so "opts.W2X" activates "w2x".
     */
    public void chooseSaveFile() {
	// Determine the "preselected folder and file" name.

	File filename = null;

	String text = saveFileField.getText().trim();
	if (text.length() > 0)
	    filename = new File(text);

	// Dialog.

	ChooseFileOptions options = ConvertPane.getChooseFileOptions();

	options.addFilter("w2x");
	options.addFilter("txt");

	String defaultExtension = "txt";
	String extension;
	if (filename != null) {
	    extension = FileUtil.getExtension(filename);
	    if (extension != null)
		defaultExtension = extension.toLowerCase();
	}

	options.setActiveFilter(new String[] { defaultExtension });

	File resource = ChooseFile.chooseSaveFile(this, filename, options);
	ConvertPane.saveFileChooserSize(options);

	if (resource == null)
	    return;
	
	resource = resource.getAbsoluteFile();
	saveFileField.setText(resource.getPath());
    }

    // ---

    private JPanel reviewForm() {
	// Builds the review screen: a message label above a read-only HTML pane that showingScreen
	// fills with summary().
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	StringBuilder builder = new StringBuilder("<html>");
	DialogUtil.appendHTML(Msg.msg("OW.clickToSaveToFile"), builder);
	JLabel label = new JLabel(builder.toString());
	label.setFont(normalFont);
	
	gc.gridx = 0;
	gc.gridy = 0;
	form.add(label, DialogUtil.px(gc));

	reviewHTML = new JEditorPane();
	reviewHTML.setEditable(false);

	HTMLEditorKit editorKit = (HTMLEditorKit) 
	    reviewHTML.getEditorKitForContentType("text/html");

	// Font-wise:
	reviewHTML.setEditorKit(editorKit);
	reviewHTML.setFont(normalFont);

	// Color-wise:
	reviewHTML.setBackground(Color.white);
	reviewHTML.setForeground(Color.black);

	JScrollPane scrollPane = DialogUtil.createScrollPane(reviewHTML);

	FontMetrics fm = reviewHTML.getFontMetrics(normalFont);
	int width = fm.charWidth('x');
	// Sized for about 90 'x' characters across and 25 text lines down.
	scrollPane.setPreferredSize(new Dimension(90 * width, 25 * fm.getHeight()));

	gc.gridy++;
	gc.insets.top = 5;
	gc.fill = GridBagConstraints.BOTH;
	gc.weightx = gc.weighty = 1;
	form.add(scrollPane, DialogUtil.px(gc));

	return form;
    }

    // ---

    private JPanel savingFileForm() {
	// Builds a read-only, word-wrapped text area on the dialog background. showingScreen appends
	// the saving message to it.
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	savingText = new JTextArea(10, 50);
	savingText.setEditable(false);
	savingText.setFont(normalFont);
	savingText.setBorder(DialogUtil.pxEmptyBorder(1, 1, 1, 1));
	savingText.setBackground(getBackground());
	savingText.setLineWrap(true);
	savingText.setWrapStyleWord(true);
	
	gc.gridx = 0;
	gc.gridy = 0;
	form.add(savingText, DialogUtil.px(gc));

	return form;
    }

    /**
     * Built the same way as the saving form. showingScreen appends the outcome of the save to this
     * text area.
     */
    private JPanel finishForm() {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;

	finishText = new JTextArea(10, 50);
	finishText.setEditable(false);
	finishText.setFont(normalFont);
	finishText.setBorder(DialogUtil.pxEmptyBorder(1, 1, 1, 1));
	finishText.setBackground(getBackground());
	finishText.setLineWrap(true);
	finishText.setWrapStyleWord(true);
	
	gc.gridx = 0;
	gc.gridy = 0;
	form.add(finishText, DialogUtil.px(gc));

	return form;
    }

    // ---

    /**
     Validates the screen currently shown and stores its values in the state.
	
     @param currentScreen number of the screen currently shown.
     @return number of next screen to be shown; currentScreen if the
     screen contains an invalid field.
     */
    protected int whichNextScreen(int currentScreen) {
	// The default is the next screen in order. The cases below may jump ahead, or return
	// currentScreen to stay on an invalid screen.
	int nextScreen = 1 + currentScreen;

	switch (currentScreen) {
	case SCREEN_OUTPUT_FORMAT: {
	    state.outputFormat = OutputFormat.get(
		(String) categoryCombo.getSelectedItem(),
		(String) subCategoryCombo.getSelectedItem()
	    );

	    // A format without options skips the options screen. It goes to style mapping when the
	    // format supports it, otherwise straight to user parameters (0 to 3), and clears the state
	    // that the skipped screens would have set.
	    if (state.outputFormat.options.length == 0) {
		state.options = null;

		if (state.outputFormat.hasStyleMapping) {
		    nextScreen = SCREEN_STYLE_MAPPING;
		} else {
		    state.styleMappings = null;
		    nextScreen = SCREEN_USER_PARAMETERS;
		}
	    }
	} break;

	case SCREEN_OPTIONS: {
	    ArrayList<OptionsWizardState.Option> list = new ArrayList<OptionsWizardState.Option>();
	    String value;

	    // optionFields was built for this same format in showingScreen, so index i matches
	    // options[i].
	    OutputFormat.Option[] optionList = state.outputFormat.options;
	    for (int i = 0; i < optionList.length; ++i) {
		OutputFormat.Option option = optionList[i];
		value = null;

		switch (option.type) {
		case YES_NO: {
		    JCheckBox checkBox = (JCheckBox) optionFields[i];
		    value = checkBox.isSelected() ? "yes" : "no";
		} break;

		case ENUMERATED_VALUES: {
		    JComboBox<String> combo = (JComboBox<String>) optionFields[i];
		    value = (String) combo.getSelectedItem();
		} break;
		
		// An empty field means no value. A path that is not an existing regular file marks the
		// field and keeps the user on this screen. Otherwise the absolute path is stored.
		case OPEN_FILE_PATH: {
		    JTextField textField = (JTextField) optionFields[i];
		    String text = textField.getText().trim();
		    if (text.length() == 0) {
			value = null;
			break;
		    }

		    File filename = new File(text);
		    if (!filename.isFile()) {
			DialogUtil.badField(textField);
			return currentScreen;
		    }

		    value = filename.getAbsolutePath();
		} break;

		case SAVE_FILE_URI: {
		    value = ((JTextField) optionFields[i]).getText().trim();
		    // Only non-empty text goes through checkURI. A result that comes back empty is then
		    // treated as no value.
		    if (value.length() > 0)
			value = checkURI(value, false);
		    if (value.length() == 0)
			value = null;
		} break;
		    
		case SAVE_DIRECTORY_URI: {
		    value = ((JTextField) optionFields[i]).getText().trim();
		    if (value.length() > 0)
			value = checkURI(value, true);
		    if (value.length() == 0)
			value = null;
		} break;
		    
		case ID: {
		    JTextField textField = (JTextField) optionFields[i];
		    value = textField.getText().trim();
		    if (value.length() == 0) {
			value = null;
			break;
		    }

		    // A non-empty value must pass XMLText.isName. Otherwise an error names the value and
		    // the screen stays.
		    if (!XMLText.isName(value)) {
			Alert.showError(this, Msg.msg("OW.notAnID", value));
			DialogUtil.badField(textField);
			return currentScreen;
		    }
		} break;
		    
		case STRING: {
		    value = ((JTextField) optionFields[i]).getText().trim();
		    if (value.length() == 0)
			value = null;
		} break;
		} // switch

		// Only options differing from their default values are kept.
		if (ObjectUtil.equals(value, option.defaultValue))
		    value = null;

		// For example, an unchecked check box gives "no". If the option's default is "no", nothing
		// is stored for it.
		if (value != null)
		    list.add(new OptionsWizardState.Option(option.name, value));
	    }

	    // An empty list becomes null, which the summary reports as the default options.
	    if (list.size() > 0) {
		state.options = 
		    new OptionsWizardState.Option[list.size()];
		list.toArray(state.options);
	    } else {
		state.options = null;
	    }

	    // Formats without style mapping skip that screen and drop any mappings kept from earlier.
	    if (!state.outputFormat.hasStyleMapping) {
		state.styleMappings = null;
		nextScreen = SCREEN_USER_PARAMETERS;
	    }
	} break;

	case SCREEN_STYLE_MAPPING: {
	    // The state now shares the model's array. An empty table becomes null.
	    state.styleMappings = styleMappingModel.getList();
	    if (state.styleMappings.length == 0)
		state.styleMappings = null;
	} break;

	case SCREEN_USER_PARAMETERS: {
	    // Cleared first so that an empty text area leaves no parameters. A null result from
	    // splitOtherParameters means the text could not be split, and the screen stays.
	    state.otherParameters = null;

	    String text = otherParametersText.getText().trim();
	    if (text.length() > 0) {
		String[] array = OptionsWizardState.splitOtherParameters(text);
		if (array == null) {
		    DialogUtil.badField(otherParametersText);
		    return currentScreen;
		}

		state.otherParameters = array;
	    }
	} break;

	case SCREEN_SAVE_FILE: {
	    // A save file is required. The stored path is absolute.
	    String text = saveFileField.getText().trim();
	    if (text.length() == 0) {
		DialogUtil.badField(saveFileField);
		return currentScreen;
	    }
	    
	    state.saveFile = new File(text).getAbsoluteFile();
	} break;

	// --
	
	default:
	    break;
	}

	return nextScreen;
    }

    /**
     * Turns a typed path into a URI string: backslashes become forward slashes, then
     * URIComponent.encode runs, then a trailing slash is added for a directory or removed for a
     * file.
     */
    private static final String checkURI(String uri, boolean isDirectory) {
	if (uri.indexOf('\\') >= 0)
	    uri = StringUtil.replaceAll(uri, "\\", "/");

	uri = URIComponent.encode(uri);

	// Append/remove a forward slash.
	if (isDirectory) {
	    if (!uri.endsWith("/"))
		uri = uri + "/";
	} else {
	    if (uri.endsWith("/"))
		uri = uri.substring(0, uri.length() - 1);
	}

	return uri;
    }

    /**
     Called when a screen is being shown.

     @param currentScreen screen currently shown.
     @param previousScreen screen previously shown.
     */
    protected void showingScreen(int currentScreen, int previousScreen) {
	// Refills the widgets of the screen being entered from the state, and for the last screens
	// appends progress text.
	switch (currentScreen) {
	case SCREEN_OUTPUT_FORMAT: {
	    if (state.outputFormat != null) {
		// The category is selected before the subcategory so that the subcategory list belongs to
		// that category when the second selection is made.
		categoryCombo.setSelectedItem(state.outputFormat.category);
		subCategoryCombo.setSelectedItem(state.outputFormat.subCategory);
	    }
	} break;
	    
	case SCREEN_OPTIONS: {
	    String value;

	    // When the format differs from the one the form was built for, the form is rebuilt, and
	    // the options, mappings and save file chosen for the previous format are discarded.
	    if (!state.outputFormat.name.equals(optionFieldsFor)) {
		populateOptionsForm(state.outputFormat);

		state.options = null;
		state.styleMappings = null;
		state.saveFile = null;
	    }	    

	    OutputFormat.Option[] optionList = state.outputFormat.options;
	    for (int i = 0; i < optionList.length; ++i) {
		OutputFormat.Option option = optionList[i];
		// Each field shows the saved value if there is one, else the option's default. A check box
		// is ticked only for "yes", a combo falls back to its first item, and a text field to "".
		value = option.defaultValue;

		OptionsWizardState.Option savedOption = state.getOption(option.name);
		if (savedOption != null)
		    value = savedOption.value;

		switch (option.type) {
		case YES_NO: {
		    JCheckBox checkBox = (JCheckBox) optionFields[i];
		    checkBox.setSelected("yes".equals(value));
		} break;

		case ENUMERATED_VALUES: {
		    JComboBox<String> combo = (JComboBox<String>) optionFields[i];
		    if (value == null)
			combo.setSelectedIndex(0);
		    else
			combo.setSelectedItem(value);
		} break;
		
		case OPEN_FILE_PATH:
		case SAVE_FILE_URI:
		case SAVE_DIRECTORY_URI:
		case ID:
		case STRING: {
		    JTextField textField = (JTextField) optionFields[i];
		    if (value == null)
			value = "";
		    textField.setText(value);
		} break;
		} // switch
	    }
	} break;

	case SCREEN_STYLE_MAPPING: {
	    // A null list shows an empty table.
	    styleMappingModel.setList(state.styleMappings);
	    ensureRowIsVisible(styleMappingTable, 0);
	} break;

	case SCREEN_USER_PARAMETERS: {
	    // Parameters are shown one per line. With none in the state, the text area keeps whatever
	    // it already holds.
	    if (state.otherParameters != null) {
		StringBuilder builder = new StringBuilder();
		OptionsWizardState.joinOtherParameters(
		    null, state.otherParameters, "\n", builder
		);
		otherParametersText.setText(builder.toString());
	    }
	} break;

	case SCREEN_SAVE_FILE: {
	    File saveFile = state.saveFile;
	    boolean selectText = false;

	    // With no save file chosen yet, the state suggests one. Its text is selected so that
	    // typing replaces it.
	    if (saveFile == null) {
		saveFile = state.getSuggestedSaveFile();
		selectText = true;
	    }

	    if (saveFile != null) {
		saveFileField.setText(saveFile.getPath());
		if (selectText)
		    saveFileField.selectAll();
	    }
	} break;

	case SCREEN_REVIEW: {
	    try {
		// An IOException is ignored here because the input is an in-memory string.
		reviewHTML.read(new StringReader(summary()), null);
	    } catch (IOException e) {
		// Nothing.
	    }

	    // Scroll to the top-left corner of the document.
	    Rectangle topLeft = new Rectangle(0, 0, 10, 10);
	    reviewHTML.scrollRectToVisible(topLeft);
	} break;

	case SCREEN_SAVING_FILE: {
	    // Appends the saving message each time this screen is shown.
	    savingText.append(Msg.msg("OW.savingOptions", state.saveFile));
	    savingText.append("\n");
	} break;

	case SCREEN_FINISH: {
	    // saveError is set by performTask when saving failed.
	    if (saveError != null)
		finishText.append(Msg.msg(
		    "OW.cannotSaveOptions", state.saveFile, saveError
		));
	    else
		finishText.append(Msg.msg("OW.savedOptions", state.saveFile));
	    finishText.append("\n\n");

	    finishText.append(Msg.msg("OW.finish"));
	    finishText.append("\n");
	} break;
	    
	// --
	
	default:
	    break;
	}
    }

    // ---

    /**
     Returns the summary of the choices made by the user, to be shown on
     the "Review" screen.

     @return HTML document.
     */
    private String summary() {
	// Builds the review document section by section from the state. The style-mapping section
	// appears only for formats that support it, and the parameters section only when there are
	// parameters. state.saveFile is set when the save-file screen is left, before review is
	// reached.
	StringBuilder buffer = new StringBuilder();

	buffer.append("<html>\n");

	buffer.append("<head>\n");
	appendHTML("title", Msg.msg("OW.reviewScreen.title"), buffer);
	buffer.append("</head>\n");

	buffer.append("<body text='black' bgcolor='white'>\n");
	
	appendHTML("h4", Msg.msg("OW.outputFormatScreen.title"), buffer);
	String text = state.outputFormat.category + " - "+  
	    state.outputFormat.subCategory;
	appendHTML("p", text, buffer);

	appendHTML("h4", Msg.msg("OW.optionsScreen.title"), buffer);
	if (state.options != null) {
	    buffer.append("<ul>");

	    for (OptionsWizardState.Option option : state.options) {
		// The label comes from the format's own option definition, looked up by the stored name.
		OutputFormat.Option otherOption = state.outputFormat.getOption(option.name);
		text = otherOption.label + "\n" + option.value;
		appendHTML("li", text, buffer);
	    }

	    buffer.append("</ul>");
	} else {
	    text = Msg.msg("OW.defaultOptions");
	    appendHTML("p", text, buffer);
	}

	if (state.outputFormat.hasStyleMapping) {
	    appendHTML("h4", Msg.msg("OW.styleMappingScreen.title"), buffer);

	    if (state.styleMappings != null) {
		buffer.append("<table border=\"1\">\n");

		buffer.append("<tr>\n");
		
		text = Msg.msg("OW.styleMapping.type");
		appendHTML("th", text, buffer);

		text = Msg.msg("OW.styleMapping.styleName");
		appendHTML("th", text, buffer);

		text = Msg.msg("OW.styleMapping.targetElement");
		appendHTML("th", text, buffer);

		buffer.append("</tr>\n");

		for (OptionsWizardState.StyleMapping mapping : state.styleMappings) {
		    buffer.append("<tr>\n");

		    appendHTML("td", mapping.type.getLabel(), buffer);
		    appendHTML("td", mapping.styleName, buffer);
		    appendHTML("td", mapping.getXSLTStartTag(), buffer);

		    buffer.append("</tr>\n");
		}

		buffer.append("</table>\n");
	    } else {
		text = Msg.msg("OW.noStyleMappings");
		appendHTML("p", text, buffer);
	    }
	}

	if (state.otherParameters != null) {
	    appendHTML("h4", Msg.msg("OW.otherParametersScreen.title"), buffer);
	    buffer.append("<pre>");

	    StringBuilder builder = new StringBuilder();
	    OptionsWizardState.joinOtherParameters(
		null, state.otherParameters, "\n", builder
	    );

	    // Parameters are escaped into a pre block so their line breaks are kept without br tags.
	    XMLText.escapeXML(builder.toString(), buffer);

	    buffer.append("</pre>\n");
	}

	appendHTML("h4", Msg.msg("OW.saveFileScreen.title"), buffer);
	appendHTML("p", state.saveFile.getPath(), buffer);

	buffer.append("</body>\n");
	buffer.append("</html>");

	return buffer.toString();
    }

    /**
     * Writes one element with escaped text, turning each newline into a br. For example, ("li",
     * "Indent\nyes") gives "<li>Indent<br>\nyes</li>".
     */
    private static void appendHTML(String tag, String text, StringBuilder buffer) {
	buffer.append('<');
	buffer.append(tag);
	buffer.append('>');

	text = XMLText.escapeXML(text);
	if (text.indexOf('\n') >= 0)
	    text = StringUtil.replaceAll(text, "\n", "<br>\n");

	buffer.append(text);

	buffer.append("</");
	buffer.append(tag);
	buffer.append(">\n");
	}

    // ---

    /**
     Returns the text of the button which starts the task.
     */
    protected String performButtonText() { 
	return Msg.msg("OW.saveOptions");
    }

    /**
     Saves the options to the save file.
     */
    protected Wizard.Status performTask() {
	// Any exception from the pause or the save, including an interrupt during the sleep, is
	// reduced to its reason in saveError and reported as FAILED. The finish screen then shows that
	// reason.
	Wizard.Status status;
	
	try {
	    Thread.sleep(250L);
	    state.save();
	    status = Wizard.Status.DONE;
	} catch (Exception e) {
	    saveError = ThrowableUtil.reason(e);
	    status = Wizard.Status.FAILED;
	}

	return status;
    }
    
    protected void abortTask() {
    }

    protected void closingWizard(Wizard.Status status) {
    }

    // ---

    public final OptionsWizardState state;

    private Font normalFont;
    
    private JComboBox<String> categoryCombo;
    private JComboBox<String> subCategoryCombo;
    
    private JPanel optionsForm;
    /**
     * Editors parallel to the options of the format named by optionFieldsFor. An entry is null for
     * an option type with no editor.
     */
    private JComponent[] optionFields;
    /**
     * Compared with the current format's name in showingScreen to decide whether the form needs
     * rebuilding.
     */
    private String optionFieldsFor; // state.outputFormat.name
    
    private StyleMappingModel styleMappingModel;
    private JTable styleMappingTable;
    private JButton addStyleMappingButton;
    private JButton editStyleMappingButton;
    private JButton removeStyleMappingButton;

    private JTextArea otherParametersText;

    private JTextField saveFileField;

    private JEditorPane reviewHTML;

    private JTextArea savingText;
    private JTextArea finishText;
    private String saveError; // null if no error

    // ---

    private static final int SCREEN_OUTPUT_FORMAT = 0;
    /**
     * Screen indices in the order addAllScreens adds the screens. whichNextScreen may jump over
     * SCREEN_OPTIONS and SCREEN_STYLE_MAPPING.
     */
    private static final int SCREEN_OPTIONS = 1;
    private static final int SCREEN_STYLE_MAPPING = 2;
    private static final int SCREEN_USER_PARAMETERS = 3;
    private static final int SCREEN_SAVE_FILE = 4;
    private static final int SCREEN_REVIEW = 5;
    private static final int SCREEN_SAVING_FILE = 6;
    private static final int SCREEN_FINISH = 7;
}
