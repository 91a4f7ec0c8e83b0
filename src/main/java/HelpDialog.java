/*
 * Loads a text resource once at construction and shows it in a modal-less dialog with a Close
 * button when showDialog is called. If loading fails an error dialog is shown and title stays
 * null, which makes every later showDialog call return without showing anything. Each showDialog
 * call builds a fresh 800 by 600 dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * shows the text of a resource stream in a dialog with a close button
 */
class HelpDialog
{
    private final static String lineBreak = JLMain.bsn;

    private String text, title;

    public HelpDialog(String title, String stream)
    {
        try {
            // title is assigned only after the text loads, so a failed load leaves it null.
            text = new CharArray(getClass().getResourceAsStream(stream)).toString();  // resource path relative to this class
            this.title = title;
        } catch (Exception q) {
            if (Env.vbPrint) q.printStackTrace(System.err);
            // Reports the missing resource to the user instead of failing, so the help entry
            // simply becomes inert.
            DialogWindows.showErrorDialog (stream + " not found." + lineBreak + title + " will not be available.");
        }
    }


    public void showDialog ()
    {
        // Null title or text means loading failed in the constructor.
        if (title == null || text == null) return;

        final JDialog dialog = new JDialog(JLMain.mainFrame, title);
        JLabel helpText = new JLabel(text);
        helpText.setHorizontalAlignment(JLabel.LEFT);
        helpText.setVerticalAlignment(JLabel.TOP);
        helpText.setFont (new Font("", Font.PLAIN, 12));

        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent q)
            {
                dialog.setVisible(false);
                // Disposing frees the window, which suits a dialog that is rebuilt on every
                // showDialog call.
                dialog.dispose();
            }
        });
        JPanel panel2 = new JPanel();
        panel2.setLayout (new FlowLayout (FlowLayout.CENTER));
        panel2.add (close);
        panel2.setBorder (BorderFactory.createEmptyBorder(0, 0, 5, 5));

        JPanel holder = new JPanel ( new BorderLayout ());
        holder.add (helpText, BorderLayout.CENTER);
        holder.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));

        JPanel panel = new JPanel ( new BorderLayout ( ));
        // The text sits at the top of the panel and the Close button at the bottom.
        panel.add  (holder, BorderLayout.NORTH);
        panel.add  (panel2, BorderLayout.SOUTH);
        int  panelHeight = 600,
             panelWidth  = 800;
        panel.setOpaque (true);
        dialog.setContentPane (panel);
        dialog.setSize  (new Dimension(panelWidth, panelHeight));
        // Centres the dialog horizontally: with a screen 1920 wide the left edge is 960 - 400 =
        // 560.
        dialog.setLocation(DialogWindows.screenWidth/2-panelWidth/2, DialogWindows.locationTop);

        dialog.setVisible(true);

    }

}
