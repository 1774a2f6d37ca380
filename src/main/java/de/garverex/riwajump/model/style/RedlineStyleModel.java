package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Model class for redline style properties.
 * 
 */
@XStreamAlias("RedlineStyle")
public class RedlineStyleModel extends AbstractCadStyleModel
{

    private static final long serialVersionUID = 1L;


    public RedlineStyleModel()
    {
    }

    /**
     * Gibt den Storename der Symbole für Rendering von Linien und Polygonen
     * im Projekt zurück.
     * 
     * @return Name des eingebauten Symbolstorages
     */
    @Override
    public String getStrSymStore()
    {
        // Always returns the fixed built-in store name, whatever the base class holds.
        return "_buildIn";
    }

    @Override
    public boolean isShowTooltips()
    {
        // Tooltips are always on for redline styles.
        return true;
    }

}
