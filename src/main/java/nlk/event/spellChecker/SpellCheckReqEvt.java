package nlk.event.spellChecker;

import core.event.ModuleEvt;

import javax.swing.JFrame;

import nlk.spellChecker.SpellCheckable;

/** Asks SpellCheckerMod to check another module's text, with the dialog over the given frame. */
public class SpellCheckReqEvt extends ModuleEvt {
	public SpellCheckable _spellCheckable;

	/**
	 * The frame the spell check dialog is shown over.
	 */
	public JFrame _dialogParent;
}
