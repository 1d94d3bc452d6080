package com.obdelio.guiutil;

import com.obdelio.jhelp.JHelp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog box made of a form (see {@link #createForm}) and buttons OK,
 * Cancel and Help, as the flags passed to the constructor ask.
 * <p>
 * The dialog is the ActionListener of its buttons and of the controls of its
 * subclasses: an action command runs the public method without arguments
 * having the same name, e.g. command "ok" runs {@link #ok}.
 */
public abstract class DialogBase extends JDialog implements ActionListener
{
    /** Flag: an OK button. */
    public static final int OK_BUTTON = 1;
    /** Flag: a Cancel button. */
    public static final int CANCEL_BUTTON = 2;
    /** Flag: a Help button. */
    public static final int HELP_BUTTON = 8;
    /** Flag: the dialog is modal. */
    public static final int MODAL = 16;
    /** Flag: the dialog can be resized. */
    public static final int RESIZABLE = 64;

    /**
     * The buttons, in this order: OK, Cancel, Help, those asked for only.
     */
    protected JButton[] dialogButtons;

    /**
     * The component the dialog was opened from; may be null.
     */
    protected Component dialogAnchor;

    private JButton helpButton;

    protected DialogBase(Component anchor, String title, int flags)
    {
        // The MODAL flag gives DOCUMENT_MODAL, which blocks only the windows sharing the same
        // document root.
        super((java.awt.Window) DialogUtil.getDialogAnchor(anchor), title, 
            ((flags & MODAL) != 0)? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
        dialogAnchor = anchor;
        setResizable((flags & RESIZABLE) != 0);
        // Closing the window goes through cancel(), so subclass overrides of cancel() also run
        // from the close box.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });

        ArrayList<JButton> buttons = new ArrayList<JButton>();
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The second entry is the action command. Help has none: it gets no listener and stays
        // disabled until setHelpId().
        String[][] specs = { { "ok", "ok" }, { "cancel", "cancel" }, { "help", null } };
        int[] bits = { OK_BUTTON, CANCEL_BUTTON, HELP_BUTTON };
        for( int i = 0; i < specs.length; ++i )
        {
            if( (flags & bits[i]) != 0 )
            {
                JButton button = new JButton(Msg.msg(specs[i][0]));
                if( specs[i][1] != null )
                {
                    button.setActionCommand(specs[i][1]);
                    button.addActionListener(this);
                }
                else
                {
                    helpButton = button;
                    button.setEnabled(false);
                }
                buttons.add(button);
                buttonPanel.add(button);
            }
        }
        // Only the requested buttons are kept, so indexes shift, e.g. CANCEL_BUTTON|HELP_BUTTON
        // gives [Cancel, Help].
        dialogButtons = buttons.toArray(new JButton[0]);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
        // createForm() runs inside this superclass constructor, before the subclass's own field
        // initializers and constructor body.
        content.add(createForm(), BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);

        // Escape anywhere in the window acts like Cancel.
        getRootPane().registerKeyboardAction(e -> cancel(), 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Returns the form of the dialog. Called by the constructor.
     */
    protected abstract Component createForm();

    /**
     * The Help button shows the page of the documentation having this id.
     */
    public void setHelpId(String helpId)
    {
        // Does nothing unless the dialog was built with HELP_BUTTON.
        if( helpButton != null )
        {
            JHelp.configureHelpButton(helpButton, helpId);
        }
    }

    public void ok()
    {
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        setVisible(false);
        dispose();
    }

    public void actionPerformed(ActionEvent event)
    {
        dispatch(this, event.getActionCommand());
    }

    /**
     * Runs the public method without arguments of <code>target</code> named
     * <code>command</code>.
     */
    static void dispatch(Object target, String command)
    {
        Method method;
        try
        {
            // getMethod finds only public methods, inherited ones included. An unknown command
            // throws IllegalArgumentException.
            method = target.getClass().getMethod(command);
        }
        catch( NoSuchMethodException e )
        {
            throw new IllegalArgumentException("no method for command '" + command + "'");
        }
        try
        {
            method.invoke(target);
        }
        catch( InvocationTargetException e )
        {
            // Runtime exceptions are rethrown unchanged; checked exceptions and errors are wrapped
            // in a RuntimeException.
            Throwable cause = e.getCause();
            if( cause instanceof RuntimeException )
            {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
        catch( IllegalAccessException e )
        {
            throw new RuntimeException(e);
        }
    }
}
