/*
 * Runs ViewApplet in a JFrame with a stub host whose parameters come from
 * examples/grid.properties, clicks the first two header buttons of its GridBagView and checks
 * which pages and target frames the applet asked the host to show. The AppletContext is a dynamic
 * proxy that appends each two-argument showDocument call, as "url target", to a shared Vector the
 * assertions read afterwards. Applet creation, init and the clicks all run on the event thread
 * through invokeAndWait, and the clicks wait until the view has finished updating.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.marvin.util.Environment;
import beldetia.marvin.view.swing.modules.GridBagView;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tests ViewApplet under a small host that records the pages the applet asks it to show. */
class ViewAppletTest {

    private JFrame frame;
    private ViewApplet applet;

    @AfterEach
    void dispose() throws Exception {
        // Puts the shared static flag back to false after each test, so later tests start from
        // that value.
        Environment.APPLET = false;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The frame is still null when setup failed before creating it.
                if (frame != null) {
                    frame.dispose();
                }
            }
        });
    }

    @Test
    void headerButtonsShowTheirPagesInTheirFrame() throws Exception {
        final Properties params = new Properties();
        FileReader in = new FileReader("examples/grid.properties");
        params.load(in);
        in.close();
        // The examples directory as a file URL serves as both document and code base, which is why
        // every expected entry starts with base.
        final URL base = new File("examples").getAbsoluteFile().toURI().toURL();
        final Vector shown = new Vector();
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { AppletContext.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        // Only showDocument(URL, String) is recorded; the one-argument form and
                        // every other context call fall through to return null.
                        if (m.getName().equals("showDocument") && a.length == 2) {
                            shown.add(a[0] + " " + a[1]);
                        }
                        return null;
                    }
                });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                applet = new ViewApplet();
                frame = new JFrame();
                frame.getContentPane().add(applet);
                applet.setStub(new AppletStub() {
                    public boolean isActive() { return true; }
                    public URL getDocumentBase() { return base; }
                    public URL getCodeBase() { return base; }
                    public String getParameter(String name) { return params.getProperty(name); }
                    public AppletContext getAppletContext() { return context; }
                    public void appletResize(int width, int height) { }
                });
                applet.init();
                frame.pack();
                frame.setVisible(true);
            }
        });
        final GridBagView view = (GridBagView) ((ViewPanel) applet.getContentPane().getComponent(0))
                .getViewHandler();
        // The header buttons must exist before they can be clicked, so this blocks until the
        // view's update is done.
        view.waitForUpdate();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                click(view.getVisibleButtonB(0));
                // the second header button: its frame is the header's, not the cells' "_self"
                click(view.getVisibleButtonB(1));
            }
        });
        // Entries arrive in click order, and both header pages target "_blank".
        assertEquals(base + "left.html _blank", shown.get(0));
        assertEquals(base + "middle.html _blank", shown.get(1));
        // A size of exactly 2 shows that each click asked for one page and nothing else was shown.
        assertEquals(2, shown.size());
    }

    private static void click(AbstractButton b) {
        // Pressing and releasing at the button's centre keeps the release inside its bounds, so
        // Swing's button listener fires the action on release.
        int x = b.getWidth() / 2;
        int y = b.getHeight() / 2;
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
    }
}
