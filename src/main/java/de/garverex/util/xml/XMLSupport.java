package de.garverex.util.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XMLSupport {

    private XMLSupport() {
    }

    public static Document build(Reader reader) throws JDOMException, IOException {
        // SAXBuilder does not validate here. Since it reads characters, an encoding in the XML
        // declaration has no effect.
        return new SAXBuilder().build(reader);
    }

    /**
     * Writes the document unformatted, so text and whitespace stay as read, and flushes the writer
     * without closing it.
     */
    public static void output(Document doc, Writer writer) throws IOException {
        new XMLOutputter(Format.getRawFormat()).output(doc, writer);
        writer.flush();
    }
}
