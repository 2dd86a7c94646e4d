/*
 * A context wrapper that also carries the name of the component using it.
 */
package sensors;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A context wrapped under the name of the component that holds it.
 */
public class ComponentContext extends ContextWrapper {
    /**
     * Set at construction and never changed.
     */
    private final String componentName;

    public ComponentContext(Context base, String componentName) {
        super(base);
        this.componentName = componentName;
    }
}
