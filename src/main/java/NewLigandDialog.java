/*
 * Shows a modal dialog asking for a new ligand id and a starting atom type, and keeps both once
 * the input passes checks. A caller builds it with the target library, calls showDialog, which
 * blocks until the dialog closes, then reads getLigandId and getAtomType.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class NewLigandDialog implements ActionListener {
	private JDialog dialog;
	private JLabel label1, label2;
	private JTextField textField1;
	private JButton submitButton, cancelButton;
	private JComboBox atomTypeList;
	/**
	 * Entries other than element symbols are translated by getAtomType.
	 */
	private String atomTypeArray[] = { "C", "N", "O", "H", "S", "F", "Cl", "Br", "I", "P", "n=3", "n=4", "n=5", "n=6",
			"benzene", "n=7"};

	private GLib targetLib;
	String ligandId;
	String atomType;

	NewLigandDialog (GLib targetLib) {
		this.targetLib = targetLib;
	}

	public void showDialog () {
		// Modal, so setVisible at the end of this method does not return until the dialog is
		// disposed.
		dialog = new JDialog(JLMain.mainFrame, true);
		dialog.setTitle("Create New Ligand");
		label1 = new JLabel("Ligand Id");
		textField1 = new JTextField(10);
		textField1.addActionListener(this);
		label2 = new JLabel("Atom Type");
		submitButton = new JButton("Submit");
		submitButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(new JLabel("Please enter a Ligand Id (1 - 8 characters) and initial Atom Type:"));
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
		panel1.add(label1);
		panel1.add(Box.createRigidArea(new Dimension(20, 0)));
		setComponentSize(textField1, 150, 25);
		panel1.add(textField1);
		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.LINE_AXIS));
		panel2.add(label2);
		panel2.add(Box.createRigidArea(new Dimension(10, 0)));
		atomTypeList = new JComboBox(atomTypeArray);
		atomTypeList.setSelectedIndex(0);
		setComponentSize(atomTypeList, 150, 30);
		panel2.add(atomTypeList);
		JPanel panel3 = new JPanel();
		panel3.setLayout(new BoxLayout(panel3, BoxLayout.LINE_AXIS));
		panel3.add(submitButton);
		panel3.add(Box.createRigidArea(new Dimension(10, 0)));
		panel3.add(cancelButton);
		JPanel panel4 = new JPanel();
		panel4.setLayout(new BoxLayout(panel4, BoxLayout.PAGE_AXIS));
		panel4.add(Box.createRigidArea(new Dimension(0, 30)));
		panel4.add(panel);
		panel4.add(Box.createRigidArea(new Dimension(0, 20)));
		panel4.add(panel1);
		panel4.add(Box.createRigidArea(new Dimension(0, 5)));
		panel4.add(panel2);
		panel4.add(Box.createRigidArea(new Dimension(0, 20)));
		panel4.add(panel3);
		panel4.setOpaque(true);
		dialog.setContentPane(panel4);
		int dialogWidth = 500;
		dialog.setSize(new Dimension(dialogWidth, 400));
		// Centres the dialog horizontally using its fixed width of 500.
		dialog.setLocation(DialogWindows.screenWidth / 2 - dialogWidth / 2, DialogWindows.locationTop2);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened (WindowEvent e) {
				// Focus is requested after opening, deferred to the event thread, so the user can
				// type the id at once.
				SwingUtilities.invokeLater(new Runnable() {
					public void run () {
						textField1.requestFocusInWindow();
					}
				});
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Setting preferred, minimum and maximum to the same size stops BoxLayout from stretching or
	 * shrinking the component.
	 */
	public void setComponentSize (JComponent component, int width, int height) {
		Dimension dimension = new Dimension(width, height);
		component.setPreferredSize(dimension);
		component.setMinimumSize(dimension);
		component.setMaximumSize(dimension);
	}

	/**
	 * Enter in the text field and the Submit button take the same path; only Cancel closes without
	 * checks.
	 */
	public void actionPerformed (ActionEvent ev) {
		if (ev.getSource() == cancelButton) {
			dialog.setVisible(false);
			dialog.dispose();
		} else if (ev.getSource() == textField1 || ev.getSource() == submitButton) {
			ligandId = textField1.getText();
			atomType = (String) atomTypeList.getSelectedItem();
			// A failed check shows a warning and leaves the dialog open for another try.
			if (ligandId.length() == 0 || ligandId.length() > 8) {
				DialogWindows.showWarningDialog("Ligand Id must be 1 - 8 characters - please try again");
			} else if (!ligandId.matches("[a-zA-Z0-9-_]+")) {
				DialogWindows.showWarningDialog("Ligand Id must consist of these characters: A-Z, a-z, 1-9, -, _ "
						+ "(no spaces allowed) - please try again");
			} else if (targetLib.contains(ligandId)) {
				DialogWindows.showWarningDialog("This Ligand Id already exists - please enter a new Ligand Id");
			} else {
				// Only here, with all checks passed, does submission close the dialog.
				dialog.setVisible(false);
				dialog.dispose();
			}
		}
	}

	String getLigandId () {
		return ligandId;
	}

	/**
	 * Returns null if nothing was submitted; maps "benzene" to "n6B", "n=5" to "n5", and returns
	 * element symbols such as "Cl" unchanged.
	 */
	String getAtomType () {
		if (atomType == null) {
			return null;
		}
		if (atomType.equals("benzene")) {
			return "n6B";
		}
		if (atomType.startsWith("n=")) {
			return "n" + atomType.charAt(2);
		}
		return atomType;
	}
}
