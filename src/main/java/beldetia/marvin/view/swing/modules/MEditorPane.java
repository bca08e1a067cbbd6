package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An extension of <tt>JEditorPane</tt>.
 */
public class MEditorPane extends JEditorPane {

	private ViewPanel viewPanel = null;

	/**
	 * Constructs a <tt>MEditorPane</tt> with the specified <tt>ViewPanel</tt>.
	 *
     * @param viewPanel  the utilizing <tt>ViewPanel</tt>
	 */	
	public MEditorPane(ViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	/**
	 * {@inheritDoc}
	 */	
	public Dimension getMinimumSize() {
		Dimension minimumSize = super.getMinimumSize();
		// A zero minimum width lets layouts shrink the pane horizontally below its content.
		minimumSize.width = 0;
		return minimumSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public void copy() {
		Clipboard clipboard = viewPanel.getMClipboard();
		// Without a clipboard nothing is copied.
		if (clipboard == null) {
			return;
		}

        try {
            Caret caret = getCaret();
            // Dot and mark can be in either order, so the range is normalized; an empty selection
            // copies nothing.
            int from = Math.min(caret.getDot(), caret.getMark());
            int to = Math.max(caret.getDot(), caret.getMark());
            if (from == to) {
                return;
            }

            Document doc = getDocument();
            int length = to - from;
            String text = doc.getText(from, length);
			// For HTML documents the selected range is written out with its markup; on a write
			// failure the plain text of the range is used, as it is for other documents.
			if (doc instanceof HTMLDocument) {
                HTMLDocument hdoc = (HTMLDocument)doc;
                StringWriter w = new StringWriter();
                HTMLEditorKit kit = new HTMLEditorKit();
				try {
					kit.write(w, hdoc, from, length);
                    text = w.toString();                    
                } catch (IOException ex) {
                    text = doc.getText(from, length);
				}
			}

            // convert the markup to plain text
            try {
                // The markup is simplified, parsed again as HTML, and only the document text is
                // kept, so the clipboard gets text without tags.
                StringReader r = new StringReader(NameConverter.convertToSimpleText(text));
                HTMLEditorKit kit = new HTMLEditorKit();
                HTMLDocument hdoc = (HTMLDocument)kit.createDefaultDocument();
                kit.read(r, hdoc, 0);
                text = hdoc.getText(0, hdoc.getLength());
            } catch (IOException ex) {
                // keep the unconverted text
            }
            
            // The view panel becomes the clipboard owner and is notified when it loses ownership.
            clipboard.setContents(new StringSelection(text), viewPanel);
        } catch (BadLocationException ex) {
        }
    }

}
