/*
 * Modal dialog that lets the user pick one ligand from a given list, with the action word shown in
 * its title and prompt. showDialog builds a fresh dialog on each call, fills a combo box from the
 * list and blocks until the dialog closes. actionPerformed stores the chosen item in ligandId on
 * Submit only. The caller then reads ligandId, which is left unchanged by Cancel or the close box.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class SelectMoleculeDialog implements ActionListener {
	/**
	 * Null until Submit. It is never reset, so a later showDialog that is cancelled keeps the
	 * earlier choice.
	 */
	public String ligandId = null;
	private JDialog dialog;
	private JLabel label1;
	private JComboBox ligandList;
	private JButton submitButton, cancelButton;

	public SelectMoleculeDialog() {
	}

	public void showDialog(List<String> ligList, String action) {
		dialog = new JDialog(JLMain.mainFrame, true);
		dialog.setTitle(action + " Ligand");

		// set text labels
		label1 = new JLabel("Choose Ligand");

		// set buttons
		submitButton = new JButton("Submit");
		submitButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		// add text labels and buttons to panels
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(new JLabel("Please choose the ligand which you would like to "
				+ action + ":"));

		JPanel choicePanel = new JPanel();
		choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.LINE_AXIS));
		choicePanel.add(label1);
		choicePanel.add(Box.createRigidArea(new Dimension(23, 0)));
		// Items are the list's strings in order. With an empty list, getSelectedItem returns null,
		// so Submit leaves ligandId null.
		ligandList = new JComboBox(ligList.toArray());
		setComponentSize(ligandList, 150, 30);
		choicePanel.add(ligandList);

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
		outerPanel.add(choicePanel);
		outerPanel.add(Box.createRigidArea(new Dimension(0, 20)));
		outerPanel.add(buttomPanel);
		outerPanel.setOpaque(true);
		dialog.setContentPane(outerPanel); // add outer panel to dialog

		// set size, shape, location and show
		int dialogWidth = DialogWindows.dialogWidth;
		int dialogHeight = DialogWindows.dialogHeight;
		dialog.setSize(new Dimension(dialogWidth, dialogHeight));
		dialog.setLocation(DialogWindows.screenWidth / 2 - dialogWidth / 2,
				DialogWindows.locationTop2);
		// The focus request is queued with invokeLater from windowOpened, so it reaches the combo
		// box once the window is showing.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ligandList.requestFocusInWindow();
					}
				});
			}
		});
		// The dialog is modal, so this call returns only after actionPerformed or the close box
		// hides it.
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
		if (e.getSource() == submitButton) {
			ligandId = (String) ligandList.getSelectedItem();
		}
		// Both buttons close the dialog; only Submit copies the selection first.
		dialog.setVisible(false);
		dialog.dispose();
	}
}
