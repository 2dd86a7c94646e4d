package sensors;

/**
 * Marks an extension type; it declares no members.
 */
interface Extension {
}
