package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A modal dialog showing a message and a progress bar while a thread runs,
 * with an optional Cancel button.
 */
public class ThreadMonitorDialog extends JDialog
{
    private final JProgressBar progressBar;
    private boolean canceled;

    /**
     * @param min the minimum of the progress bar
     * @param max the maximum of the progress bar
     * @param cancelable whether the dialog has a Cancel button
     */
    public ThreadMonitorDialog(Component parent, String title, String message,
        int min, int max, boolean cancelable)
    {
        // The cast cannot fail: getDialogAnchor returns a Window or null.
        super((Window) DialogUtil.getDialogAnchor(parent), title, 
            java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
        // The title bar's close box does nothing. Only Cancel or the end of the thread hides the
        // dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JPanel content = new JPanel(new BorderLayout(AWTUtil.px(5), AWTUtil.px(5)));
        content.setBorder(DialogUtil.pxEmptyBorder(10, 10, 10, 10));
        content.add(new MultiLineJLabel(message), BorderLayout.NORTH);
        progressBar = new JProgressBar(min, max);
        content.add(progressBar, BorderLayout.CENTER);
        if( cancelable )
        {
            JButton cancel = new JButton(Msg.msg("cancel"));
            // canceled is read by attachThread after the modal setVisible returns.
            cancel.addActionListener(e -> { canceled = true; setVisible(false); });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(cancel);
            content.add(buttons, BorderLayout.SOUTH);
        }
        setContentPane(content);
        pack();
        setLocationRelativeTo(parent);
    }

    public void setIndeterminateProgressBar(boolean indeterminate)
    {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Shows this dialog until <code>thread</code> ends or the user cancels.
     * The thread is not interrupted.
     *
     * @return true if the thread ended; false if the user canceled
     */
    public boolean attachThread(Thread thread)
    {
        // This runs every 100 ms on the event dispatch thread. Hiding the dialog when the thread
        // ends makes the blocking setVisible(true) return.
        Timer timer = new Timer(100, e -> {
            if( !thread.isAlive() )
            {
                setVisible(false);
            }
        });
        timer.start();
        // The timer is started before this check, so a thread ending just after it still closes
        // the dialog. A thread already ended means the dialog is never shown.
        if( thread.isAlive() )
        {
            setVisible(true);
        }
        timer.stop();
        dispose();
        // canceled is never reset. After a cancel, the thread may still be running.
        return !canceled;
    }
}
