package welvaVex.ui;

/**
 * Marker type for objects that own a selection grid; the grid casts it to the window type it
 * needs.
 */
interface UISelectionRectHolder {
    // Defines the interface which the UISelectionRect uses to call back.
}
