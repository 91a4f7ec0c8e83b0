/*
 * Helpers shared by the test classes. init loads Scratch and StdLib once per run. The GUI helpers
 * then drive real windows from the test thread. Actions that can open a modal dialog are queued
 * with invokeLater, because a modal dialog keeps its caller waiting. The test thread polls for
 * windows by title, edits them through onEdt, and finally awaits the action's latch.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The session set up once per test run, and helpers that drive the real windows.
 */
class TestSupport {
    /**
     * Set once the libraries are loaded; init is synchronized so that two test classes can't load
     * them twice.
     */
    private static boolean ready = false;

    static synchronized void init() {
        if (!ready) {
            Scratch.init();
            StdLib.init();
            ready = true;
        }
    }

    static File resource(String name) {
        // Resolved against the working directory, one level up.
        return new File("../src/test/resources/" + name);
    }

    /** A canonical text of a molecule: atoms and restraints, sorted. */
    static String dump(Molecule molecule) {
        // A sorted set makes the text independent of atom and restraint order, though identical
        // lines collapse into one.
        TreeSet<String> lines = new TreeSet<String>();
        for (Atom atom : molecule.atoms) {
            lines.add("atom " + (atom.residue == null ? "" : atom.residue.key8 + ":") + atom.key4 + " " + atom.symbol
                    + " " + atom.energy + " " + atom.charge + " " + CifLoop.format((float) atom.xyz[0]) + " "
                    + CifLoop.format((float) atom.xyz[1]) + " " + CifLoop.format((float) atom.xyz[2]));
        }
        // Only restraint lists 0 to 4 are written, and a molecule without restraints gives atom
        // lines alone.
        for (int i = 0; molecule.restraints != null && i < 5; i++) {
            for (GenericRestraint r : molecule.restraints.get(i)) {
                lines.add(i + " " + r.atoms + " " + r.key + " " + r.type + " "
                        + (r.value == null ? "-" : r.value.mean + "/" + r.value.sd) + " "
                        + (r.sigma == null ? "-" : r.sigma.sd) + " " + r.period);
            }
        }
        return molecule.key8 + " " + molecule.name + "\n" + String.join("\n", lines);
    }

    // ------------------------------------------------------------ GUI

    static JLigand window() {
        init();
        // A one-element array lets the lambda hand the opened window back.
        JLigand[] window = new JLigand[1];
        onEdt(() -> window[0] = JLMain.open(new String[0]));
        return window[0];
    }

    static void onEdt(Runnable action) {
        try {
            // Blocks until the action has run. The checked exceptions of invokeAndWait are
            // rethrown unchecked so that callers need no throws clause.
            SwingUtilities.invokeAndWait(action);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts an action on the event thread; await() waits until it is done. */
    static CountDownLatch start(Runnable action) {
        // invokeLater keeps the test thread free when the action opens a modal dialog. The latch
        // counts down only after the action returns, that is after its dialogs are closed.
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            action.run();
            done.countDown();
        });
        return done;
    }

    static void await(CountDownLatch done) {
        try {
            // Fails the test after 120 seconds. The empty onEdt that follows flushes events the
            // action queued before the test reads any state.
            assertTrue("the action did not finish", done.await(120, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        onEdt(() -> { });
    }

    /** Runs a menu item of the main window, as a click does. */
    static CountDownLatch menu(JLigand window, String text) {
        // Searches only the direct items of each top menu, by exact text, and takes the first
        // match.
        for (int i = 0; i < window.menuBar.getMenuCount(); i++) {
            JMenu menu = window.menuBar.getMenu(i);
            for (int k = 0; k < menu.getItemCount(); k++) {
                JMenuItem item = menu.getItem(k);
                if (item.getText().equals(text)) {
                    return start(item::doClick);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Waits for a showing window whose title starts with the text. */
    static Window window(String title) {
        // Polls every 50 ms for up to a minute. Only dialogs and frames have titles here. The
        // prefix match returns the first showing window found, so two open dialogs titled
        // Chirality can't be told apart.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && t != null && t.startsWith(title)) {
                    return w;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // On timeout, the failure lists every showing window together with any option-pane
        // messages, to show what appeared instead.
        List<String> showing = new ArrayList<String>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                showing.add(w instanceof Dialog ? ((Dialog) w).getTitle() + " " + all(w, JOptionPane.class).stream()
                        .map(p -> String.valueOf(p.getMessage())).toList() : String.valueOf(w));
            }
        }
        throw new AssertionError("no window " + title + " but " + showing);
    }

    /**
     * Walks the component tree depth first, so matches nested inside matches are included too.
     */
    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (T c : all(container, type)) {
            if (test.test(c)) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + container);
    }

    /** Clicks a button and waits until the events it caused are handled or a modal dialog waits. */
    static void click(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        // The click is queued instead of run with invokeAndWait. The empty onEdt then returns once
        // the handler is done, or once it has opened a modal dialog, whose loop keeps handling
        // events.
        SwingUtilities.invokeLater(button::doClick);
        onEdt(() -> { });
    }

    /** The message of a JOptionPane window, which is then closed with its first button. */
    static String answer(String title) {
        Window w = window(title);
        JOptionPane pane = find(w, JOptionPane.class, p -> true);
        assertNotNull(pane);
        String message = String.valueOf(pane.getMessage());
        // Pressing the first button closes the pane; for a warning or message that is its only
        // button.
        onEdt(() -> all(pane, javax.swing.JButton.class).get(0).doClick());
        return message;
    }

    // ------------------------------------------------------------ jobs used by several tests

    static Molecule newLigand(JLigand window, String id, String type) {
        CountDownLatch done = menu(window, "New Ligand...");
        Window dialog = window("Create New Ligand");
        onEdt(() -> {
            find(dialog, JTextField.class, f -> true).setText(id);
            find(dialog, JComboBox.class, c -> true).setSelectedItem(type);
        });
        click(dialog, "Submit");
        await(done);
        return window.ligand();
    }

    /** File > From Library..., searching the id and double-clicking its line; await() the result. */
    static CountDownLatch fromLibrary(JLigand window, String id) {
        CountDownLatch done = menu(window, "From Library...");
        Window dialog = window("Search Standard Library");
        onEdt(() -> find(dialog, JTextField.class, f -> true).setText(id));
        click(dialog, "Search");
        // The search result is a text area with one line per entry, and the id appears after a
        // space and before a tab. The id is selected, then a click event with a click count of 2
        // is sent at 5,5.
        JTextArea area = find(dialog, JTextArea.class, a -> a.getText().contains(" " + id + "\t"));
        onEdt(() -> {
            int at = area.getText().indexOf(" " + id + "\t") + 1;
            area.select(at, at + id.length());
            area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        });
        return done;
    }

    static Molecule fromSmiles(JLigand window, String id, String smiles) {
        CountDownLatch done = menu(window, "From SMILES...");
        Window dialog = window("Enter Smile String");
        // The first text field takes the SMILES string, the second the id.
        List<JTextField> fields = all(dialog, JTextField.class);
        onEdt(() -> {
            fields.get(0).setText(smiles);
            fields.get(1).setText(id);
        });
        click(dialog, "Submit");
        await(done);
        return window.ligand();
    }

    /** Selects the atoms, named key4 or residue:key4, in the atom list of the selected ligand. */
    static void select(JLigand window, String... names) {
        onEdt(() -> {
            // The atom table's rows are taken to be in the same order as the ligand's atom list.
            window.atomTable.clearSelection();
            List<Atom> atoms = window.ligand().atoms;
            for (String name : names) {
                int row = atoms.indexOf(atom(window.ligand(), name));
                window.atomTable.addRowSelectionInterval(row, row);
            }
        });
    }

    /** Runs a file chooser's job on a file. */
    static void choose(String title, File file) {
        // The file chooser sits inside the window with the given title. approveSelection acts as
        // its approve button does.
        JFileChooser chooser = find(window(title), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The atom named key4 or residue:key4. */
    static Atom atom(Molecule molecule, String name) {
        for (Atom atom : molecule.atoms) {
            // The bare key4 is tried first, then the residue:key4 form.
            if (name.equals(atom.key4) || name.equals(atom.residue.key8 + ":" + atom.key4)) {
                return atom;
            }
        }
        return null;
    }
}
