package nlk.base;

import java.io.IOException;

import nlk.exception.resio.ResioXcp;

/** Reads one stored resource; a resource manager hands it out (GetResourceReaderRepEvt). */
public interface ResourceReader {
	/** @return the resource (a ConceptMap for a map), read anew on each call */
	Resource readResource() throws ResioXcp, IOException;
}
