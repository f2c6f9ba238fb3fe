/*
 * Adds Print and Print Preview items to the Cmap window's File menu and a Print item to the folder
 * browser's File menu and popup, and sends every one of them to handleMenuItemChosenEvents.
 * initialize must run first because all other hooks use _core; initCompleted loads the printer DPI
 * and page format from the app settings, and okToTerminate saves them back. The page format and
 * the pages-wide/high counts are static, so they are shared by every preview and print, and each
 * confirmed preview dialog replaces them. Folder browser selection events fill
 * _cmapSelectedInViews with the selected Cmap resources. A batch print then loads those maps one
 * by one on a worker thread: the first goes through preview and the print dialog, and the rest go
 * straight to the same PrinterJob.
 */
package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.exception.InvalidModuleNameXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapSettings;
import nlk.util.JComponentVista;
import nlk.util.SimpleCMapComp;

public class CMapPrintingMod implements Module {

    
    public CMapPrintingMod() {
	_name = "CMap Printing Module";
	_description = "This module manages the printing of Cmaps.";
	_version = "1.0";
	_authorEmailAddress = "author@maker.example";
	// Every menu label, order number, mnemonic, shortcut and dialog message in this class is
	// looked up in this bundle by key.
	_i18N = new I18N("nlk.cmap.encodings.CMapEditMod");
    }
    
    public void addDSInstances() throws Exception { /* none */ }
    
    public void addMenus() throws Exception { 
	
	// Integer.parseInt throws NumberFormatException when an order value is not a number, and that
	// exception leaves addMenus.
	MenuSeparatorParams filesep_params = new MenuSeparatorParams (Integer.parseInt(
		_i18N.getString("File_2_Separator_Order"))); //To have appear before "Print Preview"
	// The "--2--" path segment inserts a separator, not a clickable item.
	_core.addWndMenuItem(this, "CMapWnd", "File/--2--", filesep_params);
	
	MenuItemParams pp_params = new MenuItemParams(
		_i18N.getString("File_PrintPreview_MenuItem_Text"), 
		Integer.parseInt(_i18N.getString("File_PrintPreview_MenuItem_Order")),
		SysUtils.getKeyCode(_i18N.getString("File_PrintPreview_MenuItem_Mnemonic"))); 
	_core.addWndMenuItem(this, "CMapWnd", "File/PrintPreview", pp_params);
	
	MenuItemParams print_params = new MenuItemParams(
		_i18N.getString("File_Print_MenuItem_Text"),
		Integer.parseInt(_i18N.getString("File_Print_MenuItem_Order")),
		SysUtils.getKeyCode(_i18N.getString("File_Print_MenuItem_Mnemonic")),
		SysUtils.getKeyStroke(_i18N.getString("File_Print_MenuItem_ShortCutKey")));
	_core.addWndMenuItem(this, "CMapWnd", "File/Print", print_params);
	
	MenuItemParams print_params_fb = new MenuItemParams(
		_i18N.getString("FB_File_Print_MenuItem_Text"),
		Integer.parseInt(_i18N.getString("FB_File_Print_MenuItem_Order")),
		SysUtils.getKeyCode(_i18N.getString("FB_File_Print_MenuItem_Mnemonic")),
		SysUtils.getKeyStroke(_i18N.getString("FB_File_Print_MenuItem_ShortCutKey")));
	_core.addWndMenuItem(this, "FolderBrowserWnd", "File/FB_Print", print_params_fb);
	
	//Adding popup menuitem for the folder browser wnd
	MenuItemParams fb_popup_print_params = new MenuItemParams(
		_i18N.getString("FB_File_Print_MenuItem_Text"),
		Integer.parseInt(_i18N.getString("FB_File_Print_PopupMenuItem_Order")),
		SysUtils.getKeyCode(_i18N.getString("FB_File_Print_MenuItem_Mnemonic")));
	// The popup item reuses the text and mnemonic keys of the File menu item but has its own order
	// and no shortcut key.
	_core.addPopupMenuItem(this,  "FolderBrowserWndPopup",  "FB_Print",  fb_popup_print_params);
	
    }
    
    public void addEvtHandlers() throws Exception { 
	MenuItemChosenEvt evt = new MenuItemChosenEvt();

	// All three menu items and the popup item go to one handler, which tells them apart by
	// menuContainer and menuSpec.
	_core.registerForWndMenuItemEvt(this,"CMapWnd", "File/PrintPreview",
		evt, this, "handleMenuItemChosenEvents",
		17);
	_core.registerForWndMenuItemEvt(this,"CMapWnd", "File/Print",
		evt, this, "handleMenuItemChosenEvents",
		17);
	
	_core.registerForWndMenuItemEvt(this,"FolderBrowserWnd", "File/FB_Print",
		evt, this, "handleMenuItemChosenEvents",
		17);
	// The folder browser item starts with a vote of false; handleViewNodeSelected and
	// handleViewNodeDeselected change that vote as the selection changes.
	_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", "File/FB_Print", false);
	
	_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", "FB_Print", evt, this,
		"handleMenuItemChosenEvents",  17);
	_core.registerForPopupMenuItemEnableVoting(this,"FolderBrowserWndPopup", "FB_Print", false);
	
	// These selection events are the only code that fills or clears _cmapSelectedInViews.
	_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(),
		this, "handleViewNodeSelected",
		1);
	_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(),
		this, "handleViewNodeDeselected",
		1);
	// When the popup opens, its vote is recomputed from the list kept by the selection handlers.
	_core.registerForPopupEvt(this, "FolderBrowserWndPopup",  new PopupOpeningEvt(), 
		this, "hndlFBPopupOpenEvts",  17);

    }
	
    
    public void finalCleanup() { /* none */ }
    
    public String getAuthorAddress() {
	return _authorEmailAddress;
    }
    
    public String getDescription() {
	return _description;
    }

    public void getFromCore() throws Exception { /* none */ }
    
    public String getName() {
	return _name;
    }
    
    public String getVersion() {
	return _version;
    }    
    
    public void initCompleted() {
	// Try to get reference to CmapEditMod.
	try {
	   // When CMapEditMod is found, _cem is set and later gates printing through readyForPrinting;
	   // when it is not found, _cem stays null and printing is never gated.
	   Module imod = _core.getModule("nlk.cmap.CMapEditMod");
	   if (imod instanceof CMapEditMod) {
	       System.out.println("=============>>>>>>>>>>>  Printing Mod has a handle to the CmapEditMod!!!!");
	       _cem = (CMapEditMod)imod;
	   }
	} catch (InvalidModuleNameXcp x) {
	   // worry not:  probably the CmapEditMod isn't running  
	} catch (MissingResourceException mre) {
	   //worry not!
	}
	
	/* Restore the printer DPI and the PageFormat from the
	 * CMapSettings object, if it has any values for them.
	 */
	CMapSettings settings = (CMapSettings)_core.getAppSettings();
	// Without settings, _pageFormat keeps its earlier value, which is null when the class is first
	// loaded.
	if (settings != null) {
	    Object storedPageFormat = null;
	    
	    //First, set the DPI:
	    Integer dpi_value = (Integer)settings.get(PRINTER_DPI_VALUE);
	    if (dpi_value != null)
		CMapPrintPreviewDLG.setPrinterDPI(dpi_value.intValue());
	    
	    //now, get the _pageFormat value as a string...
	    storedPageFormat = settings.get(PRINTER_PAGE_FORMAT);
	    // A stored value that is neither a Vector nor a String leaves _pageFormat unchanged.
	    if (storedPageFormat == null) {
		_pageFormat = new PageFormat();
	    } else if (storedPageFormat instanceof Vector) {
		_pageFormat = getPageFormatFromVector((Vector)storedPageFormat);
	    } else if (storedPageFormat instanceof String) {
		_pageFormat = getPageFormatFromString((String)storedPageFormat);
	    } 
	    
	    // Without a stored page format string, apply the border setting as margins.
	    if (storedPageFormat == null || !(storedPageFormat instanceof String)) {
		String borderStr = (String)settings.get(
		    "editor.print.pageformat.border");
		
		if (borderStr != null) {
		    double size = 36.0;
		    try {
		        // Example: " -50 " is trimmed, parsed as -50.0 and then negated to 50.0 below;
		        // text that is not a number falls back to 36.
		        size = Double.parseDouble(borderStr.trim());
		    } catch (NumberFormatException nfe) {
		        nfe.printStackTrace();
		        size = 36.0; //1/2 inch in points.
		    }
		    
		    if (size < 0) {
		        size *= -1;
		    }
		    Paper p = _pageFormat.getPaper();
		    /* Margins of 'size' points on every side 
		     * (72 points per inch) */	    
		    p.setImageableArea(size, size, p.getWidth()  - (size * 2), p.getHeight() - (size * 2));
		    _pageFormat.setPaper(p);
		}
	    }
	    
	
	}
    }
    
    public void initialize(Core core) throws Exception {
	_core = core;
    }
    
    /**
     * Always returns true, so saving the settings never blocks termination; a failure while saving
     * is printed and then ignored.
     */
    public boolean okToTerminate() {
	CMapSettings settings = (CMapSettings)_core.getAppSettings();
	if (settings != null) {
	    try {
		settings.put(PRINTER_DPI_VALUE, 
			new Integer(CMapPrintPreviewDLG.getPrinterDPI()));
		// The page format is saved as a string, so on the next start initCompleted takes the
		// String branch and does not apply the border setting.
		settings.put(PRINTER_PAGE_FORMAT, getPageFormatAsString(_pageFormat));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return true; 
    }
    
    public void preliminaryCleanup() throws Exception { /* none */ }
    
    public void registerDSTypes() throws Exception { /* none */ }
    
    public void registerPopupTypes() throws Exception { /* none */ }
    
    
    /**
     * This method handles the print and print preview menu items of
     * the Cmap window, and the print menu items of the folder browser.
     */
    public void handleMenuItemChosenEvents(MenuItemEvt mie) {
	// The Cmap window path casts the same container to CoreWnd and, for preview, to CMapWnd, so it
	// needs a container that is all three types.
	if (mie.menuContainer instanceof CMapComponentWndInterface) {
	    CMapComponentWndInterface cmciwi = (CMapComponentWndInterface)mie.menuContainer;
	    //get the containing CoreWnd and CMap
	    CoreWnd cwnd = (CoreWnd)mie.menuContainer;
	    /* Now, get the CMapComponent with focus.  
	    * This also means we can work straight with the 
	    * GraphicalConceptMap, and not the CMapDoc
	    */
	    CMapComponent cmc = cmciwi.getCMapComponentInFocus();
	    
	    // This check runs only when CMapEditMod was found; a false answer ends the handler without
	    // any message.
	    if (_cem != null && !_cem.readyForPrinting(cmc)) {
		// If File / Save / Add resource is in progress, don't print it.
		return;
	    }
	    
	    //Either Print or Print Preview was selected.
	    CMapPrintPreviewDLG ppdlg = null;
	
	    //Get the graphical concept map node
	    if (mie.menuSpec.equalsIgnoreCase("File/PrintPreview")) {
		ppdlg = new CMapPrintPreviewDLG(cwnd,
			    ((CMapWnd)cwnd).getCMapComponentInFocus().getGraphicalConceptMapRef(), 
			    _i18N.getString("Print_Preview_Dialog_Title"), _pageFormat );
		ppdlg.setPageLayout(iPgsWide, iPgsHigh);
		ppdlg.setVisible(true);
		// A non-zero iRetVal stores the dialog's page format and page counts in the static fields
		// used by every later print; only the value 2 also prints.
		if (ppdlg.iRetVal != 0) {
		    /* get the page format & use it when we do our
		     * printing, and set the scale when we draw 
		     * our picture of the CMapDoc.
		     */
		    _pageFormat = ppdlg.getPageFormat();
		    iPgsWide = ppdlg.getPagesWide();
		    iPgsHigh = ppdlg.getPagesHigh();
		    if (ppdlg.iRetVal == 2) {
			/* User asked us to print this. */
			printMap(cmc.getGraphicalConceptMapRef());
		    }
		}
	    } else if (mie.menuSpec.equalsIgnoreCase("File/Print")) {

		    printMap(cmc.getGraphicalConceptMapRef());
	    }
		
	}else if (_cmapSelectedInViews.size() > 0) {
	    System.out.println("==============>>>>>>>>>>>>>> Need to print the selected maps!!!");
	    
	    // Print the maps selected in the folder browser on a background thread. It works on a copy
	    // of the selection, since the folder browser refills the list whenever the selection changes.
	    final Vector<ResourceInfo> vMaps = new Vector<ResourceInfo>(_cmapSelectedInViews);
	    // The thread is a daemon, so a batch that is still running does not keep the JVM alive.
	    Thread t = new Thread(new Runnable() {
		
		public void run() {
		    // Resetting these fields here keeps errors from an earlier batch out of this batch's
		    // report.
		    bError = false;
		    errorMsg = "";
		    	
			// The first map is handled on its own because it is the only one shown in the preview
			// and the print dialog.
			ResourceInfo ri = vMaps.firstElement();
			
			_cpd = new CoreProgressDialog(_i18N.getString("Batch_Print_Progress_Dialog_Title"), _i18N.getString("Batch_Print_Loading_Map_Message", new String [] {ri.getResourceName()}), null,CoreProgressDialog.CANCEL_BUTTON, _fbWnd, false);
			 // Inside run, currentThread is this worker thread, so Cancel stops the batch itself.
			 _cpd.addCancelActionListener(new MyCancelActionListener(Thread.currentThread()));
		        
			 _cpd.showDialog(1, true);
			 
			 // On failure, readCMap sets bError, adds a line to errorMsg and returns null.
			 GraphicalConceptMap gcm = readCMap(ri, _cpd);
			 
			 _cpd.dispose();
			 _cpd = null;
			
			if(bError || gcm == null){
				CoreOptionPane.showMessage(_fbWnd, _i18N.getString("Batch_Print_Error_Dialog_Title"), errorMsg,  CoreOptionPane.ERROR_MESSAGE);
				return;
			}
			
			CMapPrintPreviewDLG ppdlg = new CMapPrintPreviewDLG(
				_fbWnd,
				gcm, 
				_i18N.getString("Print_Preview_Dialog_Title"), 
				_pageFormat, 
				false);
			
			ppdlg.setPageLayout(iPgsWide, iPgsHigh);
			
			ppdlg.setVisible(true);
			
			// bPrinted becomes true only when the user confirmed the print dialog and the first
			// print did not throw.
			boolean bPrinted = false;
			if (ppdlg.iRetVal != 0) {
		        /* get the page format & use it when we do our
		         * printing, and set the scale when we draw 
		         * our picture of the CMapDoc.
		         */
			    _pageFormat = ppdlg.getPageFormat();
			    iPgsWide = ppdlg.getPagesWide();
			    iPgsHigh = ppdlg.getPagesHigh();
			    
			    if (ppdlg.iRetVal == 2) {
					    
			        /* User asked us to print this. */
					    
			        bPrinted = printMap(gcm);
			        // The remaining maps reuse the PrinterJob, page format and page counts that
			        // the user just confirmed, with no further dialogs.
			        if (bPrinted) {
					    
					    _cpd = new CoreProgressDialog(_i18N.getString("Batch_Print_Progress_Dialog_Title"), _i18N.getString("Batch_Print_Printing_Map_Messsage", new String [] {ri.getResourceName()}), null,CoreProgressDialog.CANCEL_BUTTON, _fbWnd, false);
					    _cpd.addCancelActionListener(new MyCancelActionListener(Thread.currentThread()));
					    _cpd.showDialog(1, true);
					    
					    // The loop starts at 1 because element 0 has already been printed; with
					    // three maps selected it prints elements 1 and 2.
					    for (int i = 1; i < vMaps.size(); i++) {
					    	ri = vMaps.elementAt(i);
					    	
					    	
					    	_cpd.updateUpperMessage(_i18N.getString("Batch_Print_Loading_Map_Message", new String [] {ri.getResourceName()}));
					    	// A map that fails to load is skipped, but its error is recorded, so
					    	// the end of the batch shows the error dialog instead of the success
					    	// message.
					    	if(null != (gcm = readCMap(ri, _cpd))) {
					    		_cpd.updateUpperMessage(_i18N.getString("Batch_Print_Printing_Map_Messsage", new String [] {ri.getResourceName()}));
					    		printAnother(gcm);
					    	}
				    	}
					    
					_cpd.dispose();
					_cpd = null;	
			        }
			    }
			  
				// errorMsg holds one line for each map that failed, so a single dialog lists all
				// of them.
				if(bError) {
					CoreOptionPane.showMessage(_fbWnd, _i18N.getString("Batch_Print_Error_Dialog_Title"), errorMsg,  CoreOptionPane.ERROR_MESSAGE);
				}
				else if (bPrinted) {
					// The count shown is every selected map, including any that were skipped, but
					// this message appears only when the print dialog was confirmed and no error was
					// recorded.
					CoreOptionPane.showMessage(_fbWnd, _i18N.getString("Batch_Print_Progress_Dialog_Title"),_i18N.getString("Batch_Print_Dialog_Success_Message", new String [] {vMaps.size()+""}),
					    CoreOptionPane.INFORMATION_MESSAGE);
					
				}
			}	
			    
		}
	    });
	    t.setDaemon(true);
	    t.start();
		
	} // else nothing to print
	    
    }
    
    /**
     * Stops the batch worker, closes whichever progress dialog is open and frees the drawing data
     * of a print that was cut off; _cpd is the outer instance's field, which the worker also sets
     * and clears.
     */
    public class MyCancelActionListener implements ActionListener {
    	
    	public MyCancelActionListener(Thread t) { _t = t; }
    	
    	 public void actionPerformed(ActionEvent ae) {
             // interrupt/kill the thread.
         	
         	if(_t != null && _t.isAlive()) {
         		_t.stop();
         	}
         	
         	if(_cpd != null) {
         		_cpd.dispose();
         		_cpd = null;
         	}
         	
         	// printMap and printAnother keep this static set only while they draw, so it is
         	// non-null only when Cancel arrives during a print.
         	if(SimpleCMapComp._tempScmc != null) {
         		SimpleCMapComp._tempScmc.cleanUpComputedData();
             	SimpleCMapComp._tempScmc = null;
         	}
         }
         
         protected Thread _t = null;
    	
    }
    
    /**
     * Posts a GetResourceReaderEvt built from the ids in the ResourceInfo, expects exactly one
     * reply, and reads the resource through the returned reader. Each failure path sets bError,
     * adds a line naming the map to errorMsg, and returns null. On success it returns the selected
     * graphical representation of the loaded ConceptMap.
     */
    public GraphicalConceptMap readCMap(ResourceInfo ri, CoreProgressDialog cpd) {
    	GetResourceReaderRepEvt rrre = null;
    	EventSynchronizer es = null;
        try {
             es = new EventSynchronizer(_thisMod._core, _thisMod);
             es.addEventToPost(new GetResourceReaderEvt(_thisMod, ri.getCachedServerId(),       
				      ri.getCachedProjectId(),
				      ri.getResourceId(),
				      "",
				      "guest",
				      "guest",
				      cpd));
             es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
             es.setNrExpectedReplies(1);
             es.setTimeout(-1);
             es.go(0L, 17);
             
             
        } catch (InvalidParameterXcp xcp) {
        	bError = true;
        	errorMsg += _i18N.getString("Batch_Print_Read_Error_Dialog_Message", new String [] {ri.getResourceName()});
        	errorMsg += "\n";
            xcp.printStackTrace();
           
            return null;
        }
        
        try {
            rrre = (GetResourceReaderRepEvt) es.getReplyEvent();
           
        } catch (NoReplyEvtXcp xcp) {
        	
        	bError = true;
        	errorMsg += _i18N.getString("Batch_Print_Read_Error_Dialog_Message", new String [] {ri.getResourceName()});
        	errorMsg += "\n";
            xcp.printStackTrace();
           
            return null;
        }   
        
        
        // A missing reply or a reply that carries an exception counts as a read failure for this
        // map.
        if ((rrre == null) || (rrre._exception != null)) {
        	
         
        	bError = true;
        	errorMsg += _i18N.getString("Batch_Print_Read_Error_Dialog_Message", new String [] {ri.getResourceName()});
        	errorMsg += "\n";
            return null;
        }
        
        ConceptMap newCM = null;
        
        try {
            // ResioXcp and IOException are only printed here; newCM then stays null and the check
            // below records the error.
            Resource res = rrre._resourceReader.readResource();
            
            if (res instanceof ConceptMap) {
                newCM = (ConceptMap)res;
                
            }
            
        } catch (ResioXcp xcp) {
            xcp.printStackTrace();
         
        } catch (IOException e) {
			e.printStackTrace();
		}
         
        if (newCM == null) {
         
        	bError = true;
        	errorMsg += _i18N.getString("Batch_Print_Read_Error_Dialog_Message", new String [] {ri.getResourceName()});
        	errorMsg += "\n";
        	return null;
        } else {
            // Use the selected graphical representation
            newCM.setResourceInfoRef(ri);
            SimpleCMapComp.setResourceLinkURLs(newCM);
            return (GraphicalConceptMap)newCM.getSelectedGraphicalRepRef();
        }
    }
    
    /**
     * printMap creates a new job on each call, and printAnother reuses it with whatever printer
     * and settings were chosen in that dialog.
     */
    protected PrinterJob _pj = null;
    /**
     * Depends on _pj having been set up and confirmed by printMap. It prints straight away with no
     * dialog, and a failure is recorded in bError and errorMsg.
     */
    public void printAnother(GraphicalConceptMap gcm) {
        SimpleCMapComp scmc = new SimpleCMapComp(gcm);
	    SimpleCMapComp._tempScmc = scmc;
	    scmc.drawHeadersAndFooters(true);

	    // Now create a JComponentVista object:
	    scmc.setSize(scmc.getPreferredSize());

	    JComponentVista jcv = new JComponentVista(scmc, _pageFormat);
	    // The page counts are the ones last confirmed in a preview dialog, or 1 by 1 if none has
	    // been confirmed.
	    jcv.scaleToFit(iPgsWide, iPgsHigh);

	    _pj.setPageable(jcv);

	    try {
		_pj.print();

	    } catch (Exception pe) {
		 bError = true;
		 // The resource name comes from the ResourceInfo that readCMap attached to the map.
		 errorMsg += _i18N.getString("Batch_Print_Print_Error_Dialog_Message", new String [] {gcm.getConceptMapRef().getResourceInfoRef().getResourceName()}) + "\n";
		 pe.printStackTrace();
	    }
	      
	    // Because the print exception is caught, the cleanup runs whether or not the print
	    // succeeded.
	    scmc.cleanUpComputedData();
	    SimpleCMapComp._tempScmc = null;
    }
    
    /**
     * Gets a new PrinterJob, lays the map out over the stored page format and page counts, and
     * shows the print dialog. It returns true only when the user confirms and print() does not
     * throw.
     */
    public boolean printMap(GraphicalConceptMap gcm) {
	 
	boolean bConfirmed = false;
	_pj = PrinterJob.getPrinterJob();
	  
	    
	// Get access to the SimpleCMapComp representing the graphical representation of the CMapDoc.
	SimpleCMapComp scmc = new SimpleCMapComp(gcm);
	SimpleCMapComp._tempScmc = scmc;
	scmc.drawHeadersAndFooters(true);

	// Now create a JComponentVista object:
	scmc.setSize(scmc.getPreferredSize());

	JComponentVista jcv = new JComponentVista(scmc, _pageFormat);
	jcv.scaleToFit(iPgsWide, iPgsHigh);

	_pj.setPageable(jcv);

	try {
	    bConfirmed = _pj.printDialog();
	    if (bConfirmed) _pj.print();
	} catch (Exception pe) {
	    // A print failure is reported as not confirmed, so a batch prints nothing after its first
	    // map.
	    bConfirmed = false;
	    pe.printStackTrace();
	}
	  
	scmc.cleanUpComputedData();
	SimpleCMapComp._tempScmc = null;
	  
	return bConfirmed;
    }
    
    // MODULE METHOD
    public void handleViewNodeSelected(ViewNodeSelectedEvt vnse) {
    	_fbWnd = vnse._folderBrowserWnd;
    	// The list is cleared first so it reflects only the current selection; a running batch is
    	// not affected because it works on its own copy.
    	_cmapSelectedInViews.removeAllElements();
    	JComponent comp = ((FolderBrowserWnd)vnse._folderBrowserWnd).getComponentShowing();
		
		Vector vnodes = new Vector();
		if (comp instanceof FBTree) {
		    FBTree fbtree = (FBTree)comp;
		    TreePath [] path = fbtree.getSelectionPaths();
		    // With no selection the list has just been cleared, so the vote is false.
		    if (path ==  null) { 
		    	
		    	try {
		    		vnse._folderBrowserWnd.setMenuItemEnableVote(this, "File/FB_Print", !_cmapSelectedInViews.isEmpty());
				} catch (Exception e1) {
					// Nothin'.
				}
				return;
		    }
		    
		    for (int i = 0; i < path.length; i++) {
		        	
		        	vnodes.add(path[i].getLastPathComponent());
		    }
		   
		} else if(comp instanceof FBThumbTable) {
			// For any other component type vnodes stays empty, and the vote below is false.
			vnodes.addAll(((FBThumbTable)comp).getSelectedViewNodes());
		} 
	   
		Iterator it = vnodes.iterator();
		while (it.hasNext()) {
	        ViewNode vn = (ViewNode)it.next();
	        if (vn instanceof ResourceNode) {
	            ResourceNode rn = (ResourceNode)vn;
	            ResourceInfo ri = rn.getResourceInfo();
	            // The MIME type comparison ignores case.
	            if (ri.getResourceMIMETypeRef().toString().equalsIgnoreCase(
	                    "x-cmap/x-storable")) { 
	               _cmapSelectedInViews.add(ri);
	            }
	        }
		}
		
		try {
    		vnse._folderBrowserWnd.setMenuItemEnableVote(this, "File/FB_Print", !_cmapSelectedInViews.isEmpty());
		} catch (Exception e1) {
			// Nothin'.
		} 
	
    }
    
    // MODULE METHOD
    public void handleViewNodeDeselected(ViewNodeDeselectedEvt vnde) {
    	// Clearing the list also makes the next popup opening vote the print item disabled.
    	_cmapSelectedInViews.removeAllElements();
    	try {
    		vnde._folderBrowserWnd.setMenuItemEnableVote(this, "File/FB_Print", false);
		} catch (Exception e1) {
			// Nothin'
		}
    }
    
    public void hndlFBPopupOpenEvts(PopupOpeningEvt p_evt)
    {
    	try {
    		p_evt._corePopup.setMenuItemEnableVote(_thisMod, "FB_Print", !_cmapSelectedInViews.isEmpty());
    	} catch (Exception p_e) {
    		p_e.printStackTrace();
    	}
    }
    
    /* Values and presets */
    public static final String PRINTER_DPI_VALUE = "printer.dpi.value";
    public static final String PRINTER_PAGE_FORMAT = "printer.page.format";
    
    
    /* Getters and Setters for PageFormat objects */
    
    public PageFormat getPageFormatFromString(String pfs) {
    	PageFormat pf = new PageFormat();
    	System.out.println("*************  Getting PageFormat from String: " + pfs);
    	
    	if (pfs != null) {
    		String[] strs = pfs.split(":");
    		if (strs.length == 8) {
    			pf.setOrientation(Integer.parseInt(strs[1]));
    			Paper paper = new Paper();
    			paper.setSize(Double.parseDouble(strs[2]), Double.parseDouble(strs[3]));
    			paper.setImageableArea( Double.parseDouble(strs[4]), 
    									Double.parseDouble(strs[5]), 
    									Double.parseDouble(strs[6]), 
    									Double.parseDouble(strs[7]));
    			pf.setPaper(paper);
    		}
    	}
    	
    	return pf;
    }
    
    public String getPageFormatAsString(PageFormat pf) {
    	if (pf == null) {
    		pf = new PageFormat();
    	}
    	// Double.toString never produces a colon, so splitting on ":" gets back exactly these
    	// eight fields.
    	String pfs = "pfs:" + 
    					pf.getOrientation() + ":" +
    					pf.getPaper().getWidth() + ":" +
    					pf.getPaper().getHeight() + ":" +
    					pf.getPaper().getImageableX() + ":" +
    					pf.getPaper().getImageableY() + ":" + 
    					pf.getPaper().getImageableWidth() + ":" +
    					pf.getPaper().getImageableHeight();
    	System.out.println("*****************  Returning PageFormatAsString: " + pfs);
    	return pfs;
    }
    
    /**
     * Expects the layout written by getVectorFromPageFormat: element 0 is the orientation, 1-2 are
     * the paper size and 3-6 are the imageable area. Any element that is not a Double throws
     * ClassCastException.
     */
    public PageFormat getPageFormatFromVector(Vector v) {
    	System.out.println("****************  Getting PageFormat From Vector: " + v.toString());
    	Paper p = new Paper();
    	p.setSize(((Double)v.elementAt(1)).doubleValue(), 
    			((Double)v.elementAt(2)).doubleValue());
    	p.setImageableArea(((Double)v.elementAt(3)).doubleValue(), 
    			((Double)v.elementAt(4)).doubleValue(),
    			((Double)v.elementAt(5)).doubleValue(),
    			((Double)v.elementAt(6)).doubleValue());
    	PageFormat f = new PageFormat();
    	f.setPaper(p);
    	// The orientation is stored as a Double and is cast back to int.
    	f.setOrientation((int)((Double)v.elementAt(0)).doubleValue());
    	return f;
    }
    
    public Vector getVectorFromPageFormat(PageFormat pf) {
    	if (pf == null) {
    		pf = new PageFormat();
    	}
    	// Orientation is stored as a Double like the other values, so the whole vector holds a
    	// single element type.
    	Vector v = new Vector(7);
    	v.add(new Double(pf.getOrientation()));
    	v.add(new Double(pf.getPaper().getWidth()));
    	v.add(new Double(pf.getPaper().getHeight()));
    	v.add(new Double(pf.getPaper().getImageableX()));
    	v.add(new Double(pf.getPaper().getImageableY())); 
    	v.add(new Double(pf.getPaper().getImageableWidth()));
    	v.add(new Double(pf.getPaper().getImageableHeight()));
    	return v;
    }
    
    
    /**
     * The same object as this.
     */
    private CMapPrintingMod _thisMod = this;
    private I18N _i18N;
    private String _name;
    private String _description;
    private String _version;
    private String _authorEmailAddress;
    
    protected Core _core;
    
    /* Default page format for page layout and printing. */
    protected static PageFormat _pageFormat = null;
    /* Page Layout variables */
    protected static int iPgsWide  = 1;
    protected static int iPgsHigh  = 1;
    
    /**
     * readCMap and printAnother set these fields, and the batch thread reads them to choose
     * between the error message and the success message.
     */
    protected boolean bError = false;
    protected String errorMsg = "";
    /**
     * The worker thread and the cancel listener both use this field; each of them disposes the
     * dialog and then sets the field to null.
     */
    protected CoreProgressDialog _cpd = null;
    protected Vector<ResourceInfo> _cmapSelectedInViews = new Vector<ResourceInfo>();
    /**
     * Set by the last selection event; it is the parent window for the batch progress, preview and
     * message dialogs.
     */
    protected CoreWnd _fbWnd = null;
    
    /**
     * Stays null when CMapEditMod is not found, and then Cmap window printing is never gated.
     */
    protected CMapEditMod _cem = null;
}
