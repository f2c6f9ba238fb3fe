package nlk.event.cmap;


/** Posted when the selection of a map component changed. */
public class CMapChangedEvt extends CMapEvt {
}
