/*
 * Adds big-node (nested grouping) commands to the concept map window. addMenus builds a
 * Tools/BigNode menu and BigNode submenus in three popup types, and initCompleted adds
 * Format/Group, Ungroup and GroupType items when the alternative.grouping.allowed setting is true.
 * initialize has to run before the other methods, because they all use the Core it stores.
 * hndlSelectionChange recomputes this module's enable votes and the Expand check state on the
 * window from the current selection, and hndlPopupOpening copies those window values onto a popup
 * as it opens. The menu, click and drag-drop handlers mostly act by building CMap events (add to,
 * remove from, expand or shrink a big node, center the viewport, deselect) and posting them
 * through the Core.
 */
package nlk.bigNodes;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuCheckBoxParams;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.event.PopupOpeningEvt;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDraggingEntityEvt;
import nlk.event.cmap.CMapDraggingVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapMouseClickedEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.SimpleCMapModuleEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapSettings;

/**
 * Implements the Core's Module lifecycle. The fields at the end hold the Core, the localized
 * string source and the two grouping settings that initCompleted reads.
 */
public class BigNodesMod implements Module {

  //----------------------------------------------------------------------------
  public BigNodesMod() {
    // Every menu text, order, mnemonic and shortcut below is looked up in this bundle. Order
    // strings go through Integer.parseInt, so a non-numeric order value throws and stops whichever
    // method is building menus.
    _i18N = new I18N("nlk.bigNodes.encodings.BigNodesMod");
  }

  //----------------------------------------------------------------------------
  public void initialize(Core core) throws Exception {

    // The check is done here because every later method dereferences _core without testing it.
    if (core == null)
      throw new NullPointerException("core");

    _core = core;

  }

  //----------------------------------------------------------------------------
  @Override
  public String getName() {

    return _i18N.getString("BigNodes_Module_Name");

  }

  //----------------------------------------------------------------------------
  public String getVersion() {

    String versionString = "$Revision: 1.22 $";

    // Strips the 11-character prefix "$Revision: " and the trailing " $" from the keyword string,
    // leaving "1.22".
    return versionString.substring(11, versionString.length() - 2);

  }

  //----------------------------------------------------------------------------
  public String getDescription() {

    return _i18N.getString("BigNodes_Module_Description");

  }

  //----------------------------------------------------------------------------
  public void registerDSTypes() throws Exception {
  }

  //----------------------------------------------------------------------------
  public void registerPopupTypes() throws Exception {
  }

  //----------------------------------------------------------------------------
  public void addMenus() throws Exception {

    // Each menu is described by its localized text, a numeric order and a mnemonic key code. The
    // submenu is added before the items whose paths extend "Tools/BigNode".
    MenuParams bigNodeMenu = new MenuParams(_i18N.getString("Tools_BigNode_Menu_Text"),
      Integer.parseInt(_i18N.getString("Tools_BigNode_Menu_Order")),
      SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Menu_Mnemonic")));

    _core.addWndMenu(this, "CMapWnd", "Tools/BigNode", bigNodeMenu);

    MenuItemParams createBigNodeItem = new MenuItemParams(_i18N.getString("Tools_BigNode_Create_MenuItem_Text"),
      Integer.parseInt(_i18N.getString("Tools_BigNode_Create_MenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Create_MenuItem_Mnemonic")),
      SysUtils.getKeyStroke(_i18N.getString("Tools_BigNode_Create_MenuItem_ShortCutKey")));

    _core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Create", createBigNodeItem);

    // Expand is a check box that starts unchecked. hndlSelectionChange later sets its state from
    // the selection, and hndlMenuItem reads it back to decide whether to expand or shrink.
    MenuCheckBoxParams expandBigNodeItem = new MenuCheckBoxParams(_i18N.getString("Tools_BigNode_Expand_MenuItem_Text"),
      Integer.parseInt(_i18N.getString("Tools_BigNode_Expand_MenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Expand_MenuItem_Mnemonic")), false);

    _core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Expand", expandBigNodeItem);

    MenuItemParams detachBigNodeItem = new MenuItemParams(_i18N.getString("Tools_BigNode_Detach_MenuItem_Text"),
      Integer.parseInt(_i18N.getString("Tools_BigNode_Detach_MenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Detach_MenuItem_Mnemonic")));

    _core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Detach", detachBigNodeItem);

    MenuItemParams removeBigNodeItem = new MenuItemParams(_i18N.getString("Tools_BigNode_Remove_MenuItem_Text"),
      Integer.parseInt(_i18N.getString("Tools_BigNode_Remove_MenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Tools_BigNode_Remove_MenuItem_Mnemonic")));

    _core.addWndMenuItem(this, "CMapWnd", "Tools/BigNode/Remove", removeBigNodeItem);

    MenuParams bigNodePopupMenu = new MenuParams(_i18N.getString("Concept_BigNode_PopupMenu_Text"),
      Integer.parseInt(_i18N.getString("Concept_BigNode_PopupMenu_Order")),
      SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_PopupMenu_Mnemonic")));

    // The concept popup and the linking phrase popup get Expand, Detach and Remove but no Create
    // item. In this file, Create appears only in the Tools menu and in the multiple entities
    // popup.
    _core.addPopupMenu(this, CONCEPT_POPUP, "BigNode", bigNodePopupMenu);

    MenuCheckBoxParams expandBigNodePopupMenuItem = new MenuCheckBoxParams(_i18N.getString("Concept_BigNode_Expand_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Concept_BigNode_Expand_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_Expand_PopupMenuItem_Mnemonic")), false);

    _core.addPopupMenuItem(this, CONCEPT_POPUP, "BigNode/Expand", expandBigNodePopupMenuItem);

    MenuItemParams detachBigNodePopupMenuItem = new MenuItemParams(_i18N.getString("Concept_BigNode_Detach_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Concept_BigNode_Detach_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_Detach_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, CONCEPT_POPUP, "BigNode/Detach", detachBigNodePopupMenuItem);

    MenuItemParams removeBigNodePopupMenuItem = new MenuItemParams(_i18N.getString("Concept_BigNode_Remove_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Concept_BigNode_Remove_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Concept_BigNode_Remove_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, CONCEPT_POPUP, "BigNode/Remove", removeBigNodePopupMenuItem);

    // The local variables from the concept popup are reused, but each item gets a new params
    // object built from its own localized keys.
    bigNodePopupMenu = new MenuParams(_i18N.getString("LinkingPhrase_BigNode_PopupMenu_Text"),
      Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_PopupMenu_Order")),
      SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_PopupMenu_Mnemonic")));

    _core.addPopupMenu(this, LINKINGPHRASE_POPUP, "BigNode", bigNodePopupMenu);

    expandBigNodePopupMenuItem = new MenuCheckBoxParams(_i18N.getString("LinkingPhrase_BigNode_Expand_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_Expand_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_Expand_PopupMenuItem_Mnemonic")), false);

    _core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "BigNode/Expand", expandBigNodePopupMenuItem);

    detachBigNodePopupMenuItem = new MenuItemParams(_i18N.getString("LinkingPhrase_BigNode_Detach_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_Detach_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_Detach_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "BigNode/Detach", detachBigNodePopupMenuItem);

    removeBigNodePopupMenuItem = new MenuItemParams(_i18N.getString("LinkingPhrase_BigNode_Remove_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("LinkingPhrase_BigNode_Remove_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("LinkingPhrase_BigNode_Remove_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, LINKINGPHRASE_POPUP, "BigNode/Remove", removeBigNodePopupMenuItem);

    // The multiple entities popup is the only popup that also offers Create. hndlPopupOpening
    // checks for this container type before it copies the Create vote.
    bigNodePopupMenu = new MenuParams(_i18N.getString("Multiple_BigNode_PopupMenu_Text"),
      Integer.parseInt(_i18N.getString("Multiple_BigNode_PopupMenu_Order")),
      SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_PopupMenu_Mnemonic")));

    _core.addPopupMenu(this, MULTIPLE_ENTITIES_POPUP, "BigNode", bigNodePopupMenu);

    MenuItemParams createBigNodePopupItem = new MenuItemParams(_i18N.getString("Multiple_BigNode_Create_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Multiple_BigNode_Create_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Create_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Create", createBigNodePopupItem);

    expandBigNodePopupMenuItem = new MenuCheckBoxParams(_i18N.getString("Multiple_BigNode_Expand_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Multiple_BigNode_Expand_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Expand_PopupMenuItem_Mnemonic")), false);

    _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Expand", expandBigNodePopupMenuItem);

    detachBigNodePopupMenuItem = new MenuItemParams(_i18N.getString("Multiple_BigNode_Detach_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Multiple_BigNode_Detach_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Detach_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Detach", detachBigNodePopupMenuItem);

    removeBigNodePopupMenuItem = new MenuItemParams(_i18N.getString("Multiple_BigNode_Remove_PopupMenuItem_Text"),
      Integer.parseInt(_i18N.getString("Multiple_BigNode_Remove_PopupMenuItem_Order")),
      SysUtils.getKeyCode(_i18N.getString("Multiple_BigNode_Remove_PopupMenuItem_Mnemonic")));

    _core.addPopupMenuItem(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Remove", removeBigNodePopupMenuItem);

  }

  //----------------------------------------------------------------------------
  public void addEvtHandlers() throws Exception {

    // The same priority is used for every registration in this method and in initCompleted.
    int priority = 17;

    // Handlers are named by string, so these strings have to match the public method names below.
    // A location-modified event reaching hndlSelectionChange is filtered out there.
    _core.registerForModuleEvt(this, new CMapChangedEvt(), this, "hndlSelectionChange", priority);
    _core.registerForModuleEvt(this, new CMapMouseClickedEvt(), this, "hndlMouseClick", priority);
    _core.registerForModuleEvt(this, new SimpleCMapModuleEvt(), this, "hndlSimpleCMapEvt", priority);
    _core.registerForModuleEvt(this, new CMapDraggingEntityEvt(), this, "hndlEntityDragged", priority);
    _core.registerForModuleEvt(this, new CMapDroppedEntityEvt(), this, "hndlEntityDropped", priority);

    // Every menu choice, whether from the window or from a popup, is routed to hndlMenuItem. That
    // method tells the choices apart by the suffix of evt.menuSpec.
    _core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/BigNode/Create", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);

    // Registers this module as a voter on enabling each Tools item. hndlSelectionChange casts the
    // actual votes whenever the selection changes.
    _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Tools/BigNode/Create", false);
    _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Tools/BigNode/Expand", false);
    _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Tools/BigNode/Detach", false);
    _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Tools/BigNode/Remove", false);

    // When a popup opens, hndlPopupOpening copies the window's current votes and Expand state onto
    // it, so the popup reflects the last selection change.
    _core.registerForPopupEvt(this, CONCEPT_POPUP, new PopupOpeningEvt(), this, "hndlPopupOpening", priority);

    _core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP, "BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP, "BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP, "BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);

    _core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP, "BigNode/Expand", false);
    _core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP, "BigNode/Detach", false);
    _core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP, "BigNode/Remove", false);

    _core.registerForPopupEvt(this, LINKINGPHRASE_POPUP, new PopupOpeningEvt(), this, "hndlPopupOpening", priority);

    _core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP, "BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP, "BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, LINKINGPHRASE_POPUP, "BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);

    _core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP, "BigNode/Expand", false);
    _core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP, "BigNode/Detach", false);
    _core.registerForPopupMenuItemEnableVoting(this, LINKINGPHRASE_POPUP, "BigNode/Remove", false);

    _core.registerForPopupEvt(this, MULTIPLE_ENTITIES_POPUP, new PopupOpeningEvt(), this, "hndlPopupOpening", priority);

    _core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Create", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Expand", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Detach", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
    _core.registerForPopupMenuItemEvt(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Remove", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);

    _core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Create", false);
    _core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Expand", false);
    _core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Detach", false);
    _core.registerForPopupMenuItemEnableVoting(this, MULTIPLE_ENTITIES_POPUP, "BigNode/Remove", false);

  }

  //----------------------------------------------------------------------------
  public void addDSInstances() throws Exception {
  }

  //----------------------------------------------------------------------------
  public void getFromCore() throws Exception {
  }

  //----------------------------------------------------------------------------
  public void initCompleted() {
    // This runs after setup, so the application settings can be read here. Without settings, both
    // grouping fields keep their defaults: not allowed, and stack (1).
    CMapSettings appSettings = (CMapSettings) _core.getAppSettings();

    if (appSettings != null) {

      // see if alternate grouping is enabled
      Object settingValue = null;

      // The flag is reset first, so any value other than a case-insensitive "true" leaves
      // alternative grouping off.
      _bAlternativeGroupingAllowed = false;

      // The cast assumes the setting is stored as a String. A value of another type would throw
      // ClassCastException here.
      if ((settingValue = appSettings.get("alternative.grouping.allowed")) != null &&
        ((String) settingValue).equalsIgnoreCase("true")) {
        _bAlternativeGroupingAllowed = true;
      }

      // and also whether alternate grouping should instead default to tree grouping (2)
      if ((settingValue = appSettings.get("alternative.grouping.type.default")) != null &&
        (((String) settingValue).equalsIgnoreCase("tree") ||
        ((String) settingValue).equalsIgnoreCase("triangle"))) {
        // Both "tree" and "triangle" (in any case) select type 2. Any other value keeps the stack
        // default of 1. The value is read even when grouping is off, but it only matters inside
        // the block below.
        _iDefaultGroupingType = 2;
      }

    }

    // The Format items exist only when this flag is true. hndlSelectionChange checks the same flag
    // before it votes on Format/Group and Format/Ungroup.
    if (_bAlternativeGroupingAllowed) {
      int priority = 17;

      MenuSeparatorParams bigNodeSeparatorMenu = new MenuSeparatorParams(
        Integer.parseInt(_i18N.getString("Format_Group_Separator_Order")));

      // Each add is wrapped on its own, so a failure is printed and the following items are still
      // added.
      try {
        _core.addWndMenuItem(this, "CMapWnd", "Format/---", bigNodeSeparatorMenu);
      } catch (Exception e) {
        e.printStackTrace();
      }

      MenuItemParams groupItem = new MenuItemParams(_i18N.getString("Format_Group_MenuItem_Text"),
        Integer.parseInt(_i18N.getString("Format_Group_MenuItem_Order")),
        SysUtils.getKeyCode(_i18N.getString("Format_Group_MenuItem_Mnemonic")),
        SysUtils.getKeyStroke(_i18N.getString("Format_Group_MenuItem_ShortCutKey")));

      try {
        _core.addWndMenuItem(this, "CMapWnd", "Format/Group", groupItem);
      } catch (Exception e) {
        e.printStackTrace();
      }

      MenuItemParams ungroupItem = new MenuItemParams(_i18N.getString("Format_Ungroup_MenuItem_Text"),
        Integer.parseInt(_i18N.getString("Format_Ungroup_MenuItem_Order")),
        SysUtils.getKeyCode(_i18N.getString("Format_Ungroup_MenuItem_Mnemonic")),
        SysUtils.getKeyStroke(_i18N.getString("Format_Ungroup_MenuItem_ShortCutKey")));

      try {
        _core.addWndMenuItem(this, "CMapWnd", "Format/Ungroup", ungroupItem);
      } catch (Exception e) {
        e.printStackTrace();
      }

      MenuParams groupTypeMenu = new MenuParams(_i18N.getString("Format_GroupType_Menu_Text"),
        Integer.parseInt(_i18N.getString("Format_GroupType_Menu_Order")),
        SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Menu_Mnemonic")));

      try {
        _core.addWndMenu(this, "CMapWnd", "Format/GroupType", groupTypeMenu);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Both check boxes take their initial state from _iDefaultGroupingType. Because that value
      // is only ever 1 or 2, exactly one of Stack and Tree starts checked.
      MenuCheckBoxParams groupTypeStackItem = new MenuCheckBoxParams(_i18N.getString("Format_GroupType_Stack_MenuItem_Text"),
        Integer.parseInt(_i18N.getString("Format_GroupType_Stack_MenuItem_Order")),
        SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Stack_MenuItem_Mnemonic")),
        _iDefaultGroupingType == 1);

      try {
        _core.addWndMenuItem(this, "CMapWnd", "Format/GroupType/Stack", groupTypeStackItem);
      } catch (Exception e) {
        e.printStackTrace();
      }

      MenuCheckBoxParams groupTypeTreeItem = new MenuCheckBoxParams(_i18N.getString("Format_GroupType_Tree_MenuItem_Text"),
        Integer.parseInt(_i18N.getString("Format_GroupType_Tree_MenuItem_Order")),
        SysUtils.getKeyCode(_i18N.getString("Format_GroupType_Tree_MenuItem_Mnemonic")),
        _iDefaultGroupingType == 2);

      try {
        _core.addWndMenuItem(this, "CMapWnd", "Format/GroupType/Tree", groupTypeTreeItem);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // These registrations share one try block, so the first failure skips all the registrations
      // after it.
      try {
        _core.registerForWndMenuItemEvt(this, "CMapWnd", "Format/Group", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", "Format/Ungroup", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", "Format/GroupType/Stack", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", "Format/GroupType/Tree", new MenuItemChosenEvt(), this, "hndlMenuItem", priority);

        // Group, Stack and Tree start with an enabling vote. Ungroup starts disabled until a
        // selected node with a parent big node is found.
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Format/Group", true);
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Format/Ungroup", false);
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Format/GroupType/Stack", true);
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd", "Format/GroupType/Tree", true);

      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  //----------------------------------------------------------------------------
  public boolean okToTerminate() {

    // This module never blocks termination.
    return true;

  }

  //----------------------------------------------------------------------------
  public void preliminaryCleanup() throws Exception {
  }

  //----------------------------------------------------------------------------
  public void finalCleanup() {
  }

  //----------------------------------------------------------------------------
  public String getAuthorAddress() {
    return "module.author@mail.example";
  }

  //----------------------------------------------------------------------------
  public void hndlSelectionChange(CMapEvt evt) {

    // Changes that only move entities are ignored, and the existing votes stay as they are.
    if (evt instanceof CMapEntityLocationModifiedEvt) {
      return;
    }

    if (evt._cmapComp == null) {
      return;
    }

    CoreWnd cw = evt._cmapComp.getContainingCoreWnd();

    if (cw == null) {
      return;
    }

    // One pass over the selection counts the GraphicalNodes and records four flags. Selected
    // entities that are not GraphicalNode are ignored.
    Enumeration selectedEntities = evt._cmapComp.getSelectedGraphicalEntitys();
    int nrSelectedNodes = 0;
    boolean bFoundSelectedBigNode = false;
    boolean bFoundSelectedBigNodeNotExpanded = false;
    boolean bFoundSelectedBigNodeWithParent = false;
    // if no selected node is unlocked, disable all big node commands
    Boolean unlockedNodeFound = Boolean.FALSE;

    while (selectedEntities.hasMoreElements()) {

      Object ge = selectedEntities.nextElement();

      if (ge instanceof GraphicalNode) {

        nrSelectedNodes++;
        // The node's model object carries the big-node, parent and lock information. The graphical
        // node carries the expanded state.
        Node node = (Node) ((GraphicalEntity) ge).getEntityRef();

        if (node.isBigNode()) {
          bFoundSelectedBigNode = true;

          if (!((GraphicalNode) ge).isExpanded()) {
            bFoundSelectedBigNodeNotExpanded = true;
          }

        }

        if (node.getParentBigNodeRef() != null) {
          bFoundSelectedBigNodeWithParent = true;
        }

        if( !node.getNodeLocked() ) {
          unlockedNodeFound = Boolean.TRUE;
        }

      }

    }

    // without a selected big node the expand item is shown unchecked
    if (!bFoundSelectedBigNode) {
      bFoundSelectedBigNodeNotExpanded = true;
    }

    try {

      // The && binds tighter than the ||. With no selected nodes, or only locked ones, everything
      // is disabled. Everything is also disabled when at most one node is selected and it is
      // neither a big node nor inside one. Example: two plain unlocked nodes reach the else
      // branch. Create and Group are enabled (2 > 1); Detach, Expand, Remove and Ungroup are not.
      if( !unlockedNodeFound.booleanValue() || 
        !bFoundSelectedBigNode && !bFoundSelectedBigNodeWithParent && nrSelectedNodes <= 1  ) {

        cw.setMenuItemEnableVote(this, "Tools/BigNode/Create", false);
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Detach", false);
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Expand", false);
        // The Expand item is left unchecked whenever it is disabled, so a popup that copies the
        // state shows it unchecked too.
        cw.setMenuItemState(this, "Tools/BigNode/Expand", false);
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Remove", false);
        if( _bAlternativeGroupingAllowed ) {
          cw.setMenuItemEnableVote(this, "Format/Group", false);
          cw.setMenuItemEnableVote(this, "Format/Ungroup", false);
        }
      } else {
        // Create and Group need at least two nodes. Detach and Expand need a selected big node.
        // Remove and Ungroup need a selected node that has a parent big node.
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Create", (nrSelectedNodes > 1));
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Detach", bFoundSelectedBigNode);
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Expand", bFoundSelectedBigNode);
        // Checked only when every selected big node is expanded. One collapsed big node in the
        // selection leaves it unchecked.
        cw.setMenuItemState(this, "Tools/BigNode/Expand", !bFoundSelectedBigNodeNotExpanded);
        cw.setMenuItemEnableVote(this, "Tools/BigNode/Remove", bFoundSelectedBigNodeWithParent);
        if( _bAlternativeGroupingAllowed ) {
          cw.setMenuItemEnableVote(this, "Format/Group", (nrSelectedNodes > 1));
          cw.setMenuItemEnableVote(this, "Format/Ungroup", bFoundSelectedBigNodeWithParent);          
        }
      }

    } catch (Exception e) {      
      e.printStackTrace();
    }

    return;

  }

  //----------------------------------------------------------------------------
  public void hndlSimpleCMapEvt(SimpleCMapModuleEvt evt) {

    // All three event fields must be present and the entity must be a node. Otherwise the event is
    // ignored.
    if (evt._ge != null &&
      evt._mevt != null &&
      evt._scmap != null &&
      evt._ge instanceof GraphicalNode) {
      GraphicalNode gn = (GraphicalNode) evt._ge;
      // The click point is converted into map space because the button bounds and the 30-unit
      // radius below are in map coordinates.
      Point usrDwn = evt._scmap.convertFromComponentToMapSpace(evt._mevt.getPoint());

      Rectangle rcBtn = gn.getBigNodeExpandShrinkBtnBounds(evt._scmap.getDrawingContext());

      // Without button bounds, or when the node is hidden, there is nothing to toggle.
      if (rcBtn == null || !gn.isVisible()) {
        return;
      }


      // clicks within 30 map units of the expand/shrink button toggle it
      if (usrDwn.distance(rcBtn.getCenterX(), rcBtn.getCenterY()) < 30.0) {

        // The state is flipped directly on the graphical node, not through a posted event. The map
        // is then redrawn so the change shows.
        if (gn.isExpanded()) {
          gn.setExpandedStatus(false);
        } else {
          gn.setExpandedStatus(true);
        }

        evt._scmap.redrawMap();

      }

      return;

    }

  }

  //----------------------------------------------------------------------------
  public void hndlMouseClick(CMapMouseClickedEvt evt) {

    if (evt._ge != null &&
      evt._ge instanceof GraphicalNode) {
      GraphicalNode gn = (GraphicalNode) evt._ge;

      // Unlike hndlSimpleCMapEvt, this uses an exact hit test on the button rectangle, not a
      // distance radius. evt._cmapComp and evt._mevt are used without null checks.
      Point usrDwn = evt._cmapComp.ComponentToMap(evt._mevt.getPoint());

      if (gn.isPtInBigNodeExpandShrinkBtn(evt._cmapComp.getDrawingContext(), usrDwn.x, usrDwn.y)) {

        // deselect all selected ge if any
        if (evt._cmapComp.getSelectedGraphicalEntitys().hasMoreElements()) {
          // The deselect event is posted only when something is selected. It names the whole
          // concept map as its entity.
          CMapDeselectAllEntitiesEvt dae = new CMapDeselectAllEntitiesEvt();
          dae._cmapComp = evt._cmapComp;
          dae._ge = evt._cmapComp.getGraphicalConceptMapRef();

          try {
            _core.postModuleEvt(dae);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Expands when the node is collapsed and shrinks when it is expanded. The change is
        // requested through a posted CMapExpandShrinkBigNode event.
        boolean bExpand = true;

        if (gn.isExpanded()) {
          bExpand = false;
        }

        CMapExpandShrinkBigNode cmapEvt = new CMapExpandShrinkBigNode(this);
        cmapEvt._bExpand = bExpand;
        cmapEvt._ge = gn;
        cmapEvt._cmapComp = evt._cmapComp;

        try {
          _core.postModuleEvt(cmapEvt);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // is the focus on this node in view?
        try {
          // The node's map-space bounds are converted to component space before the containment
          // test against the viewport rectangle. The center posted in the event, however, is in
          // map coordinates.
          Rectangle rcGE = gn.getBounds(evt._cmapComp.getDrawingContext());
          Rectangle rcViewport = evt._cmapComp.getContainingScrollPane().getViewport().getViewRect();

          if (!rcViewport.contains(evt._cmapComp.MapToComponent(rcGE))) {
            CMapCenterViewPortEvt centerEvt = new CMapCenterViewPortEvt(this, evt._cmapComp, (int) rcGE.getCenterX(), (int) rcGE.getCenterY());
            _core.postModuleEvt(centerEvt);
          }

        } catch (Exception e) {          
          e.printStackTrace();
        }

      }

    }
  }

  //----------------------------------------------------------------------------
  protected boolean isParentHierarchyEditLocked( Node n ) {
    
    // Walks up the chain of parent big nodes and returns true as soon as any ancestor is locked.
    // The node's own lock is not checked here. Example: A inside B inside C, with only C locked:
    // A's parent B is unlocked, so the recursion on B finds C locked and returns true. A node with
    // no parent returns false.
    Node nParent = n.getParentBigNodeRef();
    
    if( nParent == null ) {
      return false;
    }
    
    if( nParent.getNodeLocked() ) {
      return true;
    }
    
    if( isParentHierarchyEditLocked( nParent ) ) {
      return true;
    }
    
    return false;
    
  }

  //----------------------------------------------------------------------------
  public void hndlEntityDragged(CMapDraggingEntityEvt evt) {

    // Only a shift-drag pulls nodes out of their big nodes. A plain drag is left to other
    // handlers.
    if (!evt._mevt.isShiftDown()) {
      return;
    }

    Vector vNodes = null;

    if (evt instanceof CMapDraggingVectorOfEntitiesEvt) {
      // collect the dragged Nodes that can be removed from their BigNode
      Enumeration enumEntities = ((CMapDraggingVectorOfEntitiesEvt) evt)._vEntities.elements();

      // The vector is sized to the full drag. Only nodes that pass the checks below are added.
      vNodes = new Vector(((CMapDraggingVectorOfEntitiesEvt) evt)._vEntities.size());

      while (enumEntities.hasMoreElements()) {
        Object obj = enumEntities.nextElement();

        if (obj instanceof GraphicalNode) {
          GraphicalNode gn = (GraphicalNode) obj;

          // skip locked nodes and nodes inside a locked hierarchy
          if (!gn.getNodeRef().getNodeLocked() &&
            gn.getNodeRef().getParentBigNodeRef() != null &&
            !isParentHierarchyEditLocked(gn.getNodeRef())   ) {
            vNodes.add(gn);
          }

        } // end if node

      } // end while enumEntities

    } else {

      // A single node is skipped like one among many: locked, without a parent or in a locked hierarchy.
      if (evt._ge instanceof GraphicalNode &&
        !((GraphicalNode) evt._ge).getNodeRef().getNodeLocked() &&
        ((GraphicalNode) evt._ge).getNodeRef().getParentBigNodeRef() != null &&
        !isParentHierarchyEditLocked( ((GraphicalNode) evt._ge).getNodeRef() ) ) {
        vNodes = new Vector(1);
        vNodes.add(evt._ge);
      }

    }

    // When no dragged node qualifies, no event is posted.
    if (vNodes == null || vNodes.isEmpty()) {
      return;
    }

    CMapRemoveVectorOfNodesFromBigNodeEvt removeEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(this);
    // The remove event carries the drag's action id, so it belongs to the same action as the drag.
    removeEvt._actionId = evt._actionId;
    removeEvt._cmapComp = evt._cmapComp;
    removeEvt._vNodes = vNodes;

    try {
      _core.postModuleEvt(removeEvt);
    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  //----------------------------------------------------------------------------
  public void hndlEntityDropped(CMapDroppedEntityEvt evt) {

    // Only a drop with Shift alone adds nodes to the target. Any extra Control, Alt or Meta
    // modifier leaves the drop to others.
    if (!evt._mevt.isShiftDown() ||
      evt._mevt.isControlDown() ||
      evt._mevt.isAltDown() ||
      evt._mevt.isMetaDown()) {
      return;
    }

    if (evt._geDropTarget == null ||
      !(evt._geDropTarget instanceof GraphicalNode)) {
      return;
    }

    // A locked target never receives dropped nodes.
    if (evt._geDropTarget.getNodeRef().getNodeLocked()) {
      return;
    }

    GraphicalNode bigNode = evt._geDropTarget;
    Node bigNodeNode = bigNode.getNodeRef();
    // the drop target can be a grouping, we should add the dropped nodes to the root grouping instead
    int iGroupOrderStartingPosition = 1;
    // This redirect applies only when the target is not itself a big node but its parent is a
    // grouping (group type not 0). The nodes are then placed after the target. Example: a target
    // with group order 3 gives a starting position of 4; a null group order gives 1.
    if (!bigNodeNode.isBigNode() &&
      bigNodeNode.getParentBigNodeRef() != null &&
      bigNodeNode.getParentBigNodeRef().getGroupType() != null &&
      bigNodeNode.getParentBigNodeRef().getGroupType().intValue() != 0) {

      iGroupOrderStartingPosition = bigNodeNode.getGroupOrder() == null ? 1 :
        bigNodeNode.getGroupOrder().intValue() + 1;

      bigNodeNode = bigNodeNode.getParentBigNodeRef();

      try {
        // Looks for the parent's graphical form in the same container as the target. If none is
        // found, the lookup below falls back to the parent's selected graphical form.
        bigNode = (GraphicalNode) bigNodeNode.getGraphicalRepRef(bigNode.getGraphicalContainerId());
      } catch (ItemNotFoundXcp ex) {
        // ok, keep quiet
        bigNode = null;
      }

      // still need to get a grapical rep from somewhere, just get any graphical node
      if (bigNode == null) {
        bigNode = (GraphicalNode) bigNodeNode.getSelectedGraphicalRepRef();
      }
    }
    
    // if this drop target is a group, the dropped nodes keep its grouping type
    boolean bGrouping = false;
    // When the final target is a big node with a nonzero group type, the added nodes take that
    // type and the starting position.
    if( bigNodeNode.isBigNode() &&
        bigNodeNode.getGroupType() != null && 
        bigNodeNode.getGroupType().intValue() != 0   ) {
      bGrouping = true;
    }

    Vector vNodes = null;

    if (evt instanceof CMapDroppedVectorOfEntitiesEvt) {
      // if any Nodes are dropped, add them to the target BigNode
      vNodes = ((CMapDroppedVectorOfEntitiesEvt) evt)._vEntities;
    } else {
      if (evt._ge != null) {
        vNodes = new Vector(1);
        vNodes.add(evt._ge);
      }
    }

    // Computed from the final target before the add event is posted. It is true only when the drop
    // turns a plain node into a new big node. A redirect to a parent grouping makes it false,
    // because that parent is already a big node.
    boolean bExpandTarget = bigNodeNode.isBigNode() ? false : true;

    if (vNodes == null || vNodes.isEmpty()) {
      return;
    }

    CMapAddVectorOfNodesToBigNodeEvt addEvt = new CMapAddVectorOfNodesToBigNodeEvt(this);
    addEvt._actionId = evt._actionId;
    addEvt._cmapComp = evt._cmapComp;
    // The add goes to the possibly redirected node. The expand request below uses the original
    // drop target.
    addEvt._geBigNode = bigNode;
    // Without grouping, the event's group type and starting position are left unset.
    if (bGrouping) {
      addEvt._groupType = bigNodeNode.getGroupType();
      addEvt._groupOrderStartingPosition = iGroupOrderStartingPosition;
    }
    addEvt._vNodes = vNodes;

    try {
      _core.postModuleEvt(addEvt);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // if the target Node wasn't already a BigNode, expand the target
    if (bExpandTarget &&
      evt._geDropTarget.isExpanded() == false) {
      CMapExpandShrinkBigNode eme = new CMapExpandShrinkBigNode(this);
      eme._actionId = CMapExpandShrinkBigNode.ignoreActionId;
      eme._bExpand = true;
      eme._ge = evt._geDropTarget;
      eme._cmapComp = evt._cmapComp;

      try {
        _core.postModuleEvt(eme);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      // deselect the target
      CMapDeselectAllEntitiesEvt dae = new CMapDeselectAllEntitiesEvt(this);
      dae._cmapComp = evt._cmapComp;

      try {
        _core.postModuleEvt(dae);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  //----------------------------------------------------------------------------
  public void hndlMenuItem(MenuItemEvt evt) {

    CoreWnd cw = null;
    CMapComponent cmapComp = null;

    // A popup supplies its map component and window directly. For a window menu, the map component
    // in focus is used. Menu events from any other container are ignored.
    if (evt.menuContainer instanceof CorePopup) {
      CorePopup cp = (CorePopup) evt.menuContainer;

      cmapComp = (CMapComponent) cp.getPopupComponent();
      cw = cp.getComponentsWindow();

    } else {

      if (evt.menuContainer instanceof CMapComponentWndInterface) {
        cw = (CoreWnd) evt.menuContainer;
        cmapComp = ((CMapComponentWndInterface) cw).getCMapComponentInFocus();
      } else {
        return;
      }
    }

    // take selected graphical nodes and pack them into a vector
    Enumeration selected = cmapComp.getSelectedGraphicalEntitys();
    // Two lists are built from the selection. vSelectedNodes (all selected nodes) is used only by
    // Expand. vSelectedNodesUnlocked excludes nodes with a locked ancestor and is used by Group,
    // Create, Detach, Remove and Ungroup. A node's own lock is not checked here.
    Vector vSelectedNodes = new Vector(5);
    // the selected nodes whose parent hierarchy isn't edit locked
    Vector vSelectedNodesUnlocked = new Vector(5);

    while (selected.hasMoreElements()) {
      Object obj = selected.nextElement();

      if (obj instanceof GraphicalNode) {
        vSelectedNodes.add(obj);
        if( !isParentHierarchyEditLocked( ((GraphicalNode) obj).getNodeRef()) ) {
          vSelectedNodesUnlocked.add(obj);
        }
      }
    }

    ///
    // Grouping setting separate from bigNode commands
    if (evt.menuSpec.endsWith("Group")) {
      // Stack (1) or Tree (2) grouping?
      int groupType = 1;

      try {
        // A checked Stack item gives type 1 and anything else gives type 2. If reading the state
        // fails, the stack default of 1 stays.
        groupType = (cw.getMenuItemState(this, "Format/GroupType/Stack") == true) ? 1 : 2;
      } catch (Exception e) {
        e.printStackTrace();
      }

      // invalid Group Operations
      if (vSelectedNodesUnlocked.size() < 3 && groupType == 2 ||
        vSelectedNodesUnlocked.size() < 2 && groupType == 1) {
        return;
      }

      // all Nodes are added to the first selection target
      GraphicalNode geBigNode = (GraphicalNode) vSelectedNodesUnlocked.remove(0);

      CMapAddVectorOfNodesToBigNodeEvt addEvt = new CMapAddVectorOfNodesToBigNodeEvt(this);
      addEvt._actionId = null;
      addEvt._cmapComp = cmapComp;
      addEvt._geBigNode = geBigNode;
      addEvt._vNodes = vSelectedNodesUnlocked;

      // set grouping type in event
      addEvt._groupType = groupType;

      try {
        _core.postModuleEvt(addEvt);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else if (evt.menuSpec.endsWith("GroupType/Stack")) {

      // The two items act as radio buttons: choosing one checks it and unchecks the other.
      try {
        cw.setMenuItemState(this, "Format/GroupType/Stack", true);
        cw.setMenuItemState(this, "Format/GroupType/Tree", false);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else if (evt.menuSpec.endsWith("GroupType/Tree")) {

      try {
        cw.setMenuItemState(this, "Format/GroupType/Stack", false);
        cw.setMenuItemState(this, "Format/GroupType/Tree", true);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else if (evt.menuSpec.endsWith("BigNode/Create")) {
      // Combine as parent for all selected nodes

      // invalid BigNode Create Operations
      if (vSelectedNodesUnlocked.size() < 2) {
        return;
      }

      Enumeration enumGE = vSelectedNodesUnlocked.elements();
      // The union of all the selected bounds is grown in place. Its center becomes the new big
      // node's position, with negative coordinates clamped to 0. Example: nodes spanning x from
      // -40 to 20 give a center of -10, so X is set to 0.
      Rectangle2D.Float rcFrame = ((GraphicalNode) enumGE.nextElement()).getBounds2D(cmapComp.getDrawingContext());

      while (enumGE.hasMoreElements()) {
        GraphicalNode ge = (GraphicalNode) enumGE.nextElement();

        rcFrame.add(ge.getBounds2D(cmapComp.getDrawingContext()));
      }

      // The new big node is a fresh Concept labeled with the localized default text.
      Concept c = new Concept(_i18N.getString("Default_New_BigNode_Text"));
      GraphicalConcept geBigNode = new GraphicalConcept(c);

      // clone the styles
      StyleSheet ss = new StyleSheet();
      StyleSheet styleSheetForMap = null;
      StyleSheet namedStyleSheet = null;
      try {
        styleSheetForMap = cmapComp.getGraphicalConceptMapRef().getStyleSheet();
        namedStyleSheet = cmapComp.getGraphicalConceptMapRef().getDefaultNamedStyleSheet();
      } catch (Exception e) {
      }

      // Without a map stylesheet, the default concept styles are used. Otherwise only keys
      // starting with the GraphicalConcept prefix and holding non-null values are copied.
      if (styleSheetForMap == null) {
        nlk.base.GraphicalConcept.addDefaultStyles(ss);
      } else {
        Enumeration keysInSSMap = styleSheetForMap.getAllKeysStartingWith("nlk.base.GraphicalConcept.");

        while (keysInSSMap.hasMoreElements()) {
          String key = (String) keysInSSMap.nextElement();
          Object val = styleSheetForMap.get(key);

          if (val != null) {
            ss.put(key, val);
          }
        }
      }
      // include the named stylesheet
      if (namedStyleSheet != null) {
        // remove existing if any
        Enumeration keysInSSOld = namedStyleSheet.getAllKeysStartingWith("nlk.base.GraphicalConcept.");
        while (keysInSSOld.hasMoreElements()) {
          String key = (String) keysInSSOld.nextElement();
          ss.remove(key);
        }
        // set parent
        ss.setParent(namedStyleSheet);
      }

      geBigNode.setStyleSheet(ss);

      // The new big node starts expanded, so its children stay visible after they are added.
      geBigNode.setExpandedStatus(true);

      try {
        geBigNode.setX(rcFrame.getCenterX() < 0 ? 0 : (int) rcFrame.getCenterX());
        geBigNode.setY(rcFrame.getCenterY() < 0 ? 0 : (int) rcFrame.getCenterY());
      } catch (Exception e) {
        System.out.println("stack trace in CMapEditMod::hndlPopupMenuItemEvts");
        e.printStackTrace();
      }

      // One action id is shared by the concept add, the nesting into a common parent and the
      // children add, so all three belong to one action.
      ObjectId actionId = new ObjectId();

      CMapEntityEvt addEntityEvt = new CMapAddConceptEvt(this);
      addEntityEvt._actionId = actionId;

      addEntityEvt._ge = geBigNode;
      addEntityEvt._cmapComp = cmapComp;

      CMapEntityAddedEvt evtAdded = null;

      try {
        // The add is posted through a synchronizer that expects one CMapEntityAddedEvt reply
        // without requiring an exact match. The children are attached only after that reply has
        // been read back.
        EventSynchronizer evtSync = new EventSynchronizer(_core, this);
        evtSync.addEventToPost(addEntityEvt);
        evtSync.addExpectedReplyEvent(new CMapEntityAddedEvt());
        evtSync.setExactReplyMatch(false);
        evtSync.setNrExpectedReplies(1);
        evtSync.setTimeout(-1);
        evtSync.go(0L, 17);

        evtAdded = (CMapEntityAddedEvt) evtSync.getReplyEvent();

      } catch (Exception e) {
        e.printStackTrace();
        return;
      }

      // A missing reply, or one carrying an exception, ends the command here. The exception is
      // printed and no nesting or children events are posted.
      if (evtAdded == null || evtAdded._xcp != null) {
        if (evtAdded != null) {
          evtAdded._xcp.printStackTrace();
        }
      } else {

        // if all the selected nodes share a BigNode as the parent,
        // add the BigNode graphical object to that parent BigNode
        Enumeration enumNodes = vSelectedNodesUnlocked.elements();
        GraphicalNode ge = (GraphicalNode) enumNodes.nextElement();
        Node node = ge.getNodeRef();
        Node parent = node.getParentBigNodeRef();

        while (parent != null && enumNodes.hasMoreElements()) {
          ge = (GraphicalNode) enumNodes.nextElement();
          node = ge.getNodeRef();

          Node nodeParent = node.getParentBigNodeRef();

          if (nodeParent == null || !nodeParent.equals(parent)) {
            parent = null;
          }
        }

        if (parent != null) {
          try {
            // The parent's graphical form is looked up by the map's id. The new big node is nested
            // into it before the children are moved, and any failure here is silently skipped.
            GraphicalNode geParent = (GraphicalNode) parent.getGraphicalRepRef(cmapComp.getGraphicalConceptMapRef().getId());

            CMapAddNodeToBigNodeEvt addNodeToBigNodeEvt = new CMapAddNodeToBigNodeEvt(this);
            addNodeToBigNodeEvt._actionId = actionId;
            addNodeToBigNodeEvt._cmapComp = cmapComp;
            addNodeToBigNodeEvt._ge = geBigNode;
            addNodeToBigNodeEvt._geBigNode = geParent;

            _core.postModuleEvt(addNodeToBigNodeEvt);

          } catch (Exception e) {
          }

        } // end if parent != null

        // The selected unlocked nodes are moved into the new big node under the same action id.
        CMapAddVectorOfNodesToBigNodeEvt addVectorOfEntitiesToBigNodeEvt = new CMapAddVectorOfNodesToBigNodeEvt(this);
        addVectorOfEntitiesToBigNodeEvt._actionId = actionId;
        addVectorOfEntitiesToBigNodeEvt._cmapComp = cmapComp;

        addVectorOfEntitiesToBigNodeEvt._geBigNode = geBigNode;
        addVectorOfEntitiesToBigNodeEvt._vNodes = vSelectedNodesUnlocked;


        try {
          _core.postModuleEvt(addVectorOfEntitiesToBigNodeEvt);
        } catch (Exception e) {
          e.printStackTrace();
        }

      } // end else post BigNode add event


    } else if (evt.menuSpec.endsWith("BigNode/Expand")) {
      Enumeration enumNodes = vSelectedNodes.elements();
      // The target state comes from the window's Expand check box. It defaults to expand if the
      // read fails.
      boolean bCheckState = true;

      try {
        bCheckState = cw.getMenuItemState(this, "Tools/BigNode/Expand");
      } catch (Exception e) {
        e.printStackTrace();
      }

      // the menu item state is automatically updated for users clicking on
      // menu items from the main menu
      // here we have to make sure we get it done ourselves
      if (!evt.menuSpec.equals("Tools/BigNode/Expand")) {
        // For popup choices, the window's check state is flipped here, so the window and later
        // popups stay in step with the choice.
        bCheckState = !bCheckState;

        try {
          cw.setMenuItemState(this, "Tools/BigNode/Expand", bCheckState);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      while (enumNodes.hasMoreElements()) {
        GraphicalNode ge = (GraphicalNode) enumNodes.nextElement();

        // An event is posted only for nodes whose expanded state differs from the target. The view
        // is then centered on any such node that lies outside the viewport.
        if (ge.isExpanded() != bCheckState) {
          CMapExpandShrinkBigNode ebn = new CMapExpandShrinkBigNode(this);
          ebn._bExpand = bCheckState;
          ebn._ge = ge;
          ebn._cmapComp = cmapComp;

          try {
            _core.postModuleEvt(ebn);
          } catch (Exception e) {
            e.printStackTrace();
          }

          // is the focus on this node in view?
          try {
            Rectangle rcGE = ge.getBounds(cmapComp.getDrawingContext());
            Rectangle rcViewport = cmapComp.getContainingScrollPane().getViewport().getViewRect();

            if (!rcViewport.contains(cmapComp.MapToComponent(rcGE))) {
              CMapCenterViewPortEvt centerEvt = new CMapCenterViewPortEvt(this, cmapComp, (int) rcGE.getCenterX(), (int) rcGE.getCenterY());
              _core.postModuleEvt(centerEvt);
            }

          } catch (Exception e) {            
            e.printStackTrace();
          }

        }

      } // end while Concept

    } else if (evt.menuSpec.endsWith("BigNode/Detach")) {
      // Gathers the graphical children of each selected big node in this map. Selected nodes that
      // are not big nodes are skipped, and the remove event is posted even when nothing was
      // gathered.
      Enumeration enumNodes = vSelectedNodesUnlocked.elements();
      Vector vGE = new Vector(11);

      while (enumNodes.hasMoreElements()) {
        GraphicalNode ge = (GraphicalNode) enumNodes.nextElement();

        Node node = ge.getNodeRef();

        if (!node.isBigNode()) {
          continue;
        }

        Enumeration enumChildren = node.getNodeWithinBigNodeRefs();

        while (enumChildren.hasMoreElements()) {
          Node child = (Node) enumChildren.nextElement();

          try {
            GraphicalNode geChild = (GraphicalNode) child.getGraphicalRepRef(cmapComp.getGraphicalConceptMapRef().getId());
            vGE.add(geChild);
          } catch (Exception e) {
            e.printStackTrace();
          }

        }
      } // end while GE

      CMapRemoveVectorOfNodesFromBigNodeEvt removeVectorOfEntitiesFromBigNodeEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(this);
      removeVectorOfEntitiesFromBigNodeEvt._cmapComp = cmapComp;
      removeVectorOfEntitiesFromBigNodeEvt._vNodes = vGE;

      try {
        _core.postModuleEvt(removeVectorOfEntitiesFromBigNodeEvt);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else if (evt.menuSpec.endsWith("BigNode/Remove") || evt.menuSpec.endsWith("Ungroup")) {
      CMapRemoveVectorOfNodesFromBigNodeEvt removeEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(this);
      removeEvt._cmapComp = cmapComp;
      removeEvt._vNodes = vSelectedNodesUnlocked;

      try {
        _core.postModuleEvt(removeEvt);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  //----------------------------------------------------------------------------
  public void hndlPopupOpening(PopupOpeningEvt evt) {

    // The popup mirrors the window's current votes and Expand state, as last set by
    // hndlSelectionChange.
    CoreWnd cw = evt._corePopup.getComponentsWindow();

    try {
      // Only the multiple entities popup has a Create item. This first try is separate, so a
      // failure here still lets the other items be copied.
      if (evt._corePopup.getContainerType().equalsIgnoreCase(MULTIPLE_ENTITIES_POPUP)) {
        evt._corePopup.setMenuItemEnableVote(this, "BigNode/Create",
          cw.getMenuItemEnableVote(this, "Tools/BigNode/Create"));
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      evt._corePopup.setMenuItemState(this, "BigNode/Expand",
        cw.getMenuItemState(this, "Tools/BigNode/Expand"));

      evt._corePopup.setMenuItemEnableVote(this, "BigNode/Expand",
        cw.getMenuItemEnableVote(this, "Tools/BigNode/Expand"));

      evt._corePopup.setMenuItemEnableVote(this, "BigNode/Detach",
        cw.getMenuItemEnableVote(this, "Tools/BigNode/Detach"));

      evt._corePopup.setMenuItemEnableVote(this, "BigNode/Remove",
        cw.getMenuItemEnableVote(this, "Tools/BigNode/Remove"));

    } catch (Exception e) {      
      e.printStackTrace();
    }

  }
  /**
   * Set by initialize and used by every other method, so it must be assigned before any of them
   * runs.
   */
  protected Core _core;
  protected I18N _i18N;
  /**
   * Set in initCompleted from the application settings. Read by hndlSelectionChange to decide
   * whether to vote on the Format items.
   */
  protected boolean _bAlternativeGroupingAllowed = false;
  // 1 = stack grouping, 2 = tree grouping
  protected int _iDefaultGroupingType = 1;
  /**
   * Popup container names used by addMenus and addEvtHandlers. hndlPopupOpening compares the
   * multiple entities name without regard to case.
   */
  protected static final String CONCEPT_POPUP = "CMapWndConceptPopup";
  protected static final String LINKINGPHRASE_POPUP = "CMapWndLinkingPhrasePopup";
  protected static final String MULTIPLE_ENTITIES_POPUP = "CMapWndMultipleEntitiesPopup";
}
