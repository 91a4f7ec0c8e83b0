/*
 * Displays one kind of molecular data, either the atoms or one of five restraint lists, as a
 * read-only Swing table in its own window. A caller creates a ViewTable and calls showTable with a
 * molecule and a type string. showTable opens a frame that uses this panel as its content, builds
 * a MyTableModel and fills it for the requested type. It then wraps the model in a JTable inside a
 * scroll pane. The inner model holds column names and a two-dimensional cell array, built once by
 * its showTable and afterwards only read by the JTable through the AbstractTableModel callbacks.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class ViewTable extends JPanel {
    public ViewTable() {
        // GridLayout with one row and zero columns places added components side by side in a
        // single row, so the one scroll pane added later stretches to fill the whole panel.
        super(new GridLayout(1, 0));
    }

    /**
     * The frame is shown before the table exists; the scroll pane is added to the already visible
     * panel afterwards.
     */
    public void showTable(Molecule mole, String tableType) {
        JFrame frame = new JFrame(mole.key8 + ": " + tableType);
        setOpaque(true);
        frame.setContentPane(this);
        frame.pack();
        int wi = 800;
        frame.setSize(wi, 600);
        // Centres the 800-pixel frame horizontally: on a 1920-pixel screen the left edge is 960 -
        // 400 = 560.
        frame.setLocation(DialogWindows.screenWidth / 2 - wi / 2, DialogWindows.locationTop);
        frame.setVisible(true);

        MyTableModel tableModel = new MyTableModel(mole);
        // Must run before the JTable is built, because the JTable asks the model for its column
        // count and names when it is constructed.
        tableModel.showTable(tableType);

        JTable table = new JTable(tableModel);
        table.setForeground(Color.BLACK);
        table.setGridColor(Color.LIGHT_GRAY);
        table.setPreferredScrollableViewportSize(new Dimension(1000, 700));

        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane);
        // Needed because the scroll pane is added after the frame was packed and shown; without a
        // new layout pass the added child would not be sized or displayed.
        revalidate();
    }

    /**
     * Builds all of its content up front from the molecule; the JTable reads that content only
     * through the overridden getters below.
     */
    class MyTableModel extends AbstractTableModel {
        private Molecule mole = null;
        private String[] columnNames = null;
        private Object[][] data = null;

        public MyTableModel(Molecule mole) {
            this.mole = mole;
        }

        /**
         * Recognised types are ATOMS, BONDS, ANGLES, TORSIONS, CHIRALITIES and PLANES; any other
         * string leaves columnNames and data null. The restraint tables read mole.restraints by
         * fixed index: 0 bonds, 1 angles, 2 torsions, 3 chiralities, 4 planes.
         */
        public void showTable(String tableType) {
            if (tableType.equals("ATOMS")) {
                int kount = 7;
                columnNames = new String[kount];
                columnNames[0] = "Atom Id";
                columnNames[1] = "Atom Type Symbol";
                columnNames[2] = "Atom Type Energy";
                columnNames[3] = "Atom Partial Charge";
                columnNames[4] = "x";
                columnNames[5] = "y";
                columnNames[6] = "z";
                data = new Object[mole.atoms.size()][kount];
                int nrows = mole.atoms.size();
                for (int j = 0; j < nrows; j++) {
                    Atom atom = mole.atoms.get(j);
                    data[j][0] = atom.key4;
                    data[j][1] = atom.symbol;
                    data[j][2] = atom.energy;
                    data[j][3] = atom.charge;
                    // Coordinates become strings with three decimals in an eight-character field,
                    // so 1.5 shows as "   1.500" and the columns line up.
                    data[j][4] = String.format("%8.3f", atom.xyz[0]);
                    data[j][5] = String.format("%8.3f", atom.xyz[1]);
                    data[j][6] = String.format("%8.3f", atom.xyz[2]);
                }
            } else if (tableType.equals("BONDS")) {
                int kount = 5;
                columnNames = new String[kount];
                columnNames[0] = "Atom Id1";
                columnNames[1] = "Atom Id2";
                columnNames[2] = "Bond Type";
                columnNames[3] = "Bond Dist";
                columnNames[4] = "Bond Dist Esd";
                // Each bond restraint must hold at least two atoms; each row lists the pair, the
                // type, and the mean distance with its standard deviation.
                List<GenericRestraint> brestlist = mole.restraints.get(0);
                data = new Object[brestlist.size()][kount];
                int nrows = brestlist.size();
                for (int j = 0; j < nrows; j++) {
                    GenericRestraint br = brestlist.get(j);
                    data[j][0] = br.atoms.get(0).key4;
                    data[j][1] = br.atoms.get(1).key4;
                    data[j][2] = br.type;
                    data[j][3] = br.value.mean;
                    data[j][4] = br.value.sd;
                }
            } else if (tableType.equals("ANGLES")) {
                int kount = 5;
                columnNames = new String[kount];
                columnNames[0] = "Atom Id1";
                columnNames[1] = "Atom Id2";
                columnNames[2] = "Atom Id3";
                columnNames[3] = "Bond Angle";
                columnNames[4] = "Bond Angle Esd";
                // Each angle restraint must hold at least three atoms, taken in list order as the
                // three atoms of the angle.
                List<GenericRestraint> arestlist = mole.restraints.get(1);
                data = new Object[arestlist.size()][kount];
                int nrows = arestlist.size();
                for (int j = 0; j < nrows; j++) {
                    GenericRestraint ar = arestlist.get(j);
                    data[j][0] = ar.atoms.get(0).key4;
                    data[j][1] = ar.atoms.get(1).key4;
                    data[j][2] = ar.atoms.get(2).key4;
                    data[j][3] = ar.value.mean;
                    data[j][4] = ar.value.sd;
                }
            } else if (tableType.equals("TORSIONS")) {
                int kount = 7;
                columnNames = new String[kount];
                columnNames[0] = "Id";
                columnNames[1] = "Atom Id1";
                columnNames[2] = "Atom Id2";
                columnNames[3] = "Atom Id3";
                columnNames[4] = "Atom Id4";
                columnNames[5] = "Torsion Angle";
                columnNames[6] = "Torsion Angle Esd";
                // Each torsion restraint must hold at least four atoms, and its own key fills the
                // first column.
                List<GenericRestraint> trestlist = mole.restraints.get(2);
                data = new Object[trestlist.size()][kount];
                int nrows = trestlist.size();
                for (int j = 0; j < nrows; j++) {
                    GenericRestraint tr = trestlist.get(j);
                    data[j][0] = tr.key;
                    data[j][1] = tr.atoms.get(0).key4;
                    data[j][2] = tr.atoms.get(1).key4;
                    data[j][3] = tr.atoms.get(2).key4;
                    data[j][4] = tr.atoms.get(3).key4;
                    data[j][5] = tr.value.mean;
                    data[j][6] = tr.value.sd;
                }
            } else if (tableType.equals("CHIRALITIES")) {
                int kount = 11;
                columnNames = new String[kount];
                columnNames[0] = "Id";
                columnNames[1] = "Id Centre";
                columnNames[2] = "Atom Id1";
                columnNames[3] = "Atom Id2";
                columnNames[4] = "Atom Id3";
                columnNames[5] = "Volume Sign";
                columnNames[6] = "Atom Id4";
                columnNames[7] = "Atom Id5";
                columnNames[8] = "Atom Id6";
                columnNames[9] = "Atom Id7";
                columnNames[10] = "Atom Id8";
                // Each chirality restraint must hold at least nine atoms: atoms 0 to 3 go in
                // columns 1 to 4, the type in column 5, and atoms 4 to 8 fill the last five
                // columns.
                List<GenericRestraint> crestlist = mole.restraints.get(3);
                data = new Object[crestlist.size()][kount];
                int nrows = crestlist.size();
                for (int j = 0; j < nrows; j++) {
                    GenericRestraint cr = crestlist.get(j);
                    data[j][0] = cr.key;
                    data[j][1] = cr.atoms.get(0).key4;
                    data[j][2] = cr.atoms.get(1).key4;
                    data[j][3] = cr.atoms.get(2).key4;
                    data[j][4] = cr.atoms.get(3).key4;
                    data[j][5] = cr.type;
                    data[j][6] = cr.atoms.get(4).key4;
                    data[j][7] = cr.atoms.get(5).key4;
                    data[j][8] = cr.atoms.get(6).key4;
                    data[j][9] = cr.atoms.get(7).key4;
                    data[j][10] = cr.atoms.get(8).key4;
                }
            } else if (tableType.equals("PLANES")) {
                int kount = 3;
                columnNames = new String[kount];
                columnNames[0] = "Plane Id";
                columnNames[1] = "Atom Id";
                columnNames[2] = "Dist Esd";
                List<GenericRestraint> prestlist = mole.restraints.get(4);
                // one row per atom of every plane
                int kt = 0;
                // A first pass sums the atom counts to size the array; for planes of 6 and 5 atoms
                // this gives 11 rows.
                for (GenericRestraint pr : prestlist) {
                    kt += pr.atoms.size();
                }
                data = new Object[kt][kount];
                int k = 0;
                // The second pass fills rows in plane order and repeats the plane key and its
                // sigma sd on every atom's row, so k ends equal to kt.
                for (GenericRestraint pr : prestlist) {
                    for (Atom atom : pr.atoms) {
                        data[k][0] = pr.key;
                        data[k][1] = atom.key4;
                        data[k][2] = pr.sigma.sd;
                        k++;
                    }
                }
            }
        }

        /**
         * Column count and names come straight from the arrays set by showTable, so that call must
         * come first.
         */
        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /**
         * Every cell is read-only, so the JTable never writes edits back into data.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }
}
