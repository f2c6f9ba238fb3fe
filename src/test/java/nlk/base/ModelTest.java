/*
 * These tests check the map model on its own, with no window. Each test adds concepts to one map
 * through the concept helper. It then checks how nodes, big nodes, transient entities, resource
 * groups, copied connections and style sheets keep their links to each other. The steps within a
 * test build on each other, so each assertion depends on the calls above it having run in order.
 */
package nlk.base;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapCreationHelper;

import org.junit.Test;

public class ModelTest
{
    /**
     * JUnit creates a new test instance for every test method, so each test starts from its own
     * empty map.
     */
    GraphicalConceptMap gcm = CMapCreationHelper.createCmap(null, null, null, null, -1, -1, null, null, null, null, null);

    /**
     * Adds a concept labelled label at (x, y), passing -1 for the two size arguments and null or
     * false for the rest, and returns its graphical node.
     */
    GraphicalNode concept(String label, int x, int y)
    {
        return CMapCreationHelper.addConcept(gcm, null, null, label, null, null, null, null, null, false, null, null,
                                             null, null, null, x, y, -1, -1, null, false, null, null);
    }

    @Test
    public void bigNodeParentsAndChildrenAreKeptBothWays() throws Exception
    {
        GraphicalNode big = concept("big", 0, 0), other = concept("other", 0, 0), kid = concept("kid", 50, 50);
        Node b = big.getNodeRef(), o = other.getNodeRef(), k = kid.getNodeRef();
        // Adding k to the big node must also set k's back reference to b, which the next assertion
        // checks.
        b.addNodeToBigNode(k);
        assertSame(b, k.getParentBigNodeRef());
        assertFalse(kid.isVisible());                      // within a collapsed big node
        // The containment check below needs the big node expanded, since its children are hidden
        // while it is shrunk.
        big.setExpandedStatus(true);
        assertTrue(kid.isVisible());
        assertTrue(big.getBounds(new DrawingContext()).contains(kid.getBounds(new DrawingContext())));
        assertEquals(2, b.setNodeLocked(true).size());     // the lock reaches the child
        o.addNodeToBigNode(k);                             // moving it leaves the first big node
        // Once its only child has moved to o, b no longer counts as a big node.
        assertFalse(b.isBigNode());
        // getRootBigNode walks up from the child, so it must now reach o rather than b.
        assertSame(o, GraphicalNode.getRootBigNode(kid).getNodeRef());
        // b no longer holds k, so removing k from b must throw ItemNotFoundXcp.
        try {
            b.removeNodeFromBigNode(k.getId());
            fail();
        } catch (ItemNotFoundXcp expected) {
        }
        // Only the current parent can release the child, and afterwards the child has no parent
        // big node.
        o.removeNodeFromBigNode(k.getId());
        assertNull(k.getParentBigNodeRef());
    }

    @Test
    public void transientEntitiesAndGroupsAreToldApart() throws Exception
    {
        ConceptMap cm = gcm.getConceptMapRef();
        Node n = concept("n", 10, 10).getNodeRef();
        Concept t = new Concept("t");
        // A transient entity is registered by id and can later be found and removed by that id.
        cm.addTransientEntityRef(t);
        assertTrue(cm.containsTransientEntityRef(t.getId()));
        cm.removeTransientEntity(t.getId());
        try {
            cm.removeTransientEntity(n.getId());           // the editor relies on this to tell them apart
            fail();
        } catch (NoSuchElementException expected) {
        }
        // A group added with addResourceGroupRef records its node, but the transient lookup does
        // not find it and throws NoSuchElementException.
        ResourceGroup rg = new ResourceGroup();
        n.addResourceGroupRef(rg);
        assertSame(n, rg.getNodeRef());
        try {
            n.getTransientResourceGroupRef(rg.getId());
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void copiedConnectionJoinsCopiesOfItsNodes() throws Exception
    {
        GraphicalNode a = concept("a", 0, 0), b = concept("b", 100, 0);
        GraphicalConnection gc = CMapCreationHelper.addConnection(null, null, a, 0, b, 3, null, false, new Vector(), null, null);
        // Both copy calls share this table, which is how the connection copy finds aCopy; b was
        // never copied, so the connection gets a fresh node that keeps the label "b".
        Hashtable ht = new Hashtable();
        Node aCopy = (Node)a.getNodeRef().copyForGUICutCopyPaste(ht);
        Connection cCopy = (Connection)gc.getConnectionRef().copyForGUICutCopyPaste(ht);
        assertSame(aCopy, cCopy.getFirstNodeRef());
        assertNotSame(b.getNodeRef(), cCopy.getSecondNodeRef());
        assertEquals("b", ((Node)cCopy.getSecondNodeRef()).getLabel());
        assertSame(cCopy, aCopy.getOutgoingConnectionRefs().nextElement());
        GraphicalConnection gcCopy = (GraphicalConnection)cCopy.getSelectedGraphicalRepRef();
        assertSame(aCopy.getSelectedGraphicalRepRef(), gcCopy.getFirstGraphicalNodeRef());
        // The connection point position 3 that addConnection gave to b's end survives the copy.
        assertEquals(3, gcCopy.getSecondNodeConnectionPointPos());
        GraphicalConceptMap other = CMapCreationHelper.createCmap(null, null, null, null, -1, -1, null, null, null, null, null);
        // The graphical representation keyed by gcm's id is swapped for one in the other map.
        aCopy.replaceGraphicalRep(gcm.getId(), other);
        assertSame(other, aCopy.getGraphicalRepRef(other.getId()).getGraphicalConceptMapRef());
        // Copying does not change the original node: a still has exactly one outgoing connection.
        assertEquals(1, Collections.list(a.getNodeRef().getOutgoingConnectionRefs()).size());
    }

    @Test
    public void styleSheetLooksKeysUpThroughItsParents()
    {
        StyleSheet top = new StyleSheet(), mid = new StyleSheet(), ss = new StyleSheet();
        top.put("nlk.base.graphicalconcept.text.font.size", 20);
        mid.setParent(top);
        ss.setParent(mid);
        ss.put("nlk.base.graphicalconcept.text.color", new ExtColor(1, 2, 3));
        assertEquals(20, ss.get("nlk.base.graphicalconcept.text.font.size"));
        // The prefix is written in mixed case, yet the test expects both lower-case keys to match:
        // the local colour key and the font size key inherited from top.
        assertEquals(2, Collections.list(ss.getAllKeysStartingWith("nlk.base.GraphicalConcept.")).size());
        // The merged sheet has no parent and holds the inherited value locally; getLocal does not
        // look in parents.
        StyleSheet merged = ss.mergeWithParent();
        assertNull(merged.getParent());
        assertEquals(20, merged.getLocal("nlk.base.graphicalconcept.text.font.size"));
        top.setParent(ss);                                  // a loop does not hang the lookup
        assertNull(ss.get("missing"));
    }
}
