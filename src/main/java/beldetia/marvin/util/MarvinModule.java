package beldetia.marvin.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates the viewer's modules by reflection, by their names relative to the
 * <code>beldetia.marvin</code> package.
 */
public class MarvinModule {

    /**
     * Creates a module with its no-argument constructor.
     * @param name class name after "beldetia.marvin.", e.g. "view.swing.MViewFrame"
     * @param panel the panel asking for it
     * @return the new instance
     */
    public static Object load(String name, Object panel) {
        // Empty types select the public no-argument constructor.
        return load(name, new Class[0], new Object[0], panel);
    }

    /**
     * Creates a module with the constructor of the given parameter types.
     * ExceptionInInitializerError and SecurityException pass through as they are;
     * other failures come as RuntimeException.
     * @param name class name after "beldetia.marvin."
     * @param types the constructor's parameter types
     * @param args the constructor's arguments
     * @param panel the panel asking for it
     * @return the new instance
     */
    public static Object load(String name, Class[] types, Object[] args, Object panel) {
        // panel is not used: the modules here need nothing from it at creation.
        try {
            // getConstructor finds public constructors only; the name is taken as relative to
            // beldetia.marvin.
            return Class.forName("beldetia.marvin." + name).getConstructor(types).newInstance(args);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is unwrapped, so callers see what it threw.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            // Checked exceptions from the constructor are wrapped, because this method declares
            // none.
            throw new RuntimeException("Cannot create module " + name, t);
        } catch (ReflectiveOperationException e) {
            // Covers a missing class, a missing constructor, an abstract class and access
            // failures.
            throw new RuntimeException("Cannot load module " + name, e);
        }
    }
}
