/*
 * Groups the Spec marker types of the two component kinds.
 */
package sensors;

/**
 * The component kinds, each with its Spec type.
 */
interface Components {
    interface Adapter {
        interface Spec {
        }
    }

    interface Handler {
        interface Spec {
        }
    }
}
