/*
 * Static-only lookup that passes the name to ClassLoaderHelper.loadClass and lets
 * ClassNotFoundException propagate.
 */
package fa;

import sensors.ClassLoaderHelper;

/**
 * Finds a class by name.
 */
public final class ClassFinder {
    private ClassFinder() {
    }

    public static Class<?> find(String name) throws ClassNotFoundException {
        return ClassLoaderHelper.loadClass(name);
    }
}
