package sensors;

import android.content.Context;

/**
 * Base class for components that hold an application {@link Context}, wrapped
 * under the component's name.
 */
public abstract class ContextComponent {

    /**
     * Flag to know if the component has been initialized or not.
     */
    private boolean initialized;

    /**
     * The Android's context to be used.
     */
    private Context context;

    /**
     * Initialize the component once and then call onInitialized.
     *
     */
    protected final synchronized void initialize(Context context) {
        // Later calls return at once, even with a different or null context.
        if (initialized){
            return ;
        }

        // Checked only on the first call, since later calls have already returned.
        if(context == null){
            throw new IllegalArgumentException("context cannot be null.");
        }
        // Wrapping the application context keeps the caller's own context from being held; the
        // name is the lower-cased simple class name.
        this.context = new ComponentContext(context.getApplicationContext(), this.getComponentName());
        // Set before onInitialized, so a nested initialize call from the callback returns instead
        // of running twice.
        this.initialized = true;
        onInitialized();
    }


    /**
     * The backed context of the component.
     *
     * @return The context of the component.
     */
    public final Context getContext() {
        // Null until initialize has run; this read is not synchronized.
        return context;
    }

    /**
     * Callback called when the component is initialized.
     */
    protected abstract void onInitialized();

    /**
     * Tells if the component has been initialized or not. If not, the context is null.
     *
     * @return If the component has been initialized or not.
     */
    public final synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * The name of this component. It is the lower case of the simple class name.
     *
     * @return A string name that describes the component.
     */
    public final String getComponentName() {
        // Lower-casing uses the default locale; an anonymous subclass yields an empty name.
        return this.getClass().getSimpleName().toLowerCase();
    }

}
