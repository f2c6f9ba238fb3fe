package nlk.util.resourceChoosers;

/** The rule for resource names: the characters that can't stand in a file or folder name of My Maps/. */
public class EditLinkDialog
{
	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	public static boolean isResourceNameValid(String name)
	{
		// A name is valid when cleaning it changes nothing. The name must not be null.
		return name.equals(cleanupInvalidResourceName(name));
	}

	public static String getInvalidCharacterStringForDisplay()
	{
		// Putting a space between every character, and trimming the spaces at the ends, gives the
		// list to show, as in \ / : * ? and so on.
		return INVALID_CHARS.replace("", " ").trim();
	}

	public static String cleanupInvalidResourceName(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
			if (INVALID_CHARS.indexOf(c) < 0 && c >= ' ')
				sb.append(c);
		return sb.toString();
	}
}
