/*
 * Modal dialog that asks for a smile string and a new ligand id, rejecting ids that the given
 * library already holds. showDialog builds the form and blocks. Enter in either field, or Submit,
 * runs the checks in actionPerformed, which either shows a warning and keeps the dialog open or
 * closes it. Cancel and the close box set canceled instead. After showDialog returns, the caller
 * checks canceled() and, if it is false, reads getLigandId and getSmileString.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class SmileStringDialog implements ActionListener {
	private JDialog dialog;
	private JLabel label1, label2;
	private JTextField textField1, textField2;
	private JButton submitButton, cancelButton;
	private GLib targetLib; // checks if an entry already exists
	/**
	 * Cancel and the window's close box set this.
	 */
	private boolean canceled;
	/**
	 * Both are set from the fields on every submit attempt, including rejected ones, so they are
	 * meaningful only when canceled() is false.
	 */
	private String ligandId, smileString;

	SmileStringDialog(GLib targetLib) {
		this.targetLib = targetLib;
	}

	public void showDialog() {
		dialog = new JDialog(JLMain.mainFrame, true); // setModal
		dialog.setTitle("Enter Smile String");

		// set text labels
		label1 = new JLabel("Smile String");
		textField1 = new JTextField(20);
		textField1.addActionListener(this);
		label2 = new JLabel("Ligand Id");
		textField2 = new JTextField(20);
		// Enter in either field submits the same way as the Submit button.
		textField2.addActionListener(this);

		// set buttons
		submitButton = new JButton("Submit");
		submitButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		// add text labels and buttons to panels
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(new JLabel(
				"Please enter a Ligand Id (1 - 8 characters)"
						+ " and Smile String:"));

		JPanel choicePanel1 = new JPanel();
		choicePanel1.setLayout(new BoxLayout(choicePanel1, BoxLayout.X_AXIS));
		choicePanel1.add(label1);
		choicePanel1.add(Box.createRigidArea(new Dimension(5, 0)));
		setComponentSize(textField1, 300, 25);
		choicePanel1.add(textField1);

		JPanel choicePanel2 = new JPanel();
		choicePanel2.setLayout(new BoxLayout(choicePanel2, BoxLayout.X_AXIS));
		choicePanel2.add(label2);
		choicePanel2.add(Box.createRigidArea(new Dimension(21, 0)));
		setComponentSize(textField2, 300, 25);
		choicePanel2.add(textField2);

		JPanel buttomPanel = new JPanel();
		buttomPanel.setLayout(new BoxLayout(buttomPanel, BoxLayout.LINE_AXIS));
		buttomPanel.add(submitButton);
		buttomPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		buttomPanel.add(cancelButton);

		// create outer panel and add internal panels
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
		outerPanel.add(Box.createRigidArea(new Dimension(0, 30)));
		outerPanel.add(topPanel);
		outerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
		outerPanel.add(choicePanel1);
		outerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		outerPanel.add(choicePanel2);
		outerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
		outerPanel.add(buttomPanel);
		outerPanel.setOpaque(true);

		dialog.setContentPane(outerPanel); // add outer panel to dialog

		// set size, shape, location and show
		int dialogWidth = 600;
		int dialogHeight = 400;
		dialog.setSize(new Dimension(dialogWidth, dialogHeight));
		dialog.setLocation(DialogWindows.screenWidth / 2 - dialogWidth / 2,
				DialogWindows.locationTop2);
		// windowClosing only marks the dialog cancelled. The close box then hides it by the
		// JDialog default, so showDialog returns with canceled() true.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textField1.requestFocusInWindow();
					}
				});
			}

			@Override
			public void windowClosing(WindowEvent e) {
				canceled = true;
			}
		});
		// The dialog is modal, so this returns only after a successful submit, Cancel or the close
		// box.
		dialog.setVisible(true);
	}

	// set components to specific sizes
	public void setComponentSize(JComponent currentComponent, int width, int height) {
		Dimension dim = new Dimension(width, height);
		// preferred, minimum and maximum are all set to fix the size
		currentComponent.setPreferredSize(dim);
		currentComponent.setMinimumSize(dim);
		currentComponent.setMaximumSize(dim);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancelButton) {
			canceled = true;
			dialog.setVisible(false);
			dialog.dispose();

		} else if (e.getSource() == textField1 || e.getSource() == textField2
				|| e.getSource() == submitButton) {
			// Only the Ligand Id is checked; the smile string is kept as typed, empty included.
			// Checks run in the order length, characters, uniqueness, and the first one that fails
			// shows its warning while the dialog stays open. For example, "LIG_1" passes length
			// and characters and closes the dialog unless targetLib already contains it.
			ligandId = textField2.getText();
			smileString = textField1.getText();

			// text field must contain 1-8 characters
			if (ligandId.length() == 0 || ligandId.length() > 8)
				DialogWindows.showWarningDialog("Ligand Id must be 1 - 8 characters - please try again");

			// check for invalid characters
			else if (! ligandId.matches("[a-zA-Z0-9-_]+"))
				DialogWindows.showWarningDialog("Ligand Id must consist of these characters: A-Z, a-z, 1-9, -, _ (no spaces allowed) - please try again");

			// check if entry already exists
			else if (targetLib.contains(ligandId))
				DialogWindows.showWarningDialog("This Ligand Id already exists - please enter a new Ligand Id");

			else { // success
				// Success is the only submit path that closes the dialog, and it leaves canceled
				// false.
				dialog.setVisible(false);
				dialog.dispose();
			}
		}
	}

	/**
	 * True after Cancel or the window's close box.
	 */
	boolean canceled() {
		return canceled;
	}

	String getLigandId() {
		return ligandId;
	}

	String getSmileString() {
		return smileString;
	}
}
