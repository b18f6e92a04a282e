/*
 * Stand-in for the host's XParser: parses with the JDK's XML parser.
 */
package javax.baja.xml;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

public class XParser
{
  private final InputStream in;

  private XParser(InputStream in) { this.in = in; }

  public static XParser make(InputStream in) { return new XParser(in); }

  public XElem parse() throws Exception
  {
    return new XElem(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
  }
}
