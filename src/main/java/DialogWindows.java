import java.awt.Toolkit;

import javax.swing.JOptionPane;

/**
 * Common places and sizes of the dialogs, and modal messages over the main frame.
 */
abstract class DialogWindows {
    /**
     * Read once, when the class loads.
     */
    static final int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    static final int locationTop = 50;
    static final int locationTop2 = 150;
    static final int dialogWidth = 500;    // the size of SelectMoleculeDialog
    static final int dialogHeight = 250;

    static void showErrorDialog(String message) {
        // Modal. With mainFrame still null, the dialog has no parent frame.
        JOptionPane.showMessageDialog(JLMain.mainFrame, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    static void showWarningDialog(String message) {
        JOptionPane.showMessageDialog(JLMain.mainFrame, message, "Warning", JOptionPane.WARNING_MESSAGE);
    }
}
