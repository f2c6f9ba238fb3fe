package nlk.event.cmap;


/** Posted after entities of a map component were moved. */
public class CMapEntityLocationModifiedEvt extends CMapChangedEvt {
}
