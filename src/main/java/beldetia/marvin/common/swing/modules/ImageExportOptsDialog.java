/*
 * Shows a modal options dialog for exporting a picture as an image file, and answers later queries
 * about the chosen settings through modfunc. An Object[] request builds the dialog from the size
 * panel, any rows from the addPanels hook and an OK/Cancel row, then blocks in showDialog until
 * the dialog is hidden. It then scales the given size and asks the MolPanel for background images.
 * String requests such as "getMag" and "getBackground" read the state the dialog left behind. The
 * four size fields share one value, relativeScale, which focusLost recomputes from whichever field
 * was edited and writes back to all four.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Listens to its own buttons, compression controls and size fields; the listeners only update
 * fields, and modfunc reads those fields once the modal dialog closes.
 */
public class ImageExportOptsDialog extends MarvinModule
                                   implements ActionListener, ItemListener, FocusListener {
    /**
     * True from the start of showDialog until an accepted OK; if it is still true after the dialog
     * closes, showDialog restores the earlier settings and modfunc returns null.
     */
    protected boolean canceled;
    /**
     * Set when focusLost rejects an entry, so that an OK in the same focus change does not close
     * the dialog; every listener clears it again.
     */
    protected boolean badvalue = false;
    protected JDialog dialog;
    protected boolean encodeAlpha = false;
    /**
     * Shifted into the top byte of the ARGB value by createBackgrounds, so only its low eight bits
     * count.
     */
    protected int alphaValue = 0;
    protected Color bgColor;
    protected JComboBox compressionLevelCombo;
    /**
     * Holds the index in the level combo, which equals the level because the items are "0" to "9".
     */
    protected int compressionLevel = 9;
    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;
    
    private MolPanel molPanel;
    private String formatName;

    private Dimension imageSize;
    private JTextField relativeScaleField;
    private JTextField absoluteScaleField;
    private JTextField widthField;
    private JTextField heightField;
    /**
     * The scale that a relativeScale of 1.0 stands for; the absolute scale field shows baseScale *
     * relativeScale.
     */
    private double baseScale;
    /**
     * The one size setting behind all four fields; for example, 1.5 with a 400x300 image gives 600
     * by 450.
     */
    private double relativeScale = 1.0;

    /**
     * Dispatches on its argument. An Object[] of size, base scale, background colour, panel,
     * format name and dpi opens the dialog. The strings getMag, getBackground, getImageSize and
     * createExportModule query the last result, and any other value yields null.
     */
    public Object modfunc(Object pObject) {
        if (pObject instanceof Object[]) {
            Object[] oa = (Object[]) pObject;
            imageSize = (Dimension) oa[0];
            baseScale = ((Double) oa[1]).doubleValue();
            bgColor = (Color) oa[2];
            molPanel = (MolPanel) oa[3];
            formatName = (String) oa[4];
            int dpi = ((Integer) oa[5]).intValue();

            Component comp = molPanel;
            while(comp != null && !(comp instanceof Frame)) comp = comp.getParent();
            dialog = new JDialog((Frame) comp, "Image Export Options", true);
            Container contentPane = dialog.getContentPane();

            GridBagLayout gbLayout = new GridBagLayout();
            contentPane.setLayout(gbLayout);

            GridBagConstraints g = new GridBagConstraints();
            g.gridx = 0; g.gridy = 0;
            g.gridwidth = 2;
            g.weightx = 1.0; g.weighty = 1.0;
            g.anchor = GridBagConstraints.CENTER;
            g.insets.top  = 10;
            g.insets.left  = 10;
            g.insets.right  = 10;
            gbLayout.setConstraints(addSizePanel(dialog), g);
            // addPanels may add rows and advance g.gridy, so the OK/Cancel row goes one row below
            // whatever it added last.
            addPanels(gbLayout, g, dialog);
            g.anchor = GridBagConstraints.CENTER;
            g.insets.top = 20;
            g.gridx = 0; g.gridy++;
            g.gridwidth = 2;
            gbLayout.setConstraints(addOkCancelPanel(dialog), g);
            // Blocks until OK or Cancel hides the modal dialog.
            showDialog();
            dialog.dispose();

            if(!canceled) {
                // Scales the caller's Dimension in place, rounding to nearest: 400 * 1.5 + .5
                // gives 600. getImageSize later returns this same object.
                imageSize.width  = (int) (imageSize.width  * relativeScale + .5);
                imageSize.height = (int) (imageSize.height * relativeScale + .5);
                return createBackgrounds(imageSize, dpi);
            } else {
                return null;
            }
        } else if (pObject.equals("getMag")) {
              return new Double(relativeScale);
        } else if (pObject.equals("getBackground")) {
            Color bg = null;
            // Alpha is applied only when isAlphaSupported says so; in this class it returns false,
            // so bgColor is returned.
            if (encodeAlpha && isAlphaSupported()) {
                try {
                    bg = (Color) Color.class.getConstructor(new Class[] {Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE}).newInstance(new Object[] {new Integer(bgColor.getRed()), new Integer(bgColor.getGreen()), new Integer(bgColor.getBlue()), new Integer(alphaValue)});
                } catch (Exception ex) {}
            }
            // If the reflective Color construction fails, bg stays null and the opaque bgColor is
            // used.
            return bg == null ? bgColor : bg;
        } else
        if (pObject.equals("getImageSize")) {
              return imageSize;
        } else
        if (pObject.equals("createExportModule")) {
            return createExportModule();
        } else {
              return null;
        }
    }

    /**
     * OK closes the dialog only when the last focusLost accepted its value. Cancel hides it with
     * canceled still true. Clearing badvalue afterwards lets the next OK click succeed.
     */
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command.equals("ok")) {
            if(!badvalue) {
                dialog.setVisible(false);
                canceled = false;
            }
        } else if (command.equals("cancel")) {
            dialog.setVisible(false);
        }
        badvalue = false;
    }

    public void itemStateChanged(ItemEvent ie) {
        Object source = ie.getSource();
        if(source == compressionCheckBox) {
            compressionEnabled = compressionCheckBox.isSelected();
        } else if(source == compressionLevelCombo) {
            // The items are "0" to "9", so the index is the level itself.
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        }
        badvalue = false;
    }

    public void focusGained(FocusEvent fe) {
    }

    /**
     * Parses the edited size field, derives relativeScale from it and rewrites all four fields.
     * Text that does not parse, or a value that is not positive, restores that one field, sets
     * badvalue and shows an error.
     */
    public void focusLost(FocusEvent fe) {
        Object source = fe.getSource();
        badvalue = false;
        if(source instanceof JTextField) {
            JTextField tf = (JTextField) source;
            if(tf == relativeScaleField || tf == absoluteScaleField ||
               tf == widthField         || tf == heightField) {
                // -1 stands for text that does not parse, so such text falls into the rejection
                // branch.
                double value = -1;
                try {
                    value = Double.valueOf(tf.getText()).doubleValue();
                } catch(NumberFormatException ex) {}
                // Pixel sizes are whole, so a size that rounds to zero is not positive.
                if(tf == widthField || tf == heightField) value = Math.round(value);
                if(value > 0) {
                    if(tf == relativeScaleField) {
                        relativeScale = value;
                    } else if(tf == absoluteScaleField) {
                        // For example, an absolute scale of 3.0 with baseScale 2.0 gives 1.5.
                        relativeScale = value / baseScale;
                    } else if(tf == widthField) {
                        // For example, a width of 600 typed for a 400-pixel image gives 600 / 400
                        // = 1.5.
                        relativeScale = (double) Math.round(value) / imageSize.width;
                    } else if(tf == heightField) {
                        relativeScale = (double) Math.round(value) / imageSize.height;
                    }
                    relativeScaleField.setText(String.valueOf(relativeScale));
                    absoluteScaleField.setText(String.valueOf(baseScale * relativeScale));
                    // Sizes round to nearest: 1.5 * 301 + .5 = 452.0 gives 452.
                    widthField.setText(String.valueOf((int) (relativeScale * imageSize.width + .5)));
                    heightField.setText(String.valueOf((int) (relativeScale * imageSize.height + .5)));
                } else {
                    if(tf == relativeScaleField) {
                        relativeScaleField.setText(String.valueOf(relativeScale));
                    } else if(tf == absoluteScaleField) {
                        absoluteScaleField.setText(String.valueOf(baseScale * relativeScale));
                    } else if(tf == widthField) {
                        widthField.setText(String.valueOf((int) (relativeScale * imageSize.width + .5)));
                    } else if(tf == heightField) {
                        heightField.setText(String.valueOf((int) (relativeScale * imageSize.height + .5)));
                    }
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog, "Scale and sizes must be a positive numbers.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Builds an ARGB int whose low 24 bits come from bgColor and whose top byte is alphaValue or
     * 0xFF (opaque). For example, alpha 128 on white gives 0x80FFFFFF. The int is passed to
     * molPanel with the size and dpi.
     */
    protected Object[] createBackgrounds(Dimension newSize, int dpi) {
        int bgcolor = bgColor.getRGB() & 0xFFFFFF;
        int transparency = (encodeAlpha && isAlphaSupported() ? (alphaValue << 24) : 0xFF000000);
        bgcolor |= transparency;
        return molPanel.createBackgroundImages(newSize, bgcolor, dpi);
    }

    /**
     * Returning true lets encodeAlpha and alphaValue take effect in getBackground and
     * createBackgrounds.
     */
    protected boolean isAlphaSupported() {
        return false;
    }

    /**
     * Adds the titled Size panel with rows for relative and absolute scale, then a nested panel
     * holding width and height on one row; all four fields report to focusLost.
     */
    protected JPanel addSizePanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        GridBagLayout gbLayout = new GridBagLayout();
        panel.setLayout(gbLayout);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Size"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        JLabel lab;
        panel.add(lab = new JLabel("Relative scale:"));
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.insets.right = 10;
        g.weighty = 1.0;
        g.anchor = GridBagConstraints.NORTHWEST;
        gbLayout.setConstraints(lab, g);

        panel.add(relativeScaleField = new JTextField(17));
        relativeScaleField.setText(String.valueOf(relativeScale));
        relativeScaleField.addFocusListener(this);
        ++g.gridx;
        g.insets.right = 0;
        gbLayout.setConstraints(relativeScaleField, g);

        panel.add(lab = new JLabel("Absolute scale:"));
        g.gridx = 0; ++g.gridy;
        g.insets.right = 10;
        gbLayout.setConstraints(lab, g);
        panel.add(absoluteScaleField = new JTextField(17));
        absoluteScaleField.setText(String.valueOf(relativeScale * baseScale));
        absoluteScaleField.addFocusListener(this);
        ++g.gridx;
        g.insets.right = 0;
        gbLayout.setConstraints(absoluteScaleField, g);

        JPanel panel2 = null;
        panel.add(panel2 = new JPanel());
        g.gridx = 0; ++g.gridy;
        g.gridwidth = 2;
        g.insets.top = 5;
        gbLayout.setConstraints(panel2, g);
        g.gridwidth = 1;
        GridBagLayout gbLayout2 = new GridBagLayout();
        GridBagConstraints g2 = new GridBagConstraints();
        panel2.setLayout(gbLayout2);

        panel2.add(lab = new JLabel("Width:"));
        g2.gridx =  0;
        g2.gridy =  0;
        g2.anchor = GridBagConstraints.NORTHWEST;
        g2.insets.right = 10;
        gbLayout2.setConstraints(lab, g2);
        panel2.add(widthField = new JTextField(4));
        // Initial sizes are truncated here, while focusLost rounds them to nearest.
        widthField.setText(String.valueOf((int) (imageSize.width * relativeScale)));
        widthField.addFocusListener(this);
        ++g2.gridx;
        gbLayout2.setConstraints(widthField, g2);
        panel2.add(lab = new JLabel("Height:"));
        ++g2.gridx;
        gbLayout2.setConstraints(lab, g2);
        panel2.add(heightField = new JTextField(4));
        heightField.setText(String.valueOf((int) (imageSize.height * relativeScale)));
        heightField.addFocusListener(this);
        ++g2.gridx;
        gbLayout2.setConstraints(heightField, g2);
        return panel;
    }

    protected JPanel addOkCancelPanel(JDialog dialog) {
        JButton jbutt = null;
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(jbutt = new JButton("OK"));
        jbutt.setActionCommand("ok");
        jbutt.setMnemonic('O');
        jbutt.addActionListener(this);
        panel.add(jbutt = new JButton("Cancel"));
        jbutt.setActionCommand("cancel");
        jbutt.setMnemonic('C');
        jbutt.addActionListener(this);
        return panel;
    }

    /**
     * Saves the settings, sets canceled, then shows the modal dialog. If the dialog closes without
     * an accepted OK, including when the window is closed, the saved values are put back.
     */
    protected void showDialog() {
        double oldMag = relativeScale;
        boolean oldEncodeAlpha = encodeAlpha;
        int oldAlpha = alphaValue;
        boolean oldCompressionEnabled = compressionEnabled;
        int oldCompressionLevel = compressionLevel;
        canceled = true;
        dialog.pack();
        try {
            // Centring over molPanel is looked up by reflection; if the call fails, the dialog
            // keeps its default position.
            JDialog.class.getMethod("setLocationRelativeTo", new Class[] {Component.class}).invoke(dialog, new Object[] {molPanel});
        } catch (Exception ex) {/* positioning is optional */}
        dialog.setVisible(true);
        if (canceled) {
            encodeAlpha = oldEncodeAlpha;
            alphaValue  = oldAlpha;
            relativeScale = oldMag;
            compressionEnabled = oldCompressionEnabled;
            compressionLevel = oldCompressionLevel;
        }
    }

    /**
     * Hook that can add further rows to the content pane using the shared constraints g; it does
     * nothing here.
     */
    protected void addPanels(GridBagLayout gbLayout, GridBagConstraints g,
                             JDialog dialog){
    }

    protected Object createExportModule() {
        // Builds the module name from the format, so "png" gives "PngExport" and "msbmp" gives
        // "MsbmpExport", and loads it for molPanel.
        return MarvinModule.load(formatName.substring(0, 1).toUpperCase() + formatName.substring(1).toLowerCase() + "Export", molPanel);
    }

    /**
     * Adds a checkbox preset to compressionEnabled; itemStateChanged keeps the field in step. No
     * layout constraints are set here, so the caller positions it.
     */
    protected JCheckBox addCompressionCheckBox(JDialog dialog) {
        JCheckBox ccb = new JCheckBox("Compression");
        compressionCheckBox = ccb;
        ccb.setSelected(compressionEnabled);
        ccb.addItemListener(this);
        dialog.getContentPane().add(ccb);
        return ccb;
    }

    /**
     * Adds a titled panel with a level combo from 0 to 9, preset to compressionLevel; choices
     * update compressionLevel through itemStateChanged.
     */
    protected JPanel addCompressionLevelPanel(JDialog dialog) {
        JPanel compressionPanel;
        dialog.getContentPane().add(compressionPanel = new JPanel());
        compressionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Compression"),
                                   BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbLayout = null;
        compressionPanel.setLayout(gbLayout = new GridBagLayout());
        JLabel lab;
        compressionPanel.add(lab = new JLabel("Level:"));
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.insets.right = 10;
        gbLayout.setConstraints(lab, g);
        String[] clStrings = new String[10];
        for(int i = 0; i < clStrings.length; ++i)
            clStrings[i] = String.valueOf(i);
        compressionPanel.add(compressionLevelCombo = new JComboBox(clStrings));
        compressionLevelCombo.setSelectedIndex(compressionLevel);
        compressionLevelCombo.addItemListener(this);
        return compressionPanel;
    }
}
