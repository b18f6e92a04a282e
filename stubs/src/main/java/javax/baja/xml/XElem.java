/*
 * Stand-in for the host's XElem: an element of a parsed document.
 */
package javax.baja.xml;

import org.w3c.dom.Element;

public class XElem
{
  private final Element element;

  XElem(Element element) { this.element = element; }

  /** The element's attribute. */
  public String get(String name) { return element.getAttribute(name); }
}
