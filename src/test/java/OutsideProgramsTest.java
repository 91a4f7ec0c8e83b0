/*
 * Tests the parts that need no window: a standard monomer from StdLib, a SMILES monomer through
 * Libcheck, regularising a drawing, bond-order correction and a PDB write and read. Setup runs
 * once through TestSupport.init. Restraint list 0 holds bonds, 1 angles and 3 chiralities.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ligands from the standard library and from SMILES, and regularisation through the outside
 * programs' stand-ins.
 */
public class OutsideProgramsTest {

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    /**
     * Counts the monomer's atoms with the given element symbol.
     */
    private static int count(Monomer monomer, String symbol) {
        int n = 0;
        for (Atom atom : monomer.atoms) {
            n += atom.symbol.equals(symbol) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void standardMonomerComesWithRestraintsAndChirality() {
        Monomer ala = StdLib.get("ALA", false);
        // ALA has 13 atoms, 12 bonds and 19 angles, and its chirality is centred on CA with sign
        // -1 and type negativ. An unknown id gives null.
        assertEquals(13, ala.atoms.size());
        assertEquals(12, ala.restraints.get(0).size());
        assertEquals(19, ala.restraints.get(1).size());
        GenericRestraint chir = ala.restraints.get(3).get(0);
        assertEquals("CA", chir.atoms.get(0).key4);
        assertEquals(-1, chir.sign);
        assertEquals("negativ", chir.type);
        assertTrue(ala.isStandard());
        assertEquals(null, StdLib.get("XYZ", false));
    }

    @Test
    public void smilesGivesAMonomerWithHydrogens() {
        Monomer ethanol = new Libcheck().smiles("ETO", "CCO");
        assertEquals("ETO", ethanol.key8);
        // CCO keeps its 3 heavy atoms and gains 6 hydrogens, with 8 bonds: 2 heavy plus 6 to
        // hydrogen.
        assertEquals(3, ethanol.atoms.size() - count(ethanol, "H"));
        assertEquals(6, count(ethanol, "H"));
        assertEquals(8, ethanol.restraints.get(0).size());
    }

    @Test
    public void regularisingADrawingAddsNamedHydrogens() {
        Molecule drawing = new Molecule("DRW", "C");
        Atom carbon = drawing.atoms.get(0);
        Atom oxygen = new Atom(carbon.residue, "O", "O1", 1.4, 0, 0);
        // Each bond has to be added to both atoms' lists, because bonds are found from either end.
        Bond bond = new Bond(carbon, oxygen, null);
        carbon.add(bond);
        oxygen.add(bond);
        drawing.atoms.add(oxygen);

        // Regularising adds three hydrogens on C1 and one on O1. That makes 5 bonds, and 7 angles:
        // 6 pairs around the four-bonded carbon and 1 around the oxygen.
        Molecule done = drawing.regularise(true, false, false);
        TreeSet<String> keys = new TreeSet<String>();
        for (Atom atom : done.atoms) {
            keys.add(atom.key4);
        }
        assertEquals("[C1, H1, H11, H12, HO1, O1]", keys.toString());
        assertEquals(5, done.restraints.get(0).size());
        assertEquals(7, done.restraints.get(1).size());
        assertEquals("single", done.restraints.get(0).get(0).type);
        // The C1–O1 distance of 1.4 drawn above is kept.
        assertEquals(1.4, distance(done, "C1", "O1"), 1e-3);
    }

    private static double distance(Molecule molecule, String key1, String key2) {
        List<double[]> xyz = new ArrayList<double[]>();
        for (String key : new String[] {key1, key2}) {
            for (Atom atom : molecule.atoms) {
                if (atom.key4.equals(key)) {
                    xyz.add(atom.xyz);
                }
            }
        }
        double[] a = xyz.get(0), b = xyz.get(1);
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    @Test
    public void correctBondOrdersLowersOverfilledBonds() {
        // O1 carries a double and a triple bond, 5 orders against a valence of 2, so both bonds
        // are lowered to single. A second run changes nothing and returns false. A bond with no
        // type is also set to single and counts as a change.
        Atom oxygen = new Atom(null, "O", "O1", 0, 0, 0);
        Atom carbon1 = new Atom(null, "C", "C1", 1, 0, 0);
        Atom carbon2 = new Atom(null, "C", "C2", -1, 0, 0);
        Bond first = new Bond(oxygen, carbon1, null);
        first.type = "double";
        Bond second = new Bond(oxygen, carbon2, null);
        second.type = "triple";
        for (Bond bond : new Bond[] {first, second}) {
            bond.atom1.add(bond);
            bond.atom2.add(bond);
        }
        List<Atom> atoms = List.of(oxygen, carbon1, carbon2);
        assertTrue(CorrectBonds.correctBondOrders(atoms));
        assertEquals("single", first.type);
        assertEquals("single", second.type);
        assertFalse(CorrectBonds.correctBondOrders(atoms));

        second.type = null;
        assertTrue(CorrectBonds.correctBondOrders(atoms));
        assertEquals("single", second.type);
    }

    @Test
    public void pdbCoordinatesReadBackWithTheirSigns() throws Exception {
        Monomer monomer = new Monomer();
        monomer.key3 = "JNK";
        monomer.key8 = "JNK";
        // Negative and wide coordinates such as -123.456 and -150.0 must come back after the
        // write.
        monomer.atoms.add(new Atom(null, "C", "C1", 12.5, -123.456, -150.0));
        monomer.atoms.add(new Atom(null, "Cl", "CL1", -1, 2, 3));
        File file = File.createTempFile("xyz", ".pdb");
        new PdbWriter().write(monomer, file, true);
        for (Atom atom : monomer.atoms) {
            // Fresh zeroed arrays, so any value seen afterwards can only come from the file.
            atom.xyz = new double[3];
        }
        new PdbReader().read(monomer, file);
        assertEquals(-123.456, monomer.atoms.get(0).xyz[1], 1e-9);
        assertEquals(-150.0, monomer.atoms.get(0).xyz[2], 1e-9);
        assertNotNull(monomer.atoms.get(1).xyz);
        assertEquals(3.0, monomer.atoms.get(1).xyz[2], 1e-9);
    }
}
