/*
 * Adds a link-validation command to the folder browser window, its popup menu and the concept map
 * window, and runs the validation when that command or a ValidateLinksEvt arrives. Selection
 * events keep the menu item's enable vote current and record the folder browser in focus, which
 * the command handlers later read. runValidator collects the maps, folders or place roots to
 * check, starts a LinksFinder, then asks the user whether to search and fix or only search.
 * Depending on the answer it starts the matching workers around one shared LinksWorkShop. The
 * remaining public methods answer those workers' questions about links by posting synchronous
 * resource-manager requests.
 */
package nlk.linkvalidator;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.linkvalidator.ValidateLinksEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.FolderNode;
import nlk.folderBrowser.PlaceNode;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;

public class LinkValidatorMod implements Module {

    protected boolean _cancel = false; // cancel button has been pressed
    protected boolean _done = false; // done searching

    protected Core _core; // reference to Core object
    protected FolderBrowserWnd _folderBrowserWnd; // the folder browser window object in focus -- updated on view node selection
    protected LinkValidatorWnd _wnd = null;
    protected Module _thisModule = this;
    /**
     * Holds the localized menu label, read once in initialize.
     */
    protected String _valideLinks; // Label of the "Validate Links" menu item.
    /**
     * Set false on initialize and whenever a validator window closes.
     */
    private boolean _sessionRunning;
    /**
     * Copied from the most recent ViewNodeSelectedEvt.
     */
    protected boolean _localView;  // whether this is a local folder browser window or an embedded browser window
    /**
     * Rebuilt on every runValidator call and filled only when the run is local; holds ResourceInfo
     * objects for maps, folders and place root folders.
     */
    protected Vector _selectedFB; // selected ResourceInfo in the FB.
    /**
     * Result flag shared by isResourceInServer and the recursive resourceInFolder; only the
     * recursion sets it true.
     */
    private boolean _isResource;

	private I18N _i18n;
	private static final String revision = "$Revision: 1.85 $";

	// The initialize method
    public void initialize(Core core) throws Exception {
        // A null core is rejected at once, because every later registration and window call goes
        // through _core.
        if (core == null) {
            throw new NullPointerException("core");
        }

        // Save a reference to the core object in attribute _core
        _core = core;

        // Must run before any menu label is read in addMenus, because that method uses _i18n
        // directly without calling initI18N.
        initI18N();

        _valideLinks = new String(_i18n.getString("linkValidator"));
        
        _sessionRunning =false;

    }
    
    /**
     * Creates the localization object if it does not exist yet.
     */
    public void initI18N(){
    	// Lazy creation lets getName and getDescription work even when they are called before
    	// initialize.
    	if ( _i18n == null ) // we have no I18N handling object
    	{
    		_i18n = new I18N( "nlk.linkvalidator.encodings.LinkValidatorMod" );
    	}
    }
    

    // The getName method
    public String getName() {
    	initI18N(); 
        return _i18n.getString("moduleName");
    }

    // The getVersion method ~ returns the revision number of this module
    public String getVersion() {
        // Strips the keyword wrapper from the revision string: skipping the 11 characters of
        // "$Revision: " and dropping the trailing " $" turns "$Revision: 1.85 $" into "1.85".
        return revision.substring(11, revision.length() - 2);
    }

    // The getDescription method
    public String getDescription() {
        initI18N();
        return _i18n.getString( "moduleDescription" ); 
	}


    public void registerDSTypes() throws Exception {
    }

    // The registerPopupTypes method
    public void registerPopupTypes() throws Exception {
    }

    
    // The addMenus method
    public void addMenus() throws Exception {
        // Set up the "Tools" menu of the folder browser window and add module-specific menu item
        MenuParams toolsMP = new MenuParams(_i18n.getString("tools"),
        									5000, 
        									KeyEvent.VK_T);
        // The Tools menu must exist on the folder browser window before the item below can be
        // added under the "Tools/" path.
        _core.addWndMenu(this, "FolderBrowserWnd", "Tools",toolsMP);

        // Add module-specific menu item of the folder browser window
        MenuItemParams validateLinksMIP = new MenuItemParams(_i18n.getString("linkValidator"), 
        		100, KeyEvent.VK_V);
        // The same menu spec "Tools/_valideLinks" is used for both windows, so
        // handleViewNodeSelected and the menu handlers must compare against exactly this string.
        _core.addWndMenuItem(this, "FolderBrowserWnd",  "Tools/_valideLinks", validateLinksMIP);
        
        // Add module-specific menu item of the CMap2 window
        _core.addWndMenuItem(this, "CMapWnd",  "Tools/_valideLinks", validateLinksMIP);

        // Add module-specific menu item of the component popup menu of the folder browser window
       MenuItemParams validateLinksPMIP = new MenuItemParams(_i18n.getString("linkValidator"),
        													8500, 
        													KeyEvent.VK_V);
        // The popup item uses the bare spec "_valideLinks", without the Tools prefix;
        // handlePopupMenuItemEvts and handlePopupOpenEvts match that form.
        _core.addPopupMenuItem(this, "FolderBrowserWndPopup","_valideLinks", validateLinksPMIP);
        
		// Add module-specific menu item of the close menu
		MenuItemParams closeMIP = new MenuItemParams(_i18n.getString( "menuItemClose" ), 
													10050, 
													KeyEvent.VK_C);
		// Gives each LinkValidatorWnd a File/close item, handled by handleCloseMenuValidator.
		_core.addWndMenuItem(this, 
								"LinkValidatorWnd",  
								"File/close", 
								closeMIP);

     // Enable voting lets handleViewNodeSelected and handleViewNodeDeselected switch the item on
     // or off as the selection changes.
     _core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "Tools/_valideLinks", true); 
     _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Tools/_valideLinks", true); 
     _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", "_valideLinks",true);
    
    }

    public void handleCloseMenuValidator(MenuItemChosenEvt evt) {
        // The cast assumes the item is registered only on window menus, which holds for the
        // LinkValidatorWnd File/close registration.
        CoreWnd closeObj = (CoreWnd)(evt.menuContainer);
        try {
            _core.destroyWnd(closeObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // The addEvtHandlers method
    public void addEvtHandlers() throws Exception  {
        // Handler methods are named by string in every registration below, so renaming any of
        // those public methods requires changing the string passed here.
        int myPrio = 18;

        // Register for MenuItemChosen events to handle folder browser menu item and popup menu item
        MenuItemChosenEvt menuItemChosenEvtInstance = new MenuItemChosenEvt();
        _core.registerForWndMenuItemEvt(this, 
        								"FolderBrowserWnd", 
        								"Tools/_valideLinks", 
        								menuItemChosenEvtInstance, 
        								this, 
        								"handleMenuItemChosenEvents", 
        								myPrio);

        // Register for MenuItemChosen events to handle CMap2 menu item 
        _core.registerForWndMenuItemEvt(this, 
        								"CMapWnd", 
        								"Tools/_valideLinks", 
        								menuItemChosenEvtInstance, 
        								this, 
        								"handleMenuItemChosenEventsInWnd", 
        								myPrio);
        
        
        // Register for MenuItemChosen events to handle component popup menu item of the folder browser window
       _core.registerForPopupMenuItemEvt(this,
        								"FolderBrowserWndPopup", 
        								"_valideLinks", 
        								menuItemChosenEvtInstance, 
        								this, 
        								"handlePopupMenuItemEvts", 
        								myPrio);
        
     // Register for validator window close menu item event
		_core.registerForWndMenuItemEvt(this, 
												"LinkValidatorWnd", 
												"File/close", 
												new MenuItemChosenEvt(), 
												this, 
												"handleCloseMenuValidator",
												myPrio);

        
     // Register for PopupOpening events of the component popup menu of the folder browser window
       _core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(),this,"handlePopupOpenEvts", myPrio);

     // Register for ViewNodeSelected events to handle folder browser menu item and popup menu item
        _core.registerForModuleEvt(this, 
								new ViewNodeSelectedEvt(), 
								this, 
								"handleViewNodeSelected", 17);

     // Register for ViewNodeDeselected events to handle folder browser menu item and popup menu item
     	_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "handleViewNodeDeselected",17); 
     	
     	
     	// Register for WndClosed events     
		_core.registerForWndEvt(this, 
							   "LinkValidatorWnd",
							   new WndClosedEvt(),
							   this,
							   "handleWndClosedValidator",
							   myPrio);
		

		// Allow other module to trigger the link validation process.
    	_core.registerForModuleEvt(this, new ValidateLinksEvt(),this,"handleValidateLinksEvt",myPrio);

    }

    public void addDSInstances() throws Exception {
    }

    public void getFromCore() throws Exception {
    }

    // The initCompleted method
    public void initCompleted() {
    }

    // The okToTerminate method
    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() throws Exception {
    }

    // The finalCleanup method
    public void finalCleanup() {
    }

    // The getAuthorAddress method
    public String getAuthorAddress() {
        return "dev-list@mail.example";
    }
    
    /**
     * Entry point for other modules; anything that is not a concept map is ignored silently, and
     * the run is non-local, so no folder browser selection is read.
     */
    public void handleValidateLinksEvt(ValidateLinksEvt  evt){
       ResourceInfo  ri = evt._ri;
       if (!ri.getResourceMIMETypeRef().getMajorType().equals("x-cmap"))//$NON-NLS-1$
           return;
       
       runValidator(ri, false,null);

    }

    // The handleMenuItemChosenEvents method
    public void handleMenuItemChosenEvents(MenuItemChosenEvt evt) {
        // The spec must be re-checked because the same event instance type is shared by several
        // registrations.
        if (evt.menuSpec.equalsIgnoreCase("Tools/_valideLinks")) { //$NON-NLS-1$
        	CoreWnd containerWnd=null;
          if(evt.menuContainer instanceof CoreWnd)
              containerWnd = (CoreWnd) evt.menuContainer;
       	// Passing a null resource with local true makes runValidator take its targets from the
       	// current folder browser selection.
       	runValidator(null, true, containerWnd);
        }
    }

    // The handleMenuItemChosenEvents method for CMap2 Window
    public void handleMenuItemChosenEventsInWnd(MenuItemChosenEvt evt) {
        
    	// Only windows exposing a concept map component in focus can supply the map to validate;
    	// any other container is ignored.
    	if (!(evt.menuContainer instanceof CMapComponentWndInterface)) {
            return;
        }
        
    	// Get the ResourceInfo of the CMap in focus
    	CMapComponentWndInterface cmap2Wnd = (CMapComponentWndInterface) evt.menuContainer;
    	// Resolves the focused map's own ResourceInfo, so only that single map is validated, with
    	// local false.
    	ResourceInfo contextRI = cmap2Wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();

        if (evt.menuSpec.equalsIgnoreCase("Tools/_valideLinks")) {
        	CoreWnd containerWnd=null;
        	if(evt.menuContainer instanceof CoreWnd)
        		containerWnd =(CoreWnd) evt.menuContainer;
        	runValidator(contextRI, false, containerWnd);
        }
    }

    
    // The handlePopupMenuItemEvts method
    public void handlePopupMenuItemEvts(MenuItemChosenEvt evt) {
    	

        // Guards the cast below, which needs the popup to find its owning window.
        if (!(evt.menuContainer instanceof CorePopup)) {
            return;
        }

        if (evt.menuSpec.equalsIgnoreCase("_valideLinks")) {

            ResourceInfo resMapPop = null;
            // Like the Tools menu path, this relies on the folder browser selection; the popup's
            // owner window becomes the parent of the dialogs.
            runValidator(resMapPop, true,((CorePopup)evt.menuContainer).getComponentsWindow());
        }
        
    }
    
    /** 
     * Runs the link validator without a parent window.
     */
    public void runValidator(ResourceInfo thisFile, boolean local){
    	
    	runValidator(thisFile, local, null);
    	
    }
    
    /**
     * Requires _folderBrowserWnd to be set by an earlier ViewNodeSelectedEvt whenever local is
     * true, because the selection is read from that window.
     */
    public void runValidator(ResourceInfo thisFile, boolean local, CoreWnd containerWnd){
        
    	
    		try {
    			
    			String dlgtitle = _i18n.getString("warningDlgTitle");
				String msg = _i18n.getString( "warningDlg" );
				String buttonSearchAndFix = _i18n.getString( "buttonSearchAndFix" );
				String buttonSearchOnly = _i18n.getString("buttonSearchOnly");
				String buttonCancel = _i18n.getString( "buttonCancel" );

				// The order of these labels decides the showMessage result checked below: 0 means
				// search and fix, 1 means search only, and any other value cancels.
				String[] dlgOptionNames = { buttonSearchAndFix, buttonSearchOnly, buttonCancel };
				
				LinksFinder lf;
				ProgressWindow progress;
				UrlValidator urlValidator;
				LinksFixer linksFixer;
				MapSaver mapSaver;
				_core.getAllWndInstances("FolderBrowserWnd");
				CoreOptionPane warningMsg = new CoreOptionPane(dlgtitle, 
																			msg, 
																			containerWnd,
																			dlgOptionNames, 
																			dlgOptionNames[0]);
				
				// One workshop is shared by the finder, validator, fixer, saver and progress
				// window, and cancelAll on it stops the whole run.
				LinksWorkShop wkShop = new LinksWorkShop(this);
				lf = new LinksFinder(wkShop, this, _core, thisFile);
				LinkValidator lv = new LinkValidator(wkShop, this, _core);
				
				 _selectedFB = new Vector();
				if (local){
					//get the vector of selected concept maps 
					JComponent comp = _folderBrowserWnd.getComponentShowing();
					Vector selectedNodes= null;
					if (comp instanceof FBTree)
					{
						// In tree view every selected path contributes its last component; with
						// two selected rows the Vector holds two nodes.
						TreePath path[] = ((FBTree)comp).getSelectionPaths();

						if (path != null && path.length > 0) {
							selectedNodes = new Vector(path.length);
							for (int i = 0; i < path.length; i++){
								selectedNodes.add(path[i].getLastPathComponent());
							}
						}
					}
					else if (comp instanceof FBThumbTable)
					{
						
						// In thumbnail view the table returns the selected nodes directly; an
						// empty list leaves selectedNodes null, and then nothing is added.
						List thumbSelectedNodes = ((FBThumbTable)comp).getSelectedViewNodes();

						if (!thumbSelectedNodes.isEmpty()) {
							selectedNodes = new Vector(thumbSelectedNodes);
						}
					}
					if (selectedNodes !=null){
						for (Enumeration e=selectedNodes.elements();e.hasMoreElements();)
						{
							ViewNode eNode = (ViewNode)e.nextElement();
							if (eNode instanceof ResourceNode)
							{
								ResourceInfo sourceMapResInfo = ((ResourceNode)eNode).getResourceInfo();
								String majorType = sourceMapResInfo.getResourceMIMETypeRef().getMajorType();
								// Only concept maps and x-org resources are kept; other files
								// selected with them are skipped without a message.
								if (majorType.equals("x-cmap") || majorType.equals("x-org"))//$NON-NLS-1$
								{
									_selectedFB.add(sourceMapResInfo);
									System.out.println("sourceMapResInfo: " + sourceMapResInfo.getResourceName());
								}
							}
							else if (eNode instanceof FolderNode)
							{
								ResourceInfo sourceMapFoldInf =((FolderNode)eNode).getResourceInfo();
								// Folders are added whatever their content.
								_selectedFB.add(sourceMapFoldInf);
								System.out.println("sourceMapFoldInf: " + sourceMapFoldInf.getResourceName());
							}
							else if (eNode instanceof PlaceNode)
							{								
								PlaceNode pNode = (PlaceNode) eNode;
								PlaceInfo pInfo = pNode.getPlaceInfo();
								// A place that has no cached info yet is fetched synchronously
								// while a one-step progress dialog is shown, and the result is
								// cached on the node with setPlaceInfo.
								if (pInfo == null)
								{
									CoreProgressDialog pdlg = new CoreProgressDialog(_i18n.getString("warningDlgTitle"), _i18n.getString("getPlaceInfo", new Object[] { pNode.getServerInfo().getServerName() }), null, 1,_folderBrowserWnd,true);
                                    pdlg.showDialog(1, true, 1);
									GetPlaceInfoEvt gpiEvt = new GetPlaceInfoEvt(this, pNode.getServerInfo(), "guest", "guest",null);
									EventSynchronizer es;
									try{
										es = new EventSynchronizer(_core, this);
										es.addEventToPost(gpiEvt);
										es.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
										es.setNrExpectedReplies(1);
										es.setTimeout(-1);
										es.go(0L, 17);
										GetPlaceInfoRepEvt gpiRepEvt = (GetPlaceInfoRepEvt)es.getReplyEvent();
										// A reply carrying an exception leaves pInfo null, so that
										// place is skipped rather than stopping the run.
										if (gpiRepEvt._xcp == null) {
											pInfo = gpiRepEvt._placeInfo;
											pNode.setPlaceInfo(pInfo);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									finally
									{
										pdlg.dispose();
										// Aborting the dialog leaves the whole run before
										// lf.start, so no search has started and nothing needs
										// cancelling.
										if (pdlg.checkAbort())
											return;
									}
								}
								if (pInfo!=null)
								{
									// A place is validated through its root folder.
									ResourceInfo rinf = pInfo.getRootFolderInfo();
									_selectedFB.add(rinf);
								}
							}

						}
					}
					 
				}
				 // on a FolderBrowser window, started from the tools "validate links" 
				//option or a specific concept map from a menu option or popup option.
				
				int respond = 0;
				// The finder starts before the dialog is shown, so searching goes on while the
				// user decides; a cancel must therefore call cancelAll.
				lf.start();
	
				boolean searchOnlyBrokenLinks = true;
					
                respond = warningMsg.showMessage();
	
				if (respond== 0 || respond ==1){
					// Search and fix adds a LinksFixer and a MapSaver and turns off the
					// search-only flag that is passed to the UrlValidator.
					if (respond==0){
						progress = new ProgressWindow(wkShop,_core,this, false);
						linksFixer = new LinksFixer(wkShop,this,_core);
						mapSaver = new MapSaver(wkShop,this,_core);
						linksFixer.start();
						mapSaver.start();
						searchOnlyBrokenLinks = false;
							
					}
					else{
						// Search only builds the progress window in its search-only mode and
						// starts no fixer or saver.
						progress = new ProgressWindow(wkShop,_core,this, true);	
					}
                    progress.setCoreWnd(containerWnd);
					progress.setLocation(300,100);
					urlValidator = new UrlValidator(wkShop, this, _core, searchOnlyBrokenLinks);
					urlValidator.start();
					lv.start();
					// The progress window is shown only after every worker has been started.
					progress.setVisible(true);
				}
				else{
                    // cancelled by the user
                    wkShop.cancelAll();
					return;
				}
	    	
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    			// Any failure in setting up is reported to the user in an error dialog parented to
    			// the calling window.
    			CoreOptionPane.showMessage(containerWnd, _i18n.getString("warningDlgTitle"), _i18n.getString("runError", new Object[] { e }), CoreOptionPane.ERROR_MESSAGE);
    		}
    }
   


	
	public void startManualFixing(LinksWorkShop wkShop){
	
     // The window opens only when at least one link stayed unfixed; with none, nothing is shown.
     if (wkShop.getNonFixedLinks().size() > 0){
    	 try {
    		 LinkValidatorWnd wnd = (LinkValidatorWnd)_core.createWnd("LinkValidatorWnd",false);
    		 wnd.setLinks(wkShop.getNonFixedLinks());
    		 wnd.setLocation(300,100);
    		 wnd.setVisible(true);
    	 }
    	 catch (Exception e)
    	 {
    		 e.printStackTrace();
    	 }
     

		
		}
		
	}
	
    
    // The handlePopupOpenEvts method
    public void handlePopupOpenEvts(PopupOpeningEvt evt) {
    	
    	CorePopup cp=evt._corePopup;
		if (cp.getContainerType().equals("FolderBrowserWndPopup")){
			try {
				// Mirrors the vote already set on the folder browser window, so the popup item and
				// the Tools item stay enabled or disabled together; this needs _folderBrowserWnd
				// from an earlier selection.
				cp.setMenuItemEnableVote(_thisModule, "_valideLinks", _folderBrowserWnd.getMenuItemEnableVote(_thisModule, "Tools/_valideLinks"));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		
		
    }

    
    
    // The handleViewNodeSelected method
    public void handleViewNodeSelected(BaseEvt evt) throws Exception {
        ViewNodeSelectedEvt ce = (ViewNodeSelectedEvt) evt;
        // Remembers the window that produced the selection; runValidator and handlePopupOpenEvts
        // read this field later.
        _folderBrowserWnd = (FolderBrowserWnd) ce._folderBrowserWnd;

        _localView = ce._isLocal;
        if (ce._isLocal) {
            MIMEType  resMIMEType = ce._resourceInfo.getResourceMIMETypeRef();
            // Folders, concept maps and x-org resources enable the item, and any other selection
            // disables it.
            if (ce._isFolder || resMIMEType.getMajorType().equalsIgnoreCase("x-cmap") || resMIMEType.getMajorType().equalsIgnoreCase("x-org")) {

                _folderBrowserWnd.setMenuItemEnableVote(this, "Tools/_valideLinks", true);
            } else {
                _folderBrowserWnd.setMenuItemEnableVote(this, "Tools/_valideLinks", false);
            }
        } else {
            MIMEType  resMIMEType = null ;
            // Outside local views the resource info may be null, and then only a folder selection
            // enables the item.
            if (ce._resourceInfo != null)
            resMIMEType = ce._resourceInfo.getResourceMIMETypeRef();
            if (ce._isFolder || (resMIMEType != null &&(resMIMEType.getMajorType().equalsIgnoreCase("x-cmap")  || resMIMEType.getMajorType().equalsIgnoreCase("x-org")))) {
                _folderBrowserWnd.setMenuItemEnableVote(this, "Tools/_valideLinks", true);
            } else {
                _folderBrowserWnd.setMenuItemEnableVote(this, "Tools/_valideLinks", false);
            }
        }

    }

    // The handleViewNodeDeselected method
    public void handleViewNodeDeselected(BaseEvt evt) throws Exception {
        ViewNodeDeselectedEvt ce = (ViewNodeDeselectedEvt) evt;
        FolderBrowserWnd fbw = (FolderBrowserWnd) ce._folderBrowserWnd;
        // Any deselection disables the item in the window that reported it.
        fbw.setMenuItemEnableVote(this, "Tools/_valideLinks", false);
        return;
    }

	
	/**
	 * 
	 * @param evt close evt
	 * 
	 */
	public void handleWndClosedValidator(WndClosedEvt evt) {
		try{			
		// Clears the session state even when the event is null; the destroy step runs only when
		// there is a window to destroy.
		_sessionRunning =false;
		if (evt != null) {
			// Get {link validator window} Wnd and destroy it.
			_core.destroyWnd(evt._coreWnd);
		}
		_wnd = null;

		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	public GetResourceReaderRepEvt getResourceReaderRep(ResourceLinkBuilder thisRlink)
	{
		// The three IDs name the linked resource by server, project and resource.
		ObjectId resRefServerId = thisRlink.getResRefServerId(); //from the RLink/RLinkRef object
		ObjectId resRefProjId = thisRlink.getResRefProjectId(); //from the RLink/RLinkRef object
		ObjectId resRefResId = thisRlink.getResRefResId(); //from the RLink/RLinkRef object
		
		GetResourceReaderEvt grrEvt;
		try {
			EventSynchronizer es;
			grrEvt = new GetResourceReaderEvt( this, resRefServerId, resRefProjId, resRefResId,
					"guest", "guest", null);
			// The request is posted and the method waits for exactly one GetResourceReaderRepEvt;
			// on any exception the caller gets null instead of a reply.
			es = new EventSynchronizer(_core, this);
			es.addEventToPost(grrEvt);
			es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			es.setNrExpectedReplies(1);
			es.setTimeout(-1);
			es.go(0L, 17);
			return (GetResourceReaderRepEvt) es.getReplyEvent();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	public boolean isLocalMap(ResourceLinkBuilder thisRlink)
	{
		
		boolean isLocal=false;
		try {
			// A map counts as local only when its server ID equals the local server's ID; if the
			// lookup throws, the answer is false.
			if (ServerList.getServerList().getLocalServerId().equals(thisRlink.getCmapServerId()))
				isLocal = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLocal;
	}
	

	public boolean isLocalResource(ResourceLinkBuilder thisRlink)
	{
		
		boolean isLocalResource=false;
		try {
			// Same test as isLocalMap, applied to the linked resource's server instead of the
			// map's server.
			if (ServerList.getServerList().getLocalServerId().equals(thisRlink.getResRefServerId()))
			isLocalResource = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLocalResource;
	}

	public boolean isResourceInServer(ResourceLinkBuilder builder){
		// Cleared first because resourceInFolder only ever sets the flag true, so a true left over
		// from an earlier call would otherwise stick.
		_isResource = false;
		// Starts from the concept map that holds the link, reached through its resource group and
		// node.
		ResourceInfo resourceInfo = builder.getResourceLink().getResourceGroupRef().getNodeRef().getConceptMapRef().getResourceInfoRef();
		try {
			
			GetResourceInfoEvt gri = new GetResourceInfoEvt(this,
										resourceInfo.getCachedServerId(),
										resourceInfo.getCachedProjectId(),
										resourceInfo.getCachedProjectId(),
										"guest",
										"guest",
										null);
				
			EventSynchronizer es = new EventSynchronizer(_core, this);				
			es.addEventToPost(gri);
			es.addExpectedReplyEvent(new GetResourceInfoRepEvt());
			es.setNrExpectedReplies(1);
			es.setTimeout(-1);			
			es.go(0L, 17);
				
			
			// Searches the returned folder recursively; the flag ends up true if any entry's name
			// matches the link's resource name.
			resourceInFolder(builder, ((GetResourceInfoRepEvt)es.getReplyEvent())._resourceInfo);
		
		}
		catch (Exception e){
			e.printStackTrace();
			// A failed lookup answers false even if the search had already set the flag.
			return false;
		}
		return _isResource;
	
	}
	
	public void resourceInFolder(ResourceLinkBuilder builder, ResourceInfo resourceInfo){
		
		try {
			FolderFetcher resourceFetcher = new FolderFetcher(_core, this);
			// Reads one folder's table of contents from the server recorded for it.
			Vector aFolder = resourceFetcher.getFolderTOC(resourceInfo.getCachedServerId(), resourceInfo.getResourceId(), "guest", "guest", null);
			for (int i=0; i< aFolder.size();i++)
			{
				ResourceInfo entry = (ResourceInfo) aFolder.elementAt(i);
				
				// Entries of type x-nlk-project are searched recursively, so a match at any depth
				// sets the flag; a name match is exact and case-sensitive.
				if (entry.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
					resourceInFolder(builder, entry);
				else if (entry.getResourceName().equals(builder.getRlinkResourceName()))
					_isResource= true;

			}
			
		} catch (Exception e) {
			// A failing folder read is only printed, and the search simply leaves that folder out.
			e.printStackTrace();
		}

	}
	
	

}
