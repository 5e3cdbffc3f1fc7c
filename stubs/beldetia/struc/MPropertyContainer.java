/*
 * Stand-in for the chemistry toolkit's property container (outside code that this build cannot
 * have). The image export takes one but reads nothing from it.
 */
package beldetia.struc;

public class MPropertyContainer {
}
