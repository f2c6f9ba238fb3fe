package nlk.linkvalidator;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import nlk.base.ResourceInfo;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.util.FolderFetcher;

/**
 * Fixing by hand: lists the links a run left broken (map, link, target); choosing one and a new
 * target, a map of My Maps/ or a URL typed in, points the link there and saves its map.
 */
public class LinkValidatorWnd extends CoreWnd {
	protected Module _module;

	protected I18N _i18n = new I18N("nlk.linkvalidator.encodings.LinkValidatorWnd");

	protected DefaultListModel<ResourceLinkBuilder> _links = new DefaultListModel<ResourceLinkBuilder>();

	protected JList<ResourceLinkBuilder> _list = new JList<ResourceLinkBuilder>(_links);

	/** The maps of My Maps/, by path, in the order of _mapNames. */
	protected Vector<ResourceInfo> _maps = new Vector<ResourceInfo>();

	protected JComboBox<String> _mapNames = new JComboBox<String>();

	protected JTextField _url = new JTextField(30);

	public LinkValidatorWnd(Core core) throws Exception {
		super(core);
		setTitle(_i18n.getString("title"));
		_module = core.getModule(LinkValidatorMod.class.getName());
		LocalResourceManagerMod rm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		// The map list is built once, here; maps added later are not offered in this window.
		addMaps(new FolderFetcher(core, rm), rm.getResourceInfo(rm.getRootFolder()), "");
		JButton toMap = new JButton(_i18n.getString("linkToMap")), toUrl = new JButton(_i18n.getString("linkToUrl"));
		toMap.addActionListener(e -> fix(_maps.get(_mapNames.getSelectedIndex())));
		toUrl.addActionListener(e -> fix(_url.getText().trim()));
		JPanel targets = new JPanel();
		targets.add(_mapNames);
		targets.add(toMap);
		targets.add(_url);
		targets.add(toUrl);
		add(new JLabel(_i18n.getString("help")), BorderLayout.NORTH);
		add(new JScrollPane(_list));
		add(targets, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Lists every non-folder entry under folder, depth first. Each name is prefixed with its
	 * folder path: map M in folder B in folder A is listed as "A/B/M".
	 */
	protected void addMaps(FolderFetcher fetcher, ResourceInfo folder, String path) throws Exception {
		for (ResourceInfo ri : fetcher.getFolderTOC(folder.getCachedServerId(), folder.getResourceId(), "guest", "guest", null))
			if (ri.getResourceMIMETypeRef().equals(LocalResourceManagerMod.FOLDER_MIME_TYPE))
				addMaps(fetcher, ri, path + ri.getResourceName() + "/");
			else {
				// Added at the same index as its name, so the two can be looked up together.
				_maps.add(ri);
				_mapNames.addItem(path + ri.getResourceName());
			}
	}

	/** @param links the links left broken */
	public void setLinks(Vector<ResourceLinkBuilder> links) {
		// Replaces, rather than adds to, the links shown.
		_links.clear();
		_links.addAll(links);
	}

	/** Points the selected link at target (a ResourceInfo or a URL) and saves its map. */
	protected void fix(Object target) {
		ResourceLinkBuilder b = _list.getSelectedValue();
		// Does nothing while no link is selected.
		if (b == null)
			return;
		if (target instanceof ResourceInfo)
			b.relink((ResourceInfo) target);
		else
			b.relink((String) target);
		// The link has already been changed in memory. On a failed save it stays listed, so fixing
		// it again saves the map again.
		Exception x = MapSaver.save(_core, _module, b.getMap());
		if (x == null)
			_links.removeElement(b);
		else
			CoreOptionPane.showMessage(this, getTitle(), _i18n.getString("saveError", new Object[] { x.getMessage() }), CoreOptionPane.ERROR_MESSAGE);
	}
}
