package beldetia.marvin.paint;

/**
 * Names of the display option values. The index of a name is its value; the image export shifts
 * it into the bit range of its display option.
 */
public interface DispOptConsts {
    /**
     * A name's index is its stored value, so new names go only at the end: "hetero" is 1.
     */
    String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};
    String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group"};
    String[] RENDERING_STYLES = {"wireframe", "wireknobs", "sticks", "ballstick", "spacefill"};
    String[] RS_OPTIONS = {"off", "selected", "all"};
    String[] ANYBOND_STYLES = {"auto", "dashed", "solid"};
    String[] CARBON_VIS_STYLES = {"on", "off", "inChain"};
}
