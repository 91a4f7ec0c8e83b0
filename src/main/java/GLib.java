import java.util.ArrayList;

/**
 * The session's ligands: the molecules the main window lists and saves together.
 */
@SuppressWarnings("serial")
class GLib extends ArrayList<Molecule> {
    boolean contains(String id) {
        for (Molecule molecule : this) {
            // Exact match, case included. A Molecule argument goes to ArrayList.contains instead.
            if (molecule.key8.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
