package nlk;

import core.base.Core;

import java.io.File;
import java.io.IOException;

import nlk.bigNodes.BigNodesMod;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapExportMod;
import nlk.cmap.CMapImageExporter;
import nlk.cmap.CMapPrintingMod;
import nlk.cmap.CMapViewerMod;
import nlk.cmap.CMapWnd;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.linkvalidator.LinkValidatorMod;
import nlk.linkvalidator.LinkValidatorWnd;
import nlk.profile.ProfileMod;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.spellChecker.SpellCheckerMod;
import nlk.util.CMapSettings;
import nlk.xml.CXLMod;

/**
 * Starts the program: java nlk.Main [working directory, default ~/.nlk]. Closing the last window
 * (or File/Exit) ends it through Core.exit, which saves the settings.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		// The first argument, if there is one, is the working directory.
		start(args.length > 0 ? args[0] : System.getProperty("user.home") + File.separator + ".nlk");
	}

	/**
	 * Makes the settings of the working directory and the Core, registers the window types, adds
	 * the modules, runs their life cycle and opens one folder browser.
	 *
	 * @return the Core
	 */
	public static Core start(String workingDirectory) throws Exception {
		CMapSettings settings = new CMapSettings(workingDirectory);
		Core core = new Core(settings);
		// Runs on exit; a failed save is printed and the exit goes on.
		core.setExitHook(() -> {
			try {
				settings.save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});

		// window types
		core.registerWndType("FolderBrowserWnd", FolderBrowserWnd.class);
		core.registerWndType("CMapWnd", CMapWnd.class);
		core.registerWndType("LinkValidatorWnd", LinkValidatorWnd.class);

		// modules, in load order: the program's own, then the first commit's
		core.addModule(new LocalResourceManagerMod());
		core.addModule(new CMapViewerMod());
		core.addModule(new CMapEditMod());
		core.addModule(new AutolayoutMod());
		core.addModule(new CMapImageExporter());
		core.addModule(new ProfileMod());
		core.addModule(new CXLMod());
		core.addModule(new CMapExportMod());
		core.addModule(new CMapPrintingMod());
		core.addModule(new LinkValidatorMod());
		core.addModule(new SpellCheckerMod());
		core.addModule(new BigNodesMod());

		// Runs the life cycle of the modules added above.
		core.initModules();
		core.createWnd("FolderBrowserWnd", true);
		return core;
	}
}
