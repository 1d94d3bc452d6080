package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.NoProgressMonitor;
import com.obdelio.w2x.TestDocx;
import com.obdelio.w2x.docx.toxhtml.ResourceDirectory;
import com.obdelio.w2x.docx.toxhtml.Translator;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XMLWriter;

public class ConvertStepTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String,String> params = new HashMap<String,String>();

    static String toString(Document doc)
        throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLWriter.write(doc, out, "UTF-8");
        return out.toString("UTF-8");
    }

    private Document convert(File docx)
        throws Exception
    {
        Object[] state = { docx };
        new ConvertStep("convert").process(state, params, new int[1], new NoProgressMonitor());
        return (Document) state[0];
    }

    @Test
    public void translatesEachFeatureOfTheDocument()
        throws Exception
    {
        File docx = TestDocx.write(tmp.newFile("test.docx"));
        File out = new File(tmp.getRoot(), "out.html");
        params.put("convert.xhtml-file", out.getPath());
        params.put("convert.set-column-number", "yes");
        params.put("convert.lower-case-resource-names", "true");
        String x = toString(convert(docx));

        assertTrue(x.contains("<title>The Test Document</title>"));
        assertTrue(x.contains(".p-Note {\n    -ms-name: \"Note\";\n    margin-left: 36pt;\n"));
        assertTrue(x.contains(".c-Keyword {\n    -ms-name: \"Keyword\";\n"));
        assertFalse(x.contains("-ms-customStyle"));
        assertTrue(x.contains("<h1 class=\"p-Heading1\" id=\"intro\">Introduction</h1>"));
        assertTrue(x.contains("<h2 class=\"p-Heading2\">Details</h2>"));
        assertTrue(x.contains("<span style=\"font-weight: bold;\">bold</span>"));
        assertTrue(x.contains("<span style=\"font-style: italic;\">italic</span>"));
        assertTrue(x.contains("<span class=\"c-Keyword\">keyword</span>"));
        assertTrue(x.contains("<span class=\"role-tab\">\t</span>"));
        assertTrue(x.contains("<ul><li><p class=\"p-ListParagraph\">Bullet one</p><ul><li>"));
        assertTrue(x.contains("</ul><ol><li><p class=\"p-ListParagraph\">Step one</p></li><li>"));
        assertTrue(x.contains("<th colspan=\"2\" colnum=\"2\""));
        assertTrue(x.contains("<td colnum=\"1\" style=\"border: 1px solid black;\" rowspan=\"2\">"));
        assertTrue(x.contains("<img src=\"out_files/image1.png\" alt=\"red picture\" width=\"20\""));
        assertTrue(x.contains("<img src=\"out_files/image2.png\" alt=\"blue picture\""));
        assertTrue(x.contains("<a href=\"http://example.com/\">Example site</a>"));
        assertTrue(x.contains("<a href=\"#intro\">"));
        assertTrue(x.contains("<sup class=\"role-footnote-ref\"><a id=\"fnref1\" href=\"#fn1\">1</a>"));
        assertTrue(x.contains("<div class=\"role-footnote\" id=\"fn1\"><p class=\"p-Normal\">" +
                              "<a class=\"role-footnote-number\" href=\"#fnref1\">1</a> A footnote."));
        assertTrue(x.contains("<span class=\"role-index-term\" title=\"Widgets:Blue\"/>"));
        assertTrue(x.contains("<object data=\"out_files/equation1.mml\" type=\"application/mathml+xml\">"));
        assertTrue(x.contains("break.<?pagebreak?></p>"));

        File res = new File(tmp.getRoot(), "out_files");
        assertTrue(new File(res, "image1.png").isFile());
        assertTrue(new File(res, "image2.png").isFile());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                     "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow><mfrac><mrow>" +
                     "<mn>1</mn></mrow><mrow><mi>x</mi></mrow></mfrac></mrow></math>\n",
                     Files.readString(new File(res, "equation1.mml").toPath()));

        params.put("convert.create-mathml-object", "no");
        x = toString(convert(docx));
        assertTrue(x.contains("Half: <math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow><mfrac>"));
    }

    @Test
    public void customStylesAreMarkedOnlyWhenAsked()
        throws Exception
    {
        File docx = TestDocx.write(tmp.newFile("test.docx"));
        Translator translator = new Translator();
        translator.setMarkCustomStyles(true);
        String x = toString(translator.translate(docx, null, new ResourceDirectory()));
        assertTrue(x.contains(".p-Note {\n    -ms-name: \"Note\";\n    -ms-customStyle: true;\n"));
        assertTrue(x.contains(".c-Keyword {\n    -ms-name: \"Keyword\";\n    -ms-customStyle: true;\n"));
        assertFalse(x.contains(".p-Heading1 {\n    -ms-name: \"heading 1\";\n    -ms-customStyle"));
    }

    @Test
    public void theEvaluationEditionManglesTheText()
        throws Exception
    {
        String x = toString(convert(TestDocx.write(tmp.newFile("test.docx"))));
        // Every fifth word: "and", "tab", "custom", ...
        assertTrue(x.contains("</span> naq <span"));
        assertTrue(x.contains("after gno."));
        assertTrue(x.contains("A note in a phfgbz style."));
        assertEquals(x, toString(convert(TestDocx.write(tmp.newFile("again.docx")))));
    }

    @Test
    public void badParametersAndFilesAreRefused()
        throws Exception
    {
        File docx = TestDocx.write(tmp.newFile("test.docx"));
        params.put("convert.no-such-thing", "yes");
        try {
            convert(docx);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("step \"convert\": 'no-such-thing', unknown parameter", e.getMessage());
        }
        params.clear();
        params.put("convert.set-column-number", "maybe");
        try {
            convert(docx);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        params.clear();
        File text = tmp.newFile("text.docx");
        Files.writeString(text.toPath(), "not a zip");
        try {
            convert(text);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("'" + text + "' is not a DOCX file"));
        }
    }
}
