package nlk.spellChecker;

import java.util.Collections;
import java.util.Vector;

/** A Vector of strings that sorts itself in their natural order. */
public class SortableVector extends Vector<String> {
	public SortableVector(int initialCapacity) {
		super(initialCapacity);
	}

	public void sort() {
		// A null element makes this sort throw.
		Collections.sort(this);
	}
}
