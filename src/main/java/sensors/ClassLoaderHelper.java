/*
 * Looks up a class by its fully qualified name.
 */
package sensors;

/**
 * Loads a class by name.
 */
public final class ClassLoaderHelper {
    private ClassLoaderHelper() {
    }

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        // Class.forName initialises the class and throws ClassNotFoundException when no class has
        // that name.
        return Class.forName(name);
    }

    public static Class<?> findClass(String name) throws ClassNotFoundException {
        return loadClass(name);
    }
}
