package nlk.xml.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The base64 marking of CXL values: a value written "b64:" followed by the base64 of its UTF-8
 * bytes stands for the decoded text. The writer marks values the reader could misread.
 */
public class XMLHelper
{
    public static final String B64_MARK = "b64:";

    /** The value itself, or its decoding when it is marked as base64 (null stays null). */
    public static String b64decodeIfNeeded(String value)
    {
        if (value == null || !value.startsWith(B64_MARK)) return value;
        try {
            // The MIME decoder skips characters outside the base64 alphabet, so wrapped text still
            // decodes.
            return new String(Base64.getMimeDecoder().decode(value.substring(B64_MARK.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text after the mark that is not valid base64 is returned as written, mark included.
            return value;
        }
    }

    public static String b64encode(String value)
    {
        return B64_MARK + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The value marked as base64 when it could be misread: when it starts with the mark, or
     * holds the words "image" or "bytes" (the reader moves image bytes by those words).
     */
    public static String b64encodeIfNeeded(String value)
    {
        if (value == null) return null;
        // A value that already starts with the mark is encoded again, so decoding gives back the
        // value itself.
        if (value.startsWith(B64_MARK)) return b64encode(value);
        String[] tokens = value.split("[\\s<>=/]+");
        for (int i = 0; i < tokens.length; i++)
            if (tokens[i].equalsIgnoreCase("image") || tokens[i].equals("bytes")) return b64encode(value);
        return value;
    }
}
