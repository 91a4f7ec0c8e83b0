/*
 * Checks how CifLib reads and writes monomer libraries. A library resource is dumped to text,
 * written to a temp file and read back, and the dumps must match. An entry in the standard library
 * layout is parsed field by field, and CifLoop.format is checked on values that need quoting.
 * TestSupport.init runs once before all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CifLibTest {

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    /**
     * Gathers one dump per polymer (link) molecule, then one per monomer wrapped in a Molecule, so
     * comparing two lists covers both views in order.
     */
    private static List<String> dumps(CifLib lib) {
        List<String> dumps = new ArrayList<String>();
        for (Molecule molecule : lib.polymerView()) {
            dumps.add(TestSupport.dump(molecule));
        }
        for (Monomer monomer : lib.monomerView()) {
            dumps.add(TestSupport.dump(new Molecule(monomer)));
        }
        return dumps;
    }

    @Test
    public void libraryWrittenAndReadAgainKeepsItsEntries() throws Exception {
        CifLib read = new CifLib(TestSupport.resource("lib.cif"));
        List<String> before = dumps(read);
        File file = File.createTempFile("lib", ".cif");
        read.toBuffer().writeTo(file);
        // Equal dumps mean the write lost nothing that the dump shows: no entry, atom, charge or
        // restraint.
        assertEquals(before, dumps(new CifLib(file)));

        Molecule link = read.polymerView().get(0);
        assertEquals("TST-TST", link.key8);
        String text = TestSupport.dump(link);
        assertTrue(text, text.contains("atom TSTmod1:H1 H H null"));
        assertTrue(text, text.contains("atom TSTmod1:O2 O OH2 -0.4"));
        assertTrue(text, !text.contains("TSTmod1:N1"));
        assertTrue(text, text.contains("atom TSTmod2:C4 C CH2"));
        // A restraint line starts with its list index in Restraints: 0 bonds, 2 torsions, 3
        // chiralities, 4 planes.
        assertTrue(text, text.contains("0 [C1, C2] null single 1.54/0.02"));
        assertTrue(text, text.contains("0 [C1, O2] null single 1.43/0.02"));
        assertTrue(text, text.contains("4 [C1, C2, C3, C4] plan-1 null - 0.02 null"));
        assertTrue(text, text.contains("2 [C1, C2, C3, C4] var_1 null 180.0/15.0 - 3"));
        assertTrue(text, text.contains("3 [C2, C1, C3, O2, null, null, null, null, null] chir_01 negativ"));
        // Splitting on a string that occurs once, with text after it, gives two pieces, so the
        // atom list [C2, C3, C4] appears just once in the dump.
        assertEquals("deleted in the first mod only", 2, text.split("\\[C2, C3, C4\\]").length);
    }

    @Test
    public void entryLaidOutLikeTheStandardLibraryReads() throws Exception {
        // The name value holds quotes that are followed by letters, not whitespace, so they do not
        // end the value. The test expects it to read as ADENOSINE-5'-TRIPHOSPHATE.
        String entry = "data_comp_list\nloop_\n_chem_comp.id\n_chem_comp.three_letter_code\n_chem_comp.name\n"
                + "_chem_comp.group\n_chem_comp.number_atoms_all\n_chem_comp.number_atoms_nh\n_chem_comp.desc_level\n"
                + "ATP ATP 'ADENOSINE-5'-TRIPHOSPHATE' NON-POLYMER 3 3 .\n"
                + "data_comp_ATP\n#\nloop_\n_chem_comp_tree.comp_id\n_chem_comp_tree.atom_id\n_chem_comp_tree.atom_back\n"
                + "ATP PG n/a\nATP O1G PG\n"
                + "loop_\n_chem_comp_atom.comp_id\n_chem_comp_atom.atom_id\n_chem_comp_atom.type_symbol\n"
                + "_chem_comp_atom.type_energy\nATP PG P P\nATP O1G O OP\nATP O5' O O2\n"
                + "loop_\n_chem_comp_bond.comp_id\n_chem_comp_bond.atom_id_1\n_chem_comp_bond.atom_id_2\n"
                + "_chem_comp_bond.value_dist\n_chem_comp_bond.value_dist_esd\n_chem_comp_bond.type\n"
                + "ATP PG O1G 1.510 0.020 deloc\nATP PG O5' 1.600 0.020 single\n";
        File file = File.createTempFile("atp", ".cif");
        new CharArray(entry).writeTo(file);
        Monomer atp = new CifLib(file).getMonomer();
        assertEquals("ADENOSINE-5'-TRIPHOSPHATE", atp.name);
        assertEquals("[PG, O1G, O5']", atp.atoms.toString());
        // The atom loop has no charge column, so the charge is left null.
        assertNull(atp.atoms.get(0).charge);
        GenericRestraint bond = atp.restraints.get(0).get(0);
        assertEquals("deloc", bond.type);
        assertEquals(1.51F, bond.value.mean, 1e-6);
        // PG appears in both rows of the bond loop, so its atom holds two bonds.
        assertEquals(2, atp.atoms.get(0).size());
    }

    @Test
    public void quotedValuesAreWrittenSoTheyReadBack() {
        // The expected results are these: null gives '.', text with a space is single-quoted, and
        // "5' END" is double-quoted because it holds a quote followed by a space. A leading
        // underscore is quoted, 1.5F prints with three decimals, and O5' stays bare.
        assertEquals(Arrays.asList(".", "'TEST LIGAND'", "\"5' END\"", "'_x'", "1.500", "O5'"),
                Arrays.asList(CifLoop.format(null), CifLoop.format("TEST LIGAND"),
                        CifLoop.format("5' END"), CifLoop.format("_x"), CifLoop.format(1.5F),
                        CifLoop.format("O5'")));
    }
}
