/*
 * Maps model classes to factories that build a JumpModelIntelligence for a model and a context
 * object; registerFactory must run for a class before createModelIntelligence can serve it, and
 * registering the same class again replaces the earlier factory.
 */
package de.garverex.riwajump.model.intelligence;

import de.garverex.riwajump.model.JumpModel;

import java.util.HashMap;
import java.util.Map;

public abstract class IntelligenceFactory {

    private static final Map<Class<?>, IntelligenceFactory> factories =
        new HashMap<Class<?>, IntelligenceFactory>();

    public static void registerFactory(Class<?> modelClass,
                                       IntelligenceFactory factory) {
        factories.put(modelClass, factory);
    }

    public static JumpModelIntelligence createModelIntelligence(
        JumpModel model, Object contextObject) {

        // The lookup uses the exact runtime class, so a subclass of a registered class finds no
        // factory and gets null.
        IntelligenceFactory factory = factories.get(model.getClass());

        if (factory == null) {
            return null;
        }

        return factory.createIntelligence(model, contextObject);
    }

    protected abstract JumpModelIntelligence createIntelligence(
        JumpModel model, Object contextObject);

}
