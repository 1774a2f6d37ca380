package de.garverex.riwajump.model;

import de.garverex.riwajump.model.event.JumpModelEvent;
import de.garverex.riwajump.model.intelligence.IntelligenceFactory;
import de.garverex.riwajump.model.intelligence.JumpModelIntelligence;

/**
 * The intelligence is created lazily and is transient, so a deserialized model starts without one
 * and fires no events.
 */
public abstract class JumpModel implements Cloneable {

    private transient JumpModelIntelligence intelligence = null;

    @Override
    public JumpModel clone() throws CloneNotSupportedException {
        final JumpModel clonedModel = (JumpModel) super.clone();
        // Dropping the intelligence stops the clone from firing events through the original's
        // intelligence.
        clonedModel.intelligence = null;
        return clonedModel;
    }

    /**
     * Convenience method to clone the model as if the {@link CloneNotSupportedException}
     * wouldn't occur. Throws a {@link RuntimeException} if an exception occurs.
     * 
     * @return a clone of the model
     */
    public JumpModel cloneModel() {
        try {
            return clone();
        } catch (CloneNotSupportedException cne) {
            // JumpModel implements Cloneable, so this is reached only if a subclass override
            // throws.
            throw new RuntimeException("Cloning is not supported. Should never reach here", cne);
        }
    }

    /**
     * Fires a {@link JumpModelEvent} through the model intelligence. If no intelligence
     * is set this method does nothing.
     * 
     * @param propertyName
     * @param propertyValue
     */
    protected void fireModelChanged(final String propertyName, final Object propertyValue) {
        if (intelligence != null) {
            final JumpModelEvent event = new JumpModelEvent(this, propertyName, propertyValue);
            intelligence.fireJumpModelChanged(event);
        }
    }

    /**
     * contextObject is used only on first creation. Later calls return the existing intelligence
     * and ignore it.
     */
    public JumpModelIntelligence createAndGetIntelligence(Object contextObject) {
        if (intelligence == null) {
            intelligence = IntelligenceFactory.createModelIntelligence(this, contextObject);
        }
        return intelligence;
    }

    /**
     * Calling this first creates the intelligence with a null context, which later
     * createAndGetIntelligence calls keep.
     */
    public JumpModelIntelligence getIntelligence() {
        if (intelligence == null) {
            intelligence = IntelligenceFactory.createModelIntelligence(this, null);
        }
        return intelligence;
    }

    /**
     * Passing null makes the next getter create a fresh intelligence.
     */
    public void setIntelligence(final JumpModelIntelligence modelIntelligence) {
        intelligence = modelIntelligence;
    }

}
