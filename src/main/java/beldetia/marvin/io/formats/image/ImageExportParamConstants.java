/*
 * Holds the string keys for image export options: hydrogen and chirality display modes, image size
 * and scaling, wire, stick and ball dimensions, color schemes, rendering styles and display flags.
 * The code only declares the keys and does not read them, so each constant's value, not its name,
 * is the literal option text.
 */
package beldetia.marvin.io.formats.image;

/**
 * Interface fields are implicitly public static final, so any implementing class can use these
 * keys unqualified; no methods are declared.
 */
public interface ImageExportParamConstants {
    String H_OFF_S = "H_off"; // hide implicit hydrogens
    String H_HETERO_S = "H_hetero"; // show all H atoms on hetero atoms
    String H_HETEROTERM_S = "H_heteroterm"; // show H on terminal hetero atoms
    String H_ALL_S = "H_all"; // show all H atoms
    String CHIRAL_OFF_S = "chiral_off";
    String CHIRAL_SELECTED_S = "chiral_selected"; // show selected chiral (@@ @)
    String CHIRAL_ALL_S = "chiral_all"; // shows all chiral (t1 t2)

    String WIDTH_S_ = "w";
    String HEIGHT_S_ = "h";

    String SCALE_S_ = "scale";
    String MAXSCALE_S = "maxscale";
    String ATSIZ_S_ = "atsiz";
    String BONDW_S_ = "bondw";

    /**
     * Unlike the all-lowercase keys above, these values are camelCase, so any rename of the string
     * changes the option text itself.
     */
    String WIRETHICKNESS_S_ = "wireThickness";
    String STICKTHICKNESS_S_ = "stickThickness";
    String BALLRADIUS_S_ = "ballRadius";

    String MONO_S = "mono";
    String CPK_S = "cpk";
    String SHAPELY_S = "shapely";
    String GROUP_S = "group";
    String SETCOLORS_S = "setcolors";

    String WIREFRAME_S = "wireframe";
    String WIREKNOBS_S = "wireknobs";
    String STICK_S = "sticks";
    String BALLSTICK_S = "ballstick";
    String SPACEFILL_S = "spacefill";

    String NOANTIALIAS_S = "noantialias";
    String TRANSBG_S = "transbg";
    String AMAP_S = "amap";
    String ANUM_S = "anum";
    String LP_S = "lp";
    String LPEXPL_S = "lpexpl";
    String DOWNWEDGE_MDL_S = "downwedge_mdl";
    String DOWNWEDGE_DAYLIGHT_S = "downwedge_daylight";
    String ANYBOND_AUTO_S = "anybond_auto";
    String ANYBOND_DASHED_S = "anybond_dashed";
    String ANYBOND_SOLID_S = "anybond_solid";
    String NOATSYM_S = "noatsym";
    String EZ_S = "ez";
    String CV_ON_S = "cv_on";
    String CV_OFF_S = "cv_off";
    String CV_INCHAIN_S = "cv_inChain";
    String GRAPH_INVARIANTS_VISIBLE_S = "grinvVisible";
    String BOND_LENGTH_VISIBLE_S = "bondLengthVisible";
    String VALANCE_ERROR_VISIBLE_S = "valenceErrorVisible";

    String ABSOLUTE_LABEL_VISIBLE_S = "absLabelVisible";

    /**
     * Unlike most keys here, ATOM_FONT has no _S suffix.
     */
    String ATOM_FONT = "atomFont";

    /**
     * <code>noRGroups</code> export attribute.
     */
    String INVISIBLE_R_GROUPS_S = "noRGroups";

}
