/*
 * Adds CXL import and export to the folder browser and the concept map window as a Core module,
 * reading and writing concept maps as CXL files. Core calls initialize first, then addMenus and
 * addEvtHandlers, since these use the stored Core. Folder selection events keep a list of selected
 * stored maps that drives the Export enable votes and decides between single and batch export.
 * Folder-browser export asks the resource manager for a reader for each map and writes it through
 * CXLExporter on a daemon thread, while window export writes the focused map on the calling
 * thread. Import decodes a chosen file through CXLImporter, using MyInputStreamManager to open the
 * CXL file and files beside it, and then posts events to show the map in a new window, asking for
 * an autolayout when the map has no positions.
 */
package nlk.xml;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import edu.uwf.ds.graph.AutolayoutParameters;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.JFileChooserPlus;
import nlk.util.SimpleCMapComp;
import nlk.util.resourceChoosers.EditLinkDialog;

import org.xml.sax.SAXException;

public class CXLMod implements Module {
    /**
     * Set by initialize; every menu, event and window call goes through it, so it stays null until
     * Core has called initialize.
     */
    protected Core _core = null;

    /**
     * Holds this instance, and is passed to Core and to event objects as the owning module.
     */
    protected CXLMod _thisModule = null;

    private I18N _i18N;

    /**
     * Static, so the remembered folder is shared by every instance and by import and export alike;
     * while null, JFileChooser opens in its default directory.
     */
    protected static File _lastSaveDirectory = null;

    /**
     * Stored maps picked in the folder browser, refilled on each selection event; whether it is
     * empty decides the Export vote, and its size chooses between single and batch export.
     */
    protected Vector<ResourceInfo> _cmapSelectedInViews = new Vector<ResourceInfo>();

    /**
     * Folder browser window from the most recent selection event; folder-browser export uses it as
     * the parent of its dialogs, and it stays null until a selection event arrives.
     */
    protected CoreWnd _fbWnd = null;



    // Module name
    private static final String MODULE_NAME = "CXL Save/Load Module";

    // Module version
    private static final String VERSION = "$Revision: 1.11 $";

    // Module description
    private static final String DESCRIPTION = "This module saves/loads CMaps in CXL format.";

    // Author's e-mail
    private static final String AUTHOR_EMAIL_ADDRESS = "support@modules.example";

    /**
     * Description of the plain CXL filter; a chosen filter is matched against the descriptions by
     * string equality, not by filter object.
     */
    private static final String CXL_FILETYPE="CXL 1.0 Format";
    /**
     * When the user exports with this filter, the exporter is asked to write images as separate
     * files.
     */
    private static final String CXL_FILETYPE2="CXL 1.0 Format (Separate Images)";
    /**
     * Both filters accept the same single extension, so only the chosen description tells the two
     * export modes apart.
     */
    private static final String[] CXL_FILEEXTS={".cxl"};
    
    public CXLMod() {
    	_thisModule = this;
    	// Every user-visible string in this module is looked up in this bundle by key.
    	_i18N = new I18N("nlk.xml.encodings.CXLMod");
    }

    public void initialize(Core c) throws Exception {
    	_core=c;
    }

    /**
     * Register DS types that this module adds to Core's list of DS types
     */
    public void registerDSTypes() throws Exception {
    }

    public void registerPopupTypes() throws Exception {
    }

    /**
     * The same MenuItemParams object is reused for the window menu item and the popup item, so
     * each pair shows the same label and order.
     */
    public void addMenus() throws Exception {
    	MenuParams mp = new MenuParams(
    			_i18N.getString("importMenu"),
    			8000,
    			KeyEvent.VK_M);
    	
    	// Adds the File/Import submenu, so the ImportCXL item added below has a parent to go
    	// under.
    	_core.addWndMenu(this, "FolderBrowserWnd",
    			"File/Import", mp);
    	MenuItemParams mip = new MenuItemParams(
    			_i18N.getString("xmlImportMenuItem"),
    			499,
    			KeyEvent.VK_X);
    	
    	_core.addWndMenuItem(this, "FolderBrowserWnd",
    			"File/Import/ImportCXL", mip);
    	//add import to FBPopup
    	mp = new MenuParams(
    			_i18N.getString("importMenu"),
    			7500,
    			KeyEvent.VK_M);
    	
    	_core.addPopupMenu(this, "FolderBrowserWndPopup",
    			"Import", mp);
    	_core.addPopupMenuItem(this, "FolderBrowserWndPopup",
    			"Import/ImportCXL", mip);
    	
    	//add "Export" menu
    	mip = new MenuItemParams(
    			_i18N.getString("xmlExportMenuItem"),
    			1199,
    			KeyEvent.VK_X);
    	
    	_core.addWndMenuItem(this, "CMapWnd",
    			"File/Export/ExportCXL", mip);
    	_core.addWndMenuItem(this, "FolderBrowserWnd",
    			"File/Export/ExportCXL", mip);
    	// Registers the folder-browser Export item for enable voting with an initial vote of
    	// false, so it stays disabled until a selection event finds a stored map.
    	_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd",
    			"File/Export/ExportCXL", false);
    	_core.addPopupMenuItem(this, "FolderBrowserWndPopup",
    			"Export/ExportCXL", mip);
    	// The popup Export item starts disabled for the same reason; hndlFBPopupOpenEvts
    	// recomputes its vote each time the popup opens.
    	_core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup",
    			"Export/ExportCXL", false);
    }
    
    /**
     * Rebuilds the list of selected maps from whichever view is showing: for the tree, the last
     * component of each selection path; for the thumbnail table, its selected view nodes; any
     * other component adds no nodes. For example, selecting two maps and one folder keeps two
     * entries, enables Export and makes it a batch export. It is synchronized with the deselect
     * handler because both change the same vector.
     */
    public synchronized void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt)
    											throws Exception {
    	_fbWnd=evt._folderBrowserWnd;
    	// Clears the list first, so a map from an earlier selection never carries into this one.
    	_cmapSelectedInViews.removeAllElements();
    	Component jc = ((FolderBrowserWnd)evt._folderBrowserWnd).getComponentShowing();
    	Vector nodes = new Vector();
    	if (jc instanceof FBTree) {
    		TreePath[] tp = ((JTree)jc).getSelectionPaths();
    		// No selection paths means nothing is selected; the list was already cleared, so this
    		// votes false.
    		if (tp==null) {
    			evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Export/ExportCXL", !_cmapSelectedInViews.isEmpty());
    			return;
    		}
    		for (int i=0; i<tp.length; i++) {
    			nodes.add(tp[i].getLastPathComponent());
    		}
    	} else if (jc instanceof FBThumbTable) {
    		nodes.addAll(((FBThumbTable)jc).getSelectedViewNodes());
    	}
    	for (Iterator i=nodes.iterator(); i.hasNext();) {
    		ViewNode vn = (ViewNode)i.next();
			if (vn instanceof ResourceNode) {
				ResourceInfo ri = ((ResourceNode)vn).getResourceInfo();
				// Only resources whose MIME type text matches x-cmap/x-storable (ignoring case)
				// are kept as exportable maps.
				if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable")) {
					_cmapSelectedInViews.add(ri);
				}
			}
    	}
    	evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Export/ExportCXL", !_cmapSelectedInViews.isEmpty());
    }
    
    /**
     * Disables Export and empties the list, so a later export never works on nodes that are no
     * longer selected.
     */
    public synchronized void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt evt)
    											throws Exception {
    	evt._folderBrowserWnd.setMenuItemEnableVote(this, "File/Export/ExportCXL", false);
    	_cmapSelectedInViews.removeAllElements();
    }
    
    /**
     * Register event handlers with Core.
     */
    public void addEvtHandlers() throws Exception {
    	// export CXL from the CMapWnd
    	_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Export/ExportCXL",
    			new MenuItemChosenEvt(), this, "hndlExportCXL", 18);
    	// import CXL from FolderBrowser
    	_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", "File/Import/ImportCXL",
    	    	new MenuItemChosenEvt(), this, "hndlImportCXL", 18);
    	// The popup Import item goes to the same handler as the window menu item, so both behave
    	// the same way.
    	_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", "Import/ImportCXL",
    	    	new MenuItemChosenEvt(), this, "hndlImportCXL", 18);
    	
    	// Export CXL from folder browser.
        _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd","File/Export/ExportCXL",
          	new MenuItemChosenEvt(), this, "hndlFBExportCXL", 18);
        // The window menu and popup Export items share hndlFBExportCXL, which reads the list
        // filled by the selection handlers.
        _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", "Export/ExportCXL",
             	new MenuItemChosenEvt(), this, "hndlFBExportCXL", 18);
        // When the folder browser popup opens, its Export vote is refreshed from the current
        // selection.
        _core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(),
             	this, "hndlFBPopupOpenEvts", 17);
        // Selection changes arrive as module events; these two registrations keep
        // _cmapSelectedInViews in step with the folder browser.
        _core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(),
        		this, "handleViewNodeDeselectedEvt", 17);
        _core.registerForModuleEvt(this, new ViewNodeSelectedEvt(),
        		this, "handleViewNodeSelectedEvt", 17);
    }

    /**
     * Votes on the popup's Export item from whether any stored map is selected; a failure is
     * printed, not thrown, so the popup still opens.
     */
    public void hndlFBPopupOpenEvts(PopupOpeningEvt evt) {
    	try {
			evt._corePopup.setMenuItemEnableVote(_thisModule,"Export/ExportCXL",
					!_cmapSelectedInViews.isEmpty());
		} catch (Exception e) {
			System.out.println("stack trace in CXLMod::hndlFBPopupOpenEvts");
			e.printStackTrace();
		}
    }
    
    /**
     * Asks the resource manager for a reader of the given resource.
     * 
     * @param ri The ResourceInfo for the resource to read.
     */
    public ResourceReader getResourceReader(ResourceInfo ri, String fullResourcePath, 
    		CoreProgressDialog cpd) throws Exception {
    	// Posts a reader request built from the resource's cached server and project ids, its
    	// resource id and the given path, then waits for the single GetResourceReaderRepEvt reply.
    	EventSynchronizer es = new EventSynchronizer(_core, _thisModule);
    	es.addEventToPost(new GetResourceReaderEvt(_thisModule,
    			ri.getCachedServerId(), ri.getCachedProjectId(),
    			ri.getResourceId(), fullResourcePath, "guest", "guest", cpd));
    	es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
    	es.setNrExpectedReplies(1);
    	es.setTimeout(-1);
		es.go(0, 17);
		GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt)es.getReplyEvent();
		
		// A missing reply becomes a NullPointerException and a reply carrying an exception
		// rethrows it; otherwise the reply's reader is returned as it is, which the batch export
		// checks for null.
		if (getResRep==null) {throw new NullPointerException("CXLMod::getResourceReader:getResRep = null!");}
		if (getResRep._exception != null) {throw getResRep._exception;}
		return getResRep._resourceReader;
    }

	/**
	 * Shows the export chooser and returns {absolute path, chosen filter description}, or null if
	 * the user cancels. Batch mode picks a folder; single mode picks a file, and its
	 * approveSelection override appends .cxl, asks before overwriting, and rejects a name whose
	 * parent folder is missing or which contains invalid characters.
	 */
	public String[] showExportFileChooserDialog(String resName,boolean isBatch, Component parent) {
		//Work around a possible JFileChooser bug
		SysUtils.HandlePossibleJFileChooserBug();
			JFileChooser fileChooser=null;
			if (isBatch)
			fileChooser = new JFileChooser();
			else {
				fileChooser = new JFileChooser(){
					public void approveSelection(){
						// res starts equal to APPROVE_OPTION, so with no overwrite question and a
						// valid name the selection is approved.
						int res = 0;
						I18N saveDialogI18N = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
						File for_saving = getSelectedFile();
						String name=for_saving.getPath();
						// Checks and confirms the name with .cxl added; for example "maps/water"
						// is checked as "maps/water.cxl". The chooser's selected file keeps the
						// typed name, which is why the caller appends the extension again.
						if (!name.toLowerCase().endsWith(".cxl")) {
							name+=".cxl";
							for_saving=new File(name);
						}
						if(for_saving.exists()) {
							res = CoreOptionPane.showConfirmDialog(null,
									saveDialogI18N.getString("OverWriteMsg"));
					
							// A confirm answer other than APPROVE_OPTION returns without
							// approving, which keeps the chooser open for another name.
							if(res != JFileChooser.APPROVE_OPTION) return; //user must OK the overwrite of file
						}
						if( (!for_saving.getParentFile().exists()) ||
							(!EditLinkDialog.isResourceNameValid(for_saving.getName())) ) {
							CoreOptionPane.showMessageDialog(null,
									saveDialogI18N.getString("ErrMsgNameContainsInvalidChar",
											new String[] {EditLinkDialog.getInvalidCharacterStringForDisplay()}),
									saveDialogI18N.getString("ErrMsgInvalidName"),
									JOptionPane.ERROR_MESSAGE);
							// Any value other than APPROVE_OPTION blocks approval below, so an
							// invalid name leaves the chooser open after the error message.
							res=2;
						}
						// Only the call to super.approveSelection closes the chooser with
						// APPROVE_OPTION.
						if (res==JFileChooser.APPROVE_OPTION) super.approveSelection();					
					}
				};
			}
			fileChooser.setCurrentDirectory(_lastSaveDirectory);
			// The separate-images filter is added first, but the plain CXL filter is made the
			// default below.
			fileChooser.addChoosableFileFilter(new XMLFileFilter(CXL_FILETYPE2,CXL_FILEEXTS));
			XMLFileFilter cxlff = new XMLFileFilter(CXL_FILETYPE,CXL_FILEEXTS);
			fileChooser.addChoosableFileFilter(cxlff);
			fileChooser.setDialogTitle(_i18N.getString("exportDlgTitle"));
			if (isBatch)
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			else
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// With the accept-all filter turned off, the returned description is always one of the
			// two CXL types the handlers compare against.
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileView(new XMLFileView());
			fileChooser.setFileFilter(cxlff);
			if (resName!=null)
				fileChooser.setSelectedFile(new File(resName));
			// Shows the modal chooser through a helper that runs it on the Swing thread, with the
			// localized export label on the approve button.
			int rc=JFileChooserPlus.showDialog_onSwingThread(fileChooser, parent, _i18N.getString("exportMenu"));
			File for_saving=null;
			if (rc==JFileChooser.APPROVE_OPTION)
				for_saving = fileChooser.getSelectedFile();
			if ((for_saving == null)||(for_saving.getPath()==null))
				return null;
			String[] rval = new String[2];
			rval[0] = for_saving.getAbsolutePath();
			rval[1] = fileChooser.getFileFilter().getDescription();
			// In batch mode the chosen folder itself is remembered; in single mode its parent is,
			// so the next chooser opens where the file went.
			if (isBatch)
				_lastSaveDirectory=for_saving;
			else
				_lastSaveDirectory=for_saving.getParentFile();
			// Single-file paths get the same .cxl ending as in approveSelection: "/home/u/map"
			// becomes "/home/u/map.cxl", while "MAP.CXL" is left alone because the check ignores
			// case.
			if ((!isBatch)&&(!rval[0].toLowerCase().endsWith(".cxl")))
				rval[0]+=".cxl";
			return rval;
		}
	
	private String fcResult[]=null; // holds the chooser result; the export thread takes its own copy.
    /**
     * With exactly one selected map, the user picks a file named after the cleaned-up resource
     * name; with any other count, the user picks a target folder. Cancelling ends the handler
     * before any thread starts.
     */
    public void hndlFBExportCXL(MenuItemEvt evt) {
    	fcResult=null;
    	final Vector<ResourceInfo> selected = new Vector<ResourceInfo>(_cmapSelectedInViews); // the maps the chooser is shown for
    	int iBatch=_cmapSelectedInViews.size();
    	if (iBatch == 1)
    		fcResult= showExportFileChooserDialog(EditLinkDialog.cleanupInvalidResourceName((_cmapSelectedInViews.firstElement()).getResourceName()), false,  _fbWnd.getContentPane());
    	else
    		fcResult= showExportFileChooserDialog(null,true, _fbWnd.getContentPane());
    	
    	if(fcResult == null)
    		return;
    	else {
    	// The export runs on a separate daemon thread so reading and writing maps does not hold up
    	// the menu event. The thread works on the chooser result and the selection as they were when
    	// the chooser was shown, so a selection change or a new Export while it runs alters nothing.
    	final String[] chosen = fcResult;
    	Thread xportCXLthread=new Thread(new Runnable() {
    		public void run() {
    	        String[] result = chosen; //no menu choice...just the modal dlgs' results;
    	        CoreProgressDialog pbd=null;
				// Single or batch is worked out again from the copied selection, so it matches the
				// chooser that was actually shown.
				int iBatch=selected.size();    	        
        		boolean isSingle=(iBatch == 1) ? true: false; //false implies DIRS_ONLY...ie BATCH
    	        // Separate images are written only when the user left the separate-images filter
    	        // chosen in the dialog.
    	        boolean separateImages=result[1].equals(CXL_FILETYPE2);

    	        if (isSingle)
    	        	pbd=new CoreProgressDialog(
    	        			_i18N.getString("exportingCXLDlgTitle"),
    	        			_i18N.getString("exportingCXLDlgMsg",
    	        					new String[] {selected.firstElement().getResourceName()}
    	        			),
    	        			result[0], 1,_fbWnd,true);
    	        else
    	        	pbd=new CoreProgressDialog(
    	        			_i18N.getString("exportingCXLDlgTitle"),
							_i18N.getString("batchExportCXLDlgMsg",
								new String[]{"1", "" + selected.size(),
										selected.firstElement().getResourceName()
								}),
								result[0], 1,_fbWnd,true);
    	        
    	        // The progress dialog is created and shown on the export thread itself and is
    	        // disposed after the loop.
    	        pbd.showDialog(1, true, 0);
    	        File chk = new File(result[0]);
    	        //at this point, chk may or may NOT represent an existing folder or file
    	        // ie chk's name may or may not have an extension, i.e. 'chk' could = '/fullpath/foo' or '/fullpath/foo.cxl'
    	        if(!chk.exists()) { 
    	        	if (isSingle) {
    	        		if(!chk.getParentFile().exists()) {
    	        			chk.getParentFile().mkdirs();
    	        		}
    	        	}
    	        	else { //Batch, chk is desired Dest Folder; fall back to the nearest existing ancestor
    	        		while(!chk.exists()) {
    	        			chk=chk.getParentFile();
    	        		}
    	        		result[0]=chk.getAbsolutePath();
    	        	}
    	        }
    	        System.out.println("- Dest = "+chk.getAbsolutePath());

    	        ConceptMap cMap=null;
    	        int cnt=0;
    	        Vector failedExports=new Vector();
    	        ResourceInfo ri=null;
    	        // Each map is read and written in turn; a failure at any step adds a localized
    	        // message and moves on, so one bad map never stops the rest.
    	        for(int i=0; i < selected.size();i++) {
    	        	ri=selected.elementAt(i); 
    	        	System.out.println("=  Batch Export to CXL  - "+ri.getResourceName()+" MT:"+
    	        			ri.getResourceMIMETypeRef().toString());
    	        	// In a batch the upper message shows progress as position and total, e.g. "3"
    	        	// of "7", and the lower message names the current map.
    	        	if(!isSingle) {
    	        		pbd.updateUpperMessage(_i18N.getString("batchExportCXLDlgMsg",
    	        				new String[] {""+(i+1),""+selected.size()}));
    	        		pbd.updateLowerMessage(_i18N.getString("exportingCXLDlgMsg",
        	        			new String[]{ri.getResourceName()}));        	        		}
    	        	//THIS IS WHERE WE'LL GET THE CMAP
    	        	ResourceReader rr=null;
    	        	try {
    	        		// An exception from the reader request is only printed; it leaves rr null,
    	        		// which is reported below as a read error.
    	        		rr = getResourceReader(ri, "", pbd);
    	        	}catch (Exception e) {e.printStackTrace();}
    	        	if (rr==null) { 
    	        		failedExports.add(_i18N.getString("batchExportReadError", new String[] {ri.getResourceName()}));
    	        	} else {
    	        		cMap=null;
    	        		try {
    	        			Object tmpObject = rr.readResource();
    	        			if(tmpObject instanceof ConceptMap)
    	        				cMap=((ConceptMap) tmpObject);
    	        		}
    	        		catch (ResioXcp e) {e.printStackTrace();}
    	        		catch (IOException e) {e.printStackTrace();}
    	        		// A read that fails, or that returns something other than a ConceptMap,
    	        		// counts as a read error for this map.
    	        		if (cMap==null) {failedExports.add(_i18N.getString("batchExportReadError", new String[] {ri.getResourceName()}));						continue;}
    	        		else {
    	        			// The map is linked to its ResourceInfo, and its resource link URLs
    	        			// are set, before it is written.
    	        			cMap.setResourceInfoRef(ri);
    	        			SimpleCMapComp.setResourceLinkURLs(cMap);
    	        			String targetFileStr=result[0];
    	        			// Batch files are named from the folder plus the cleaned resource name
    	        			// plus ".cxl", e.g. "/out" and "Rivers" give "/out/Rivers.cxl".
    	        			if(!isSingle) {
        	        			targetFileStr+=File.separator+EditLinkDialog.cleanupInvalidResourceName(ri.getResourceName())+".cxl";
    	        			}
    	        			try {
    	        				System.out.println("  =  writing CXL to : '"+File.separator+"' - "+targetFileStr);
    	        				// Each kind of write failure is logged and recorded under the same
    	        				// export-error message for this map.
    	        				CXLExporter.writeEncodedMap(cMap, targetFileStr, separateImages, false);
    	        			} catch (FileNotFoundException fnfe) {
    	        				fnfe.printStackTrace();
    	        				failedExports.add(_i18N.getString("batchExportExportError",
    	        						new String[] {ri.getResourceName()}));						continue;							
    	        			} catch (SAXException saxe) {
    	        				saxe.printStackTrace();
    	        				failedExports.add(_i18N.getString("batchExportExportError",
    	        						new String[] {ri.getResourceName()}));						continue;							
    	        			} catch (IOException ioe) {
    	        				ioe.printStackTrace();
    	        				failedExports.add(_i18N.getString("batchExportExportError",
    	        						new String[] {ri.getResourceName()}));						continue;							
    	        			}
    	        		}
    	        	}    	        	
    	        }
    	        // The progress dialog is closed before any error dialog appears.
    	        if (pbd!=null) {
    	        	pbd.dispose();
    	        	pbd=null;
    	        }
    	        // All failure messages are shown together, one per line, in a single error dialog;
    	        // when every export succeeds, no dialog appears.
    	        if(!failedExports.isEmpty()) {
    	        	StringBuffer sb=new StringBuffer();
    	        	for (Enumeration e=failedExports.elements();e.hasMoreElements();) {
    	        		sb.append((String)e.nextElement()).append("\n");
    	        	}
    	        	CoreOptionPane.showMessageDialog(_fbWnd.getDialogParentFrame(),
    	    	    		sb.toString(),
    	    	    		_i18N.getString("exportErrorShort"),
    	    	    		JOptionPane.ERROR_MESSAGE);
    	        }
    	        System.out.println("===>>> Finished Batch CXL Export!!! <<<===");
    	        }});
    	// As a daemon thread, the export does not keep the JVM running if the application exits
    	// while it is in progress.
    	xportCXLthread.setDaemon(true);
    	xportCXLthread.start();
    	}
    }
    
    /**
	 * Handle the event of the user selecting to export the current CMap to a
	 * CXL file.
	 */
    public void hndlExportCXL(MenuItemEvt evt) {
        // The menu container is the concept map window, and the map exported is the one in its
        // focused component.
        CoreWnd cmapWnd = (CoreWnd) evt.menuContainer;
        CMapComponent cmc = ((CMapComponentWndInterface) cmapWnd).getCMapComponentInFocus();
        String resName = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getResourceName();
        
        // The suggested file name comes from the window title after cleanup, and the focused
        // component is the dialog parent.
        String[] result = showExportFileChooserDialog(EditLinkDialog.cleanupInvalidResourceName(cmapWnd.getTitle()), false, cmc);
        if(result == null)
            return;
        
        boolean separateImages=result[1].equals(CXL_FILETYPE2);

        // If the map cannot be fetched, the user sees a read-error dialog.
        ConceptMap cMap = null;
        try {
            cMap = ((CMapWnd) evt.menuContainer).getCMapComponentInFocus()
                    .getGraphicalConceptMapRef().getConceptMapRef();
        } catch (Exception e) {
        	e.printStackTrace();
        	CoreOptionPane.showMessageDialog(cmapWnd.getDialogParentFrame(),
    	    		_i18N.getString("exportReadError"),
    	    		_i18N.getString("exportErrorShort"),
    	    		JOptionPane.ERROR_MESSAGE);
        }
        String[] args = {cmapWnd.getTitle()};
        // Unlike the folder-browser export, this export writes on the calling thread while the
        // progress dialog is shown.
        CoreProgressDialog cpb = new CoreProgressDialog(
        		_i18N.getString("exportingCXLDlgTitle"),
				_i18N.getString("exportingCXLDlgMsg",args),
				result[0], 1,cmapWnd,true);
        
        cpb.showDialog(1, true, 0);
        
        try {
        	System.out.println("CXLMod::hndlExportCXL: Saving in CXL format to file "+result[0]);
        	// The exporter returns the paths it wrote, or null, which is only logged.
        	String[] files=CXLExporter.writeEncodedMap(cMap, result[0], separateImages, false);
        	if (files!=null) {
        		System.out.println("Exported Map to the Following files.");
        		for(int i=0; i < files.length; i++) 
        			System.out.println("   - "+files[i]);
        	}
        	
        	// The dialog is disposed and the variable cleared on success, so the final check
        	// disposes it only when an exception skipped this step.
        	cpb.dispose();
        	cpb = null;
        	System.out.println("CXLMod: Exported CMap as "+result[1]+" to: "+result[0]);

        	CoreOptionPane.showMessageDialog(cmapWnd.getDialogParentFrame(),
        			_i18N.getString("exportDone", args),
        			_i18N.getString("exportSuccessDlgTitle"),
        			JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
        	e.printStackTrace();
        	CoreOptionPane.showMessageDialog(cmapWnd.getDialogParentFrame(),
        			_i18N.getString("exportWriteError"),
        			_i18N.getString("exportErrorShort"),
        			JOptionPane.ERROR_MESSAGE);
        }
        if (cpb!=null) cpb.dispose();
    }

    /**
     * The CXLMod is on the FolderBrowser menu for import XML. This method is
     * called as a result of the ImportCXL menuItemChosen Event being posted.
     * It shows a file chooser and loads the selected file.
     * 
     * @param evt
     */
     public void hndlImportCXL(MenuItemEvt evt) {

         // Import picks a single .cxl file, starting in the last save folder.
         SysUtils.HandlePossibleJFileChooserBug(); 
         JFileChooser fileChooser = new JFileChooser();
         fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         fileChooser.setAcceptAllFileFilterUsed(false);
         fileChooser.setCurrentDirectory(_lastSaveDirectory);

         XMLFileFilter cxlff = new XMLFileFilter(CXL_FILETYPE, CXL_FILEEXTS);
         fileChooser.addChoosableFileFilter(cxlff);
         fileChooser.setFileFilter(cxlff);
         // Setting a "*.cxl" file fills the name field with that pattern when the dialog opens.
         fileChooser.setSelectedFile(new File("*.cxl"));
         fileChooser.setFileView(new XMLFileView());

         File for_opening = null;

         // this next line is pretty confusing...but it will get the parent window for this operation.
         CoreWnd cw=null;
         // Uses the first open folder browser as the dialog parent; if Core reports that window
         // type as invalid, a new CoreWnd is made to serve as parent.
         try {
        	 cw=_core.getAllWndInstances("FolderBrowserWnd").nextElement();
         } catch(InvalidWndTypeXcp iwtxcp) {
        	 cw=new CoreWnd(_core);
         }
         fileChooser.setDialogTitle(_i18N.getString("importDlgTitle"));
         int rc = JFileChooserPlus.showDialog_onSwingThread(fileChooser, cw.getContentPane(), _i18N.getString("importButtonLabel"));
         if (rc == JFileChooser.APPROVE_OPTION) {
               for_opening = fileChooser.getSelectedFile(); //if partial name selected ...no check for missing .cxl
               System.out.println("CXLMod: File selected to import: "+for_opening.getPath());
               if((for_opening == null)||(for_opening.getPath()==null))
                   System.out.println("File name or directory is null");
               else {
                   // Remembers the import folder, so the next import or export chooser opens
                   // there.
                   _lastSaveDirectory=for_opening.getParentFile();
                   ConceptMap decodedMap=null;
                   decodedMap = loadMapFromFile(for_opening);

                   if (decodedMap != null) {
                       System.out.println("CXLMod: Successfully retrieved cmap from XML.");

                       // Drops only the last extension, and only when the dot is not the first
                       // character: "map.v2.cxl" gives "map.v2", while ".cxl" is kept whole.
                       String resourceName = for_opening.getName();
                       if (resourceName.lastIndexOf('.') > 0)
                           resourceName = resourceName.substring(0, resourceName.lastIndexOf('.'));

                       displayConceptMapInNewWindow(resourceName, decodedMap);
                   }
                   else
                       System.out.println("CXLMod: loadMapFromFile returned a null cmap!");
               }
         }
     }
    
        
    /**
     * Opens the CXL file when constructed and caches every stream it opens: the main file under
     * the key "cxl" and other files under their relative location strings. Streams stay open until
     * closed by key, by stream or by closeAllStreams.
     */
    public class MyInputStreamManager implements CXLImporter.CXLInputStreamManager{
    	protected File _cxl=null;
    	protected Hashtable _htfis=new Hashtable();
    	
    	public MyInputStreamManager(java.io.File cxl) throws java.io.FileNotFoundException {
    		_cxl=cxl;
    		FileInputStream fis=new FileInputStream(_cxl);
    		_htfis.put("cxl",fis);
    	}
    	
    	/**
    	 * Closes every cached stream, printing any close error and carrying on, then empties the
    	 * table so later lookups open new streams.
    	 */
    	public void closeAllStreams() {
    		FileInputStream fis=null;
    		for (Enumeration e=_htfis.elements(); e.hasMoreElements();) {
    			fis=(FileInputStream)e.nextElement();
    			try {
    				fis.close();
    			} catch (IOException ioe) {
    				ioe.printStackTrace();
    			}
    		}
    		_htfis.clear();
    	}
    	
    	public InputStream getCXLFileInputStream() {
    		return (InputStream)_htfis.get("cxl");
    	}
    	
    	/**
    	 * Resolves the location against the CXL file's folder and caches the opened stream, so a
    	 * repeat request returns the same stream object at its current position. A null location,
    	 * a path that leaves the folder, or a missing file gives null.
    	 */
    	public InputStream getRelativeObjectInputStream(String relLoc) {
    		if (relLoc==null) return null;

    		FileInputStream fis=(FileInputStream)_htfis.get(relLoc);
    		if (fis==null) {
    			File base=_cxl.getAbsoluteFile().getParentFile();
    			File rel=new File(base, relLoc);
    			if (!isInsideFolder(base, rel)) {
    				System.out.println("CXLMod: ignoring reference outside of the CXL folder: "+relLoc);
    				return null;
    			}
    			try {
    				fis=new FileInputStream(rel);
    			} catch (FileNotFoundException fnfe) {
    				fnfe.printStackTrace();
    				return null;
    			}
    			_htfis.put(relLoc, fis);
    		}
    		return fis;
    	}
    	
    	/**
    	 * Canonical paths resolve ".." parts, so "../x.png" is tested by where it really points.
    	 * The separator is appended so that "/data/maps2/a" does not pass as inside "/data/maps".
    	 * If a path cannot be resolved, the answer is false.
    	 */
    	private boolean isInsideFolder(File base, File f) {
    		try {
    			String basePath=base.getCanonicalPath();
    			if (!basePath.endsWith(File.separator)) basePath+=File.separator;
    			return f.getCanonicalPath().startsWith(basePath);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			return false;
    		}
    	}
    	
    	/**
    	 * Removes the stream before closing it, so a later request for the same location opens a
    	 * new stream; an unknown key does nothing.
    	 */
    	public void close(String relLoc) {
    		FileInputStream fis=(FileInputStream)_htfis.remove(relLoc);
    		if (fis==null) return;
    		
			try {
				fis.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
    	
    	/**
    	 * Finds the key by identity and closes through close(String); a stream that is not in the
    	 * table is ignored.
    	 */
    	public void close(InputStream which) {
    		String key=null;
    		for (Enumeration e=_htfis.keys(); e.hasMoreElements();) {
    			key=(String)e.nextElement();
    			if (which==_htfis.get(key)) {
    				close(key);
    				break;
    			}
    		}
    	}
    }
    /**
     * Given a target File, call the CXLImporter class to read and decode
     * the XML data and return the resulting CMap.
     * 
     * @param targetFile
     * @return the decoded map, or null if it could not be read
     */
    public ConceptMap loadMapFromFile(File targetFile) {
    	// Opens the file through MyInputStreamManager, decodes it with CXLImporter under a
    	// progress dialog, and returns the map or null. A missing file, a null result, or an I/O
    	// or parse error each shows an error dialog.
    	String logPrefix = "CXLMod::loadMapFromFile: ";
    	MyInputStreamManager mism=null;
    	try {
    		mism=new MyInputStreamManager(targetFile);
    	} catch (java.io.FileNotFoundException fnfexcp) {
    		fnfexcp.printStackTrace();
    		CoreOptionPane.showMessageDialog(null,
	    			_i18N.getString("importFileNotFound"),
	    			_i18N.getString("importError"),
	    			JOptionPane.ERROR_MESSAGE);
    		return null;
    	}

    	ConceptMap cm = null;
    	CoreProgressDialog cpd=new CoreProgressDialog(_i18N.getString("importingCXLDlgTitle"),
    			_i18N.getString("importingCXLDlgMsg"),
    			targetFile.getAbsolutePath(), 1, true);
    	// The progress dialog stays up while the map is decoded.
    	cpd.showDialog(0, true, 2);
    	try {
    		cm = CXLImporter.getDecodedMapWithXcp(mism);
    		cpd.setVisible(false);
    		// A decode that returns null without throwing is reported with the same format error
    		// as a parse failure.
    		if (cm==null) {
    			CoreOptionPane.showMessageDialog(null,
    					_i18N.getString("importFileFormatError"),
    					_i18N.getString("importErrorShort"),
    					JOptionPane.ERROR_MESSAGE);
    		}

    	} catch (java.io.IOException ioexcp) {
    		ioexcp.printStackTrace();
    		CoreOptionPane.showMessageDialog(null,
    				_i18N.getString("importFileFormatError"),
    				_i18N.getString("importErrorShort"),
    				JOptionPane.ERROR_MESSAGE);
    	} catch (org.xml.sax.SAXException saxe) {
    		saxe.printStackTrace();
    		CoreOptionPane.showMessageDialog(null,
    				_i18N.getString("importFileFormatError"),
    				_i18N.getString("importErrorShort"),
    				JOptionPane.ERROR_MESSAGE);
    	}
    	// After any caught failure or success, the dialog is disposed and all streams opened for
    	// the file and its companions are closed.
    	cpd.dispose();
    	mism.closeAllStreams();
    	System.out.println(logPrefix+"returning cm == "+cm);
    	return cm;
    }

    /**
     * Puts the CMap into its own window.
     * 
     * @param resourceName
     * @param cm
     */
    public void displayConceptMapInNewWindow(String resourceName,ConceptMap cm) {
    	// Gives the decoded map a fresh resource identity tied to the local server and project,
    	// asks Core to show it in a window, and asks for an autolayout when the map holds no
    	// positions.
    	String logPrefix = "CXLMod::playConceptMapInNewWindow: ";
    	
        System.out.println(logPrefix + "ConceptMap cm == " + cm);
        ResourceInfo resInfo = null;
        String resDescription = "Description";
        String creator = "Owner";
        String user = "Creator";
        // Removes the position transient and compares it by reference with Boolean.FALSE, so only
        // that exact value means "no positions"; a missing value counts as having positions.
        boolean noPos=(cm.removeTrans("HAS_ANY_POS_INFO") == Boolean.FALSE);
        resInfo = cm.getResourceInfoRef();
        // A map with no resource info gets a new one with placeholder texts and the stored-map
        // MIME type; otherwise its transients are refreshed, and version errors are only printed.
        if (resInfo == null) {
            resInfo = new ResourceInfo(cm, resourceName, resDescription, creator, user, new MIMEType("x-cmap", "x-storable"));
        } else {
            try {
                resInfo.updateTransients();
            } catch (IncompatibleVersionXcp excp) {
                excp.printStackTrace();
            } catch (EssentialFieldMissingXcp excp) {
                excp.printStackTrace();
            } catch (VersionMismatchXcp excp) {
                excp.printStackTrace();
            }
        }

        // A new resource id makes the imported map a new resource, separate from any id carried in
        // the file, before the transient values below are set.
        resInfo.setNewResourceId(new ObjectId());
        resInfo.putTrans("SAVED_ONCE", new Integer(0));
        resInfo.putTrans("MAP_MODIFIED", new Integer(1));
        // Asks for local info; when the reply has no exception, its cached server id and its
        // resource id become the server and project for the map. Otherwise both stay null.
        GetLocalInfoRepEvt ginre = null;
        try {
            GetLocalInfoEvt gie = new GetLocalInfoEvt(this);
            EventSynchronizer es = new EventSynchronizer(_core, this);
            es.addEventToPost(gie);
            es.addExpectedReplyEvent(new GetLocalInfoRepEvt());
            es.setNrExpectedReplies(1);
            es.setTimeout(-1);
            es.go(0, 17);
            ginre = (GetLocalInfoRepEvt) es.getReplyEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectId serverId = null;
        ObjectId projectId = null;
        if ((ginre != null) && (ginre._exception == null)) {
            serverId = ginre._resourceInfo.getCachedServerId();
            projectId = ginre._resourceInfo.getResourceId();
        }
        
        try {
            resInfo.cacheServerId(serverId);
            resInfo.cacheProjectId(projectId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cm.setResourceInfoRef(resInfo);
        System.out.println(logPrefix + "Posting a new ShowResourceInWnd_Res_ResInfoEvt");
        
        // Posts the show request and waits for the ResourceWndShownEvt reply, which carries the
        // new window.
        ShowResourceInWnd_Res_ResInfoEvt sri_Evt = new ShowResourceInWnd_Res_ResInfoEvt(this);
        sri_Evt.resource = cm;
        sri_Evt.resInfo = resInfo;
        EventSynchronizer es = null;
        ResourceWndShownEvt rwsEvt = null;
        try {
            es = new EventSynchronizer(_core, this);
            es.addEventToPost(sri_Evt);
            es.addExpectedReplyEvent(new ResourceWndShownEvt());
            es.setNrExpectedReplies(1);
            es.setTimeout(-1);
            es.go(0,  17);
            rwsEvt = (ResourceWndShownEvt) es.getReplyEvent();
            
        } catch (Exception excp) {
            excp.printStackTrace();
        }
        // Success is a reply with no exception; the method returns here so the error dialog below
        // is not shown.
        if ((rwsEvt != null) && (rwsEvt._xcp == null)) {
            System.out.println(logPrefix+"No exceptions after posting a new ShowResourceInWnd_Res_ResInfoEvt");
            // The component is redrawn before layout, and the layout asks for 25 units of spacing
            // on both axes with the hierarchical method.
            if (noPos) { // the map carries no position info, so request an automatic layout
               	CMapComponent cmc=(((CMapWnd)rwsEvt.resWnd)).getCMapComponentInFocus();
               	cmc.redrawAll();
           		AutolayoutParameters alp=new AutolayoutParameters();
           			alp._lineShape=1;
           			alp._minSpacingX=25;
           			alp._minSpacingY=25;
           			alp._hierarchicalMethod=true;
           			
           		AutolayoutReqEvt alrEvt=new AutolayoutReqEvt(this, cmc, alp);
           		try {
           			// Posting failures are only printed; the window is already shown, so the map
           			// stays open without layout.
           			_core.postModuleEvt(alrEvt);
           		} catch(EvtHandlersFailedXcp ehfx) {
           			ehfx.printStackTrace();
           		} catch(InvalidParameterXcp ipx) {
           			ipx.printStackTrace();
           		}
            }
            return;
        }
        // Reached when no reply came back or the reply carried an exception.
        CoreOptionPane.showMessageDialog(null,
		    			_i18N.getString("importDisplayError"),
		    			_i18N.getString("displayErrorShort"),
		    			JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Add any DSInstance's to Core.
     */
    public void addDSInstances() throws Exception {
    }

    /**
     * Extract any data structures from Core that this module needs.
     */
    public void getFromCore() throws Exception {
    }

    /**
     * Called after all modules and core have completed initialization.
     */
    public void initCompleted() {
    }

    public String getName() {
        return MODULE_NAME;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getAuthorAddress() {
        return AUTHOR_EMAIL_ADDRESS;
    }

    /**
     * Returns true unconditionally, so this module never blocks termination.
     */
    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() throws Exception {
    }

    public void finalCleanup() {
    }
}
