package de.garverex.riwajump.model.intelligence;

import de.garverex.riwajump.model.event.JumpModelEvent;

/**
 * Behaviour attached to a model by an IntelligenceFactory; the model reports its changes to it.
 */
public interface JumpModelIntelligence {

    /**
     * The model calls this for every property change it reports.
     */
    void fireJumpModelChanged(JumpModelEvent event);

}
