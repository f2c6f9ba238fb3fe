package nlk.spellChecker;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JScrollPane;

import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.util.CMapComponent;
import nlk.util.nodeTextHandlers.MathMLDrawHandler;

import org.dts.spell.finder.Word;
import org.dts.spell.finder.WordFinder;

/**
 * An implementation of the SpellCheckable interface for CMaps
 */
public class ConceptMapSpellCheckable implements SpellCheckable {
    
    public ConceptMapSpellCheckable(CMapComponent cmc, SpellCheckerMod scm) {
        _cmc = cmc;
        _mod = scm;
        _wordFinderWrapper = new CMapWordFinderWrapper(cmc);
    }

    public ConceptMapSpellCheckable(CMapComponent cmc, SpellCheckerMod scm, boolean bSelectedNodesOnly) {
        _cmc = cmc;
        _mod = scm;
        _wordFinderWrapper = new CMapWordFinderWrapper(cmc, bSelectedNodesOnly);
    }

    @Override
    public void startChecking() {
        log("beginChecking.");
        saveCMapWndState();
    }

    @Override
    public void endChecking() {
        restoreCMapWndState();
    }

    @Override
    public void ignore() {
        CMapDeselectAllEntitiesEvt evt = new CMapDeselectAllEntitiesEvt(_mod);
        evt._cmapComp = _cmc;
        try {
            _mod._core.postModuleEvt(evt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ignoreAll() {
        CMapDeselectAllEntitiesEvt evt = new CMapDeselectAllEntitiesEvt(_mod);
        evt._cmapComp = _cmc;
        try {
            _mod._core.postModuleEvt(evt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getCurrentWordContext() {
        return _wordFinderWrapper._currentString;
    }

    @Override
    public String getCurrentWord() {
        return _wordFinderWrapper._currentString;
    }

    @Override
    public boolean hasNext() {
        return _wordFinderWrapper.hasNext();
    }

    @Override
    public Word next() {
        return _wordFinderWrapper.next();
    }

    @Override
    public void replace(String str) {
        _wordFinderWrapper.replace(str);
    }

    @Override
    public Word current() {
        return _wordFinderWrapper.current();
    }
    
    @Override
    public Locale getLocale() {
        return _cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getLocale();
    }

    /*****************************************************
     ***************** PRIVATE METHODS *******************
     *****************************************************/
    
    private void saveCMapWndState() {
        //saving currently selected nodes
        _originalSelectedEntities = new Vector();

        Enumeration en = _cmc.getSelectedGraphicalEntitys();
        while (en.hasMoreElements()) {
            Object ge = en.nextElement();
            if (ge instanceof GraphicalNode) {
                _originalSelectedEntities.add(ge);
            }
        }

        //saving original location
        Rectangle visRect = _cmc.getVisibleRect();
        _originalLocation = new Point(visRect.x, visRect.y);
    }
    
    private void restoreCMapWndState() {
        CMapDeselectAllEntitiesEvt evt = new CMapDeselectAllEntitiesEvt(_mod);
        evt._cmapComp = _cmc;
        try {
            _mod._core.postModuleEvt(evt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        CMapSelectVectorOfEntitiesEvt evt2 = new CMapSelectVectorOfEntitiesEvt(_mod);
        evt2._cmapComp = _cmc;
        evt2._vEntities = _originalSelectedEntities;
        try {
            _mod._core.postModuleEvt(evt2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //restore original location
        JScrollPane scrollPane = _cmc.getContainingScrollPane();
        scrollPane.getHorizontalScrollBar().setValue(_originalLocation.x);
        scrollPane.getVerticalScrollBar().setValue(_originalLocation.y);
        scrollPane.repaint();
        scrollPane.setVisible(false);
        scrollPane.setVisible(true);
        _cmc.repaint();
    }
    
    public static Vector sortNodesByCoords(Vector vIn, boolean bYcoordFirst, boolean bSnapToGrid, DrawingContext dc) {
        String STR_SPACES = "     ";
        int len = vIn.size();

        //first copy the vector a sortable type
        SortableVector sortableVector = new SortableVector(len + 1);

        for (int i = 0; i < len; i++) {
            GraphicalNode gn = (GraphicalNode) vIn.elementAt(i);
            Rectangle r = gn.getBounds(dc);

            String sYCoord;
            String sXCoord;
            if (bSnapToGrid == true) {
                sYCoord = Integer.toString(r.y - (r.y % 50));
                sXCoord = Integer.toString(r.x - (r.x % 50));
            }
            else {
                sYCoord = Integer.toString(r.y);
                sXCoord = Integer.toString(r.x);
            }

            String sIdx = Integer.toString(i);
            String strForSorting = (bYcoordFirst) ? STR_SPACES.substring(0, 5 - sYCoord.length()) + sYCoord + STR_SPACES.substring(0, 5 - sXCoord.length()) + sXCoord + STR_SPACES.substring(0, 5 - sIdx.length()) + sIdx
                    : STR_SPACES.substring(0, 5 - sXCoord.length()) + sXCoord + STR_SPACES.substring(0, 5 - sYCoord.length()) + sYCoord + STR_SPACES.substring(0, 5 - sIdx.length()) + sIdx;
            sortableVector.addElement(strForSorting);
        }
        //now sort the sortable vector
        sortableVector.sort();

        //now capture and return the index
        Vector vOut = new Vector(len + 1);
        for (int i = 0; i < len; i++) {
            String sIdxWithSpaces = sortableVector.elementAt(i);
            String sIdx = sIdxWithSpaces.substring(10).trim();
            int idx = Integer.parseInt(sIdx);
            vOut.addElement(vIn.elementAt(idx));
        }
        return vOut;
    }
    
    public static Point centerOfRect(Rectangle r) {
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    @Override
    public void highlightCurrent() {
        //1. deselect current
        CMapDeselectAllEntitiesEvt evt = new CMapDeselectAllEntitiesEvt(_mod);
        evt._cmapComp = _cmc;
        try {
            _mod._core.postModuleEvt(evt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        //2. select current node
        GraphicalNode gn = _wordFinderWrapper._currNode;
        CMapSelectEntityEvt evt2 = new CMapSelectEntityEvt(_mod);
        evt2._cmapComp = _cmc;
        evt2._ge = gn;
        try {
            _mod._core.postModuleEvt(evt2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        //3. change user view to show this node
        Point gnCenter = centerOfRect(gn.getBounds(_cmc.getDrawingContext()));
        CMapCenterViewPortEvt centerViewEvt = new CMapCenterViewPortEvt(_mod, _cmc, gnCenter.x, gnCenter.y);
        try {
            _mod._core.postModuleEvt(centerViewEvt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void log(String str) {
        System.out.println("[CMapSpellChecker] " + str);
    }
    
    /********************************************************
     ******************* PRIVATE MEMBERS ********************
     ********************************************************/
    
    private CMapWordFinderWrapper _wordFinderWrapper;
    private CMapComponent _cmc;
    private SpellCheckerMod _mod;
    private Vector _originalSelectedEntities;
    private Point _originalLocation;

    /******************************************************
     *************** PRIVATE CLASSES **********************
     ******************************************************/
    /**
     *  A WordFinder that returns words from graphical nodes in a
     *  CMapComponent.  The entities are visited in order of their
     *  position on the map.
     */
    public class CMapWordFinderWrapper implements WordFinder {

        /** Initializes the CMapWordFinderWrapper using the given
         *  CMapComponent.
         */
        public CMapWordFinderWrapper(CMapComponent cmc) {
            initializeWordFinderWrapper(cmc, true);
        }

        /** Initializes the CMapWordFinderWrapper using the given CMapComponent
         *  and a flag which states if the CMapWordFinderWrapper must get the all
         *  the nodes of the concept map or just the selected ones.
         */
        public CMapWordFinderWrapper(CMapComponent cmc, boolean bSelectedNodesOnly) {
            initializeWordFinderWrapper(cmc, bSelectedNodesOnly);
        }

        protected void initializeWordFinderWrapper(CMapComponent cmc, boolean bSelectedNodesOnly) {
            _cmc = cmc;
            //first get only nodes
            Vector vNodes = new Vector(50, 50);

            Enumeration en = null;
            if (bSelectedNodesOnly == true) {
                en = cmc.getSelectedGraphicalEntitys();
                while (en.hasMoreElements()) {
                    Object ge = en.nextElement();
                    if (ge instanceof GraphicalNode) {
                        vNodes.add(ge);
                    }
                }
            }

            //if no nodes selected then spell-check all of them
            if (vNodes.isEmpty() == true) {
                en = cmc.getAllGraphicalEntitys();
                while (en.hasMoreElements()) {
                    Object ge = en.nextElement();
                    if (ge instanceof GraphicalConcept || ge instanceof GraphicalLinkingPhrase) {
                        vNodes.add(ge);
                    }
                }
            }
            Vector vSorted = sortNodesByCoords(vNodes, false, true, _cmc.getDrawingContext());
            _entities = vSorted.elements();
        }

        /**returns the current word, as a org.dts.spell.finder.Word object.  The implementation
         * of this method must be idempotent.
         */
        @Override
        public Word current() {
            log("calling current()");
            return _currWord;
        }

        /**returns true if the finder returns more words
         */
        @Override
        public boolean hasNext() {
            log("calling hasNext()");
            if (_currObjTokens != null && _currObjIndex < _currObjTokens.length) {
                return true;
            }
            while (_entities.hasMoreElements()) {
                GraphicalNode gn = (GraphicalNode) _entities.nextElement();
                _currNode = gn;

                if (gn.getDrawHandler() instanceof MathMLDrawHandler) {
                    //do not spell-check mathml nodes
                    continue;
                }

                _currObjTokens = splitString(_currNode.getNodeLabel(), "\t\n\r!\"#$%&()*+,-/:;<=>?@[\\]^_`{|}~ \u000b");
                _currObjIndex = 0;
                if (_currObjTokens.length > 0) {
                    return true;
                }

            }
            return false;
        }

        /** returns the next Word object; this method also has the side
         *  effect of advancing the finder.
         */
        @Override
        public Word next() {

            if (_holdCurrent == true) {
                _holdCurrent = false;
                _currentString = _currObjTokens[_currObjIndex++];
                _currWord = new Word(_currentString, 0);
                return _currWord;
            }
            log("calling next()");
            if (_currObjTokens.length > _currObjIndex) {
                _currentString = _currObjTokens[_currObjIndex++];
                _currWord = new Word(_currentString, 0);
                log("returning " + _currWord.getText());
                return _currWord;
            }

            log("+++ THIS SHOULDN'T HAPPEN!!!!!!! +++ [" + _currObjTokens.length + "]");
            _currWord = null;
            return null;
        }

        public String[] splitString(String sSource, String sDelimiters) {
            StringTokenizer st = new StringTokenizer(sSource, sDelimiters);
            String[] pieces = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                pieces[i] = st.nextToken();
                i++;
            }
            return pieces;
        }

        public void setHoldCurrent(boolean bHoldCurrent) {
            _holdCurrent = bHoldCurrent;
        }

        /** replaces the current word with the new word that is passed
         *  as arguments.  The last step in this implementation is:
         *  setHoldCurrent(true);
         */
        @Override
        public void replace(String newWord) {
            log("replace:: (" + _currentString + ") -> (" + newWord + ")");

            //the current word is token _currObjIndex - 1: find where it starts, past the tokens before it
            String label = _currNode.getNodeLabel();
            int pos = 0;
            for (int i = 0; i < _currObjIndex; i++) {
                pos = label.indexOf(_currObjTokens[i], i == 0 ? 0 : pos + _currObjTokens[i - 1].length());
            }
            String newLabel = label.substring(0, pos) + newWord + label.substring(pos + _currentString.length());

            CMapModifyEntityTextEvt evt = new CMapModifyEntityTextEvt(_mod);
            evt._cmapComp = _cmc;
            evt._ge = _currNode;
            evt._text = newLabel;
            try {
                _mod._core.postModuleEvt(evt);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            setHoldCurrent(true);
            _currObjTokens = splitString(newLabel, "\t\n\r!\"#$%&()*+,-/:;<=>?@[\\]^_`{|}~ \u000b");
            _currObjIndex--;
        }

        private void log(String message) {
            if (_debug) {
                System.out.println("WordFinderWrapper :: " + message);
            }
        }
        private CMapComponent _cmc;
        private Enumeration _entities;
        private String[] _currObjTokens;
        private int _currObjIndex = 0;
        private String _currentString = null;
        private GraphicalNode _currNode = null;
        private Word _currWord;
        private boolean _holdCurrent = false;
        private final boolean _debug = false;
    }
}
