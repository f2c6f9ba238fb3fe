package nlk.resourceManager;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuParams;
import core.base.Module;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapSettings;
import nlk.util.ServerList;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;

import org.xml.sax.SAXException;

/**
 * The local place: folder "My Maps" of the working directory (created when missing), whose
 * sub-folders are folders and whose .cxl files are maps. Ids are stable: a folder's or map's id
 * is a name-based UUID of its path relative to the working directory. Answers
 * GetResourceReaderEvt, GetResourceInfoEvt, GetLocalInfoEvt, GetPlaceInfoEvt and SaveResourceEvt
 * with their replies, posted back through Core; an error goes in the reply's exception field.
 */
public class LocalResourceManagerMod implements Module {
	/**
	 * This name is also the first segment hashed into every id, so renaming it changes every id of
	 * the place.
	 */
	public static final String MY_MAPS = "My Maps";

	/**
	 * The extension is matched case-insensitively in isPlaceFile. getResourceInfo strips it by
	 * length, so "A.CXL" gives the name "A".
	 */
	public static final String CXL_EXTENSION = ".cxl";

	public static final MIMEType CMAP_MIME_TYPE = new MIMEType("x-cmap", "x-storable");

	/**
	 * Its major type x-nlk-project is what makes LinksFixer.find descend into a folder.
	 */
	public static final MIMEType FOLDER_MIME_TYPE = new MIMEType("x-nlk-project", "x-folder");

	private static final String MODULE_NAME = "Local Resource Manager";

	protected Core _core;

	protected File _root;

	/** The place of this run, for code that has no module at hand. */
	protected static LocalResourceManagerMod _localPlace;

	private I18N _i18N = new I18N("nlk.resourceManager.encodings.LocalResourceManagerMod");

	public void initialize(Core core) throws Exception {
		_core = core;
		_localPlace = this;
		_root = new File(((CMapSettings) core.getAppSettings()).getWorkingDirectory(), MY_MAPS);
		// An existing folder is kept. If it cannot be created, initialization fails.
		if (!_root.isDirectory() && !_root.mkdirs())
			throw new IOException("Cannot create " + _root);
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {
	}

	public void addMenus() throws Exception {
		_core.addWndMenu(this, "FolderBrowserWnd", "File", new MenuParams(_i18N.getString("fileMenu"), 1000, KeyEvent.VK_F));
	}

	public void addEvtHandlers() throws Exception {
		// Handlers are named by strings, which must match the hndl methods below.
		_core.registerForModuleEvt(this, new GetResourceReaderEvt(), this, "hndlGetResourceReader", 17);
		_core.registerForModuleEvt(this, new GetResourceInfoEvt(), this, "hndlGetResourceInfo", 17);
		_core.registerForModuleEvt(this, new GetLocalInfoEvt(), this, "hndlGetLocalInfo", 17);
		_core.registerForModuleEvt(this, new GetPlaceInfoEvt(), this, "hndlGetPlaceInfo", 17);
		_core.registerForModuleEvt(this, new SaveResourceEvt(), this, "hndlSaveResource", 17);
	}

	public void initCompleted() {
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup() {
	}

	public String getName() {
		return MODULE_NAME;
	}

	public String getVersion() {
		return "1.0";
	}

	public String getDescription() {
		return "Keeps the maps of the local place My Maps.";
	}

	public String getAuthorAddress() {
		return "";
	}

	// ---------------------------------------------------------------- handlers

	public void hndlGetResourceReader(GetResourceReaderEvt evt) throws Exception {
		GetResourceReaderRepEvt rep = new GetResourceReaderRepEvt();
		try {
			// getFile throws for another server or an unknown id; the error travels in the reply.
			File f = getFile(evt._serverId, evt._resourceId);
			if (f.isDirectory())
				throw new ResioXcp("A folder can not be read: " + f);
			rep._resourceReader = new LocalResourceReader(f);
		} catch (Exception e) {
			rep._exception = e;
		}
		// A reply is posted whether or not the request failed, so the waiting side always gets an
		// answer.
		_core.postModuleEvt(rep);
	}

	public void hndlGetResourceInfo(GetResourceInfoEvt evt) throws Exception {
		GetResourceInfoRepEvt rep = new GetResourceInfoRepEvt();
		try {
			rep._resourceInfo = getResourceInfo(getFile(evt._serverId, evt._resourceId));
		} catch (Exception e) {
			rep._exception = e;
		}
		_core.postModuleEvt(rep);
	}

	public void hndlGetLocalInfo(GetLocalInfoEvt evt) throws Exception {
		GetLocalInfoRepEvt rep = new GetLocalInfoRepEvt();
		rep._resourceInfo = getResourceInfo(_root);
		_core.postModuleEvt(rep);
	}

	public void hndlGetPlaceInfo(GetPlaceInfoEvt evt) throws Exception {
		GetPlaceInfoRepEvt rep = new GetPlaceInfoRepEvt();
		try {
			// A missing server info counts as the local server.
			checkServer(evt._serverInfo == null ? null : evt._serverInfo.getServerId());
			rep._placeInfo = new PlaceInfo(ServerList.getServerList().getLocalServerInfo(), getResourceInfo(_root));
		} catch (Exception e) {
			// This reply's error field is _xcp, not _exception.
			rep._xcp = e;
		}
		_core.postModuleEvt(rep);
	}

	/**
	 * Writes the map as CXL over the file of its resource id, or else to "name.cxl" in its folder
	 * (replacing a file of that name); its ResourceInfo then gets the ids of the file. The folder
	 * browsers show the place anew.
	 */
	public void hndlSaveResource(SaveResourceEvt evt) throws Exception {
		SaveResourceRepEvt rep = new SaveResourceRepEvt();
		try {
			ResourceInfo ri = evt._conceptMap.getResourceInfoRef();
			checkServer(ri.getCachedServerId());
			// An id naming no file, such as a new map or one from elsewhere, or an id naming a
			// folder, falls back to a file name in the map's folder.
			File f = ri.getResourceId() == null ? null : findFile(ri.getResourceId());
			if (f == null || f.isDirectory()) {
				// A map with no folder id is saved in My Maps itself.
				File folder = ri.getCachedProjectId() == null ? _root : getFile(null, ri.getCachedProjectId());
				if (!folder.isDirectory())
					throw new ItemNotFoundXcp("Not a folder: " + folder);
				// The file name is the resource name plus .cxl. An existing file of that name is
				// overwritten.
				f = new File(folder, ri.getResourceName() + CXL_EXTENSION);
			}
			CXLExporter.writeEncodedMap(evt._conceptMap, f.getPath(), false, false);
			// The ids are read back from the written file. Because ids come from paths, a map
			// saved under a new name gets a new id.
			ResourceInfo fileInfo = getResourceInfo(f);
			ri.setNewResourceId(fileInfo.getResourceId());
			ri.cacheServerId(fileInfo.getCachedServerId());
			ri.cacheProjectId(fileInfo.getCachedProjectId());
			rep._resourceInfo = ri;
			// Each folder browser is refreshed later on the Swing thread. A refresh error is only
			// printed and never reaches the reply.
			for (Enumeration<CoreWnd> e = _core.getAllWndInstances("FolderBrowserWnd"); e.hasMoreElements();) {
				FolderBrowserWnd fb = (FolderBrowserWnd) e.nextElement();
				SwingUtilities.invokeLater(() -> {
					try {
						fb.refresh();
					} catch (Exception x) {
						x.printStackTrace();
					}
				});
			}
		} catch (Exception e) {
			rep._exception = e;
		}
		_core.postModuleEvt(rep);
	}

	// ---------------------------------------------------------------- the local place

	public static LocalResourceManagerMod getLocalPlace() {
		return _localPlace;
	}

	/** @return folder "My Maps" */
	public File getRootFolder() {
		return _root;
	}

	/** @return the id of a folder or map of the place, from its path relative to the working directory */
	public ObjectId getId(File f) {
		// Separators become '/', so the same relative path gives the same id on every OS. For
		// example, folder My Maps/Bio hashes "My Maps/Bio/" and map Bio/cell.cxl hashes "My
		// Maps/Bio/cell.cxl". The root itself hashes "My Maps/".
		String rel = _root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		String path = MY_MAPS + "/" + rel + (f.isDirectory() && rel.length() > 0 ? "/" : "");
		// nameUUIDFromBytes gives a type 3 (MD5) UUID, so the id depends only on the path string.
		// Moving or renaming a file changes its id.
		return new ObjectId(UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString());
	}

	/** @return the info of a folder or map of the place, with its id, its server's and its folder's */
	public ResourceInfo getResourceInfo(File f) {
		ResourceInfo ri;
		// A map's name is its file name minus its last four characters.
		if (f.isDirectory())
			ri = new ResourceInfo(f.getName(), "", "", "", FOLDER_MIME_TYPE);
		else
			ri = new ResourceInfo(f.getName().substring(0, f.getName().length() - CXL_EXTENSION.length()), "", "", "",
					CMAP_MIME_TYPE);
		ri.setNewResourceId(getId(f));
		ri.cacheServerId(ServerList.getServerList().getLocalServerId());
		// The root has no folder id; every other item takes its parent's id.
		ri.cacheProjectId(f.equals(_root) ? null : getId(f.getParentFile()));
		return ri;
	}

	/** @return the folder or map of the place with the id, null when there is none */
	public File findFile(ObjectId id) throws IOException {
		// Each lookup walks the whole tree, the root included, so its cost grows with the place.
		// The stream is closed by the try.
		try (Stream<Path> paths = Files.walk(_root.toPath())) {
			Optional<Path> found = paths.filter(p -> isPlaceFile(p.toFile()) && getId(p.toFile()).equals(id)).findFirst();
			return found.isPresent() ? found.get().toFile() : null;
		}
	}

	/** @return the infos of the sub-folders, then of the maps, of the folder, each by name */
	public Vector<ResourceInfo> getFolderTOC(ObjectId serverId, ObjectId folderId) throws ItemNotFoundXcp, IOException {
		File folder = getFile(serverId, folderId);
		if (!folder.isDirectory())
			throw new ItemNotFoundXcp("Not a folder: " + folder);
		// Only sub-folders and .cxl files are listed.
		File[] files = folder.listFiles(f -> isPlaceFile(f));
		// false sorts before true, so folders come first, then names compare case-insensitively.
		// For example, "b", "A.cxl", "a" become "a", "b", "A.cxl".
		Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase()));
		Vector<ResourceInfo> toc = new Vector<ResourceInfo>();
		for (File f : files)
			toc.add(getResourceInfo(f));
		return toc;
	}

	protected boolean isPlaceFile(File f) {
		return f.isDirectory() || (f.isFile() && f.getName().toLowerCase().endsWith(CXL_EXTENSION));
	}

	/** @return the folder or map with the id on the server (null: the local one) */
	protected File getFile(ObjectId serverId, ObjectId id) throws ItemNotFoundXcp, IOException {
		// The server is checked before the tree walk.
		checkServer(serverId);
		File f = findFile(id);
		if (f == null)
			throw new ItemNotFoundXcp("No folder or map with id " + id + " in " + _root);
		return f;
	}

	protected void checkServer(ObjectId serverId) throws ItemNotFoundXcp {
		// A null server id means the local server.
		if (serverId != null && !serverId.equals(ServerList.getServerList().getLocalServerId()))
			throw new ItemNotFoundXcp("Unknown server " + serverId);
	}

	/** Reads a map of the place with CXLImporter; the map's info gets the ids of its file. */
	protected class LocalResourceReader implements ResourceReader {
		protected File _file;

		protected LocalResourceReader(File file) {
			_file = file;
		}

		public Resource readResource() throws ResioXcp, IOException {
			ConceptMap cm;
			try (InputStream in = new FileInputStream(_file)) {
				cm = CXLImporter.getDecodedMapWithXcp(in);
			} catch (SAXException e) {
				throw new ResioXcp("Not a CXL map: " + _file + ": " + e.getMessage(), e);
			}
			// A null from CXLImporter means the file held no map.
			if (cm == null)
				throw new ResioXcp("No map in " + _file);
			ResourceInfo fileInfo = getResourceInfo(_file);
			ResourceInfo ri = cm.getResourceInfoRef();
			// A map that already has info keeps its name and fields. Its ids are replaced by the
			// file's, so a later save goes back to this file.
			if (ri == null)
				cm.setResourceInfoRef(ri = fileInfo);
			ri.setNewResourceId(fileInfo.getResourceId());
			ri.cacheServerId(fileInfo.getCachedServerId());
			ri.cacheProjectId(fileInfo.getCachedProjectId());
			return cm;
		}
	}
}
