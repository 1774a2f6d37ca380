/*
 * Holds one node of the layer tree: a named, describable, visibility-flagged category that owns an
 * ordered list of layerables and an ordered list of subcategories. Each setter and list mutator
 * stores its change and then calls fireModelChanged with a property name, so JumpModel listeners
 * hear about every edit. The parent link and the layer manager are transient; after
 * deserialization they are null until set again, and calling setLayerManager on the root pushes
 * one manager down the whole tree.
 */
package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.LayerManagerModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@XStreamAlias("cat")
public class CategoryModel extends JumpModel implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * AbstractLayerableModel.getViewCategory climbs this chain and treats a category with no
	 * parent as the top, so leaving it unset changes how layers are grouped into views.
	 */
	private transient CategoryModel parentCategory;
	private transient LayerManagerModel layerManager;
	private String name;
	private String description;
	private List<AbstractLayerableModel> layerables = new ArrayList<AbstractLayerableModel>();
	private List<CategoryModel> subcategories = new ArrayList<CategoryModel>();
	private boolean visible=true;
	/**
	 * @return the parentCategory
	 */
	public CategoryModel getParentCategory() {
		return parentCategory;
	}
	/**
	 * @param parentCat the parentCategory to set
	 */
	public void setParentCategory(CategoryModel parentCat) {
		this.parentCategory = parentCat;
		fireModelChanged("parentCategory",parentCat); //$NON-NLS-1$
	}

	/**
	 * @param layerManager the layerManager to set
	 */
	public void setLayerManager(LayerManagerModel layerManager) {
		// Recurses depth-first, so one call on the root reaches every node below it. Each
		// subcategory and layerable receives the manager and fires its own event before this
		// category fires.
		this.layerManager = layerManager;
		// set layerManager in all childs
		List<CategoryModel> lstCat = this.getSubcategories();
		Iterator<CategoryModel> i = lstCat.iterator(); 
		while(i.hasNext()) {
			CategoryModel tmpcat = i.next(); 
			tmpcat.setLayerManager(layerManager);
		}
		List<AbstractLayerableModel> lstLayers = this.getLayerables();
		Iterator<AbstractLayerableModel> j = lstLayers.iterator();
		while(j.hasNext()){
			AbstractLayerableModel tmplyr = j.next();
			tmplyr.setLayerManager(layerManager);
		}
		fireModelChanged("layerManager",layerManager); //$NON-NLS-1$
	}
	public LayerManagerModel getLayerManager() {
		return layerManager;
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
		fireModelChanged("name",name); //$NON-NLS-1$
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
		fireModelChanged("description",description); //$NON-NLS-1$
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
	
	/**
	 * @return the layerables
	 */
	public List<AbstractLayerableModel> getLayerables() {
		// This is a read-only live view: later adds and removes show through it, but calling add
		// or remove on it throws UnsupportedOperationException.
		return Collections.unmodifiableList(layerables);
	}
	/**
	 * @param layerables the layerables to set
	 */
	public void setLayerables(List<AbstractLayerableModel> layerables) {
		// Copies the given list, so later changes to the caller's list do not reach this category.
		// A null argument throws NullPointerException.
		this.layerables = new ArrayList<AbstractLayerableModel>(layerables);
		fireModelChanged("layerables", Collections.unmodifiableList(this.layerables)); //$NON-NLS-1$
	}
	public void addLayerable(int index, AbstractLayerableModel layerModel) {
		// The index must lie between 0 and the current size inclusive; otherwise
		// IndexOutOfBoundsException is thrown and no event fires. Neither add sets the layerable's
		// category.
		this.layerables.add(index, layerModel);
		fireModelChanged("layerables_add",layerModel); //$NON-NLS-1$
	}
	public void addLayerable(AbstractLayerableModel layerModel) {
		this.layerables.add(layerModel);
		fireModelChanged("layerables_add",layerModel); //$NON-NLS-1$
	}
	public boolean removeLayerable(AbstractLayerableModel layerModel) {
		// Removes the first element equal to layerModel. The event fires only when something was
		// removed, so removing an absent layer is silent.
		boolean succRem = this.layerables.remove(layerModel);
		if (succRem) {
			fireModelChanged("layerables_remove",layerModel);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the subcategories
	 */
	public List<CategoryModel> getSubcategories() {
		return Collections.unmodifiableList(subcategories);
	}
	
	/**
	 * @param subcategories the subcategories to set
	 */
	public void setSubcategories(List<CategoryModel> subcategories) {
		this.subcategories = new ArrayList<CategoryModel>(subcategories);
		fireModelChanged("subcategories", Collections.unmodifiableList(this.subcategories)); //$NON-NLS-1$
	}
	
	public void addSubcategory(int index, CategoryModel categoryModel) {
		// Leaves the child's parentCategory and layer manager as they were.
		this.subcategories.add(index, categoryModel);
		fireModelChanged("subcategories_add", categoryModel); //$NON-NLS-1$
	}
	
	public void addSubcategory(CategoryModel categoryModel) {
		this.subcategories.add(categoryModel);
		fireModelChanged("subcategories_add", categoryModel); //$NON-NLS-1$
	}
	
	public boolean removeSubcategory(CategoryModel categoryModel) {
		boolean succRem = subcategories.remove(categoryModel);
		if (succRem) {
			fireModelChanged("subcategories_remove", categoryModel); //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}
}
