package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Model class for a collection of simple styles.
 * 
 */
@XStreamAlias("simpleSCol")
public class SimpleStyleCollectionModel extends JumpModel implements Serializable, Comparable<SimpleStyleCollectionModel>
{
    private static final long serialVersionUID = 1L;
    
    //Kapseln
    /**
     * Layerable, zu dem diese Modelklasse gehört
     */
    private transient AbstractLayerableModel layerable;
    
    /**
     * Kept in insertion order and may hold several styles of one class. getStyle returns the first
     * match.
     */
    private List <StyleModel> lstStyles = new ArrayList <StyleModel> ();
    
    /**
     * Null means there is no lower bound.
     */
    private Double minScale = null;
    
    /**
     * Null means there is no upper bound.
     */
    private Double maxScale = null;
    
    private boolean bolDefault = true;
    
    //Konstruktor
    public SimpleStyleCollectionModel()
    {
    }
    
    public SimpleStyleCollectionModel(boolean _bolDefault)
    {
        this.bolDefault = _bolDefault;
    }

    /**
     * Liefert das Layerable zurück, zu dem die SimpleStyleCollection gehört
     * 
     * @return layerable
     */
    public AbstractLayerableModel getLayerable()
    {
        return this.layerable;
    }

    /**
     * Setzt das Layerable, zu dem die SimpleStyleCollection gehört
     * 
     * @param layerable
     */
    public void setLayerable(AbstractLayerableModel layerable)
    {
        this.layerable = layerable;
        // The owner is transient, so it must be set again after the collection is deserialized.
        this.fireModelChanged("layerable",layerable);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public SimpleStyleCollectionModel clone() throws CloneNotSupportedException
    {
        SimpleStyleCollectionModel clon;
        
        // Only the style list is replaced below. Every other field is left as super.clone()
        // produced it.
        clon=(SimpleStyleCollectionModel)super.clone();
        
        //list clonen + Liste neu setzen
        List <StyleModel> clonLstStyles = new ArrayList <StyleModel>();
        
        List <StyleModel> lstStyles = this.lstStyles;
        if (lstStyles != null)
        {
            for(StyleModel style : lstStyles)
                {
                    // Each style is cloned, so editing a style in the copy leaves the original
                    // collection untouched. A null list gives the copy an empty list.
                    StyleModel clonedStyle = (StyleModel) style.clone();
                    clonLstStyles.add(clonedStyle);
                }
        }
        
        clon.lstStyles=clonLstStyles;
        
        return clon;
    }

    
    /**
     * Liefert die Liste der Styles
     * @return nicht veränderbare Liste der Styles
     */
    public List <StyleModel> getLstStyles()
    {
        // This is a read-only view that still reflects later changes. Changes must go through
        // addStyle and removeStyle so that events fire.
        return(Collections.unmodifiableList(lstStyles));
    }

    /**
     * Liefert den Style mit der angegebenen Klasse
     * oder null, wenn es diesen nicht gibt
     * 
     * @param styleClass Class des Styles (der Klasse)
     * @return Style in der SimpleStyleCollection
     */
    public StyleModel getStyle(Class <? extends StyleModel>styleClass)
    {
        Iterator <StyleModel> i = this.lstStyles.iterator();
        StyleModel p;
        while(i.hasNext())
        {
            p = i.next();
            // isInstance also matches subclasses, so asking for a base class returns the first
            // style derived from it.
            if(styleClass.isInstance(p))
            {
                return p;
            }
        }
        return null;
    }
    
    /**
     * Fügt einen Style hinzu.
     * 
     * @param styleModel Style, der hinzugefügt werden soll
     * @return ob das Hinzufügen erfolgreich war
     */
    public boolean addStyle(StyleModel styleModel)
    {
        // ArrayList.add always returns true, so duplicates are accepted and the event always
        // fires.
        if (lstStyles.add(styleModel))
        {
            fireModelChanged("styles_add", styleModel);
            return true;
        }
        return false;
    }
    
    /**
     * Entfernt einen Style
     * 
     * @param styleModel Style, der entfernt werden soll
     * @return ob das Entfernen erfolgreich war
     */
    public boolean removeStyle(StyleModel styleModel)
    {
        // Removes only the first equal entry. The event fires only if something was removed.
        if (lstStyles.remove(styleModel))
        {
            fireModelChanged("styles_remove", styleModel);
            return true;
        }
        return false;
    }

    /**
     * Minimale Skala, für die das Layerable
     * noch gezeichnet wird. 
     * 
     * Werte ab Skalenwert = x:1 (das tatsächlche 
     * Skalenverhältnis) werden noch gezeichnet.
     * 
     * @return Skalenwert der minimalen Skala oder
     *         null, wenn es keine gibt
     */
    public Double getMinScale()
    {
        return this.minScale;
    }
    
    /**
     * Setzt die minimale Skala, für die das Layerable
     * noch gezeichnet wird. 
     * 
     * Werte ab Skalenwert = x:1 (das tatsächlche 
     * Skalenverhältnis) werden noch gezeichnet.
     * 
     * @param scale Skalenwert der minimalen Skala oder
     *         null, wenn es keine geben soll 
     */
    public void setMinScale(Double scale)
    {
        this.minScale = scale;
        this.fireModelChanged("minScale",this.minScale);
    }

    /**
     * Maximale Skala, für die das Layerable
     * noch gezeichnet wird. 
     *
     * Werte bis zum Skalenwert = x:1 (das tatsächlche 
     * Skalenverhältnis) werden noch gezeichnet.
     * 
     * @return Skalenwert der maximalen Skala oder
     *         null, wenn es keine gibt
     */
    public Double getMaxScale()
    {
        return this.maxScale;
    }

    /**
     * Setzt die maximale Skala, für die das Layerable
     * noch gezeichnet wird. 
     * 
     * Werte bis zum Skalenwert = x:1 (das tatsächlche 
     * Skalenverhältnis) werden noch gezeichnet.
     * 
     * @param maxScale Skalenwert der maximalen Skala oder
     *         null, wenn es keine geben soll 
     */
    public void setMaxScale(Double maxScale)
    {
        this.maxScale = maxScale;
        this.fireModelChanged("maxScale",this.maxScale);
    }
    
    /**
     * Ist die StyleCollection die default-Sammlung?
     * 
     * @return bolDefault
     */
    public boolean isBolDefault()
    {
        return this.bolDefault;
    }
    
    /**
     * Setzt, ob die StyleCollection die
     * default-Sammlung sein soll
     * 
     * @param _bolDefault
     */
    public void setBolDefault(boolean _bolDefault)
    {
        this.bolDefault = _bolDefault;
        this.fireModelChanged("bolDefault",this.bolDefault);
    }
  
	
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(SimpleStyleCollectionModel _sCol) throws ClassCastException
    {
        // A null argument fails this check and throws ClassCastException rather than
        // NullPointerException.
        if(! (_sCol instanceof SimpleStyleCollectionModel))
        {
            throw new ClassCastException("SimpleStyleCollectionModel object expected.");
        }
        
        SimpleStyleCollectionModel sCol = _sCol;
        
        int scaleToCompare= 0;
        if (sCol.getMaxScale() != null)
        {
        	// A missing max scale counts as 0, and fractions are cut off, so 1000.9 and 1000.2
        	// compare equal.
        	scaleToCompare = (int)sCol.getMaxScale().doubleValue();
        }

        int scale = 0;
        if (getMaxScale() != null)
        {
        	scale = (int)maxScale.doubleValue();
        }
        
        // Orders by ascending max scale. For example, 5000 against 2000 gives 3000, so this
        // collection sorts after the other.
        return scale - scaleToCompare;
    }
}
