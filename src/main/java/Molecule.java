/*
 * Holds a molecule as a mutable list of atoms, each carrying its own bonds, plus optional
 * restraints and a bounding sphere (center xyz, radius) that keeps the molecule's placement across
 * geometry changes. The copying constructors and regularise link source atoms to their copies
 * through each atom's coupled field, then set it back to the atom itself, so those links are
 * scratch state shared by the whole atom graph. regularise copies the molecule, corrects bond
 * orders, optionally sends a pseudo-named Monomer to Libcheck and Refmac, matches results back,
 * and restores the saved baseline. Each inner Backup subclass applies one edit when constructed
 * and replays it through undo and redo.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-alone data structure for the mutable temporary molecular data.
 */
class Molecule {

    /**
     * Order matters: the copy constructor sorts the donor list by origin, and regularise sorts its
     * result by z before returning it.
     */
    List<Atom> atoms = new ArrayList<Atom>();

    // -------------------------------------------------------------------------

    private static int counter = 0;
    /**
     * Each instance takes the next value of the static counter, so serials rise in creation order
     * and give each molecule its identity for hashCode, equals and compareTo.
     */
    private final int serial = counter++;

    @Override
    public int hashCode() {
        // Matches equals, which also compares serials only, so equal molecules share a hash.
        return serial;
    }

    @Override
    public boolean equals(Object obj) {
        // The argument is cast to Molecule, so another type raises ClassCastException, and null
        // raises NullPointerException when compareTo reads its serial.
        return 0 == compareTo((Molecule) obj);
    }

    public int compareTo(Molecule that) {
        // Orders by creation: serials 3 and 7 give -4, so the earlier molecule sorts first.
        return this.serial - that.serial;
    }

    // -------------------------------------------------------------------------

    String key8;
    String name;
    Restraints restraints;

    public Iterator<Atom> iterator() {
        return atoms.iterator();
    }

    static double minRadius = 0.5; // lower bound of the radius
    double radius;                 // sphere enclosing all atoms
    double[] xyz = {0, 0, 0};      // center of above sphere

    /**
     * Computes the atoms' centroid, then the largest center-to-atom distance, floored at
     * minRadius. An empty atom list divides zero by zero and leaves the center NaN.
     */
    void updateSphere() {
        xyz = new double[] {0, 0, 0};
        // find the geometric center
        for (Atom atom : atoms) {
            // Sums coordinates per axis; dividing by the atom count below gives the centroid, e.g.
            // atoms at (0,0,0) and (2,0,0) give (1,0,0).
            for (int i = 0; i < 3; i++) {
                xyz[i] += atom.xyz[i];
            }
        }
        for (int i = 0; i < 3; i++) {
            xyz[i] /= atoms.size();
        }
        // find the effective radius
        double q2 = minRadius * minRadius;
        // Keeps the largest squared distance and takes one square root at the end. For the two
        // atoms above each squared distance is 1, which beats 0.25, so radius is 1; a single atom
        // gives 0 and radius 0.5.
        for (Atom atom : atoms) {
            double s = 0;
            for (int i = 0; i < 3; i++) {
                double d = atom.xyz[i] - xyz[i];
                s += d * d;
            }
            if (q2 < s) {
                q2 = s;
            }
        }
        this.radius = Math.sqrt(q2);
    }

    /**
     * Stores the topmost point of the sphere along y: center (1,2,3) with radius 0.5 gives
     * (1,2.5,3). restoreBaseline reads the same point back.
     */
    void saveBaseline(double[] baseline) {
        baseline[0] = this.xyz[0];                             // x
        baseline[1] = this.xyz[1] + this.radius;               // y
        baseline[2] = this.xyz[2];                             // z
    }

    /**
     * Shifts the center and every atom so that the sphere's top point lands on the saved baseline,
     * using the current radius. With baseline (1,2.5,3), center (0,0,0) and radius 1, delta is
     * (1,1.5,3) and the new center is (1,1.5,3). The radius must be current, so updateSphere has
     * to run first.
     */
    void restoreBaseline(double[] baseline) {
        // We hope that a molecule-specific radius changes
        // less dramatically than all the atom coordinates.
        double[] delta = new double[3];
        delta[0] = baseline[0] - this.xyz[0];                  // x
        delta[1] = baseline[1] - this.xyz[1] - this.radius;    // y
        delta[2] = baseline[2] - this.xyz[2];                  // z
        this.xyz[0] = baseline[0];                             // x
        this.xyz[1] = baseline[1] - this.radius;               // y
        this.xyz[2] = baseline[2];                             // z
        for (Atom atom : atoms) {
            for (int i = 0; i < 3; i++) {
                atom.xyz[i] += delta[i];
            }
        }
    }

    Molecule() {
        super();
    }

    Molecule(Molecule donor, boolean copyResidues) {
        super();
        // Sorts the donor's own list in place, so the donor's atom order changes as well as the
        // copy's.
        Collections.sort(donor.atoms, Atom.originComparator);

        Map<Residue, Residue> residueMap = null;
        // Only with copyResidues does each residue get a duplicate. Otherwise the new atoms keep
        // referring to the donor's Residue objects.
        if (copyResidues) {
            residueMap = new LinkedHashMap<Residue, Residue>();
            for (Residue oldRes : donor.residueList()) {
                Residue newRes = oldRes.duplicate();
                residueMap.put(oldRes, newRes);
            }
        }

        this.key8 = donor.key8;
        this.name = donor.name;
        this.xyz = new double[] {donor.xyz[0], donor.xyz[1], donor.xyz[2]};
        this.radius = donor.radius;
        // The restraint set is not copied; only the per-atom chirality restraints are carried over
        // below.
        this.restraints = null;

        // copy atoms
        for (Atom a1 : donor.atoms) {
            // When residues are copied, residueMap holds every donor residue because it was filled
            // from residueList over the same atoms.
            Residue newRes = a1.residue;
            if (copyResidues) {
                newRes = residueMap.get(newRes);
            }
            Atom a2 = new Atom(newRes, a1);
            // Links each donor atom to its copy. The bond step below looks copies up through this
            // link, and the links are left in place when the constructor returns.
            a1.coupled = a2;
            atoms.add(a2);
        }

        // copy bonds
        for (Atom a1 : donor.atoms) {
            for (Bond b1 : a1) {
                // Each bond is visited once from each of its two atoms; only the visit where a1
                // orders before its partner by timeComparator copies it.
                Atom q1 = b1.another(a1);
                //have to copy each bond exactly once
                if (Atom.timeComparator.compare(a1, q1) < 0) {
                    Atom a2 = a1.coupled;
                    Atom q2 = q1.coupled;
                    // The new bond joins the two copies and is built from b1; it is added to both
                    // copies so each sees it.
                    Bond b2 = new Bond(a2, q2, b1);
                    a2.add(b2);
                    q2.add(b2);
                }
            }
        }

        // copy chirality restraints
        for (Atom a1 : donor.atoms) {
            if (a1.chir == null) {
                continue;
            }
            // Each chirality restraint is duplicated, and the duplicate is attached as chir to the
            // first atom of its own atom list.
            GenericRestraint r1 = a1.chir;
            GenericRestraint r2 = r1.duplicate();
            r2.atoms.get(0).chir = r2;
        }
    }

    /**
     * Sets only the two names and leaves the atom list empty, so updateSphere on such a molecule
     * gives a NaN center.
     */
    Molecule(String key3) {
        this.name = key3;
        this.key8 = key3;
    }

    /**
     * Creates one atom at the origin in a fresh residue named after key3, passing symbol plus '1',
     * such as "CL1" for "CL".
     */
    Molecule(String key3, String symbol) {
        this.name = key3;
        this.key8 = key3;
        Residue residue = new Residue();
        residue.name = key3;
        residue.key8 = key3;
        atoms.add(new Atom(residue, symbol, symbol + '1', 0.0, 0.0, 0.0));
    }

    /**
     * The donor must have restraints, otherwise NullPointerException. All atoms go into one new
     * residue built from the donor, and the donor's coupled links point at the copies while the
     * restraints are copied.
     */
    Molecule(Monomer donor) {
        super();
        if (null == donor.restraints) {
            throw new NullPointerException();
        }

        this.name = donor.name;
        this.key8 = donor.key8;

        Residue residue = new Residue(donor);
        for (Atom a1 : donor.atoms) {
            Atom a2 = new Atom(residue, a1);
            atoms.add(a2);
            a1.coupled = a2;
        }

        // copy restraints
        this.restraints = new Restraints(donor.restraints);

        // recover bonds
        for (GenericRestraint r : this.restraints.get(0)) {
            Bond b = new Bond(r);
            b.atom1.add(b);
            b.atom2.add(b);
        }

        // Entries of restraint list 3 become the chir restraint of their first atom.
        for (GenericRestraint r : this.restraints.get(3)) {
            r.atoms.get(0).chir = r;
        }

        // return references
        for (Atom a1 : donor.atoms) {
            // Points each donor atom back at itself, so the donor keeps no links into the new
            // molecule.
            a1.coupled = a1;
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the residue shared by all atoms, otherwise {@code null}.
     */
    Residue getResidue() {
        // An empty atom list throws IndexOutOfBoundsException here. Residues are compared by
        // reference, so an equal but distinct residue object still yields null.
        Residue residue = this.atoms.get(0).residue;
        for (Atom a : atoms) {
            if (a.residue != residue) {
                return null;
            }
        }
        return residue;
    }

    /**
     * Returns the list of all residues in the atom list.
     */
    List<Residue> residueList() {
        // The set drops repeats from atoms in the same residue; the list is then put into the
        // Residue natural order.
        Set<Residue> set = new LinkedHashSet<Residue>();
        for (Atom a : this.atoms) {
            set.add(a.residue);
        }
        List<Residue> list = new ArrayList<Residue>(set);
        Collections.sort(list);
        return list;
    }

    /**
     * Generates a PDB LINK record for the edge between two residues in
     * a macromolecule.
     * @return PDB LINK record for the already PDBremediated residues
     * @throws NullPointerException in case of wrong input
     */
    String linkRecordPDB() {
        // Collects the atoms of bonds that cross residues. Each such bond is seen from both ends,
        // and the r1 < r2 check keeps only the visit from the lower residue, so atom1 always lies
        // in the lower residue.
        List<Atom> atomPair = new ArrayList<Atom>();
        for (Atom a1 : atoms) {                                               //for each atom
            for (Bond b : a1) {                                               //for each bond
                Atom a2 = b.another(a1);                                      // neighbour
                Residue r1 = a1.residue;                                      // temp
                Residue r2 = a2.residue;                                      // temp
                // Both residues of a crossing bond must differ in isFirst, otherwise
                // NullPointerException.
                if (r1.compareTo(r2) < 0) {                                   // once !!!
                    if (r1.isFirst == r2.isFirst) {
                        throw new NullPointerException();
                    }
                    atomPair.add(a1);
                    atomPair.add(a2);
                }
            }
        }
        // Exactly one crossing bond, hence two atoms, is accepted. Zero or several crossing bonds
        // throw.
        if (atomPair.size() != 2) {
            throw new NullPointerException();
        }
        Atom atom1 = atomPair.get(0);
        Atom atom2 = atomPair.get(1);
        String key3_1 = atom1.residue.mono.key3;
        String key3_2 = atom2.residue.mono.key3;
        // Pads the atom name to the column layout: element "C" with key "CA" gives " CA", while
        // element "CA" keeps "CA" and a four-character key is never padded.
        String atomName1 = atom1.symbol.length() > 1 || atom1.key4.length() > 3
                ? atom1.key4 : ' ' + atom1.key4;
        String atomName2 = atom2.symbol.length() > 1 || atom2.key4.length() > 3
                ? atom2.key4 : ' ' + atom2.key4;
        // These fixed residue numbers are used when cootId is not positive.
        String resNum1 = "A 111";
        String resNum2 = "B 222";
        // Both residues must carry the same cootId, otherwise NullPointerException.
        if (atom1.residue.cootId != atom2.residue.cootId) {
            throw new NullPointerException();
        }
        if (atom1.residue.cootId > 0) {
            resNum1 = atom1.residue.residueId;
            resNum2 = atom2.residue.residueId;
        }
        // %-4s and %-3s left-justify the atom and residue names, %5s right-justifies the residue
        // number, and key8 ends the record.
        return String.format(
                "LINK        %-4s %-3s %5s                "
                        + "%-4s %-3s %5s                %s",
                atomName1, key3_1, resNum1,
                atomName2, key3_2, resNum2,
                this.key8);
    }

    /**
     * Builds a map view of the molecule with atom keys as keys.
     */
    Map<String, Atom> atomView(Atom key) {
        // Keeps only atoms whose residue is the key atom's residue, compared by reference, in list
        // order. Two such atoms with the same key4 throw NullPointerException.
        Map<String, Atom> map = new LinkedHashMap<String, Atom>();
        for (Atom atom : atoms) {
            if (atom.residue != key.residue) {
                continue;
            }
            if (null != map.put(atom.key4, atom)) {
                throw new NullPointerException();
            }
        }
        return map;
    }

    /**
     * Splits the molecule into residue specific sub-molecules, without atom
     * duplication.
     */
    Map<Residue, Molecule> residueView() {
        // The TreeMap orders sub-molecules by Residue comparison. Sub-molecules share atom objects
        // with this one, and their sphere is never computed.
        Map<Residue, Molecule> map = new TreeMap<Residue, Molecule>();
        for (Atom atom : this.atoms) {
            Residue key = atom.residue;
            Molecule subMol = map.get(key);
            if (subMol == null) {
                subMol = new Molecule();
                subMol.key8 = key.key8;
                subMol.name = key.name;
                // With no restraints here, the sub-molecules get none either. Otherwise each of
                // the five restraint lists is filtered to restraints whose residue is this key,
                // and then sorted.
                if (null != this.restraints) {
                    subMol.restraints = new Restraints();
                    for (int type = 0; type < 5; type++) {
                        List<GenericRestraint> source = this.restraints.get(type);
                        List<GenericRestraint> target = subMol.restraints.get(type);
                        for (GenericRestraint rest : source) {
                            if (rest.getResidue() == key) {
                                target.add(rest);
                            }
                        }
                        Collections.sort(target);
                    }
                }
                map.put(key, subMol);
            }
            // Atoms are appended in this molecule's order, so each sub-molecule keeps relative
            // atom order.
            subMol.atoms.add(atom);
        }
        return map;
    }

    /**
     * Regenerates the residue specific hydrogen atom keys.
     */
    void restoreHydrogenKeys() {
        Set<String> set = new LinkedHashSet<String>();
        for (Atom atom : this.atoms) {
            // First pass: every non-null key4 must be unique, else NullPointerException. The set
            // then holds the used keys for resetKey.
            if (atom.key4 != null && !set.add(atom.key4)) {
                throw new NullPointerException();
            }
        }
        for (Atom atom : this.atoms) {
            if (atom.key4 != null) {
                continue;
            }
            // An atom without a key must be a hydrogen with exactly one bond, whose partner names
            // it.
            if (!(atom.symbol.equals("H") && atom.size() == 1)) {
                throw new NullPointerException();
            }
            Atom atomX = atom.get(0).another(atom);
            atom.key4 = "H";
            // Builds "H" plus the partner's key, dropping a carbon's leading C: partner "CA" gives
            // "HA", "N" gives "HN", "OG1" gives "HOG1".
            if (atomX.symbol.equals("C") && atomX.key4.toUpperCase().startsWith("C")) {
                atom.key4 += atomX.key4.substring(1);
            } else {
                atom.key4 += atomX.key4;
            }
            // Four-character keys stay whole; only five or more characters are cut to four, e.g.
            // "HOG12" becomes "HOG1".
            if (atom.key4.length() > 3) {
                atom.key4 = atom.key4.substring(0, 4);
            }
            // Passes the set of keys in use so the new key can be checked against keys already
            // present.
            atom.resetKey(set);
        }
    }

    /**
     * Filled by excludeHidden and read back by includeHidden, which must follow to restore the
     * atoms.
     */
    private List<Atom> hiddenAtoms = new ArrayList<Atom>();

    /**
     * Excludes all hidden atoms and their connectivity from the given molecule.
     */
    void excludeHidden() {
        List<Atom> atomsNew = new ArrayList<Atom>();
        for (Atom a : atoms) {
            // A hidden atom keeps its own bond list but is removed from each neighbour's, so
            // includeHidden can re-register the bonds from its side.
            if (a.isHidden()) {
                hiddenAtoms.add(a);
                for (Bond b : a) {
                    b.another(a).remove(b);
                }
            } else {
                atomsNew.add(a);
            }
        }
        // The list is rebuilt in place so other holders of the same list object see only visible
        // atoms.
        atoms.clear();
        atoms.addAll(atomsNew);
    }

    /**
     * Returns back all hidden atoms and their internal connectivity.
     */
    void includeHidden() {
        for (int i = hiddenAtoms.size(); i-- > 0;) {
            Atom atom = hiddenAtoms.get(i);
            for (Bond bond : atom) {
                // Re-registers each stored bond on the neighbour. Hidden atoms are appended after
                // the visible ones, so the original order is not restored.
                bond.another(atom).add(bond);
            }
        }
        atoms.addAll(hiddenAtoms);
    }

    /**
     * Calls out the external engines for geometry regularisation of the
     * current state model.
     * @throws NullPointerException in case of faulty program logic
     */
    Molecule regularise(boolean useRestraints, boolean libcheckOnly, boolean ignoreOldContent) {
        // Restraint mode requires that this molecule has no restraints yet, otherwise
        // NullPointerException.
        if (useRestraints && null != this.restraints) {
            throw new NullPointerException();
        }
        // With ignoreOldContent the hidden flags of this molecule's atoms are reset before
        // copying, so they take part in the work below.
        if (ignoreOldContent) {
            for (Atom a : atoms) {
                a.resetHidden();
            }
        }
        // Put the molecule into the half upper space and make it
        // gap-free for optimisation.
        double[] baseline = new double[3];
        // The baseline is taken from the original geometry, before any coordinates change.
        updateSphere();
        saveBaseline(baseline);
        // Copy the immutable part of this molecule into a temporary one.
        Molecule molecule = new Molecule(this, useRestraints);
        // Charges on the copy are reset unless old content is ignored.
        if (!ignoreOldContent) {
            for (Atom a : molecule.atoms) {
                a.resetCharge();
            }
        }
        // Bond orders are corrected on visible atoms only; restored is what correctBondOrders
        // reports.
        molecule.excludeHidden();
        boolean restored = CorrectBonds.correctBondOrders(molecule.atoms);
        if (Env.vbPrint) {
            System.out.println("   ----- changed " + restored);
        }
        // Without restraints the result is the corrected copy, or null when correctBondOrders
        // returned false; hidden atoms are put back first.
        if (!useRestraints) {
            molecule.includeHidden();
            return restored ? molecule : null;
        }
        // The copy constructor left this molecule's atoms pointing at their copies; this unlinks
        // them.
        for (Atom a : atoms) {
            a.coupled = a;
        }
        // -----------------------------------------------------------------
        // Dispatch all molecules from the non-trivial set.
        // -----------------------------------------------------------------
        Monomer monomer = new Monomer();
        // A pseudo-name on the monomer.
        String pseudoName = "JNK";
        // The pseudo-name also serves as a check: Libcheck's result must still carry it.
        monomer.key3 = pseudoName;
        monomer.key8 = pseudoName;
        monomer.name = pseudoName;
        Map<String, Atom> atomMap = new LinkedHashMap<String, Atom>();
        // A local counter, hiding the static field, renames key collisions as symbol plus a number
        // shared by all atoms: a second "C1" tries "C1" again, then "C2". More than 999 renames
        // throw.
        int counter = 0;
        for (Atom atomOld : molecule.atoms) {
            // Monomer atoms have no residue. atomMap maps each monomer key back to the copy atom
            // for matching later.
            Atom atomNew = new Atom(null, atomOld);
            monomer.atoms.add(atomNew);
            atomOld.coupled = atomNew;
            while (atomMap.get(atomNew.key4) != null) {
                if (counter > 999) {
                    throw new NullPointerException();
                }
                atomNew.key4 = atomNew.symbol + ++counter;
            }
            atomMap.put(atomNew.key4, atomOld);
        }
        // Only visible atoms were copied, so the monomer holds visible atoms with their bonds and
        // chirality.
        for (Atom a1 : molecule.atoms) {
            for (Bond b1 : a1) {
                Atom a1q = b1.another(a1);
                if (Atom.timeComparator.compare(a1, a1q) < 0) {                // copy bond exactly once
                    Atom a2 = a1.coupled;
                    Atom a2q = a1q.coupled;
                    Bond b2 = new Bond(a2, a2q, b1);
                    a2.add(b2);
                    a2q.add(b2);
                }
            }
        }
        for (Atom a1 : molecule.atoms) {
            if (a1.chir == null) {
                continue;
            }
            GenericRestraint r1 = a1.chir;
            GenericRestraint r2 = r1.duplicate();
            r2.atoms.get(0).chir = r2;
        }
        // -----------------------------------------------------------------
        molecule.includeHidden();
        // The changed flags on the copy are reset unless old content is ignored.
        if (!ignoreOldContent) {
            for (Atom a : molecule.atoms) {
                a.resetChanged();
            }
        }
        // From here atoms are matched through atomMap, so the copy's links go back to self.
        for (Atom a1 : molecule.atoms) {
            a1.coupled = a1;
        }
        // The monomer restraints are built from its own bonds (list 0) and chir restraints (list
        // 3).
        monomer.restraints = new Restraints();
        List<GenericRestraint> bonds = monomer.restraints.get(0);
        for (Atom atom1 : monomer.atoms) {
            for (Bond bond : atom1) {
                Atom atom2 = bond.another(atom1);
                if (Atom.timeComparator.compare(atom1, atom2) < 0) {
                    // copy each bond exactly once
                    bonds.add(new GenericRestraint(bond));
                }
            }
        }
        // copy stereocentres
        List<GenericRestraint> chis = monomer.restraints.get(3);
        for (Atom a1 : monomer.atoms) {
            if (a1.chir != null) {
                chis.add(a1.chir);
            }
        }
        // Libcheck returns a new monomer, shadow. Its key8 must still be the pseudo-name,
        // otherwise NullPointerException.
        Monomer shadow = new Libcheck().regularise(monomer, libcheckOnly, ignoreOldContent);
        if (!shadow.key8.equals(pseudoName)) {
            throw new NullPointerException();
        }
        // A single atom on both sides returns the copy as it is, without refinement or baseline
        // restore.
        if (shadow.atoms.size() == 1 && molecule.atoms.size() == 1) {
            return molecule;
        }
        // -----------------------------------------------------------------
        // Cross couple new and old atoms (due to eventual hydrogen changes).
        // -----------------------------------------------------------------
        for (Atom a1 : shadow.atoms) {
            // Non-hydrogen shadow atoms are matched to copy atoms by key and must all be found.
            // Hydrogens are skipped here and stay self-coupled, so all are matched below by
            // neighbour.
            a1.coupled = a1;
            Atom a2 = atomMap.get(a1.key4);
            if (a1.symbol.equals("H")) {
                continue; // OK;
            }
            if (a2 == null) {
                throw new NullPointerException();
            }
            a1.coupled = a2;
            a2.coupled = a1;
        }
        // Each unmatched shadow hydrogen takes an unmatched atom bonded to its partner's match, or
        // a new atom in that residue with a null key for restoreHydrogenKeys. The heavy partner
        // must already be matched.
        for (Atom a1 : shadow.atoms) {
            if (a1.coupled != a1) {
                continue;
            }
            if (!a1.symbol.equals("H")) {
                throw new NullPointerException();
            }
            // unmatched H whose neighbour is already matched
            Atom a2 = a1.get(0).another(a1); // D
            Atom a2q = a2.coupled; // D
            if (a2q == a2) {
                throw new NullPointerException();
            }
            Atom a1q = null; // unmatched H attached to Dq
            for (Bond b : a2q) {
                a1q = b.another(a2q);
                if (a1q.coupled == a1q) {
                    // unmatched Hq found
                    break;
                }
                a1q = null;
            }
            if (a1q == null) {
                // create and add
                Residue residue = a2q.residue;
                a1q = new Atom(residue, a1);
                a1q.key4 = null;
                molecule.atoms.add(a1q);
            }
            // cross-couple new protons
            if (!a1q.symbol.equals("H")) {
                throw new NullPointerException();
            }
            // unmatched H added
            a1.coupled = a1q;
            a1q.coupled = a1;
        }
        for (Atom a : shadow.atoms) {
            // Every shadow atom must now have a copy partner.
            if (a.coupled == a) {
                throw new NullPointerException();
            }
        }
        // Copy atoms still unmatched must be hydrogens on a matched atom and are removed, as the
        // shadow lacks them.
        for (Iterator<Atom> it = molecule.iterator(); it.hasNext();) {
            Atom  a1 = it.next();
            if (a1.coupled != a1) {
                continue;
            }
            if (!a1.symbol.equals("H")) {
                throw new NullPointerException();
            }
            Atom atom = a1.get(0).another(a1); // D
            if (atom.coupled == atom) {
                // the neighbour of an outgone H atom has no coupling at all
                throw new NullPointerException();
            }
            it.remove();
        }
        for (Atom a : shadow.atoms) {
            if (a.coupled == a) {
                throw new NullPointerException();
            }
        }
        // After removal the pairing must cover every copy atom as well.
        for (Atom a : molecule.atoms) {
            if (a.coupled == a) {
                throw new NullPointerException();
            }
        }
        // Only the copy side is unlinked; shadow atoms still point at their copy atoms for the
        // transfers below.
        for (Atom a1 : molecule.atoms) {
            a1.coupled = a1;
        }
        // -----------------------------------------------------------------
        // Remove old chemical content for refmac output.
        // Backup new connectivity for the model restraint output.
        // -----------------------------------------------------------------
        for (Atom a : molecule.atoms) {
            // Old bonds are dropped from every copy atom; the shadow's restraints then supply the
            // new connectivity.
            a.clear();
        }
        // The shadow's links to copy atoms are in place while its restraints are copied.
        Restraints restOut = new Restraints(shadow.restraints);
        for (GenericRestraint r : restOut.get(0)) {
            Bond b = new Bond(r);
            b.atom1.add(b);
            b.atom2.add(b);
        }
        for (GenericRestraint r : restOut.get(3)) {
            // An atom that already has a chir restraint must have one equal to the new one,
            // otherwise NullPointerException.
            Atom a = r.atoms.get(0);
            if (a.chir != null && !a.chir.equals(r)) {
                throw new NullPointerException();
            }
            a.chir = r;
        }
        // use temporarily
        molecule.restraints = null;
        // Restraints are null here so residueView skips restraint filtering; keys are then rebuilt
        // per residue.
        for (Molecule m : molecule.residueView().values()) {
            m.restoreHydrogenKeys();
        }
        molecule.restraints = restOut;
        // -----------------------------------------------------------------
        for (Atom a2 : shadow.atoms) {
            // Element symbol, energy and charge come from the shadow atom.
            Atom a1 = a2.coupled;
            a1.symbol = a2.symbol;
            a1.energy = a2.energy;
            a1.charge = a2.charge;
        }
        // Coordinate mode 2, or ignoring old content, makes shadow atoms share the copy atoms'
        // coordinate arrays by reference.
        if (Env.coordinates == 2 || ignoreOldContent) {
            // Take over the old coordinates.
            for (Atom a2 : shadow.atoms) {
                a2.xyz = a2.coupled.xyz;
            }
        }
        // Mode 1 skips refinement; any other value refines the shadow.
        if (Env.coordinates != 1) {
            // Calculate now all possible coordinates.
            new Refmac().refine(shadow);
        }
        // Copy atoms take the shadow's arrays by reference.
        for (Atom a2 : shadow.atoms) {
            a2.coupled.xyz = a2.xyz;
        }
        // unmatch 
        for (Atom a : shadow.atoms) {
            // Links are cleared so no shadow atom points into the result.
            a.coupled = a;
        }
        // -----------------------------------------------------------------
        // Reset chiral signs.
        // -----------------------------------------------------------------
        for (GenericRestraint r : molecule.restraints.get(3)) {
            // The sign of each chirality restraint is recomputed from the new coordinates.
            r.setSign().checkType();
        }
        // The sphere is recomputed for the new coordinates; except in mode 2 the molecule is
        // shifted so the sphere's top matches the saved baseline.
        Collections.sort(molecule.atoms, Atom.zComparator);
        molecule.updateSphere();
        if (Env.coordinates != 2) {
            // Move the molecule back to its old place.
            molecule.restoreBaseline(baseline);
        }
        return molecule;
    }

    // -------------------------------------------------------------------------

    class UndoableEditName extends Backup {

        /**
         * Keeps both names so undo and redo can replay the rename at any time; the constructor
         * applies the new one.
         */
        String valueOld, valueNew;

        UndoableEditName(String valueNew) {
            this.valueOld = Molecule.this.name;
            this.valueNew = valueNew;
            Molecule.this.name = valueNew;
            if (Env.vbPrint) {
                System.out.println(":::: " + Molecule.this.key8 + " name "
                        + Molecule.this.name);
            }
        }

        @Override
        void undo() {
            Molecule.this.name = valueOld;
        }

        @Override
        void redo() {
            Molecule.this.name = valueNew;
        }
    }

    class UndoableEditKey8 extends Backup {

        String valueOld, valueNew;

        /**
         * Same pattern as the name edit, for key8.
         */
        UndoableEditKey8(String valueNew) {
            this.valueOld = Molecule.this.key8;
            this.valueNew = valueNew;
            Molecule.this.key8 = valueNew;
            if (Env.vbPrint) {
                System.out.println(":::: " + Molecule.this.key8 + " key8");
            }
        }

        @Override
        void undo() {
            Molecule.this.key8 = valueOld;
        }

        @Override
        void redo() {
            Molecule.this.key8 = valueNew;
        }
    }

    class UndoableClearRestraints extends Backup {

        Restraints valueOld;

        /**
         * Keeps the same Restraints object, not a copy, so undo restores exactly what was cleared.
         */
        UndoableClearRestraints() {
            this.valueOld = Molecule.this.restraints;
            Molecule.this.restraints = null;
            if (Env.vbPrint) {
                System.out.println(":::: " + Molecule.this.key8 + " clear restraints");
            }
        }

        @Override
        void undo() {
            Molecule.this.restraints = valueOld;
        }

        @Override
        void redo() {
            Molecule.this.restraints = null;
        }
    }

    class UndoableAddAtom extends Backup {

        Atom atom;

        /**
         * Adds the atom and updates the sphere. The constructor applies no transform; undo applies
         * the residue transform backward to the atom's coordinates and redo applies it forward.
         */
        UndoableAddAtom(Atom atom) {
            this.atom = atom;
            Molecule.this.atoms.add(atom);
            Molecule.this.updateSphere();
            if (Env.vbPrint) {
                System.out.println(":::: " + Molecule.this.key8 + " add atom " + atom.key4);
            }
        }

        @Override
        void undo() {
            Molecule.this.atoms.remove(atom);
            atom.residue.transform.backward(atom.xyz);
            Molecule.this.updateSphere();
        }

        @Override
        void redo() {
            Molecule.this.atoms.add(this.atom);
            atom.residue.transform.forward(atom.xyz);
            Molecule.this.updateSphere();
        }
    }

    class UndoableRemoveAtom extends Backup {

        Atom atom;

        /**
         * Removes the atom, applies its residue transform backward and updates the sphere; undo
         * applies it forward again. List removal drops the first element equal to the atom.
         */
        UndoableRemoveAtom(Atom atom) {
            this.atom = atom;
            Molecule.this.atoms.remove(atom);
            atom.residue.transform.backward(atom.xyz);
            Molecule.this.updateSphere();
            if (Env.vbPrint) {
                System.out.println(":::: " + Molecule.this.key8 + " remove atom " + atom.key4);
            }
        }

        @Override
        void undo() {
            Molecule.this.atoms.add(atom);
            atom.residue.transform.forward(atom.xyz);
            Molecule.this.updateSphere();
        }

        @Override
        void redo() {
            Molecule.this.atoms.remove(atom);
            atom.residue.transform.backward(atom.xyz);
            Molecule.this.updateSphere();
        }
    }

    class UndoableEditBond extends Backup {

        Bond bond;
        /**
         * When true the edit adds the bond; undo applies the opposite, so with add true the bond
         * is added, undone by removal and redone by adding.
         */
        boolean add;

        /**
         * Adds the bond to both its atoms, or removes it from them, at construction.
         */
        UndoableEditBond(Bond bond, boolean add) {
            this.bond = bond;
            this.add = add;
            redo();
        }

        @Override
        void undo() {
            apply(!add);
        }

        @Override
        void redo() {
            apply(add);
        }

        /**
         * Touches both atoms so the bond stays registered on both ends or on neither.
         */
        private void apply(boolean in) {
            for (Atom atom : new Atom[] {bond.atom1, bond.atom2}) {
                if (in) {
                    atom.add(bond);
                } else {
                    atom.remove(bond);
                }
            }
        }
    }

    class UndoableDropChir extends Backup {

        Atom atom;
        GenericRestraint chir;

        /**
         * Drops the atom's chiral restraint at construction.
         */
        UndoableDropChir(Atom atom) {
            this.atom = atom;
            // The old restraint is stored before redo clears it, so undo can reattach the same
            // object.
            this.chir = atom.chir;
            redo();
            if (Env.vbPrint) {
                System.out.println(":::: " + Molecule.this.key8 + " drop chirality of " + atom.key4);
            }
        }

        @Override
        void undo() {
            atom.chir = chir;
        }

        @Override
        void redo() {
            atom.chir = null;
        }
    }
}
