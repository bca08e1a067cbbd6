/*
 * Shows an image in a window, with a centred title above it, set up through the callback. Only
 * "init" acts. It takes the image from slot 0 and the title from slot 2 of the argument array, and
 * puts that title on both the label and the window.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A window showing an image under its title; callback("init", {Image, ViewPanel, String title}).
 */
public class ImageViewFrame extends JFrame implements CallbackIface {

    private static final long serialVersionUID = 1L;

    private final JLabel titleLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel imageLabel = new JLabel();

    public ImageViewFrame() {
        getContentPane().add(titleLabel, BorderLayout.NORTH);
        getContentPane().add(imageLabel, BorderLayout.CENTER);
        // the view keeps the frame and shows it again
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /**
     * Any other name is ignored. The result is always null.
     */
    public Object callback(String name, Object arg) {
        if ("init".equals(name)) {
            Object[] args = (Object[]) arg;
            // A null image clears the icon, so a reused frame does not keep the previous picture.
            imageLabel.setIcon(args[0] != null ? new ImageIcon((Image) args[0]) : null);
            titleLabel.setText((String) args[2]);
            setTitle((String) args[2]);
            // Packs after the content changes, so the window fits the new image and title.
            pack();
        }
        return null;
    }
}
