/*
 * Launches the Swing application: main hands the application class name and arguments to the
 * inherited start method, and doStart creates and runs that application on the Swing event
 * dispatch thread, showing an error dialog if either step throws.
 */
package com.obdelio.w2x_app;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public final class Start extends com.obdelio.w2x.processor.Start
{
    static public void main(String[] args)
    {
        new Start().start("com.obdelio.w2x_app.App", args);
    }

    /**
     * Creation and running are deferred to the event dispatch thread, where Swing components must
     * be built.
     */
    protected void doStart(final ClassLoader classLoader,
                           final String appClassName,
                           final File installDir,
                           final String[] args)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Object app = createApp(classLoader, appClassName,
                                           installDir);
                    runApp(app, args);
                } catch (Throwable e) {
                    // e may be InvocationTargetException
                    Throwable cause = e;

                    // The underlying exception is unwrapped so the dialog reports the real failure
                    // rather than the reflection wrapper.
                    if (e instanceof InvocationTargetException) {
                        cause = ((InvocationTargetException) e).getTargetException();
                    }

                    Alert.showError
                        (null, Msg.msg("cannotCreateApp",
                                       ThrowableUtil.detailedReason(cause)));
                }
            }
        });
    }
}
