package de.garverex.riwajump.model.layerable;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *
 * Defines basisc attributes for Layers.
 */
public abstract class AbstractLayerableModel extends JumpModel implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Transient: these three links are not written by Java serialization and are null after
	 * reading until set again. getViewCategory then rebuilds its cache.
	 */
	private transient CategoryModel category;
	private transient LayerManagerModel layerManager;
	private transient ViewCategory viewCategory;
	private String key;
	private String name;
	private boolean visible=true;
	private boolean visibleInViewerTree=true;
	private boolean scaleDependentRenderingEnabled=false;
	private int intRenderPrio=0;
	private String description="";
	/**
	 * Kept as a private copy. The getters hand out read-only views, so every change goes through
	 * the methods below and fires an event.
	 */
	private List<SimpleStyleCollectionModel> lstStyleCollections = new ArrayList<SimpleStyleCollectionModel>();
	private boolean exportable=false;
	
	protected AbstractLayerableModel(){
		super();
	}
	
	protected AbstractLayerableModel(String aName){
		super();
		this.name=aName;
	}
	
	/**
	 * Built once and cached. Later changes to category, name, description or visibility do not
	 * update the returned object.
	 */
	public ViewCategory getViewCategory() {
		if (viewCategory == null) {
			CategoryModel cat = getCategory();
			// if null cat or cat without parentCat, not admitted, create new cat instead
			if (cat == null || cat.getParentCategory() == null) {
				// With no category, or a category at the top level, the view takes this layer's
				// own name, description and visibility.
				ViewCategory newViewCategory = new ViewCategory();
				newViewCategory.setLayersVisible(isVisible());
				newViewCategory.setViewName(getName());
				newViewCategory.setDescription(getDescription());
				viewCategory = newViewCategory;
			} else {
				viewCategory = getViewCategory(cat);
			}
		}
		return viewCategory;
	}

	/**
	 * Walks up to the category just below the root and builds the view from it. Example: for root
	 * > A > B with this layer in B, the view is named after A. Recursion depth grows with tree
	 * depth.
	 */
	private ViewCategory getViewCategory(CategoryModel cat) {
		CategoryModel parent = cat.getParentCategory();
		if (parent != null && parent.getParentCategory() != null) {
			return getViewCategory(parent);
		}
		
		ViewCategory newViewCategory = new ViewCategory();
		newViewCategory.setLayersVisible(cat.isVisible());
		newViewCategory.setViewName(cat.getName());
		newViewCategory.setDescription(cat.getDescription());
		
		return newViewCategory;
	}
	/**
	 * @return the category
	 */
	public CategoryModel getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(CategoryModel category) {
		this.category = category;
		fireModelChanged("category", category); //$NON-NLS-1$
	}

	/**
	 * @return the layerManager
	 */
	public LayerManagerModel getLayerManager() {
		return layerManager;
	}

	/**
	 * @param layerManager the layerManager to set
	 */
	public void setLayerManager(LayerManagerModel layerManager) {
		this.layerManager = layerManager;
		fireModelChanged("layerManager", layerManager); //$NON-NLS-1$
	}
	
	@Override
	public AbstractLayerableModel clone() throws CloneNotSupportedException{
		// super.clone copies fields shallowly. Only the style collections are deep-copied, so
		// category, layer manager and the cached view are shared with the original.
		AbstractLayerableModel clon=(AbstractLayerableModel)super.clone();
		List<SimpleStyleCollectionModel> cloneLstStyleCollections=new ArrayList<SimpleStyleCollectionModel>();
		for(SimpleStyleCollectionModel styleColMod:getLstStyleCollections()){
			cloneLstStyleCollections.add(styleColMod.clone());
		}
		// Going through the setter also fires a styleCollections event on the clone.
		clon.setLstStyleCollections(cloneLstStyleCollections);
		return clon;
	}
	
	/**
	 * Returns the model's naem.
	 * This method provides the JTree component of the Layer Manager with its node labels.
	 */
	@Override
	public String toString(){		
		return name==null ? "" : name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
		fireModelChanged("name", name); //$NON-NLS-1$
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		fireModelChanged("key", key); //$NON-NLS-1$
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		fireModelChanged("visible", visible); //$NON-NLS-1$
	}

	public boolean isVisibleInViewerTree() {
		return visibleInViewerTree;
	}

	public void setVisibleInViewerTree(boolean visibleInViewerTree) {
		this.visibleInViewerTree = visibleInViewerTree;
		fireModelChanged("visibleInViewerTree", visibleInViewerTree); //$NON-NLS-1$
	}
	
	/**
	 * @return the scaleDependentRenderingEnabled
	 */
	public boolean isScaleDependentRenderingEnabled() {
		return scaleDependentRenderingEnabled;
	}

	/**
	 * @param scaleDependentRenderingEnabled the scaleDependentRenderingEnabled to set
	 */
	public void setScaleDependentRenderingEnabled(boolean scaleDependentRenderingEnabled) {
		this.scaleDependentRenderingEnabled = scaleDependentRenderingEnabled;
		fireModelChanged("scaleDependentRenderingEnabled", scaleDependentRenderingEnabled); //$NON-NLS-1$
	}

	/**
	 * @return the intRenderPrio
	 */
	public int getIntRenderPrio() {
		return intRenderPrio;
	}

	/**
	 * @param intRenderPrio the intRenderPrio to set
	 */
	public void setIntRenderPrio(int intRenderPrio) {
		this.intRenderPrio = intRenderPrio;
		fireModelChanged("intRenderPrio", intRenderPrio); //$NON-NLS-1$
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
		fireModelChanged("description", description); //$NON-NLS-1$
	}

	/**
	 * @return the lstStyleCollections
	 */
	public List<SimpleStyleCollectionModel> getLstStyleCollections() {
		// Read-only view. Callers must use set, add, remove or clear so that listeners are
		// notified.
		return Collections.unmodifiableList(lstStyleCollections);
	}

	/**
	 * @param lstStyleCollections the lstStyleCollections to set
	 */
	public void setLstStyleCollections(List<SimpleStyleCollectionModel> lstStyleCollections) {
		// Copies the argument, so later changes to the caller's list have no effect here. A null
		// list throws NullPointerException.
		this.lstStyleCollections = new ArrayList<SimpleStyleCollectionModel>(lstStyleCollections);
		fireModelChanged("styleCollections", Collections.unmodifiableList(this.lstStyleCollections)); //$NON-NLS-1$
	}
	public void clearStyleCollections(){
		if (this.lstStyleCollections != null) {
			this.lstStyleCollections.clear();
			// Fires even if the list was already empty.
			fireModelChanged("styleCollections_clear", null); //$NON-NLS-1$
		}
	}
	public boolean addStyleCollection(SimpleStyleCollectionModel styleCollection) {
		if(lstStyleCollections==null){
			lstStyleCollections =new ArrayList<SimpleStyleCollectionModel>();
		}
		// Duplicates and null are accepted. List order decides which entry the lookups below
		// return first.
		boolean succAdd = this.lstStyleCollections.add(styleCollection);
		if (succAdd) {
			fireModelChanged("styleCollections_add", styleCollection); //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	public boolean removeStyleCollection(SimpleStyleCollectionModel styleCollection) {
		boolean succRem;
		if (lstStyleCollections != null) {
			// Removes only the first element equal to the argument. No event fires when nothing
			// was removed.
			succRem = lstStyleCollections.remove(styleCollection);
			if (succRem) {
				fireModelChanged("styleCollections_remove", styleCollection); //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first entry flagged default in list order, or null if none is.
	 */
	public SimpleStyleCollectionModel getDefaultStyleCollection(){
		for(SimpleStyleCollectionModel currStyleCollection:lstStyleCollections){
			if(currStyleCollection.isBolDefault()){
				return currStyleCollection;
			}
		}
		return null;
	}
	/**
	 * Deep copies in list order. The caller owns the result, and changes to it do not reach this
	 * layer.
	 */
	public Collection<SimpleStyleCollectionModel> cloneStyleCollections() throws CloneNotSupportedException{
		Collection<SimpleStyleCollectionModel> lstStyleCollectionClone=new ArrayList<SimpleStyleCollectionModel>();
		for(SimpleStyleCollectionModel currStyleCollection:lstStyleCollections){
			lstStyleCollectionClone.add(currStyleCollection.clone());
		}
		return lstStyleCollectionClone;
	}
	
	
	/**
	 * returns the styleCollection that matches to the scale
	 * only if ScaleDepependantRenderEnabled true
	 * if ScaleDepependantRender false return Default StyleCollection
	 * 
	 * if no valid-styleCollectionfound to scale, return null
	 * 
	 * @param dblScale for which styleCollection is searched
	 * @return valid styleCollection for dblScale (minScale exclusive, maxScale inclusive), if no valid styleCollection found to dblScale return null
	 */
	public SimpleStyleCollectionModel getStyleCollectionByScale(double dblScale) {		
		//leave immidiatly if lstStyleCollections == null
		if(lstStyleCollections==null || lstStyleCollections.isEmpty()){
			return null;
		}else if(!isScaleDependentRenderingEnabled()){
			//giv Default StyleCollection if ScaleDependand render disabled
			for (SimpleStyleCollectionModel validStyleCollection : lstStyleCollections) {
				// With scale-dependent rendering off, the scale is ignored. Returns null if no
				// entry is flagged default.
				if(validStyleCollection.isBolDefault()){
					return validStyleCollection;
				}
			}
		}else{
			//search matchend styleCollection
			for (SimpleStyleCollectionModel validStyleCollection : lstStyleCollections) {
				if(validStyleCollection.isBolDefault()) continue; // skip Default collection on ScaleDependent rendering
				// The scale is rounded to the nearest whole number before comparing against the
				// range, with min exclusive and max inclusive.
				long lngScale=Math.round(dblScale);
				// Example with min 500 and max 1000: 500.4 rounds to 500 and misses, 500.5 rounds
				// to 501 and matches, 1000.4 rounds to 1000 and matches. With overlapping ranges
				// the first entry in list order wins.
				if(lngScale > validStyleCollection.getMinScale() && lngScale<=validStyleCollection.getMaxScale()){
					return validStyleCollection;
				}
			}
		}
		// Also reached when scale-dependent rendering finds no matching range. The default
		// collection is not used as a fallback.
		return null;
	}

	/**
	 * @return the exportable
	 */
	public boolean isExportable() {
		return exportable;
	}

	/**
	 * @param exportable the exportable to set
	 */
	public void setExportable(boolean exportable) {
		this.exportable = exportable;
		fireModelChanged("exportable", exportable); //$NON-NLS-1$
	}

}
