/*
 * Runs ViewApplet in a plain window without a browser. main loads applet parameters from the
 * properties file named by the first argument, takes that file's folder as document and code base,
 * and builds a proxy AppletContext that only prints showDocument calls. On the event thread it
 * then sets the stub, calls init, packs a frame around the applet and calls start, in that order.
 */
import beldetia.marvin.view.swing.ViewApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Does a browser's part for ViewApplet: the parameters come from a .properties file, the
 * document base is that file's folder, and showDocument prints the URL and the target.
 * Run: java -cp target/viewer.jar examples/AppletHost.java examples/grid.properties
 */
public class AppletHost {

    public static void main(String[] args) throws Exception {
        // Made absolute so getParentFile below is not null for a bare name such as
        // "grid.properties".
        final File file = new File(args[0]).getAbsoluteFile();
        final Properties params = new Properties();
        Reader in = new FileReader(file);
        params.load(in);
        in.close();
        // toURI ends the URL of an existing folder with a slash, so relative URLs resolve inside
        // it.
        final URL base = file.getParentFile().toURI().toURL();
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(
                AppletHost.class.getClassLoader(), new Class[] { AppletContext.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] a) {
                        if (method.getName().equals("showDocument")) {
                            // showDocument(URL) gives one argument; showDocument(URL, target)
                            // gives two.
                            System.out.println("showDocument " + a[0] + (a.length > 1 ? " " + a[1] : ""));
                        }
                        // Every other context method returns null.
                        return null;
                    }
                });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ViewApplet applet = new ViewApplet();
                // Set before init, which can read parameters only through this stub.
                applet.setStub(new AppletStub() {
                    public boolean isActive() { return true; }
                    public URL getDocumentBase() { return base; }
                    public URL getCodeBase() { return base; }
                    public String getParameter(String name) { return params.getProperty(name); }
                    public AppletContext getAppletContext() { return context; }
                    // Ignored: the window size comes from pack below.
                    public void appletResize(int width, int height) { }
                });
                applet.init();
                JFrame frame = new JFrame(file.getName());
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(applet);
                frame.pack();
                frame.setVisible(true);
                applet.start();
            }
        });
    }
}
