package nlk.event.cmap;

/** Decides, in a component's edit mode, which map events may be acted on; set on the component. */
public class CMapEventAuthenticator {
}
