package core.event;

/** Sent, on a thread of its own, to the handlers of a menu item the user chose. */
public class MenuItemChosenEvt extends MenuItemEvt {
}
