/*
 * Drives the main window end to end through its menus and the dialogs they open. Before each test
 * a window is opened; each job then follows the same order. menu() queues the item's click and
 * returns a latch, window() waits for the dialog by title, fields are filled on the event thread,
 * and click() or answer() closes the dialog. Only after that does await() take the latch. Awaiting
 * before a modal dialog is answered blocks until the 120 second limit fails the test. Results are
 * read from w.lib, w.ligand() and the static fields of StdLib and JLigand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The main window's jobs, run through its menus and the real dialogs.
 */
public class MainWindowTest extends TestSupport {
    /**
     * Window under test, replaced before every test; its lib list holds the open ligands in the
     * order they were added.
     */
    private JLigand w;

    @Before
    public void openWindow() {
        // window() runs the one-time library setup if needed, then opens a fresh main window on
        // the event thread.
        w = window();
    }

    @Test
    public void startOpensTheMainWindowOnTheLibrary() {
        assertTrue(JLMain.mainFrame.isShowing());
        // The standard library is loaded at start, so its header map already knows common ids. The
        // element button shows C until the periodic table changes it.
        assertTrue(StdLib.compHeaderMap.keySet().containsAll(java.util.List.of("ALA", "EOH", "GOL")));
        assertEquals("0.1", StdLib.getVersion().toString());
        assertEquals("C", JLigand.choiceOptionButton.getText());
    }

    @Test
    public void newLigandFromAnElementOrARingAndARejectedId() {
        Molecule nitrogen = newLigand(w, "NA1", "N");
        // An element ligand is one atom, named by its symbol plus 1.
        assertEquals("[N1]", nitrogen.atoms.toString());

        Molecule ring = newLigand(w, "BZ1", "benzene");
        assertEquals(6, ring.atoms.size());
        // Each ring atom has two bonds. Only the first bond's type is checked, and the neighbour
        // sits 1.4 away, measured in x and y only.
        for (Atom atom : ring.atoms) {
            assertEquals(2, atom.size());
            assertEquals("aromatic", atom.get(0).type);
            Atom next = atom.get(0).another(atom);
            assertEquals(1.4, Math.hypot(atom.xyz[0] - next.xyz[0], atom.xyz[1] - next.xyz[1]), 1e-9);
        }
        // The n=3 ring option gives single bonds, checked here on the first bond of the first
        // atom.
        assertEquals("single", newLigand(w, "CP1", "n=3").atoms.get(0).get(0).type);

        // Reusing the existing id NA1: Submit raises a warning but leaves the dialog open, so
        // Cancel must follow before the latch can count down.
        CountDownLatch done = menu(w, "New Ligand...");
        Window dialog = window("Create New Ligand");
        onEdt(() -> find(dialog, JTextField.class, f -> true).setText("NA1"));
        click(dialog, "Submit");
        assertTrue(answer("Warning").contains("already exists"));
        click(dialog, "Cancel");
        await(done);
        // Still the three ligands NA1, BZ1 and CP1; the rejected id added nothing.
        assertEquals(3, w.lib.size());
    }

    @Test
    public void saveThenOpenGivesTheLigandsBack() throws Exception {
        newLigand(w, "SV1", "O");
        newLigand(w, "SV2", "n=5");
        // The nanoTime suffix keeps each run from reading or overwriting a file left in Env.cwd by
        // an earlier run.
        File file = new File(Env.cwd, "saved-" + System.nanoTime() + ".cif");
        CountDownLatch done = menu(w, "Save...");
        choose("Save", file);
        await(done);

        // Close All empties the library first, so the ligands checked below can only have come
        // from the file.
        await(menu(w, "Close All"));
        assertTrue(w.lib.isEmpty());
        done = menu(w, "Open...");
        choose("Open", file);
        await(done);
        // The file keeps the ligands in the order they were saved.
        assertEquals("[SV1, SV2]", ids());
        assertEquals(5, w.lib.get(1).atoms.size());
        // Restraint list 0 holds the bonds, so the five-membered ring has five.
        assertEquals(5, w.lib.get(1).restraints.get(0).size());

        // Opening the same file again clashes with both loaded ids. Two warnings are answered in
        // turn, the first naming SV1, and nothing is added.
        done = menu(w, "Open...");
        choose("Open", file);
        assertTrue(answer("Warning").contains("SV1"));
        answer("Warning");
        await(done);
        assertEquals(2, w.lib.size());
    }

    /**
     * Builds the ids in the same form as List.toString, so an empty library gives "[]".
     */
    private String ids() {
        StringBuilder ids = new StringBuilder();
        for (Molecule molecule : w.lib) {
            ids.append(ids.length() == 0 ? "" : ", ").append(molecule.key8);
        }
        return "[" + ids + "]";
    }

    @Test
    public void deleteLigandAndCloseAll() {
        newLigand(w, "DL1", "C");
        newLigand(w, "DL2", "C");
        CountDownLatch done = menu(w, "Delete Ligand...");
        Window dialog = window("Delete Ligand");
        // The combo box lists the loaded ligands by id; DL1 is chosen for deletion.
        onEdt(() -> find(dialog, JComboBox.class, c -> true).setSelectedItem("DL1"));
        click(dialog, "Submit");
        await(done);
        assertEquals("[DL2]", ids());

        await(menu(w, "Close All"));
        assertEquals("[]", ids());
        // Close All clears StdLib.shortHeaderMap too, not just the window's list.
        assertTrue(StdLib.shortHeaderMap.isEmpty());
    }

    @Test
    public void eachTableShowsItsRows() {
        CountDownLatch done = menu(w, "Open...");
        // lib.cif loads a ligand whose table windows are titled "TST-TST: " followed by the
        // upper-case table name.
        choose("Open", resource("lib.cif"));
        await(done);
        Molecule link = w.ligand();
        // The expected rows are the atom count, then restraint lists 0 to 3 for bonds, angles,
        // torsions and chiralities. Planes are fixed at 8 rows for this file.
        int[] rows = {link.atoms.size(), link.restraints.get(0).size(), link.restraints.get(1).size(),
            link.restraints.get(2).size(), link.restraints.get(3).size(), 8};
        String[] tables = {"Atoms", "Bonds", "Angles", "Torsions", "Chiralities", "Planes"};
        for (int i = 0; i < tables.length; i++) {
            await(menu(w, tables[i]));
            Window frame = window("TST-TST: " + tables[i].toUpperCase());
            assertEquals(tables[i], rows[i], find(frame, JTable.class, t -> true).getRowCount());
            frame.dispose();
        }
        // A freshly drawn ligand has no bond table yet; the Bonds menu warns and asks for a
        // regularise.
        newLigand(w, "TB1", "C");
        done = menu(w, "Bonds");
        assertTrue(answer("Warning").contains("regularise"));
        await(done);
    }

    @Test
    public void periodicTableChoosesTheElementOfNewAtoms() {
        newLigand(w, "EL1", "C");
        click(w, "Element...");
        Window table = window("Periodic Table");
        // The periodic table buttons carry HTML text. Matching the end ">Cl</td></table></html>"
        // picks chlorine and not carbon or calcium.
        onEdt(() -> find(table, JButton.class, b -> b.getText().endsWith(">Cl</td></table></html>")).doClick());
        assertEquals("Cl", JLigand.choiceOptionButton.getText());
        await(menu(w, "Add Atom"));
        // Numbering runs per element, so the first chlorine is Cl1 even though a C1 exists.
        assertEquals("Cl", w.ligand().atoms.get(1).symbol);
        assertEquals("Cl1", w.ligand().atoms.get(1).key4);
    }

    @Test
    public void addAtomThenUndoAndRedo() {
        Molecule molecule = newLigand(w, "AA1", "C");
        Atom carbon = molecule.atoms.get(0);
        // With C1 selected, the new atom is bonded to it.
        select(w, "C1");
        await(menu(w, "Add Atom"));
        assertEquals("[C1, C2]", molecule.atoms.toString());
        Atom added = molecule.atoms.get(1);
        assertSame(added, carbon.get(0).another(carbon));
        // The new atom sits 1.5 from C1 in the x-y plane.
        assertEquals(1.5, Math.hypot(added.xyz[0] - carbon.xyz[0], added.xyz[1] - carbon.xyz[1]), 1e-9);

        // Undo removes both the atom and the bond recorded on C1; Redo restores both.
        await(menu(w, "Undo"));
        assertEquals("[C1]", molecule.atoms.toString());
        assertTrue(carbon.isEmpty());
        await(menu(w, "Redo"));
        assertEquals("[C1, C2]", molecule.atoms.toString());
        assertEquals(1, carbon.size());
    }

    @Test
    public void addBondThenDeleteAtom() {
        Molecule molecule = newLigand(w, "AB1", "C");
        // With nothing selected, Add Atom leaves the new atom unbonded, as checked just below.
        await(menu(w, "Add Atom"));
        Atom c1 = atom(molecule, "C1"), c2 = atom(molecule, "C2");
        assertTrue(c1.isEmpty());
        select(w, "C1", "C2");
        // With two atoms selected, Add Bond joins them with a single bond.
        await(menu(w, "Add Bond"));
        assertEquals("single", c1.get(0).type);
        assertSame(c2, c1.get(0).another(c1));

        select(w, "C2");
        // Deleting C2 also removes its bond from C1's list, and one Undo brings back both.
        await(menu(w, "Delete Atom"));
        assertEquals("[C1]", molecule.atoms.toString());
        assertTrue(c1.isEmpty());
        await(menu(w, "Undo"));
        assertEquals(1, c1.size());
        assertEquals(2, molecule.atoms.size());
    }

    /**
     * Answers a JOptionPane input dialog: its one text field is filled, then OK is pressed.
     */
    private void input(String text) {
        Window dialog = window("Input");
        onEdt(() -> find(dialog, JTextField.class, f -> true).setText(text));
        click(dialog, "OK");
    }

    @Test
    public void smilesLigandGetsNameAndIdTogetherWithItsMonomer() {
        // CCO gives 3 heavy atoms plus 6 hydrogens, 9 in all.
        Molecule ethanol = fromSmiles(w, "ETO", "CCO");
        assertEquals(9, ethanol.atoms.size());
        // The residue's monomer must follow every name and id change made on the ligand.
        Monomer monomer = ethanol.getResidue().mono;

        CountDownLatch done = menu(w, "Ligand Name...");
        input("ethyl alcohol");
        await(done);
        assertEquals("ethyl alcohol", ethanol.name);
        assertEquals("ethyl alcohol", monomer.name);

        done = menu(w, "Ligand Id...");
        input("ETHANOL1");
        await(done);
        assertEquals("ETHANOL1", ethanol.key8);
        assertEquals("ETHANOL1", monomer.key8);
        // The three-letter key is cut from the new id: ETHANOL1 gives ETH. Undo restores ETO in
        // both key8 and key3.
        assertEquals("ETH", monomer.key3);
        await(menu(w, "Undo"));
        assertEquals("ETO", ethanol.key8);
        assertEquals("ETO", monomer.key3);

        done = menu(w, "Ligand Id...");
        // An id with a space is refused with a warning, and key8 stays as it was.
        input("a b");
        assertTrue(answer("Warning").contains("no spaces"));
        await(done);
        assertEquals("ETO", ethanol.key8);

        // A SMILES ligand with the taken id ETO is refused. This dialog is closed by a
        // window-closing event, and the library still holds one ligand.
        done = menu(w, "From SMILES...");
        Window dialog = window("Enter Smile String");
        onEdt(() -> {
            all(dialog, JTextField.class).get(0).setText("CO");
            all(dialog, JTextField.class).get(1).setText("ETO");
        });
        click(dialog, "Submit");
        assertTrue(answer("Warning").contains("already exists"));
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        await(done);
        assertEquals(1, w.lib.size());
    }

    @Test
    public void libraryLigandChiralityIsChosen() {
        await(fromLibrary(w, "ALA"));
        Molecule alanine = w.ligand();
        assertEquals("ALA", alanine.key8);
        // Restraint list 3 holds the chiralities; ALA has one, on CA.
        GenericRestraint chir = alanine.restraints.get(3).get(0);

        // Two dialogs, both titled Chirality, come in turn: the first picks the centre, the second
        // the option. Option 1 sets the type to both, and Undo returns it to negativ.
        CountDownLatch done = menu(w, "Chirality...");
        Window centres = window("Chirality");
        onEdt(() -> find(centres, JComboBox.class, c -> true).setSelectedItem("CA"));
        click(centres, "OK");
        Window options = window("Chirality");
        onEdt(() -> find(options, JComboBox.class, c -> true).setSelectedItem(chir.getOptions()[1]));
        click(options, "OK");
        await(done);
        assertEquals("both", chir.type);
        await(menu(w, "Undo"));
        assertEquals("negativ", chir.type);

        // deleting an atom of the centre's restraint (here the methyl group) drops it, in one undo step
        Atom centre = atom(alanine, "CA");
        // CB and its three hydrogens: deleting them takes atoms from the CA restraint, so
        // centre.chir is dropped.
        select(w, "CB", "HB1", "HB2", "HB3");
        await(menu(w, "Delete Atom"));
        assertNull(centre.chir);
        await(menu(w, "Undo"));
        // Undo brings back the very same restraint object, not a copy.
        assertSame(chir, centre.chir);
        await(menu(w, "Redo"));
        // Redo deletes the methyl again. Regularise then replaces the ligand with a new Molecule
        // whose CA has no chirality.
        await(menu(w, "Regularise"));
        Molecule regularised = w.ligand();
        assertNotSame(alanine, regularised);
        assertNull(atom(regularised, "CA").chir);

        // Loading ALA again warns that it is already loaded. The size stays 1 because the
        // regularised ligand replaced alanine in the list.
        done = fromLibrary(w, "ALA");
        assertTrue(answer("Warning").contains("already loaded"));
        await(done);
        assertEquals(1, w.lib.size());
    }

    @Test
    public void regulariseAndCorrectBondOrdersReplaceTheLigand() {
        Molecule water = newLigand(w, "RG1", "O");
        await(menu(w, "Regularise"));
        Molecule regularised = w.ligand();
        assertNotSame(water, regularised);
        // Regularising water adds hydrogens named HO1 and HO11 to O1, giving two O–H bonds.
        assertEquals("[HO1, HO11, O1]", regularised.atoms.stream().map(a -> a.key4).sorted().toList().toString());
        assertEquals(2, regularised.restraints.get(0).size());

        CountDownLatch done = menu(w, "Correct Bond Orders");
        // A ligand whose bond orders are already right only gets a message that nothing changed.
        assertTrue(answer("Message").contains("no change"));
        await(done);

        // In ethyne each carbon has a triple bond and one hydrogen. Adding an atom on C1 gives 3 +
        // 1 + 1 = 5 bond orders. Correction lowers C1=C2 to double, giving 4, and replaces the
        // ligand.
        Molecule ethyne = fromSmiles(w, "ETY", "C#C");
        select(w, "C1");
        await(menu(w, "Add Atom"));
        await(menu(w, "Correct Bond Orders"));
        Molecule corrected = w.ligand();
        assertNotSame(ethyne, corrected);
        // Finds the bond from C1 whose other end is C2.
        assertEquals("double", atom(corrected, "C1").stream()
                .filter(b -> b.another(atom(corrected, "C1")).key4.equals("C2")).findFirst().get().type);
    }

    @Test
    public void helpAndAbout() {
        await(menu(w, "Help"));
        Window help = window("Help");
        // The help text is a label that must mention Regularise; Close hides the window.
        assertTrue(find(help, JLabel.class, l -> true).getText().contains("Regularise"));
        click(help, "Close");
        assertFalse(help.isShowing());

        CountDownLatch done = menu(w, "About");
        String about = answer("Message");
        await(done);
        // The about message carries the program version from Versions.program and the library
        // version.
        assertTrue(about, about.contains("version " + Versions.program) && about.contains("library version 0.1"));
    }
}
