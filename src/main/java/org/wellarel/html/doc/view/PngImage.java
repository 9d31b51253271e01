/*
 * Parses a PNG held in a byte array and prepares it for embedding as a Flate-compressed image
 * XObject. The constructor runs parse once, which walks the chunks in order: IHDR sets size, depth
 * and color type, IDAT bodies are joined, PLTE becomes an indexed color space, iCCP is inflated
 * into a profile, and tRNS and several header values set needsConversion. Parsing drops the raw
 * input and keeps only the joined image bytes and color space text, which getDictionary later
 * combines with the header fields into a cached dictionary.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

public class PngImage {

    public static final byte[] pngSignature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    private byte[] data;
    private int position = 0;
    public int width;
    public int height;
    int colorType;
    int bitDepth;
    public ICC_Profile iccProfile;

    /**
     * Set during parsing when the image cannot be embedded as stored: bit depth above 8, color
     * type above 3, interlacing, or any tRNS chunk.
     */
    public boolean needsConversion;
    /**
     * Start of the hex palette inside colorSpaceBytes; getDictionary shifts it by the dictionary
     * prefix length so it then indexes header. It is -1 until a palette is read.
     */
    private int paletteLength = -1;
    private byte[] colorSpaceBytes;
    private byte[] header;
    private byte[] imageData;
    private int imageDataLength;
    private boolean verbose;
    private String name;


    public PngImage(byte[] data, String name, boolean verbose) throws Exception {

        this.data = data;
        this.name = name;
        this.verbose = verbose;
        parse();
    }

    private void parse() throws Exception {

        // Check filetype is valid.
        for (int i = 0; i < pngSignature.length; i++) {
            if (pngSignature[i] != readByte()) {
                throw new Exception("file error 1.");
            }
        }
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        position = pngSignature.length;
        boolean finished = false;
        while (!finished) {
            // Read chunk length and chunk type
            int chunkLength = readInt();
            String chunkType = readChunkType();
            // The 8 length and type bytes are already consumed, so the body must fit in what
            // remains; lengths with the top bit set read as negative and fail here too.
            if (chunkLength < 0 || chunkLength > data.length - position) {
                throw new Exception("file error 2.");
            }
            // Image header
            if ("IHDR".equals(chunkType)) {
                width = readInt();
                height = readInt();
                bitDepth = readByte();
                colorType = readByte();
                //compression method byte
                readByte();
                //filter method byte
                readByte();
                //interlace byte
                byte interlaceByte = readByte();

                if (bitDepth > 8) {
                    if (this.verbose) {
                        System.err.println("Warning: Can not embed "
                                + name.substring(0, Math.min(name.length(), 200))
                                + " \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }

                // This check and the next run only if no earlier one fired, so a header prints at
                // most one warning.
                if (!needsConversion && colorType > 3) {
                    if (this.verbose) {
                        System.err.println("Warning: Can not embed "
                                + name.substring(0, Math.min(name.length(), 200))
                                + " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }

                if (!needsConversion && interlaceByte > 0) {
                    if (this.verbose) {
                        System.err.println("Warning: Can not embed "
                                + name.substring(0, Math.min(name.length(), 200))
                                + " \"as is\". Interlaced PNG are not embeddable. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }
            } else if ("IDAT".equals(chunkType)) {
                // Concatenate consecutive IDAT chunks into one data stream.

                imageBytes.write(data, position, chunkLength);
                position += chunkLength;
            } else if ("iCCP".equals(chunkType)) {
                // Skip the profile name, then inflate the compressed color profile
                do {
                    if (chunkLength <= 0) {
                        throw new Exception("file error 2.");
                    }
                    chunkLength--;
                } while (data[position++] != 0);
                // The loop above consumed the null-terminated profile name, counting each byte
                // against chunkLength and failing if the body ran out first; this step skips the
                // compression method byte. Example: a 20-byte chunk with a 4-letter name leaves 20
                // - 5 - 1 = 14 compressed bytes.
                position++;
                chunkLength--;
                if (chunkLength < 0) {
                    throw new Exception("file error 2.");
                }
                byte[] compressedProfile = new byte[chunkLength];
                System.arraycopy(data, position, compressedProfile, 0,
                        chunkLength);
                byte[] decompressedProfile = inflate(compressedProfile, true);
                // A profile rejected with a runtime exception leaves iccProfile null and parsing
                // continues.
                try {
                    this.iccProfile = ICC_Profile.getInstance(decompressedProfile);
                } catch (RuntimeException ex) {
                    this.iccProfile = null;
                }
                position += chunkLength;
            } else if ("PLTE".equals(chunkType)) {

                // Palette images get an Indexed color space over DeviceRGB whose highest index is
                // entries minus one and whose lookup table is the palette in hex. Example: a
                // 12-byte palette holds 4 entries, so the text ends in "3 <", then 24 hex digits,
                // then "]" after ">" and a newline, which is why three bytes are reserved beyond
                // twice the length.
                if (colorType == 3) {
                    StringBuffer r = new StringBuffer();
                    r.append("/ColorSpace [/Indexed ");
                    r.append(getColorSpaceName());

                    r.append(chunkLength / 3 - 1).append(" <");
                    byte[] bb = r.toString().getBytes();
                    colorSpaceBytes = new byte[bb.length + chunkLength * 2 + 3];
                    System.arraycopy(bb, 0, colorSpaceBytes, 0, bb.length);
                    paletteLength = bb.length;
                    for (int i = 0; i < chunkLength; i++) {
                        String st = Integer.toHexString(data[position + i] & 0xff);
                        // Bytes below 16 yield one hex digit, so a leading '0' keeps each byte two
                        // characters wide, as 0x0a becomes "0a".
                        if (st.length() == 1) {
                            colorSpaceBytes[bb.length + i * 2] = '0';
                            colorSpaceBytes[bb.length + i * 2 + 1] = (byte) st.charAt(0);
                        } else {
                            colorSpaceBytes[bb.length + i * 2] = (byte) st.charAt(0);
                            colorSpaceBytes[bb.length + i * 2 + 1] = (byte) st.charAt(1);
                        }
                    }
                    colorSpaceBytes[bb.length + chunkLength * 2] = '>';
                    colorSpaceBytes[bb.length + chunkLength * 2 + 1] = ']';
                    colorSpaceBytes[bb.length + chunkLength * 2 + 2] = '\n';
                    position += chunkLength;
                } else {
                    position += chunkLength;
                }
            } else if ("tRNS".equals(chunkType)) {
                // Transparency can not be embedded as is



                if (this.verbose) {
                    System.err.println("can not embed " + name + " \"as is\". PNG should not be transparent. Reformatting image...");
                }
                position += chunkLength;
                needsConversion = true;
            } else if ("IEND".equals(chunkType)) {
                // Only IEND ends the loop; input that stops before one makes readByte index past
                // the array and throw.
                finished = true;
            } else {
                position += chunkLength;
            }
            // Each branch leaves position at the end of the body, so skipping four more bytes
            // lands on the next chunk's length.
            position += 4;
            //Ignore CRC
        }

        // Non-palette images that need no conversion get a plain device color space; color types
        // other than 0, 2 and 3 throw here.
        if (!needsConversion && colorSpaceBytes == null) {
            colorSpaceBytes = ("/ColorSpace " + getColorSpaceName())
                    .getBytes();
        }
        imageData = imageBytes.toByteArray();
        imageDataLength = imageData.length;
        imageBytes = null;
        data = null;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Builds the dictionary once and returns the cached bytes afterwards. Predictor 15 tells a
     * FlateDecode reader that each row carries a PNG filter byte, so the joined IDAT stream serves
     * as the image body without re-encoding, with Colors and Columns letting it undo those
     * filters. The color space bytes from parsing are appended after this text, so parsing must
     * have produced them.
     */
    public byte[] getDictionary() throws Exception {
        if (header != null) {
            return header;
        }

        StringBuffer r = new StringBuffer();
        r.append("/Filter /FlateDecode\n");
        r.append("/Type /XObject\n");
        r.append("/Subtype /Image\n");
        r.append("/BitsPerComponent ").append(bitDepth).append("\n");
        r.append("/Length ").append(imageDataLength).append("\n");
        r.append("/Height ").append(height).append("\n");
        r.append("/Width ").append(width).append("\n");
        r.append("/DecodeParms <<\n");
        r.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
        r.append("\t/Predictor 15\n");
        r.append("\t/Columns ").append(width).append("\n");
        r.append("\t/Colors ").append(getNumComponents()).append("\n");
        r.append(">>\n");
        byte[] bb = r.toString().getBytes();
        header = new byte[bb.length + colorSpaceBytes.length];
        System.arraycopy(bb, 0, header, 0, bb.length);
        paletteLength += bb.length;
        System.arraycopy(colorSpaceBytes, 0, header, bb.length, colorSpaceBytes.length);
        return header;
    }

    /**
     * Combines four bytes big-endian, masking each to 0..255 so sign extension cannot leak into
     * higher bits; bytes 00 00 01 02 give 258.
     */
    private final int readInt() {
        return ((0xff & readByte()) << 24)
                + ((0xff & readByte()) << 16) + ((0xff & readByte()) << 8)
                + (0xff & readByte());
    }

    private final byte readByte() {
        return data[position++];
    }

    /**
     * Accepts only ASCII letters in each of the four positions and rejects anything else as a
     * malformed chunk type.
     */
    private final String readChunkType() throws Exception {
        char[] chars = new char[4];
        chars[0] = (char) readByte();
        chars[1] = (char) readByte();
        chars[2] = (char) readByte();
        chars[3] = (char) readByte();
        for (int i = 0; i < 4; i++) {
            if ((chars[i] < 'a' || chars[i] > 'z')
                    && (chars[i] < 'A' || chars[i] > 'Z')) {
                throw new Exception("file error 3.");
            }
        }
        return new String(chars);
    }

    private String getColorSpaceName() throws Exception {
        String colorSpace;
        switch (colorType) {
            case 0:
                // Grayscale
                colorSpace = "/DeviceGray ";
                break;

            case 2:
                // RGB
                colorSpace = "/DeviceRGB ";
                break;

            case 3:
                // Indexed palette
                colorSpace = "/DeviceRGB ";
                break;

            default:
                throw new Exception("not supported 4");
        }
        return colorSpace;
    }

    private int getNumComponents() throws Exception {
        int numComponents;

        switch (colorType) {
            case 0:
                // Grayscale
                numComponents = 1;
                break;

            case 2:
                // RGB
                numComponents = 3;
                break;

            case 3:
                // Indexed palette
                numComponents = 1;
                break;
            default:
                throw new Exception("not supported 5");
        }
        return numComponents;
    }

    /**
     * Copies the inflated output through a 4092-byte buffer when checkspeed is true, or one byte
     * at a time otherwise. On a read failure the first mode returns null, while the second returns
     * every byte inflated before the failure.
     */
    public static byte[] inflate(byte[] b, boolean checkspeed) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        InflaterInputStream in = new InflaterInputStream(bais);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int buffsize = checkspeed ? 4092 : 1;
        byte[] buff = new byte[buffsize];

        int read;
        try {
            while ((read = in.read(buff)) >= 0) {
                baos.write(buff, 0, read);
            }
            baos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            if (checkspeed) {
                return null;
            } else {
                return baos.toByteArray();
            }
        } finally {
            // A stream that failed to read still releases its inflater.
            try {
                in.close();
            } catch (Exception e) {
                // closing a stream over a byte array does not fail
            }
        }
    }

    /**
     * After this getImageData returns null, but getDictionary still works since it reads the
     * stored length, not the array.
     */
    public void releaseImageData() {
        imageData = null;
    }
}
