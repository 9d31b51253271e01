/*
 * Checks that PngImage turns PNG bytes into the parts a PDF image object needs: the size, an image
 * dictionary whose text the tests search, the image data still compressed, a flag for images that
 * must be converted first, and any embedded ICC profile. Each test builds a BufferedImage, encodes
 * it to PNG with ImageIO through png, and parses it back through read. The expected values
 * therefore follow from the image type chosen.
 */
package org.wellarel.html.doc.view;

import static org.junit.Assert.*;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngImageTest {

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static PngImage read(BufferedImage image) throws Exception {
        return new PngImage(png(image), "test.png", false);
    }

    private static String dictionary(PngImage image) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so the dictionary's bytes can be searched
        // as text unchanged.
        return new String(image.getDictionary(), "ISO-8859-1");
    }

    @Test
    public void readsAnRgbPngForEmbedding() throws Exception {
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(1, 1, 0x123456);
        PngImage image = read(rgb);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertFalse(image.needsConversion);
        String dict = dictionary(image);
        assertTrue(dict, dict.contains("/Filter /FlateDecode\n"));
        assertTrue(dict, dict.contains("/BitsPerComponent 8\n"));
        // The /Length entry is checked against the very array getImageData returns, so the two
        // must stay in step.
        assertTrue(dict, dict.contains("/Length " + image.getImageData().length + "\n"));
        assertTrue(dict, dict.contains("/Colors 3\n"));
        assertTrue(dict, dict.endsWith("/ColorSpace /DeviceRGB "));
        // Each row is a filter byte and three bytes a pixel.
        byte[] rows = PngImage.inflate(image.getImageData(), true);
        // Three columns and two rows give 2 × (1 + 3 × 3) = 20 bytes.
        assertEquals(2 * (1 + 3 * 3), rows.length);
    }

    @Test
    public void describesGrayAndPaletteImages() throws Exception {
        String gray = dictionary(read(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY)));
        assertTrue(gray, gray.contains("/Colors 1\n"));
        assertTrue(gray, gray.endsWith("/ColorSpace /DeviceGray "));

        // Read down the r, g and b arrays, palette entry 0 is (ff, 00, 00) and entry 1 is (00, 10,
        // ab).
        byte[] r = { (byte) 0xff, 0x00 }, g = { 0x00, 0x10 }, b = { 0x00, (byte) 0xab };
        BufferedImage indexed = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, r, g, b));
        PngImage image = read(indexed);
        assertFalse(image.needsConversion);
        String dict = dictionary(image);
        assertTrue(dict, dict.contains("/Colors 1\n"));
        assertTrue(dict, dict.contains("/BitsPerComponent 1\n"));
        // The lookup string lists the RGB bytes of the palette entries in index order, and 1 is
        // the highest index of a two-entry palette.
        assertTrue(dict, dict.endsWith("/ColorSpace [/Indexed /DeviceRGB 1 <ff0000" + "0010ab>]\n"));
    }

    @Test
    public void flagsImagesThatNeedConversion() throws Exception {
        // An alpha channel and 16-bit gray each set needsConversion.
        assertTrue(read(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB)).needsConversion);
        assertTrue(read(new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY)).needsConversion);
        byte[] r = { 0, (byte) 0xff }, g = { 0, 0 }, b = { 0, 0 };
        BufferedImage transparent = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, r, g, b, 0));
        assertTrue(read(transparent).needsConversion);
    }

    @Test
    public void readsAnEmbeddedIccProfile() throws Exception {
        byte[] plain = png(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
            z.write(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
        }
        byte[] body = deflated.toByteArray();
        // iCCP: name, 0, compression method, deflated profile; the reader skips the CRC.
        ByteBuffer chunk = ByteBuffer.allocate(12 + 6 + body.length);
        chunk.putInt(6 + body.length).put("iCCPsRGB\0\0".getBytes("ISO-8859-1")).put(body).putInt(0);
        ByteArrayOutputStream withProfile = new ByteArrayOutputStream();
        // Offset 33 is the 8-byte signature plus the 25-byte IHDR chunk (4 length, 4 type, 13
        // data, 4 CRC), so the new chunk lands right after IHDR and before the image data.
        withProfile.write(plain, 0, 33);
        withProfile.write(chunk.array());
        withProfile.write(plain, 33, plain.length - 33);

        PngImage image = new PngImage(withProfile.toByteArray(), "icc.png", false);
        assertNotNull(image.iccProfile);
        assertEquals(ColorSpace.TYPE_RGB, image.iccProfile.getColorSpaceType());
        assertNull(new PngImage(plain, "plain.png", false).iccProfile);
    }

    @Test
    public void rejectsDataWithoutThePngSignature() throws Exception {
        byte[] data = png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
        // Changing one signature byte is enough for the constructor to refuse the data with this
        // message.
        data[1] = 'X';
        try {
            new PngImage(data, "broken.png", false);
            fail();
        } catch (Exception e) {
            assertEquals("file error 1.", e.getMessage());
        }
    }
}
