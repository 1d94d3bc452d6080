package com.obdelio.jhelp;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import javax.swing.AbstractButton;

/**
 * Context-sensitive help: shows the page of the documentation having a help
 * id in the web browser. The ids are read from maps such as:
 * <pre>
 * &lt;map&gt;
 *   &lt;mapID target="converting_docx_to_xml" url="w2x_app.html#converting"/&gt;
 * &lt;/map&gt;
 * </pre>
 * where each URL is relative to the index of the documentation.
 */
public final class JHelp
{
    private static URI documentIndex;
    private static String browserCommand;
    /**
     * One table for all maps: a target read again replaces the earlier page.
     */
    private static final HashMap<String,String> ids = new HashMap<String,String>();

    private static final String ID_PROPERTY = "JHelp.id";

    private JHelp()
    {
    }

    /**
     * @param owner the window of the application; may be null
     * @param index the index page of the documentation
     * @param command the command opening a URL, when the desktop cannot
     * browse; null for none
     */
    public static synchronized void initialize(Component owner, URI index, String command)
    {
        documentIndex = index;
        browserCommand = command;
    }

    public static synchronized boolean isInitialized()
    {
        // Initialized means an index is set. Maps may be added before or after.
        return documentIndex != null;
    }

    /**
     * Reads the help ids of map <code>url</code>.
     */
    public static synchronized void addIdMap(URL url)
    {
        try
        {
            Element map = LoadDocument.load(url, 8*1024, null, null, null).getRootElement();
            for( Node n = map.getFirstChild(); n != null; n = n.getNextSibling() )
            {
                if( n instanceof Element )
                {
                    Element e = (Element) n;
                    String target = e.getAttribute(Name.get("target"));
                    String page = e.getAttribute(Name.get("url"));
                    // Entries lacking either attribute are skipped.
                    if( target != null && page != null )
                    {
                        ids.put(target, page);
                    }
                }
            }
        }
        catch( Exception e )
        {
            // A map that cannot be read is only reported. Ids added before it stay.
            System.err.println("Cannot load help map '" + url + "': " + ThrowableUtil.reason(e));
        }
    }

    /**
     * Returns the URI of the page having help id <code>id</code>; null if
     * unknown or not initialized.
     */
    public static synchronized URI getHelpURI(String id)
    {
        String page = (id == null)? null : ids.get(id);
        // Pages resolve against the index: with index "docs/index.html", "w2x_app.html#converting"
        // gives "docs/w2x_app.html#converting".
        return (documentIndex == null || page == null)? null : documentIndex.resolve(page);
    }

    /**
     * Makes <code>button</code> show the page having help id
     * <code>id</code>; the button is disabled when there is none.
     */
    public static void configureHelpButton(AbstractButton button, String id)
    {
        // The id is kept on the button and read at click time, so calling this again, e.g. for
        // each wizard screen, changes the page shown.
        button.putClientProperty(ID_PROPERTY, id);
        boolean listening = false;
        // At most one HelpListener is added, however often this is called.
        for( ActionListener l : button.getActionListeners() )
        {
            listening |= (l instanceof HelpListener);
        }
        if( !listening )
        {
            button.addActionListener(new HelpListener());
        }
        // Disabled when the id is null or unknown, or no index is set.
        button.setEnabled(getHelpURI(id) != null);
    }

    private static final class HelpListener implements ActionListener
    {
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            AbstractButton button = (AbstractButton) event.getSource();
            showHelp((String) button.getClientProperty(ID_PROPERTY));
        }
    }

    /**
     * Shows the page having help id <code>id</code>.
     */
    public static void showHelp(String id)
    {
        URI uri = getHelpURI(id);
        if( uri == null )
        {
            // An unknown id does nothing.
            return;
        }
        try
        {
            // The desktop browser is preferred. The command is used only when the desktop cannot
            // browse, and otherwise nothing opens.
            if( Desktop.isDesktopSupported() && 
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) )
            {
                Desktop.getDesktop().browse(uri);
            }
            else if( browserCommand != null )
            {
                // Run as a program with the URI as its single argument, not through a shell.
                new ProcessBuilder(browserCommand, uri.toString()).start();
            }
        }
        catch( Exception e )
        {
            System.err.println("Cannot show '" + uri + "': " + ThrowableUtil.reason(e));
        }
    }
}
