/*
 * Shows error, warning, information and confirmation dialogs through JOptionPane, each with a
 * localized title and a per-type icon. Plain messages are first rewrapped and truncated by
 * checkMessage; long text or HTML is put in a scroll pane under a multi-line label by
 * createTextContent or createHTMLContent, and that array becomes the dialog content. Every alert
 * passes through the private Object-typed showAlert, which resolves the dialog anchor and prints
 * to the console when there is no anchor in a console app. Confirmations do not take that console
 * path.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.html.HTMLEditorKit;

public final class Alert
{
    /**
     * Static finals, so each label is fetched once when the class initializes and keeps that text
     * afterwards.
     */
    public static final String ERROR_LABEL = Msg.msg("error");
    public static final String WARNING_LABEL = Msg.msg("warning");
    public static final String INFO_LABEL = Msg.msg("info");
    public static final String CONFIRM_LABEL = Msg.msg("confirm");

    //Show an alert with the specified message (and the default OK button).
    //If there is no dialog anchor and the app is a console app,
    //the message is printed to the console instead.
    public static void showError(Component parent, String message)
    {
        showAlert(parent, message, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, String message)
    {
        showAlert(parent, message, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component parent, String message)
    {
        showAlert(parent, message, JOptionPane.INFORMATION_MESSAGE);
    }

    private static void showAlert(Component parent, String message, int messageType)
    {
        // The cast to Object picks the content overload below; without it this call would resolve
        // to this same method and recurse endlessly. Messages are capped at 128 characters per
        // line and 50 lines.
        showAlert(parent, (Object)checkMessage(message, 128, 50), messageType);
    }

    //-------------------------
    //When true and no dialog anchor is found, alerts are printed
    //to the console instead of being displayed in a dialog.
    private static boolean isConsoleApp = false;

    public static void setConsoleApp(boolean state)
    {
        isConsoleApp = state;
    }

    public static boolean isConsoleApp()
    {
        return isConsoleApp;
    }
    //-------------------------

    //Show an alert with the specified arbitrary content object.
    private static void showAlert(Component parent, Object content,
        int messageType)
    {
        String title;
        IconResource alertIcon;
        // Any type other than information or warning, such as QUESTION_MESSAGE, gets the error
        // title and icon, while the original messageType is still passed on to JOptionPane.
        switch( messageType )
        {
            case JOptionPane.INFORMATION_MESSAGE:
                title = INFO_LABEL;
                alertIcon = new IconResource(Alert.class, "information.png");
                break;

            case JOptionPane.WARNING_MESSAGE:
                title = WARNING_LABEL;
                alertIcon = new IconResource(Alert.class, "warning.png");
                break;

            case JOptionPane.ERROR_MESSAGE:
            default:
                title = ERROR_LABEL;
                alertIcon = new IconResource(Alert.class, "error.png");
                break;
        }

        Component anchor = DialogUtil.getDialogAnchor(parent);

        // Console output happens only when both conditions hold: no anchor and console mode set.
        // Information goes to standard output, warnings and errors to standard error.
        if( anchor == null && isConsoleApp )
        {
            if( messageType == JOptionPane.INFORMATION_MESSAGE )
            {
                System.out.println(content.toString());
            }
            else
            {
                System.err.println(content.toString());
            }
        }
        else
        {
            JOptionPane.showMessageDialog(anchor, content, title, messageType,
                alertIcon);
        }
    }

    //Wraps lines longer than maxLineSize characters at spaces and truncates
    //the message after maxLineNb lines.
    //@return the reformatted message.
    public static String checkMessage(String message, int maxLineSize, int maxLineNb)
    {
        StringBuilder buffer = new StringBuilder();
        int lineNb = 0;

        String[] lines = StringUtil.split(message, '\n');
        for(int i = 0; i < lines.length; ++i)
        {
            String line = lines[i];

            if( i > 0 )
            {
                buffer.append('\n');
            }

            // Lines within the limit, or with no space to break at, are copied whole and count as
            // one line, however long.
            if( line.length() > maxLineSize && line.indexOf(' ') >= 0 )
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(line, " ");

                while( st.hasMoreTokens() )
                {
                    String token = st.nextToken();
                    int tokenLength = token.length();

                    // The length test excludes the separating space. A single token longer than
                    // maxLineSize is still appended whole on its own line.
                    if( count + tokenLength > maxLineSize )
                    {
                        if( count > 0 )
                        {
                            buffer.append('\n');
                            count = 0;
                            ++lineNb;
                            // Reaching the limit here drops the current token, and the outer check
                            // below then stops at once. Example with maxLineSize 10: "aaaa bbbb
                            // cccc" becomes "aaaa bbbb\ncccc", since 9 + 4 exceeds 10, and lineNb
                            // ends at 2.
                            if( lineNb >= maxLineNb )
                            {
                                break;
                            }
                        }
                    }
                    else if( count > 0 )
                    {
                        buffer.append(' ');
                        ++count;
                    }

                    buffer.append(token);
                    count += tokenLength;
                }

                // Counts the last, partly filled line produced by the wrapping; count is 0 only
                // when the loop stopped at the limit.
                if( count > 0 )
                {
                    ++lineNb;
                }
            }
            else
            {
                buffer.append(line);
                ++lineNb;
            }

            if( lineNb >= maxLineNb )
            {
                break;
            }
        }

        return buffer.toString();
    }

    //--------------------------------------------------------------------------

    public static boolean confirm(Component parent, String message)
    {
        int answer = confirm(parent, message, JOptionPane.OK_CANCEL_OPTION);
        // Closing the dialog returns CLOSED_OPTION, so a closed dialog counts as a refusal here
        // and in approve.
        return answer == JOptionPane.OK_OPTION;
    }

    public static boolean approve(Component parent, String message)
    {
        int answer = confirm(parent, message, JOptionPane.YES_NO_OPTION);
        return answer == JOptionPane.YES_OPTION;
    }

    public static int confirm(Component parent, String message, int optionType)
    {
        // Uses the same 128-character, 50-line limits as the plain alerts.
        message = checkMessage(message, 128, 50);

        IconResource alertIcon = new IconResource(Alert.class, "question.png");

        return JOptionPane.showConfirmDialog(DialogUtil.getDialogAnchor(parent),
            message, CONFIRM_LABEL, optionType, JOptionPane.QUESTION_MESSAGE,
            alertIcon);
    }

    //--------------------------------------------------------------------------

    public static void showError(Component parent, String message, String[] lines)
    {
        // These array variants show the joined lines in a word-wrapped text area of 25 rows by 80
        // columns.
        showError(parent, message, concatLines(lines), true, 25, 80);
    }

    public static void showWarning(Component parent, String message, String[] lines)
    {
        showWarning(parent, message, concatLines(lines), true, 25, 80);
    }

    public static void showInfo(Component parent, String message, String[] lines)
    {
        showInfo(parent, message, concatLines(lines), true, 25, 80);
    }

    /**
     * Each line, the last included, is followed by a blank line: ["a", "b"] gives "a\n\nb\n\n". An
     * empty array gives an empty string, and a null array throws NullPointerException in the
     * for-each loop.
     */
    public static final String concatLines(String[] lines)
    {
        StringBuilder buffer = new StringBuilder();

        for(String line: lines)
        {
            buffer.append(line);
            buffer.append("\n\n");
        }

        return buffer.toString();
    }

    public static void showError(Component parent, String message, String longText,
        boolean wrap, int rows, int columns)
    {
        showAlert(parent, createTextContent(message, longText, wrap, rows, columns),
            JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, String message, String longText,
        boolean wrap, int rows, int columns)
    {
        showAlert(parent, createTextContent(message, longText, wrap, rows, columns),
            JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component parent, String message, String longText,
        boolean wrap, int rows, int columns)
    {
        showAlert(parent, createTextContent(message, longText, wrap, rows, columns),
            JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createTextContent(String message, String longText,
        boolean wrap, int rows, int columns)
    {
        message = checkMessage(message, 128, 50);

        JTextArea textArea = new JTextArea(longText, rows, columns);
        Font font = textArea.getFont();
        // Wrapped text keeps the text area's default font family; unwrapped text switches to
        // Monospaced so columns line up. Both keep the default size.
        if( wrap )
        {
            font = new Font(font.getFamily(), Font.PLAIN, font.getSize());
            textArea.setFont(font);
        }
        else
        {
            font = new Font("Monospaced", Font.PLAIN, font.getSize());
            textArea.setFont(font);
        }

        textArea.setEditable(false);
        textArea.setLineWrap(wrap);
        // Word wrap style makes wrapping break at word boundaries rather than mid-word; it has no
        // effect when wrap is false.
        textArea.setWrapStyleWord(wrap);

        return new Object[] {
            new MultiLineJLabel(message),
            DialogUtil.createScrollPane(textArea),
        };
    }

    public static void showErrorHTML(Component parent, String message,
        String htmlContent, Dimension size)
    {
        showAlert(parent, createHTMLContent(message, htmlContent, size),
            JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarningHTML(Component parent, String message,
        String htmlContent, Dimension size)
    {
        showAlert(parent, createHTMLContent(message, htmlContent, size),
            JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfoHTML(Component parent, String message,
        String htmlContent, Dimension size)
    {
        showAlert(parent, createHTMLContent(message, htmlContent, size),
            JOptionPane.INFORMATION_MESSAGE);
    }

    public static Object[] createHTMLContent(String message, String htmlContent,
        Dimension size)
    {
        message = checkMessage(message, 128, 50);

        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditorKit(
            (HTMLEditorKit)editorPane.getEditorKitForContentType(
            "text/html"));
        editorPane.setEditable(false);
        try
        {
            // A read failure is swallowed, so the dialog still opens with whatever content the
            // pane holds.
            editorPane.read(new StringReader(htmlContent), null);
        }
        catch( IOException ignored )
        {
        }

        JScrollPane scrollPane = DialogUtil.createScrollPane(editorPane);
        // The caller's size fixes the visible area of the scroll pane rather than the size of the
        // HTML content.
        scrollPane.setPreferredSize(size);
        // Scrolls to the top-left corner so the dialog shows the start of the HTML content.
        editorPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));

        return new Object[] {
            new MultiLineJLabel(message),
            scrollPane,
        };
    }
}
