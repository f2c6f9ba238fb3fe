package nlk.util.nodeTextHandlers;

/** Draws node text written as MathML; the spell checker only names it, to skip such text. */
public class MathMLDrawHandler {
}
