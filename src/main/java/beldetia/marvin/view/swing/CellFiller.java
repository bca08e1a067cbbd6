/*
 * Holds a view's display settings apart from the molecule. Five booleans start false, the selected
 * field names start as an empty array, and one coloring object is created with the filler and kept
 * for its life. The setters only store values. The reading of these settings is left to
 * subclasses.
 */
package beldetia.marvin.view.swing;

/**
 * Fills the cells of a view with a record's data; holds what is shown besides the molecule.
 */
public abstract class CellFiller {

    /**
     * The getter returns this same instance every time, so callers configure the coloring in
     * place.
     */
    private final SDFColoring sdfColoring = new SDFColoring();
    private boolean singleCellLabelShown;
    private boolean molNameShown;
    private boolean genNameShown;
    private boolean smilesShown;
    private boolean fieldsShown;
    /**
     * Starts empty, not null, so readers can loop over it without a null check.
     */
    private String[] selectedFields = new String[0];

    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    public void setSingleCellLabelShown(boolean shown) {
        singleCellLabelShown = shown;
    }

    public boolean isMolNameShown() {
        return molNameShown;
    }

    public void setMolNameShown(boolean shown) {
        molNameShown = shown;
    }

    public boolean isGenNameShown() {
        return genNameShown;
    }

    public void setGenNameShown(boolean shown) {
        genNameShown = shown;
    }

    public boolean isSMILESShown() {
        return smilesShown;
    }

    public void setSMILESShown(boolean shown) {
        smilesShown = shown;
    }

    public boolean getFieldsShown() {
        return fieldsShown;
    }

    public void setFieldsShown(boolean shown) {
        fieldsShown = shown;
    }

    public String[] getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String[] fields) {
        // Keeps the caller's array itself, so later changes to that array show through here.
        selectedFields = fields;
    }
}
