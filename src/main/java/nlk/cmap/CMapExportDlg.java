package nlk.cmap;

import core.base.CoreWnd;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.JFileChooserPlus;
import nlk.util.SimpleCMapComp;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * Used to save a ConceptMap to an image type file.
 */
public class CMapExportDlg extends JFileChooserPlus
{
  public CMapExportDlg(CMapExportMod cmeMod, CMapComponent cmc)
  {
    super();

    _module = cmeMod;
    _cmc = cmc;

    _cwnd = cmc.getContainingCoreWnd();
    _i18N = new I18N("nlk.cmap.encodings.CMapExportMod");
    _workingDir = CMapSettings.getCMapSettings().getWorkingDirectory();

    // Listens for property changes.
    this.addPropertyChangeListener(this);
  }

  public CMapExportDlg(CMapExportMod cmeMod, Vector<ResourceInfo> originalResources, CoreWnd cwnd)
  {
    super();

    _module = cmeMod;
    _vRIs = originalResources;

    _cwnd = cwnd;
    if (_vRIs.size() > 1)
    {
      _bOnlyOne = false;
    }
    _i18N = new I18N("nlk.cmap.encodings.CMapExportMod");
    _workingDir = CMapSettings.getCMapSettings().getWorkingDirectory();

    // Listens for property changes.
    this.addPropertyChangeListener(this);
  }

  /**
   * Batch exports pick a directory, so the extension, overwrite and name checks apply only to a
   * single file. Staying unapproved leaves the chooser open for another try.
   */
  public void approveSelection()
  {
    // We only need to do this special check for exporting
    // one file at a time.
    if (!_bOnlyOne)
    {
      super.approveSelection();
      return;
    }

    // The selection is approved unless the overwrite prompt or the name check changes this.
    int retval = JOptionPane.OK_OPTION;
    I18N i18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");

    // Make sure the extension matches the FileFilter.
    CustomFilter cf = (CustomFilter)getFileFilter();
    String defaultExtension = cf.getDefaultExtension();
    // accept() is true for directories and for files whose extension belongs to the current
    // handler, ignoring case.
    if (!cf.accept(getSelectedFile()))
    {
      String fileName = getSelectedFile().getAbsolutePath().trim();
      // Strip a trailing '.' before adding the extension.
      if (fileName.endsWith("."))
      {
        // Without this, "map." would become "map..png" rather than "map.png".
        fileName = fileName.substring(0,fileName.length() - 1);
      }
      setSelectedFile(new File(fileName + "." + defaultExtension));
    }

    if (getSelectedFile().exists())
    {
      retval = CoreOptionPane.showConfirmDialog(_cwnd.getDialogParentFrame(), i18n.getString("OverWriteMsg"));
      if (retval != JOptionPane.OK_OPTION)
      {
        return;
      }
    }

    if (!getSelectedFile().getParentFile().exists() ||
        !EditLinkDialog.isResourceNameValid(getSelectedFile().getName()))
    {
      // Any non-OK value keeps the chooser open and lets the user correct the name.
      retval = JOptionPane.CANCEL_OPTION;

      // Display the missing folder or invalid file name error message.
      String[] argStrings = new String[1];
      argStrings[0] = EditLinkDialog.getInvalidCharacterStringForDisplay();
      String msg = !getSelectedFile().getParentFile().exists() ? i18n.getString("ErrMsgNoSuchFolder")
          : i18n.getString("ErrMsgNameContainsInvalidChar", argStrings);

      CoreOptionPane.showMessageDialog(_cwnd.getDialogParentFrame(),
              msg,
              i18n.getString("ErrMsgInvalidName"),
              JOptionPane.ERROR_MESSAGE);
    }

    if (retval == JOptionPane.OK_OPTION)
    {
      super.approveSelection();
    }
  }

  /**
   * @param preferredExtension The type of file to default to showing
   * as the file type to export to.
   */
  public int showDialog(String preferredExtension)
  {
    try 
    {
      JButton optionButton = new JButton(_i18N.getString("Export_Options_Button_Text"));
      // The button works on whatever filter is selected when it is pressed, not on the one chosen
      // at startup.
      optionButton.addActionListener(
          new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              CustomFilter cf = (CustomFilter)getFileFilter();
              CMapExporter.ExtensionHandler eh = cf.getExtensionHandler();
              eh.showOptionPanel((Component)e.getSource());
            }
          }
          );
      JPanel optionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      optionPanel.add(optionButton);
      JPanel optionAccessory = new JPanel(new BorderLayout());
      optionAccessory.add(optionPanel, BorderLayout.SOUTH);
      this.setAccessory(optionAccessory);
      
      if (_lastSaveDirectory != null)
      {
        setCurrentDirectory(_lastSaveDirectory);
      }

      if (_bOnlyOne)
      {
        setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested name comes from the window title, or from the first resource's name when
        // exporting resources. Either way it is cleaned of characters a resource name may not
        // contain.
        String title = EditLinkDialog.cleanupInvalidResourceName(_cwnd.getTitle());

        // See if this is a resource and if it is, set the name accordingly.
        if (_vRIs != null)
        {
          title = EditLinkDialog.cleanupInvalidResourceName(_vRIs.firstElement().getResourceName());
        }

        setSelectedFile(new File(title));
      }
      else
      {
        // In batch mode each resource is written under its own name, so only a target directory is
        // asked for.
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      }

      // Only the exporter filters are offered.
      setAcceptAllFileFilterUsed(false);
      setMultiSelectionEnabled(false);

      FileFilter[] filters = getImgFilters();

      // The list from getImgFilters() repeats the first sorted filter at index 0, so this loop
      // adds each real filter exactly once. filters[0] stays the choice when nothing matches.
      FileFilter selectedFilter = filters[0];
      for (int i=1; i < filters.length; i++)
      {
        addChoosableFileFilter(filters[i]);

        String ext =
            ((CustomFilter)filters[i]).getDefaultExtension();

        if (ext != null)
        {
          // If several handlers share the preferred extension, the last one wins. A null
          // preferredExtension matches nothing.
          if (ext.equalsIgnoreCase(preferredExtension))
          {
            selectedFilter = filters[i];
          }
        }
      }

      // Select the filter of the preferred extension.
      setFileFilter(selectedFilter);

      setDialogTitle(_i18N.getString("Export_To_Image_Dialog_Title", new String[] {
        ((CustomFilter)selectedFilter).getShortDescription() } ));

      System.out.println("CMED::showDialog calling showSaveDialog.");
      int retval = 0;
      if (_bOnlyOne)
      {
        retval = showSaveDialog(_cwnd.getContentPane());
      }
      else
      {
        retval = showDialog(_cwnd.getContentPane(), _i18N.getString("Batch_Export_Approve_Button_Text"));
      }

      System.out.println("CMED::showDialog showSaveDialog returned: " + retval);
      if (retval != JFileChooser.APPROVE_OPTION)
      {
        System.out.println( "  Export Canceled." );
        // Bring the CoreWnd back to the front.
        _cwnd.toFront();
        return -1;
      }
      // The field is static, so the next export dialog from any instance opens here. It is updated
      // only on approval.
      _lastSaveDirectory = getCurrentDirectory();

      _FileName = getSelectedFile().getAbsolutePath();

      CustomFilter cf = (CustomFilter)getFileFilter();

      System.out.println( "***>>> Exporting: Chose to export to: " + _FileName);
      System.out.println( "***>>> Exporting:         FileFilter: " + getFileFilter().getDescription() );

        // Add the file extension only if this is a single file.
      if (_bOnlyOne)
      {
        // If there is no extension or it doesn't match the filter,
        // add the default extension.
        if ( getExtension(_FileName) == null ||
           !cf.accept(getSelectedFile()) )
        {
          String extension = cf.getDefaultExtension();
          if (extension != null)
          {
            _FileName = _FileName + '.' + extension;
          }
        }

        // Delete the file if it exists.
        File destFile = new File(_FileName);
        // The user already agreed to overwrite in approveSelection(). A file that cannot be
        // deleted aborts the export with -2.
        if (destFile.exists())
        {
          boolean bDelete = false;
          try
          {
            bDelete = destFile.delete();
          }
          catch (SecurityException se)
          {
            // Do nothing. Error will be caught below.
          }
          if (! bDelete)
          {
            System.out.println("Unable to delete destination file: " + _FileName);
            return -2;
          }
        }
      }
      // Export in a thread separate from the GUI thread.
      Thread t = new Thread(new ImageSaverThread(cf.getExtensionHandler()));
      t.setName( "CMapEditMod-ImageSaver" );
        // Start the thread.
      t.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return -2;
    }
    catch (OutOfMemoryError oome)
    {
      oome.printStackTrace();
      return -2;
    }
    // 0 means the saver thread was started. -1 means cancelled, -2 that the export failed before
    // it started (an exception or OutOfMemoryError caught above, or an undeletable file).
    return 0;
  }

  protected FileFilter[] getImgFilters()
  {
    ArrayList<FileFilter> alIF = new ArrayList<FileFilter>();
    for (Enumeration eM = _module.getCMapExporters(); eM.hasMoreElements();)
    {
      CMapExporter cme = (CMapExporter)eM.nextElement();
      CMapExporter.ExtensionHandler [] ehs = cme.getExtensionHandlers();
      if (ehs == null)
      {
        continue;
      }
      for (int i=0; i < ehs.length; i++)
      {
        alIF.add(new CustomFilter(ehs [i]));
      }
    }

    // This orders the filters alphabetically by short description, using case-sensitive
    // String.compareTo. Handlers that return a null array are skipped above.
    Collections.sort(alIF, new Comparator()
        {
          public int compare(Object o1, Object o2)
          {
            CustomFilter one = (CustomFilter)o1;
            CustomFilter two = (CustomFilter)o2;
            return one.getShortDescription().compareTo(two.getShortDescription());
          }
        });

    // Duplicate the first filter at the front; it serves as the default selection.
    alIF.add(0, alIF.get(0));

    return alIF.toArray(new FileFilter[0]);
  }

  /**
   * The inner class implementing javax.swing.FileFilter
   */
  public class CustomFilter extends FileFilter
  {
    /**
     * Constructor of the CustomFilter class which accepts
     * the extension handler of the file format.
     */
    public CustomFilter(CMapExporter.ExtensionHandler eh)
    {
      _extHandler = eh;
    }

    /**
     * Returns true for directories and for files whose extension matches
     * one of the handler's extensions. Returns false otherwise.
     */
    public boolean accept(File file)
    {
      // Directories must pass, or the chooser could not navigate into them.
      if (file.isDirectory())
      {
        return true;
      }

      String extension =  getExtension(file);
      String [] saExt = _extHandler.getExtensions();

      if (saExt == null)
      {
        return false;
      }

      for (int i=0; i < saExt.length; i++)
      {
        String ext = saExt [i];
        if (ext == null)
        {
          continue;
        }
        // A file without an extension has a null extension here and is rejected.
        if (ext.equalsIgnoreCase(extension))
        {
          return true;
        }
      }

      return false;
    }


    /**
     * Returns a description of the file type
     */
    public String getDescription()
    {
      return _extHandler.getDescription();
    }

    /**
     * Returns a short description of the file type
     */
    public String getShortDescription()
    {
      return _extHandler.getShortDescription();
    }

    /**
     * This string will be appended to the file if there is no 
     * extension and automatically selected in the save dialog.
     */ 
    public String getDefaultExtension()
    {
      return _extHandler.getDefaultExtension();
    }

    public CMapExporter.ExtensionHandler getExtensionHandler()
    {
      return _extHandler;
    }

    private CMapExporter.ExtensionHandler _extHandler;
  }

  /**
   * The inner class which exports the concept map(s)
   * in a separate thread beside the GUI thread
   */
  public class ImageSaverThread implements Runnable
  {

    /**
     * Each export gets a new instance, so bError and errorMsg start clean every time.
     */
    public ImageSaverThread(CMapExporter.ExtensionHandler eh)
    {
      _extHandler = eh;
    }

    /**
     * @return The CMapComponent for the passed ResourceInfo.
     */
    public CMapComponent readCMapComponent(ResourceInfo ri, CoreProgressDialog cpd)
    {
      EventSynchronizer evtSyn = null;
      try
      {
        evtSyn = new EventSynchronizer(_module._core, _module);
        evtSyn.addEventToPost(new GetResourceReaderEvt(
              _module,
              ri.getCachedServerId(),
              ri.getCachedProjectId(),
              ri.getResourceId(),
              "",
              "guest",
              "guest",
              cpd));

        evtSyn.addExpectedReplyEvent(new GetResourceReaderRepEvt());
        evtSyn.setNrExpectedReplies(1);

        // No timeout
        evtSyn.setTimeout(-1);

        evtSyn.go(0L, 17);
      }
      catch (InvalidParameterXcp ipx)
      {
        bError = true;
        errorMsg += _i18N.getString("Export_Error_Unable_To_Read_Resource_Msg", new String[] { ri.getResourceName() });
        errorMsg += '\n';
        ipx.printStackTrace();
        return null;
      }

      GetResourceReaderRepEvt rievent = null;
      try
      {
        rievent = (GetResourceReaderRepEvt)evtSyn.getReplyEvent();
      }
      catch (NoReplyEvtXcp nrx)
      {
        bError = true;
        errorMsg += _i18N.getString("Export_Error_Unable_To_Read_Resource_Msg", new String[] { ri.getResourceName() });
        errorMsg += '\n';
        nrx.printStackTrace();
        return null;
      }

      if (rievent == null ||
          rievent._exception != null)
      {
        bError = true;
        errorMsg += _i18N.getString("Export_Error_Unable_To_Read_Resource_Msg", new String[] { ri.getResourceName() });
        errorMsg += '\n';
        return null;
      }

      ConceptMap cmap = null;
      try
      {
        Resource res = rievent._resourceReader.readResource();
        if (res instanceof ConceptMap)
        {
          cmap = (ConceptMap)res;
        }
      }
      catch (ResioXcp rx)
      {
        // The read exceptions are only printed. They are reported through the null check on cmap
        // below.
        rx.printStackTrace();
      }
      catch (IOException iox)
      {
        iox.printStackTrace();
      }

      if (cmap == null)
      {
        bError = true;
        errorMsg += _i18N.getString("Export_Error_Unable_To_Read_Resource_Msg", new String[] { ri.getResourceName() });
        errorMsg += '\n';
        return null;
      }

      cmap.setResourceInfoRef(ri);

      // Set the resource link URLs of the map.
      SimpleCMapComp.setResourceLinkURLs(cmap);

      GraphicalConceptMap gcm = (GraphicalConceptMap)cmap.getSelectedGraphicalRepRef();
      return new CMapComponent(gcm);
    }

    /**
     * Exports the current CMapComponent to the given file.
     */
    public void doExport(String fileName, String path, String extension)
    {
      // Delete the file if it exists.
      File destFile = new File(path, fileName + '.' + extension);
      // Only the first exported file's directory is recorded.
      if (_workingDir == null)
      {
        _workingDir = destFile.getParent();
      }

      if (destFile.exists())
      {
        boolean bDelete = false;
        try
        {
          bDelete = destFile.delete();
        }
        catch (SecurityException se)
        {
          // Do nothing. Error will be caught below.
        }
        // A failed delete is only logged. Whether the export then succeeds is left to
        // exportToFile.
        if (! bDelete)
        {
          System.out.println("Unable to delete destination file: " + _FileName);
        }
      }

      if (! _extHandler.exportToFile(destFile, _cmc))
      {
        bError = true;
        errorMsg += _i18N.getString("Export_Error_Dialog_Msg", new String [] { fileName, extension });
      }
    }

    public void run()
    {
      // Create a progress dialog window
      CoreProgressDialog progressDialog = new CoreProgressDialog(
          _i18N.getString("Export_To_Image_ProgressDlg_Title"),
          _FileName,
          null,
          1,
          _cwnd,
          true);
      // Cancel marks the dialog aborted; run() checks that between maps and ends the export.
      MyCancelActionListener cancelActionListener =
          new MyCancelActionListener(Thread.currentThread());
      progressDialog.addCancelActionListener(cancelActionListener);

      // Show the dialog.
      progressDialog.showDialog(1, true);

      // For "/out/map.png" this gives path "/out", fileName "map" and extension "png". In batch
      // mode _FileName is the chosen directory, and only path is used further.
      File fnFile = new File(_FileName);
      String path = fnFile.getParent();
      String fileName = CMapExportDlg.getBaseFileName(_FileName);
      String extension = CMapExportDlg.getExtension(_FileName);

      // Handle the various input cases.
      if (_cmc != null)
      {
        doExport(fileName, path, extension);
      }
      else if (_vRIs != null)
      {
        if (_vRIs.size() == 1)
        {
          _cmc = readCMapComponent(_vRIs.firstElement(), progressDialog);
          if (_cmc != null)
          {
            doExport(fileName, path, extension);
          }
        }
        else
        {
          // Since the path is currently pointing at the name specified
          // by the user, but they intended it to be a directory, let's
          // find the first existing parent directory and use that.
          File intendedPath = fnFile;
          // The selected name may not exist yet, so the closest existing ancestor becomes the
          // output directory.
          while (!intendedPath.exists())
          {
            intendedPath = intendedPath.getParentFile();
          }

          path = intendedPath.getAbsolutePath();
          String defaultExt = _extHandler.getDefaultExtension();
          Enumeration eRI = _vRIs.elements();
          while (eRI.hasMoreElements() && ! progressDialog.checkAbort())
          {
            ResourceInfo ri = (ResourceInfo)eRI.nextElement();
            // Separators and other characters a name may not contain are dropped, so the file
            // stays in the chosen folder.
            fileName = EditLinkDialog.cleanupInvalidResourceName(ri.getResourceName());
            // _cmc is replaced for each resource because doExport() reads it. A failed read does
            // not stop the remaining resources.
            _cmc = readCMapComponent(ri, progressDialog);
            if (_cmc != null)
            {
              doExport(fileName, path, defaultExt);
            }
          }
        }
      }

      // Close the progress dialog.
      progressDialog.dispose();
      // A cancelled export shows only the errors met before the cancel.
      if (progressDialog.checkAbort() && ! bError)
      {
        return;
      }

      String[] argStrings = new String[2];
      // In batch mode this holds the last resource's name.
      argStrings[0] = fileName;
      argStrings[1] = _extHandler.getShortDescription();

      if (! bError)
      {
        if (_bOnlyOne)
        {
          CoreOptionPane.showMessage(_cwnd,
              _i18N.getString("Export_To_Image_Dialog_Title", new String[] { _extHandler.getShortDescription() }),
              _i18N.getString("Export_Done", argStrings),
              CoreOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
          CoreOptionPane.showMessage(_cwnd,
                                     _i18N.getString("Batch_Export_Finished_Success_Title"),
                                     _i18N.getString("Batch_Export_Finished_Success_Text", new String[] { path }),
                                     CoreOptionPane.INFORMATION_MESSAGE);
        }
      }
      else
      {
        if (_bOnlyOne)
        {
          CoreOptionPane.showMessage(_cwnd,
              _i18N.getString("Export_Error_Dialog_Title"),
              errorMsg,
              CoreOptionPane.ERROR_MESSAGE);
        }
        else
        {
          CoreOptionPane.showMessage(_cwnd,
              _i18N.getString("Batch_Export_Finished_Error_Title"),
              errorMsg,
              CoreOptionPane.ERROR_MESSAGE);
        }
      }
    }

    protected boolean bError = false;
    protected boolean bRenameFailed = false;
    protected String errorMsg = "";

    private CMapExporter.ExtensionHandler _extHandler;
  }

  public class MyCancelActionListener implements ActionListener
  {
    public MyCancelActionListener(Thread t)
    {
      _t = t;
    }

    /**
     * This also discards the computed data in SimpleCMapComp's shared static _tempScmc so it does
     * not linger after a cancelled export.
     */
    public void actionPerformed(ActionEvent e)
    {
      // The saver thread sees the cancel through the progress dialog's checkAbort(), so it is not
      // stopped in the middle of writing a file.
      if (SimpleCMapComp._tempScmc != null)
      {
        SimpleCMapComp._tempScmc.cleanUpComputedData();
        SimpleCMapComp._tempScmc = null;
      }

    }

    protected Thread _t = null;
  }

  static public String getExtension(File f)
  {
    return getExtension(f.getName());
  }

  /**
   * Returns the lowercased text after the last dot. "Map.PNG" gives "png". A leading dot (".png")
   * or a trailing dot ("map.") gives null.
   */
  static public String getExtension(String s)
  {
    String ext = null;
    int i = s.lastIndexOf('.');

    if (i > 0 && i < s.length() - 1)
    {
      ext = s.substring(i + 1).toLowerCase();
    }

    return ext;
  }

  /**
   * Strips only the last extension and any directories: "/tmp/a.b.png" gives "a.b". A name that
   * starts with its only dot, such as ".png", is kept whole.
   */
  public static String getBaseFileName(String path)
  {
    String fnBase = (new File(path)).getName();
    int dotIndex = fnBase.lastIndexOf('.');
    if (dotIndex > 0)
    {
      fnBase = fnBase.substring(0, dotIndex);
    }
    return fnBase;
  }

  private I18N _i18N = null;
  private static File _lastSaveDirectory = null;
  private CMapExportMod _module = null;
  private CMapComponent _cmc = null;

  private Vector<ResourceInfo> _vRIs;
  private boolean _bOnlyOne = true;
  private CoreWnd _cwnd = null;

  private String _workingDir = null;

  private String _FileName = null;

}
