/*
 * Builds a modeless dialog laid out as a periodic table, with one colored button for each element
 * from 1 to 103, and turns a click into an atom choice for another button. showDialog fills a 9 by
 * 18 GridLayout strictly in row-major order, so the exact sequence of buttons and blank labels
 * decides where each element appears. Every button is styled and wired through setJButtonDetails,
 * and its label comes from buttonText. actionPerformed parses the symbol back out of that label,
 * copies it to JLigand.choiceOptionButton, clicks that button and disposes the dialog.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/* periodic table dialog for choosing an atom
*/
class PeriodicTableDialog implements ActionListener
{
   /**
    * Recreated by each showDialog call; actionPerformed hides and disposes whichever dialog was
    * created last.
    */
   private JDialog dialog;
   /**
    * Shared by every element button and applied in setJButtonDetails.
    */
   private Font buttonFont = new Font("serif", Font.BOLD, 12);
   /**
    * spacerLabel holds only the most recent blank cell; each blank is a new JLabel, so reassigning
    * the field does not move earlier blanks. The other two hold the * and ** markers that stand in
    * for the two separated rows.
    */
   private JLabel spacerLabel, Lanthanoides, Actinoides;
   /**
    * One field per element, named by its symbol, holding the buttons created by the latest
    * showDialog call.
    */
   private JButton H, He, Li, Be, B, C, N, O, F, Ne, Na, Mg, Al, Si, P, S, Cl, Ar, K, Ca, Sc, Ti, V, Cr, Mn, Fe,
   Co, Ni, Cu, Zn, Ga, Ge, As, Se, Br, Kr, Rb, Sr, Y, Zr, Nb, Mo, Tc, Ru, Rh, Pd, Ag, Cd, In, Sn, Sb, Te, I, Xe,
   Cs, Ba, Hf, Ta, W, Re, Os, Ir, Pt, Au, Hg, Tl, Pb, Bi, Po, At, Rn, Fr, Ra, La, Ce, Pr, Nd, Pm, Sm, Eu, Gd,
   Tb, Dy, Ho, Er, Tm, Yb, Lu, Ac, Th, Pa, U, Np, Pu, Am, Cm, Bk, Cf, Es, Fm, Md, No, Lr;
   /**
    * Background colors that group element families; MAGENTA and RED color both the * and **
    * markers and the rows those markers refer to, so each marker matches its row.
    */
   private final Color SILVER = new Color(192,192,192), GREEN = new Color(152,251,152), YELLOW = new Color(240,230,140),
   CYAN = new Color(135,206,235), ORANGE = new Color(244,164,96), MAGENTA = new Color(218,160,221), RED = new Color(240,128,128);

   /**
    * Adds the button to the panel before styling it, so the order of calls relative to the spacer
    * loops fixes its grid cell. The one-pixel margin leaves more of each narrow cell for the
    * two-line label. Every button gets this object as its listener, so a click on any element goes
    * to actionPerformed.
    */
   public void setJButtonDetails(JPanel p,JButton b, Color c, String s)
   {
      p.add(b);
      b.setFont(buttonFont);
      b.setToolTipText(s);
      b.setBackground(c);
      b.setMargin(new Insets(1,1,1,1));
      b.addActionListener(this);
   }

   /**
    * Builds a two-row HTML table with the atomic number in gray on top and the symbol below, both
    * centered. actionPerformed depends on the symbol sitting in the last centered cell, so
    * reordering the cells changes what it extracts.
    */
   public String buttonText(String atomNo, String symbol)
   {
      return "<html><table border=0><tr><td align='center'><font color='gray'>" + atomNo + "</font></td>"
      + "<tr><td align='center'>" + symbol + "</td></table></html>";
   }

   public void showDialog()
   {
      // Modeless dialog owned by the main frame, so setVisible at the end returns at once and the
      // choice arrives later through actionPerformed.
      dialog = new JDialog(JLMain.mainFrame, "Periodic Table - choose atom");

      // 9 rows by 18 columns: seven periods plus the two separated f-block rows. Every row below
      // must add exactly 18 cells, or all later cells shift.
      GridLayout gridLayout = new GridLayout(9,18);
      JPanel panel = new JPanel(gridLayout);

      H = new JButton(buttonText("1", "H"));
      setJButtonDetails(panel, H, SILVER, ""); // + 16 x blank

      // With H before and He after, these 16 blanks complete row one: 1 + 16 + 1 = 18 cells.
      for ( int i = 0; i < 16; i++)
      {
         spacerLabel = new JLabel();
         panel.add(spacerLabel, "");
      }

      He = new JButton(buttonText("2", "He"));
      setJButtonDetails(panel, He, CYAN, ""); // noble gas

      Li = new JButton(buttonText("3", "Li"));
      setJButtonDetails(panel, Li, ORANGE, ""); // alkali metal
      Be = new JButton(buttonText("4", "Be"));
      setJButtonDetails(panel, Be, ORANGE, ""); // alkaline earth metal

      // Row two: Li and Be, these 10 blanks, then B to Ne give 2 + 10 + 6 = 18 cells.
      for (int i = 0; i < 10; i++) {  spacerLabel = new JLabel(); panel.add(spacerLabel); }

      B = new JButton(buttonText("5", "B"));
      setJButtonDetails(panel, B, YELLOW, ""); // semiconductor

      C = new JButton(buttonText("6", "C"));
      setJButtonDetails(panel, C, YELLOW, "");

      N = new JButton(buttonText("7", "N"));
      setJButtonDetails(panel, N, YELLOW, "");

      O = new JButton(buttonText("8", "O"));
      setJButtonDetails(panel, O, YELLOW, "");
            
      F = new JButton(buttonText("9", "F"));
      setJButtonDetails(panel, F, YELLOW, "");

      Ne = new JButton(buttonText("10", "Ne"));
      setJButtonDetails(panel, Ne, CYAN, ""); // noble gas

      Na = new JButton(buttonText("11", "Na"));
      setJButtonDetails(panel, Na, ORANGE, ""); // alkali metal

      Mg = new JButton(buttonText("12", "Mg"));
      setJButtonDetails(panel, Mg, ORANGE, ""); // alkaline earth metal

      // Row three uses the same 2 + 10 + 6 split for Na to Ar.
      for (int i = 0; i < 10; i++) { spacerLabel = new JLabel(); panel.add(spacerLabel); }

      Al = new JButton(buttonText("13", "Al"));
      setJButtonDetails(panel, Al, GREEN, ""); // post transition metal

      Si = new JButton(buttonText("14", "Si"));
      setJButtonDetails(panel, Si, YELLOW, ""); // semiconductor

      P = new JButton(buttonText("15", "P"));
      setJButtonDetails(panel, P, YELLOW, "");

      S = new JButton(buttonText("16", "S"));
      setJButtonDetails(panel, S, YELLOW, "");

      Cl = new JButton(buttonText("17", "Cl"));
      setJButtonDetails(panel, Cl, YELLOW, "");

      Ar = new JButton(buttonText("18", "Ar"));
      setJButtonDetails(panel, Ar, CYAN, ""); // noble gas

      // Rows four and five need no blanks because K to Kr and Rb to Xe are 18 buttons each, so the
      // d-block elements fill the middle columns directly.
      K = new JButton(buttonText("19", "K"));
      setJButtonDetails(panel, K, ORANGE, ""); // alkali metal

      Ca = new JButton(buttonText("20", "Ca"));
      setJButtonDetails(panel, Ca, ORANGE, ""); // alkaline earth metal

      Sc = new JButton(buttonText("21", "Sc"));
      setJButtonDetails(panel, Sc, Color.PINK, ""); // d-block

      Ti = new JButton(buttonText("22", "Ti"));
      setJButtonDetails(panel, Ti, Color.PINK, "");
      
      V = new JButton(buttonText("23", "V"));
      setJButtonDetails(panel, V, Color.PINK, "");

      Cr = new JButton(buttonText("24", "Cr"));
      setJButtonDetails(panel, Cr, Color.PINK, "");

      Mn = new JButton(buttonText("25", "Mn"));
      setJButtonDetails(panel, Mn, Color.PINK, "");

      Fe = new JButton(buttonText("26", "Fe"));
      setJButtonDetails(panel, Fe, Color.PINK, "");

      Co = new JButton(buttonText("27", "Co"));
      setJButtonDetails(panel, Co, Color.PINK, "");

      Ni = new JButton(buttonText("28", "Ni"));
      setJButtonDetails(panel, Ni, Color.PINK, "");

      Cu = new JButton(buttonText("29", "Cu"));
      setJButtonDetails(panel, Cu, Color.PINK, "");

      Zn = new JButton(buttonText("30", "Zn"));
      setJButtonDetails(panel, Zn, Color.PINK, "");

      Ga = new JButton(buttonText("31", "Ga"));
      setJButtonDetails(panel, Ga, GREEN, ""); // post transition metal

      Ge = new JButton(buttonText("32", "Ge"));
      setJButtonDetails(panel, Ge, GREEN, ""); // metalloid

      As = new JButton(buttonText("33", "As"));
      setJButtonDetails(panel, As, YELLOW, ""); // semiconductor

      Se = new JButton(buttonText("34", "Se"));
      setJButtonDetails(panel, Se, YELLOW, "");

      Br = new JButton(buttonText("35", "Br"));
      setJButtonDetails(panel, Br, YELLOW, "");

      Kr = new JButton(buttonText("36", "Kr"));
      setJButtonDetails(panel, Kr, CYAN, ""); // noble gas

      Rb = new JButton(buttonText("37", "Rb"));
      setJButtonDetails(panel, Rb, ORANGE, ""); // alkali metal

      Sr = new JButton(buttonText("38", "Sr"));
      setJButtonDetails(panel, Sr, ORANGE, ""); // alkaline earth metal

      Y = new JButton(buttonText("39", "Y"));
      setJButtonDetails(panel, Y, Color.PINK, "");

      Zr = new JButton(buttonText("40", "Zr"));
      setJButtonDetails(panel, Zr, Color.PINK, "");

      Nb = new JButton(buttonText("41", "Nb"));
      setJButtonDetails(panel, Nb, Color.PINK, "");

      Mo = new JButton(buttonText("42", "Mo"));
      setJButtonDetails(panel, Mo, Color.PINK, "");

      Tc = new JButton(buttonText("43", "Tc"));
      setJButtonDetails(panel, Tc, Color.PINK, "");

      Ru = new JButton(buttonText("44", "Ru"));
      // Ruthenium is the only element given tooltip text; every other call passes an empty string.
      setJButtonDetails(panel, Ru, Color.PINK, 
      "<html>Ruthenium<br>Atom No: 44<br>Relative Atomic Mass: 101.07</html>");
      
      Rh = new JButton(buttonText("45", "Rh"));
      setJButtonDetails(panel, Rh, Color.PINK, "");

      Pd = new JButton(buttonText("46", "Pd"));
      setJButtonDetails(panel, Pd, Color.PINK, "");

      Ag = new JButton(buttonText("47", "Ag"));
      setJButtonDetails(panel, Ag, Color.PINK, "");

      Cd = new JButton(buttonText("48", "Cd"));
      setJButtonDetails(panel, Cd, Color.PINK, "");

      In = new JButton(buttonText("49", "In"));
      setJButtonDetails(panel, In, GREEN, ""); // post transition metal

      Sn = new JButton(buttonText("50", "Sn"));
      setJButtonDetails(panel, Sn, GREEN, "");

      Sb = new JButton(buttonText("51", "Sb"));
      setJButtonDetails(panel, Sb, GREEN, "");

      Te = new JButton(buttonText("52", "Te"));
      setJButtonDetails(panel, Te, YELLOW, ""); // semiconductor

      I = new JButton(buttonText("53", "I"));
      setJButtonDetails(panel, I, YELLOW, "");

      Xe = new JButton(buttonText("54", "Xe"));
      setJButtonDetails(panel, Xe, CYAN, ""); // noble gas

      Cs = new JButton(buttonText("55", "Cs"));
      setJButtonDetails(panel, Cs, ORANGE, ""); // alkali metal

      Ba = new JButton(buttonText("56", "Ba"));
      setJButtonDetails(panel, Ba, ORANGE, ""); // alkaline earth metal

      // Row six gives column three to the * marker in place of La to Lu, so Hf follows it directly
      // and Cs to Rn fill 2 + 1 + 15 = 18 cells.
      Lanthanoides = new JLabel("*");
      panel.add(Lanthanoides);
      Lanthanoides.setHorizontalAlignment(SwingConstants.CENTER);
      Lanthanoides.setBackground(MAGENTA);
      // A JLabel is transparent by default, so without setOpaque(true) the background color would
      // not be painted.
      Lanthanoides.setOpaque(true);

      Hf = new JButton(buttonText("72", "Hf"));
      setJButtonDetails(panel, Hf, Color.PINK, "");

      Ta = new JButton(buttonText("73", "Ta"));
      setJButtonDetails(panel, Ta, Color.PINK, "");

      W = new JButton(buttonText("74", "W"));
      setJButtonDetails(panel, W, Color.PINK, "");

      Re = new JButton(buttonText("75", "Re"));
      setJButtonDetails(panel, Re, Color.PINK, "");

      Os = new JButton(buttonText("76", "Os"));
      setJButtonDetails(panel, Os, Color.PINK, "");

      Ir = new JButton(buttonText("77", "Ir"));
      setJButtonDetails(panel, Ir, Color.PINK, "");

      Pt = new JButton(buttonText("78", "Pt"));
      setJButtonDetails(panel, Pt, Color.PINK, "");

      Au = new JButton(buttonText("79", "Au"));
      setJButtonDetails(panel, Au, Color.PINK, "");

      Hg = new JButton(buttonText("80", "Hg"));
      setJButtonDetails(panel, Hg, Color.PINK, "");

      Tl = new JButton(buttonText("81", "Tl"));
      setJButtonDetails(panel, Tl, GREEN, ""); // post transition metal

      Pb = new JButton(buttonText("82", "Pb"));
      setJButtonDetails(panel, Pb, GREEN, "");

      Bi = new JButton(buttonText("83", "Bi"));
      setJButtonDetails(panel, Bi, GREEN, "");

      Po = new JButton(buttonText("84", "Po"));
      setJButtonDetails(panel, Po, GREEN, "");

      At = new JButton(buttonText("85", "At"));
      setJButtonDetails(panel, At, YELLOW, ""); // semiconductor

      Rn = new JButton(buttonText("86", "Rn"));
      setJButtonDetails(panel, Rn, CYAN, ""); // noble gas

      Fr = new JButton(buttonText("87", "Fr"));
      setJButtonDetails(panel, Fr, ORANGE, ""); // alkali metal

      Ra = new JButton(buttonText("88", "Ra"));
      setJButtonDetails(panel, Ra, ORANGE, ""); // alkaline earth metal

      // Row seven: Fr, Ra and the ** marker take three cells, with the marker standing in for Ac
      // to Lr.
      Actinoides = new JLabel("**");
      panel.add(Actinoides);
      Actinoides.setHorizontalAlignment(SwingConstants.CENTER);
      Actinoides.setBackground(RED);
      Actinoides.setOpaque(true);

      // add 15 more blanks
      for (int i = 0; i < 15; i++) { spacerLabel = new JLabel(); panel.add(spacerLabel); }
      // add 3 more blanks
      for (int i = 0; i < 3; i++) { spacerLabel = new JLabel(); panel.add(spacerLabel); }

      // The 15 blanks above finish row seven (3 + 15 = 18), and the 3 blanks indent row eight, so
      // La to Lu (15 buttons) fill columns four to eighteen.
      La = new JButton(buttonText("57", "La"));
      setJButtonDetails(panel, La, MAGENTA, ""); // lanthanoides

      Ce = new JButton(buttonText("58", "Ce"));
      setJButtonDetails(panel, Ce, MAGENTA, "");

      Pr = new JButton(buttonText("59", "Pr"));
      setJButtonDetails(panel, Pr, MAGENTA, "");

      Nd = new JButton(buttonText("60", "Nd"));
      setJButtonDetails(panel, Nd, MAGENTA, "");

      Pm = new JButton(buttonText("61", "Pm"));
      setJButtonDetails(panel, Pm, MAGENTA, "");

      Sm = new JButton(buttonText("62", "Sm"));
      setJButtonDetails(panel, Sm, MAGENTA, "");

      Eu = new JButton(buttonText("63", "Eu"));
      setJButtonDetails(panel, Eu, MAGENTA, "");

      Gd = new JButton(buttonText("64", "Gd"));
      setJButtonDetails(panel, Gd, MAGENTA, "");

      Tb = new JButton(buttonText("65", "Tb"));
      setJButtonDetails(panel, Tb, MAGENTA, "");

      Dy = new JButton(buttonText("66", "Dy"));
      setJButtonDetails(panel, Dy, MAGENTA, "");

      Ho = new JButton(buttonText("67", "Ho"));
      setJButtonDetails(panel, Ho, MAGENTA, "");

      Er = new JButton(buttonText("68", "Er"));
      setJButtonDetails(panel, Er, MAGENTA, "");

      Tm = new JButton(buttonText("69", "Tm"));
      setJButtonDetails(panel, Tm, MAGENTA, "");

      Yb = new JButton(buttonText("70", "Yb"));
      setJButtonDetails(panel, Yb, MAGENTA, "");

      Lu = new JButton(buttonText("71", "Lu"));
      setJButtonDetails(panel, Lu, MAGENTA, "");

      // Indents row nine the same way, so Ac to Lr line up under the lanthanoids.
      for (int i = 0; i < 3; i++) { spacerLabel = new JLabel(); panel.add(spacerLabel); }

      Ac = new JButton(buttonText("89", "Ac"));
      setJButtonDetails(panel, Ac, RED, ""); // actinoides

      Th = new JButton(buttonText("90", "Th"));
      setJButtonDetails(panel, Th, RED, "");

      Pa = new JButton(buttonText("91", "Pa"));
      setJButtonDetails(panel, Pa, RED, "");

      U = new JButton(buttonText("92", "U"));
      setJButtonDetails(panel, U, RED, "");

      Np = new JButton(buttonText("93", "Np"));
      setJButtonDetails(panel, Np, RED, "");

      Pu = new JButton(buttonText("94", "Pu"));
      setJButtonDetails(panel, Pu, RED, "");

      Am = new JButton(buttonText("95", "Am"));
      setJButtonDetails(panel, Am, RED, "");

      Cm = new JButton(buttonText("96", "Cm"));
      setJButtonDetails(panel, Cm, RED, "");

      Bk = new JButton(buttonText("97", "Bk"));
      setJButtonDetails(panel, Bk, RED, "");

      Cf = new JButton(buttonText("98", "Cf"));
      setJButtonDetails(panel, Cf, RED, "");

      Es = new JButton(buttonText("99", "Es"));
      setJButtonDetails(panel, Es, RED, "");

      Fm = new JButton(buttonText("100", "Fm"));
      setJButtonDetails(panel, Fm, RED, "");

      Md = new JButton(buttonText("101", "Md"));
      setJButtonDetails(panel, Md, RED, "");

      No = new JButton(buttonText("102", "No"));
      setJButtonDetails(panel, No, RED, "");

      Lr = new JButton(buttonText("103", "Lr"));
      setJButtonDetails(panel, Lr, RED, "");

      // The grid is wrapped in a vertical BoxLayout panel that becomes the content pane and holds
      // only this grid.
      JPanel mainPane = new JPanel();
      mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.Y_AXIS));

      mainPane.add(panel);

      dialog.setContentPane(mainPane);

      // Fixed size: with 18 columns each cell gets at most about 50 pixels of width, and the 9
      // rows share the height.
      int w = 900; // dialog width
      int h = 600;
      dialog.setSize(new Dimension(w, h));
      // Centers the dialog horizontally using DialogWindows.screenWidth and places its top edge at
      // DialogWindows.locationTop.
      dialog.setLocation(DialogWindows.screenWidth / 2 - w / 2, DialogWindows.locationTop);      
      dialog.setVisible(true);
   }

   /**
    * Handles a click on any element button. No action command is set, so JButton reports its text,
    * and cmd is the HTML built by buttonText.
    */
   public void actionPerformed(ActionEvent evt)
   {
      String cmd = evt.getActionCommand(); // cmd == <html><table border=0><tr><td align='center'><font color='gray'>3</font></td><tr><td align='center'>Li</td></table></html>
      
      // extract atom symbol as new button text...
      String startStr = "<td align='center'>";
      String endStr = "</td>";
      // lastIndexOf finds the second cell, which holds the symbol. For Li, pos1 points to the
      // opening tag before "Li" and pos2 to the "</td>" right after it, so the substring is
      // exactly "Li". indexOf would hit the first cell instead and return the gray number markup.
      int pos1 = cmd.lastIndexOf(startStr);
      int pos2 = cmd.lastIndexOf(endStr);

      String atomSymbol = cmd.substring(pos1 + startStr.length(), pos2);

      // The text is set and the old icon cleared before doClick, so the listeners of
      // choiceOptionButton see the new symbol.
      JLigand.choiceOptionButton.setText(atomSymbol);
      JLigand.choiceOptionButton.setIcon(null); // remove old icon

      JLigand.choiceOptionButton.doClick(); // doClick() rather than a set of statements in this class
      // doClick runs the listeners before it returns, so the dialog closes only after the choice
      // has been handled.
      dialog.setVisible(false);
      dialog.dispose();
   }
}
