/*
 * Keeps an ordered list of themes, each pairing an attribute key with a label and a
 * BasicStyleModel, plus a default style and label, and finds the theme for a given attribute
 * value. Lookup maps are built lazily from the theme list and discarded by every change to the
 * list and by setUseRange, so they never outlive the data they were built from. With useRange on,
 * keys are cast to Range and looked up through Range.RangeTreeMap. Otherwise keys are matched by
 * their string form, and numeric values are first normalised through their double value. Every
 * setter reports its change through fireModelChanged.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.Range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

@XStreamAlias("themingStyle")
public class ColorThemingStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

   private String attributeName;
   private String defaultLabel;
   private BasicStyleModel defaultStyle;
   private List<ThemeModel> themes = new ArrayList<ThemeModel>();
   /**
    * Set from outside; no shown method filters on this flag.
    */
   private boolean enabled = false;
   /**
    * Chooses how keys are read: as Range objects, or as plain values compared by their string
    * form.
    */
   private boolean useRange = false;
   /**
    * Only stored and reported here; the lookup methods never read it.
    */
   private boolean useElseFilter = true;

   // Lazily built lookup caches, reset whenever the themes change
   private transient Map<Object, BasicStyleModel> mapStyle = null;
   private transient Map<Object, String> mapLabel = null;
   private transient Map<Range, ThemeModel> mapRange = null;
   private transient Map<String, ThemeModel> mapSingleValue = null;
   /**
    * Maps each key's double value to the key's own string, so a Number argument can be turned back
    * into the string key used by mapSingleValue.
    */
   private transient Map<Number, String> mapNumbers = null;

   public ColorThemingStyleModel() {
   }

   /**
    * Builds one theme per key, in the iteration order of the style map. ObjectUtils.toString turns
    * a missing label into an empty string.
    */
   public ColorThemingStyleModel(
           String attributeName,
           Map<Object, BasicStyleModel> attributeValueToBasicStyleMap,
           Map<Object, Object> attributeValueToLabelMap,
           BasicStyleModel defaultStyle) {
	   super();
	   setAttributeName(attributeName);
       Iterator<Object> i = attributeValueToBasicStyleMap.keySet().iterator();
       while (i.hasNext()) {
           Object key = i.next();
           BasicStyleModel bSty = attributeValueToBasicStyleMap.get(key);
           String strLbl = ObjectUtils.toString(attributeValueToLabelMap.get(key));
           themes.add(new ThemeModel(key, strLbl, bSty));
       }
       setDefaultStyle(defaultStyle);
   }

   public ColorThemingStyleModel(
       String attributeName,
       Map<Object, BasicStyleModel> attributeValueToBasicStyleMap,
       BasicStyleModel defaultStyle) {
	   // Labels default to each key's toString, so key 5 gets label "5".
	   this(attributeName, attributeValueToBasicStyleMap, attributeValueToLabelMap(attributeValueToBasicStyleMap), defaultStyle);
   }
   
   private static Map<Object, Object> attributeValueToLabelMap(Map<?, BasicStyleModel> attributeValueToBasicStyleMap) {
	   // The label map is created reflectively with the same class as the style map, so that class
	   // needs a usable no-arg constructor.
	   Map<Object, Object> attributeValueToLabelMap = (Map<Object, Object>) newInstance(attributeValueToBasicStyleMap.getClass());
	   for (Object value : attributeValueToBasicStyleMap.keySet()) {
		   attributeValueToLabelMap.put(value, value.toString());
	   }
	   return attributeValueToLabelMap;
   }

   /**
    * Any reflective failure, such as a missing public no-arg constructor, is rethrown as an
    * unchecked RuntimeException.
    */
   public static Object newInstance(Class<?> c) {
	   try {
		   return c.newInstance();
	   } catch (Exception e) {
		   throw new RuntimeException("Should never reach here");
	   }
   }
   
   @Override
   public ColorThemingStyleModel clone() throws CloneNotSupportedException {
       // The default style and every theme are cloned separately after the superclass copy.
       ColorThemingStyleModel ctsClone = (ColorThemingStyleModel) super.clone();

       BasicStyleModel defaultStyle = this.defaultStyle;
       if (defaultStyle != null) {
           ctsClone.setDefaultStyle(defaultStyle.clone());
       }

       if (this.themes != null) {
           List<ThemeModel> newThemes = new ArrayList<ThemeModel>();
           for (ThemeModel theme : this.themes) {
               newThemes.add(theme.clone());
           }
           // The copy starts with a fresh list and no cached maps before setThemes installs the
           // cloned themes, so it shares neither the list nor the caches with this instance.
           ctsClone.themes = new ArrayList<ThemeModel>();
           ctsClone.clearCachedMaps();
           ctsClone.setThemes(newThemes);
       }

       return ctsClone;
   }

   private void clearCachedMaps() {
	   mapNumbers = null;
	   mapRange = null;
	   mapSingleValue = null;
       mapStyle = null;
       mapLabel = null;
   }

   public List<ThemeModel> getThemes() {
       // Read-only view, so all changes go through the mutators, which clear the caches.
       return Collections.unmodifiableList(themes);
   }

   public void setThemes(List<ThemeModel> themes) {
       // Copies the caller's list, so later edits to that list cannot bypass cache clearing.
       this.themes = new ArrayList<ThemeModel>(themes);
       clearCachedMaps();
       fireModelChanged("themes", getThemes());
   }

   public boolean addTheme(ThemeModel theme) {
       if (this.themes == null) {
           this.themes = new ArrayList<ThemeModel>();
       }
       // Duplicates are accepted, and each one becomes a separate theme.
       if (this.themes.add(theme)) {
           clearCachedMaps();
           fireModelChanged("themes_add", theme);
           return true;
       }
       return false;
   }

   public boolean removeTheme(ThemeModel theme) {
       if (this.themes == null) {
           this.themes = new ArrayList<ThemeModel>();
       }
       // Removes only the first element equal to the argument.
       if (this.themes.remove(theme)) {
           clearCachedMaps();
           fireModelChanged("themes_remove", theme);
           return true;
       }
       return false;
   }

   public void clearThemes() {
       if (this.themes != null) {
           this.themes.clear();
           clearCachedMaps();
           fireModelChanged("themes_clear", null);
       }
   }

   /**
    * Requires a default style. The new alpha is written into the default style and into each
    * theme's style, and no change event is fired here.
    */
   public void setAlpha(int alpha) {
       this.defaultStyle.setIntAlpha(alpha);
       for (ThemeModel th : this.themes) {
           th.getStyle().setIntAlpha(alpha);
       }
   }

   public String getAttributeName() {
       return attributeName;
   }

   public final void setAttributeName(String attributeName) {
       this.attributeName = attributeName;
       fireModelChanged("attributeName", attributeName);
   }

   public BasicStyleModel getDefaultStyle() {
       return defaultStyle;
   }

   public final void setDefaultStyle(BasicStyleModel defaultStyle) {
       this.defaultStyle = defaultStyle;
       fireModelChanged("defaultStyle", defaultStyle);
   }

   public String getDefaultLabel() {
       return defaultLabel;
   }

   public void setDefaultLabel(String defaultLabel) {
       this.defaultLabel = defaultLabel;
       fireModelChanged("defaultLabel", defaultLabel);
   }

   @Override
   public boolean isEnabled() {
       return enabled;
   }

   public void setEnabled(boolean enabled) {
       this.enabled = enabled;
       fireModelChanged("enabled", enabled);
   }
   
    public boolean isUseRange() {
       return useRange;
    }

    public void setUseRange(boolean useRange) {
       this.useRange = useRange;
       // The caches must be dropped because the kind of map and the meaning of keys both depend on
       // this flag.
       clearCachedMaps();
       fireModelChanged("useRange", useRange);
    }
   
    public boolean isUseElseFilter() {
       return useElseFilter;
    }
    
    public void setUseElseFilter(boolean useElseFilter) {
       this.useElseFilter = useElseFilter;
       fireModelChanged("useElseFilter", useElseFilter);
    }
    
    // Maps the numeric value of each theme key to its original string form
    private void fillNumbers() {
    	mapNumbers = new HashMap<Number, String>();
    	for (ThemeModel th : getThemes()) {
    		Object objNumber = th.getKey();
    		// Every key's string form must parse as a double, otherwise NumberFormatException.
    		// Keys "5" and "5.0" both become 5.0, and the later theme's string wins.
    		double keyNumber = Double.parseDouble(objNumber.toString());
    		mapNumbers.put(keyNumber, objNumber.toString());
    	}
    }
    
    /**
     * Returns the matching theme, or null when nothing matches. A null argument in non-range mode
     * throws NullPointerException on toString.
     */
    public ThemeModel getTheme4Object(Object obj) {
    	if (isUseRange()) {
            if (mapRange == null) {
            	mapRange = new Range.RangeTreeMap<>();
                for (ThemeModel th : getThemes()) {
               	    // Every key must be a Range in this mode, otherwise the cast fails while the
               	    // cache is being built.
               	    mapRange.put((Range)th.getKey(), th);
                }
            }
            return mapRange.get(obj);
    	} else {
            if(mapSingleValue == null) {
            	mapSingleValue = new HashMap<String, ThemeModel>();
                for (ThemeModel th : getThemes()) {
                	// When two themes share a key string, the later one replaces the earlier.
                	mapSingleValue.put(th.getKey().toString(), th);
                }
            }
        	// Example: theme key "5" is stored as 5.0 -> "5". An Integer 5 gives 5.0, which finds
        	// "5" and then the theme. The string "5.0" would miss, because strings are only
        	// trimmed.
        	if (obj instanceof Number) {
        		if (mapNumbers == null) {
        			fillNumbers();
        		}
        		String strKey = mapNumbers.get(((Number)obj).doubleValue());
        		if (strKey != null) {
        			return mapSingleValue.get(strKey);
        		} else {
        			return null;
        		}
        	} else
        		return mapSingleValue.get(obj.toString().trim());
    	}
    }

   /**
    * Unlike getTheme4Object, this map is keyed by the raw key objects. The cached map itself is
    * returned, and it is rebuilt only after a theme or useRange change.
    */
   public Map<Object, BasicStyleModel> getAttributeValueToBasicStyleMap() {
        if (this.mapStyle == null) {
            if (isUseRange()) {
                this.mapStyle = new Range.RangeTreeMap<>();
            } else {
                this.mapStyle = new HashMap<Object, BasicStyleModel>();
            }
            for (ThemeModel th : this.getThemes()) {
               this.mapStyle.put(th.getKey(), th.getStyle());
            }
        }
        return this.mapStyle;
    }

    /**
     * Built the same way as the style map, but holding labels.
     */
    public Map<Object, String> getAttributeValueToLabelMap() {
        if (this.mapLabel == null) {
            if (isUseRange()) {
                this.mapLabel = new Range.RangeTreeMap<>();
            } else {
                this.mapLabel = new HashMap<Object, String>();
            }
            for (ThemeModel th : this.getThemes()) {
               this.mapLabel.put(th.getKey(), th.getLabel());
            }
        }
        return mapLabel;
    }

   @Override
   public void cleanUp() {
       // Requires a default style. Cleanup is delegated to it and to each theme's style.
       getDefaultStyle().cleanUp();
       for (ThemeModel th : this.themes) {
           th.getStyle().cleanUp();
       }
   }

	/**
	 * One key/label/style entry. It has no setters, so its contents change only through the
	 * constructor or deserialization.
	 */
	@XStreamAlias("theme")
	public static final class ThemeModel extends JumpModel implements
			Serializable, Cloneable {

		private static final long serialVersionUID = 1L;
		private Object key;
		private String label;
		private BasicStyleModel style;

		public ThemeModel() {
		}

		public ThemeModel(Object _key, String _label, BasicStyleModel _style) {
			this.key = _key;
			this.label = _label;
			this.style = _style;
		}

        @Override
		public ThemeModel clone() {
			BasicStyleModel bsm = null;
			if (this.style != null) {
				try {
					bsm = this.style.clone();
				} catch (Throwable e) {
				}
			}
			return new ThemeModel(this.key, this.label, bsm);
		}

		public String getLabel() {
			return label;
		}

		public BasicStyleModel getStyle() {
			return style;
		}

		public Object getKey() {
			return key;
		}

        @Override
		public String toString() {
			// Example: label "High" with key 5 gives "Theme 'High' (5): " followed by the style's
			// toString.
			return String.format("Theme '%s' (%s): %s", getLabel(), getKey(),
					getStyle());
		}
	}
}
