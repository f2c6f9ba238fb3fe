package core.event;

import core.base.BaseEvt;

/**
 * An event the modules post to each other through Core.postModuleEvt. A registration names a
 * prototype event: its handlers get every posted event that is an instance of the prototype's class.
 */
public class ModuleEvt extends BaseEvt {
}
