package core.base;

/** Root of every event handled by Core. */
public class BaseEvt {
}
