/*
 * Holds one residue template: its keys, name, group, atom list and restraints. The three inner
 * Backup subclasses each change one of name, key3 or key8 as soon as they are built and keep the
 * old and new values, so undo and redo can swap them back and forth. The constructor that takes a
 * Molecule copies its atoms, links each source atom to its copy through the coupled field to
 * rebuild bonds and chiral centres as restraints, then clears that link and re-sorts the source
 * atoms.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

class Monomer {

    /**
     * Building the edit applies the new value at once, so the constructor is the first "do" and
     * redo only repeats it.
     */
    class UndoableEditName extends Backup {
        String valueOld; String valueNew;
        UndoableEditName (String valueNew) {
            this.valueOld = name;    this.valueNew = valueNew;
                name  = valueNew;
            // Prints key8 alongside the new name, not the old one.
            if (Env.vbPrint)
            System.out.println(":::: " +key8+ " name " +name);
        }
        void redo () {
                name  = valueNew;
        }
        void undo () {
                name = valueOld;
        }
    }
    class UndoableEditKey3 extends Backup {
        String valueOld; String valueNew;
        UndoableEditKey3 (String valueNew) {
            this.valueOld = key3;    this.valueNew = valueNew;
                key3  = valueNew;
            if (Env.vbPrint)
            System.out.println(":::: " +key3+ " key3");
        }
        void redo () {
                key3  = valueNew;
        }
        void undo () {
                key3 = valueOld;
        }
    }
    class UndoableEditKey8 extends Backup {
        String valueOld; String valueNew;
        UndoableEditKey8 (String valueNew) {
            this.valueOld = key8;    this.valueNew = valueNew;
                key8  = valueNew;
            if (Env.vbPrint)
            System.out.println(":::: " +key8+ " key8");
        }
        void redo () {
                key8  = valueNew;
        }
        void undo () {
                key8 = valueOld;
        }
    }

    String key3, key8, name, group;

    List<Atom> atoms = new ArrayList<Atom>();
    Restraints restraints;

    public String toString () { return atoms.toString(); }

    /**
     * Compares by identity, so an equal copy of the library entry still counts as non-standard.
     */
    boolean isStandard () {
        return StdLib.hasReady(key8) && (this == StdLib.get(key8, true));
    }
    /**
     * Subtracts the mean position from every atom; e.g. x values 1 and 3 give centre 2 and become
     * -1 and 1. With no atoms both loops are skipped and nothing changes.
     */
    void recentre () {
        double[] centre = new double[]{0.,0.,0.};
        for (Atom atom : atoms) for (int i=0; i<3; i++) {
            centre[i] += atom.xyz[i];
        }
        for (int i=0; i<3; i++) centre[i] /= atoms.size();
        for (Atom atom : atoms) for (int i=0; i<3; i++) {
            atom.xyz[i] -= centre[i];
        }
    }

    Monomer () {}
    Monomer (Molecule mole) {
        this.key8 = mole.key8;
        // Takes at most three leading characters: "ABCDEFG" gives "ABC", "AB" stays "AB".
        this.key3 = key8.substring(0, Math.min(3, key8.length()));
        this.name = mole.name; this.group = null;
        // Sorting first fixes the copies' order as origin order.
        Collections.sort(mole.atoms, Atom.originComparator);
        // each molecule atom is temporarily coupled to its copy so bonds can be mapped
        for (Atom atom: mole.atoms) {
            Atom copy = new Atom (null, atom);
            atoms.add(copy);
            atom.coupled = copy;
        }
        if (mole.restraints != null) {
            restraints = new Restraints (mole.restraints);
        } else {
            restraints = new Restraints();
            List<GenericRestraint> restrBond = restraints.get(0);
            // Each bond is met once from each end; keeping only the pair where atom sorts before
            // the other by time adds it once, between the copies.
            for (Atom atom : mole.atoms) for (Bond bond: atom) {
                Atom another = bond.another(atom);
                if (Atom.timeComparator.compare(atom, another) < 0) restrBond.add(new GenericRestraint
                (new Bond(atom.coupled, another.coupled, bond)));
            }
            // Restraint list 3 holds chiral restraints; the first atom of each duplicate is
            // pointed at that duplicate.
            List<GenericRestraint> restrChir = restraints.get(3);
            for (Atom atom : mole.atoms) {
                if (atom.chir != null) {
                GenericRestraint restr = atom.chir.duplicate();
                restr.atoms.get(0).chir = restr;
                restrChir.add(restr); }
            }
        }
        // Must come after the restraints are built, since they read coupled to find the copies.
        for (Atom atom: mole.atoms) atom.coupled = atom;  // reset
        // Puts the source molecule's atoms back into z order after the origin sort above.
        Collections.sort(mole.atoms, Atom.zComparator);
        LinkedHashSet<String> keys4 = new LinkedHashSet<String>();
        // One shared set goes to every atom's resetKey, in list order.
        for (Atom atom : atoms) atom.resetKey(keys4);
    }

}
