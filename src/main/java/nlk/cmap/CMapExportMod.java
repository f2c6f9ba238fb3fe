package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.util.I18N;
import core.util.SysUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapRegisterExporterEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

//<H2>Exporting a new format.</H2>
//
//	 <p>To export to a new format, complete the following two points:</p>
//    <ol>
//    <li><b>Implement a CMapExporter class:</b> 
//    Your custom exporter must implement the <code>CMapExporter</code> 
//    type found in the <code>nlk.cmap</code> package.</li><br>
//    <li><b>Register your CMapExporter:</b> To register with the CMapExportMod, 
//    fire a <code>nlk.event.cmap.CMapRegisterExporterEvt</code> to the 
//    CMapExportMod.  Refer to the documentation for the 
//    <code>CMapRegisterExporterEvt</code> class for more information on 
//    registration.</li>
//    </ol>

/**
 * This class registers and manages CMapExporters.
 * @see nlk.event.cmap.CMapRegisterExporterEvt
 */
public class CMapExportMod implements Module
{

	//////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////
	// initialization and cleanup.
	
	private CMapExportMod _thisMod = this;

	private I18N _i18N;

	/**Constructor.**/
	public CMapExportMod()
	{
		_name = "Cmap Export Module";
		_description = "This module registers and manages Cmap exporters.";
		_version = "1.0";
		_authorEmailAddress = "module.author@mail.example";
		// This bundle supplies the menu text, order, mnemonic and separator keys read in addMenus.
		_i18N = new I18N("nlk.cmap.encodings.CMapExportMod");
	}

	/**
	 *	Add DS instances.
	 *	@exception java.lang.Exception Subclass may throw exception.
	 */
	public void addDSInstances() throws Exception
	{
	}

	/**
	 *	Add event handlers.
	 *	@exception java.lang.Exception Subclass may throw exception.
	 */
	public void addEvtHandlers() throws Exception
	{

		// handle cmap export registrations
		_core.registerForModuleEvt(this, new
    CMapRegisterExporterEvt(), this, "handleCMapRegisterExporter",
    18);
		
		// register for the FolderBrowserWnd selection event
		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this,
				"handleViewNodeSelected", 1);

		// register for node de-selection in the FolderBrowserWnd
		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this,
				"handleViewNodeDeselected", 1);

		// register for folder browser popup menu open
		PopupOpeningEvt poe = new PopupOpeningEvt();
		// The popup handler recomputes the export item votes each time the folder browser popup
		// opens.
		_core.registerForPopupEvt(this, "FolderBrowserWndPopup", poe, this,
				"hndlFBPopupOpenEvts",
				17);
	}

	/**
	 * Add menus
	 * @exception java.lang.Exception Subclass may throw exception.
	 */
	public void addMenus() throws Exception
	{
		//add the export menu to the CMapWnd
		String menuName =
			_i18N.getString("File_Export_Menu_Text");
		// parseInt throws NumberFormatException if the resource value is not an integer, and that
		// exception aborts the rest of addMenus.
		int menuOrder =
			Integer.parseInt(
				_i18N.getString("File_Export_Menu_Order"));
		int mnemonicKeyCode =
			SysUtils.getKeyCode(
				_i18N.getString("File_Export_Menu_Mnemonic"));

		MenuParams mp = new MenuParams(menuName,menuOrder,mnemonicKeyCode);
		
		_core.addWndMenu(
				this,
				"CMapWnd",
				"File/Export",
				mp);
				
		//add a separator to the CMapWnd File menu
		MenuSeparatorParams msp = 
			new MenuSeparatorParams(
				Integer.parseInt(_i18N.getString("File_3_Separator_Order")));
				
		_core.addWndMenuItem(
				this,
				"CMapWnd",
				"File/--3--",
				msp);

		//add the export menu to the folder browser
		menuName =
			_i18N.getString("File_Export_Menu_Text");
		// The folder browser menu order is fixed here rather than read from the resource bundle,
		// unlike the CMapWnd menu.
		menuOrder =
			7999; 
		mnemonicKeyCode =
			SysUtils.getKeyCode(
				_i18N.getString("File_Export_Menu_Mnemonic"));

		mp = 
			new MenuParams(menuName, menuOrder,mnemonicKeyCode);

		_core.addWndMenu(
				this,
				"FolderBrowserWnd",
				"File/Export",
				mp);
			
		//add the Export menu to the FolderBrowserWnd Popup menu
		menuName =
			_i18N.getString("File_Export_Menu_Text");
		// The popup menu order is fixed in the same way.
		menuOrder =
			7499;
		mnemonicKeyCode =
			SysUtils.getKeyCode(
				_i18N.getString("File_Export_Menu_Mnemonic"));
			
		mp = 
			new MenuParams(menuName,menuOrder,mnemonicKeyCode);
		
		_core.addPopupMenu(
				this,
				"FolderBrowserWndPopup",
				"Export",
				mp);
		
	}

	/**
	 *	Final cleanup.
	 */
	public void finalCleanup()
	{
	}

	/**
	 *	Returns the author's email address.
	 *	@return java.lang.String the author's email address.
	 */
	public String getAuthorAddress()
	{
		return _authorEmailAddress;
	}

	/**
	 *	Returns a one line description of what the module does.
	 *	@return java.lang.String description of module.
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 *	Get from core.
	 *	@exception java.lang.Exception Subclass may throw exception.
	 */
	public void getFromCore() throws Exception
	{
	}

	/**
	 *	The name of the module used by the core to invoke methods of this module.
	 *	@return java.lang.String name of module.
	 */
	@Override
	public String getName()
	{
		return _name;
	}

	/**
	 *	The version of the module used for diagnostics.
	 *	@return java.lang.String version of module.
	 */
	public String getVersion()
	{
		return _version;
	}

	/**
	 *	Called after init(), addEvtHandlers(), addDSInstances(), and addMenus().  This method is called for every module in your application after these four methods complete.
	 */
	public void initCompleted()
	{
	}

	/**
	 *	Initialize.
	 *	@param core A handle to the core.
	 *	@exception java.lang.Exception Subclass may throw exception.
	 */
	public void initialize(Core core) throws Exception
	{
		// addEvtHandlers and addMenus use _core, so they must run after this method.
		_core = core;
	}

	/**
	 *	Is it ok for the core to terminate.
	 *	@return boolean true, if it is ok for application to terminate.
	 */
	public boolean okToTerminate()
	{
		return true;
	}

	/**
	 *	Preliminary cleanup.
	 */
	public void preliminaryCleanup() throws Exception {}

	/**
	 * Register datasources.
	 *	@exception java.lang.Exception Subclass may throw exception.
	 */
	public void registerDSTypes() throws Exception
	{

	}

	/**
	 *	Register popup types.
	 *	@exception java.lang.Exception Subclass may throw exception.
	 */
	public void registerPopupTypes() throws Exception {}
	
	//////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////
	// handlers
	
	/**
	 * Handles the registration of an exporter.
	 * @param cree A <code>CMapRegisterExporterEvt</code> instance to be handled. 
	 */
	public void handleCMapRegisterExporter(CMapRegisterExporterEvt cree)
	{
		// create the MenuItemChosenEvt
		MenuItemChosenEvt mice = new MenuItemChosenEvt();

		// A registration without an exporter is ignored, and no menu items are added for it.
		if (cree._ce != null)
		{
			try
			{
				String menuName = cree._menu;
				// The registered _menu string is both the _exporters key and the last segment of
				// every spec built here. The selection handlers rebuild "File/Export/" + key to
				// cast votes, and the menu handlers read it back as the default extension, so all
				// these places must stay in step.
				String menuSpecString = "File/Export" + "/" + menuName;
				String popupSpecString = "Export" + "/" + menuName;
				
				//add the exporter to the hashtable
				_exporters.put(cree._menu, cree._ce);
								
				//add the menu
				_core.addWndMenuItem(
						this,
						"CMapWnd",
						menuSpecString,
						cree._mip);
				
				//register for the menu events
				_core.registerForWndMenuItemEvt(
					this,
					"CMapWnd",
					menuSpecString,
					mice,
					this,
					"handleExportMenuItemEvt",
					17);
					
				//repeat for Folder Browser
				//add the menu to the FolderBrowser Menu
				_core.addWndMenuItem(
						this,
						"FolderBrowserWnd",
						menuSpecString,
						cree._mip);
				_core.registerForWndMenuItemEvt(
					this,
					"FolderBrowserWnd",
					menuSpecString,
					mice,
					this,
					"handleFBExportMenuItemEvt",
					17);
				// The folder browser items take part in enable voting. Their votes are cast by
				// handleViewNodeSelected and handleViewNodeDeselected under the same spec string.
				_core.registerForWndMenuItemEnableVoting(
					this,
				"FolderBrowserWnd",
				menuSpecString,
				false);
					
				//add the exports menu to the FolderBrowserWndPopup
				_core.addPopupMenuItem(
						this,
						"FolderBrowserWndPopup",
						popupSpecString,
						cree._mip);
						
				_core.registerForPopupMenuItemEvt(
					this,
					"FolderBrowserWndPopup",
					popupSpecString,
					mice,
					this,
					"handleFBExportMenuItemEvt",
					17);
				// The popup items are voted when the popup opens, in hndlFBPopupOpenEvts, not when
				// the selection changes.
				_core.registerForPopupMenuItemEnableVoting(
					this,
					"FolderBrowserWndPopup",
					popupSpecString,
					false);
			}
			catch (Exception e)
			{
				// The exporter is already stored before the menu calls run, so if one of them
				// throws, it stays registered with only some of its menu items. Registering the
				// same _menu again replaces the stored exporter.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles the <code>nlk.event.folderBrowser.ViewNodeSelectedEvt</code> that 
	 * is fired by the <code>FolderBrowserWnd</code> to notify the 
	 * <code>CMapExportMod</code> that a node is selected.  
	 * @param vnse <p>the <code>ViewNodeSelectedEvt</code> fired by the 
	 * <code>FolderBrowserWnd</code> that contains the selected view node.</p>
	 */
	public void handleViewNodeSelected(ViewNodeSelectedEvt vnse) {
	
    // first get the reference to the calling folder browser wnd
    _fbWnd = vnse._folderBrowserWnd;
    
    // empty the current contents of the vector
		_cmapSelectedInViews.removeAllElements();
	
		// get the component so that we don't read too often
		JComponent comp = 
			((FolderBrowserWnd) vnse._folderBrowserWnd).getComponentShowing();
	
		Vector selectedNodes = new Vector();
	
		// get the selected nodes which may differ from the converted object in
		// the viewNodeSelectedEvent
		if (comp instanceof FBTree)
		{
			JTree viewNodesTree = (JTree) comp;
			TreePath[] selectedPaths = viewNodesTree.getSelectionPaths();
			
			// JTree returns null, not an empty array, when nothing is selected. The list was just
			// emptied, so every vote cast below is false.
			if (selectedPaths == null)
			{
				// nothing selected: update the menu votes and stop
				Enumeration exportKeys;
				String menuName;
				String menuSpecString;
		
				exportKeys = _exporters.keys();
				while (exportKeys.hasMoreElements())
				{
					menuName =  (String) exportKeys.nextElement();
					menuSpecString = "File/Export" + "/" + menuName;
					try
					{
						// This vote is always false, because _cmapSelectedInViews is empty at this
						// point.
						vnse._folderBrowserWnd
							.setMenuItemEnableVote(
								this,
								menuSpecString,
								!_cmapSelectedInViews.isEmpty()
						);
					}
					catch (Exception e)
					{
					}
				}
    		
				return;
			}
		
			// Every selected tree path is assumed to end in a ViewNode. Any other node type would
			// throw ClassCastException.
			for (int i = 0; i < selectedPaths.length; i++)
			{
				ViewNode vn = 
					(ViewNode) selectedPaths[i].getLastPathComponent();
					selectedNodes.add(vn);
			}
		}
		else if (comp instanceof FBThumbTable)
		{
			FBThumbTable thumbTable = (FBThumbTable) comp;
			// If the showing component is neither an FBTree nor an FBThumbTable, no nodes are
			// collected and all votes come out false.
			selectedNodes.addAll(thumbTable.getSelectedViewNodes());
		}
	
		// create a list of possible cmap nodes
		Enumeration theNodes = selectedNodes.elements();
		ViewNode vn;
		ResourceNode rn;
		ResourceInfo ri;
		while(theNodes.hasMoreElements())
		{
			vn = (ViewNode) theNodes.nextElement();
			if (vn instanceof ResourceNode)
			{
				rn = (ResourceNode) vn;
	
				ri = rn.getResourceInfo();
				// Only resources whose MIME type equals "x-cmap/x-storable", ignoring case, count
				// as cmaps that can be exported.
				if (
    			ri
    				.getResourceMIMETypeRef()
    				.toString()
    				.equalsIgnoreCase("x-cmap/x-storable")
  	    )
      {
        _cmapSelectedInViews.add(ri);
      }
			}
		}
		
		//enable or disable the menu
		Enumeration exportKeys;
		String menuName;
		String menuSpecString;

		exportKeys = _exporters.keys();
		while (exportKeys.hasMoreElements())
		{
			menuName =  (String) exportKeys.nextElement();
			menuSpecString = "File/Export" + "/" + menuName;
			try
			{
				// Only the window's File/Export items are voted here. Failures are ignored so that
				// one bad item does not stop the others.
				vnse
					._folderBrowserWnd
					.setMenuItemEnableVote(
						this,
						menuSpecString,
						!_cmapSelectedInViews.isEmpty()
					);
			}
			catch (Exception e)
			{
			}
		}

  }
	
	/**
	 * Handles the <code>ViewNodeDeselectedEvt</code> thrown from the 
	 * <code>FolderBrowserWnd</code> to notify the listener of a node deselection.
	 * @param vnde A <code>ViewNodeDeselectedEvt</code> instance to be handled.
	 */
	public void handleViewNodeDeselected(ViewNodeDeselectedEvt vnde)
	{
		//disable the menu
		Enumeration exportKeys;
		String menuName;
		String menuSpecString;

		exportKeys = _exporters.keys();
		while (exportKeys.hasMoreElements())
		{
			menuName =  (String) exportKeys.nextElement();
			menuSpecString = "File/Export" + "/" + menuName;
			try
			{
				vnde._folderBrowserWnd.setMenuItemEnableVote(
					this,
					menuSpecString,
					false);
			}
			catch (Exception e)
			{
			}
		}
		// The list is cleared so that a popup opened after the deselection votes its export items
		// off.
		_cmapSelectedInViews.removeAllElements();
	}
	

	/**
	 * Handles <code>PopupOpeningEvt</code>s that are registered or otherwise 
	 * propogated to this module.  
	 * @param poe <p>a <code>PopupOpeningEvt</code> which has been fired.</p>
	 */
	public void hndlFBPopupOpenEvts(PopupOpeningEvt poe)
	{
		String menuName;
		String popupSpecString;
		
		Enumeration exportKeys = _exporters.keys();
    
		while (exportKeys.hasMoreElements())
		{
			menuName =  (String) exportKeys.nextElement();

			popupSpecString = "Export" + "/" + menuName;

			try
			{
				// The vote reflects the selection as it stands when the popup opens. _thisMod is
				// the same object as this.
				poe._corePopup.setMenuItemEnableVote(
					_thisMod, 
					popupSpecString, 
					!_cmapSelectedInViews.isEmpty()
				);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Handles the ExportClicked event from folder browser.  Displays the 
	 * ExportDlg which allows the choosing of a folder and exports.
	 * @param mie A <code>MenuItemEvt</code> instance to be handled. 
	 */
	public void handleFBExportMenuItemEvt(MenuItemEvt mie)
	{
		System.out.println("CMEM::Handling Export from Folder Browser Menu Item - " + mie.menuSpec);

		// get the default extension from the menuSpec
		String fDefaultExt = mie.menuSpec
			.substring(mie.menuSpec.lastIndexOf('/') + 1)
		;
		// The default extension is the last spec segment in lower case. For example,
		// "File/Export/PDF" and the popup spec "Export/PDF" both give "pdf". A spec with no '/'
		// gives the whole string, since lastIndexOf returns -1.
		fDefaultExt = fDefaultExt.toLowerCase();
		final String defaultExt = fDefaultExt;

		// create the export dialog
		System.out.println("CMEM::Creating the CMapExportDlg");
		
		// The dialog gets a clone of the selection, so later selection events that empty or refill
		// _cmapSelectedInViews do not change what it exports. The clone is shallow, so the
		// ResourceInfo objects are shared.
		@SuppressWarnings("unchecked")
		final CMapExportDlg exportDlg =
		    new CMapExportDlg(
		        this,
		        (Vector<ResourceInfo>) _cmapSelectedInViews.clone(),
		        _fbWnd
		);
		
		System.out.println("CMEM::Calling showDialog on Swing Thread");
		
		//call the show dialog on the Swing thread
		try
		{
			// invokeAndWait blocks this handler until showDialog returns, so the dialog runs on
			// the Swing thread while the event thread waits. Swing throws an Error if this is
			// called from the Swing event thread itself, and the catch below does not catch
			// Errors, so this handler must be delivered on another thread.
			SwingUtilities.invokeAndWait(
				new Runnable()
				{
					public void run()
					{
						System.out.println("CMEM::Calling HandlePossibleJFileChooserBug.");
						SysUtils.HandlePossibleJFileChooserBug();
						
						System.out.println("CMEM::Calling showDialog with default extension: " + defaultExt);
						
						exportDlg.showDialog(defaultExt);
					}
				}
			);
		}
		catch (Exception e)
		{
			System.out.println("CMEM::Error Invoking showDialog on the Swing Thread!!");
		
			e.printStackTrace();
		}
	}
			

	/**
	 * Handles the export menu item event from the cmap window.  Displays the 
	 * ExportDlg for the cmap in focus.
	 * @param mie A <code>MenuItemEvt</code> instance to be handled. 
	 */
	public void handleExportMenuItemEvt(MenuItemEvt mie)
	{
		System.out.println("CMEM::Handling Export Menu Item - " + mie.menuSpec);
		
		// 1.0 The CMap Prep Tasks
		//get the window holding the cmap
		CMapComponentWndInterface mc =
		    (CMapComponentWndInterface) mie.menuContainer;

		//get the current cmap in focus
		CMapComponent currentCMap =
			mc.getCMapComponentInFocus();
			
		System.out.println("CMEM::Retrieved the currentCMap in Focus");

		//stop node text editing
		CMapStopTextEditNodeEvt cmstne = 
			new CMapStopTextEditNodeEvt(this);
		
		// The text edit stop and the deselect are posted before the dialog is created. If posting
		// fails, the error is only printed and the export still goes ahead.
		cmstne._cmapComp = currentCMap;
		try
		{
			System.out.println("CMEM::Posting the CMapStopTextEditNodeEvt.");
			_core.postModuleEvt(cmstne);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		//deselect all entities
		CMapDeselectAllEntitiesEvt cmdae =
			new CMapDeselectAllEntitiesEvt(this);
		
		cmdae._cmapComp = currentCMap;
		try
		{
			System.out.println("CMEM::Posting the CMapDeselectAllEntitiesEvt.");
			_core.postModuleEvt(cmdae);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// 2.0 The Export	
		// get the default extension from the menuSpec
		String fDefaultExt = mie.menuSpec.substring(mie.menuSpec.lastIndexOf('/') + 1);
		fDefaultExt = fDefaultExt.toLowerCase();
		final String defaultExt = fDefaultExt;
		
		// create the export dialog
		System.out.println("CMEM::Creating the CMapExportDlg");
		// This dialog exports the cmap that has focus, not the folder browser selection.
		final CMapExportDlg exportDlg = new CMapExportDlg(this, currentCMap);
		
		System.out.println("CMEM::Calling showDialog on Swing Thread");
		
		//call the show dialog on the Swing thread
		try
		{
			SwingUtilities.invokeAndWait(
				new Runnable()
				{
					public void run()
					{
						System.out.println("CMEM::Calling HandlePossibleJFileChooserBug.");
						SysUtils.HandlePossibleJFileChooserBug();
						
						System.out.println("CMEM::Calling showDialog with default extension: " + defaultExt);
						
						exportDlg.showDialog(defaultExt);
					}
				}
			);
		}
		catch (Exception e)
		{
			System.out.println("CMEM::Error Invoking showDialog on the Swing Thread!!");
		
			e.printStackTrace();
		}
	}

	/**
	 * Returns the CMapExporters as an enumeration.  Removes duplicates.
	 * @return The registered <code>CMapExporters</code> as an enumeration.
	 */
	protected Enumeration getCMapExporters()
	{
		// Several menu names can map to the same exporter instance, so duplicates are dropped
		// using equals. The order follows Hashtable enumeration, not registration order.
		Vector v = new Vector(_exporters.size());
		Enumeration exporters = _exporters.elements();
		while (exporters.hasMoreElements())
		{
			CMapExporter ce = (CMapExporter) exporters.nextElement();
			if (!v.contains(ce))
			{
				v.add(ce);
			}
		}
		return v.elements();
	}

	//////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////
	// data members

	protected Core _core;

	/** name of the module.**/
	private String _name;

	/**A description of what this module does.**/
	private String _description;

	/**version of the module.**/
	private String _version;

	/**author's email addr.**/
	private String _authorEmailAddress;

	/** Contains the registered exporters. **/
	private Hashtable<String, CMapExporter> _exporters = new Hashtable<String, CMapExporter>();

  /**This vector stored cmaps which were selected in the folder browser.**/
	protected Vector<ResourceInfo> _cmapSelectedInViews = new Vector<ResourceInfo>();
	
	/** The folder browser window that last reported a selection.**/
	protected CoreWnd _fbWnd = null;
	
}
