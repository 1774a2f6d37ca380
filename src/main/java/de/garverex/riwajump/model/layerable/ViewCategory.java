/*
 * Carries the display data of one view group (visibility flag, name and description), with setters
 * that fire model-change events. Equality and hash depend on viewName alone. As a result,
 * separately built instances with the same name, such as those
 * AbstractLayerableModel.getViewCategory creates per layer, count as one group.
 */
package de.garverex.riwajump.model.layerable;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 *
 * Defines the children of a View Category
 */
public class ViewCategory extends JumpModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean layersVisible;
	private String viewName;
	private String description;

    public ViewCategory() {
    	super();
    }

    public boolean isLayersVisible() {
        return layersVisible;
    }

    public void setLayersVisible(boolean layersVisible) {
        this.layersVisible = layersVisible;
        fireModelChanged("layersVisible", layersVisible); //$NON-NLS-1$
    }


    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
        fireModelChanged("viewName", viewName); //$NON-NLS-1$
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        fireModelChanged("description", description); //$NON-NLS-1$
    }

    /**
     * the equals are based at the viewName
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
          return false;
        }
        if (!(obj instanceof ViewCategory)) {
          return false;
        }
        if (this == obj) {
          return true;
        }
        // A null name equals only another null name; otherwise String.equals decides, so
        // visibility and description never affect equality.
        if (this.getViewName() == null) {
          return ((ViewCategory) obj).getViewName() == null;
        }
        return this.getViewName().equals(((ViewCategory) obj).getViewName());
      }

    @Override
    public int hashCode() {
        int hash = 5;
        // For a null name the result is 23 * 5 = 115; otherwise it is 115 plus the name's hash,
        // wrapping on int overflow, which keeps it consistent with equals.
        hash = 23 * hash + (this.viewName != null ? this.viewName.hashCode() : 0);
        return hash;
    }

}
