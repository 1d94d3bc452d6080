package com.obdelio.w2x_app;

import java.awt.Desktop;

/**
 * Integrates the application with the desktop (macOS): the About and Quit
 * items of the application menu call App.about() and App.quit().
 */
final class DesktopIntegration {
    public DesktopIntegration(final App app) {
        // Without desktop support, for example in a headless environment, no handler is installed
        // and the object does nothing.
        if (!Desktop.isDesktopSupported()) {
            return;
        }

        Desktop desktop = Desktop.getDesktop();
        // Each action is checked on its own, since a platform may support the About item but not
        // the quit handler.
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(e -> app.about());
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((e, response) -> {
                // quit() exits when it may; otherwise (a conversion runs) the
                // application keeps running.
                app.quit();
                response.cancelQuit();
            });
        }
    }
}
