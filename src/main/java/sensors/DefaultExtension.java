/*
 * Declares an Extension implementation that adds no members of its own.
 */
package sensors;

final class DefaultExtension implements Extension {

}
