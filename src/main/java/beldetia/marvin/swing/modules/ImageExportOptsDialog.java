/*
 * Shows a modal dialog where the user sets an image export magnification, as a relative scale, an
 * absolute scale or a pixel width and height, and then builds background images at the scaled
 * size. modfunc is the entry point: given an Object[] it stores the size, base scale, color, save
 * tool, format and image type, builds the dialog, blocks in showDialog, and on OK scales the size
 * in place and returns createBackgrounds. Given a string command, it returns state kept from that
 * run. The focus and item listeners write the chosen values into shared fields while the dialog is
 * open, and showDialog restores those fields if the user cancels. addPanels is the hook for extra
 * option panels; here it adds none, and isAlphaSupported returns false.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.SaveImageTool;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ImageExportOptsDialog extends MarvinModule
                                   implements ActionListener,
                                              FocusListener,
                                              ItemListener
{
  /**
   * Set to true by showDialog before the dialog opens; only an accepted OK press clears it, and
   * modfunc reads it after the modal dialog returns.
   */
  protected boolean canceled;
  /**
   * Set when focusLost rejects a typed value, so that the OK press that caused the focus loss does
   * not close the dialog; every action and item event clears it again.
   */
  protected boolean badvalue = false;
  protected JDialog dialog;
  protected boolean encodeAlpha = false;
  /**
   * 0 when the transparent background is chosen and 255 when the opaque one is, as derived in
   * updateAlphaControls.
   */
  protected int alphaValue = 0;
  protected Color bgColor;
  protected boolean isTransparent;
  protected JComboBox compressionLevelCombo;
  /**
   * Combo index from 0 to 9; because the items are the strings "0" to "9", the index equals the
   * level.
   */
  protected int compressionLevel = 9;
  protected JCheckBox compressionCheckBox;
  protected boolean compressionEnabled = false;

  private SaveImageTool saveImageTool;
  private String format;
  private Dimension imageSize;
  private JTextField scaleField;
  private JTextField absoluteScaleField;
  private JTextField widthField;
  private JTextField heightField;
  /**
   * Absolute scale at magnification 1; the absolute scale field always shows baseScale *
   * magnification.
   */
  private double baseScale;
  private double magnification = 1;
  private JCheckBox alphaCheckBox;
  private ButtonGroup backgroundGroup;
  private JRadioButton transparentButton;
  private JRadioButton opaqueButton;
  /**
   * 0 selects the transparent radio button and 1 the opaque one.
   */
  private int backgroundIndex = 0;

  public Object modfunc(Object arg)
  {
    // An array argument must hold, in order, a Dimension, a Double, a Color, a SaveImageTool, a
    // String and an Integer, otherwise a cast fails; a canceled dialog or an unknown command
    // returns null.
    if (arg instanceof Object[]) {
      Object [] args = ((Object[])arg);
      // The caller's Dimension object is kept as it is, so the scaling applied after OK changes
      // the caller's object as well.
      imageSize = (Dimension)args[0];
      baseScale = ((Double)args[1]).doubleValue();
      bgColor = (Color)args[2];
      saveImageTool = (SaveImageTool)args[3];
      format = (String)args[4];
      int imageType = ((Integer)args[5]).intValue();

      Component parent = saveImageTool.getParentContainer();
      // Walks up until a Frame is found, because the JDialog constructor used needs a Frame owner.
      // If no ancestor is a Frame, parent becomes null and the dialog has no owner.
      while (parent != null && !(parent instanceof Frame)) {
        parent = parent.getParent();
      }
      dialog = new JDialog((Frame)parent,
                           "Image Export Options",
                           true);

      Container contentPane = dialog.getContentPane();
      GridBagLayout gbl = new GridBagLayout();
      contentPane.setLayout(gbl);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 2;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets.top = 10;
      gbc.insets.left = 10;
      gbc.insets.right = 10;
      // The add helpers put their panel into the content pane themselves and return it;
      // constraints can be attached afterwards because GridBagLayout looks them up at layout time.
      gbl.setConstraints(addSizePanel(dialog), gbc);
      // gbc reaches the hook with gridy 0; any panels placed there must advance gbc.gridy
      // themselves, because the button row only adds one to it.
      addPanels(gbl, gbc, dialog);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets.top = 20;
      gbc.gridx = 0;
      ++gbc.gridy;
      gbc.gridwidth = 2;
      gbl.setConstraints(addOkCancelPanel(dialog), gbc);

      // Blocks until OK or Cancel hides the modal dialog.
      showDialog();
      dialog.dispose();
      if (!canceled) {
        // Rounds half up: a width of 301 at magnification 1.5 gives 451.5 + 0.5, which is 452.
        imageSize.width = (int)(imageSize.width * magnification + 0.5);
        imageSize.height = (int)(imageSize.height * magnification + 0.5);
        return createBackgrounds(imageSize, imageType);
      }

    } else if (arg.equals("getMag")) {
        // These commands report the state from the last dialog; after a cancel, showDialog has
        // already restored the earlier values.
        return new Double(magnification);                                     

    } else if (arg.equals("getBackground")) {
        return getBackground();                                               

    } else if (arg.equals("isTransparent")) {
      return isTransparent;

    } else if (arg.equals("getImageSize")) {
      return imageSize;

    } else if (arg.equals("createExportModule")) {
      return createExportModule();
    }

    return null;
  }

  /**
   * Gets the image size including the scaling specified by this dialog.
   */
  public Dimension getImageSize(){
    return imageSize;
  }

  /**
   * When alpha channel encoding is enabled, returns the background color and the transparency
   * value set by this dialog.
   * @return the color with alpha transparency set by this dialog.
   */                                                                      
  public Color getBackground(){
    Color bgc = null;
    if(encodeAlpha && isAlphaSupported()){
      // Builds the color through the constructor that takes red, green, blue and alpha ints; if
      // reflection fails, bgc stays null and the opaque bgColor is returned instead.
      try {
        bgc = (Color)Color.class.
            getConstructor(new Class[]{
              Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
            }).newInstance(new Object[]{
              new Integer(bgColor.getRed()), //r
              new Integer(bgColor.getGreen()), //g
              new Integer(bgColor.getBlue()), //b
              new Integer(alphaValue) //a
            });
      } catch (Exception e) {}
    }
    return bgc != null ? bgc : bgColor;                                       
  }


  public void actionPerformed(ActionEvent e)
  {
    String cmd = e.getActionCommand();
    // When a bad value is typed and OK is clicked, focusLost runs first and sets badvalue, so this
    // press leaves the dialog open.
    if (cmd.equals("ok")) {
      if (!badvalue) {
        dialog.setVisible(false);
        canceled = false;
      }
    }
    else if (cmd.equals("cancel")) {
      // canceled is left as showDialog preset it, which is true, so the caller sees a cancel.
      dialog.setVisible(false);
    }
    // Cleared so that the next OK press, made after the user sees the error, can close the dialog.
    badvalue = false;
  }

  public void itemStateChanged(ItemEvent ev){
    Object src = ev.getSource();
    if (src == compressionCheckBox) {
        compressionEnabled = compressionCheckBox.isSelected();               
    } else if (src == compressionLevelCombo) {
        // The index is used directly as the level; see the combo items in
        // addCompressionLevelPanel.
        compressionLevel = compressionLevelCombo.getSelectedIndex();         
    } else if (src == alphaCheckBox) {
        updateAlphaControls();                                               
    } else if (src instanceof JRadioButton) {                                
      // Switching the radio buttons deselects one and selects the other, firing two events; only
      // the selection event needs handling.
      if(((JRadioButton)src).isSelected()){
        updateAlphaControls();                                               
      }
    }
    badvalue = false;
  }

  public void focusGained(FocusEvent e){}

  public void focusLost(FocusEvent e)
  {
    Object src = e.getSource();
    badvalue = false;
    if (src instanceof JTextField) {
      JTextField field = (JTextField)src;
      if (field == scaleField
          || field == absoluteScaleField
          || field == widthField
          || field == heightField) {
        double value = -1;
        try {
          // Text that does not parse leaves value at -1, so the value is rejected below.
          value = Double.valueOf(field.getText()).doubleValue();
        } catch (NumberFormatException nfe) {}
        // Pixel sizes are whole, so a size that rounds to zero is not positive.
        if (field == widthField || field == heightField) value = Math.round(value);
        if (value > 0) {
          // OK
          if (field == scaleField) {
            magnification = value;
          } else if (field == absoluteScaleField) {
            // For example, a base scale of 2 and an absolute scale of 3 give a magnification of
            // 1.5.
            magnification = value/baseScale;
          } else if (field == widthField) {
            // For example, typing 450 for a 300-pixel-wide image gives a magnification of 1.5; the
            // height is then recomputed from it, so the aspect ratio is kept.
            magnification = (double)Math.round(value)/(double)imageSize.width;
          } else if (field == heightField) {
            magnification = (double)Math.round(value)/(double)imageSize.height;
          }
          // All four fields are rewritten from the single magnification, so they always agree with
          // each other.
          scaleField.setText(String.valueOf(magnification));
          absoluteScaleField.setText(String.valueOf(baseScale * magnification));
          widthField.setText(String.valueOf((int)(magnification * imageSize.width + 0.5)));
          heightField.setText(String.valueOf((int)(magnification * imageSize.height + 0.5)));
        } else {
          // Not OK
          if (field == scaleField) {
            // Only the rejected field is reset, to the value that follows from the unchanged
            // magnification.
            scaleField.setText(String.valueOf(magnification));
          } else if (field == absoluteScaleField) {
            absoluteScaleField.setText(String.valueOf(baseScale * magnification));
          } else if (field == widthField) {
            widthField.setText(String.valueOf((int)(magnification * imageSize.width + 0.5)));
          } else if (field == heightField) {
            heightField.setText(String.valueOf((int)(magnification * imageSize.height + 0.5)));
          }

          badvalue = true;
          JOptionPane.showMessageDialog(dialog,
                                        "Scale and sizes must be a positive numbers.",
                                        "Invalid value",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  protected Object[] createBackgrounds(Dimension dim, int imageType)
  {
    // Masks off any alpha in bgColor and keeps the 24-bit RGB part.
    int rgb = bgColor.getRGB() & 0xffffff;
    // Puts the alpha byte in the top 8 bits, so an opaque white becomes 0xffffffff and a
    // transparent white becomes 0x00ffffff.
    int alpha = encodeAlpha && isAlphaSupported() ? alphaValue<<24 : 0xff<<24;
    return SaveImageTool.createBackgroundImages(
        saveImageTool.getParentContainer(), dim, rgb | alpha, imageType);
  }

  protected boolean isAlphaSupported() {
    // Returning false here disables the alpha check box and makes getBackground and
    // createBackgrounds ignore encodeAlpha.
    return false;
  }

  protected JPanel addSizePanel(JDialog dialog)
  {
    JPanel sizePanel = new JPanel();
    dialog.getContentPane().add(sizePanel);
    GridBagLayout gbl = new GridBagLayout();
    sizePanel.setLayout(gbl);
    sizePanel.setBorder(BorderFactory.
                        createCompoundBorder(BorderFactory.
                                             createTitledBorder("Size"),
                                             BorderFactory.
                                             createEmptyBorder(0, 5, 5, 5)));
    JLabel scaleLabel;
    sizePanel.add(scaleLabel = new JLabel("Relative scale:"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets.right = 10;
    gbc.weighty = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(scaleLabel, gbc);
    sizePanel.add(scaleField = new JTextField(17));
    scaleField.setText(String.valueOf(magnification));
    scaleField.addFocusListener(this);
    gbc.gridx++;
    gbc.insets.right = 0;
    gbl.setConstraints(scaleField, gbc);

    JLabel absLabel;
    sizePanel.add(absLabel = new JLabel("Absolute scale:"));
    gbc.gridx = 0;
    ++gbc.gridy;
    gbc.insets.right = 10;
    gbl.setConstraints(absLabel, gbc);
    sizePanel.add(absoluteScaleField = new JTextField(17));
    absoluteScaleField.setText(String.valueOf(magnification * baseScale));
    absoluteScaleField.addFocusListener(this);
    gbc.gridx++;
    gbc.insets.right = 0;
    gbl.setConstraints(absoluteScaleField, gbc);

    JPanel widthHeightPanel = new JPanel();
    sizePanel.add(widthHeightPanel);
    gbc.gridx = 0;
    ++gbc.gridy;
    gbc.gridwidth = 2;
    gbc.insets.top = 5;
    gbl.setConstraints(widthHeightPanel, gbc);
    gbc.gridwidth = 1;

    GridBagLayout gbl2 = new GridBagLayout();
    GridBagConstraints gbc2 = new GridBagConstraints();

    widthHeightPanel.setLayout(gbl2);
    JLabel widthLabel;
    widthHeightPanel.add(widthLabel = new JLabel("Width:"));
    gbc2.gridx = 0;
    gbc2.gridy = 0;
    gbc2.anchor = GridBagConstraints.NORTHWEST;
    gbc2.insets.right = 10;
    gbl2.setConstraints(widthLabel, gbc2);
    widthHeightPanel.add(widthField = new JTextField(4));
    // The initial text is truncated, while focusLost rounds to the nearest pixel; both agree at
    // magnification 1.
    widthField.setText(String.valueOf((int)(imageSize.width * magnification)));
    widthField.addFocusListener(this);
    gbc2.gridx++;
    gbl2.setConstraints(widthField, gbc2);

    JLabel heightLabel;
    widthHeightPanel.add(heightLabel = new JLabel("Height:"));
    gbc2.gridx++;
    gbl2.setConstraints(heightLabel, gbc2);
    widthHeightPanel.add(heightField = new JTextField(4));
    heightField.setText(String.valueOf((int)(imageSize.height * magnification)));
    heightField.addFocusListener(this);
    gbc2.gridx++;
    gbl2.setConstraints(heightField, gbc2);

    return sizePanel;
  }

  protected JPanel addOkCancelPanel(JDialog dialog)
  {
    JPanel panel = new JPanel();
    dialog.getContentPane().add(panel);
    JButton but;
    panel.add(but = new JButton("OK"));
    // actionPerformed dispatches on these command strings.
    but.setActionCommand("ok");
    but.setMnemonic('O');
    but.addActionListener(this);
    panel.add(but = new JButton("Cancel"));
    but.setActionCommand("cancel");
    but.setMnemonic('C');
    but.addActionListener(this);
    return panel;
  }

  protected void showDialog()
  {
    // save the current state of the settings
    double currentMag = magnification;
    // The listeners write into these fields directly while the dialog is open, so the values are
    // saved first in order to undo them on cancel.
    boolean currentAlphaState = encodeAlpha;
    int currentAlphaVal = alphaValue;
    int currentBackground = backgroundIndex;
    boolean currentTransparent = isTransparent;
    boolean currentCompressionEnabledState = compressionEnabled;
    int currentCompressionIndex = compressionLevel;
    
    // Preset so that closing the window any other way than with OK, such as from the title bar,
    // counts as a cancel.
    canceled = true;
    dialog.pack();
    try {
      // Called through reflection, and any exception is ignored, which leaves the dialog at its
      // default position.
      JDialog.class
          .getMethod("setLocationRelativeTo", new Class[] {Component.class})
          .invoke(dialog, new Object[] {saveImageTool.getParentContainer()});
    } catch (Exception e) {
    }
    // Returns only after the modal dialog is hidden.
    dialog.setVisible(true);
    
    // if canceled was pushed, return to the state before setting the variables
    if(canceled) {
      this.encodeAlpha = currentAlphaState;
      this.alphaValue = currentAlphaVal;
      this.backgroundIndex = currentBackground;
      this.isTransparent = currentTransparent;
      this.magnification = currentMag;
      this.compressionEnabled = currentCompressionEnabledState;
      this.compressionLevel = currentCompressionIndex;
    }
  }								

  /**
   * Receives the shared layout and constraints so that added panels land between the size panel
   * and the buttons.
   */
  protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
  }

  protected Object createExportModule()
  {
    try {
      // A MolExportException yields null, so callers must handle a missing export module.
      return MFileFormatUtil.createExportModule(format);
    } catch (MolExportException ex) {
      return null;                                                            
    }
  }

  protected JCheckBox addCompressionCheckBox(JDialog dialog)
  {
    JCheckBox cb = new JCheckBox("Compression");
    // itemStateChanged matches events against this field by identity, so the field must hold the
    // box that gets the listener.
    compressionCheckBox = cb;
    cb.setSelected(compressionEnabled);
    cb.addItemListener(this);
    // No constraints are set here; the caller has to attach them to the returned box.
    dialog.getContentPane().add(cb);
    return cb;
  }

  protected JPanel addCompressionLevelPanel(JDialog dialog)
  {
    JPanel compressionPanel;
    dialog.getContentPane().add(compressionPanel = new JPanel());
    compressionPanel.setBorder(BorderFactory.
                               createCompoundBorder(BorderFactory.
                                                    createTitledBorder("Compression"),
                                                    BorderFactory.
                                                    createEmptyBorder(0, 5, 5, 5)));
    GridBagLayout gbl = new GridBagLayout();
    compressionPanel.setLayout(gbl);
    JLabel compLevelLabel;
    compressionPanel.add(compLevelLabel = new JLabel("Level:"));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets.right = 10;
    gbl.setConstraints(compLevelLabel, gbc);
    // Ten items from "0" to "9", so each combo index equals its level.
    String [] c = new String[10];
    for (int i = 0; i < c.length; ++i){
      c[i] = String.valueOf(i);
    }
    
    compressionPanel.add(compressionLevelCombo = new JComboBox(c));
    // The selection is set before the listener is attached, so the initial selection triggers no
    // event.
    compressionLevelCombo.setSelectedIndex(compressionLevel);
    compressionLevelCombo.addItemListener(this);
    return compressionPanel;
  }

  protected JPanel addAlphaPanel(JDialog dialog)
  {
    JPanel alphaPanel;
    dialog.getContentPane().add(alphaPanel = new JPanel());
    alphaPanel.setBorder(BorderFactory.
                         createCompoundBorder(BorderFactory.
                                              createTitledBorder("Alpha channel"),
                                              BorderFactory.
                                              createEmptyBorder(0, 5, 5, 5)));

    GridBagLayout gbl = new GridBagLayout();
    alphaPanel.setLayout(gbl);
    alphaCheckBox = new JCheckBox("Use");
    // Enabled only when the format supports alpha; in this class that is never the case.
    alphaCheckBox.setEnabled(isAlphaSupported());                              
    alphaCheckBox.setSelected(encodeAlpha);
    alphaCheckBox.addItemListener(this);
    alphaPanel.add(alphaCheckBox);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets.top = 0;
    gbc.insets.right = 10;
    gbc.weighty = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(alphaCheckBox, gbc);

    JPanel backgroundPanel;
    alphaPanel.add(backgroundPanel = new JPanel());
    gbc.gridx++;
    gbc.insets.right = 0;
    gbl.setConstraints(backgroundPanel, gbc);
    
    GridBagLayout bgbl = new GridBagLayout();
    backgroundPanel.setLayout(bgbl);
    backgroundPanel.setBorder(BorderFactory.
        createCompoundBorder(BorderFactory.
            createTitledBorder("Background"),
            BorderFactory.
            createEmptyBorder(0, 5, 5, 5)));
        
    backgroundPanel.add(transparentButton = new JRadioButton("Transparent"));
    // The initial selection comes from backgroundIndex, so it matches the last choice kept on this
    // object.
    transparentButton.setSelected(backgroundIndex == 0);
    transparentButton.addItemListener(this);
    GridBagConstraints bgbc = new GridBagConstraints();
    bgbc.gridx = 0;
    bgbc.gridy = 0;
    bgbc.anchor = GridBagConstraints.NORTHWEST;
    bgbl.setConstraints(transparentButton, bgbc);

    backgroundPanel.add(opaqueButton = new JRadioButton("Opaque"));
    opaqueButton.setSelected(backgroundIndex == 1);
    opaqueButton.addItemListener(this);
    bgbc.gridy++;
    bgbl.setConstraints(opaqueButton, bgbc);

    // The group makes the two buttons exclusive; that is what produces the paired deselect and
    // select events.
    backgroundGroup = new ButtonGroup();
    backgroundGroup.add(transparentButton);
    backgroundGroup.add(opaqueButton);
        
    // Must run after all three controls exist, because it reads each of them to set the enabled
    // state and the derived fields.
    updateAlphaControls();                                                                    

    return alphaPanel;
  }

  /**
   * Derives encodeAlpha, backgroundIndex, isTransparent and alphaValue from the current control
   * states and enables the radio buttons to match.
   */
  private void updateAlphaControls(){
    boolean alphaSup = isAlphaSupported();
    encodeAlpha = alphaCheckBox.isSelected();  
    if(transparentButton.isSelected()){
      backgroundIndex = 0;
      isTransparent = true;
    } else if(opaqueButton.isSelected()){
      backgroundIndex = 1;
      isTransparent = false;
    }
    // The background choice can be edited only while alpha is both checked and supported.
    transparentButton.setEnabled(encodeAlpha && alphaSup);                     
    opaqueButton.setEnabled(encodeAlpha && alphaSup);                          
    // For example, choosing opaque sets backgroundIndex to 1 and alphaValue to 255, while
    // transparent gives 0.
    alphaValue = backgroundIndex == 0 ? 0 : 255;           
  }
}
