package com.obdelio.w2x.docx.toxhtml;

import java.util.ArrayList;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

/**
 * Helpers for the XHTML+CSS made by the Translator.
 */
public final class Util
{
    private Util()
    {}

    /**
     * Splits the declarations of a <tt>style</tt> attribute, e.g.
     * <tt>"color: red; font-family: 'a;b'"</tt> gives
     * <tt>{ "color: red", "font-family: 'a;b'" }</tt>.
     */
    public static String[] splitStyleProps(String style)
    {
        int[] pos = { 0 };
        return split(style, pos, false);
    }

    /**
     * Splits the declarations of a CSS rule starting at <code>pos[0]</code>,
     * just after its '{', up to the matching '}'. On return,
     * <code>pos[0]</code> is just past the '}'; past the end of
     * <code>css</code> plus one if there is no '}'.
     */
    public static String[] splitStyleProps(String css, int[] pos)
    {
        return split(css, pos, true);
    }

    /**
     * Splits at each ';' outside quotes and parentheses and, when inRule, at the first '}' outside
     * quotes. A ';' inside "url(a;b)" or "'a;b'" stays in its declaration, but a '}' inside
     * parentheses still ends the rule.
     */
    private static String[] split(String css, int[] pos, boolean inRule)
    {
        ArrayList<String> declarations = new ArrayList<String>();
        int length = css.length();
        int i = pos[0];
        int start = i;
        char quote = 0;
        int parens = 0;
        for (; i < length; ++i) {
            char c = css.charAt(i);
            if (quote != 0) {
                if (c == '\\') {
                    // Skips the escaped character, so \" or \' inside a string does not close it.
                    ++i;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                ++parens;
            } else if (c == ')') {
                // A stray ')' makes parens negative; the test is parens <= 0, so later ';' still
                // split.
                --parens;
            } else if ((c == ';' && parens <= 0) || (c == '}' && inRule)) {
                add(css.substring(start, i), declarations);
                start = i + 1;
                if (c == '}') {
                    pos[0] = i + 1;
                    return declarations.toArray(StringUtil.EMPTY_LIST);
                }
            }
        }
        add(css.substring(start), declarations);
        // For a rule with no '}', pos[0] - 1 equals the length, so a caller looking for '}' at
        // pos[0] - 1 finds none.
        pos[0] = inRule ? length + 1 : length;
        return declarations.toArray(StringUtil.EMPTY_LIST);
    }

    private static void add(String declaration, ArrayList<String> declarations)
    {
        // Blank pieces are dropped, e.g. "a;;b;" gives { "a", "b" } and "" gives an empty array.
        declaration = declaration.trim();
        if (declaration.length() > 0) {
            declarations.add(declaration);
        }
    }

    /**
     * Returns the first element named <code>name</code> found in
     * <code>element</code>, in document order; null if none.
     *
     * @param deep if false, only the children of <code>element</code> are
     * searched
     */
    public static Element findDescendant(Element element, Name name,
                                         boolean deep)
    {
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                // Names are compared with ==, so name must be the very object the elements hold.
                if (e.getName() == name) {
                    return e;
                }
                // The subtree of a child is searched before its next sibling, which keeps document
                // order.
                if (deep && (e = findDescendant(e, name, true)) != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
