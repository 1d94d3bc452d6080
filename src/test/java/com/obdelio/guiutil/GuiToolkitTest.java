/*
 * JUnit tests for the GUI helpers: mnemonic and title parsing, HTML escaping, lookup of labeled
 * values and file filters, HSB color editing, message wrapping, and the way dialogs and wizards
 * run action commands. Tests that need a display skip those parts in a headless environment.
 * Dialog and wizard objects are created and driven on the event thread. The wizard test sends
 * commands from the test thread with sleeps between them, so its expected order of screens depends
 * on each command finishing before the next.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GuiToolkitTest
{
    @Test
    public void mnemonicLabels()
    {
        // '&' marks the next character as the mnemonic and is dropped, '&&' is a literal
        // ampersand, and dialogTitle also drops the trailing '...'.
        assertEquals("Convert to", DialogUtil.buttonLabel("Con&vert to"));
        assertEquals("Save & quit", DialogUtil.buttonLabel("Save && quit"));
        assertEquals("Add", DialogUtil.dialogTitle("&Add..."));
        if (!GraphicsEnvironment.isHeadless()) {
            JButton button = new JButton("Save & convert");
            DialogUtil.setMnemonic(button, "Save && con&vert");
            // In 'Save && con&vert' the mnemonic is 'v', reported in upper case; index 10 counts
            // in the displayed text 'Save & convert', where that 'v' is the eleventh character.
            assertEquals('V', button.getMnemonic());
            assertEquals(10, button.getDisplayedMnemonicIndex());
        }
    }

    @Test
    public void htmlIsEscaped()
    {
        // Reserved characters are escaped and each newline becomes <br>; appendHTML adds to an
        // existing builder and does not close the html element.
        assertEquals("<html>a &lt;b&gt; &amp; c<br>second</html>",
                     DialogUtil.multiLineToHTML("a <b> & c\nsecond"));
        StringBuilder sb = new StringBuilder("<html>");
        DialogUtil.appendHTML("x<y\n", sb);
        assertEquals("<html>x&lt;y<br>", sb.toString());
    }

    @Test
    public void labeledValuesAndFilters()
    {
        LabeledValue[] items = { new LabeledValue("-", null), new LabeledValue("One", 1),
                                 new LabeledValue("Two", 2) };
        // indexOfValue also matches a null value; a value that is not present gives -1.
        assertEquals(0, LabeledValue.indexOfValue(items, null));
        assertEquals(2, LabeledValue.indexOfValue(items, 2));
        assertEquals(-1, LabeledValue.indexOfValue(items, 3));

        ChooseFileOptions options = new ChooseFileOptions();
        options.addFilter("docx");
        options.addFilter(new String[] { "html", "htm" });
        // Activating a filter whose extensions equal one already added does not add it again (the
        // size stays 2), while an unknown filter is added as well as activated (the size becomes
        // 3).
        options.setActiveFilter(new String[] { "html", "htm" });
        assertEquals(2, options.filters.size());
        assertEquals("htm", options.activeFilter[1]);
        options.setActiveFilter(new String[] { "xml" });
        assertEquals(3, options.filters.size());
        assertEquals("xml", options.activeFilter[0]);
    }

    @Test
    public void editHSB()
    {
        Color white = Color.WHITE;
        // Starting from white, a brightness of 1.0 changed by -0.5 gives 0.5, and the hue of 240
        // degrees reads back as 240/360 on RGBtoHSB's 0 to 1 scale.
        Color blue = AWTUtil.editHSB(white, 240, 0.3f, -0.5f, true);
        float[] hsb = Color.RGBtoHSB(blue.getRed(), blue.getGreen(), blue.getBlue(), null);
        assertEquals(240f / 360f, hsb[0], 0.01f);
        assertEquals(0.3f, hsb[1], 0.01f);
        assertEquals(0.5f, hsb[2], 0.01f);
        // Reversed on a dark color, kept otherwise.
        Color onDark = AWTUtil.editHSB(Color.BLACK, 240, 0.3f, -0.5f, true);
        assertEquals(0.5f, Color.RGBtoHSB(onDark.getRed(), onDark.getGreen(),
                                           onDark.getBlue(), null)[2], 0.01f);
        // With the last flag false, black comes back unchanged instead of being lightened as in
        // the call above.
        assertEquals(Color.BLACK, AWTUtil.editHSB(Color.BLACK, -1, 0f, -0.15f, false));
    }

    @Test
    public void alertMessagesAreWrapped()
    {
        // Lines are wrapped at 8 characters; with a limit of 1 instead of 10, the output stops
        // after the first wrapped line and its newline.
        assertEquals("aaa bbb\nccc\nshort", Alert.checkMessage("aaa bbb ccc\nshort", 8, 10));
        assertEquals("aaa bbb\n", Alert.checkMessage("aaa bbb ccc\nshort", 8, 1));
    }

    /**
     * A dialog with a control whose command runs a method of the subclass.
     */
    public static class TestDialog extends DialogBase
    {
        /**
         * The methods run by the dialog's commands, in the order they ran.
         */
        final ArrayList<String> calls = new ArrayList<String>();
        JButton control;

        public TestDialog()
        {
            super(null, "Test", 91);
        }

        protected Component createForm()
        {
            control = new JButton("Do");
            // The action command names the method to run: the dialog listens to its own control
            // and dispatches 'doIt' to doIt().
            control.setActionCommand("doIt");
            control.addActionListener(this);
            return control;
        }

        public void doIt()
        {
            calls.add("doIt");
        }

        public void ok()
        {
            calls.add("ok");
        }
    }

    @Test
    public void actionCommandsRunTheMethodsOfTheDialog()
        throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(() -> {
            TestDialog dialog = new TestDialog();
            // DialogBase built three dialog buttons here, and the first one runs ok().
            assertEquals(3, dialog.dialogButtons.length);
            dialog.control.doClick();
            dialog.dialogButtons[0].doClick();
            assertEquals("[doIt, ok]", dialog.calls.toString());
            dialog.dispose();
        });
    }

    /**
     * Screens 0..4: 0 skips to 2; 2 is where the task button shows; 3 runs
     * the task; 4 is the end.
     */
    public static class TestWizard extends Wizard
    {
        /**
         * One 'previous>current' entry per screen change, then 'closing' with the final status.
         */
        final ArrayList<String> shown = new ArrayList<String>();

        public TestWizard()
        {
            super(null);
            initialize(5);
        }

        protected void addAllScreens()
        {
            for (int i = 0; i < 5; ++i) {
                addScreen(new Screen(this, new JLabel("screen " + i), "Screen " + i, null));
            }
        }

        protected int whichNextScreen(int current)
        {
            // Screen 0 jumps to 2, so screen 1 is never shown, and going back from 2 returns to 0.
            return (current == 0) ? 2 : current + 1;
        }

        protected void showingScreen(int current, int previous)
        {
            shown.add(previous + ">" + current);
        }

        protected String performButtonText()
        {
            return "Go";
        }

        protected Wizard.Status performTask()
        {
            return Wizard.Status.DONE;
        }

        protected void abortTask()
        {
        }

        protected void closingWizard(Wizard.Status status)
        {
            shown.add("closing " + status);
        }
    }

    @Test
    public void wizardSkipsScreensAndGoesBack()
        throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        final TestWizard[] wizard = new TestWizard[1];
        final Wizard.Status[] status = new Wizard.Status[1];
        // start() only returns once the wizard closes, so it is posted with invokeLater and its
        // status is read at the end.
        SwingUtilities.invokeAndWait(() -> wizard[0] = new TestWizard());
        SwingUtilities.invokeLater(() -> status[0] = wizard[0].start());
        String[] commands = { "next", "back", "next", "next" };
        for (String command : commands) {
            // Each sleep gives the wizard time to show its screen before the next command is
            // dispatched.
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> DialogBase.dispatch(wizard[0], command));
        }
        Thread.sleep(500);
        // One more next() from screen 3 runs the task, shows end screen 4 and closes the wizard
        // with DONE.
        SwingUtilities.invokeAndWait(() -> wizard[0].next());
        Thread.sleep(300);
        // '-1>0' is the first screen shown, with no previous screen.
        assertEquals("[-1>0, 0>2, 2>0, 0>2, 2>3, 3>4, closing DONE]", wizard[0].shown.toString());
        assertEquals(Wizard.Status.DONE, status[0]);
    }
}
