import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The program's start. An argument names a link request file: CODE lines for the two ligands.
 */
class JLMain {
    static JFrame mainFrame;
    static final String bsn = Env.bsn;

    public static void main(final String[] args) {
        // Scratch is set up first, so it can be cleared when loading the library fails.
        Scratch.init();
        try {
            StdLib.init();
        } catch (RuntimeException e) {
            Scratch.clear();
            // No frame exists yet, so the dialog shows without a parent.
            DialogWindows.showErrorDialog(e.getMessage() + bsn + "CLIBD_MON: " + Env.monDirName);
            System.exit(1);
        }
        new MouseTracer(Toolkit.getDefaultToolkit());
        // The frame is built on the event dispatch thread.
        SwingUtilities.invokeLater(() -> open(args));
    }

    /**
     * The main frame around a JLigand; closing it clears the scratch folder and exits.
     */
    static JLigand open(String[] args) {
        mainFrame = new JFrame("Ligand restraint editor");
        final JLigand ligand = new JLigand();
        mainFrame.setJMenuBar(ligand.menuBar);
        mainFrame.setContentPane(ligand);
        // Closing goes only through windowClosing, so exit clears the scratch folder.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ligand.exit();
            }
        });
        mainFrame.setSize(900, 600);
        mainFrame.setVisible(true);
        if (args.length > 0) {
            // Run through act, so a bad request file gives an error dialog instead of ending the
            // program.
            ligand.act(() -> ligand.linkRequest(new File(args[0])));
        }
        return ligand;
    }
}
