package beldetia.marvin.common.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * A button of the grid, painted by itself: a push button, or a checkbox with a text and a
 * tool tip for each of its two states. A checkbox whose texts are both empty looks like a
 * check box, otherwise like a toggle button. It can also show an image.
 */
public class MolButton extends AbstractButton {

    /**
     * Side of the check box square in pixels; the preferred size adds 4, giving 16 by 16.
     */
    private static final int BOX = 12;

    private final boolean checkbox;
    // texts and tool tips of the unchecked and the checked state
    private final String[] texts = new String[2];
    private final String[] descriptions = new String[2];
    // 0 clickable, 1 flat and inert, 2 normal
    private int style = 2;
    private Image image;

    /**
     * A push button.
     * @param text its text
     */
    public MolButton(String text) {
        this(text, 0);
    }

    /**
     * @param text the text of both states
     * @param kind 1 for a checkbox, else a push button
     */
    public MolButton(String text, int kind) {
        checkbox = kind == 1;
        // The toggle model flips the selection on a release while armed; the default model only
        // fires the action.
        setModel(checkbox ? new JToggleButton.ToggleButtonModel() : new DefaultButtonModel());
        // A checkbox with both texts empty is painted as a box (see isBox).
        texts[0] = texts[1] = text;
        // Added first so listeners added later see the new state; the model toggles a
        // checkbox when released while armed, i.e. inside and enabled.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Style 1 never arms, so it neither fires nor toggles.
                if (style != 1 && SwingUtilities.isLeftMouseButton(e)) {
                    getModel().setArmed(true);
                    getModel().setPressed(true);
                }
            }

            public void mouseReleased(MouseEvent e) {
                // Pressed is cleared while still armed, since the model acts on that change;
                // clearing armed first would lose every click.
                getModel().setPressed(false);
                getModel().setArmed(false);
            }

            public void mouseEntered(MouseEvent e) {
                // Coming back in while the button is held arms it again, so a release inside still
                // counts.
                if (getModel().isPressed()) {
                    getModel().setArmed(true);
                }
            }

            public void mouseExited(MouseEvent e) {
                // Leaving disarms, so a release outside does nothing.
                getModel().setArmed(false);
            }
        });
    }

    /**
     * Sets the text of a state; a push button shows the text of state 0.
     * @param state 0 unchecked, 1 checked
     * @param text the text
     */
    public void setText(int state, String text) {
        // The state must be 0 or 1. Revalidating matters because the preferred size depends on
        // both texts.
        texts[state] = text;
        revalidate();
        repaint();
    }

    public void setText(String text) {
        setText(0, text);
    }

    public String getText() {
        return texts[state()];
    }

    /**
     * Sets the tool tips of the unchecked and the checked state.
     * @param tip0 tool tip when unchecked, may be null
     * @param tip1 tool tip when checked, may be null
     */
    public void setDescriptions(String tip0, String tip1) {
        descriptions[0] = tip0;
        descriptions[1] = tip1;
        // Needed because getToolTipText is overridden and setToolTipText, which would register, is
        // never called.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public String getToolTipText() {
        String tip = descriptions[state()];
        // An empty tip counts as none, so no empty tool tip pops up.
        return tip != null && tip.length() != 0 ? tip : null;
    }

    /**
     * @param style 0 clickable, 1 flat and inert (an image without action), 2 normal button
     */
    public void setStyle(int style) {
        this.style = style;
        setCursor(Cursor.getPredefinedCursor(style == 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    /**
     * @param image the image shown, or null
     */
    public void setIcon(Image image) {
        this.image = image;
        revalidate();
        repaint();
    }

    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        if (isBox()) {
            return new Dimension(BOX + 4, BOX + 4);
        }
        int w = 0, h = 0;
        if (image != null) {
            // getWidth/getHeight give -1 until the image is loaded. Passing this as the observer
            // repaints the button when it arrives.
            w = Math.max(image.getWidth(this), 0);
            h = Math.max(image.getHeight(this), 0);
        }
        // the wider text of the two states, so a toggle keeps its size
        int tw = Math.max(textWidth(0), checkbox ? textWidth(1) : 0);
        if (tw > 0) {
            FontMetrics fm = getFontMetrics(getFont());
            // A 4 pixel gap separates image and text only when both are present.
            w += (w > 0 ? 4 : 0) + tw;
            h = Math.max(h, fm.getHeight());
        }
        // Bevel padding for a normal button. For example, a 16x16 image, 40 pixel text and a 15
        // pixel font height give 16+4+40+12 = 72 by max(16,15)+6 = 22.
        if (style == 2) {
            w += 12;
            h += 6;
        }
        return new Dimension(w, h);
    }

    // a cramped grid must not shrink a button below its contents
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        ButtonModel m = getModel();
        Color fg = isEnabled() ? getForeground() : Color.gray;
        if (isBox()) {
            // The box is centred in whatever size the layout gives.
            int x = (w - BOX) / 2, y = (h - BOX) / 2;
            g.setColor(isEnabled() ? Color.white : SystemColor.control);
            g.fillRect(x, y, BOX, BOX);
            g.setColor(fg);
            g.drawRect(x, y, BOX, BOX);
            if (m.isSelected()) {
                // Two strokes one pixel apart make a two pixel thick check mark.
                g.drawLine(x + 3, y + 6, x + 5, y + 9);
                g.drawLine(x + 5, y + 9, x + 9, y + 3);
                g.drawLine(x + 3, y + 5, x + 5, y + 8);
                g.drawLine(x + 5, y + 8, x + 9, y + 2);
            }
            return;
        }
        // Down while held inside or while checked; style 1 never looks down.
        boolean down = style != 1 && (m.isArmed() && m.isPressed() || m.isSelected());
        if (style == 2) {
            g.setColor(SystemColor.control);
            g.fill3DRect(0, 0, w, h, !down);
        }
        // Contents shift one pixel right and down while down.
        int d = down ? 1 : 0;
        int tw = textWidth(state());
        int iw = 0;
        if (image != null) {
            iw = Math.max(image.getWidth(this), 0);
            int ih = Math.max(image.getHeight(this), 0);
            int gap = tw > 0 ? 4 : 0;
            // Image, gap and text are centred as one block. With w=100, image 16, gap 4 and text
            // 40, the image goes at 20 and the text at 40.
            g.drawImage(image, (w - iw - gap - tw) / 2 + d, (h - ih) / 2 + d, this);
            iw += gap;
        }
        if (tw > 0) {
            FontMetrics fm = g.getFontMetrics(getFont());
            g.setFont(getFont());
            g.setColor(fg);
            // Vertically centres the line box, then adds the ascent to get the baseline.
            g.drawString(texts[state()], (w - iw - tw) / 2 + iw + d,
                         (h - fm.getHeight()) / 2 + fm.getAscent() + d);
        }
    }

    private int state() {
        // A push button always uses state 0.
        return checkbox && isSelected() ? 1 : 0;
    }

    private boolean isBox() {
        return checkbox && texts[0].length() == 0 && texts[1].length() == 0;
    }

    private int textWidth(int state) {
        String text = texts[state];
        return text.length() != 0 ? getFontMetrics(getFont()).stringWidth(text) : 0;
    }
}
