package beldetia.marvin.util;

/**
 * Facts about the environment the viewer runs in.
 */
public class Environment {

    /** True when the viewer runs as an applet; set by the applet start. */
    public static boolean APPLET;

    /** True on macOS. */
    public static final boolean MACOS = System.getProperty("os.name", "").startsWith("Mac");
}
