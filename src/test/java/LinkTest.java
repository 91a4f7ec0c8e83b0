/*
 * Drives the JLigand window through its menus and dialogs with the TestSupport helpers it
 * inherits. Two library ligands are linked, a first save must report an error, and the link is
 * then edited and regularised. A second save writes the file, which is read back and checked. A
 * second test opens the program with request files, one valid and two refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;

import org.junit.Test;

/**
 * Linking two ligands, saving the link, and the link request given at start.
 */
public class LinkTest extends TestSupport {

    /**
     * Swing components must be touched on the event thread, so the combo box choice is made
     * through onEdt before Submit is pressed.
     */
    private static void pick(String title, String id) {
        Window dialog = window(title);
        onEdt(() -> find(dialog, JComboBox.class, c -> true).setSelectedItem(id));
        click(dialog, "Submit");
    }

    @Test
    public void linkedLigandsAreSavedAsModsAndALink() throws Exception {
        JLigand w = window();
        await(fromLibrary(w, "EOH"));
        await(fromLibrary(w, "GOL"));
        // The latch is awaited only after both pick dialogs are answered, because the menu action
        // waits on them.
        CountDownLatch done = menu(w, "Link Ligands...");
        pick("Link Ligand", "EOH");
        pick("Link Ligand", "GOL");
        await(done);
        Molecule link = w.ligand();
        assertEquals("EOH-GOL", link.key8);
        assertEquals(2, link.residueList().size());
        // Residue.compareTo puts a residue with isFirst set ahead of the others.
        assertTrue(link.residueList().get(0).isFirst);

        File file = new File(Env.cwd, "link-" + System.nanoTime() + ".cif");
        done = menu(w, "Save...");
        choose("Save", file);
        // This save comes before any bond joins the two residues and must produce an error dialog.
        assertTrue(answer("Error").length() > 0);
        await(done);

        // Deletes EOH:HO and GOL:H11, then bonds EOH:O to GOL:C1. That bond is the one the LINK
        // record reports later.
        select(w, "EOH:HO", "GOL:H11");
        await(menu(w, "Delete Atom"));
        select(w, "EOH:O", "GOL:C1");
        await(menu(w, "Add Bond"));
        await(menu(w, "Regularise"));
        // both residues hold a C1; the atom list tells them apart
        Molecule regularised = w.ligand();
        // The first two characters are dropped to find the atom by name. The full string is what
        // columns 0 and 1 of the atom's table row must join to.
        for (String name : new String[] {"1 EOH:C1", "2 GOL:C1"}) {
            int row = regularised.atoms.indexOf(atom(regularised, name.substring(2)));
            assertEquals(name, w.atomTable.getValueAt(row, 0) + ":" + w.atomTable.getValueAt(row, 1));
        }
        // the standard ligands themselves stay open, and are left out beside a link that uses them
        done = menu(w, "Save...");
        choose("Save", file);
        String report = answer("Message");
        await(done);
        assertTrue(report, report.contains(
                "LINK         O   EOH A 111                 C1  GOL B 222                EOH-GOL"));
        assertTrue(report, report.contains("'EOH' is left out") && report.contains("'GOL' is left out"));

        Molecule read = new CifLib(file).polymerView().get(0);
        assertEquals("EOH-GOL", read.key8);
        Map<Residue, Molecule> mods = read.residueView();
        assertEquals("[EOHmod1, GOLmod1]", mods.values().stream().map(m -> m.key8).toList().toString());
        // The first mod has 8 atoms once its hydrogen is deleted.
        assertEquals(8, mods.values().iterator().next().atoms.size());
        assertEquals(link.atoms.size(), read.atoms.size());
    }

    private static File request(String text) throws Exception {
        File file = File.createTempFile("request", ".txt");
        new CharArray(text).writeTo(file);
        return file;
    }

    @Test
    public void linkRequestGivenAtStart() throws Exception {
        init();
        File file = request("CODE EOH A 12\nCODE GOL B 345\n");
        JLigand[] w = new JLigand[1];
        // The one-element array lets the lambda hand out the window that JLMain.open returns.
        await(start(() -> w[0] = JLMain.open(new String[] {file.getPath()})));
        Molecule link = w[0].ligand();
        assertEquals("EOH-GOL", link.key8);
        Atom oxygen = atom(link, "EOH:O"), carbon = atom(link, "GOL:C1");
        // The bond is added to both atoms so that linkRecordPDB has a link bond to print, with the
        // chains and numbers from the request.
        Bond bond = new Bond(oxygen, carbon, null);
        oxygen.add(bond);
        carbon.add(bond);
        assertTrue(link.linkRecordPDB(), link.linkRecordPDB().contains(" O   EOH A  12                 C1  GOL B 345"));

        // A request with one CODE line is refused as incomplete, and one naming ZZZ is refused as
        // an unknown ligand code.
        String[] one = {request("CODE EOH A 12\n").getPath()};
        start(() -> JLMain.open(one));
        assertTrue(answer("Error").contains("incomplete"));
        String[] unknown = {request("CODE EOH A 12\nCODE ZZZ B 3\n").getPath()};
        start(() -> JLMain.open(unknown));
        assertTrue(answer("Error").contains("unknown ligand code"));
    }
}
