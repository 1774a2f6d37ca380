package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 *
 * Wurzel des XML-Baums und zugleich Speicherort für zweckentfremdete Settings,<br>
 * um Plugins ein Speichern von Daten zu ermöglichen
 *
 */
@XStreamAlias("project")
public class TaskModel extends JumpModel implements Serializable {
    
    /** Erforderlich bei serializable-Klassen */
    private static final long serialVersionUID = 1L;

    /** Version des Programms, in der das aktuelle Projekt zuletzt gespeichert wurde */
    private String version;
    /** Aktuelle Java-Version*/
    private String javaversion = System.getProperty("java.version");
    /** Version des XML-Projektfiles */
    private int prjversion = PROJECT_VERSION;
    public static final int PROJECT_VERSION = 14;

    /** Plugin-Daten in Form von Key-Value-Paaren */
    private Blackboard bb;
    /** Layermanager */
    private LayerManagerModel layerManager;

    public TaskModel(){
        // Always created here, so getBlackboard never returns null on a newly constructed task,
        // and plugins can store values without checking first.
        bb = new Blackboard();
    }

    public String getVersion() {
        return version;
    }
    
    /**
     * Every setter stores the value before firing fireModelChanged, so listeners reading the
     * getter already see the new value.
     */
    public void setVersion(String aVersion) {
        version = aVersion;
        fireModelChanged("version", aVersion);
    }

    /**
     * Standardwert: System.getProperty("java.version")
     */
    public String getJavaversion() {
        return javaversion;
    }
    
    public void setJavaversion(String aJavaversion) {
        javaversion = aJavaversion;
        fireModelChanged("javaversion", aJavaversion);
    }
    
    /**
     * Standardwert: 14 (PROJECT_VERSION)
     */
    public int getPrjversion() {
        return prjversion;
    }
    
    public void setPrjversion(int aPrjversion) {
        prjversion = aPrjversion;
        fireModelChanged("prjversion", aPrjversion);
    }
    
    public Blackboard getBlackboard() {
        return bb;
    }
    
    public LayerManagerModel getLayerManager() {
        return layerManager;
    }
    
    /**
     * Null is accepted and forwarded to listeners unchanged; getLayerManager returns null until
     * this is called.
     */
    public void setLayerManager(LayerManagerModel aLayerManager) {
        layerManager = aLayerManager;
        fireModelChanged("layerManager", aLayerManager);
    }
}
