import java.util.List;

/**
 * Lowers bond orders that exceed the valence of an atom's element.
 */
abstract class CorrectBonds {

    static double order(Bond bond) {
        // type must not be null; correctBondOrders gives missing types "single" first.
        switch (bond.type) {
            case "double": return 2;
            case "triple": return 3;
            case "aromatic": case "deloc": return 1.5;
            // Any other type counts as single.
            default: return 1;
        }
    }

    private static int valence(String symbol) {
        switch (symbol) {
            case "H": case "F": case "Cl": case "Br": case "I": return 1;
            case "O": return 2;
            case "B": return 3;
            case "C": case "N": return 4;
            case "P": return 5;
            case "S": return 6;
            // Elements not listed are never lowered.
            default: return Integer.MAX_VALUE;
        }
    }

    /**
     * A bond with no type becomes "single"; while an atom's bond orders exceed its valence, one
     * of its highest bonds goes one step down. True when a type changed.
     */
    static boolean correctBondOrders(List<Atom> atoms) {
        boolean changed = false;
        for (Atom atom : atoms) {
            for (Bond bond : atom) {
                if (bond.type == null) {
                    bond.type = "single";
                    changed = true;
                }
            }
        }
        for (Atom atom : atoms) {
            while (true) {
                double sum = 0;
                Bond highest = null;
                for (Bond bond : atom) {
                    sum += order(bond);
                    // Among equally high bonds, the first in the atom's list is lowered.
                    if (highest == null || order(bond) > order(highest)) {
                        highest = bond;
                    }
                }
                // With no bonds, sum is 0 and the loop breaks before highest is read. The loop
                // also stops when no bond is above single.
                if (sum <= valence(atom.symbol) || order(highest) <= 1) {
                    break;
                }
                // Triple goes to double; double and aromatic go to single. D, D, T with valence 4
                // becomes S, S, D. Lowering only reduces the other atom's sum, so atoms already
                // passed stay within their valence.
                highest.type = order(highest) == 3 ? "double" : "single";
                changed = true;
            }
        }
        return changed;
    }
}
