package sensors;

/**
 * Holds the Binding type.
 */
interface Bindings {
    /**
     * Binds a component spec of type T; it declares no members.
     */
    interface Binding<T> {
    }
}
