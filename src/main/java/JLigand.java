/*
 * Builds the main window. It has a toolbar for the element of new atoms, the list of the session's
 * ligands in lib, and a table of the selected ligand's atoms. Every menu item runs its action
 * through act, which reports failures and then calls refresh to rebuild the list and table from
 * lib. Actions therefore change lib and the molecules and leave the display to refresh. Each
 * Backup applies itself when constructed, so record only stores an action's edits as one group in
 * history, and done counts the groups in effect. undo and redo move done, and replace and closeAll
 * empty the history.
 */
import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The main window's content: the session's ligands and, for the selected one, its atoms. Each
 * menu item runs one action method; the edits of one action form one undo step.
 */
@SuppressWarnings("serial")
class JLigand extends JPanel {
    /** Shows the element that new atoms get. */
    static JButton choiceOptionButton;
    /**
     * The element that added atoms get; it follows the button's text only when the button is
     * pressed.
     */
    String element = "C";

    final GLib lib = new GLib();
    final JMenuBar menuBar = new JMenuBar();
    private final DefaultListModel<String> ligandIds = new DefaultListModel<String>();
    final JList<String> ligandList = new JList<String>(ligandIds);
    private final AbstractTableModel atomModel = new AbstractTableModel() {
        private final String[] names = {"Residue", "Atom", "Element", "x", "y", "z"};

        public int getRowCount() {
            // The count is taken from the current selection each time, so fireTableDataChanged is
            // enough to follow a new ligand.
            return ligand() == null ? 0 : ligand().atoms.size();
        }

        public int getColumnCount() {
            return names.length;
        }

        @Override
        public String getColumnName(int column) {
            return names[column];
        }

        public Object getValueAt(int row, int column) {
            Atom atom = ligand().atoms.get(row);
            if (column == 0) {
                // A residue by its place in the molecule, as link entries number them, and its id.
                List<Residue> residues = ligand().residueList();
                // With one residue the ligand's own id is shown, else the residue monomer's id; an
                // atom of a link's second residue shows "2 " and that monomer's key8.
                return (residues.indexOf(atom.residue) + 1) + " "
                        + (residues.size() == 1 ? ligand().key8 : atom.residue.mono.key8);
            }
            // Columns 3 to 5 map to xyz[0..2], each padded to eight characters with three
            // decimals.
            return column == 1 ? atom.key4 : column == 2 ? atom.symbol : String.format("%8.3f", atom.xyz[column - 3]);
        }
    };
    final JTable atomTable = new JTable(atomModel);
    /**
     * One group of edits per action; groups before done are in effect, groups from done on can be
     * redone.
     */
    private final List<List<Backup>> history = new ArrayList<List<Backup>>();
    private int done = 0;

    JLigand() {
        super(new BorderLayout());
        choiceOptionButton = new JButton(element);
        choiceOptionButton.addActionListener(e -> element = choiceOptionButton.getText());
        JButton periodicTable = new JButton("Element...");
        periodicTable.addActionListener(e -> new PeriodicTableDialog().showDialog());
        JToolBar toolBar = new JToolBar();
        toolBar.add(choiceOptionButton);
        toolBar.add(periodicTable);
        add(toolBar, BorderLayout.NORTH);
        ligandList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting a ligand only reloads the atom table; the list itself is rebuilt by refresh.
        ligandList.addListSelectionListener(e -> atomModel.fireTableDataChanged());
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(ligandList), new JScrollPane(atomTable)),
                BorderLayout.CENTER);

        JMenu file = menu("File");
        item(file, "New Ligand...", this::newLigand);
        item(file, "From Library...", this::fromLibrary);
        item(file, "From SMILES...", this::fromSmiles);
        item(file, "Open...", this::open);
        item(file, "Save...", this::save);
        item(file, "Delete Ligand...", this::deleteLigand);
        item(file, "Close All", this::closeAll);
        item(file, "Exit", this::exit);
        JMenu edit = menu("Edit");
        item(edit, "Undo", this::undo);
        item(edit, "Redo", this::redo);
        item(edit, "Add Atom", this::addAtom);
        item(edit, "Add Bond", this::addBond);
        item(edit, "Delete Atom", this::deleteAtom);
        item(edit, "Ligand Name...", this::ligandName);
        item(edit, "Ligand Id...", this::ligandId);
        item(edit, "Chirality...", this::chirality);
        item(edit, "Regularise", this::regularise);
        item(edit, "Correct Bond Orders", this::correctBondOrders);
        item(edit, "Link Ligands...", this::linkLigands);
        JMenu view = menu("View");
        for (String table : new String[] {"Atoms", "Bonds", "Angles", "Torsions", "Chiralities", "Planes"}) {
            // The upper-case menu text names the table, so "Torsions" gives "TORSIONS".
            item(view, table, () -> viewTable(table.toUpperCase()));
        }
        JMenu help = menu("Help");
        item(help, "Help", this::help);
        item(help, "About", this::about);
    }

    private JMenu menu(String text) {
        return menuBar.add(new JMenu(text));
    }

    private void item(JMenu menu, String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        // Routing every item through act means a failing action shows a dialog and the display is
        // still refreshed.
        item.addActionListener(e -> act(action));
        menu.add(item);
    }

    /**
     * Runs an action; a failure gives an error dialog and the window stays usable.
     */
    void act(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            if (Env.vbPrint) {
                e.printStackTrace(System.err);
            }
            // An exception with no message is shown through toString, which gives at least its
            // class name.
            DialogWindows.showErrorDialog(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // refresh also runs after a failure, so the list shows whatever the action changed before
        // it threw.
        refresh();
    }

    Molecule ligand() {
        int index = ligandList.getSelectedIndex();
        // The range check covers a selection that still points past lib, for example right after a
        // ligand is removed and before refresh runs.
        return index < 0 || index >= lib.size() ? null : lib.get(index);
    }

    private void refresh() {
        int selected = ligandList.getSelectedIndex();
        ligandIds.clear();
        for (Molecule molecule : lib) {
            ligandIds.addElement(molecule.key8);
        }
        // Clearing the model drops the selection, so the old index is put back, capped at the last
        // entry; with an empty lib the index is -1 and nothing is selected.
        ligandList.setSelectedIndex(Math.min(selected, lib.size() - 1));
        atomModel.fireTableDataChanged();
    }

    private void add(Molecule molecule) {
        lib.add(molecule);
        refresh();
        // Runs after refresh has rebuilt the list, so the new last entry exists and becomes the
        // selection.
        ligandList.setSelectedIndex(lib.size() - 1);
    }

    /** Replacing a ligand empties the undo history. */
    private void replace(Molecule old, Molecule molecule) {
        lib.set(lib.indexOf(old), molecule);
        // Earlier groups refer to the old molecule's objects, so the history is emptied and done
        // reset with it.
        history.clear();
        done = 0;
    }

    private Molecule find(String id) {
        for (Molecule molecule : lib) {
            if (molecule.key8.equals(id)) {
                return molecule;
            }
        }
        return null;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<String>();
        for (Molecule molecule : lib) {
            ids.add(molecule.key8);
        }
        return ids;
    }

    private Molecule selectedLigand() {
        if (ligand() == null) {
            // The exception carries the message that act shows in its error dialog; the other
            // throws here work the same way.
            throw new NullPointerException("Please select a ligand first");
        }
        return ligand();
    }

    private List<Atom> selectedAtoms() {
        List<Atom> atoms = new ArrayList<Atom>();
        // Table rows are the ligand's atoms in order, so each selected row indexes atoms; rows
        // come lowest first.
        for (int row : atomTable.getSelectedRows()) {
            atoms.add(selectedLigand().atoms.get(row));
        }
        return atoms;
    }

    private void record(Backup... edits) {
        // A new group discards the redo groups: with four groups and done 2 after two undos,
        // groups 3 and 4 are dropped before this one is added.
        history.subList(done, history.size()).clear();
        history.add(Arrays.asList(edits));
        done++;
    }

    void undo() {
        if (done > 0) {
            List<Backup> step = history.get(--done);
            // A group is undone in reverse order, so an edit that depends on an earlier one, such
            // as a bond to an atom added in the same group, is undone first.
            for (int i = step.size(); i-- > 0;) {
                step.get(i).undo();
            }
        }
    }

    void redo() {
        if (done < history.size()) {
            // Redo replays a group in its recorded order.
            for (Backup edit : history.get(done++)) {
                edit.redo();
            }
        }
    }

    /**
     * Null for an id NewLigandDialog accepts, else what is wrong with it.
     */
    private String idProblem(String id) {
        // Checks run in order, so an id that is both too long and taken is reported only for its
        // length.
        if (id.length() == 0 || id.length() > 8) {
            return "Ligand Id must be 1 - 8 characters";
        } else if (!id.matches("[a-zA-Z0-9-_]+")) {
            return "Ligand Id must consist of these characters: A-Z, a-z, 1-9, -, _ (no spaces allowed)";
        } else if (lib.contains(id)) {
            return "This Ligand Id already exists";
        }
        return null;
    }

    private static Bond bond(Atom atom1, Atom atom2, String type) {
        // The bond is not yet in its atoms' lists: ring adds it itself, and the edit methods hand
        // it to UndoableEditBond.
        Bond bond = new Bond(atom1, atom2, null);
        bond.type = type;
        return bond;
    }

    private static String input(String message, String value) {
        return JOptionPane.showInputDialog(JLMain.mainFrame, message, value);
    }

    private static void inform(String message) {
        JOptionPane.showMessageDialog(JLMain.mainFrame, message);
    }

    // ---------------------------------------------------------------- File

    /**
     * An element gives a one-atom ligand; "n3" to "n7" a ring of carbon atoms 1.4 A apart, "n6B"
     * a benzene ring.
     */
    void newLigand() {
        NewLigandDialog dialog = new NewLigandDialog(lib);
        dialog.showDialog();
        String id = dialog.getLigandId();
        String type = dialog.getAtomType();
        // A cancelled dialog gives a null id; an id that fails idProblem adds nothing here.
        if (id == null || idProblem(id) != null) {
            return;
        }
        // A type starting with "n" selects a ring; any other type is taken as an element symbol.
        Molecule molecule = type.startsWith("n") ? ring(id, type) : new Molecule(id, type);
        molecule.updateSphere();
        add(molecule);
    }

    private static Molecule ring(String id, String type) {
        Molecule molecule = new Molecule(id);
        Residue residue = new Residue();
        residue.name = id;
        residue.key8 = id;
        // The digit after "n" is the ring size, so "n6B" gives 6.
        int n = type.charAt(1) - '0';
        // Radius of a regular polygon with 1.4 A sides: for n = 6 it is 1.4 / (2 sin 30°) = 1.4.
        double radius = 1.4 / (2 * Math.sin(Math.PI / n));
        for (int i = 0; i < n; i++) {
            // Atoms C1 to Cn lie on a circle in the z = 0 plane, the first on the x axis.
            double phi = 2 * Math.PI * i / n;
            molecule.atoms.add(new Atom(residue, "C", "C" + (i + 1), radius * Math.cos(phi), radius * Math.sin(phi), 0));
        }
        for (int i = 0; i < n; i++) {
            // (i + 1) % n closes the ring, bonding the last atom to the first; a type ending in
            // "B" makes every bond aromatic.
            Bond bond = bond(molecule.atoms.get(i), molecule.atoms.get((i + 1) % n), type.endsWith("B") ? "aromatic" : "single");
            bond.atom1.add(bond);
            bond.atom2.add(bond);
        }
        return molecule;
    }

    void fromLibrary() {
        SearchLibraryDialog dialog = new SearchLibraryDialog(new ArrayList<String>(StdLib.shortHeaderMap.keySet()));
        dialog.showDialog();
        String id = dialog.getLigandId();
        // An empty id loads nothing.
        if (id.isEmpty()) {
            return;
        }
        if (lib.contains(id)) {
            DialogWindows.showWarningDialog("'" + id + "' is already loaded");
            return;
        }
        add(new Molecule(StdLib.get(id, false)));
    }

    void fromSmiles() {
        SmileStringDialog dialog = new SmileStringDialog(lib);
        dialog.showDialog();
        if (dialog.canceled()) {
            return;
        }
        Monomer monomer = new Libcheck().smiles(dialog.getLigandId(), dialog.getSmileString());
        monomer.recentre();
        add(new Molecule(monomer));
    }

    void open() {
        JFileChooser chooser = new JFileChooser(Env.cwd);
        if (chooser.showOpenDialog(JLMain.mainFrame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Each molecule of the file is added on its own; ids already in the session are skipped
        // with a warning, and the rest still load.
        for (Molecule molecule : new CifLib(chooser.getSelectedFile()).polymerView()) {
            if (lib.contains(molecule.key8)) {
                DialogWindows.showWarningDialog("'" + molecule.key8 + "' is already loaded and is skipped");
            } else {
                add(molecule);
            }
        }
    }

    /**
     * Links go in first, with their LINK records in the report; then each one-residue ligand the
     * library does not hold yet. One whose id a link uses as a standard monomer is left out, and
     * the report says so.
     */
    void save() {
        JCheckedFileChooser chooser = new JCheckedFileChooser(Env.cwd);
        if (chooser.showSaveDialog(JLMain.mainFrame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        CifLib out = new CifLib();
        String report = "";
        Set<String> standard = new HashSet<String>();
        for (Molecule molecule : lib) {
            List<Residue> residues = molecule.residueList();
            // Only two-residue molecules are treated as links; each one's entries go into out, and
            // its LINK record and the text add returns go into the report.
            if (residues.size() == 2) {
                String added = out.add(molecule);
                report += JLMain.bsn + molecule.linkRecordPDB() + added;
                for (Residue residue : residues) {
                    // The ids of standard monomers that links use are collected, to leave out
                    // ligands of the same id below.
                    if (residue.mono.isStandard()) {
                        standard.add(residue.mono.key8);
                    }
                }
            }
        }
        for (Molecule molecule : lib) {
            // Skips links and other multi-residue molecules, and ligands whose monomer out already
            // holds, such as one a link has added.
            if (molecule.residueList().size() != 1 || out.getMonomer(molecule.key8) != null) {
                continue;
            }
            if (standard.contains(molecule.key8)) {
                report += JLMain.bsn + "'" + molecule.key8
                        + "' is left out: a link in this file uses the standard monomer of that id";
            } else {
                out.add(new Monomer(molecule));
            }
        }
        // The file is written before the report is shown, so a write failure reaches act and no
        // report appears.
        out.toBuffer().writeTo(chooser.getSelectedFile());
        if (!report.isEmpty()) {
            inform("LINK records to put into the model file:" + report);
        }
    }

    private Molecule choose(String action) {
        SelectMoleculeDialog dialog = new SelectMoleculeDialog();
        dialog.showDialog(ids(), action);
        // A cancelled choice gives null, and find gives null for an id no longer in lib.
        return dialog.ligandId == null ? null : find(dialog.ligandId);
    }

    void deleteLigand() {
        Molecule molecule = choose("Delete");
        if (molecule != null) {
            // Removing a ligand leaves the undo history as it is.
            lib.remove(molecule);
        }
    }

    void closeAll() {
        lib.clear();
        StdLib.clear();
        history.clear();
        done = 0;
    }

    void exit() {
        Scratch.clear();
        System.exit(0);
    }

    // ---------------------------------------------------------------- View and Help

    void viewTable(String type) {
        Molecule molecule = selectedLigand();
        // Only the atom table works without restraints; every other table needs a regularised
        // ligand.
        if (!type.equals("ATOMS") && molecule.restraints == null) {
            DialogWindows.showWarningDialog("'" + molecule.key8 + "' has no restraints yet - please regularise it first");
            return;
        }
        new ViewTable().showTable(molecule, type);
    }

    void help() {
        new HelpDialog("Help", "resources/help.html").showDialog();
    }

    void about() {
        inform("Ligand restraint editor, version " + Versions.program + JLMain.bsn
                + "Monomer library version " + StdLib.getVersion());
    }

    // ---------------------------------------------------------------- Edit

    /**
     * An atom of the current element bonded to the selected atom, 1.5 A away from its
     * neighbours; with no atom selected, unbonded beside the molecule.
     */
    void addAtom() {
        Molecule molecule = selectedLigand();
        List<Atom> selected = selectedAtoms();
        Atom partner = selected.isEmpty() ? null : selected.get(0);
        double[] xyz = new double[3];
        if (partner == null) {
            molecule.updateSphere();
            // With no partner, the atom is placed on the +x side, 1.5 A beyond the sphere that
            // updateSphere sets in xyz and radius.
            xyz = new double[] {molecule.xyz[0] + molecule.radius + 1.5, molecule.xyz[1], molecule.xyz[2]};
        } else {
            // away sums unit vectors pointing from each neighbour to the partner; a partner with
            // one neighbour 1 A along -x puts the new atom 1.5 A along +x.
            double[] away = {0, 0, 0};
            for (Bond bond : partner) {
                double[] d = new double[3];
                for (int k = 0; k < 3; k++) {
                    d[k] = partner.xyz[k] - bond.another(partner).xyz[k];
                }
                double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                for (int k = 0; k < 3; k++) {
                    away[k] += d[k] / length;
                }
            }
            double norm = Math.sqrt(away[0] * away[0] + away[1] * away[1] + away[2] * away[2]);
            // Bonds that cancel out, such as two opposite ones, or no bonds at all give a
            // near-zero sum, and +x is used instead.
            if (norm < 1e-3) {
                away = new double[] {1, 0, 0};
                norm = 1;
            }
            for (int k = 0; k < 3; k++) {
                xyz[k] = partner.xyz[k] + 1.5 * away[k] / norm;
            }
        }
        // Without a partner, the atom joins the residue of the molecule's first atom.
        Residue residue = partner == null ? molecule.atoms.get(0).residue : partner.residue;
        Atom atom = new Atom(residue, element, null, xyz[0], xyz[1], xyz[2]);
        // Keys only need to be unique within the residue; with C1 and C2 taken, resetKey gives a
        // new carbon the key C3.
        Set<String> keys = new HashSet<String>();
        for (Atom other : molecule.atoms) {
            if (other.residue == residue) {
                keys.add(other.key4);
            }
        }
        atom.resetKey(keys);
        if (partner == null) {
            // Restraints are cleared in the same undo step; the bond comes after the atom it uses,
            // so undo removes the bond before the atom.
            record(molecule.new UndoableClearRestraints(), molecule.new UndoableAddAtom(atom));
        } else {
            record(molecule.new UndoableClearRestraints(), molecule.new UndoableAddAtom(atom),
                    molecule.new UndoableEditBond(bond(partner, atom, "single"), true));
        }
    }

    void addBond() {
        Molecule molecule = selectedLigand();
        List<Atom> selected = selectedAtoms();
        if (selected.size() != 2) {
            DialogWindows.showWarningDialog("Please select two atoms");
            return;
        }
        // The first two selected rows, in table order.
        Atom atom1 = selected.get(0), atom2 = selected.get(1);
        // Checking one atom's bonds is enough, since a bond is held in both atoms' lists.
        for (Bond bond : atom1) {
            if (bond.another(atom1) == atom2) {
                DialogWindows.showWarningDialog(atom1 + " and " + atom2 + " are bonded already");
                return;
            }
        }
        record(molecule.new UndoableClearRestraints(),
                molecule.new UndoableEditBond(bond(atom1, atom2, "single"), true));
    }

    void deleteAtom() {
        Molecule molecule = selectedLigand();
        List<Atom> selected = selectedAtoms();
        if (selected.isEmpty()) {
            DialogWindows.showWarningDialog("Please select an atom");
            return;
        }
        List<Backup> edits = new ArrayList<Backup>();
        edits.add(molecule.new UndoableClearRestraints());
        for (Atom atom : selected) {
            // Each edit applies itself in its constructor, so the loop walks a copy of the atom's
            // bonds.
            for (Bond bond : new ArrayList<Bond>(atom)) {
                // Bonds are recorded before their atom, so undo restores the atom first and then
                // its bonds.
                edits.add(molecule.new UndoableEditBond(bond, false));
            }
            edits.add(molecule.new UndoableRemoveAtom(atom));
        }
        // Chiral restraints of atoms still in the molecule that use a deleted atom are dropped in
        // the same step.
        for (Atom atom : molecule.atoms) {
            if (atom.chir != null && !Collections.disjoint(atom.chir.atoms, selected)) {
                edits.add(molecule.new UndoableDropChir(atom));
            }
        }
        record(edits.toArray(new Backup[0]));
    }

    /**
     * The monomer of the ligand's single residue when it is not a standard one, else null.
     */
    private static Monomer ownMonomer(Molecule molecule) {
        Residue residue = molecule.getResidue();
        // Links and ligands of a standard monomer give null, so renaming them touches only the
        // molecule.
        return residue == null || residue.mono == null || residue.mono.isStandard() ? null : residue.mono;
    }

    void ligandName() {
        Molecule molecule = selectedLigand();
        String name = input("Ligand name", molecule.name);
        if (name == null) {
            return;
        }
        Monomer monomer = ownMonomer(molecule);
        if (monomer == null) {
            record(molecule.new UndoableEditName(name));
        } else {
            record(molecule.new UndoableEditName(name), monomer.new UndoableEditName(name));
        }
    }

    void ligandId() {
        Molecule molecule = selectedLigand();
        String id = input("Ligand Id", molecule.key8);
        if (id == null) {
            return;
        }
        String problem = idProblem(id);
        if (problem != null) {
            DialogWindows.showWarningDialog(problem);
            return;
        }
        Monomer monomer = ownMonomer(molecule);
        if (monomer == null) {
            record(molecule.new UndoableEditKey8(id));
        } else {
            // The monomer's three-letter code takes up to the first three characters of the id, so
            // "LIG01" gives "LIG".
            record(molecule.new UndoableEditKey8(id), monomer.new UndoableEditKey8(id),
                    monomer.new UndoableEditKey3(id.substring(0, Math.min(3, id.length()))));
        }
    }

    void chirality() {
        Molecule molecule = selectedLigand();
        List<GenericRestraint> chirals = new ArrayList<GenericRestraint>();
        if (molecule.restraints != null) {
            // Only restraints of group 3 with a non-zero sign are offered.
            for (GenericRestraint restraint : molecule.restraints.get(3)) {
                if (restraint.sign != 0) {
                    chirals.add(restraint);
                }
            }
        }
        if (chirals.isEmpty()) {
            DialogWindows.showWarningDialog("'" + molecule.key8 + "' has no chiral centres - regularise it first");
            return;
        }
        List<String> centres = new ArrayList<String>();
        for (GenericRestraint restraint : chirals) {
            // Each centre is named by its restraint's first atom, and the chosen name maps back
            // through its index in centres.
            centres.add(restraint.atoms.get(0).key4);
        }
        Object centre = JOptionPane.showInputDialog(JLMain.mainFrame, "Chiral centre", "Chirality",
                JOptionPane.QUESTION_MESSAGE, null, centres.toArray(), centres.get(0));
        if (centre == null) {
            return;
        }
        GenericRestraint restraint = chirals.get(centres.indexOf(centre));
        List<String> options = Arrays.asList(restraint.getOptions());
        Object choice = JOptionPane.showInputDialog(JLMain.mainFrame, "Chirality of " + centre, "Chirality",
                JOptionPane.QUESTION_MESSAGE, null, options.toArray(), options.get(Math.max(0, restraint.getIndex())));
        if (choice != null) {
            // The chosen option's index selects the new type.
            record(restraint.new UndoableEditType(restraint.getType(options.indexOf(choice))));
        }
    }

    void regularise() {
        Molecule molecule = selectedLigand();
        record(molecule.new UndoableClearRestraints());
        // The molecule that regularise returns takes the old one's place in lib, and replace then
        // empties the undo history.
        replace(molecule, molecule.regularise(true, false, false));
    }

    void correctBondOrders() {
        Molecule molecule = selectedLigand();
        Molecule corrected = molecule.regularise(false, false, false);
        // A null result is taken to mean that no bond order changed.
        if (corrected == null) {
            inform("The bond orders of '" + molecule.key8 + "' need no change");
        } else {
            replace(molecule, corrected);
        }
    }

    // ---------------------------------------------------------------- Links

    void linkLigands() {
        Molecule first = choose("Link");
        // The second dialog opens only after a first choice; cancelling either one ends without a
        // link.
        Molecule second = first == null ? null : choose("Link");
        if (second != null) {
            add(link(first, second));
        }
    }

    /**
     * A molecule of a copy of each ligand, the second shifted beside the first through its
     * residue's transform, under an id made from both ids and new to the session.
     */
    private Molecule link(Molecule first, Molecule second) {
        Molecule link = new Molecule();
        String id = first.key8 + "-" + second.key8;
        // Takes the first free id: "A-B", then "A-B1", "A-B2" and so on.
        for (int n = 1; lib.contains(id); n++) {
            id = first.key8 + "-" + second.key8 + n;
        }
        link.key8 = id;
        link.name = id;
        List<Residue> residues = new ArrayList<Residue>();
        for (Molecule ligand : new Molecule[] {first, second}) {
            Residue residue = ligand.getResidue();
            if (residue == null) {
                throw new NullPointerException("'" + ligand.key8 + "' must have one residue to be linked");
            }
            // A ligand without a monomer gets one built from itself, set on the original residue
            // before the copy is made.
            if (residue.mono == null) {
                residue.mono = new Monomer(ligand);
            }
            Molecule copy = new Molecule(ligand, true);
            link.atoms.addAll(copy.atoms);
            residues.add(copy.atoms.get(0).residue);
        }
        // The flag marks the first residue; linkRequest uses it to match residues to the request's
        // two entries.
        residues.get(0).isFirst = true;
        Transform transform = residues.get(1).transform;
        first.updateSphere();
        second.updateSphere();
        for (int k = 0; k < 3; k++) {
            // The shift moves the second centre onto the first and then along x by both radii plus
            // 1.5 A: with centres at x 0 and 10 and radii 3 and 2, the shift is -10 + 6.5 = -3.5.
            transform.shift[k] = first.xyz[k] - second.xyz[k];
        }
        transform.shift[0] += first.radius + second.radius + 1.5;
        for (Atom atom : link.atoms) {
            // Only atoms of the second copy are moved through the transform.
            if (atom.residue == residues.get(1)) {
                transform.forward(atom.xyz);
            }
        }
        link.updateSphere();
        return link;
    }

    /**
     * The link request given at start: CODE lines of the first ligand, then of the second.
     */
    void linkRequest(File file) {
        OneLigandInfo[] infos = {new OneLigandInfo(), new OneLigandInfo()};
        int which = 0;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            // A line goes to the current ligand first; a line it cannot use moves on to the second
            // ligand, and a line neither can use throws. Once on the second ligand, there is no
            // going back.
            if (!infos[which].consumed(parts) && (which == 1 || !infos[++which].consumed(parts))) {
                throw new NullPointerException("Link request: cannot use the line '" + line + "'");
            }
        }
        Molecule[] ligands = new Molecule[2];
        for (int i = 0; i < 2; i++) {
            OneLigandInfo info = infos[i];
            if (!info.isValid()) {
                throw new NullPointerException("Link request: ligand " + (i + 1) + " is incomplete: '" + info + "'");
            }
            // A ligand given by file is read from that CIF; otherwise its code is looked up in the
            // standard library.
            Monomer monomer = info.file != null ? new CifLib(new File(info.file)).getMonomer()
                    : StdLib.get(info.key3, false);
            if (monomer == null) {
                throw new NullPointerException("Link request: unknown ligand code in '" + info + "'");
            }
            ligands[i] = new Molecule(monomer);
        }
        Molecule link = link(ligands[0], ligands[1]);
        for (Residue residue : link.residueList()) {
            OneLigandInfo info = infos[residue.isFirst ? 0 : 1];
            residue.cootId = 1;
            // The residue id is the chain id followed by the residue number right-aligned in four
            // characters, so chain A with number 12 gives "A  12".
            residue.residueId = info.chainId + String.format("%4s", info.residueNo);
        }
        add(link);
    }
}
