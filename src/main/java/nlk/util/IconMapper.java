package nlk.util;

/**
 * Maps a resource's MIME type to the key of the resource group (and its icon) that holds
 * resources of that kind: "rg:" and the MIME type, with images, sounds and videos each kept in
 * one group whatever their sub-type. These are the keys CXLImporter gives the groups it reads.
 */
public class IconMapper {
	public static String getAssociatedResourceGroupKey(String mimeType) {
		if (mimeType == null)
			return null;
		String mime = mimeType.trim().toLowerCase();
		// E.g. " Image/PNG " gives "rg:image" and "text/html" gives "rg:text/html"; a type without
		// "/" is used whole.
		String family = mime.indexOf('/') < 0 ? mime : mime.substring(0, mime.indexOf('/'));
		if (family.equals("image") || family.equals("audio") || family.equals("video") || family.equals("x-exec"))
			return "rg:" + family;
		return "rg:" + mime;
	}
}
