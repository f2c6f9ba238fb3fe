package nlk.base;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An image kept together with the bytes of its file (PNG, JPEG, GIF...), so it can be written
 * out again as it came in.
 */
public class ExtIcon extends ImageIcon
{
    protected byte[] _data;

    public ExtIcon(InputStream in) throws IOException
    {
        setData(in.readAllBytes());
    }

    /**
     * @param data   the image file's bytes, or their base64 text when bBase64 is true
     */
    public ExtIcon(byte[] data, boolean bBase64)
    {
        // ISO-8859-1 maps each byte to one char, so the base64 text passes through unchanged.
        setData(bBase64 ? decode(new String(data, StandardCharsets.ISO_8859_1)) : data);
    }

    public ExtIcon(String data, boolean bBase64)
    {
        setData(bBase64 ? decode(data) : data.getBytes(StandardCharsets.ISO_8859_1));
    }

    protected static byte[] decode(String b64)
    {
        try {
            // The MIME decoder skips line breaks and other characters outside the alphabet, so
            // wrapped base64 is accepted.
            return Base64.getMimeDecoder().decode(b64.trim());
        } catch (IllegalArgumentException e) {
            System.out.println("ExtIcon: image data is not base64");
            // Text that cannot be decoded leaves an empty icon instead of failing the constructor.
            return new byte[0];
        }
    }

    protected void setData(byte[] data)
    {
        _data = data;
        try {
            // ImageIO is tried first. When it cannot read the format and returns null, the AWT
            // toolkit gets a try. If neither succeeds, the icon has no image but still keeps the
            // bytes.
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
            if (bi != null) {
                setImage(bi);
                return;
            }
        } catch (IOException e) {
        }
        if (data.length > 0) {
            ImageIcon ii = new ImageIcon(data);
            if (ii.getIconWidth() > 0) setImage(ii.getImage());
        }
    }

    /** The image file's bytes. */
    public byte[] getImageBytes()
    {
        return _data;
    }

    /** The file name extension of the image's format, from its first bytes. */
    public String getFormatName()
    {
        byte[] d = _data;
        // Only the first one to three signature bytes are checked.
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if (d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if (d.length > 1 && d[0] == 'B' && d[1] == 'M') return "bmp";
        return "img";
    }

    public String getBase64()
    {
        return Base64.getEncoder().encodeToString(_data);
    }
}
