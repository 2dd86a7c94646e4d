package sensors;

/**
 *
 * Binding for {@link Components.Handler}.
 *
 *
 */
final class HandlerBinding implements Bindings.Binding<Components.Handler.Spec> {

}
