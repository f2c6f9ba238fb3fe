package nlk.event.linkvalidator;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/** Asks the link validator to check the links of one map. */
public class ValidateLinksEvt extends ModuleEvt {
	/**
	 * The map whose links are to be checked.
	 */
	public ResourceInfo _ri;
}
