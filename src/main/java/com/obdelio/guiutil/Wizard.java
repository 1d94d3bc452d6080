package com.obdelio.guiutil;

import com.obdelio.jhelp.JHelp;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * A modal wizard: screens shown one after the other with Back and Next.
 * <p>
 * {@link #whichNextScreen} chooses the screen following the current one
 * (screens may be skipped; Back returns to the screen shown before). The
 * last three screens are special: on the third to last, the Next button
 * reads {@link #performButtonText}; the next to last is shown while 
 * {@link #performTask} runs, in another thread; the last one, where the
 * button reads Close, follows when the task ends.
 * <p>
 * As {@link DialogBase}, the wizard is the ActionListener of the controls of
 * its subclasses: an action command runs the public method having its name.
 */
public abstract class Wizard extends JDialog implements ActionListener
{
    public enum Status
    {
        DONE,
        FAILED,
        CANCELED
    }

    /**
     * A screen: a form, its title and the id of its help page.
     */
    public static class Screen
    {
        final Component form;
        final String title;
        final Icon icon;
        String helpId;

        /**
         * @param icon the icon of the header; null for the default one
         */
        public Screen(Wizard wizard, Component form, String title, Icon icon)
        {
            this.form = form;
            this.title = title;
            this.icon = icon;
        }

        public void setHelpId(String helpId)
        {
            this.helpId = helpId;
        }
    }

    private final Component parent;
    private final ArrayList<Screen> screens = new ArrayList<Screen>();
    private final ArrayDeque<Integer> history = new ArrayDeque<Integer>();
    private int current = -1;
    private Icon headerIcon;
    private JLabel header;
    private JPanel cards;
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;
    private JButton helpButton;
    /**
     * Stays CANCELED unless the task's result is stored on the event dispatch thread.
     */
    private Status status = Status.CANCELED;
    private Thread task;

    protected Wizard(Component parent)
    {
        super((java.awt.Window) DialogUtil.getDialogAnchor(parent));
        this.parent = parent;
        setModal(true);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window on the last screen acts as Close and keeps the task's status.
                // Anywhere else it acts as Cancel.
                if( current == screens.size() - 1 )
                {
                    next();
                }
                else
                {
                    cancel();
                }
            }
        });
    }

    /**
     * Adds the screens and builds the wizard.
     */
    protected void initialize(int screensNumberHint)
    {
        screens.ensureCapacity(screensNumberHint);
        addAllScreens();

        // A single space gives the header one line's height when packed, before any title is set.
        header = new JLabel(" ", headerIcon, JLabel.LEFT);
        header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize2D() + 2f));
        header.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
        cards = new JPanel(new CardLayout());
        for( int i = 0; i < screens.size(); ++i )
        {
            // Cards are named by their index, the name show() uses to switch to them.
            cards.add(screens.get(i).form, Integer.toString(i));
        }

        // The Help button has no command. JHelp.configureHelpButton adds its own listener.
        helpButton = button(Msg.msg("help"), null);
        backButton = button(DialogUtil.buttonLabel(Msg.msg("back")), "back");
        nextButton = button(DialogUtil.buttonLabel(Msg.msg("next")), "next");
        cancelButton = button(Msg.msg("cancel"), "cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(helpButton);
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);

        JPanel north = new JPanel(new BorderLayout());
        north.add(header, BorderLayout.CENTER);
        north.add(new JSeparator(), BorderLayout.SOUTH);
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);
        JPanel content = new JPanel(new BorderLayout());
        content.add(north, BorderLayout.NORTH);
        content.add(cards, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        cards.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
        setContentPane(content);
        // Enter presses Next.
        getRootPane().setDefaultButton(nextButton);
        // Packed with all cards added, so the CardLayout sizes the dialog for the largest screen.
        pack();
        setLocationRelativeTo(parent);
    }

    private JButton button(String label, String command)
    {
        JButton button = new JButton(label);
        if( command != null )
        {
            button.setActionCommand(command);
            button.addActionListener(this);
        }
        return button;
    }

    protected abstract void addAllScreens();

    protected void setHeaderDefaultIcon(Icon icon)
    {
        headerIcon = icon;
    }

    protected void addScreen(Screen screen)
    {
        screens.add(screen);
    }

    /**
     * Returns the screen following <code>currentScreen</code>;
     * <code>currentScreen</code> to stay on it (e.g. a field is wrong).
     */
    protected abstract int whichNextScreen(int currentScreen);

    /**
     * Called before <code>currentScreen</code> is shown.
     */
    protected abstract void showingScreen(int currentScreen, int previousScreen);

    protected abstract String performButtonText();

    /**
     * Performs the task of the wizard. Called in another thread than the
     * event dispatch thread.
     */
    protected abstract Status performTask();

    /**
     * Called when the user cancels while the task runs.
     */
    protected abstract void abortTask();

    /**
     * Called when the wizard closes.
     */
    protected abstract void closingWizard(Status status);

    /**
     * Shows the wizard, from its first screen, and returns when it is closed.
     *
     * @return DONE or FAILED, as returned by the task, or CANCELED
     */
    public Status start()
    {
        // Reset, so each start begins on screen 0 with an empty history and a CANCELED status.
        status = Status.CANCELED;
        history.clear();
        // Screen 0 is set up before the modal setVisible blocks until close.
        show(0, -1);
        setVisible(true);
        return status;
    }

    private void show(int screen, int previous)
    {
        // Called before current and the card change, so the subclass still sees the old state.
        showingScreen(screen, previous);
        current = screen;
        Screen s = screens.get(screen);
        header.setText(s.title);
        header.setIcon((s.icon != null)? s.icon : headerIcon);
        ((CardLayout) cards.getLayout()).show(cards, Integer.toString(screen));

        int last = screens.size() - 1;
        // Of the last three screens, last - 1 is the one shown while the task runs.
        boolean running = (screen == last - 1);
        // Back works only before the running screen, and only once some screen has been left with
        // Next.
        backButton.setEnabled(!history.isEmpty() && screen < last - 1);
        nextButton.setEnabled(!running);
        // Cancel stays enabled while the task runs (it calls abortTask) and is disabled on the
        // last screen.
        cancelButton.setEnabled(screen < last);
        // With 5 screens, screen 2 reads performButtonText, screen 3 runs the task with Next
        // disabled, and screen 4 reads Close.
        nextButton.setText((screen == last)? Msg.msg("close") :
            (screen == last - 2)? performButtonText() : 
            DialogUtil.buttonLabel(Msg.msg("next")));
        JHelp.configureHelpButton(helpButton, s.helpId);
    }

    public void next()
    {
        int last = screens.size() - 1;
        if( current == last )
        {
            close();
            return;
        }
        int screen = whichNextScreen(current);
        // Staying on the screen pushes no history entry.
        if( screen == current )
        {
            return;
        }
        // Pushed before show, so the Back button's state already counts this step.
        history.push(current);
        show(screen, current);
        if( screen == last - 1 )
        {
            // The task runs off the event dispatch thread. Its result is applied back on that
            // thread.
            task = new Thread(() -> {
                final Status result = performTask();
                SwingUtilities.invokeLater(() -> {
                    // A null task means Cancel ran first. The result is dropped and status stays
                    // CANCELED.
                    if( task != null )
                    {
                        task = null;
                        status = result;
                        show(last, last - 1);
                    }
                });
            }, "Wizard task");
            task.start();
        }
    }

    public void back()
    {
        if( !history.isEmpty() )
        {
            // The history is a stack, so Back retraces the Next steps in reverse, skipped screens
            // included.
            show(history.pop(), current);
        }
    }

    public void cancel()
    {
        // Clearing task before abortTask makes a result arriving later be ignored.
        if( task != null )
        {
            task = null;
            abortTask();
        }
        status = Status.CANCELED;
        close();
    }

    private void close()
    {
        closingWizard(status);
        setVisible(false);
        dispose();
    }

    public void actionPerformed(ActionEvent event)
    {
        // The command names the public method to run, e.g. "next", "back" or "cancel".
        DialogBase.dispatch(this, event.getActionCommand());
    }
}
