/*
 * Turns a command line into a running grid viewer. Options become a parameter map, and the input
 * becomes an importer for a file or standard input. The input feeds a storage, a grid view and a
 * panel. The view's cell filler gets the flags, and a storage listener fills each record's cell as
 * it is read. Bad arguments exit with status 2. Read failures exit with status 1.
 */
package beldetia.marvin.view.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.modules.GridBagCellFiller;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.MDocument;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The viewer program: shows the records of an SD file, or of standard input, in a grid.
 * <pre>java -jar viewer.jar [-t FIELD] [-p PROFILE] [name=value ...] FILE|-</pre>
 * The name=value pairs are the panel's parameters.
 */
public class ViewApp {

    public static void main(final String[] args) {
        try {
            final ViewPanel panel = createPanel(args);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JFrame frame = new JFrame("Viewer");
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.getContentPane().add(panel);
                    frame.pack();
                    frame.setVisible(true);
                    // Focus is requested after the frame is shown, so the panel's key listener
                    // gets the arrow and paging keys.
                    panel.requestFocusInWindow();
                }
            });
        } catch (IllegalArgumentException e) {
            // A bad number for cacheCapacity raises NumberFormatException, an
            // IllegalArgumentException, so it also ends here with the usage text.
            System.err.println(e.getMessage());
            System.err.println("usage: java -jar viewer.jar [-t FIELD] [-p PROFILE] [name=value ...] FILE|-");
            System.exit(2);
        } catch (IOException e) {
            System.err.println("Cannot read input: " + e);
            System.exit(1);
        }
    }

    /**
     * Builds the grid of the given command line; records are read as the grid needs them.
     */
    static ViewPanel createPanel(String[] args) throws IOException {
        String field = null;
        String profile = null;
        String input = null;
        final Map params = new HashMap();
        // Defaults go in first, so name=value arguments override them; for example, cols=4
        // replaces "3".
        params.put("cols", "3");
        params.put("visibleRows", "3");
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // A trailing "-t" with no value has no '=', so it falls through and becomes the input
            // name.
            if (args[i].equals("-t") && i + 1 < args.length) {
                field = args[++i];
            } else if (args[i].equals("-p") && i + 1 < args.length) {
                profile = args[++i];
            } else if (eq > 0) {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                // The last bare argument wins when there are several.
                input = args[i];
            }
        }
        if (input == null) {
            throw new IllegalArgumentException("no input file");
        }
        MolImporter importer;
        int cacheCapacity = 0;
        if (input.equals("-")) {
            importer = new MolImporter(System.in);
            // Only standard input uses a cache capacity (default 100); a file keeps 0.
            cacheCapacity = Integer.parseInt(value(params, "cacheCapacity", "100"));
        } else {
            importer = new MolImporter(new File(input));
        }
        boolean molName = flag(params, "molNameShown");
        boolean genName = flag(params, "genNameShown");
        boolean smiles = flag(params, "SMILESShown");
        boolean fields = flag(params, "fieldsShown");
        boolean singleLabel = flag(params, "singleCellLabelShown");
        String selected = value(params, "selectedFields", "");
        // "".split(",") gives one empty element, which would count as a selected field. Hence the
        // explicit empty array.
        String[] selectedFields = selected.length() == 0 ? new String[0] : selected.split(",");
        if (params.get("layout") == null) {
            // a molecule, the label, then one text for each text shown
            int texts = (molName ? 1 : 0) + (genName ? 1 : 0) + (smiles ? 1 : 0)
                    + (fields && selectedFields.length > 0 ? 1 : 0);
            // Example: with molNameShown and SMILESShown, texts is 2. The layout then starts
            // ":4:1:M", gets ":T:2:…" and ":T:3:…" appended, and param ends ":T:11:20:T:11:20".
            StringBuffer layout = new StringBuffer(":" + (2 + texts) + ":1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:h:0:0");
            StringBuffer param = new StringBuffer(":M:180:140:L:12b");
            for (int i = 0; i < texts; i++) {
                layout.append(":T:" + (2 + i) + ":0:1:1:c:h:0:0");
                param.append(":T:11:20");
            }
            // A layout given by the user is kept as is, and no param is generated for it.
            params.put("layout", layout.toString());
            params.put("param", param.toString());
        }

        MDocStorage storage = new MDocStorage(importer, cacheCapacity);
        final GridBagView view = new GridBagView(null, storage);
        // The layout must already be in params here, because the ViewPanel constructor calls the
        // handler's init with this map.
        final ViewPanel panel = new ViewPanel(null, params, view);
        final GridBagCellFiller filler = (GridBagCellFiller) view.getCellFiller();
        filler.setMolNameShown(molName);
        filler.setGenNameShown(genName);
        filler.setSMILESShown(smiles);
        filler.setFieldsShown(fields);
        filler.setSingleCellLabelShown(singleLabel);
        filler.setSelectedFields(selectedFields);
        filler.getSDFColoring().setField(field);
        if (profile != null) {
            // A failed read or an unknown colour throws IOException, which main reports as "Cannot
            // read input" and exits with 1.
            filler.getSDFColoring().readProfile(new File(profile));
        }
        // each record fills its cell as it arrives
        storage.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage ms, MDocument mdoc, int recordIdx) {
                // Labels are one-based: record 0 shows "1".
                filler.fillCellInViewApp(recordIdx, mdoc,
                        String.valueOf(recordIdx + 1), view.getCellCount());
            }

            public void storageSizeChanged(MDocStorage ms, int oldSize, int newSize) {
            }
        });
        // The first fill runs after the listener is registered, so records read during it still
        // reach their cells.
        panel.updateVisibleCells();
        return panel;
    }

    private static String value(Map params, String name, String def) {
        String v = (String) params.get(name);
        // The default applies only when the name is absent; an explicit empty value is kept.
        return v != null ? v : def;
    }

    private static boolean flag(Map params, String name) {
        // Only "true", ignoring case, gives true; values like "yes" or "1" give false.
        return Boolean.valueOf(value(params, name, "false")).booleanValue();
    }
}
