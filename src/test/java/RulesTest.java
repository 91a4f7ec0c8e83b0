/*
 * Checks restraints built from bare carbon atoms that have no residue and no name. Restraints are
 * sorted by a PermGrp sorter and then compared for equality. Diffs are derived from one restraint
 * and applied back to another, and the chirality sign and type are taken from coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the library reader and writer rest on: canonical atom order and equality of
 * restraints, the diffs of a mod, and the chirality sign.
 */
public class RulesTest {
    /**
     * One atom at the origin and three on the unit axes. Around a centre at the origin, b, c and d
     * form a right-handed set.
     */
    private final Atom a = atom(0, 0, 0), b = atom(1, 0, 0), c = atom(0, 1, 0), d = atom(0, 0, 1);

    private static Atom atom(double x, double y, double z) {
        return new Atom(null, "C", null, x, y, z);
    }

    /**
     * Sorts the atoms into the order the sorter gives, so that equal restraints compare equal.
     */
    private static GenericRestraint restraint(PermGrp sorter, Atom... atoms) {
        GenericRestraint r = new GenericRestraint(atoms.length);
        r.atoms.addAll(Arrays.asList(atoms));
        r.sorter = sorter;
        r.sort();
        return r;
    }

    @Test
    public void restraintsCompareInCanonicalAtomOrder() {
        assertEquals(restraint(GenericRestraint.sortBond, a, b), restraint(GenericRestraint.sortBond, b, a));
        // An angle read backwards is the same restraint; moving the middle atom to an end makes a
        // different one.
        assertEquals(restraint(GenericRestraint.sortAngle, a, b, c), restraint(GenericRestraint.sortAngle, c, b, a));
        assertFalse(restraint(GenericRestraint.sortAngle, a, b, c).equals(restraint(GenericRestraint.sortAngle, b, a, c)));
        // a chiral centre's neighbours rotate, but an odd swap is another restraint
        assertEquals(restraint(GenericRestraint.sortChir, a, b, c, d), restraint(GenericRestraint.sortChir, a, c, d, b));
        assertFalse(restraint(GenericRestraint.sortChir, a, b, c, d).equals(restraint(GenericRestraint.sortChir, a, c, b, d)));
        // the copy of an atom keeps its origin, so restraints of copies are equal
        assertEquals(restraint(null, a, b, c, d), restraint(null, new Atom(null, d), new Atom(null, c), b, a));
    }

    @Test
    public void diffsKeepOnlyWhatChanged() {
        GenericRestraint old = restraint(GenericRestraint.sortBond, a, b);
        old.type = "single";
        old.value = new Value(1.5F, 0.02F);
        GenericRestraint same = restraint(GenericRestraint.sortBond, b, a);
        same.type = "single";
        same.value = new Value(1.505F, 0.021F);
        // Differences of 0.005 in the mean and 0.001 in the sd count as no change, while 1.5
        // against 1.3 does.
        assertFalse(old.diff(same));

        GenericRestraint changed = restraint(GenericRestraint.sortBond, b, a);
        changed.type = "single";
        changed.value = new Value(1.3F, 0.02F);
        assertTrue(old.diff(changed));
        // The derived row keeps only what changed: a null type and the new mean. Applying it
        // restores the old type, so the result matches changed.
        GenericRestraint row = old.deriveDiff(changed);
        assertNull(row.type);
        assertEquals(1.3F, row.value.mean, 0);
        GenericRestraint applied = old.applyDiff(row);
        assertEquals("single", applied.type);
        assertEquals(1.3F, applied.value.mean, 0);
        assertFalse(changed.diff(applied));
    }

    @Test
    public void setSignTakesTheChiralityFromCoordinates() {
        GenericRestraint chir = restraint(GenericRestraint.sortChir, atom(0, 0, 0), b, c, d);
        chir.type = "negativ";
        // The centre is at the origin with b, c and d on x, y and z, which gives sign +1. The
        // stored type negativ therefore disagrees, and setType changes it to positiv.
        chir.initBothAndSign();
        assertEquals(1, chir.setSign().sign);
        assertFalse(chir.isConsistent());
        chir.setType();
        assertEquals("positiv", chir.type);

        // Moving d to z = -1 flips the sign. A flat centre at z = 0 is expected to raise a
        // NullPointerException.
        chir.atoms.get(3).xyz[2] = -1;
        assertEquals(-1, chir.setSign().sign);
        chir.atoms.get(3).xyz[2] = 0;
        try {
            chir.setSign();
            throw new AssertionError("a flat centre has no sign");
        } catch (NullPointerException expected) {
            // refused
        }
    }
}
