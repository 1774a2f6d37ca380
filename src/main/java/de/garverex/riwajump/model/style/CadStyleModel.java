/*
 * Adds layer bookkeeping to the shared CAD style: a map from layer name to layer id, a map of the
 * layers chosen as visible, and switches for filtering and for loading all layers. addMapLayerVisi
 * accepts only layers the id map knows, and removing a layer from the id map removes it from the
 * visible map first. The getters return read-only views, and each change is reported through
 * fireModelChanged together with a read-only view of the map.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@XStreamAlias("CadStyle")
public class CadStyleModel extends AbstractCadStyleModel
{
	private static final long	serialVersionUID	= 1L;

	private Map<String, Integer> mapLayerVisi = new HashMap<>();
	/**
	 * LinkedHashMap keeps the layers in the order they were added.
	 */
	private Map<String, Integer> mapLayerID = new LinkedHashMap<>(); 

	private boolean useFiltering = false;
	private boolean loadAllLayers = false;

	/**
	 * Copy: the clone gets its own copies of both layer maps.
	 */
	@Override
	public CadStyleModel clone() throws CloneNotSupportedException
	{
		CadStyleModel copy = (CadStyleModel) super.clone();
		copy.mapLayerVisi = new HashMap<>(mapLayerVisi);
		copy.mapLayerID = new LinkedHashMap<>(mapLayerID);
		return copy;
	}

	public Map<String, Integer> getMapLayerVisi()
	{
		// The view is live: later additions and removals show through it, but callers cannot write
		// to it.
		return Collections.unmodifiableMap(mapLayerVisi);
	}
	public void setMapLayerVisi(Map<String, Integer> mapLayerVisi)
	{
		// Copies the argument, so later changes to the caller's map have no effect here; a null
		// map throws NullPointerException from the HashMap constructor. Its keys are not checked
		// against mapLayerID.
		this.mapLayerVisi = new HashMap<>(mapLayerVisi);
		fireModelChanged("mapLayerVisi", Collections.unmodifiableMap(this.mapLayerVisi));
	}
	public void addMapLayerVisi(String layerName)
	{
	  // Example: with mapLayerID {"A"=3}, adding "A" puts "A"=3 into the visible map; adding an
	  // unknown "B", or "A" a second time, changes nothing and fires no event.
	  if(!mapLayerVisi.containsKey(layerName) && mapLayerID.containsKey(layerName))
		{
	    mapLayerVisi.put(layerName, mapLayerID.get(layerName));
			fireModelChanged("mapLayerVisi_add", Collections.unmodifiableMap(mapLayerVisi));
		}
	}
	public void removeMapLayerVisi(String layerName)
	{
		if(mapLayerVisi.containsKey(layerName))
		{
		  mapLayerVisi.remove(layerName);
			fireModelChanged("mapLayerVisi_remove", Collections.unmodifiableMap(mapLayerVisi));			
		}
	}

	public Map<String, Integer> getMapLayerID()
	{
		return Collections.unmodifiableMap(mapLayerID);
	}
	public void setMapLayerID(Map<String, Integer> mapLayerID)
	{
		this.mapLayerID = new LinkedHashMap<>(mapLayerID);
		fireModelChanged("mapLayerID", Collections.unmodifiableMap(this.mapLayerID));
	}
	public void addMapLayerID(String layerName, Integer layerId)
	{
		// An existing name keeps its old id, and no event fires in that case.
		if(!mapLayerID.containsKey(layerName))
		{
		  mapLayerID.put(layerName, layerId);
			fireModelChanged("mapLayerID_add", Collections.unmodifiableMap(mapLayerID));
		}
	}
	public void removeMapLayerID(String layerName)
	{
		if(mapLayerID.containsKey(layerName))
		{
			// Removes the visible entry first, so no layer is left visible without an id.
			removeMapLayerVisi(layerName);
		  mapLayerID.remove(layerName);
			fireModelChanged("mapLayerID_remove", Collections.unmodifiableMap(mapLayerID));			
		}
	}
    
	public boolean isUseFiltering()
	{
		return useFiltering;
	}
	public void setUseFiltering(boolean useFiltering)
	{
		this.useFiltering = useFiltering;
		fireModelChanged("useFiltering", useFiltering);
	}
	
	public boolean isLoadAllLayers()
	{
		return loadAllLayers;
	}
	public void setLoadAllLayers(boolean loadAllLayers)
	{
		this.loadAllLayers = loadAllLayers;
		fireModelChanged("loadAllLayers", loadAllLayers);
	}
	
}
