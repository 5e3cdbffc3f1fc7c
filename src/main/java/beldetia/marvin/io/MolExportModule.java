package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Base of the modules that export molecules. The options of an export are set up by an option
 * string: a list of options parted by commas or whitespace.
 */
public abstract class MolExportModule {

    /**
     * Characters that part options.
     */
    private static final String SEPARATORS = ", \n\r\t";

    /**
     * Reads the options, calling parseOption at each one.
     *
     * @param options the option string
     * @param props properties of the export, may be null
     * @return null
     * @throws MolExportException an option is unknown or has a bad value
     */
    public Object open(String options, MPropertyContainer props) throws MolExportException {
        int pos = 0;
        // An empty or all-separator string sets no option and returns at once. options must not be
        // null.
        while (pos < options.length()) {
            if (SEPARATORS.indexOf(options.charAt(pos)) >= 0) {
                ++pos;
                continue;
            }
            int next;
            try {
                // parseOption must return from or a later position; an earlier one would make the
                // loop read the same text again.
                next = parseOption(options, pos);
            } catch (IllegalArgumentException ex) {
                // A bad value is reported as MolExportException with the same message.
                throw new MolExportException(ex.getMessage());
            }
            // No progress means no parser knew the option. The message quotes it up to the next
            // separator, e.g. "x1" in "x1 h2".
            if (next == pos) {
                int end = pos;
                while (end < options.length() && SEPARATORS.indexOf(options.charAt(end)) < 0) {
                    ++end;
                }
                throw new MolExportException("Unknown option \"" + options.substring(pos, end) + "\"");
            }
            pos = next;
        }
        return null;
    }

    public Object open(String options) throws MolExportException {
        return open(options, null);
    }

    /**
     * Parses the option that starts at a given position. This base class knows no option.
     *
     * @param options the option string
     * @param from the position of the option
     * @return the position after the option, or from when it is not an option of this module
     * @throws IllegalArgumentException the option has a bad value
     */
    protected int parseOption(String options, int from) throws IllegalArgumentException {
        return from;
    }

    /**
     * Tests whether an option name stands at a position. It is a plain prefix match: where one
     * name is the prefix of another, the longer one must be tested first.
     *
     * @param options the option string
     * @param from the position
     * @param name the option name
     * @return the position after the name, or from when the name is not there
     */
    protected static int nextOpt(String options, int from, String name) {
        // E.g. nextOpt("scale2", 0, "scale") gives 5, where the value starts.
        return options.startsWith(name, from) ? from + name.length() : from;
    }

    /**
     * @param mol the molecule to export
     * @param clone whether the molecule may be changed by the export, so that a copy is needed
     * @return mol, or its copy when clone is true
     */
    protected Molecule preconvert(Molecule mol, boolean clone) {
        // Callers whose export changes the molecule must pass true.
        return clone ? mol.cloneMolecule() : mol;
    }
}
