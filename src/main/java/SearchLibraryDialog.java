/*
 * Modal dialog for finding a ligand among the headers in StdLib.compHeaderMap and returning its
 * id. The constructor builds the layout, and the list constructor also pre-fills the results area.
 * Each search writes one row per matching header: a space, the key, a tab, the name, then
 * lineSeparator. showDialog blocks while the dialog is open. A click that leaves a selection in
 * the results area parses the key from that row into ligandId and closes the dialog, after which
 * the caller reads getLigandId.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class SearchLibraryDialog implements ActionListener, MouseListener {
	private JDialog dialog;
	private JTextField textField1, textField2;
	private JButton go1, go2;
	private JTextArea textArea;
	private JScrollPane scrollPane;
	/**
	 * Ends each result row and is also used to find row starts in mouseClicked, so the two uses
	 * must agree.
	 */
	private static final String lineSeparator = JLMain.bsn;

	SearchLibraryDialog() {
		dialog = new JDialog(JLMain.mainFrame, true);
		dialog.setTitle("Search Standard Library for Ligand");

		// pre header
		JPanel prePanel = new JPanel();
		JTextArea infoArea = new JTextArea(6, 40);
		infoArea.append("Enter a search string (e.g. P, PL, PLP), click on Search, then double-click on the Ligand Id to load the ligand."
				+ lineSeparator
				+ "A blank search returns all ligands in the library. "
				+ lineSeparator
				+ "Note: it may take a few seconds to load the ligand after double-clicking."
				+ lineSeparator
				+ "Also note that the search is case-sensitive and that most monomers are upper-case, e.g. LYS");
		infoArea.setLineWrap(true);
		infoArea.setWrapStyleWord(true);
		infoArea.setBackground(prePanel.getBackground());
		infoArea.setEditable(false);
		// With every mouse listener removed, the instructions cannot be selected or clicked into,
		// so the area acts as a multi-line label.
		MouseListener[] mouseListeners = infoArea.getMouseListeners();
		for (int i = 0; i < mouseListeners.length; i++)
			infoArea.removeMouseListener(mouseListeners[i]);
		MouseMotionListener[] mouseMotionListeners = infoArea
				.getMouseMotionListeners();
		for (int i = 0; i < mouseMotionListeners.length; i++)
			infoArea.removeMouseMotionListener(mouseMotionListeners[i]);
		prePanel.add(infoArea);

		// main
		JPanel patternPanel1 = new JPanel();
		JPanel patternPanel2 = new JPanel();
		JPanel mainPanel = new JPanel();
		JPanel buttomPanel = new JPanel();

		Font labelFont = new Font("", Font.PLAIN, 12);
		JLabel label1 = new JLabel("Ligand ID");
		patternPanel1.add(label1);
		label1.setFont(labelFont);
		JLabel label2 = new JLabel("Keyword ");
		patternPanel2.add(label2);
		label2.setFont(labelFont);

		textField1 = new JTextField(10);
		patternPanel1.add(textField1);
		textField1.addActionListener(this);
		textField2 = new JTextField(10);
		patternPanel2.add(textField2);
		textField2.addActionListener(this);

		go1 = new JButton("Search");
		patternPanel1.add(go1);
		go1.addActionListener(this);
		go2 = new JButton("Search");
		patternPanel2.add(go2);
		go2.addActionListener(this);

		textArea = new JTextArea(20, 40);
		textArea.setEditable(false);
		scrollPane = new JScrollPane(textArea);
		mainPanel.add(scrollPane);
		textArea.addMouseListener(this);

		JButton cancelButton = new JButton("Cancel");
		// Cancel closes without touching ligandId, so getLigandId still returns the empty string.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		buttomPanel.add(cancelButton);

		// outer container
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
		outerPanel.add(Box.createRigidArea(new Dimension(0, 15)));
		prePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		patternPanel1.setAlignmentX(Component.CENTER_ALIGNMENT);
		patternPanel2.setAlignmentX(Component.CENTER_ALIGNMENT);
		mainPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttomPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		outerPanel.add(prePanel);
		outerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		outerPanel.add(patternPanel1);
		outerPanel.add(patternPanel2);
		outerPanel.add(mainPanel);
		outerPanel.add(buttomPanel);
		outerPanel.setOpaque(true);
		dialog.setContentPane(outerPanel);

		int dialogWidth = 520;
		int dialogHeight = 600;
		dialog.setSize(new Dimension(dialogWidth, dialogHeight));
		dialog.setLocation(DialogWindows.screenWidth / 2 - dialogWidth / 2,
				DialogWindows.locationTop);
	}

	public void showDialog() {
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Focus is requested via invokeLater from windowOpened, so it lands on the Ligand
				// ID field once the window is showing.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textField1.requestFocusInWindow();
					}
				});
			}
		});
		// The dialog is modal, so this returns only after a row is picked, Cancel is pressed or
		// the window is closed.
		dialog.setVisible(true);
	}

	SearchLibraryDialog(List<String> foundLigands) {
		this();
		textArea.setText("");
		for (String ligandName : foundLigands) {
			MonomerHeader header = StdLib.compHeaderMap.get(ligandName);
			// Names missing from compHeaderMap, or whose header key differs, are skipped. Rows use
			// the same format as the searches so that mouseClicked can parse them.
			if (header != null && header.key8.equals(ligandName)) {
				textArea.append(" " + header.key8 + "\t" + header.name + lineSeparator);
			}
		}
		textArea.setCaretPosition(0);
	}

	// main search - searches by ligand Id
	public void actionPerformed(ActionEvent e) {
		// Prefix match on the key, case-sensitive. An empty field matches every header, because
		// startsWith with an empty string is true.
		if (e.getSource() == textField1 || e.getSource() == go1) {
			textArea.setText("");
			String searchItem = textField1.getText();
			for (MonomerHeader header : StdLib.compHeaderMap.values())
				if (header.key8.startsWith(searchItem))
					textArea.append(" " + header.key8 + "\t" + header.name + lineSeparator);
			textArea.setCaretPosition(0);

			// search by keyword by checking if keyword is contained in compound Id description
		} else if (e.getSource() == textField2 || e.getSource() == go2) {
			textArea.setText("");
			String searchItem = textField2.getText();
			// Substring match on the name, so an empty keyword likewise lists every header.
			for (MonomerHeader header : StdLib.compHeaderMap.values())
				if (header.name.contains(searchItem))
					textArea.append(" " + header.key8 + "\t" + header.name + lineSeparator);
			textArea.setCaretPosition(0);
		}
	}

	// get ligand Id of the clicked line - load this ligand
	public void mouseClicked(MouseEvent e) {
		// A double-click selects a word, and that selection is what this handler needs; clicks
		// that leave no selection are ignored.
		if (textArea.getSelectedText() == null)
			return;
		String text = textArea.getText(); // get ligand id - text positions adjusted for the separator at the start of a line
		// Searching back from one before the selection start finds the separator that ends the
		// previous row. The key begins after that separator and the row's leading space; for
		// example, a one-character separator at index 20 puts the key at 22.
		int selStart = textArea.getSelectionStart() - 1;
		int selEnd = text.lastIndexOf(lineSeparator, selStart) + 1 + lineSeparator.length();
		// With no earlier separator, lastIndexOf gives -1 and the sum equals
		// lineSeparator.length(). A two-character separator therefore gives 2, which is reset to
		// 1, the index just past the first row's leading space.
		if (selEnd == 2) // first line has no preceding separator
			selEnd = 1;
		// The key runs from there up to the row's tab.
		ligandId = text.substring(selEnd, text.indexOf("\t", selEnd));
		dialog.setVisible(false);
		dialog.dispose();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Empty until a row is chosen.
	 */
	String ligandId = "";

	String getLigandId() {
		return ligandId;
	}
}
