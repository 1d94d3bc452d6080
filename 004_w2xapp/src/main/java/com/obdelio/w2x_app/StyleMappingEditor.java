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
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.processor.HTMLElements;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// To translate Word style names to XHTML elements/attributes.
public class StyleMappingEditor extends DialogBase
	implements ListSelectionListener
{
	private JComboBox<LabeledValue> typeCombo;

	private JTextField styleNameField;

	private JList<String> styleNameList;
	private JButton addStylesButton;

	private JTextField elementQNameField;

	private JTextField[] attributeFields;

	private CustomStyles customStyles;
	private File inputFile;
	private boolean checkElement;

	/**
	 * Set while edit() selects the initial type, so typeChanged() does not reload the list then;
	 * edit() schedules its own load instead.
	 */
	private boolean changingType;
	private boolean listingCharacterStyles;
	/**
	 * Static, so it survives dialog instances: the next editor starts the file chooser in this
	 * file's folder and reuses it when the type changes.
	 */
	private static File lastDocxFile;

	private OptionsWizardState.StyleMapping result;

	public StyleMappingEditor(Component anchor, String title)
	{
		// The number is passed to DialogBase unchanged.
		super(anchor, title, 91);
		setHelpId("style_mapping_editor");
	}

	@Override
	protected Component createForm()
	{
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.gridwidth = 3;
		gbc.anchor = gbc.WEST;

		JLabel label = new JLabel(Msg.msg("OW.styleMapping.type"));

		gbc.gridx = 0;
		gbc.gridy = 0;
		form.add(label, DialogUtil.px(gbc));

		LabeledValue[] items = new LabeledValue[StyleMappingType.values().length];
		int i = 0;

		for (StyleMappingType type : StyleMappingType.values())
			items[i++] = new LabeledValue(type.getLabel(), type);

		typeCombo = new JComboBox<LabeledValue>(items);
		typeCombo.setActionCommand("typeChanged");
		typeCombo.addActionListener(this);

		gbc.gridy++;
		gbc.insets.top = 5;
		form.add(typeCombo, DialogUtil.px(gbc));

		label = new JLabel(Msg.msg("OW.styleMapping.styleName"));
		gbc.gridy++;
		gbc.insets.top = 20;
		form.add(label, DialogUtil.px(gbc));

		styleNameField = new JTextField(40);

		gbc.gridy++;
		gbc.fill = gbc.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets.top = 5;
		form.add(styleNameField, DialogUtil.px(gbc));

		// The tooltip shows the CSS rule for the style under the mouse, in a pre block. It shows
		// none when the pointer is past the last row or the style has no rule.
		styleNameList = new JList<String>() {
				public String getToolTipText(MouseEvent event)
				{
					String tooltip = null;

					int row =
						styleNameList.locationToIndex(event.getPoint());

					if (row >= 0 &&
					    row < styleNameList.getModel().getSize())
					{
						String styleName = styleNameList.getModel().getElementAt(row);
						tooltip = customStyles.getCSSRule(styleName);

						if (tooltip != null)
							tooltip = "<html><pre>" + tooltip + "</pre>";
					}

					return tooltip;
				}
			};

		styleNameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		styleNameList.setVisibleRowCount(8);

		Font font = styleNameList.getFont();
		styleNameList.setFont(new Font(font.getFamily(), Font.PLAIN,
				font.getSize()));
		styleNameList.setCellRenderer(new StyleNameRenderer());
		styleNameList.addListSelectionListener(this);

		JScrollPane scroll =
			DialogUtil.createScrollPane(styleNameList);

		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.fill = gbc.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets.top = 2;
		gbc.insets.right = 0;
		form.add(scroll, DialogUtil.px(gbc));

		IconResource addIcon =
			new IconResource(StyleMappingEditor.class, "add_styles.png");

		addStylesButton = new JButton(addIcon);
		addStylesButton.setDisabledIcon(addIcon);

		addStylesButton.setToolTipText(Msg.msg("SME.addStylesTip"));
		DialogUtil.setIconic(addStylesButton);

		addStylesButton.setActionCommand("addStyles");
		addStylesButton.addActionListener(this);

		gbc.gridx += 2;
		gbc.gridwidth = 1;
		gbc.fill = gbc.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = gbc.NORTH;
		gbc.insets.right = 5;
		form.add(addStylesButton, DialogUtil.px(gbc));

		label = new JLabel(Msg.msg("OW.styleMapping.targetElement"));

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 3;
		gbc.anchor = gbc.WEST;
		gbc.insets.top = 20;
		form.add(label, DialogUtil.px(gbc));

		elementQNameField = new JTextField(40);

		gbc.gridy++;
		gbc.fill = gbc.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets.top = 5;
		form.add(elementQNameField, DialogUtil.px(gbc));

		HintLabel hint = new HintLabel(Msg.msg("SME.localNamesHint"));

		gbc.gridy++;
		gbc.fill = gbc.NONE;
		gbc.weightx = 0.0;
		gbc.insets.top = 2;
		form.add(hint, DialogUtil.px(gbc));

		label = new JLabel(Msg.msg("SME.optionalAttributes"));

		gbc.gridy++;
		gbc.insets.top = 20;
		form.add(label, DialogUtil.px(gbc));

		// Six fields give three name/value pairs. Even indices start a new row at column 0; odd
		// indices sit beside them and span the two remaining columns.
		attributeFields = new JTextField[6];

		for (i = 0; i < attributeFields.length; ++i)
		{
			// Odd fields hold attribute values and are stretched.
			boolean stretchWidth = (i % 2) == 1;

			if (stretchWidth)
			{
				attributeFields[i] = new JTextField();
				gbc.gridx++;

				gbc.gridwidth = 2;
				gbc.fill = gbc.HORIZONTAL;
				gbc.weightx = 1.0;
				gbc.insets.right = 5;
			}
			else
			{
				attributeFields[i] = new JTextField(20);
				gbc.gridx = 0;
				gbc.gridy++;

				gbc.fill = gbc.NONE;
				gbc.weightx = 0.0;
				gbc.gridwidth = 1;
				gbc.insets.right = 0;
			}

			gbc.insets.top = 5;
			form.add(attributeFields[i], DialogUtil.px(gbc));
		}

		hint = new HintLabel(Msg.msg("SME.attributeFieldsHint"));

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 3;
		gbc.fill = gbc.NONE;
		gbc.weightx = 0.0;
		gbc.insets.top = 2;
		gbc.insets.bottom = 5;
		form.add(hint, DialogUtil.px(gbc));

		return form;
	}

	private final class StyleNameRenderer extends ZebraRenderer
	{
		// HTML color:
		private String localNameColor;

		@Override
		public Component getListCellRendererComponent(JList<?> list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<html><span>");

			String text = value.toString();
			XMLText.escapeXML(text, buf);

			// When the style has a local name, it is shown after the style name, in bold, in a
			// tint derived from the list background.
			String localName = customStyles.getLocalName(text);

			if (localName != null)
			{
				buf.append("</span>&#xA0;&#xA0;&#xA0;&#xA0;");
				buf.append("<b style='font-size: 90%; color: ");

				// The tint is computed from the first list background seen and then cached for
				// this renderer.
				if (localNameColor == null)
				{
					Color color = AWTUtil.editHSB(
						list.getBackground(), 240, 0.3f, -0.5f, true);

					localNameColor = AWTUtil.toHexString(color);
				}

				buf.append(localNameColor);
				buf.append(";'>");

				XMLText.quoteXML(localName, buf);
				buf.append("</b>");
			}

			super.getListCellRendererComponent(
				list, buf.toString(), index, isSelected, cellHasFocus);

			return this;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public void typeChanged()
	{
		// The combo fires "typeChanged" even for programmatic selection; edit() sets changingType
		// around that selection.
		if (changingType)
			return;

		boolean characterStyles = characterStylesSelected();

		// Only character versus non-character matters: switching between two paragraph types keeps
		// the list, because both use paragraph styles.
		if (characterStyles != listingCharacterStyles)
			doUpdateStyleNameList(characterStyles, lastDocxFile, false);
	}

	private boolean characterStylesSelected()
	{
		LabeledValue item = (LabeledValue) typeCombo.getSelectedItem();
		StyleMappingType type = (StyleMappingType) item.value;

		return (type == StyleMappingType.CHARACTER_STYLE);
	}

	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		if (event.getValueIsAdjusting())
			return;

		String styleName = styleNameList.getSelectedValue();

		if (styleName != null)
			styleNameField.setText(styleName);
	}

	public void addStyles()
	{
		File dst = null;
		// The name "any.docx" only makes the chooser open in the folder of the last file.
		if (lastDocxFile != null)
			dst = new File(lastDocxFile.getParentFile(), "any.docx");

		ChooseFileOptions options = ConvertPane.newChooseFileOptions();
		options.setActiveFilter(new String[] {"docx"});

		File file = ChooseFile.chooseOpenFile(this, dst, options);

		if (file == null)
			return;

		file = file.getAbsoluteFile();

		final boolean characterStyles = characterStylesSelected();
		final File docxFile = file;
		// Deferred through a one-shot Timer so the file chooser is fully gone before the styles
		// are read; reload is true, so a file picked again is read anew.
		updateStyleNameList(100, characterStyles, docxFile, true);
	}

	/**
	 * Runs doUpdateStyleNameList once, after delay milliseconds, on the event dispatch thread, so
	 * the styles are not loaded inside the caller.
	 */
	private void updateStyleNameList(final int delay,
		final boolean characterStyles, final File docxFile,
		final boolean reload)
	{
		Timer timer = new Timer(delay, new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					doUpdateStyleNameList(characterStyles, docxFile, reload);
				}
			});

		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Records which kind of styles and which file are listed, so typeChanged() can tell whether a
	 * refresh is needed.
	 */
	private void doUpdateStyleNameList(boolean characterStyles,
		File docxFile, boolean reload)
	{
		String[] names = customStyles.get(characterStyles,
			docxFile, reload, this);

		listingCharacterStyles = characterStyles;
		lastDocxFile = docxFile;

		// Selection is cleared so that valueChanged() does not overwrite the style name field with
		// an entry from the old list.
		styleNameList.setListData(names);
		styleNameList.clearSelection();
		styleNameList.ensureIndexIsVisible(0);
	}

	public void ok()
	{
		LabeledValue item = (LabeledValue) typeCombo.getSelectedItem();
		StyleMappingType type = (StyleMappingType) item.value;
		String styleName = styleNameField.getText().trim();

		// A character style name must start with "c-"; any other type needs "p-" or "tp-". No name
		// may contain a space. For example, "c-Emphasis" is accepted for a character style, but
		// "p-Emphasis" is not.
		if ((type == StyleMappingType.CHARACTER_STYLE &&
		     !styleName.startsWith("c-")) ||
		    (type != StyleMappingType.CHARACTER_STYLE &&
		     !(styleName.startsWith("p-") || styleName.startsWith("tp-"))) ||
		    styleName.indexOf(' ') >= 0)
		{
			// An empty field is only flagged, without an error box.
			if (styleName.length() > 0)
			{
				Alert.showError(this,
					Msg.msg("SME.badStyleName", styleName));
			}

			DialogUtil.badField(styleNameField);
			return;
		}

		String localName = elementQNameField.getText().trim();

		if (!XMLText.isNCName(localName))
		{
			if (localName.length() > 0)
			{
				Alert.showError(this,
					Msg.msg("SME.notAnNCName", localName));
			}

			DialogUtil.badField(elementQNameField);
			return;
		}

		// Validation against known XHTML elements is optional, chosen by the caller of edit().
		if (checkElement)
		{
			Name elementName = com.obdelio.xml.name.Name.get(
				Namespace.XHTML, localName);

			if (HTMLElements.has(elementName))
			{
				Name containerName = null;
				String previousName = null;

				// For the N-to-1 and N-to-pre types, the chosen element must be able to contain
				// the p or span elements made from the grouped paragraphs; the other types need no
				// such check.
				switch (type)
				{
				case PARAGRAPH_STYLE_N_TO_1:
					containerName = com.obdelio.xml.name.Name.get(
						Namespace.XHTML, "p");
					previousName = "div";
					break;

				case PARAGRAPH_STYLE_N_TO_PRE:
					containerName = com.obdelio.xml.name.Name.get(
						Namespace.XHTML, "span");
					previousName = "pre";
					break;

				default:
					break;
				}

				if (containerName != null &&
				    !HTMLElements.mayContain(elementName, containerName))
				{
					Alert.showError(this,
						Msg.msg("SME.invalidGroupContainer",
							styleName, containerName.localPart,
							previousName, localName));

					DialogUtil.badField(elementQNameField);
					return;
				}
			}
			else
			{
				Alert.showError(this,
					Msg.msg("SME.notAnXHTMLElement", localName));

				DialogUtil.badField(elementQNameField);
				return;
			}
		}

		String[] attributes = null;

		// Even fields hold attribute names, and the following odd field holds the value. A blank
		// name skips the pair, but a name with an empty value is rejected.
		for (int i = 0; i < 6; i += 2)
		{
			String name = attributeFields[i].getText().trim();

			if (name.length() == 0)
				continue;

			if (!XMLText.isName(name))
			{
				Alert.showError(this,
					Msg.msg("SME.notAName", name));

				DialogUtil.badField(attributeFields[i]);
				return;
			}

			String value = attributeFields[i+1].getText().trim();

			if (value.length() == 0)
			{
				DialogUtil.badField(attributeFields[i+1]);
				return;
			}

			// attributes stays null when no pair is filled in, and otherwise holds name, value,
			// name, value... in field order.
			if (attributes == null)
				attributes = new String[] {name, value};
			else
			{
				attributes = StringList.append(
					StringList.append(attributes, name), value);
			}
		}

		result = new OptionsWizardState.StyleMapping(
			type, styleName, localName, attributes);

		setVisible(false);
		dispose();
	}

	public void cancel()
	{
		result = null;

		setVisible(false);
		dispose();
	}

	///////////////////////////////////////////////////////////////////////////

	public OptionsWizardState.StyleMapping edit(OptionsWizardState.StyleMapping mapping,
		CustomStyles customStyles, File inputFile, boolean checkElement)
	{
		assert(customStyles != null);

		this.customStyles = customStyles;
		this.inputFile = inputFile;
		this.checkElement = checkElement;

		if (mapping != null)
		{
			if (mapping.type != null)
			{
				int i = 0;

				for (StyleMappingType type : StyleMappingType.values())
				{
					if (type == mapping.type)
					{
						changingType = true;
						typeCombo.setSelectedIndex(i);
						changingType = false;

						break;
					}

					++i;
				}
			}

			if (mapping.styleName != null)
				styleNameField.setText(mapping.styleName);

			if (mapping.elementQName != null)
				elementQNameField.setText(mapping.elementQName);

			if (mapping.attributes != null)
			{
				// At most three pairs are shown. The loop assumes an even length, since it reads
				// index i+1.
				int n = Math.min(6, mapping.attributes.length);

				for (int i = 0; i < n; i += 2)
				{
					attributeFields[i].setText(mapping.attributes[i]);
					attributeFields[i+1].setText(mapping.attributes[i+1]);
				}
			}
		}

		getRootPane().setDefaultButton(dialogButtons[0]);

		pack();
		setLocationRelativeTo(dialogAnchor);

		typeCombo.requestFocus();

		// Cleared before showing, so closing the dialog by any path other than ok() returns null.
		result = null;

		if (inputFile != null)
		{
			// The delayed load lets the dialog appear before the input file's styles are read.
			updateStyleNameList(250, characterStylesSelected(),
				inputFile, false);
		}

		// The dialog is modal, so this blocks until ok() or cancel() hides it; result is then
		// read.
		setVisible(true);

		return result;
	}
}
