package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.layerable.CategoryModel;

import java.io.Serializable;

/**
 * Model of a layer manager containing all layers of the project
 * 
 * 
 */
@XStreamAlias("layerManager")
public class LayerManagerModel extends JumpModel implements Serializable {

    /**
     * Changing this value breaks Java deserialization of earlier instances.
     */
    private static final long serialVersionUID = 1L;
    private CategoryModel rootcat;

    /**
     * Not saved in the xml
     */
    private transient TaskModel task;

    /**
     * Final and without a setter. A clone shares this same instance with the original, because
     * cloning is shallow.
     */
    private final Blackboard blackboard = new Blackboard();

    /**
     * Getter for task
     */
    public TaskModel getTask() {
        return task;
    }

    /**
     * Setter for task
     */
    public void setTask(TaskModel task) {
        // After loading, the task is null until this is called again.
        this.task = task;
        fireModelChanged("task", task);
    }

    /**
     * Getter for rootcat
     */
    public CategoryModel getRootcat() {
        return rootcat;
    }

    /**
     * Setter of rootcat
     */
    public void setRootcat(CategoryModel rootcat) {
        this.rootcat = rootcat;
        fireModelChanged("rootcat", rootcat);
    }

    /**
     * @return the blackboard
     */
    public Blackboard getBlackboard() {
        return blackboard;
    }
}
