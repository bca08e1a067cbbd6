package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Fills the cells with the necessary datas.
 */
public class GridBagCellFiller extends CellFiller
{
   /**
    * Every cell write goes through this panel, and its view handler's storage is the lock used
    * when placing molecules.
    */
   private ViewPanel viewPanel;

   /**
    * Constructs a <tt>GridBagCellFiller</tt> with the specified
    * <tt>ViewPanel</tt>.
    *
    * @param viewPanel  the utilizing <tt>ViewPanel</tt>
    */
   public GridBagCellFiller(ViewPanel viewPanel) {
      this.viewPanel = viewPanel;
   }

   /**
    * Set the MoleculeCell at the corresponding index position.
    * Sets itsdatas to display. Also tries to colors the molecule.
    *
    * @param cellFillerIndex  the index position
    * @param document chemical document in the cell
    * @param label molecule label
    * @param multiple is the current view multiple
    */
   public void fillCellInViewApp(int cellFillerIndex, MDocument document, String label, int multiple) {
      // Coloring runs before the molecule is placed, so the cell never shows it uncolored; a null
      // document skips coloring and clears the cell.
      if (document != null) {
         getSDFColoring().perform(document);
      }
      setMoleculeInView(cellFillerIndex, document);

      // A label is shown for a single cell only when single-cell labels are enabled; with more
      // than one cell it is always shown.
      if (isSingleCellLabelShown() || multiple > 1) {
         viewPanel.setL(cellFillerIndex, label);
      }

      // show the necessary text informations
      if (document != null) {
         boolean bShowMolName = isMolNameShown();
         boolean bGenerateNaming = isGenNameShown();
         boolean bShowSmiles = isSMILESShown();
         boolean bShowFieldsData = getFieldsShown();

         // Each cell owns a run of tilesInCell consecutive text slots; this count must match the
         // slots written below or cells overlap.
         int tilesInCell = 0;

         // All selected fields share one tile, counted only when fields are shown and at least one
         // is selected.
         tilesInCell += ((bShowFieldsData ? getSelectedFields().length : 0) > 0) ? 1 : 0;
         if (bShowMolName) {
            ++tilesInCell;
         }
         if (bGenerateNaming) {
            ++tilesInCell;
         }
         if (bShowSmiles) {
            ++tilesInCell;
         }

         int tilePos = 0;

         if (bShowMolName) {
            String molname = document.getMainMoleculeGraph().getName();
            // Slot index is cell times tiles plus position; with 3 tiles, cell 2 uses slots 6, 7
            // and 8.
            viewPanel.setT(cellFillerIndex * tilesInCell + tilePos++, molname);
         }
         if (bGenerateNaming && LicenseHandler.isLicensed("IUPAC Naming Plugin")) {
            Molecule molecule = document.getPrimaryMolecule();
            String name = null;
            try {
                name = molecule.exportToFormat("name");
            } catch (MolExportException e) {
                // show the message of the innermost cause
                for (Throwable x = e; x != null; x = x.getCause()) {
                    // Ends with the message of the innermost cause, which may be null.
                    name = x.getMessage();
                }
            }
            viewPanel.setT(
                  cellFillerIndex * tilesInCell + tilePos++, name);
         } else if (bGenerateNaming) {
            // the slot is counted in tilesInCell, so without a licence it stays empty
            ++tilePos;
         }
         if (bShowSmiles) {
            String smiles = "";
            try {
               smiles = MFileFormatUtil.convertToSmilesFormat(document.getPrimaryMolecule())[0];
            } catch (Throwable cant_convert) {
               // show the message of the innermost cause
               for (Throwable x = cant_convert; x != null; x = x.getCause()) {
                  smiles = x.getMessage();
               }
            }
            viewPanel.setT(cellFillerIndex * tilesInCell + tilePos++, smiles);
         }

         Molecule mol = document.getMainMoleculeGraph();

         // written only into the slot counted above, so only when a field is selected
         if (bShowFieldsData && getSelectedFields().length > 0 && mol.getPropertyCount() > 0) {
            viewPanel.setT(cellFillerIndex * tilesInCell + tilePos++, getFieldsText(mol));
         }
      }
   }

   private void setMoleculeInView(int cellFillerIndex, MDocument document) {
      Molecule molecule = null;
      
      if (document != null) {
         molecule = document.getMainMoleculeGraph();
      }
      
      // Locked on the same storage object the record-counting tasks lock, so placement never
      // interleaves with a count.
      synchronized (viewPanel.getViewHandler().getStorage()) {
         viewPanel.setM(cellFillerIndex, molecule);
      }
   }

   private String getFieldsText(Molecule mol) {
      StringBuffer fieldsData = new StringBuffer();
      String[] fields = getSelectedFields();

      for(int i = 0; i < fields.length; i++) {
         GridBagCellFiller.appendFieldValue(mol, fields[i], fieldsData);
      }
      // Drops the newline after the last entry, so "a: 1\nb: 2\n" becomes "a: 1\nb: 2"; an empty
      // buffer stays empty.
      fieldsData.setLength(fieldsData.length() == 0 ? 0 : fieldsData.length() - 1);

      return fieldsData.toString();
   }

   // Returns the SD-field's value and appends "field: value" to the buffer if the value is not empty.
   private static String appendFieldValue(Molecule mol, String denom, StringBuffer desc) {
      String s = mol.getProperty(denom);

      if (s != null) {
          s = s.trim();

          try {
            // normalize possible numbers
            s  = Integer.valueOf(s).toString();
         } catch(NumberFormatException itsnt_int) {
            try {
               s = Double.valueOf(s).toString();
            } catch(NumberFormatException itsnt_double) {}
         } finally {
            // Runs whether or not parsing succeeded; a blank value adds nothing.
            if (!s.equals("")) {
                desc.append(denom + ": " + s +'\n');
            }
         }
      }

      return s;
   }
    
}
