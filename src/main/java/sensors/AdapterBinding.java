package sensors;

/**
 *
 * Binding for {@link Components.Adapter}.
 *
 *
 */
final class AdapterBinding implements Bindings.Binding<Components.Adapter.Spec> {

}
