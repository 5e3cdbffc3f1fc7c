package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.File;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * <p>A utility class which, given a preference for file format, opens a file save chooser.
 * The method SaveImageFileChoose.callback(String command, Object arg) with "show" command
 * and Object[] {Integer imageType, String file}.  file can be "name" or "name with \'fileformat\'"
 * Response is either null, or the array:<br>
 * [[file name, chosen fileformat]]</p>
 */
public class SaveImageFileChoose implements CallbackIface
{
  /**
   * File chooser callback. The "show" command takes {Integer imageType, String defaultName} and
   * returns {path, format}, or null when cancelled.
   */
  private static final ResourceBundle resourceBundle = BasicActions.getResourceBundle(SaveImageFileChoose.class.getName());

  /**
   * EMF and PDF are offered only when image copy is enabled in the environment. Otherwise they go
   * into unsupportedFormats, which the filters and the extension lookup skip.
   */
  private static boolean emfEnabled = Environment.IMAGECOPY_ENABLED;
  private static boolean pdfEnabled = Environment.IMAGECOPY_ENABLED;
  
  private boolean batikAvailable;
  /**
   * a parent component for the dialogs
   */
  private Component parentComponent = null;
  /**
   * file name
   */
  protected String imageFile = null;
  /**
   * The format used for the chooser
   */
  private String format;
  private File directory = null;
  private HashSet unsupportedFormats;

  public SaveImageFileChoose() {
    try {
      // Starts in the home directory on Mac OS when a code base is set; otherwise it starts in the
      // working directory. If the property read is denied, directory stays null and the chooser
      // uses its default.
      if (Environment.MACOS && Environment.getCodeBase() != null) {
        // Open in the home directory in MacOS
        directory = new File(System.getProperty("user.home"));
      } else {
        directory = new File(System.getProperty("user.dir"));
      }
    } catch(SecurityException ex) {;}
    format = "jpeg";

    unsupportedFormats = new HashSet();
    if (!emfEnabled)
      unsupportedFormats.add("emf");
    if (!pdfEnabled)
      unsupportedFormats.add("pdf");
  }

  /**
   * callback method
   */
  public Object callback(String method, Object arg) {
    // The SVG check runs only when the parent is set, so SVG stays offered if setParentComponent
    // is never called.
    if (method.equals("setParentComponent")) { parentComponent = (Component)arg; checkSvgSupport(); }
    else if (method.equals("setFormat")) format = (String)arg;
    else if (method.equals("show")) {
      Object[] args = (Object[])arg;
      return chooseFileName(((Integer)args[0]).intValue(), (String)args[1]);
    }
    return null;
  }

  /**
   * SVG export needs Batik. If it is not found in the class path,
   * the SVG formats are removed from the list of formats.
   */
  private void checkSvgSupport() {
    batikAvailable = false;
    try {
      // The Batik class is probed only without a code base; with a code base, SVG is assumed
      // available.
      if (Environment.getCodeBase() == null) {
        Class.forName("org.apache.batik.svggen.SVGGraphics2D");
      }
      batikAvailable = true;
    } catch (ClassNotFoundException cnfe) {};
    if (!batikAvailable) {
      unsupportedFormats.add("svg");
      unsupportedFormats.add("svgz");
    }
  }

  /**
   * Presents a file chooser dialog.
   * @param imageType the image type
   * @return An array of String containing the chosen file name and the file format.
   * The response is null if the operation was canceled.
   */
  private String [] chooseFileName(int imageType, String defaultName)
  {
    ImageFileFilter [] filters = ImageFileFilter.createAll(imageType, unsupportedFormats);
    JFileChooser chooser;
    File file;
    String newFormat;
    // The chooser is shown again until the user cancels, or picks a file whose format is known and
    // which is new or confirmed for overwrite. Each pass rebuilds the chooser so the last
    // directory and format are reused.
    for (;;) {
      chooser = createFileChooser(filters, defaultName);
      chooser.setDialogTitle(resourceBundle.getString("title"));
      if (chooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
        if ((file = chooser.getSelectedFile()) != null) {

          FileFilter fileFilter = chooser.getFileFilter();
          newFormat = fileFilter instanceof ImageFileFilter ? ((ImageFileFilter)fileFilter).getFormat() : null;

          updateDirectory(file);
          String fileName = file.getName();
          String fn = fileName.toLowerCase();
          int cpos = fn.lastIndexOf('.');
          // A recognised extension wins over the selected filter. For example, "a.png" saved with
          // the JPEG filter is written as png.
          String ext = ImageFileFilter.formatFromExtension(cpos != -1 ? fn.substring(cpos+1) : null, imageType, unsupportedFormats);
          if (ext != null) {
            newFormat = ext;
          }

          // With no usable extension, the filter's extension is appended. For example, "mol" with
          // the PNG filter becomes "mol.png".
          if (newFormat != null && ext == null) {
            // the filter has a valid format, but the extension is not valid -->
            // add extension to the file name
            ext = ImageFileFilter.extensionFromFormat(newFormat, imageType, unsupportedFormats);
            file = new File(file.getParent(), fileName + "." + ext);
          }

          // check whether the format is known or not
          if (newFormat == null) {
            JOptionPane.showMessageDialog(parentComponent,
                                       "File format cannot be recognized",
                                       "Cannot guess file format",
                                       JOptionPane.ERROR_MESSAGE);
          } else {
            format = newFormat;
            if (!file.exists() || confirmOverwrite(file)) {
              break;
            }
          }
        }
      } else {
        file = null;
      }
      if (file == null) break;
    }
    return file != null ? new String[] {file.getPath(), format} : null;
  }

  private JFileChooser createFileChooser(ImageFileFilter [] filters, String defaultName)
  {
    // A MolPanel parent overrides the remembered directory: its file's directory is used, or the
    // saved user setting when no file is loaded.
    if (parentComponent != null) {
      if (parentComponent instanceof MolPanel) {
        if (((MolPanel)parentComponent).getFile() == null) {
          directory = ((MolPanel)parentComponent).getSaveCwdFromUserSettings();
        } else {
          directory = ((MolPanel)parentComponent).getDirectory();
        }
      }
    }
    ImageFileFilter requestedFilter = null;
    if (format != null) {
      for (int i = 0; i< filters.length; ++i) {
        if (filters[i].getFormat().equals(format)) {
          requestedFilter = filters[i];
          break;
        }
      }
    }
    JFileChooser chooser = (directory != null) ? new MyFileChooser(directory) : new MyFileChooser();
    for (int i = 0; i < filters.length; ++i) {
      chooser.addChoosableFileFilter(filters[i]);
    }
    if (requestedFilter != null) {
      chooser.setFileFilter(requestedFilter);
    }
    if (defaultName != null && requestedFilter != null) {
      defaultName = getDefaultName(defaultName, requestedFilter);
      chooser.setSelectedFile(directory != null ? new File(directory, defaultName) : new File(defaultName));
    }
    return chooser;
  }

  /**
   * Replaces a known extension, or appends one, after dropping any format options and the path.
   * For example, "dir/x.mol" with a png filter gives "x.png". requestedFilter must not be null.
   */
  public String getDefaultName(String defaultName, ImageFileFilter requestedFilter) {
      String [] params = MFileFormatUtil.splitFileAndOptions(defaultName);
      defaultName = new File(params[0]).getName();
      final String ext = MFileFormatUtil.getKnownExtension(defaultName);
      final String newExtension = requestedFilter.getExtension();
      if (ext != null) {
          final int lastDotPos = defaultName.lastIndexOf('.');
          defaultName = defaultName.substring(0, lastDotPos + 1) + newExtension;
      } else {
          defaultName += "." + newExtension;
      }
      return defaultName;
  }

  private static boolean confirmOverwrite(File file) {
    // TODO: i18n
    final String yesNo[] = {"Yes", "No"};
    // With no parent, the dialog is centred on screen. Only Yes allows overwriting; No or closing
    // the dialog return to the chooser.
    final int returnValue = JOptionPane.showOptionDialog(null, "File " + file.getName() + " exists. Overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION,  JOptionPane.QUESTION_MESSAGE,  null,  yesNo, yesNo[0]);
    return returnValue == JOptionPane.YES_OPTION;
  }

  /**
   * Remembers the directory of the chosen file for the next chooser. A bare name with no parent
   * leaves it unchanged.
   */
  private void updateDirectory(final File fileName) {
    if (fileName == null) {
      return;
    }
    if (fileName.isDirectory()) {
      directory = fileName;
    } else {
      final String path = fileName.getParent();
      if (path == null) {
        return;
      }
      directory = new File(path);
    }
  }

  private class MyFileChooser extends JFileChooser {

      public MyFileChooser() {};
      public MyFileChooser(File currentDir) {
          super(currentDir);
      }

      /**
       * When the user switches filters, the typed name's extension is swapped for the new filter's
       * extension.
       */
      @Override
      public void setFileFilter(FileFilter filter) {
          final File currentFile = getSelectedFile();
          super.setFileFilter(filter);
          if (currentFile != null && filter != null && filter instanceof ImageFileFilter) {
              final ImageFileFilter newFileFilter = (ImageFileFilter) filter;
              final String name = getDefaultName(currentFile.getName(), newFileFilter);
              setSelectedFile(new File(currentFile.getParent(), name));
          }
      };
  }

}
