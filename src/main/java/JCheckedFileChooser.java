/*
 * Adds a replace confirmation to file approval, so an existing file is overwritten only after the
 * user picks "Save".
 */
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * provides checked overwriting
 */
class JCheckedFileChooser extends JFileChooser
{
    JCheckedFileChooser (File file)
    {
        super(file);
    }


    @Override
    public void approveSelection()
    {
        File selectedFile = getSelectedFile();
        // Only "Save" returns 0; "Cancel" or closing the prompt keeps the chooser open.
        if  (
            selectedFile.isFile() &&
            JOptionPane.showOptionDialog (
                this, "'" + selectedFile.getName() + "' already exists. Do you want to replace it?",
                "File exists", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[]{"Save", "Cancel"}, "Save") != 0
        ) return;

        super.approveSelection();
    }

}
