/*
 * Reads a CXL concept-map document and builds from it either a ConceptMap or only its
 * ResourceInfo. readCXL runs an ImageElementTransformer on a pooled thread, which rewrites image
 * elements so their base64 bytes attribute becomes element text. The rewritten text is piped into
 * a CXLDigester whose rules, registered by addRules, call this object's add and set methods as
 * elements close. Those methods fill id-keyed Hashtables of NodeInfo, ConnectionInfo,
 * ResourceLinkInfo, StyleSheetInfo and ImageInfo records, and child elements queue data in pending
 * fields that their parent's method then takes over. The three decode methods run readCXL,
 * fixUpReferences and a generate method in that order, and the collected state is not cleared
 * between calls.
 */
package nlk.xml;

import java.awt.font.TextAttribute;
import java.beans.XMLDecoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.ExtDate;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.ExtPoint;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LocalStyleInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.util.CMapCreationHelper;
import nlk.xml.util.XMLHelper;

import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import us.ihmc.util.ThreadPool;

/**
 * This class imports/decodes CXL documents into a ConceptMap
 * (or only their ResourceInfo) by means of a Digester.
 *
 * <p>
 * Hashtables keyed by ObjectId collect the parsed entities, which are
 * connected together once the whole document has been read.
 */
public class CXLImporter
    extends Object
{
    /**
     * Set only by the stream-manager constructor. While it is null, addImage cannot open images
     * relative to the CXL file and treats data starting with relbkimg as base64 text like any
     * other.
     */
    protected CXLInputStreamManager _ism = null;

    /**
     * Intended for someone to call to read the XML InputStream
     * and decode it for them so they get the ConceptMap as the
     * return value. This assumes the stream is text;
     * as opposed to binary.
     */
    public static ConceptMap getDecodedMap(CXLInputStreamManager ism)
    {
        // Builds a one-use importer for the manager's CXL stream. Read and parse errors are
        // printed, and the caller gets null instead of a map.
        CXLImporter importer = new CXLImporter(ism);
        return importer.getDecodedMap();
    }
    /**
     * Same as getDecodedMap for a stream manager, except that IOException and SAXException reach
     * the caller instead of being printed.
     */
    public static ConceptMap getDecodedMapWithXcp(CXLInputStreamManager ism) 
		throws IOException, 
               SAXException
    {
        CXLImporter importer = new CXLImporter(ism);
        return importer.getDecodedMapWithXcp();
    }
    /**
     * Decodes a plain stream. With no stream manager, image data starting with relbkimg goes to
     * ExtIcon as base64 text.
     */
    public static ConceptMap getDecodedMap(InputStream xmlBaseStream)
    {
        CXLImporter importer = new CXLImporter(xmlBaseStream);
        return importer.getDecodedMap();
    }
    /**
     * Stream variant that lets IOException and SAXException propagate to the caller.
     */
    public static ConceptMap getDecodedMapWithXcp(InputStream xmlBaseStream) 
		throws IOException, 
               SAXException
    {
        CXLImporter importer = new CXLImporter(xmlBaseStream);
        return importer.getDecodedMapWithXcp();
    }


    /**
     * Intended for someone to call to read the XML InputStream
     * and decode it for them so they get the ResourceInfo as the
     * return value. This assumes the stream is text;
     * as opposed to binary.
     */
    public static ResourceInfo getDecodedResourceInfo(InputStream xmlBaseStream)
    {
        // Parses the whole document, nodes and styles included, although only the res-meta values
        // feed the returned ResourceInfo. The result is null when reading, parsing or building the
        // ResourceInfo fails.
        CXLImporter importer = new CXLImporter(xmlBaseStream);
        return importer.getDecodedResourceInfo();
    }

    /**
     *  Create a new instance of the importer.
     */
    public CXLImporter(InputStream inputStream)
    {
        // Pushing the importer as the Digester's root object is what makes every call-method rule
        // in addRules invoke a method of this instance. Schema validation is turned off, and the
        // rules must be in place before readCXL parses.
        _inputStream = inputStream;
        _d = new CXLDigester();
        _d.setValidating(false);
        _d.push(this);
        addRules();
    }
    
    /**
     * Create a new instance of the importer.
     * @param ism the input stream manager for the import.
     */
    public CXLImporter (CXLInputStreamManager ism)
    {
    	// The manager is kept so addImage can open relative image streams later. The CXL stream is
    	// fetched from it once, here.
    	_ism = ism;
    	_inputStream = ism.getCXLFileInputStream();
        _d = new CXLDigester();
        _d.setValidating(false);
        _d.push(this);
        addRules();    	
    }

    /**
     * Call this to read the resource
     * and make a concept map return it for the caller.
     */
    public ConceptMap getDecodedMap()
    {
        // Runs the three phases in order: parsing fills the record tables, fixUpReferences wires
        // images, style sheets and extra properties into the records, and generateConceptMap
        // builds the map. A read or parse failure skips the later phases and leaves null.
        ConceptMap cmap = null;
        try 
        {
            readCXL();
            fixUpReferences();
            cmap = generateConceptMap();
        }
        catch (IOException ex)
        {
            System.out.println("Error reading input file:" + ex.getMessage());
        }
        catch (SAXException ex) 
        {
            System.out.println("Error parsing input file:" + ex.getMessage());
        }
		return cmap;
    }
    
    /**
     * Call this to read the resource
     * and make a concept map return it for the caller;
     * read and parse errors are passed on.
     */
    public ConceptMap getDecodedMapWithXcp()
    	throws IOException,
    		   SAXException
    {
        // The catch blocks only rethrow, so this behaves like calling the three phases directly.
        // Runtime exceptions from any phase propagate as well.
        ConceptMap cmap = null;
        try 
        {
            readCXL();
            fixUpReferences();
            cmap = generateConceptMap();
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (SAXException ex) 
        {
            throw ex;
        }
		return cmap;
    }

    /**
     * Call this to read the resource and generate resource info.
     */
    public ResourceInfo getDecodedResourceInfo()
    {
        // fixUpReferences runs here as well, although generateResourceInfo reads only _meta.
        // InvalidParameterXcp is printed like the read and parse errors and leaves null.
        ResourceInfo ri = null;
        try 
        {
            readCXL();
            fixUpReferences();
            ri = generateResourceInfo();
        }
        catch (IOException ex) 
        {
            System.out.println("Error reading input file:" + ex.getMessage());
        } 
        catch (SAXException ex) 
        {
            System.out.println("Error parsing input file:" + ex.getMessage());
        } 
        catch (InvalidParameterXcp ex) 
        {
            System.out.println("Error missing data in input file:" + ex.getMessage());
        } 
        return ri;
    }

    /**
    * Actually parse the CXL. A pooled task (Runnable) transforms the
	* CXL by moving the 'bytes' attribute of image elements into the
	* element body; this transformed copy is piped to the digester rules. 
    */
	public void readCXL()
        throws IOException, 
               SAXException
    {
		// The transformer writes into this pipe on a pool thread while the calling thread parses
		// from the connected PipedInputStream. The two ends have to be on different threads: a
		// single thread that filled the pipe's buffer with no reader running would block for good.
		final PipedOutputStream out = new PipedOutputStream(); 
		PipedInputStream in = new PipedInputStream(out);
		Runnable task = new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// Reads _inputStream and writes the rewritten CXL into the pipe. An
					// IOException here is only printed, and the parser then receives whatever text
					// reached the pipe before the failure as the whole document.
					new ImageElementTransformer(_inputStream,out).transform();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				} 
				finally {
					try {
						// Closing the write end on every path gives the parser its end of stream.
						// Without this, the parser could wait for more input, since the pooled
						// writer thread stays alive after the task.
						out.close();
					} catch (IOException ex) {}
				}
			}
		};
		// transform the image element
		_threadPool.execute(task);
		try 
		{
			// Digester rules fire on this calling thread during the parse, so every record table
			// is filled by the time readCXL returns.
			_d.parse(in);
		}
		finally 
		{
			try {
				// Closing the read end also makes a transformer that is still writing get an
				// IOException, instead of staying blocked on a full pipe after a parse error.
				in.close();
			} catch (IOException ex) {}
		}
    }
    
    /**
     * String together previously added concepts, linking phrases,
     * etc. by filtering Hashtables.
     */
    protected void fixUpReferences()
    {
		// Runs between parsing and map generation, and its four steps must keep their order. Image
		// placeholders have to be settled before step 2 builds StyleSheet objects, because
		// StyleSheetInfo.getStyleSheet caches its first result and ignores later edits to the
		// styles table. Step 4 also sets the user-size flags that generateConceptMap reads.
		ObjectId id = null;

		//1) if ImageInfo instances are not found by the time the stylesheets are parsed then remove them
		for (Enumeration en = _styleSheets.elements (); en.hasMoreElements ();) {
			StyleSheetInfo ssi = (StyleSheetInfo) en.nextElement ();
			for (Enumeration en_2 = ssi.styles.keys (); en_2.hasMoreElements ();) {
				String key = (String) en_2.nextElement ();
				Object value = ssi.styles.get (key);
				// Bitmap entries hold the ImageInfo shared through _images. addImage sets its
				// image field when an image element with that id was decoded, so a placeholder
				// that is still empty here means no usable image arrived and the style entry is
				// dropped.
				if (value instanceof ImageInfo) {
					ExtIcon ei = ((ImageInfo) value).image;
					if (ei == null) {
						ssi.styles.remove (key);
						continue;
					} else {
						// The entry now holds the icon itself, so the built StyleSheet sees an
						// ExtIcon rather than the importer's wrapper record.
						ssi.styles.put (key, ei);
					}
				}
			}
		}

		//2) parse styles for all concepts and linking phrases
		for (Enumeration en = _styleSheets.elements (); en.hasMoreElements ();) {
			StyleSheetInfo ssInfo = (StyleSheetInfo) en.nextElement ();

			// The return value is discarded. The call builds each sheet's cached StyleSheet with
			// its parent chain linked, and generateConceptMap and the style-sheet groups later
			// receive those same objects.
			ssInfo.getStyleSheet();
		}
		
		//3) remove extra property info and put into respective entity hashtables
		for (Enumeration en = _htExtraProps.keys (); en.hasMoreElements ();) {
			id = (ObjectId) en.nextElement ();
			// Each table was filed by addExtraPropertyList under its properties-list id. The id is
			// tried against the resource id first, then the concept, linking-phrase, connection
			// and resource-link tables. A table whose id matches none of them is attached nowhere.
			Object data = _htExtraProps.get(id);
	
			if (data == null) continue;
			if (id.equals(_meta.rid)) { // EntityType is a ResourceInfo
				_mi.htExtraInfo = (Hashtable)data;
			} else if (_concepts.containsKey(id)) { // EntityType is a Concept
				NodeInfo ni = (NodeInfo) _concepts.get(id);
				ni.htExtraInfo = (Hashtable)data;
			} else if (_linkingPhrases.containsKey(id)) { // EntityType is a LinkingPhrase
				NodeInfo ni = (NodeInfo) _linkingPhrases.get(id);
				ni.htExtraInfo = (Hashtable)data;
			} else if (_connections.containsKey(id)) { // EntityType is a Connection
				ConnectionInfo ci = (ConnectionInfo) _connections.get(id);
				ci.htExtraInfo = (Hashtable)data;
			} else if (_resourceLinks.containsKey(id)) { // EntityType is a ResourceLink
				ResourceLinkInfo ri = (ResourceLinkInfo) _resourceLinks.get(id);
				ri.htExtraInfo = (Hashtable)data;
			}
		}
	
		//4) remove extra graphical property info and put into respective entity hashtables
		for (Enumeration en = _htExtraGProps.keys (); en.hasMoreElements ();) {
			id = (ObjectId) en.nextElement ();
			Object data = _htExtraGProps.get(id);
			
			// Empty graphical tables are skipped. For the resource entry, keys starting with
			// StyleSheetGroup_ are turned into style-sheet groups and removed, and only the keys
			// that remain become the map's extra graphical info.
			if (data == null || ((Hashtable)data).isEmpty()) continue;
			if (id.equals(_meta.rid)) {
				Hashtable ht = ((Hashtable)data);

				for (Enumeration en2 = ht.keys (); en2.hasMoreElements ();) {
					Object keyObj = en2.nextElement ();

					if (((String)keyObj).startsWith("StyleSheetGroup_")) {
						data = ht.get (keyObj);
						ht.remove (keyObj);
						// The value holds a group name followed by style-sheet ids, all separated
						// by colons. For example, Group1:ssA:ssB gives a group named Group1
						// holding sheets ssA and ssB, and getStyleSheetInfo creates an empty
						// record for any id not seen before. StringTokenizer skips empty tokens,
						// so doubled colons add nothing.
						StringTokenizer st = new StringTokenizer ((String)data,":");

						//first token is the group name so create it
						StyleSheetGroupInfo ssgi = new StyleSheetGroupInfo();
						ssgi.name = st.nextToken();

						while (st.hasMoreTokens ()) {
							StyleSheetInfo ssi = getStyleSheetInfo(st.nextToken ());
							ssgi.styleSheets.add (ssi);
						}
						//add the new stylesheetgroup to list;
						_vStyleSheetGroups.add (ssgi);
						// Builds and caches the group now, which also builds every member's
						// StyleSheet. generateConceptMap later receives this same cached group and
						// adds it to the map.
						ssgi.getStyleSheetGroup ();
					}
				}
				if (!ht.isEmpty()) {
					_mi.htExtraGInfo = ht; // EntityType is a ResourceInfo
				}

			} else if (_concepts.containsKey(id)) { // EntityType is a Concept
				NodeInfo ni = (NodeInfo) _concepts.get (id);
				Hashtable ht = ((Hashtable) data);

				for (Enumeration en2 = ht.keys (); en2.hasMoreElements ();) {
					String keyObj = (String) en2.nextElement();

					// user.set.width.height is consumed here and is not copied into the node's
					// extra info. Only the exact value true sets the flag, which keeps the stored
					// width and height from being reset to -1 when the map is built.
					if (keyObj.equals("user.set.width.height")) {
						data = ht.get (keyObj);
						if (data.equals("true")) {
							ni.bUserSetWidthHeight = true;
						}
						ht.remove (keyObj);
					}
				}
				// The other graphical keys stay attached to the node only if some remain after
				// that removal.
				if (!ht.isEmpty()) {
					ni.htExtraGInfo = ht;
				}
			} else if (_linkingPhrases.containsKey(id)) { // EntityType is a LinkingPhrase
				NodeInfo ni = (NodeInfo) _linkingPhrases.get(id);
				Hashtable ht = ((Hashtable)data);

				for (Enumeration en2 = ht.keys (); en2.hasMoreElements ();) {
					String keyObj = (String) en2.nextElement();
					// Linking phrases honour the same flag in the same way as concepts.
					if (keyObj.equals("user.set.width.height")) {
						data = ht.get(keyObj);
						if (data.equals("true")) {
							ni.bUserSetWidthHeight = true;
						}
						ht.remove(keyObj);
					}
				}
				if (!ht.isEmpty()) {
					ni.htExtraGInfo = ht;
				}
			} else if (_connections.containsKey(id)) { // EntityType is a Connection
				ConnectionInfo ci = (ConnectionInfo) _connections.get(id);
				// Connections and resource links take their graphical table unchanged; none of
				// their keys is consumed.
				ci.htExtraGInfo = (Hashtable)data;
			} else if (_resourceLinks.containsKey(id)) { // EntityType is a ResourceLink
				ResourceLinkInfo ri = (ResourceLinkInfo) _resourceLinks.get(id);
				ri.htExtraGInfo = (Hashtable)data;
			}
		}
    }
    
	/**
	 * Turns the res-meta values collected in _meta into a ResourceInfo. Absent title, description,
	 * owner name and creator name are given defaults before the constructor sees them, and those
	 * defaults are written back into _meta, so a second call finds them already set. When no
	 * format element was read, the mime type falls back to CMapCreationHelper.CmapMIMEType.
	 */
	protected ResourceInfo generateResourceInfo () throws InvalidParameterXcp
	{
        //create ResourceInfo for map:
        MIMEType mimetype = CMapCreationHelper.CmapMIMEType;
        if (_meta.mimetype != null) {
        	mimetype = new MIMEType(_meta.mimetype);
        }
        if (_meta.title == null) {
        	_meta.title = "Untitled";
        }
        if (_meta.description == null) {
        	_meta.description = "";
        }
        if (_meta.owner_name == null) {
        	_meta.owner_name = "";
        }
        if (_meta.creator_name == null) {
        	_meta.creator_name = "";
        }
        ResourceInfo ri = new ResourceInfo (_meta.title, _meta.description, _meta.owner_name, _meta.creator_name, mimetype);
        // Email and organization may still be null here; only the owner and creator names were
        // given defaults above.
        ri.setResourceOwnerInfo(_meta.owner_name, _meta.owner_email, _meta.owner_org);
        ri.setResourceCreatorInfo(_meta.creator_name, _meta.creator_email, _meta.creator_org);
        ri.setResourceAuthorInfo(_meta.author_name, _meta.author_email, _meta.author_org);
        if (_meta.otherTypeInfo != null) ri.setResourceOtherTypeInfo (_meta.otherTypeInfo);
        // These ids come from setSource. A placeholder part there leaves the matching field null,
        // and the setter for that id is skipped.
        if (_meta.rid != null) ri.setNewResourceId (_meta.rid);
        if (_meta.sid != null) ri.cacheServerId (_meta.sid);
        if (_meta.pid != null) ri.cacheProjectId (_meta.pid);
        
        if (_meta.keywords != null) ri.setKeywords (_meta.keywords);
        
        // Without a created date, the current time is used. A missing modified date then reuses
        // the value returned by getTimeResourceAddedRef.
        if (_meta.dateCreated != null) {
        	ri.setTimeResourceAddedRef (_meta.dateCreated);
        } else {
        	ri.setTimeResourceAddedRef (new ExtDate());
        }
        if (_meta.dateModified != null) {
        	ri.setTimeResourceModifiedRef (_meta.dateModified);
        } else {
        	ri.setTimeResourceModifiedRef (ri.getTimeResourceAddedRef());
        }
        // Language and country come from setResLanguage. A country without a language is ignored.
        if (_meta.language != null) {
        	Locale locale = null;
        	if (_meta.country != null) {
        		locale = new Locale (_meta.language, _meta.country);
        	} else {
        		locale = new Locale (_meta.language);
        	}
        	ri.setLocale(locale);
        }
        
        if (_meta.sizeBytesStr != null && _meta.sizeBytesStr.length() > 0) {
	        long sizeBytes = -1;
	        // The extent text is read as a number, then SIZE_UNITS_DELIMITER, then a unit. For
	        // "2048 bytes" the space is at index 4, which gives 2048. Text with no space, or text
	        // starting with one, leaves sizeBytes at -1, and that -1 is still stored. A prefix
	        // that is not a whole number makes Long.valueOf throw NumberFormatException out of
	        // this method.
	        int idx = _meta.sizeBytesStr.indexOf (SIZE_UNITS_DELIMITER);
	
	        if (idx > 0) {
	        	String str = _meta.sizeBytesStr.substring(0, idx);
	        	if (str != null &&
	        		str.length() > 0)
	        		sizeBytes = Long.valueOf (str).longValue();
	        }
	        ri.setResourceSize(sizeBytes);
        }
        if (_meta.refURI != null) {
        }
        if (_meta.locURL != null) {
        }
        ri.updateHashtable();
        return ri;
	}

	/**
	 * Separator between the number and its unit in a res-meta extent value.
	 */
	public static final String SIZE_UNITS_DELIMITER = " ";

	/**
	 * Builds the GraphicalConceptMap from the records that fixUpReferences completed, in a set
	 * order: map-level style sheets and resource info, then concepts, linking phrases,
	 * connections, resource groups, parent links and style-sheet groups. Connections, groups and
	 * parents reach nodes through the gn field that the node loops fill, so those loops must run
	 * first. A problem with one entity is printed and that entity is skipped, without failing the
	 * map. Hashtable enumeration order is unspecified, so nodes are not created in document order.
	 */
	protected ConceptMap generateConceptMap ()
    {
		//pull out the Default, LatestChanges and Named style sheets
		StyleSheet defaultSS = _mi.styleSheet == null ? null : _mi.styleSheet.getStyleSheet(); 
		// Any of the three may be null when setMapInfo never ran, or, for the named sheet, when no
		// default-stylesheet-id was given. getStyleSheet is cached, so these are the same objects
		// that other references resolve to.
		StyleSheet latestChangesSS = _mi.latestChangesSS == null ? null : _mi.latestChangesSS.getStyleSheet(); 
		StyleSheet namedSS = _mi.defaultNamedStyleSheet == null ? null : _mi.defaultNamedStyleSheet.getStyleSheet();

		ResourceInfo ri = null;
        try {
        	ri = generateResourceInfo();
        	// The mime type is forced to the cmap type whatever the format element said. If
        	// generateResourceInfo throws, this line is skipped and createCmap receives a null
        	// ResourceInfo.
        	ri.setResourceMIMETypeRef (CMapCreationHelper.CmapMIMEType);
        } catch (InvalidParameterXcp error) {
        	error.printStackTrace();
        }
		GraphicalConceptMap gmap = CMapCreationHelper.createCmap
									(ri,
									 null,
									 _mi.header,
									 _mi.footer,
									 _mi.width,
									 _mi.height,
									 defaultSS,
									 latestChangesSS,
									 namedSS,
									 _mi.htExtraInfo, 
									 _mi.htExtraGInfo);
		boolean hasXY = false;
		Vector styleSheetRules = null;
		NodeInfo parentNode = null;
		ObjectId parent_id = null;
		// Holds the nodes that name a parent. Parents are linked only after every node exists,
		// because a parent may come later in the enumeration.
		Vector vParentNodes = new Vector(11);
		for (Enumeration en = _concepts.elements(); en.hasMoreElements ();) {
			NodeInfo ni = (NodeInfo)en.nextElement ();
	
			//start building the style info
			styleSheetRules = ni.localStyles;
			StyleSheet styleSheet = (ni.styleSheet == null ? null : ni.styleSheet.getStyleSheet());
	
			//if the node size is auto-computed by map initially then remove the width and height props stored vs. user-changed ones
			if (!ni.bUserSetWidthHeight) {
				// For example, a stored width of 140 reaches addConcept as -1 unless
				// fixUpReferences saw user.set.width.height set to true for this node.
				ni.width = -1;
				ni.height = -1;
			}
	
			//if the minWidth/minHeight props exist then use them as width and height
			if (ni.minWidth != -1 && ni.minHeight != -1) {
				// The minimums override the size only when both were given, even a size the user
				// set. With minWidth 80 and minHeight 30, the concept is 80 by 30 whatever the
				// appearance's width and height said.
				ni.width = ni.minWidth;
				ni.height = ni.minHeight;
			}
			if (ni.x >= 0 || ni.y >= 0) {
				// A single node with either coordinate at 0 or above counts as positioned. The
				// flag only decides whether HAS_ANY_POS_INFO is set to false at the end.
				hasXY = true;
			}
			// The returned GraphicalNode is kept in the record so that later loops can reach it by
			// node id.
			ni.gn = CMapCreationHelper.addConcept
							(gmap, ni.id,
							 null,
							 ni.label,
							 null,
							 ni.shortComment,
							 ni.longComment,
							 null,
							 ni.uri,
							 ni.editLocked,
							 ni.groupType,
							 ni.groupOrder,
							 ni.groupConnected, 
							 styleSheetRules,
							 styleSheet,
							 ni.x, ni.y,
							 ni.width, ni.height,
							 null,
							 ni.bExpanded,
							 ni.htExtraInfo, 
							 ni.htExtraGInfo);
    
			if (ni.gn == null) {
				System.out.println("*** CXLImporter:GeneratingMap: Error adding Concept: id = " + ni.id);
				continue;
			}
			if (ni.parent_id != null) {
				// Only nodes that were actually created are queued for parenting; failed ones were
				// skipped above.
				vParentNodes.add(ni);
			}
			if (ni.weight != null) {
				// The state attribute, parsed to a Double in addNode, goes into the node's own map
				// under _weight. The changeable flag is stored under the key spelled
				// _weightIsChangable.
				ni.gn.getNodeRef().put ("_weight", ni.weight); 
			}
			if (ni.weightIsChangeable != null) {
				ni.gn.getNodeRef().put ("_weightIsChangable", ni.weightIsChangeable);
			}
		}
	
		for (Enumeration en = _linkingPhrases.elements (); en.hasMoreElements ();) {
			// Linking phrases go through the concept steps, except that minWidth and minHeight are
			// not applied and any collected if-rules are stored on the node.
			NodeInfo ni = (NodeInfo) en.nextElement ();
	
			//start building the style info
			styleSheetRules = ni.localStyles;
			StyleSheet styleSheet = (ni.styleSheet == null ? null : ni.styleSheet.getStyleSheet());
	
			//if the node size is auto-computed by map initially then remove the width and height props stored vs. user-changed ones
			if (!ni.bUserSetWidthHeight) {
				ni.width = -1;
				ni.height = -1;
			}
			if (ni.x >= 0 || ni.y >= 0) {
				hasXY = true;
			}
			ni.gn = CMapCreationHelper.addLinkingPhrase
							(gmap, ni.id, 
							 null,
							 ni.label,
							 null,
							 ni.shortComment,
							 ni.longComment,
							 null,
							 ni.uri,
							 ni.editLocked,
							 ni.groupType,
							 ni.groupOrder, 
							 ni.groupConnected,
							 styleSheetRules,
							 styleSheet,
							 ni.x, ni.y,
							 ni.width, ni.height,
							 null,
							 ni.bExpanded,
							 ni.htExtraInfo, 
							 ni.htExtraGInfo);
    
			if (ni.gn == null) {
				System.out.println("*** CXLImporter:GeneratingMap: Error adding LinkingPhrase: id = " + ni.id);
				continue;
			}
			if (ni.parent_id != null) {
				vParentNodes.add(ni);
			}
			if (ni.weight != null) {
				ni.gn.getNodeRef().put ("_weight", ni.weight);
			}
			if (ni.weightIsChangeable != null) {
				ni.gn.getNodeRef().put ("_weightIsChangable", ni.weightIsChangeable);
			}
			if (ni.vRules != null) {
				// The rule strings built by addIfRule and attached by addNode are stored together
				// as one ExtVector under _rulesVector.
				ni.gn.getNodeRef().put ("_rulesVector", ni.vRules);
			}
		}
		GraphicalNode gn_1 = null;
		GraphicalNode gn_2 = null;
		ConnectionInfo ci = null;
		for (Enumeration en = _connections.elements (); en.hasMoreElements ();) {
			gn_1 = gn_2 = null;
			ci = (ConnectionInfo) en.nextElement ();
	
			// An endpoint id is looked up among concepts first, then among linking phrases. A
			// record whose graphical node failed to be created counts as not found.
			NodeInfo ni = (NodeInfo) _concepts.get(ci.firstNode_id);
			if (ni == null) {
				ni = (NodeInfo) _linkingPhrases.get (ci.firstNode_id);
			}
			if (ni != null) {
				gn_1 = ni.gn;
			}
			ni = (NodeInfo) _concepts.get (ci.secondNode_id);
			if (ni == null) {
				ni = (NodeInfo) _linkingPhrases.get(ci.secondNode_id);
			}
			if (ni != null) {
				gn_2 = ni.gn;
			}
			if (gn_1 != null && gn_2 != null) {
				//generate style sheet:
				StyleSheet styleSheet = (ci.styleSheet == null ? null : ci.styleSheet.getStyleSheet());
	
				// firstConnPt and secondConnPt stay -1 when from-pos or to-pos was absent, and
				// vCtrlPts stays null when no control points were queued.
				ci.gCon = CMapCreationHelper.addConnection
								(ci.id,
								 null,
								 gn_1,
								 ci.firstConnPt,
								 gn_2,
								 ci.secondConnPt,
								 styleSheet,
								 ci.bBidirectional,
								 ci.vCtrlPts,
								 ci.htExtraInfo, 
								 ci.htExtraGInfo);
				if (ci.gCon == null) {
					System.out.println("*** CXLImporter:GeneratingMap: Error adding Connection: id = " + ci.id);
				}
			} else {
				if (gn_1 == null) {
					System.out.println("*** CXLImporter:GeneratingMap: Error adding Connection: can't find from = " + ci.firstNode_id);
				}
				if (gn_2 == null) {
					System.out.println("*** CXLImporter:GeneratingMap: Error adding Connection: can't find to = " + ci.secondNode_id);
				}
			}
		}
		ResourceGroupInfo rgi = null;
		ResourceLinkInfo rli = null;
		for (Enumeration en = _resourceGroups.elements (); en.hasMoreElements ();) {
			gn_1 = null;
			rgi = (ResourceGroupInfo) en.nextElement ();

			// A group attaches to a concept or linking phrase found by its parent id. A group
			// whose parent is absent, or whose parent failed to build, is skipped.
			parent_id = rgi.parent_id;
			if (parent_id == null) {
				System.out.println("*** CXLImporter:GeneratingMap: Error adding ResGrp: no parent = " + rgi.iconName);
				continue;
			}
			parentNode = (NodeInfo) _concepts.get(parent_id);
			if (parentNode == null) {
				parentNode = (NodeInfo) _linkingPhrases.get(parent_id);
			}
			if (parentNode != null) {
				gn_1 = parentNode.gn;
			}
			if (gn_1 == null) {
				System.out.println("*** CXLImporter:GeneratingMap: Error adding ResGrp: can't find parent = " + parent_id);
				continue;
			}

			// A group of type shortcut does not become a visible group; its first link becomes the
			// node's shortcut. addResourceGroup never stores a group with no links, so
			// firstElement always has an element to return.
			if (rgi.iconName != null &&	rgi.iconName.trim().toLowerCase().equals("shortcut")) {
				parentNode.shortcut = (ResourceLinkInfo)rgi.vResourceLinkInfos.firstElement();
				if (parentNode.shortcut == null) {
					System.out.println("*** CXLImporter:GeneratingMap: Error setting Shortcut: can't find resLink = " + parentNode.shortcut);
				} else {
					CMapCreationHelper.setNodeShortCut(parentNode.gn,
						   	  						   parentNode.shortcut.id, 
							  						   parentNode.shortcut.rr, 
							  						   parentNode.shortcut.label,
							  						   parentNode.shortcut.description, 
							  						   parentNode.shortcut.cachedName, 
							  						   parentNode.shortcut.mimeType, 
							                           parentNode.shortcut.focus, parentNode.shortcut.htExtraInfo);
				}
			} else {
				// Other groups are created under the parent node with the icon name that
				// getResourceGroupType chose. Their links are added in the order the resource
				// elements appeared.
				rgi.grg = CMapCreationHelper.addResourceGroup(gn_1, rgi.id, null, rgi.iconName, null, null, rgi.htExtraInfo, rgi.htExtraGInfo, false);
				if (rgi.grg == null) {
					System.out.println("*** CXLImporter:GeneratingMap: Error adding ResGrp: id = " + rgi.iconName + ":" + rgi.parent_id);
					continue;
				}
				for (Enumeration en_2 = rgi.vResourceLinkInfos.elements (); en_2.hasMoreElements ();) {
					rli = (ResourceLinkInfo) en_2.nextElement ();
					// A link without a resource-appearance element has no style sheet record and
					// gets null.
					StyleSheet styleSheet = (rli.styleSheet == null ? null : rli.styleSheet.getStyleSheet());
	
					rli.grl = CMapCreationHelper.addResourceLink
									(rgi.grg,
									 rli.id,
									 null,
									 rli.rr,
									 rli.label,
									 rli.description,
									 rli.cachedName,
									 rli.resourceURL,
									 rli.mimeType,
									 rli.focus,
									 styleSheet, 
									 rli.htExtraInfo, 
									 rli.htExtraGInfo, 
									 false);
					if (rli.grl == null) {
						System.out.println("*** CXLImporter:GeneratingMap: Error adding ResLink: id = " + rli.id);
						continue;
					}
				}
			}
		}
		if (!vParentNodes.isEmpty()) {
			Object[] vs = vParentNodes.toArray();
			for (int i = 0, size = vs.length; i < size; i++) {
				NodeInfo ni = (NodeInfo)vs[i];
	
				// Parents are resolved by id among concepts, then among linking phrases, so a
				// concept may have a linking-phrase parent and the other way round.
				parentNode = (NodeInfo) _concepts.get(ni.parent_id);
				if (parentNode == null) {
					parentNode = (NodeInfo) _linkingPhrases.get (ni.parent_id);
				}
				if (ni.gn == null || parentNode == null || parentNode.gn == null) {
					if (ni.gn == null) {
						System.out.println("*** CXLImporter:GeneratingMap: Error setting Parent: No GraphicalRep = " + ni.id);
					}
					if (parentNode == null) {
						System.out.println("*** CXLImporter:GeneratingMap: Error setting Parent: can't find parent = " + ni.parent_id);
					} else if (parentNode.gn == null) {
						System.out.println("*** CXLImporter:GeneratingMap: Error setting Parent: No parent GraphicalRep = " + parentNode.id);
					}
				} else {
					CMapCreationHelper.setNodeParent(ni.gn, parentNode.gn);
				}
			}
		}
		// These groups come from the StyleSheetGroup_ keys handled in fixUpReferences. A group
		// already in the map raises DuplicateElementXcp, which is ignored.
		if (!_vStyleSheetGroups.isEmpty()) {
			StyleSheetGroupInfo ssgi = null;
			StyleSheetGroup ssg = null;
			Object[] vs = _vStyleSheetGroups.toArray();
			for (int i = 0, size = vs.length; i < size; i++) {
				ssgi = (StyleSheetGroupInfo)vs[i];
				ssg = ssgi.getStyleSheetGroup();
				if (ssg == null) continue;
				try {
					gmap.addStyleSheetGroup(ssg);
				}
				catch (DuplicateElementXcp error) {}
			}
		}
		// The ConceptMap is also kept in _cmap for this instance.
		_cmap = gmap.getConceptMapRef();
		if (!hasXY) {
			// Set only when no node had a coordinate of 0 or more. When some node did, the key is
			// left as createCmap made it.
			_cmap.putTrans("HAS_ANY_POS_INFO", Boolean.FALSE);
		}
        return _cmap;
    }
    
	/**
	 * Receives the body text of res-meta/title unchanged. The setters in this group store raw
	 * text, and generateResourceInfo applies defaults later.
	 */
	public void setResTitle (String title)
	{
		_meta.title = title;
	}

	public void setResDescription (String description)
	{
		_meta.description = description;
	}

	/**
	 * The three values come from the body text of the FN, EMAIL and ORG/Orgname children of
	 * rightsHolder. Each is null when its child is absent.
	 */
	public void setResOwner(String name, String email, String org)
	{
		_meta.owner_name = name;
		_meta.owner_email = email;
		_meta.owner_org = org;
	}
	
	/**
	 * Filled from res-meta/creator, using the same three children as the owner.
	 */
	public void setResCreator (String name, String email, String org)
	{
		_meta.creator_name = name;
		_meta.creator_email = email;
		_meta.creator_org = org;
	}
	
	/**
	 * Filled from res-meta/contributor. The author fields get no defaults in generateResourceInfo.
	 */
	public void setResAuthor (String name, String email, String org)
	{
		_meta.author_name = name;
		_meta.author_email = email;
		_meta.author_org = org;
	}

	/**
	 * A value that parseISO8601Date cannot read becomes the current time, so a bad created date
	 * never leaves the field null.
	 */
	public void setResDateCreated (String dateCreated)
	{
		_meta.dateCreated = new ExtDate (parseISO8601Date(dateCreated));
	}

	/**
	 * Parsed the same way as the created date; a bad value also becomes the current time.
	 */
	public void setResDateModified (String dateModified)
	{
		_meta.dateModified = new ExtDate (parseISO8601Date(dateModified));
	}
	
	/**
	 * Splits a tag such as en-US into language en and country US. Parts after the second are
	 * ignored, and an empty or null tag leaves both fields as they were.
	 */
	public void setResLanguage (String languageTag)
	{
		if (languageTag == null || languageTag.length() <= 0) return;
		String[] temp = languageTag.split ("-");
		_meta.language = temp[0];
		if (temp.length > 1) {
			_meta.country = temp[1];
		}
	}
	
	/**
	 * Kept as text; generateResourceInfo wraps it in a MIMEType.
	 */
	public void setResMimeType (String mimetype)
	{
		_meta.mimetype = mimetype;
	}
	
	/**
	 * Copied into the ResourceInfo only when the type element was present.
	 */
	public void setResOtherTypeInfo (String type)
	{
		_meta.otherTypeInfo = type;
	}
	
	/**
	 * Expects exactly four colon-separated parts. The first is not used, and the others give the
	 * server, project and resource ids. Each is skipped when it equals its placeholder ?SID?,
	 * ?FID? or ?RID?, compared without case. For a:s1:?FID?:r1, sid becomes s1, rid becomes r1 and
	 * pid is left alone. Any other number of parts is ignored entirely.
	 */
	public void setSource (String source)
	{
		if (source == null) return;
		String[] temp = source.split (":");
		if (temp.length != 4) return;
		if (!temp[1].equalsIgnoreCase ("?SID?")) _meta.sid = new ObjectId(temp[1]);
		if (!temp[2].equalsIgnoreCase ("?FID?")) _meta.pid = new ObjectId(temp[2]);
		if (!temp[3].equalsIgnoreCase ("?RID?")) _meta.rid = new ObjectId(temp[3]); 
	}

	public void setResReferenceURI (String refURI)
	{
		_meta.refURI = refURI;
	}

	public void setResLocationURL (String locURL)
	{
		_meta.locURL = locURL;
	}

	/**
	 * Raw extent text such as "2048 bytes"; generateResourceInfo does the parsing.
	 */
	public void setResSize (String size)
	{
		_meta.sizeBytesStr = size;
	}

	/**
	 * Splits on commas with StringTokenizer, so empty items vanish and surrounding spaces are
	 * kept. For example, "a, b,,c" gives a, " b" and c.
	 */
	public void setResKeywords (String keywords)
	{
		StringTokenizer st = new StringTokenizer (keywords, ",");
		_meta.keywords = new Vector(st.countTokens());
		while (st.hasMoreTokens ()) {
			_meta.keywords.add (st.nextToken());
		}
	}

	/**
	 * Reads the attributes of cmap/map. A width or height that fails to parse becomes -1, and an
	 * absent one keeps the -1 default. The _Default_ and _LatestChanges_ sheet records are
	 * registered here even when no style-sheet element defines them. An absent
	 * default-stylesheet-id leaves the named sheet null.
	 */
	public void setMapInfo(String root_id, 
						   String header, 
						   String footer,
						   String width, 
						   String height,
						   String defaultNamedStyle_id)
	{
		if ((root_id != null)) {
			_mi.rootConcept_id = new ObjectId(root_id);
		}
		_mi.header = XMLHelper.b64decodeIfNeeded(header);
		_mi.footer = XMLHelper.b64decodeIfNeeded(footer);
		try {
			if ((width != null)) {
				_mi.width = Integer.parseInt (XMLHelper.b64decodeIfNeeded(width));
			}
		} catch (NumberFormatException e) {
			_mi.width = -1;
		}
		try {
			if ((height != null)) {
				_mi.height = Integer.parseInt (XMLHelper.b64decodeIfNeeded(height));
			}
		} catch (NumberFormatException e) {
			_mi.height = -1;
		}
		_mi.defaultNamedStyleSheet = getStyleSheetInfo(defaultNamedStyle_id);  
		_mi.styleSheet = getStyleSheetInfo("_Default_");
		_mi.latestChangesSS = getStyleSheetInfo("_LatestChanges_");
	}

	/**
	 * The parameter order follows the concept rule. addNode takes label before parent id, and the
	 * state attribute is passed in as the node's weight.
	 */
	public void addConcept(String id,
						   String parent_id,
						   String label,
						   String short_comment,
						   String long_comment,
						   String uri,
						   String edit_locked,
						   String state,
						   String stateIsChangeable, 
						   String groupType,
						   String groupOrder,
						   String groupConnected)
	{
		addNode(id, label, parent_id, short_comment, long_comment, uri,
				edit_locked, _concepts, state, stateIsChangeable,
				groupType, groupOrder, groupConnected);
	}

	/**
	 * Same as addConcept, but files the node in _linkingPhrases. If-rules queued by child if-rule
	 * elements attach to this phrase, because those children close before it.
	 */
	public void addLinkingPhrase(String id,
				 				 String parent_id,
				 				 String label,
				 				 String short_comment,
				 				 String long_comment,
				 				 String uri,
				 				 String edit_locked,
				 				 String state,
				 				 String stateIsChangeable, 
				 				 String groupType,
				 				 String groupOrder,
				 				 String groupConnected)
	{
        addNode(id, label, parent_id, short_comment, long_comment, uri,
            	edit_locked, _linkingPhrases, state, stateIsChangeable,
            	groupType, groupOrder, groupConnected);
	}
	/**
	 * Serialises one if-rule as a colon-separated string and queues it for the next node added by
	 * addNode, which is the enclosing linking phrase. Nothing is queued without a check, a
	 * condition node and a true result. An absent false result or reverse flag becomes NULL, so
	 * check eq, node n1 and true result a give IfRule:eq:n1:a:NULL:NULL.
	 */
	public void addIfRule (String conditionCheck, String conditionNodeId, String resultIfTrue, String resultIfFalse, String reverseNodes)
	{
		if (conditionCheck == null || conditionNodeId == null || resultIfTrue == null) return; //not allowed
		String rule = "IfRule:" + conditionCheck + ":" + conditionNodeId + ":" + resultIfTrue + ":" + (resultIfFalse == null ? "NULL" : resultIfFalse) + ":" + (reverseNodes == null ? "NULL" : reverseNodes);
		
		_vRules.addElement(rule);
	}
	/**
	 * Records a connection between two node ids. The endpoints are resolved only in
	 * generateConceptMap, so they may name nodes that are listed later. Without a from-id or a
	 * to-id nothing is recorded, and an element without an id gets a fresh ObjectId.
	 */
	public void addConnection(String id,
							  String parent_id,
							  String from_id,
							  String to_id,
							  String isBidirectional)
	{
		ObjectId ob_id = null;
		if ((from_id == null) || (to_id == null)) {
			return;  // not allowed
		}
		if (id == null) {
			ob_id = new ObjectId();
		} else {
			ob_id = new ObjectId(id);
		}
		// A record that addConnectionAppearance already made for the same id is reused, so the
		// appearance data survives.
		ConnectionInfo ci = (ConnectionInfo) _connections.get(ob_id);
		if (ci == null) {
			ci = new ConnectionInfo();
			ci.id = ob_id;
			_connections.put(ob_id, ci);
		}
		ci.firstNode_id  = new ObjectId(from_id);
		ci.secondNode_id  = new ObjectId(to_id);
		if ((isBidirectional != null)) {
			// Only the text true, in any case, makes the connection bidirectional.
			ci.bBidirectional = XMLHelper.b64decodeIfNeeded(isBidirectional).equalsIgnoreCase ("true");
		}
	}
	
	/**
	 * Takes every resource link queued since the last group, which are this element's resource
	 * children, because their rules fire first. A group with no parent-id or no queued links is
	 * not recorded. The queue is replaced rather than cleared, so the group keeps its own Vector.
	 */
	public void addResourceGroup (String parent_id, String groupType)
	{
		if (parent_id == null || _vResourceLinks.isEmpty()) return;
		ResourceGroupInfo rgi = new ResourceGroupInfo();
		rgi.parent_id = new ObjectId(parent_id);
		rgi.iconName = getResourceGroupType (XMLHelper.b64decodeIfNeeded(groupType));
		rgi.vResourceLinkInfos = _vResourceLinks;
		_vResourceLinks = new Vector(5);
		_resourceGroups.add(rgi);
	}
	
	/**
	 * Maps a group-type name, trimmed and compared without case, to an icon name. Null or an
	 * unknown name gives the default rg:text/html, and shortcut gives the bare word that
	 * generateConceptMap checks for.
	 */
	public String getResourceGroupType (String groupType)
	{
		String iconName = "rg:text/html"; // default
		if (groupType == null) return iconName;
		String lowerCased = groupType.trim().toLowerCase();
		if (lowerCased.equals ("unknown")) {
			iconName = "rg:x-unknown/x-unknown";
		} else if (lowerCased.equals ("image")) {
			iconName = "rg:image";
		} else if (lowerCased.equals ("soup")) {
			iconName = "rg:x-soup/x-storable";
		} else if (lowerCased.equals ("html")) {
			iconName = "rg:x-compositehtml/x-storable";
		} else if (lowerCased.equals ("cmap")) {
			iconName = "rg:x-cmap/x-storable";
		} else if (lowerCased.equals ("text")) {
			iconName = "rg:text/plain";
		} else if (lowerCased.equals ("text-and-image")) {
			iconName = "rg:text/html"; // default
		} else if (lowerCased.equals ("audio")) {
			iconName = "rg:audio";
		} else if (lowerCased.equals ("video")) {
			iconName = "rg:video";
		} else if (lowerCased.equals ("executable")) {
			iconName = "rg:x-exec";
		} else if (lowerCased.equals ("discussion-thread")) {
			iconName = "rg:x-cdt/x-mbx";
		} else if (lowerCased.equals ("organizer")) {
			iconName = "rg:x-org/x-storable";
		} else if (lowerCased.equals ("email")) {
			iconName = "rg:x-orgemail/x-storable";
		} else if (lowerCased.equals ("shortcut")) {
			iconName = "shortcut";
		} else if (lowerCased.equals ("webaddress")) {
			iconName = "rg:text/x-url";
		}
		return iconName;
	}
	
	/**
	 * Records one resource of the current group. It needs either all three of server, folder and
	 * resource ids, or a URL; otherwise nothing happens. A new record is also queued in
	 * _vResourceLinks for addResourceGroup, while an existing record with the same id is only
	 * updated.
	 */
	public void addResourceLink (String id,
								 String label,
								 String description,
								 String cachedName,
								 String mimeType,
								 String resourceServerId,
								 String resourceFolderId,
								 String resourceId, 
								 String resourceURL, 
								 String focus)
	{
		ObjectId ob_id = null;
		if ((resourceServerId == null || resourceFolderId == null || resourceId == null) && (resourceURL == null)) {
			return;  // not allowed
		}
		if (id == null) {
			ob_id = new ObjectId();
		} else {
			ob_id = new ObjectId(id);
		}
		ResourceLinkInfo ri = (ResourceLinkInfo)_resourceLinks.get(ob_id);
		if (ri == null) {
			ri = new ResourceLinkInfo();
			ri.id = ob_id;
			_resourceLinks.put(ob_id, ri);
			_vResourceLinks.add(ri);
		}
		// Label, description and cached name are overwritten on every call, taking null when the
		// attribute is absent.
		ri.label = XMLHelper.b64decodeIfNeeded(label);
		ri.description = XMLHelper.b64decodeIfNeeded(description);
		ri.cachedName = XMLHelper.b64decodeIfNeeded(cachedName);
		if ((mimeType != null)) {
			try {
				// An unparsable mime type is ignored and leaves mimeType as it was.
				ri.mimeType = new MIMEType(XMLHelper.b64decodeIfNeeded(mimeType));
			} catch (InvalidParameterXcp ex) {}
		}
		String pis = "";
		// The three ids become one reference string: server s, folder f and resource r give
		// serverId=s;projectId=f;resourceId=r;. With only a URL the string stays empty and no
		// ResourceReference is made.
		if (resourceServerId != null && resourceFolderId != null && resourceId != null) {
			pis += "serverId=" + resourceServerId + ";";
			pis += "projectId=" + resourceFolderId + ";";
			pis += "resourceId=" + resourceId + ";";
		}
		if ((resourceURL != null)) {
			ri.resourceURL = XMLHelper.b64decodeIfNeeded(resourceURL);
		}
		if (pis.length() > 0) {
			try {
				ri.rr = new ResourceReference (pis);
			} catch (InvalidParameterXcp ex) {}
		}
		if (focus != null) {
			// focus-entity-id is used as given, without base64 decoding.
			ri.focus = new ObjectId (focus);
		}
	}

	/**
	 * Forwards every concept-appearance attribute to addNodeAppearance along with the concept
	 * table, which is also how the concept style type gets chosen.
	 */
	public void addConceptAppearance
					(String id,
				 	String x,
				 	String y,
				 	String width,
				 	String height,
				 	String minWidth,
				 	String minHeight,
				 	String maxWidth,
				 	String bExpanded,
				 	String drawOrderStr,
				 	String font_name,
				 	String font_size,
				 	String font_style,
				 	String font_color,
				 	String font_leading,
					String blank_line_height,
				 	String text_margin,
				 	String text_align,
				 	String back_color,
				 	String back_image,
				 	String image_style,
				 	String image_align,
				 	String border_color,
				 	String border_style,
				 	String border_thick,
				 	String border_shape,
				 	String border_radius_arc, 
				 	String border_shadow_color, 
				 	String stylesheet_id,
					String spaceBetweenChildren,
					String spaceBetweenParentAndChildren)
	{
        addNodeAppearance
						(id, x, y, width, height,
				  		 minWidth, minHeight, maxWidth,
						 bExpanded, drawOrderStr,
				    	 font_name, font_size, font_style,
				     	 font_color, font_leading, blank_line_height,
				     	 text_margin,
				     	 text_align, back_color,
				     	 back_image, image_style, image_align,
				     	 border_color, border_style, border_thick,
				     	 border_shape, border_radius_arc, border_shadow_color,
				     	 stylesheet_id,
						 spaceBetweenChildren,
						 spaceBetweenParentAndChildren,
						 _concepts);
	}

	/**
	 * Linking-phrase counterpart of addConceptAppearance; it passes the linking-phrase table.
	 */
	public void addLinkingPhraseAppearance
					(String id,
				 	String x,
				 	String y,
				 	String width,
				 	String height,
					 String minWidth,
					 String minHeight,
					 String maxWidth,
					 String bExpanded,
					 String drawOrderStr,
				 	String font_name,
				 	String font_size,
				 	String font_style,
				 	String font_color,
				 	String font_leading,
					 String blank_line_height,
				 	String text_margin,
				 	String text_align,
				 	String back_color,
				 	String back_image,
				 	String image_style,
				 	String image_align,
				 	String border_color,
				 	String border_style,
				 	String border_thick,
				 	String border_shape,
				 	String border_radius_arc, 
				 	String border_shadow_color, 
				 	String stylesheet_id,
					String spaceBetweenChildren,
					String spaceBetweenParentAndChildren)
	{
        addNodeAppearance
						(id, x, y, width, height,
						 minWidth, minHeight, maxWidth,
						 bExpanded, drawOrderStr,
				    	 font_name, font_size, font_style,
				     	 font_color, font_leading, blank_line_height,
				     	 text_margin,
				     	 text_align, back_color,
				     	 back_image, image_style, image_align,
				     	 border_color, border_style, border_thick,
				     	 border_shape, border_radius_arc, border_shadow_color,
				     	 stylesheet_id,
						 spaceBetweenChildren,
						 spaceBetweenParentAndChildren,
						 _linkingPhrases);
	}
	/**
	 * Turns one localized-style element into LocalStyleInfo entries that all cover the same begin
	 * and end indices, and queues them in _vLocalStyles. The enclosing appearance element closes
	 * after its children, so addNodeAppearance then moves the queue into that node. An absent or
	 * unparsable begin or end stays at -99.
	 */
	public void addLocalizedStyle(String beginIndex, 
								  String endIndex, 
								  String font_name, 
								  String font_size, 
								  String font_style, 
								  String font_color)
	{
		int bgn = -99;
		int end = -99;
		if (beginIndex != null) {
			try {
				bgn = Integer.parseInt(XMLHelper.b64decodeIfNeeded(beginIndex));
			} catch (NumberFormatException e) {}
		}
		if (endIndex != null) {
			try {
				end = Integer.parseInt(XMLHelper.b64decodeIfNeeded(endIndex));
			} catch (NumberFormatException e) {}
		}
		if (font_name != null) {
			LocalStyleInfo lsi = new LocalStyleInfo();
			lsi._startIndex = bgn;
			lsi._endIndex = end;
			lsi._attrib = TextAttribute.FAMILY;
			lsi._value = XMLHelper.b64decodeIfNeeded(font_name);
			_vLocalStyles.add(lsi); 
		}
		if (font_size != null) {
			try {
				// A size that Float cannot parse adds no entry; the name, color and style entries
				// are unaffected.
				Float sz = new Float(XMLHelper.b64decodeIfNeeded(font_size));
				
				LocalStyleInfo lsi = new LocalStyleInfo();
				lsi._startIndex = bgn;
				lsi._endIndex = end;
				lsi._attrib = TextAttribute.SIZE;
				lsi._value = sz;
				_vLocalStyles.add(lsi); 
			} catch (NumberFormatException e) {}
		}
		if (font_color != null) {
			LocalStyleInfo lsi = new LocalStyleInfo();
			lsi._startIndex = bgn;
			lsi._endIndex = end;

			lsi._attrib = TextAttribute.FOREGROUND;
			// The color text uses the r,g,b,a form that getRGBAColor reads.
			lsi._value = getRGBAColor(XMLHelper.b64decodeIfNeeded(font_color));
			_vLocalStyles.add(lsi); 
		}
		if (font_style != null) {
			String styleLabel = XMLHelper.b64decodeIfNeeded(font_style);
			// plain adds four entries that reset weight, posture, underline and superscript over
			// the range. Earlier entries are not removed.
			if (styleLabel.trim().toLowerCase().equals("plain")) {
				// then wipe-out the previous settings
				LocalStyleInfo lsi = new LocalStyleInfo();
				lsi._startIndex = bgn;
				lsi._endIndex = end;
				lsi._attrib = TextAttribute.WEIGHT;
				lsi._value = TextAttribute.WEIGHT_REGULAR;
				_vLocalStyles.add(lsi); 
				
				LocalStyleInfo lsi_2 = new LocalStyleInfo();
				lsi_2._startIndex = bgn;
				lsi_2._endIndex = end;
				lsi_2._attrib = TextAttribute.POSTURE;
				lsi_2._value = TextAttribute.POSTURE_REGULAR;
				_vLocalStyles.add(lsi_2); 
				
				LocalStyleInfo lsi_3 = new LocalStyleInfo();
				lsi_3._startIndex = bgn;
				lsi_3._endIndex = end;
				lsi_3._attrib = TextAttribute.UNDERLINE;
				lsi_3._value = GraphicalNode.UNDERLINE_OFF;
				_vLocalStyles.add(lsi_3); 
				
				LocalStyleInfo lsi_4 = new LocalStyleInfo(); 
				lsi_4._startIndex = bgn;
				lsi_4._endIndex = end;
				lsi_4._attrib = TextAttribute.SUPERSCRIPT;
				lsi_4._value = GraphicalNode.SUPERSCRIPT_OFF;
				_vLocalStyles.add(lsi_4);
				
			} else {
				// Other values are |-separated flags, each giving one entry: bold|italic yields a
				// bold weight entry and an oblique posture entry. Underline and the script flags
				// match by prefix, the others match exactly, and unknown flags are skipped.
				String[] temps = styleLabel.split ("\\|");
				for (int i = 0, size = temps.length; i < size; i++) {
					String styleTemp = temps[i].trim().toLowerCase();
					LocalStyleInfo lsi = new LocalStyleInfo();
					lsi._startIndex = bgn;
					lsi._endIndex = end;
					if (styleTemp.equals ("bold")) {
						lsi._attrib = TextAttribute.WEIGHT;
						lsi._value = TextAttribute.WEIGHT_BOLD;
					} else if (styleTemp.equals ("not-bold")) {
						lsi._attrib = TextAttribute.WEIGHT;
						lsi._value = TextAttribute.WEIGHT_REGULAR;
					} else if (styleTemp.equals ("italic")) {
						lsi._attrib = TextAttribute.POSTURE;
						lsi._value = TextAttribute.POSTURE_OBLIQUE;
					} else if (styleTemp.equals ("not-italic")) {
						lsi._attrib = TextAttribute.POSTURE;
						lsi._value = TextAttribute.POSTURE_REGULAR;
					} else if (styleTemp.startsWith ("underline")) {
						lsi._attrib = TextAttribute.UNDERLINE;
						lsi._value = TextAttribute.UNDERLINE_LOW_ONE_PIXEL;
					} else if (styleTemp.startsWith ("not-underline")) {
						lsi._attrib = TextAttribute.UNDERLINE;
						lsi._value = GraphicalNode.UNDERLINE_OFF;
					} else if (styleTemp.startsWith ("superscript")) {
						lsi._attrib = TextAttribute.SUPERSCRIPT;
						lsi._value = TextAttribute.SUPERSCRIPT_SUPER;
					} else if (styleTemp.startsWith ("subscript")) {
						lsi._attrib = TextAttribute.SUPERSCRIPT;
						lsi._value = TextAttribute.SUPERSCRIPT_SUB;
					} else if (styleTemp.startsWith ("not-supersubscript")) {
						lsi._attrib = TextAttribute.SUPERSCRIPT;
						lsi._value = GraphicalNode.SUPERSCRIPT_OFF;
					} else {
						continue;
					}
					_vLocalStyles.add(lsi);
				}
			}
		}
	}
	/**
	 * Attaches appearance data to a connection by id, creating the record if the connection
	 * element has not been seen yet. Without an id nothing happens. The line attributes become a
	 * private sheet record, whose parent is the named stylesheet-id or _Default_.
	 */
	public void addConnectionAppearance(String id,
					String from_pos,
					String to_pos,
					String draw_order,
					String color,
					String style,
					String thickness,
					String type,
					String arrowhead,
					String stylesheet_id)
	{
        ObjectId ob_id = null;
        if (id == null) { // not allowed
        	return;
        } else {
        	ob_id = new ObjectId(id);
        }
        
        ConnectionInfo ci = (ConnectionInfo) _connections.get(ob_id);
        if (ci == null) {
            ci = new ConnectionInfo();
            ci.id = ob_id;
            _connections.put(ob_id, ci);
        }
        
        if ((from_pos != null)) {
            ci.firstConnPt = getAlignment (XMLHelper.b64decodeIfNeeded(from_pos));
        }
        if ((to_pos != null)) {
            ci.secondConnPt = getAlignment(XMLHelper.b64decodeIfNeeded(to_pos));
        }
        
        ci.styleSheet = getConnectionStyleSheet(color, style, thickness, type, arrowhead);
        ci.styleSheet.id = new ObjectId(); //auto-generate since XXXAppearance doesn't specify
        // Registering the private sheet lets fixUpReferences and getStyleSheet treat it like a
        // named one, including parent lookup.
        _styleSheets.put(ci.styleSheet.id, ci.styleSheet);
        if (stylesheet_id == null) stylesheet_id = "_Default_";
        ci.styleSheet.parent_ss_id = new ObjectId(stylesheet_id);
        
        //put all the control points into connection
        if (!_vConnectionCtrlPts.isEmpty()) {
        	// Control points queued by this element's control-point children, which close first,
        	// move into the connection. The queue is replaced so the next connection starts empty;
        	// with no points queued, vCtrlPts keeps its earlier value.
        	ci.vCtrlPts = _vConnectionCtrlPts;
        	_vConnectionCtrlPts = new Vector(2);
        }
	}
	/**
	 * Accepts a position name or its digit, trimmed and compared without case, so " Top-Left " and
	 * "8" both give 8, and anything else gives 0. A null argument would throw, which is why both
	 * callers check for null first.
	 */
	public static int getAlignment (String alignStr)
	{
		String altTemp = alignStr.trim().toLowerCase();
		int alignment = 0;
		if (altTemp.equals ("bottom") || altTemp.equals("5")) {
			alignment = 5;
		} else if (altTemp.equals ("bottom-left") || altTemp.equals("6")) {
			alignment = 6;
		} else if (altTemp.equals ("bottom-right") || altTemp.equals("4")) {
			alignment = 4;
		} else if (altTemp.equals ("left") || altTemp.equals("7")) {
			alignment = 7;
		} else if (altTemp.equals ("right") || altTemp.equals("3")) {
			alignment = 3;
		} else if (altTemp.equals ("top") || altTemp.equals("1")) {
			alignment = 1;
		} else if (altTemp.equals ("top-left") || altTemp.equals("8")) {
			alignment = 8;
		} else if (altTemp.equals ("top-right") || altTemp.equals("2")) {
			alignment = 2;
		}
		return alignment;
	}
	/**
	 * Queues one control point for the enclosing connection appearance. If either coordinate is
	 * absent or not an integer, the point is dropped.
	 */
	public void addConnectionPoint (String x, String y)
	{
		if (x == null || y == null) return;
		try {
			int xi = Integer.parseInt (XMLHelper.b64decodeIfNeeded(x));
			int yi = Integer.parseInt (XMLHelper.b64decodeIfNeeded(y));
			_vConnectionCtrlPts.add (new ExtPoint (xi, yi));
		} catch (NumberFormatException e) {}
	}

	/**
	 * Builds a private link sheet the way addConnectionAppearance does for connections, creating
	 * the link record when needed. A record created here is not queued for any resource group.
	 */
	public void addResourceLinkAppearance(String id,
					String font_name,
					String font_size,
					String font_style,
					String font_color,
					String back_color,
					String stylesheet_id)
	{
        ObjectId ob_id = null;
        if (id == null) { //not allowed
        	return;
        } else {
        	ob_id = new ObjectId(id);
        }
        ResourceLinkInfo rli = (ResourceLinkInfo) _resourceLinks.get(ob_id);
        if (rli == null) {
            rli = new ResourceLinkInfo();
            rli.id = ob_id;
            _resourceLinks.put(ob_id, rli);
        }
        rli.styleSheet = getResourceLinkStyleSheet(font_name, font_size, font_style, font_color, back_color);
        rli.styleSheet.id = new ObjectId(); //auto-generate since XXXAppearance doesn't specify
        _styleSheets.put(rli.styleSheet.id, rli.styleSheet);
        if (stylesheet_id == null) stylesheet_id = "_Default_";
        rli.styleSheet.parent_ss_id = new ObjectId(stylesheet_id);
	}

	/**
	 * Creates or reuses the sheet record for this id, since setMapInfo may already have made
	 * _Default_ or _LatestChanges_. A sheet with no parent-id inherits from _Default_ unless it is
	 * itself named _Default_. Style entries queued in _htStyles by the child style elements, which
	 * close first, become this sheet's table; if none were queued, the existing table is kept.
	 */
	public void addStyleSheet (String id, String name, String parent_ss_id) 
	{
        StyleSheetInfo ssi = null;
        
		if (id == null) {
			id = new ObjectId().toString();
		}
			
		ssi = getStyleSheetInfo(id);
		if (name != null) {
			name = XMLHelper.b64decodeIfNeeded(name);
		}
		ssi.name = name;		
		if (parent_ss_id == null && (name == null || !name.equals("_Default_"))) {
			parent_ss_id =  "_Default_";
		} 
		ssi.parent_ss_id = new ObjectId(parent_ss_id);
		if (!_htStyles.isEmpty()) {
			ssi.styles = _htStyles;
			_htStyles = new Hashtable(23);
		}
	}

	/**
	 * Queues map-level style entries for the enclosing style-sheet. Image positions are
	 * comma-separated pairs: image-top-left "10,20" stores 10 as x1 and 20 as y1. A malformed pair
	 * is printed, and entries already stored remain. A width or height of -1 is not stored, and
	 * one that fails to parse is stored as -1.
	 */
	public void addStyleSheetMapStyle (String back_color, 
									   String back_image, 
									   String image_draw_mode, 
									   String image_top_left, 
									   String image_bottom_right, 
									   String width, 
									   String height)
	{
		String key = null;
		if (back_color != null) {
			key = "nlk.base.graphicalconceptmap.background.color";
			_htStyles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(back_color)));
		}
		if (back_image != null && !back_image.trim().toLowerCase().equals("none")) {
			key = "nlk.base.graphicalconceptmap.background.bitmap";
			_htStyles.put(key, getImageInfo (back_image));
		}
		if (image_draw_mode != null) {
			key = "nlk.base.graphicalconceptmap.background.bitmap.draw_mode";
			 _htStyles.put(key, getImageDrawMode (XMLHelper.b64decodeIfNeeded(image_draw_mode)));
		}
		if (image_top_left != null) {
			key = "nlk.base.graphicalconceptmap.background.bitmap.x1";
			String temp = XMLHelper.b64decodeIfNeeded(image_top_left);
			StringTokenizer st = null;
			try {
				st = new StringTokenizer(temp, ",");
				 _htStyles.put(key, new Integer (st.nextToken().trim()));
				 key = "nlk.base.graphicalconceptmap.background.bitmap.y1";
				 _htStyles.put(key, new Integer (st.nextToken().trim()));
				 
				 // The bottom-right pair is read only inside the top-left branch, so on its own it
				 // has no effect.
				 if (image_bottom_right != null) {
				 	st = null;
				 	temp = XMLHelper.b64decodeIfNeeded(image_bottom_right);
				 	st = new StringTokenizer(temp, ",");
					 key = "nlk.base.graphicalconceptmap.background.bitmap.x2";
					 _htStyles.put(key, new Integer (st.nextToken().trim()));
					 key = "nlk.base.graphicalconceptmap.background.bitmap.y2";
					 _htStyles.put(key, new Integer (st.nextToken().trim()));
				 }
			} catch (Exception ex) {
				System.out.println("***>>> Error parsing map background position. (" + image_top_left + ")" +
								   (image_bottom_right == null ? "" : "(" + image_bottom_right + ")"));
				ex.printStackTrace();
			}
		}
		if (width != null && !width.trim().equalsIgnoreCase("-1")) {
			key = "nlk.base.graphicalconceptmap.width";
			_htStyles.put(key, getInteger(XMLHelper.b64decodeIfNeeded(width), -1));
		}
		if (height != null && !height.trim().equalsIgnoreCase("-1")) {
			key = "nlk.base.graphicalconceptmap.height";
			_htStyles.put(key, getInteger(XMLHelper.b64decodeIfNeeded(height), -1));
		}
	}

	/**
	 * Queues concept entries for the enclosing style-sheet, keyed with the concept style type.
	 */
	public void addStyleSheetConceptStyle (String font_name,
										   String font_size,
										   String font_style,
										   String font_color,
										   String font_leading,
										   String blank_line_height, 
										   String text_margin,
										   String h_text_alignment,
										   String back_color,
										   String back_image,
										   String image_draw_mode,
										   String image_layout, 
										   String border_color,
										   String border_line_style,
										   String border_thickness,
										   String border_shape,
										   String border_shape_rr_arc,
										   String border_shadow_value,
										   String min_width,
										   String min_height,
										   String max_width,
										   String group_horiz_spacing,
										   String group_vert_spacing)
	{
		addStyleSheetNodeStyle (font_name, 
						        font_size,
						        font_style,
						        font_color,
						        font_leading, 
						        blank_line_height, 
						        text_margin, 
						        h_text_alignment,
						        back_color, 
						        back_image, 
						        image_draw_mode,
						        image_layout,
						        border_color,
						        border_line_style,
						        border_thickness,
						        border_shape,
						        border_shape_rr_arc,
						        border_shadow_value,
						        min_width,
								min_height,
								max_width,
								group_horiz_spacing,
								group_vert_spacing,
						        GraphicalConcept.getEntityStyleType());		
	}

	/**
	 * Linking-phrase counterpart, keyed with the linking-phrase style type.
	 */
	public void addStyleSheetLinkingPhraseStyle (String font_name,
												 String font_size,
												 String font_style,
												 String font_color,
												 String font_leading,
												 String blank_line_height,
												 String text_margin,
												 String h_text_alignment,
												 String back_color,
												 String back_image,
												 String image_draw_mode,
												 String image_layout,
												 String border_color,
												 String border_line_style,
												 String border_thickness,
												 String border_shape,
												 String border_shape_rr_arc,
												 String border_shadow_value,
												 String min_width,
												 String min_height,
												 String max_width,
												 String group_horiz_spacing,
												 String group_vert_spacing)
	{
		addStyleSheetNodeStyle (font_name, 
						        font_size,
						        font_style,
						        font_color,
						        font_leading, 
						        blank_line_height, 
						        text_margin, 
						        h_text_alignment,
						        back_color, 
						        back_image, 
						        image_draw_mode,
						        image_layout,
						        border_color,
						        border_line_style,
						        border_thickness,
						        border_shape,
						        border_shape_rr_arc,
						        border_shadow_value,
						        min_width,
								min_height,
								max_width,
								group_horiz_spacing,
								group_vert_spacing,
						        GraphicalLinkingPhrase.getEntityStyleType());
	}
	
	/**
	 * Builds the entries through getConnectionStyleSheet and copies them into the pending table.
	 * The temporary sheet record is never registered.
	 */
	public void addStyleSheetConnectionStyle (String line_color, 
											 String line_style, 
											 String line_thickness, 
											 String line_type, 
											 String arrowhead_type)
	{
		StyleSheetInfo ssi = getConnectionStyleSheet(line_color, line_style, line_thickness, line_type, arrowhead_type);
		_htStyles.putAll(ssi.styles);
	}

	/**
	 * Copies resource-link entries into the pending table in the same way.
	 */
	public void addStyleSheetResourceStyle (String font_name, 
											String font_size,
											String font_style,
											String font_color,
											String back_color)
	{
		StyleSheetInfo ssi = getResourceLinkStyleSheet(font_name, font_size, font_style, font_color, back_color);
		_htStyles.putAll(ssi.styles);
	}

	/**
	 * Infers a value's type from the key suffix and the text. A key ending in bitmap gets the
	 * shared ImageInfo for that image id, color and insets keys are parsed by ExtColor and
	 * ExtInsets, and true or false becomes a Boolean. Integer.decode accepts decimal, 0x and #
	 * hex, so 0x1F gives 31; anything else stays a String. Nothing happens if either argument is
	 * null.
	 */
	public void addStyleSheetStyle (String style, String value) 
	{
		if (style == null || value == null) return;
		if (style.endsWith("bitmap")) { // add or add to new struct
			ObjectId style_id = new ObjectId(value);
			ImageInfo ii = (ImageInfo) _images.get(style_id);
			if (ii == null) {
				ii = new ImageInfo();
				ii.id = style_id;
				_images.put(style_id, ii);
			}
			_htStyles.put(style, ii);
		} else if (style.endsWith ("color")) {
			ExtColor ec = new ExtColor(value);
			_htStyles.put(style, ec);
		} else if (style.endsWith ("insets")) {
			ExtInsets ei = new ExtInsets(value);
			_htStyles.put(style, ei);
		} else if (value.equals("false") || value.equals("true")) {
			_htStyles.put(style, new Boolean(value));
		} else {
			try {
				Integer ival = Integer.decode(value);
				if (ival != null) {
					_htStyles.put(style, ival);
				}
			} catch (NumberFormatException e) {
				_htStyles.put(style, value);
			}
		}
	}

	/**
	 * Stores decoded image data in the ImageInfo for its id, the same object that style entries
	 * point to, so fixUpReferences can swap each placeholder for the icon. CXLDigester calls it
	 * when an image element closes.
	 */
	public void addImage(String id, String base64ByteStream)
	{
		if (id == null || base64ByteStream == null) return;
		ObjectId styleId = new ObjectId(id);
		ImageInfo imageInfo = (ImageInfo)_images.get(styleId);
		if (imageInfo == null) {
			imageInfo = new ImageInfo();
			imageInfo.id = styleId;
		}
		
		// decide how to handle the data:
		// Method 1: use the physical file from disk (w/relbkimg: refs)
		if (base64ByteStream.startsWith("relbkimg") && _ism != null) 
		{
			InputStream in = _ism.getRelativeObjectInputStream(base64ByteStream);
			ExtIcon im = null;
			if (in != null) 
			{
				try 
				{
					im = new ExtIcon(in);
					imageInfo.image = im;
					_images.put(styleId, imageInfo);
				} 
				catch (IOException ex) {
					ex.printStackTrace();
				}
				finally {
					// The relative stream is closed through the manager whether or not ExtIcon
					// could read it.
					_ism.close(in);
				}
			}
		} else {
			// Method 2: use the base64 data from the input stream
			ExtIcon im = null;
			// Without a manager, and for any other data, the text goes to ExtIcon and the record
			// is stored.
			im = new ExtIcon(base64ByteStream, true);
			imageInfo.image = im;
			_images.put(styleId, imageInfo);
		}
	}
	
	/**
	 * Files the properties collected from this list's property children under the list's id, then
	 * starts a fresh table. A list with no properties files nothing.
	 */
	public void addExtraPropertyList (String id)
	{
		if (_htProperties.isEmpty()) return;
		_htExtraProps.put (new ObjectId(id), _htProperties);
		_htProperties = new Hashtable(5);
	}

	/**
	 * Graphical counterpart. Both kinds of list share _htProperties and addExtraProperty, so they
	 * differ only in which table receives the result.
	 */
	public void addExtraGraphicalPropertyList (String id)
	{
		if (_htProperties.isEmpty()) return;
		_htExtraGProps.put (new ObjectId(id), _htProperties);
		_htProperties = new Hashtable(5);
	}

	/**
	 * Adds one key and value to the pending properties table; if either is absent, the property is
	 * dropped. A value starting with an XML declaration is checked by checkValueXML and then
	 * rebuilt by XMLDecoder. Any failure, including a rejected element, stores the text itself.
	 */
	public void addExtraProperty (String key, String value)
	{
		if (key == null || value == null) return;
		key = XMLHelper.b64decodeIfNeeded(key);
		value = XMLHelper.b64decodeIfNeeded(value);
		// check and see if this is something XML encoded..
		if (value.trim().toLowerCase().startsWith("<?xml ver")) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(value.getBytes());
				checkValueXML(value); // the decoder may build only plain values, as CXLExporter writes them
				XMLDecoder xmlDecoder = new XMLDecoder(bais);
				Object data = xmlDecoder.readObject();
				_htProperties.put(key, data);
			} catch (Exception ex) {
				System.out.println("***>>> Tried to decode XML and failed : [" + key + "] = " + value);
				_htProperties.put (key, value);
			}
		} else {
			_htProperties.put (key, value);
		}
	}

	/** The elements, attributes, classes and methods of java.beans XML that build the plain values CXLExporter writes. */
	protected static final List VALUE_TAGS = Arrays.asList(new String[] {"java", "object", "void", "array", "null", "string",
		"boolean", "char", "byte", "short", "int", "long", "float", "double"});
	/**
	 * The names an attribute may have on any element. A class or method attribute must also have
	 * one of the values listed below.
	 */
	protected static final List VALUE_ATTRIBUTES = Arrays.asList(new String[] {"version", "class", "method", "id", "idref", "index", "length"});
	/**
	 * The values a class attribute may hold: primitives and their wrappers, String, a few
	 * collections, Date and ExtVector.
	 */
	protected static final List VALUE_CLASSES = Arrays.asList(new String[] {"java.beans.XMLDecoder", "java.lang.Object", "java.lang.String",
		"java.lang.Boolean", "java.lang.Character", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
		"java.lang.Float", "java.lang.Double", "boolean", "char", "byte", "short", "int", "long", "float", "double",
		"java.util.Vector", "java.util.Hashtable", "java.util.ArrayList", "java.util.HashMap", "java.util.Date", "nlk.base.ExtVector"});
	/**
	 * Only add and put calls are allowed, which is enough to fill the listed collections.
	 */
	protected static final List VALUE_METHODS = Arrays.asList(new String[] {"add", "put"});

	/** Throws a SAXException when the java.beans XML would make or call anything but those plain values. */
	protected static void checkValueXML(String xml) throws Exception
	{
		// Parses the text once with a default SAX parser before XMLDecoder reads it. For each
		// start element, the name must be in VALUE_TAGS, every attribute name in VALUE_ATTRIBUTES,
		// a class value in VALUE_CLASSES and a method value in VALUE_METHODS. An object of class
		// java.util.Vector with void method add around a string passes, while a void element with
		// a property attribute fails. A malformed document also throws from the parser.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
				// qName is used because the default factory is not namespace aware.
				boolean plain = VALUE_TAGS.contains(qName);
				for (int i = 0; i < attrs.getLength(); i++) {
					String name = attrs.getQName(i);
					plain &= VALUE_ATTRIBUTES.contains(name) && (!name.equals("class") || VALUE_CLASSES.contains(attrs.getValue(i)))
						&& (!name.equals("method") || VALUE_METHODS.contains(attrs.getValue(i)));
				}
				if (!plain) throw new SAXException("not a plain value: <" + qName + ">");
			}
		});
	}

	/**
	 * Chooses a SimpleDateFormat pattern from the shape of the text. Text without a T is a date
	 * only, and its number of hyphen-separated parts picks yyyy, yyyy-MM or yyyy-MM-dd. With a T,
	 * the third character from the end is removed, turning a zone +hh:mm into +hhmm, which the Z
	 * letter reads. Any failure, including null text, prints the stack trace and returns the
	 * current time.
	 */
	public Date parseISO8601Date (String text)
	{
		Date date = null;
		try {
			String formatStr = "yyyy-MM-dd'T'HH:mm:ss.SZ";
			String trimmedText = null;
	
			if (text.indexOf("T") == -1) {
				String[] temp = text.split ("-");
				if (temp.length == 1) {
					formatStr = "yyyy";
				} else if (temp.length == 2) {
					formatStr = "yyyy-MM";
				} else {
					formatStr = "yyyy-MM-dd";
				}
			} else {
				text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2, text.length()); // drops the ':'
				// Without fractional seconds, the number of colon-separated parts left after that
				// removal tells hh:mm from hh:mm:ss: two parts means minutes only.
				if (text.indexOf(".") == -1) {
					String[] temp = text.split (":");
					if (temp.length == 2) {
						formatStr = "yyyy-MM-dd'T'HH:mmZ";
					} else {
						formatStr = "yyyy-MM-dd'T'HH:mm:ssZ";
					}
				} else {
					// With fractional seconds, only the first digit after the point is kept, and
					// the last five characters, the zone, are appended.
					// YYYY-MM-DDThh:mm:ss.fff+hhmm becomes YYYY-MM-DDThh:mm:ss.f+hhmm, which
					// matches the default pattern's single S.
					trimmedText = text.substring (0, text.indexOf(".") + 2) + text.substring (text.length() - 5, text.length());
					text = trimmedText;
				}
			}
		    SimpleDateFormat iso8601 = new SimpleDateFormat (formatStr);
			date = iso8601.parse (text);
		} catch (Exception ex) {
			ex.printStackTrace();
			date = new Date();
		}
		return date;
	}
	
    /**
     * Shared by concepts and linking phrases; nodeHashtable decides which table receives the
     * record. Text fields are base64-decoded when needed. Without an id, the table key is built
     * from the label, or is fresh when there is no label, and the record's own id is then set to a
     * new ObjectId rather than the key. A record that an appearance element made earlier is reused
     * and filled in.
     */
    protected void addNode(String id, 
    					   String label, 
    					   String parent_id, 
    					   String short_comment, 
    					   String long_comment, 
    					   String uri, 
    					   String edit_locked, 
    					   Hashtable nodeHashtable, 
    					   String weight,
					       String stateIsChangeable,
					       String groupType,
					       String groupOrder,
					       String groupConnected)
    {
        NodeInfo ni = null;
		label = XMLHelper.b64decodeIfNeeded(label);
        short_comment = XMLHelper.b64decodeIfNeeded(short_comment);
        long_comment = XMLHelper.b64decodeIfNeeded(long_comment);
        uri = XMLHelper.b64decodeIfNeeded(uri);
        ObjectId ob_id = null;
        if (id == null) {
        	if(label != null){
        		   ob_id = new ObjectId (label);
    		} else {
    			ob_id = new ObjectId();
    		}
        	
        } else {
        	ob_id = new ObjectId(id);
        }
        ni = (NodeInfo) nodeHashtable.get(ob_id);
        if (ni == null) {
            ni = new NodeInfo();
            nodeHashtable.put(ob_id, ni);
        }
        ni.label = label;
        // An absent label is stored as an empty label instead of null.
        if (ni.label == null) ni.label = "";
        ni.id = ob_id;
        if (id == null) {
        	ni.id = new ObjectId();
		}
        if ((parent_id != null)) {
        	ni.parent_id = new ObjectId(parent_id);
        }
        ni.shortComment = short_comment;
        ni.longComment = long_comment;
        ni.uri = uri;
        ni.editLocked = edit_locked != null && edit_locked.trim().equalsIgnoreCase("true");
        // stack gives group type 1 and tree gives 2. Other values leave groupType unchanged, which
        // is null for a new record.
        if (groupType != null) {
        	String gt = groupType.trim().toLowerCase();
        	if (gt.equals("stack")) {
        		ni.groupType = new Integer (1);
        	} else if (gt.equals("tree")) {
        		ni.groupType =  new Integer (2);
        	}
        }
        if (groupOrder != null) {
			try {
				// A group-order that is not an integer clears any earlier value to null.
				ni.groupOrder = new Integer (groupOrder.trim());
			} catch (NumberFormatException e) {
				ni.groupOrder = null;
			}
        }
        // Only true, in any case, sets groupConnected; other values leave it unchanged.
        if (groupConnected != null) {
        	String bc = groupConnected.trim().toLowerCase();
        	if (bc.equalsIgnoreCase("true")) {
        		ni.groupConnected = Boolean.TRUE;
        	}
        }
        if (weight != null) {
			try {
				// The state attribute arrives here as weight. A value that Double cannot parse
				// becomes null.
				ni.weight = Double.parseDouble (weight.trim());
			} catch (NumberFormatException e) {
				ni.weight = null;
			}
        }
        if (stateIsChangeable != null) {
	        // weight is reused to hold the lowered flag text. true or yes give TRUE, and
	        // everything else gives FALSE.
	        weight = stateIsChangeable.trim().toLowerCase();
	        if (weight.equals("true") || weight.equals("yes")) {
	        	ni.weightIsChangeable = Boolean.TRUE;
	        } else {
	        	ni.weightIsChangeable = Boolean.FALSE;
	        }
        }
    	// If-rules queued by child if-rule elements attach to this node, and a fresh queue is
    	// started for the next node.
    	if (!_vRules.isEmpty()) {
    		ni.vRules = _vRules;
    		_vRules = new ExtVector();
    	}
    }
    
    /**
     * Fills position, size and style data for a node by id, creating the record if its concept or
     * linking-phrase element has not been seen yet. Without an id nothing happens. Numeric
     * attributes that fail to parse become -1, except draw-order, which becomes 0 and is parsed
     * without base64 decoding. The style type is chosen by comparing nodeHashtable with _concepts
     * by identity.
     */
    protected void addNodeAppearance (String id,
								 	 String x,
								 	 String y,
								 	 String width,
								 	 String height,
									 String minWidth,
									 String minHeight,
									 String maxWidth,
									 String bExpanded,
									 String drawOrderStr,
								 	 String font_name,
								 	 String font_size,
								 	 String font_style,
								 	 String font_color,
								 	 String font_leading, 
									 String blank_line_height,
								 	 String text_margin,
								 	 String h_text_alignment,
								 	 String back_color,
								 	 String back_image,
								 	 String image_draw_mode,
								 	 String image_layout,
								 	 String border_color,
								 	 String border_line_style,
								 	 String border_thickness,
								 	 String border_shape,
								 	 String border_shape_rr_arc,
								 	 String border_shadow_value,
								 	 String stylesheet_id,
									 String group_horiz_space,
									 String group_vert_space, 
									 Hashtable nodeHashtable)
    {
    	if (id == null) return; //not allowed
        ObjectId ob_id = new ObjectId(id);
    
        NodeInfo ni = (NodeInfo) nodeHashtable.get(ob_id);
        if (ni == null) {
            ni = new NodeInfo();
            ni.id = ob_id;
            nodeHashtable.put(ob_id, ni);
        }
        if (x != null) {
			try {
				ni.x = Integer.parseInt (XMLHelper.b64decodeIfNeeded(x));
			} catch (NumberFormatException e) {
				ni.x = -1;
			}
        }
        if (y != null) {
			try {
				ni.y = Integer.parseInt (XMLHelper.b64decodeIfNeeded(y));
			} catch (NumberFormatException e) {
				ni.y = -1;
			}
        }
        if (width != null) {
			try {
				ni.width = Integer.parseInt (XMLHelper.b64decodeIfNeeded(width));
			} catch (NumberFormatException e) {
				ni.width = -1;
			}
        }
        if (height != null) {
			try {
				ni.height = Integer.parseInt (XMLHelper.b64decodeIfNeeded(height));
			} catch (NumberFormatException e) {
				ni.height = -1;
			}
        }
        if (minWidth != null) {
			try {
				ni.minWidth = Integer.parseInt (XMLHelper.b64decodeIfNeeded(minWidth));
			} catch (NumberFormatException e) {
				ni.minWidth = -1;
			}
        }
        if (minHeight != null) {
			try {
				ni.minHeight = Integer.parseInt (XMLHelper.b64decodeIfNeeded(minHeight));
			} catch (NumberFormatException e) {
				ni.minHeight = -1;
			}
        }
        if (bExpanded != null) {
        	// expanded is true only for the text true, in any case.
        	ni.bExpanded = XMLHelper.b64decodeIfNeeded(bExpanded).equalsIgnoreCase("true");
        }
        
        if (drawOrderStr != null) {
			try {
				ni.drawOrder = Integer.parseInt (drawOrderStr);
			} catch (NumberFormatException e) {
				ni.drawOrder = 0;
			}
        }
    	String entityStyleType = "";
    	if (nodeHashtable == _concepts) {
    		entityStyleType = GraphicalConcept.getEntityStyleType();
    	} else {
    		entityStyleType = GraphicalLinkingPhrase.getEntityStyleType();
    	}
    	// Builds a private sheet record from the appearance attributes. min-width and min-height
    	// therefore feed both the record fields above and the sheet's width and height entries.
    	ni.styleSheet = getNodeStyleSheet(font_name, font_size, font_style, font_color, font_leading, blank_line_height, text_margin, 
    				        			  h_text_alignment,
    				        			  back_color, back_image, image_draw_mode, image_layout, border_color, 
    				        			  border_line_style, border_thickness, border_shape, border_shape_rr_arc,
    				        			  border_shadow_value, minWidth, minHeight, maxWidth, group_horiz_space, group_vert_space,
						   				  entityStyleType);
    	ni.styleSheet.id = new ObjectId(); //auto-generate since XXXAppearance doesn't specify
    	// Registering the sheet lets StyleSheetInfo.getStyleSheet resolve its parent, and lets
    	// fixUpReferences settle any image placeholders it holds.
    	_styleSheets.put(ni.styleSheet.id, ni.styleSheet);
    	if (stylesheet_id == null) stylesheet_id = "_Default_";
    	// The parent is the named stylesheet-id or _Default_. It is looked up only when
    	// getStyleSheet runs, so the sheet may be defined later in the document.
    	ni.styleSheet.parent_ss_id = new ObjectId(stylesheet_id);

    	//when there are local styles queued up then dump them into the node
    	if (!_vLocalStyles.isEmpty()) {
			// Local styles queued by this element's localized-style children move into the node.
			ni.localStyles = _vLocalStyles;
			_vLocalStyles = new Vector(5);
    	}
	}

	/**
	 * Builds the entries through getNodeStyleSheet with the given style type and copies them into
	 * the pending table for the enclosing style-sheet element.
	 */
	public void addStyleSheetNodeStyle (String font_name,
								 	 	String font_size,
								 	 	String font_style,
								 	 	String font_color,
								 	 	String font_leading,
									 	String blank_line_height, 
								 	 	String text_margin,
								 	 	String h_text_alignment,
								 	 	String back_color,
								 	 	String back_image,
								 	 	String image_draw_mode,
								 	 	String image_layout,
								 	 	String border_color,
								 	 	String border_line_style,
								 	 	String border_thickness,
								 	 	String border_shape, 
								 	 	String border_shape_rr_arc,
								 	 	String border_shadow_color,
								 	 	String min_width,
										String min_height,
										String max_width,
										String group_horiz_space,
										String group_vert_space,
									 	String entityStyleType)
	{
		StyleSheetInfo ssi = getNodeStyleSheet(font_name, font_size, font_style, font_color, font_leading, 
											   blank_line_height, text_margin, h_text_alignment, back_color, 
		   								   	   back_image, image_draw_mode, image_layout,
		   								   	   border_color, border_line_style, border_thickness, border_shape, 
		   								   	   border_shape_rr_arc, border_shadow_color, min_width, min_height, max_width,
		   								   	   group_horiz_space, group_vert_space,
		   								   	   entityStyleType);
		   								   
		_htStyles.putAll(ssi.styles);
	}
		   								   
	/**
	 * Converts node style attributes into a fresh, unregistered sheet record whose keys are the
	 * style type, a dot and a property name. Only attributes that are present make entries, each
	 * decoded first. Numbers that fail to parse fall back to a default for each key: font size 12,
	 * line thickness 1, arc 15, spacing 15, width, height and max width -1, and leading or
	 * blank-line height NaN.
	 */
	public StyleSheetInfo getNodeStyleSheet (String font_name,
	 										 String font_size,
	 										 String font_style,
	 										 String font_color,
	 										 String font_leading,
											 String blank_line_height,
	 										 String text_margin,
	 										 String h_text_alignment,
	 										 String back_color,
	 										 String back_image,
	 										 String image_draw_mode,
	 										 String image_layout, 
	 										 String border_color,
	 										 String border_line_style,
	 										 String border_thickness,
	 										 String border_shape, 
	 										 String border_shape_rr_arc,
	 										 String border_shadow_color, 
											 String min_width,
											 String min_height,
											 String max_width,
	 										 String group_horiz_space,
	 										 String group_vert_space, 
	 										 String entityStyleType)
	{
    	StyleSheetInfo ssi = new StyleSheetInfo();
    	String key = null;

    	if (font_name != null) {
			key = entityStyleType + "." + "text.font.name";
        	ssi.styles.put(key, XMLHelper.b64decodeIfNeeded(font_name));
    	}
    	if (font_size != null) {
			key =  entityStyleType + "." + "text.font.size";
        	ssi.styles.put(key, getInteger(XMLHelper.b64decodeIfNeeded(font_size), 12));
    	}
    	if (font_style != null) {
			key =  entityStyleType + "." + "text.font.style";
        	ssi.styles.put(key, getNodeFontStyle(XMLHelper.b64decodeIfNeeded(font_style)));
    	}
		if (font_leading != null) {
			key = entityStyleType + "." + "text.font.leading";
        	ssi.styles.put(key, getFloat(XMLHelper.b64decodeIfNeeded(font_leading), Float.NaN));
    	}
    	if (blank_line_height != null) {
			key = entityStyleType + "." + "text.blank.line.height";
        	ssi.styles.put(key, getFloat(XMLHelper.b64decodeIfNeeded(blank_line_height), Float.NaN));
    	}
    	if (font_color != null) {
			key =  entityStyleType + "." + "text.color";
        	ssi.styles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(font_color)));
    	}
    	if (text_margin != null) {
			key =  entityStyleType + "." + "insets";
        	ssi.styles.put(key, getInsets (XMLHelper.b64decodeIfNeeded(text_margin)));
    	}
		// one text-alignment value sets both the horizontal and the vertical alignment
    	if (h_text_alignment != null) {
			// For top-left, the suffix gives horizontal 2 and the prefix gives vertical 4; center
			// gives 1 for both.
			String tempVal = XMLHelper.b64decodeIfNeeded(h_text_alignment);
			key =  entityStyleType + "." + "text.horizontal_alignment";
        	ssi.styles.put(key, getHorizontalAlignment(tempVal));
			key =  entityStyleType + "." + "text.vertical_alignment";
			ssi.styles.put(key, getVerticalAlignment(tempVal));
    	}
    	if (back_color != null) {
			key =  entityStyleType + "." + "background.color";
        	ssi.styles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(back_color)));
    	}

    	if (image_draw_mode != null) {
			key =  entityStyleType + "." + "background.bitmap.draw_mode";
        	ssi.styles.put(key, getImageDrawMode (XMLHelper.b64decodeIfNeeded(image_draw_mode)));
    	}
    	// none means no image. Any other value is an image id, and its shared ImageInfo
    	// placeholder is stored.
    	if (back_image != null && !back_image.trim().toLowerCase().equals("none")) {
			key =  entityStyleType + "." + "background.bitmap";
        	ssi.styles.put(key, getImageInfo (back_image));
    	}
    	if (image_layout != null) {
			String tempVal = XMLHelper.b64decodeIfNeeded(image_layout);
			key =  entityStyleType + "." + "background.bitmap.layout";
			// The layout uses getTextAlignment, which checks suffixes only, so bottom-right gives
			// 3 and center gives 1.
			int alignment = getTextAlignment(tempVal).intValue();
        	ssi.styles.put(key, new Integer (alignment));
    	}
    	if (border_color != null) {
			key =  entityStyleType + "." + "line.color";
        	ssi.styles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(border_color)));
    	}
    	if (border_line_style != null) {
			key =  entityStyleType + "." + "line.type";
        	ssi.styles.put(key, getLineStyle (XMLHelper.b64decodeIfNeeded(border_line_style)));
    	}
    	if (border_thickness != null) {
			key =  entityStyleType + "." + "line.thickness";
        	ssi.styles.put(key, getInteger (XMLHelper.b64decodeIfNeeded(border_thickness), 1));
    	}
    	if (border_shape != null) {
			key =  entityStyleType + "." + "border.shape";
        	ssi.styles.put(key, getBorderShape (XMLHelper.b64decodeIfNeeded(border_shape)));
    	}
    	if (border_shape_rr_arc != null) {
			key =  entityStyleType + "." + "border.shape.rrarc";
        	ssi.styles.put(key, getFloat (XMLHelper.b64decodeIfNeeded(border_shape_rr_arc), 15f));
    	}
    	if (border_shadow_color != null) {
    		// Shadow text takes four forms. none stores has.shadow false, and
    		// stylesheet-shadow-color stores true. Text starting with if-stylesheet-has-shadow
    		// stores only a shadow color. Anything else is read as a color and stores both true
    		// and that color.
    		key =  entityStyleType + "." + "border.has.shadow";
        	String temp = XMLHelper.b64decodeIfNeeded(border_shadow_color);
        	if (temp.equalsIgnoreCase("none")) {
	        	ssi.styles.put(key, new Boolean(false));
			} else if (temp.equalsIgnoreCase("stylesheet-shadow-color")) {
				ssi.styles.put(key, new Boolean(true));
			} else if (temp.startsWith("if-stylesheet-has-shadow")) {
				// The prefix is 24 characters long, so index 25 also skips one separator:
				// "if-stylesheet-has-shadow 0,0,0,255" leaves "0,0,0,255".
				int index = 25;
				temp = temp.substring(index);
				key = entityStyleType + "." + "border.shadow.color";
				ssi.styles.put(key, getRGBAColor (temp));
			} else {
	        	ssi.styles.put(key, new Boolean(true));
	        	
				key = entityStyleType + "." + "border.shadow.color";
	        	ssi.styles.put(key, getRGBAColor (temp));
	        }
    	}
		if (min_width != null) {
			key =  entityStyleType + "." + "width";
			ssi.styles.put(key, getInteger(XMLHelper.b64decodeIfNeeded(min_width), -1));
		}
		if (min_height != null) {
			key =  entityStyleType + "." + "height";
			ssi.styles.put(key, getInteger(XMLHelper.b64decodeIfNeeded(min_height), -1));
		}
		if (max_width != null) {
			key =  entityStyleType + "." + "text.max.width";
			ssi.styles.put(key, getFloat(XMLHelper.b64decodeIfNeeded(max_width), -1));
		}
    	if (group_horiz_space != null) {
			key =  entityStyleType + "." + "group.child_space";
			ssi.styles.put(key, getInteger (XMLHelper.b64decodeIfNeeded(group_horiz_space), 15));
    	}
    	if (group_vert_space != null) {
			key =  entityStyleType + "." + "group.parent_space";
			ssi.styles.put(key, getInteger (XMLHelper.b64decodeIfNeeded(group_vert_space), 15));
    	}
    	return ssi;
	}

	/**
	 * Builds an unregistered connection sheet record from line attributes. The style attribute,
	 * through getLineStyle, lands under line.type, and the type attribute, through getLineType,
	 * lands under line.style, matching the node border keys. A thickness that fails to parse
	 * becomes 1.
	 */
	public StyleSheetInfo getConnectionStyleSheet (String line_color, 
											 String line_style, 
											 String line_thickness, 
											 String line_type, 
											 String arrowhead_type)
	{
		StyleSheetInfo ssi = new StyleSheetInfo();
		String key = null;
		if (line_color != null) {
			key = "nlk.base.graphicalconnection.line.color";
			ssi.styles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(line_color)));
		}
		if (line_style != null) {
			key = "nlk.base.graphicalconnection.line.type";
			ssi.styles.put(key, getLineStyle (XMLHelper.b64decodeIfNeeded(line_style)));
		}
		if (line_thickness != null) {
			key = "nlk.base.graphicalconnection.line.thickness";
			ssi.styles.put(key, getInteger (XMLHelper.b64decodeIfNeeded(line_thickness), 1));
		}
		if (line_type != null) {
			key = "nlk.base.graphicalconnection.line.style";
			ssi.styles.put(key, getLineType(XMLHelper.b64decodeIfNeeded(line_type)));
		}
		if (arrowhead_type != null) {
			key = "nlk.base.graphicalconnection.direction";
			ssi.styles.put(key, getArrowheadType(XMLHelper.b64decodeIfNeeded(arrowhead_type)));
		}
		return ssi;
	}

	/**
	 * Resource-link counterpart with fixed graphicalresourcelink keys; a font size that fails to
	 * parse becomes 12.
	 */
	public StyleSheetInfo getResourceLinkStyleSheet (String font_name, 
											String font_size,
											String font_style,
											String font_color,
											String back_color)
	{
		StyleSheetInfo ssi = new StyleSheetInfo();
		String key = null;
		if (font_name != null) {
			key = "nlk.base.graphicalresourcelink.text.font.name";
			ssi.styles.put(key, XMLHelper.b64decodeIfNeeded(font_name));
		}
		if (font_size != null) {
			key = "nlk.base.graphicalresourcelink.text.font.size";
			ssi.styles.put(key, getInteger (XMLHelper.b64decodeIfNeeded(font_size), 12));
		}
		if (font_style != null) {
			key = "nlk.base.graphicalresourcelink.text.font.style";
			ssi.styles.put(key, getNodeFontStyle(XMLHelper.b64decodeIfNeeded (font_style)));
		}
		if (font_color != null) {
			key = "nlk.base.graphicalresourcelink.text.color";
			ssi.styles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(font_color)));
		}
		if (back_color != null) {
			key = "nlk.base.graphicalresourcelink.background.color";
			ssi.styles.put(key, getRGBAColor (XMLHelper.b64decodeIfNeeded(back_color)));
		}
		return ssi;
	}

	// general helper
	public Integer getInteger (String val, int def)
	{
		// Returns def when val is not a decimal integer: getInteger("7", 15) gives 7 and
		// getInteger("abc", 15) gives 15.
		try {
			return new Integer(val);
		} catch (NumberFormatException ex) {
		}
		return new Integer(def);
	}
	public Float getFloat (String val, float def)
	{
		// Same fallback for floats; the result is stored as a Float object in the style tables.
		try {
			return new Float(val);
		} catch (NumberFormatException ex) {
		}
		return new Float(def);
	}
	// general helpers for nodes and combos
    public Integer getNodeFontStyle (String styleToken)
    {
        // Combines |-separated flags into bits: italic 2, bold 1, and 4 for any flag starting with
        // underline. bold|italic gives 3 and plain gives 0; unknown flags are ignored.
        int style = 0;
        String[] temps = styleToken.split ("\\|");
        String styleTemp = null;
        for (int i = 0, size = temps.length; i < size; i++) {
    		styleTemp = temps[i].trim().toLowerCase();
    		if (styleTemp.equals ("italic")) {
    			style = style | 2; // italic
    		} else if (styleTemp.equals ("bold")) {
				style = style | 1; // bold
    		} else if (styleTemp.startsWith ("underline")) {
    			style = style | 4; // underline
    		}
        }
        return new Integer(style);
    }
    public ExtColor getRGBAColor (String colorStr)
    {
    	// Expects r,g,b,a with at least four parts. Alpha matters only when it is 0, which marks
    	// the color transparent. 255,0,0,0 gives a transparent ExtColor(255, 0, 0), while too few
    	// parts or any non-integer part gives ExtColor(0, 0, 0).
    	String[] temp = colorStr.split (",");
    	if (temp.length >= 4) {
    		try {
    			int r = Integer.parseInt(temp[0].trim());
    			int g = Integer.parseInt (temp[1].trim());
    			int b = Integer.parseInt (temp[2].trim());
    			int a = Integer.parseInt (temp[3].trim());
    			ExtColor ec = new ExtColor (r, g, b);
    			if (a == 0) ec.setTransparent(true);
    			return ec;
    		} catch (NumberFormatException e) {}
    	}
    	return new ExtColor(0, 0, 0);
    }
	public ExtInsets getInsets (String val)
	{
		// One integer sets all four sides, so 6 gives 6 on each side. Text that is not an integer
		// prints a stack trace and keeps 4 on every side.
		ExtInsets insets = new ExtInsets(4, 4, 4, 4);
		try {
			int i = Integer.parseInt (val.trim());
			insets.top = i; insets.bottom = i;
			insets.left = i; insets.right = i;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return insets;
	}
	public Integer getTextAlignment (String token)
	{
		// Suffixes are checked in the order right, left, top, bottom, so a two-word value is
		// decided by its last word. Unmatched text gives 1.
		int align = 1; // center
		token = token.trim().toLowerCase();
		if (token.endsWith ("right")) {
			align = 3;
		} else if (token.endsWith ("left")) {
			align = 2;
		} else if (token.endsWith ("top")) {
			align = 4;
		} else if (token.endsWith ("bottom")) {
			align = 5;
		}
		return new Integer(align);
	}
	public Integer getHorizontalAlignment (String token)
	{
		// Horizontal part only: text ending in right gives 3, text ending in left gives 2, and
		// everything else gives 1.
		int align = 1; // center
		token = token.trim().toLowerCase();
		if (token.endsWith ("right")) {
			align = 3;
		} else if (token.endsWith ("left")) {
			align = 2;
		}
		return new Integer(align);
	}
	public Integer getVerticalAlignment (String token)
	{
		// Vertical part only, read from the start: top gives 4, bottom gives 5, and everything
		// else gives 1.
		int align = 1; // center
		token = token.trim().toLowerCase();
		if (token.startsWith ("top")) {
			align = 4;
		} else if (token.startsWith ("bottom")) {
			align = 5;
		}
		return new Integer(align);
	}

	public Integer getImageDrawMode (String token)
	{
		// Unknown draw modes fall back to 5; the four known names map to 1 through 4.
		int style = 5;
		token = token.trim().toLowerCase ();
		if (token.equals ("not-drawn")) {
			style = 1;
		} else if (token.equals ("cropped")) {
			style = 4;
		} else if (token.equals ("scaled")) {
			style = 3;
		} else if (token.equals ("tiled")) {
			style = 2;
		}
		return new Integer(style);
	}
	public Integer getLineStyle (String token)
	{
		// Unknown names fall back to the same code as solid.
		int lineStyle = 2; // solid
		token = token.trim().toLowerCase();
		if (token.equals ("none")) {
			lineStyle = 1;
		} else if (token.equals ("dotted")) {
			lineStyle = 3;
		} else if (token.equals ("dashed")) {
			lineStyle = 4;
		} else if (token.equals ("dash-dot")) {
			lineStyle = 5;
		} else if (token.equals ("dash-dot-dot")) {
			lineStyle = 6;
		}
		return new Integer(lineStyle);
	}
	public Integer getBorderShape (String token)
	{
		// Any name other than oval or rectangle gives 2.
		int shape = 2; // rounded rectangle
		token = token.trim().toLowerCase();
		if (token.equals ("oval")) {
			shape = 3;
		} else if (token.equals ("rectangle")) {
			shape = 1;
		}
		return new Integer(shape);
	}
	public ImageInfo getImageInfo (String id)
	{
		// Returns the one ImageInfo for each image id, creating an empty one on first use. Styles
		// and addImage share it, so a later image element fills every style that named it.
		ObjectId style_id = new ObjectId(id);
		ImageInfo ii = (ImageInfo) _images.get(style_id);
		if (ii == null) {
			ii = new ImageInfo();
			ii.id = style_id;
			_images.put (style_id, ii);
		}
		return ii;		
	}
	public Integer getLineType(String token)
	{
		// Unknown names give 1.
		int lineType = 1;
		token = token.trim().toLowerCase();
		if (token.equals ("vector")) {
			lineType = 4;
		} else if (token.equals ("bezier-3pt")) {
			lineType = 2;
		} else if (token.equals ("bezier-4pt")) {
			lineType = 3;
		} else if (token.equals ("spline")) {
			lineType = 5;
		}
		return new Integer(lineType);
	}
	public Integer getArrowheadType(String token)
	{
		// Unknown values give 6, the same code as if-to-concept-and-slopes-up.
		int arrowType = 6;
		token = token.trim().toLowerCase();
		if (token.equals ("yes")) {
			arrowType = 1;
		} else if (token.equals ("no")) {
			arrowType = 4;
		} else if (token.equals ("if-to-concept")) {
			arrowType = 5;
		} else if (token.equals ("if-to-concept-and-slopes-up")) {
			arrowType = 6;
		}
		return new Integer(arrowType);
	}
	
	/**
	 * Gets or creates the record by id, so a reference to a sheet may come before its style-sheet
	 * element and still share one record with it. A null id returns null. The two reserved ids
	 * also set the sheet's name, and _LatestChanges_ gets _Default_ as its parent when it has none
	 * yet.
	 */
	protected StyleSheetInfo getStyleSheetInfo (String id)
	{
		if (id == null) return null;
		ObjectId ss_id = new ObjectId(id);
		StyleSheetInfo ssi = (StyleSheetInfo) _styleSheets.get(ss_id);
		if (ssi == null) {
			ssi = new StyleSheetInfo();
			ssi.id = ss_id;
			_styleSheets.put(ss_id, ssi);
		}
		if (id.equals("_Default_")) {
			ssi.name = "_Default_";
		} else if (id.equals("_LatestChanges_")) {
			ssi.name = "_LatestChanges_";
			if (ssi.parent_ss_id == null) ssi.parent_ss_id = new ObjectId("_Default_"); // as addStyleSheet gives it
		}
		return ssi;
	}
	
	// Objects used during an import
	public class MapInfo
	{
		/**
		 * Holds the cmap/map attributes and the resolved map-level extras. Width and height stay
		 * -1 when absent or unparsable.
		 */
		public ObjectId rootConcept_id = null;
		public String header = null;
		public String footer = null;
		public int width = -1;
		public int height = -1;
		/**
		 * The sheet named by default-stylesheet-id; null when that attribute is absent.
		 */
		public StyleSheetInfo defaultNamedStyleSheet = null;
		public StyleSheetInfo styleSheet = null;
		public StyleSheetInfo latestChangesSS = null;
		/**
		 * Set by fixUpReferences from the extra property list whose id equals the resource id.
		 */
		public Hashtable htExtraInfo = null;
		/**
		 * Whatever is left of the resource's graphical properties after the StyleSheetGroup_ keys
		 * are consumed.
		 */
		public Hashtable htExtraGInfo = null;
	}
	
	public class MetaInfo 
	{
		/**
		 * Raw res-meta values collected while parsing; null means the element was absent.
		 * generateResourceInfo supplies defaults for the title, the description and the owner and
		 * creator names.
		 */
		public String title = null;
		public String description = null;
	    public Vector keywords = null;
	    public String mimetype = null;
	    public String otherTypeInfo = null;
	    public String owner_name = null;
	    public String owner_email = null;
	    public String owner_org = null;
	    public String creator_name = null;
	    public String creator_email = null;
	    public String creator_org = null;
	    public String author_name = null;
	    public String author_email = null;
	    public String author_org = null;
	    /**
	     * Parsed by parseISO8601Date, so a bad value holds the time of parsing instead.
	     */
	    public ExtDate dateCreated = null;
	    public ExtDate dateModified = null;
	    public String language = null; //language ISO abbreviation
	    public String country = null; //the country portion of the ISO abbreviation (e.g., we're looking for "EN" in "en-EN")
	    public String sizeBytesStr = null; // values added: size,uom...
	    /**
	     * Set by setSource; each stays null when its part was a placeholder.
	     */
	    public ObjectId sid = null;
	    public ObjectId pid = null;
	    public ObjectId rid = null;
	    public String refURI = null;
	    public String locURL = null;
	}
	
    public class NodeInfo
    {
        /**
         * Per-node record shared by concepts and linking phrases. It is filled by addNode and
         * addNodeAppearance in whichever order their elements arrive.
         */
        public ObjectId id = null;
        public String label = null;
        public ObjectId parent_id = null;
        public String shortComment = null;
        public String longComment = null;
        public String uri = null;
        public boolean editLocked = false;
        /**
         * Parsed from the state attribute and stored on the node as _weight.
         */
        public Double weight = null;
        public Boolean weightIsChangeable = null;
        public Integer groupType = null;
        public Integer groupOrder = null;
        public Boolean groupConnected = null;
    	/**
    	 * If-rule strings taken from the pending queue. Only linking phrases pass them on when the
    	 * map is built.
    	 */
    	public ExtVector vRules = null;
        
        // typical appearance data
        public boolean bUserSetWidthHeight = false;
        /**
         * -1 means no coordinate was given. generateConceptMap treats 0 or more on either axis as
         * position data.
         */
        public int x = -1;
        public int y = -1;
        public int width = -1;
        public int height = -1;
	    /**
	     * Both must be set, that is not -1, for generateConceptMap to use them as the size.
	     */
	    public int minWidth = -1;
	    public int minHeight = -1;
	    public boolean bExpanded = false;
        public int drawOrder = 0;
        
        // optional
        public StyleSheetInfo styleSheet = null;
        /**
         * LocalStyleInfo entries from localized-style elements.
         */
        public Vector localStyles = null;
        /**
         * Set in generateConceptMap from a shortcut resource group.
         */
        public ResourceLinkInfo shortcut = null;
        public Vector ResourceGroupInfos = null;
	    public Hashtable htExtraInfo = null;
	    public Hashtable htExtraGInfo = null;
        
        //cache these as references the entity...
        public GraphicalNode gn = null; // cache reference so all the ids can be resolved before the actual set coordinating

        public NodeInfo() { }
    }
    
    public class ConnectionInfo
    {
        /**
         * Per-connection record merged from the connection and connection-appearance elements that
         * share its id.
         */
        public ObjectId id = null;
        public ObjectId parent_id = null;
        public ObjectId firstNode_id = null;
        public ObjectId secondNode_id = null;
        public boolean bBidirectional = false;
        
        //appearance info
        public int firstConnPt = -1;
        /**
         * firstConnPt and secondConnPt stay -1 without from-pos or to-pos; otherwise they hold
         * getAlignment results.
         */
        public int secondConnPt = -1;
        public int drawOrder = 0;
        
        //optional data
        public StyleSheetInfo styleSheet = null;
        /**
         * ExtPoint control points from control-point children, in document order.
         */
        public Vector vCtrlPts = null;
	    public Hashtable htExtraInfo = null;
	    public Hashtable htExtraGInfo = null;
        
        //cache these as references the entity...
        public GraphicalConnection gCon = null;
    }
    
    public class ResourceGroupInfo
    {
    	/**
    	 * One resource-group element: the parent node id, the icon name from getResourceGroupType,
    	 * and the links queued before the group.
    	 */
    	public ObjectId id = null;
    	public String iconName = null; //gl type or shortcut
    	public ObjectId parent_id = null;
    	public Vector vResourceLinkInfos = null;
	    public Hashtable htExtraInfo = null;
	    public Hashtable htExtraGInfo = null;
	    
	    /**
	     * Filled by generateConceptMap; stays null for shortcut groups.
	     */
	    public GraphicalResourceGroup grg = null;
    }
    
    public class ResourceLinkInfo
    {
        /**
         * One resource link, merged from the resource and resource-appearance elements that share
         * its id.
         */
        public ObjectId id = null;
        public String label =  null;
        public String description = null;
        public String cachedName = null;
        public String resourceURL = null;
        public MIMEType mimeType = null;
        /**
         * Built only when server, folder and resource ids were all given.
         */
        public ResourceReference rr = null;
        public ObjectId focus = null; // eid
        public StyleSheetInfo styleSheet = null;
	    public Hashtable htExtraInfo = null;
	    public Hashtable htExtraGInfo = null;
        
        //cache as reference the entity...
        public GraphicalResourceLink grl = null;
    }
    
    public class StyleSheetGroupInfo
    {
    	/**
    	 * A style-sheet group parsed from a StyleSheetGroup_ property. Its StyleSheetGroup is
    	 * built once and cached.
    	 */
    	public ObjectId id = null;
    	public String name = null;
    	public Vector styleSheets = new Vector(3);
    	protected StyleSheetGroup _ssg = null;
    	
    	public StyleSheetGroupInfo () {}
    	
    	public StyleSheetGroup getStyleSheetGroup ()
    	{
    		// An id is generated on first build, since the property gives none.
    		if (id == null) {
    			id = new ObjectId();
    		}
    		// Built only once: the first call fixes the members, so sheets added to styleSheets
    		// afterwards are not included.
    		if (_ssg == null) {
   				_ssg = new StyleSheetGroup(id);
   				if (name != null) _ssg.setName(name);
   				if (styleSheets != null) {
   					Object[] vs = styleSheets.toArray();
   					StyleSheetInfo ssi = null;
   					StyleSheet ss = null;
   					for (int i = 0, size = vs.length; i < size; i++) {
   						ssi = (StyleSheetInfo)vs[i];
   						// Each member's cached StyleSheet is linked to this group, and its type is
   						// set to an empty string before it is added under getType(). A
   						// DuplicateElementXcp from the group is ignored.
   						ss = ssi.getStyleSheet();
   						ss.setStyleGroup(_ssg);
    					ss.setType("");
   						try {
   							_ssg.addStyleSheet(ss.getType(), ss);
   						} catch (DuplicateElementXcp ex) {}
   					}
   				}
   			}
   			return _ssg;
    	}
    }
    
    public class StyleSheetInfo
    {
        /**
         * Importer-side record of a style sheet: its id, name, parent id and a table of style
         * entries, turned into a StyleSheet once by getStyleSheet.
         */
        public ObjectId id = null;
        public String name = null;
        public ObjectId parent_ss_id = null;
        public Hashtable styles = new Hashtable(11);
        protected StyleSheet _ss = null;
        
        public StyleSheetInfo () {}
        
        public StyleSheet getStyleSheet()
        {
        	// Starts a fresh set of visited ids for the parent chain.
        	return getStyleSheet(null);
        }
        public StyleSheet getStyleSheet (Vector viewedIds)
        {
        	// The StyleSheet is built on the first call and reused afterwards, so edits to styles
        	// or parent_ss_id after that point have no effect.
        	if (_ss == null) {
        		_ss = new StyleSheet ();
        		if (id != null) _ss.setIdToNewId(id);
        		if (name != null) _ss.setName (name);
        		
        		//traverse entries and add
        		Enumeration en = styles.keys();
        		String type = null;
        		Object value = null;
        		for (;en.hasMoreElements ();) {
        			type = (String) en.nextElement();
        			value = styles.get(type);
        			// Null values are skipped. Every other entry is copied, including the ExtIcon
        			// values that fixUpReferences put there.
        			if (value == null) continue;
        			_ss.put (type, value);
        		}
        		StyleSheetInfo ssi = null;
        		if (viewedIds == null) viewedIds = new Vector(5);
        		// Records this sheet before resolving its parent, so a cycle stops. If A's parent
        		// is B and B's parent is A, building A builds B; B finds A already visited and
        		// gets no parent, while A gets B as its parent.
        		viewedIds.add (_ss.getId());
        		// find the parent recursively...
        		if (parent_ss_id != null && !viewedIds.contains(parent_ss_id)) {
        			// A parent id with no record in _styleSheets leaves the sheet without a
        			// parent.
        			ssi = (StyleSheetInfo) _styleSheets.get (parent_ss_id);
        			if (ssi != null) {
        				StyleSheet parent = ssi.getStyleSheet (viewedIds);
        				_ss.setParent (parent);
        			}
        		}
        	}
        	return _ss;
        }
        
        
    }
    
    public class ImageInfo
    {
        /**
         * Shared placeholder for one image id. image is set by addImage and stays null if no image
         * data loaded.
         */
        public ObjectId id = null;
        public ResourceReference rr = null;
        public ExtIcon image = null;
   }
    
    /*
     * Copies the CXL through, turning the 'bytes' attribute of an image
     * element into the element's text content.
     */
    class ImageElementTransformer {
    	/**
    	 * Streaming rewriter. It splits the CXL into word tokens at whitespace and at the
    	 * characters < > = /, copies everything through, and after an image token turns the next
    	 * bytes attribute into element text. Given <image id="x" bytes="AAA"/> it writes <image
    	 * id="x" >AAA</image>: the attribute's quotes are skipped, the data is copied unchanged,
    	 * and the rest of the tag up to > is dropped.
    	 */
    	Reader _br;
    	Writer _bw;
    	public ImageElementTransformer (InputStream in, OutputStream out) throws IOException
    	{
    		// The input is decoded as UTF-8 and written back as UTF-8, whatever the XML
    		// declaration names.
    		_br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
    		_bw = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"));
    	}
    	public void transform () throws IOException 
    	{
    		String str = null;
    		boolean image = false;
    		// Each token is written followed by the separator that ended it, held in _currentChar.
    		// Separators with no token before them were already written by nextToken.
    		while ((str = nextToken()) != null) {
    			// The image flag is set by the token alone, compared without case, and stays set
    			// until a bytes token is handled.
    			if (str.equalsIgnoreCase("image")) {
    				image = true;
    				_bw.write(str);
    			} else if (str.equals("bytes")) {
    				if (image) {
    					// skipTo consumes everything up to and including the opening quote after
    					// =, so neither the = nor the quote is written.
    					skipTo('\"');
      					_bw.write('>');
    					copyTo('\"');
    					// skipTo then drops the rest of the start tag up to >, and the write after
    					// this block emits that > to close the new end tag.
    					_bw.write("</image");
    					skipTo('>');
      					image = false;
    				}
    			} else {
    				_bw.write(str);
    			}
    			_bw.write(_currentChar);
    		}
    		// Flushing pushes the buffered tail into the pipe; readCXL's task closes the pipe
    		// afterwards.
    		_bw.flush();
    	}
    	/**
    	 * Separator that ended the last token, or -1 at end of input.
    	 */
    	int _currentChar;
    	/**
    	 * Returns the next run of non-separator characters, or null at end of input. A separator
    	 * that ends a run is left in _currentChar for the caller to write.
    	 */
    	private String nextToken () throws IOException
    	{
    		StringBuilder sb = new StringBuilder();
    		while ( (_currentChar = _br.read()) != -1 ) {
    			// split on whitespace or CXL related tokens
    			if (Character.isWhitespace(_currentChar) ||
    					_currentChar == '<' ||
    					_currentChar == '>' ||
    					_currentChar == '=' ||
    			    	_currentChar == '/') {
    				if (sb.length() > 0) {
    					return sb.toString();
    				} else {
    					_bw.write(_currentChar);
    					continue;
    				}
    			}
    			sb.append((char)_currentChar);
    		}
    		return null;
    	}
    	/**
    	 * Reads and discards characters up to and including ch, or up to end of input.
    	 */
    	private void skipTo (int ch) throws IOException
    	{
    		while ((_currentChar = _br.read()) != -1) {
    			if (_currentChar == ch) {
    				break;
    			}
    		}
    	}
    	/**
    	 * Copies characters up to ch to the writer; ch itself is consumed but not written.
    	 */
    	private void copyTo (int ch) throws IOException
    	{
    		while ((_currentChar = _br.read()) != -1) {
    			if (_currentChar == ch) {
    				break;
    			}
    			_bw.write(_currentChar);
    		}
    	}
    }
    	
    /**
     * A Digester that takes image elements without a bytes attribute, the form the transformer
     * produces, out of the rule system. Their text is collected and handed to addImage when the
     * element ends, so no rule sees them. All other events go to normal Digester handling.
     */
    class CXLDigester extends Digester { 
    	public CXLDigester () { super(); }
    	
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes list) throws SAXException {
			if ("image".equalsIgnoreCase(localName)) {
				// Only the rewritten form, with no bytes attribute, is captured, and its id
				// attribute keys the ImageInfo.
				if (list.getIndex("bytes") < 0) {
					_parsingImage = true;
					_baos = new ByteArrayOutputStream();
					// get the attributes.
					ObjectId styleId = new ObjectId (list.getValue("id"));
					// The lookup reuses any placeholder a style already created for this id.
					_ii = (ImageInfo)_images.get(styleId);
					if (_ii == null) {
						_ii = new ImageInfo();
						_ii.id = styleId;
					}
					return;
				}
			}
			super.startElement(namespaceURI, localName, qName, list);
		}
		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			// The collected text, which may have arrived in several characters calls, is passed
			// whole to addImage.
			if ("image".equalsIgnoreCase(localName) && _parsingImage) {
				_parsingImage = false;
				addImage(_ii.id.toString(), _baos.toString());
				return;
			}
			super.endElement(namespaceURI, localName, qName);
		}
		@Override
		public void characters	(final char[] 	ch,
				   				final int 		start, 
				   				final int 		length) 
			throws SAXException {
			if (_parsingImage) {
				try {
					// SAX may split text into many chunks, so each chunk is appended rather than
					// replacing the buffer.
					_baos.write(new String(ch,start,length).getBytes());
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				super.characters(ch, start, length);
			}
		}
		boolean _parsingImage = false; 
		ImageInfo _ii;
		ByteArrayOutputStream _baos;
    }
    /**
     * Built and loaded with rules in the constructor; it parses the piped, rewritten stream.
     */
    protected Digester _d = null;
    protected ConceptMap _cmap = null;
    /**
     * Source CXL stream, read by the transformer on the pool thread.
     */
    protected InputStream _inputStream = null;

    /**
     * Map attributes and res-meta values gathered during parsing.
     */
    protected MapInfo _mi = new MapInfo();
    protected MetaInfo _meta = new MetaInfo();
    /**
     * Node records keyed by ObjectId; generateConceptMap creates one graphical node for each
     * record.
     */
    protected Hashtable _concepts = new Hashtable(11);
    protected Hashtable _linkingPhrases = new Hashtable(11);
    protected Hashtable _connections = new Hashtable(11);
    /**
     * A Vector, so groups keep document order, unlike the record Hashtables.
     */
    protected Vector _resourceGroups = new Vector(11); //these point to collections of ResourceLinkInfos
    protected Hashtable _resourceLinks = new Hashtable(11);
    /**
     * Every sheet record by id: the named sheets plus the private sheets made for appearance
     * elements.
     */
    protected Hashtable _styleSheets = new Hashtable(11);
    /**
     * ImageInfo placeholders by image id, shared by style entries and addImage.
     */
    protected Hashtable _images = new Hashtable(5);
    /**
     * Extra property tables by entity id, which fixUpReferences attaches to their entities.
     */
    protected Hashtable _htExtraProps = new Hashtable(5);
    protected Hashtable _htExtraGProps = new Hashtable(5);
    protected Vector _vStyleSheetGroups = new Vector(2);
    
    /**
     * The pending fields below are filled by child elements and taken by the parent's method,
     * which then starts a new one: style entries for addStyleSheet, local styles for
     * addNodeAppearance, rules for addNode, control points for addConnectionAppearance, links for
     * addResourceGroup, and properties for the property-list methods.
     */
    protected Hashtable _htStyles = new Hashtable(23);
    protected Vector _vLocalStyles = new Vector(11);
    protected ExtVector _vRules = new ExtVector();
    protected Vector _vConnectionCtrlPts = new Vector(2);
    protected Vector _vResourceLinks = new Vector(5);
    protected Hashtable _htProperties = new Hashtable(5);
    
    /**
     * Static, so one pool runs the transformers of every importer in the process.
     */
    private static ThreadPool _threadPool = new ThreadPool("CXLImporter",1,3);
    
    /**
     * Add the XML config for the Digester.
     */
    private void addRules() 
    {
    	// Rules for setting attribute properties
    	_d.addSetProperties("CMap");
    	
        // Registers the call-method rules. Each method fires when its element ends, after its
        // children, which is what lets a parent's method take the queues its children filled. With
        // no parameters, the element's body text is passed. Otherwise each parameter comes from an
        // attribute or from a child element's text, and is null when absent. Namespace awareness
        // makes the patterns match local names.
        _d.setNamespaceAware(true);

        // the CXL never needs external entities, so do not resolve them
        try {
            // setFeature may throw when the parser does not support a feature. The exception is
            // ignored, and parsing continues with the parser's own settings.
            _d.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ex) {}
        
        // Content MetaInfo
    	_d.addCallMethod("*/res-meta/title", "setResTitle", 0);
        _d.addCallMethod("*/res-meta/description", "setResDescription", 0);
        _d.addCallMethod("*/res-meta/subject", "setResKeywords", 0);
        
        // Three parameters, taken from the body text of the FN, EMAIL and ORG/Orgname children.
        _d.addCallMethod("*/res-meta/rightsHolder", "setResOwner", 3);
        _d.addCallParam("*/res-meta/rightsHolder/FN", 0);
        _d.addCallParam("*/res-meta/rightsHolder/EMAIL", 1);
        _d.addCallParam("*/res-meta/rightsHolder/ORG/Orgname", 2);
        
        _d.addCallMethod("*/res-meta/creator", "setResCreator", 3);
        _d.addCallParam("*/res-meta/creator/FN", 0);
        _d.addCallParam("*/res-meta/creator/EMAIL", 1);
        _d.addCallParam("*/res-meta/creator/ORG/Orgname", 2);
        
        _d.addCallMethod("*/res-meta/contributor", "setResAuthor", 3);
        _d.addCallParam("*/res-meta/contributor/FN", 0);
        _d.addCallParam("*/res-meta/contributor/EMAIL", 1);
        _d.addCallParam("*/res-meta/contributor/ORG/Orgname", 2);
        
        _d.addCallMethod("*/res-meta/extent", "setResSize", 0);
        
        _d.addCallMethod("*/res-meta/created", "setResDateCreated", 0);
        _d.addCallMethod("*/res-meta/modified", "setResDateModified", 0);
        _d.addCallMethod("*/res-meta/language", "setResLanguage", 0);
        
        _d.addCallMethod("*/res-meta/format", "setResMimeType", 0);
        _d.addCallMethod("*/res-meta/type", "setResOtherTypeInfo", 0); 
        
        _d.addCallMethod("*/res-meta/source", "setSource", 0);
        _d.addCallMethod("*/res-meta/identifier", "setResReferenceURI", 0);
        _d.addCallMethod("*/res-meta/relation", "setResLocationURL", 0);
        
        // Map MetaInfo
		_d.addCallMethod("cmap/map", "setMapInfo", 6);
		// Six attributes of the map element; absent ones are passed as null.
		_d.addCallParam("cmap/map", 0, "root-id");
		_d.addCallParam("cmap/map", 1, "header");
		_d.addCallParam("cmap/map" ,2, "footer");
		_d.addCallParam("cmap/map", 3, "width");
		_d.addCallParam("cmap/map", 4, "height");
		_d.addCallParam("cmap/map" ,5, "default-stylesheet-id");
		
        // CONCEPTS
		_d.addCallMethod("cmap/map/concept-list/concept", "addConcept", 12);
		// The parameter order must match addConcept's signature, from id and parent-id through to
		// group-connected.
		_d.addCallParam("cmap/map/concept-list/concept", 0, "id");
		_d.addCallParam("cmap/map/concept-list/concept", 1, "parent-id"); 
		_d.addCallParam("cmap/map/concept-list/concept", 2, "label");
		_d.addCallParam("cmap/map/concept-list/concept", 3, "short-comment");
		_d.addCallParam("cmap/map/concept-list/concept", 4, "long-comment");
		_d.addCallParam("cmap/map/concept-list/concept", 5, "uri");
		_d.addCallParam("cmap/map/concept-list/concept", 6, "edit-locked");
		_d.addCallParam("cmap/map/concept-list/concept", 7, "state");
		_d.addCallParam("cmap/map/concept-list/concept", 8, "state-is-changeable");
		_d.addCallParam("cmap/map/concept-list/concept", 9, "group-type");
		_d.addCallParam("cmap/map/concept-list/concept", 10, "group-order");
		_d.addCallParam("cmap/map/concept-list/concept", 11, "group-connected");

		// LINKING PHRASES
		_d.addCallMethod("cmap/map/linking-phrase-list/linking-phrase", "addLinkingPhrase", 12);
		// Same twelve-attribute layout as the concept rule, for addLinkingPhrase.
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 0, "id");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 1, "parent-id"); 
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 2, "label");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 3, "short-comment");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 4, "long-comment");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 5, "uri");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 6, "edit-locked");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 7, "state");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 8, "state-is-changeable");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 9, "group-type");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 10, "group-order");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 11, "group-connected");
		// if-rule is a child of linking-phrase, so addIfRule runs before the enclosing
		// addLinkingPhrase and its rules end up on that phrase.
		_d.addCallMethod("cmap/map/linking-phrase-list/linking-phrase/if-rule", "addIfRule", 5);
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 0, "condition-check");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 1, "condition-value");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 2, "result-true");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 3, "result-false");
		_d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 4, "reverse-nodes");
		
		// CONNECTIONS
		_d.addCallMethod("cmap/map/connection-list/connection", "addConnection", 5);
		// Five attributes, in addConnection's parameter order.
		_d.addCallParam("cmap/map/connection-list/connection", 0, "id");
		_d.addCallParam("cmap/map/connection-list/connection", 1, "parent-id");
		_d.addCallParam("cmap/map/connection-list/connection", 2, "from-id");
		_d.addCallParam("cmap/map/connection-list/connection", 3, "to-id");
		_d.addCallParam("cmap/map/connection-list/connection", 4, "isBidirectional");
		
		// RESOURCE GROUPS
        _d.addCallMethod ("cmap/map/resource-group-list/resource-group", "addResourceGroup", 2);
        _d.addCallParam ("cmap/map/resource-group-list/resource-group", 0, "parent-id");
        _d.addCallParam ("cmap/map/resource-group-list/resource-group", 1, "group-type"); //this is the iconName

		// RESOURCE LINKS
		_d.addCallMethod ("cmap/map/resource-group-list/resource-group/resource", "addResourceLink", 10);
		// Ten attributes in addResourceLink order; resource-name becomes the cached name.
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 0, "id");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 1, "label");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 2, "description");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 3, "resource-name");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 4, "resource-mimetype");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 5, "resource-server-id");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 6, "resource-folder-id");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 7, "resource-id");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 8, "resource-url");
		_d.addCallParam ("cmap/map/resource-group-list/resource-group/resource", 9, "focus-entity-id");

		// CONCEPT APPEARANCE
		_d.addCallMethod("cmap/map/concept-appearance-list/concept-appearance", "addConceptAppearance", 31);
		// Thirty-one attributes, in the exact order of addConceptAppearance's parameters. A
		// shifted index here would feed values to the wrong style keys.
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 0, "id");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 1, "x");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 2, "y");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 3, "width");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 4, "height");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 5, "min-width");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 6, "min-height");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 7, "max-width");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 8, "expanded");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 9, "draw-order");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 10, "font-name");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 11, "font-size");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 12, "font-style");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 13, "font-color");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 14, "font-leading");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 15, "blank-line-height");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 16, "text-margin");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 17, "text-alignment");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 18, "background-color");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 19, "background-image");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 20, "background-image-style");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 21, "background-image-layout");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 22, "border-color");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 23, "border-style");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 24, "border-thickness");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 25, "border-shape");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 26, "border-shape-rrarc");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 27, "shadow-color");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 28, "stylesheet-id");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 29, "group-child-spacing");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 30, "group-parent-spacing");
		
		//-- LOCALIZED STYLES for CONCEPTS
		_d.addCallMethod("cmap/map/concept-appearance-list/concept-appearance/localized-style", "addLocalizedStyle", 6);
		// localized-style children fire before their appearance element, queuing entries that the
		// appearance then takes.
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 0, "begin");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 1, "end");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 2, "font-name");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 3, "font-size");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 4, "font-style");
		_d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 5, "font-color");

		
		// LINKING PHRASE APPEARANCE
		_d.addCallMethod("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", "addLinkingPhraseAppearance", 31);
		// Same 31-attribute layout as the concept appearance.
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 0, "id");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 1, "x");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 2, "y");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 3, "width");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 4, "height");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 5, "min-width");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 6, "min-height");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 7, "max-width");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 8, "expanded");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 9, "draw-order");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 10, "font-name");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 11, "font-size");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 12, "font-style");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 13, "font-color");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 14, "font-leading");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 15, "blank-line-height");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 16, "text-margin");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 17, "text-alignment");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 18, "background-color");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 19, "background-image");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 20, "background-image-style");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 21, "background-image-layout");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 22, "border-color");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 23, "border-style");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 24, "border-thickness");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 25, "border-shape");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 26, "border-shape-rrarc");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 27, "shadow-color");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 28, "stylesheet-id");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 29, "group-child-spacing");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 30, "group-parent-spacing");

		//-- LOCALIZED STYLES for LINKING PHRASES
		_d.addCallMethod("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", "addLocalizedStyle", 6);
		// Same six attributes as the concept localized styles.
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 0, "begin");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 1, "end");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 2, "font-name");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 3, "font-size");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 4, "font-style");
		_d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 5, "font-color");
		
		
		// CONNECTION APPEARANCE
		_d.addCallMethod("cmap/map/connection-appearance-list/connection-appearance", "addConnectionAppearance", 10);
		// Ten attributes in addConnectionAppearance order.
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 0, "id");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 1, "from-pos");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 2, "to-pos");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 3, "draw-order");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 4, "color");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 5, "style");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 6, "thickness");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 7, "type");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 8, "arrowhead");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 9, "stylesheet-id");
		
		//-- CONNECTION-APPEARANCE points
		
		_d.addCallMethod("cmap/map/connection-appearance-list/connection-appearance/control-point", "addConnectionPoint", 2);
		// Control points fire before their connection appearance and are queued in document order.
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance/control-point", 0, "x");
		_d.addCallParam("cmap/map/connection-appearance-list/connection-appearance/control-point", 1, "y");

		// RESOURCE APPEARANCE
		_d.addCallMethod("cmap/map/resource-appearance-list/resource-appearance", "addResourceLinkAppearance", 7);
		// Seven attributes in addResourceLinkAppearance order.
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 0, "id");
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 1, "font-name");
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 2, "font-size");
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 3, "font-style");
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 4, "font-color");
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 5, "background-color");
		_d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 6, "stylesheet-id");

		// STYLESHEET 
		_d.addCallMethod("cmap/map/style-sheet-list/style-sheet", "addStyleSheet", 3);
		// style-sheet closes after its style children, so the entries they queue are ready when
		// addStyleSheet runs.
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet", 0, "id");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet", 1, "name");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet", 2, "parent-id");
		
		// -- STYLESHEET map style
		_d.addCallMethod("cmap/map/style-sheet-list/style-sheet/map-style", "addStyleSheetMapStyle", 7);
		// image-style here is the bitmap draw mode.
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 0, "background-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 1, "background-image");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 2, "image-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 3, "image-top-left");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 4, "image-bottom-right");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 5, "width");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 6, "height");
		
		// -- STYLESHEET concept style
		_d.addCallMethod("cmap/map/style-sheet-list/style-sheet/concept-style", "addStyleSheetConceptStyle", 23);
		// Twenty-three attributes matching addStyleSheetConceptStyle; text-alignment sets both the
		// horizontal and the vertical alignment.
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 0, "font-name");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 1, "font-size");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 2, "font-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 3, "font-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 4, "font-leading");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 5, "blank-line-height");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 6, "text-margin");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 7, "text-alignment");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 8, "background-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 9, "background-image");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 10, "background-image-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 11, "background-image-layout");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 12, "border-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 13, "border-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 14, "border-thickness");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 15, "border-shape");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 16, "border-shape-rrarc");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 17, "shadow-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 18, "min-width");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 19, "min-height");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 20, "max-width");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 21, "group-child-spacing");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 22, "group-parent-spacing");

		// -- STYLESHEET linking-phrase style
		_d.addCallMethod("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", "addStyleSheetLinkingPhraseStyle", 23);
		// Same 23-attribute layout, for linking phrases.
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 0, "font-name");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 1, "font-size");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 2, "font-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 3, "font-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 4, "font-leading");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 5, "blank-line-height");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 6, "text-margin");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 7, "text-alignment");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 8, "background-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 9, "background-image");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 10, "background-image-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 11, "background-image-layout");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 12, "border-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 13, "border-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 14, "border-thickness");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 15, "border-shape");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 16, "border-shape-rrarc");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 17, "shadow-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 18, "min-width");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 19, "min-height");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 20, "max-width");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 21, "group-child-spacing");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 22, "group-parent-spacing");

		// -- STYLESHEET connection style
		_d.addCallMethod("cmap/map/style-sheet-list/style-sheet/connection-style", "addStyleSheetConnectionStyle", 5);
		// Five line attributes in addStyleSheetConnectionStyle order.
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 0, "color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 1, "style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 2, "thickness");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 3, "type");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 4, "arrowhead");

		// -- STYLESHEET resource style
		_d.addCallMethod("cmap/map/style-sheet-list/style-sheet/resource-style", "addStyleSheetResourceStyle", 5);
		// Five attributes in addStyleSheetResourceStyle order.
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 0, "font-name");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 1, "font-size");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 2, "font-style");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 3, "font-color");
		_d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 4, "background-color");

		// RESOURCE PROPERTIES
		_d.addCallMethod("cmap/map/extra-properties-list/properties-list", "addExtraPropertyList", 1);
		// Each property fires addExtraProperty first, and the list's own method runs after its
		// properties and files them under this id.
		_d.addCallParam("cmap/map/extra-properties-list/properties-list", 0, "id");
		_d.addCallMethod("cmap/map/extra-properties-list/properties-list/property", "addExtraProperty", 2);
		_d.addCallParam("cmap/map/extra-properties-list/properties-list/property", 0, "key");
		_d.addCallParam("cmap/map/extra-properties-list/properties-list/property", 1, "value");

		// GRAPHICAL RESOURCE PROPERTIES
		_d.addCallMethod("cmap/map/extra-graphical-properties-list/properties-list", "addExtraGraphicalPropertyList", 1);
		// Graphical lists differ only in where addExtraGraphicalPropertyList files the table.
		_d.addCallParam("cmap/map/extra-graphical-properties-list/properties-list", 0, "id");
		_d.addCallMethod("cmap/map/extra-graphical-properties-list/properties-list/property", "addExtraProperty", 2);
		_d.addCallParam("cmap/map/extra-graphical-properties-list/properties-list/property", 0, "key");
		_d.addCallParam("cmap/map/extra-graphical-properties-list/properties-list/property", 1, "value");
    }
    // hook for supplying the CXL input stream and the streams relative to it
    public interface CXLInputStreamManager
    {
    	// Provides the original CXL File input stream
    	public InputStream getCXLFileInputStream ();
    	// Provides an input stream that is relative to the above CXL input stream
    	public InputStream getRelativeObjectInputStream (String relativeName);
    	// Closes the original CXL File input stream and all relative streams being handled
    	public void close (String error);
    	// Closes a single relative stream being provided
    	public void close (InputStream in);
    }
}
