package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.Blackboard;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;

/**
 *
 * Defines basisc attributes for Layers.
 */
@XStreamAlias("layer")
public class LayerModel extends AbstractLayerableModel{

	/**
	 * XStream reads and writes this class as the element layer. The subclasses CadLayerModel,
	 * DimLayerModel, LabelLayerModel and RedlineLayerModel use their own element names.
	 */
	private static final long serialVersionUID = 1L;
	private boolean drawingLast=false;
	private boolean editable=false;
	private boolean selectable=true;
	private boolean bolRender2SaveMemory=false;
	private boolean bolCacheAll=false;
	private boolean bolCacheMinEnv=false;
	private double dblCacheEnvSize=0;
	/**
	 * Each layer starts with its own metadata object rather than null.
	 */
	private FeaturestoreMetadataModel fmd=new FeaturestoreMetadataModel();
	
	/**
	 * Final with no setter, so it is never replaced. The inherited clone() deep-copies only the
	 * style collections and does not make a new blackboard.
	 */
	private final Blackboard blackboard = new Blackboard();
	
	private String labelLayerKey = null;
	
	public LayerModel(){
		super();
	}
	public LayerModel(String aName){
		super(aName);
	}
	public boolean isDrawingLast() {
		return drawingLast;
	}


	public void setDrawingLast(boolean drawingLast) {
		this.drawingLast = drawingLast;
		// The first argument is the property key sent with the event. Renaming it changes what
		// listeners receive.
		fireModelChanged("drawingLast", drawingLast); //$NON-NLS-1$
	}


	public boolean isEditable() {
		return editable;
	}


	public void setEditable(boolean editable) {
		this.editable = editable;
		fireModelChanged("editable",editable); //$NON-NLS-1$
	}
	
	/**
	 * @return the selectable
	 */
	public boolean isSelectable() {
		return selectable;
	}
	/**
	 * @param selectable the selectable to set
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		fireModelChanged("selectable",selectable); //$NON-NLS-1$
	}
	
	/**
	 * @return the bolRender2SaveMemory
	 */
	public boolean isBolRender2SaveMemory() {
		return bolRender2SaveMemory;
	}
	/**
	 * @param bolRender2SaveMemory the bolRender2SaveMemory to set
	 */
	public void setBolRender2SaveMemory(boolean bolRender2SaveMemory) {
		this.bolRender2SaveMemory = bolRender2SaveMemory;
		fireModelChanged("bolRender2SaveMemory",bolRender2SaveMemory); //$NON-NLS-1$
	}
	/**
	 * @return the bolCacheAll
	 */
	public boolean isBolCacheAll() {
		return bolCacheAll;
	}
	/**
	 * @param bolCacheAll the bolCacheAll to set
	 */
	public void setBolCacheAll(boolean bolCacheAll) {
		this.bolCacheAll = bolCacheAll;
		fireModelChanged("bolCacheAll",bolCacheAll); //$NON-NLS-1$
	}
	/**
	 * @return the bolCacheMinEnv
	 */
	public boolean isBolCacheMinEnv() {
		return bolCacheMinEnv;
	}
	/**
	 * @param bolCacheMinEnv the bolCacheMinEnv to set
	 */
	public void setBolCacheMinEnv(boolean bolCacheMinEnv) {
		this.bolCacheMinEnv = bolCacheMinEnv;
		fireModelChanged("bolCacheMinEnv",bolCacheMinEnv); //$NON-NLS-1$
	}
	/**
	 * @return the dblCacheEnvSize
	 */
	public double getDblCacheEnvSize() {
		return dblCacheEnvSize;
	}
	/**
	 * @param dblCacheEnvSize the dblCacheEnvSize to set
	 */
	public void setDblCacheEnvSize(double dblCacheEnvSize) {
		this.dblCacheEnvSize = dblCacheEnvSize;
		fireModelChanged("dblCacheEnvSize",dblCacheEnvSize); //$NON-NLS-1$
	}
	/**
	 * @return the fmd
	 */
	public FeaturestoreMetadataModel getFmd() {
		return fmd;
	}
	/**
	 * @param fmd the fmd to set
	 */
	public void setFmd(FeaturestoreMetadataModel fmd) {
		this.fmd = fmd;
		fireModelChanged("fmd", fmd); //$NON-NLS-1$
	}
	/**
	 * @return the blackboard
	 */
	public Blackboard getBlackboard() {
		return blackboard;
	}
	
	/**
	 * @return the labelLayerKey
	 */
	public String getLabelLayerKey() {
		return labelLayerKey;
	}
	/**
	 * @param labelLayerKey the labelLayerKey to set
	 */
	public void setLabelLayerKey(String labelLayerKey) {
		this.labelLayerKey = labelLayerKey;
		fireModelChanged("labelLayerKey", labelLayerKey); //$NON-NLS-1$
	}
	
}
