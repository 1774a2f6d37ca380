package de.selvolin.android.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProxyElement
{
  private final Element   elem;

  public ProxyElement(Document doc)
  {
    // Wraps the root element of the document.
    this.elem = doc.getDocumentElement();
  }//of constructor

  public String getNamespaceURI()
  {
    return elem.getNamespaceURI();
  }//of getNamespaceURI

  public ProxyElement(Element elem)
  {
    this.elem = elem;
  }//of constructor

  public Element getDelegate()
  {
    return this.elem;
  }//of getDelegate


  public String getName()
  {
    return elem.getNodeName();
  }//of getName


  /** 
   * Returns a (possibly empty) List of all correspondind children.
   * In thsi approach, the list is materialized to avoid any problems with the
   * DOM iterator
   *
   * @param tagname name of the child elements, "*" means any name.
   * @param namespaceUri null means any namespace.
   * @return List<ProxyElement> with all child nodes.
   */
  public List<ProxyElement> getChildren(String tagname, String namespaceUri)
  {
    // A null or empty namespace is treated as the wildcard "*".
    if (namespaceUri==null || namespaceUri.length()==0) {
      namespaceUri = "*";
    }//of if

    // Only direct children are scanned, not deeper descendants; non-element nodes such as text and
    // comments are skipped.
    NodeList nl = elem.getChildNodes();

    List<ProxyElement> lstElem = new ArrayList<ProxyElement>();
    Element e;
    Node n;
    String ns2compare;
    for ( int i = 0; i < nl.getLength(); ++i )
    {
      n = nl.item( i );
      if ( n instanceof Element )
      {
        e = (Element)n;
        // The tag name compared here is the qualified name including any prefix, for example
        // "gml:pos".
        if ( e.getTagName().equals(tagname) || (tagname.equals("*")) ) {
          ns2compare = e.getNamespaceURI();
          // Children without a namespace are mapped to "*", so they match only when the requested
          // namespace is also "*".
          if (ns2compare==null) {
            ns2compare = "*";
          }//of if
          if ( ns2compare.equals(namespaceUri) || namespaceUri.equals("*")) {
            lstElem.add( new ProxyElement(e) );
          }//of if
        }//of if
      }//of if
    }//for

    // The returned list is a copy, so changes to the DOM after this call do not alter it.
    return lstElem;
  }//of getChildren

  public List<ProxyElement> getChildren(String tagname)
  {
    return this.getChildren(tagname, "*");
  }//of getChildren

  public List<ProxyElement> getChildren()
  {
    return this.getChildren("*", "*");
  }//of getChildren


  /**
   * Returns the first child with the given name.
   *
   * @param tagname The name of the child element.
   * @return ProxyElement item, or null if the child does not exist.
   */
  public ProxyElement getChild(String tagname)
  {
    List<ProxyElement> lstElem = this.getChildren(tagname);
    if (lstElem.size()==0) {
      return null;
    }//of if

    return lstElem.get(0);
  }//of getChild


  /**
   * Returns the first child with the given name and namespace.
   *
   * @param tagname The name of the child element.
   * @param namespaceUri full qualified namespace URI.
   * @return ProxyElement item, or null if the child does not exist.
   */
  public ProxyElement getChild(String tagname, String namespaceUri)
  {
    List<ProxyElement> lstElem = this.getChildren(tagname, namespaceUri);
    if (lstElem.size()==0) {
      return null;
    }//of if

    return lstElem.get(0);
  }//of getChild




  public String getText()
  {
    return elem.getTextContent();
  }//of getText



  /**
   * Returns value of the given attribute. If the elemment has
   * no corresponding attribute (or it is empty), the returnvalue will be the
   * empty string. 
   * 
   * @param attName name of the attribute
   * @return Value of the attribute.
   * Never null.
   */
  public String getAttribute(String attName)
  {
    return elem.getAttribute(attName);
  }//of getAttribute


  
  /** 
   * Returns value of the given attribute in the given namespace.
   * Without a namespace, the attribute is looked up by name only.
   */
  public String getAttribute(String attName, String namespaceUri)
  {
    if (namespaceUri == null || namespaceUri.length()==0) {
      return this.getAttribute(attName); 
    }//of if

    // Here attName is the local name, with no prefix, as required by getAttributeNS.
    return elem.getAttributeNS(namespaceUri, attName); 
  }//of getAttribute



}//of ProxyElement
