/*
 * Plugs spell checking into the core: initialize stores the core and message bundle, addMenus and
 * addEvtHandlers add a menu item and hook its choice and a request event, and initCompleted sets
 * up the dictionary directories, the options panel and the save hook. Each handler wraps a
 * SpellCheckable in a SpellCheckHelper and runs check on it. The _bCheckOnSave flag is shared
 * state: initCompleted and setSpellingOptions set it, and handleCMapSaveMapPreEvt reads it to
 * decide whether saving a map triggers a check. initialize must run before the other methods,
 * since they dereference _core and _i18n.
 */
package nlk.spellChecker;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFrame;

import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.spellChecker.SpellCheckReqEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

public class SpellCheckerMod implements Module{

    /** Name of the directory, under the working directory, holding the personal dictionaries. */
    public static final String PERSONAL_DICTS_DIRNAME = "dictionaries";

    /** Name of the directory holding the application dictionaries, looked up through relative paths. */
    public static final String APPLICATION_DICTS_DIRNAME = "dictionaries";

    /**
     * The same path is used to add the menu item and to register its handler, so both must stay
     * equal or the menu choice never reaches handleMenuItemChosenEvt.
     */
    public static final String MENU_PATH = "Tools/SpellChecker";
    
    public void initialize(Core core) throws Exception {
    	_core = core;
        _i18n = new I18N("nlk.spellChecker.encodings.SpellCheckerMod");
    }
            
    public void registerDSTypes()             throws Exception {
    }
    public void registerPopupTypes()    throws Exception {
    }
    public void addDSInstances()        throws Exception {
    }
    public void getFromCore()       throws Exception {
    }
        
    /**
     * The application directory is passed first and the personal one second; either may be null
     * when no directory is found or created.
     */
    public void initCompleted(){
        //get the actual paths for personal and application dictionaries
        DictionaryManager.initialize(locateAppDictsDir(), locatePersonalDictsDir());
    
        AddProfilePanelEvt panelEvt = 
        new AddProfilePanelEvt(this, new SpellingOptionsProfilePanel(this), _i18n.getString("SpOptsProfPanel_Title"), 0);
    
        try {
            _core.postModuleEvt(panelEvt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    
    
        //de-serialize check-on-save
        _bCheckOnSave = false;
    
        //try to load previous-execution data (check-on-save, etc)
        String sCheckOnSave = "false";
        // With no settings object, check-on-save stays false and nothing is read or written.
        CMapSettings settings = (CMapSettings)_core.getAppSettings();
        if (settings != null) {
            sCheckOnSave = (String)settings.get("spellChecker.checkOnSave");
            if (sCheckOnSave == null) {
                //fall back to the older settings key
                sCheckOnSave = (String)settings.get("editor.onsave.spellcheck");
            }
    
            // The value is trimmed and lowercased, so " TRUE " also enables the option; when
            // enabled it is written back under the current key, so a value found only under the
            // older key is carried over to the new one.
            if (sCheckOnSave != null && sCheckOnSave.trim().toLowerCase().equals("true")) {
                _bCheckOnSave = true;
                settings.put("spellChecker.checkOnSave",Boolean.toString(_bCheckOnSave));
            }
        }
    
        // The handler is named by a string, so renaming handleCMapSaveMapPreEvt without changing
        // this name breaks the hook.
        _core.registerForModuleEvt(this, new CMapSaveMapPreEvt(), this, "handleCMapSaveMapPreEvt", 17);
    }
        
    @Override
    public String getName()     {return "SpellCheckerMod";}
    public String getVersion()      {return "$Revision: 1.18 $";}
    public String getDescription()  {return "MySpell based SpellCheckerMod";}
    public boolean okToTerminate()  {return true;}
    public void preliminaryCleanup() throws Exception{}
    public void finalCleanup(){}
        
    public String getAuthorAddress()        {return "author@mail.example";}
        
    public void addMenus() throws Exception {
        String menuItemName = _i18n.getString("SpChkMod_MenuText");
        MenuItemParams mip = new MenuItemParams(menuItemName, 3000, KeyEvent.VK_P);
        _core.addWndMenuItem(this, "CMapWnd", MENU_PATH, mip);
    }
        
    public void addEvtHandlers() throws Exception {
            // Both handlers are found by their method name strings, which must match the public
            // methods below.
            _core.registerForWndMenuItemEvt(this, "CMapWnd",
                                            MENU_PATH,
                                            new MenuItemChosenEvt(),
                                            this,
                                            "handleMenuItemChosenEvt",
                                            18);
        
            //custom event to perform spell checks from other modules
            _core.registerForModuleEvt(this, new SpellCheckReqEvt(),
                                       this, "handleSpellCheckReqEvt", 18);
    }


    /**
     * The two-argument ConceptMapSpellCheckable constructor checks only the selected nodes, and
     * falls back to every concept and linking phrase when none are selected.
     */
    public void handleMenuItemChosenEvt(MenuItemChosenEvt evt) {
        CMapWnd ccw = (CMapWnd)evt.menuContainer;
        CMapComponent cmc = ccw.getCMapComponentInFocus();
        JFrame dParent = ccw.getDialogParentFrame();

        ConceptMapSpellCheckable scable = new ConceptMapSpellCheckable(cmc, this);
        SpellCheckHelper sch = new SpellCheckHelper(this,scable);
        sch.setDialogParent(dParent);
        sch.check();
    }

    /**
     * Lets another module supply its own SpellCheckable and dialog parent instead of a concept map
     * view.
     */
    public void handleSpellCheckReqEvt(SpellCheckReqEvt evt) {
            SpellCheckHelper sch = new SpellCheckHelper(this, evt._spellCheckable);
            sch.setDialogParent(evt._dialogParent);
            sch.check();
        }
        
    /** Spell-Check Map when save-map event happens */
    public void handleCMapSaveMapPreEvt(CMapSaveMapPreEvt evt) {

        // Returning early when the option is off means no checker is built and saving goes on
        // unchecked.
        if (_bCheckOnSave == false)
            return;

        CMapComponent cmc = evt._cmapComp;
        if (cmc == null) {
            return;
        }
        // Passing false ignores the current selection, so every concept and linking phrase on the
        // map is checked.
        ConceptMapSpellCheckable scable = new ConceptMapSpellCheckable(cmc, this, false);
        SpellCheckHelper sch = new SpellCheckHelper(this, scable);
        CoreWnd cw = cmc.getContainingCoreWnd();
        // Without a containing window no dialog parent is set on the helper.
        if (cw != null) {
            sch.setDialogParent(cw.getDialogParentFrame());
        }

        //do a spellcheck pass on all the nodes of the map
        sch.check(false);
    }
        
/*****************************************************
***************** AUXILIARY METHODS *****************
******************************************************/
    /**
     * Returns the directory of the personal dictionaries under the working
     * directory, creating it if needed; null if it cannot be created or there are no settings.
     */
    public String locatePersonalDictsDir() {
        // Like initCompleted, this allows for absent settings: there is then no working directory.
        CMapSettings settings = (CMapSettings)_core.getAppSettings();
        // Without settings there is no working directory, so null is returned, which initCompleted
        // passes on to DictionaryManager.
        if (settings == null) {
            return null;
        }
        String workingDir = settings.getWorkingDirectory();
        // For a working directory of /work on a Unix system this gives /work/dictionaries.
        String dictsPath = workingDir + File.separator + PERSONAL_DICTS_DIRNAME;

        // If directory doesn't exist, create
        File f = new File(dictsPath);
        if(!f.exists()){
            // If creation fails, the message is printed and null is returned rather than a path
            // that does not exist.
            if(!f.mkdirs()){
                System.out.println("SpellCheckerMod :: problems " +
                "creating the directory for the personal dictionaries: ["+dictsPath+"]");
                return null;
            }
        }
        return f.getAbsolutePath();

    }
        
    /**
     * Tries three paths relative to the process's current directory in order, keeps the first that
     * exists and is a directory, and logs each miss; returns null when none matches.
     */
    public String locateAppDictsDir() {
        String appDictsDir = null;
        String slash = File.separator;

        //relative path
        String dictsPath = ".." + slash + APPLICATION_DICTS_DIRNAME;
        File dictsDirObj = new File(dictsPath);
        if(dictsDirObj.exists() && dictsDirObj.isDirectory()){
            appDictsDir = dictsDirObj.getAbsolutePath();
        }
        else{
                log("Dictionaries directory not found in ["+ dictsPath+"]");
            }

                //relative path: Mac bundle layout
                if (appDictsDir == null){
                    // Checked only if the first candidate was not found.
                    dictsPath = "Contents" + slash + "Resources" + slash + APPLICATION_DICTS_DIRNAME;
                    dictsDirObj = new File(dictsPath);
                    if(dictsDirObj.exists() && dictsDirObj.isDirectory()){
                        appDictsDir = dictsDirObj.getAbsolutePath();
                    }
                    else{
                            log("Dictionaries directory not found in ["+ dictsPath+"]");
                        }
                }


                if(appDictsDir == null){
                        // Last candidate, tried only when the two before it failed.
                        dictsPath = ".." +  slash +"nlk"+slash+"spellChecker"+slash+APPLICATION_DICTS_DIRNAME;
                        dictsDirObj = new File(dictsPath);
                        if(dictsDirObj.exists() && dictsDirObj.isDirectory()){
                            appDictsDir = dictsDirObj.getAbsolutePath();
                        }
                        else{
                                log("Dictionaries directory not found in ["+ dictsPath+"]");
                            }
                    }

                return appDictsDir;
        }

    /**
     * Starts from a fresh SpellingOptions and overrides only the keys present in the settings;
     * Boolean.valueOf yields true only for "true" in any letter case, so any other string sets the
     * option to false.
     */
    protected SpellingOptions getSpellingOptions(){
        CMapSettings settings = CMapSettings.getCMapSettings();
        SpellingOptions spellChkOptions = new SpellingOptions();

        String spellChkignoreCase = (String)settings.get("spellChecker.ignoreCase");
        if (spellChkignoreCase != null) {
            try {
                spellChkOptions.setIgnoreCase(Boolean.valueOf(spellChkignoreCase).booleanValue());
            } catch (Exception e) { e.printStackTrace(); }
        }

        String spellChkIgnoreNumbers = (String)settings.get("spellChecker.ignoreNumbers");
        if (spellChkIgnoreNumbers != null) {
            try {
                spellChkOptions.setIgnoreNumbers(Boolean.valueOf(spellChkIgnoreNumbers).booleanValue());
            } catch (Exception e) { e.printStackTrace(); }
        }

        String spellChkIgnoreUppercase = (String)settings.get("spellChecker.ignoreUppercase");
        if (spellChkIgnoreUppercase != null) {
            try {
                spellChkOptions.setIgnoreUppercase(Boolean.valueOf(spellChkIgnoreUppercase).booleanValue());
            } catch (Exception e) { e.printStackTrace(); }
        }

        String spellChkOnSave = (String)settings.get("spellChecker.checkOnSave");
        if (spellChkOnSave != null) {
            try {
                spellChkOptions.setCheckOnSave(Boolean.valueOf(spellChkOnSave).booleanValue());
            } catch (Exception e) { e.printStackTrace(); }
        }

        return spellChkOptions;
    }
        
    /**
     * Writes all four options as "true" or "false" strings, the form getSpellingOptions parses
     * back.
     */
    protected void setSpellingOptions(SpellingOptions soptions){
        CMapSettings settings = CMapSettings.getCMapSettings();

        settings.put("spellChecker.ignoreCase",Boolean.toString(soptions.getIgnoreCase()));
        settings.put("spellChecker.ignoreNumbers", Boolean.toString(soptions.getIgnoreNumbers()));
        settings.put("spellChecker.ignoreUppercase",Boolean.toString(soptions.getIgnoreUppercase()));
        settings.put("spellChecker.checkOnSave",Boolean.toString(soptions.getCheckOnSave()));

        // Updating the flag here makes the save hook follow the new choice at once, without
        // waiting for a restart.
        _bCheckOnSave = soptions.getCheckOnSave();
    }

    private void log(String str) {
        System.out.println("[SpellCheckerMod] " + str);
    }
        
/*****************************************************
***************** PRIVATE MEMBERS *******************
******************************************************/
        
protected Core  _core = null;
protected I18N  _i18n;
/**
 * Read by handleCMapSaveMapPreEvt on every save; false until initCompleted or setSpellingOptions
 * enables it.
 */
protected  boolean  _bCheckOnSave = false;

}
