/*
 * Converts between XML text and DOM Documents with the JDK's default factories. Each call builds a
 * new factory and builder or transformer, and any failure, checked or not, is rethrown as
 * IllegalArgumentException with the cause kept.
 */
package galmetro.workflow.core.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  public static Document parse(String xml) {
    try {
      // The default factory is not namespace-aware; wrapping a StringReader in InputSource hands
      // the parser characters, so no byte encoding is involved.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new IllegalArgumentException("Not a valid XML document", e);
    }
  }

  public static String serialize(Document document) {
    try {
      StringWriter writer = new StringWriter();
      // A transformer with no stylesheet copies the tree into the writer as is, with output
      // settings such as indentation left at their defaults.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new IllegalArgumentException("The XML document cannot be written", e);
    }
  }
}
