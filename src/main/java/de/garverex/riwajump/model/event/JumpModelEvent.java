package de.garverex.riwajump.model.event;

import de.garverex.riwajump.model.JumpModel;

import java.util.EventObject;

/**
 * Change of one property of a JumpModel, fired through its intelligence.
 */
public class JumpModelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final Object propertyValue;

    /**
     * The model is the event source. EventObject throws IllegalArgumentException for a null
     * source.
     */
    public JumpModelEvent(JumpModel source, String propertyName, Object propertyValue) {
        super(source);
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }
}
