// Stand-in of the host platform: the registry of types by class name.
package kd.bos.dataentity;

public class TypesContainer {

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No type " + className, e);
        }
    }
}
