/*
 * Tests StandardSecurityHandler in its two roles. As a writer it fills a password-based Encrypt
 * dictionary for a new PDF. As a reader it takes such a dictionary, the file's first ID and a
 * password, checks the password, and builds crypt filters for each object. Round trips encrypt
 * with a writer's filters and decrypt with a reader built on the same dictionary. Fixed
 * dictionaries and ciphertexts from other writers tie key derivation to outside output, and
 * failures are compared by exception type and message.
 */
package org.wellarel.pd4ml.npdf.parser;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.stream.PdfInputStream;

public class StandardSecurityHandlerTest {

    /**
     * Sixteen ASCII bytes used as the document ID for every document these tests create; writer
     * and reader get the same ID so that they derive the same key.
     */
    private static final byte[] FILE_ID = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private static byte[] hex(String text) {
        return HexFormat.of().parseHex(text);
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char and back, so text and bytes round-trip any byte
        // array, ciphertext included.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void setsUpEncryptionForANewDocument() throws Exception {
        PdfDictionary dict = new PdfDictionary();
        // The arguments after the password are permissions, version V and key length in bits, and
        // the constructor fills dict with the entries checked below.
        StandardSecurityHandler writer = new StandardSecurityHandler(dict, FILE_ID, "user", 4, 2, 128);
        assertEquals("Standard", ((PdfName) dict.get("Filter")).getName());
        assertEquals(2, dict.getInt("V"));
        assertEquals(3, dict.getInt("R"));
        assertEquals(128, dict.getInt("Length"));
        // P is not the 4 that was passed in: the handler changes it, and the R 2 document below
        // gets a different P from the same 4.
        assertEquals(0xfffff0c4, dict.getInt("P"));
        assertEquals(32, ((PdfString) dict.get("O")).getBytes().length);
        assertEquals(32, ((PdfString) dict.get("U")).getBytes().length);

        // Filters are made from an object number and a generation number, so object 6 below yields
        // different bytes for the same text.
        CryptFilterPair filters = writer.createObjectFilters(5, 0);
        byte[] secret = filters.decryptString(bytes("Hello, PDF"));
        assertNotEquals("Hello, PDF", text(secret));
        // RC4 is its own inverse, and the pair restarts the keystream on each call.
        assertEquals("Hello, PDF", text(filters.decryptString(secret)));
        assertNotEquals(text(secret), text(writer.createObjectFilters(6, 0).decryptString(bytes("Hello, PDF"))));

        PdfDictionary v1 = new PdfDictionary();
        // Version 1 with length 0 leaves out Length and selects revision 2, where version 2 at 128
        // bits selected revision 3.
        new StandardSecurityHandler(v1, FILE_ID, "", 4, 1, 0);
        assertNull(v1.get("Length"));
        assertEquals(2, v1.getInt("R"));
        assertEquals(-60, v1.getInt("P"));
    }

    @Test
    public void opensItsOwnDocumentsWithTheUserAndTheOwnerPassword() throws Exception {
        // Each pair is a version and a key length in bits.
        int[][] setups = { { 1, 40 }, { 2, 40 }, { 2, 128 } };
        for (int[] setup : setups) {
            String what = "V" + setup[0] + ", " + setup[1] + " bits";
            PdfDictionary dict = new PdfDictionary();
            // Permissions are -1 here; the writer is given only one password, yet the empty
            // password below also opens the document.
            StandardSecurityHandler writer = new StandardSecurityHandler(dict, FILE_ID, "user", -1, setup[0], setup[1]);
            byte[] secret = writer.createObjectFilters(12, 0).decryptString(bytes("body text"));
            for (String password : new String[] { "user", "" }) {
                StandardSecurityHandler reader = new StandardSecurityHandler(dict, FILE_ID, password);
                CryptFilterPair filters = reader.createObjectFilters(12, 0);
                assertEquals(what + " '" + password + "'", "body text", text(filters.decryptString(secret)));
                // A stream read through wrapStream must decrypt to the same plain bytes as
                // decryptString gives.
                PdfInputStream stream = filters.wrapStream(new PdfInputStream(new ByteArrayInputStream(secret)));
                assertEquals("body text", text(stream.readAllBytes()));
            }
            try {
                // Construction alone checks the password, so a wrong one throws before any filter
                // is made.
                new StandardSecurityHandler(dict, FILE_ID, "wrong");
                fail(what);
            } catch (PdfPasswordException e) {
                assertEquals("Invalid Password", e.getMessage());
            }
        }
    }

    @Test
    public void writesAVersion4DocumentThroughItsOwnFiltersThatOpensWithEitherPassword() throws Exception {
        PdfDictionary dict = new PdfDictionary();
        // Asking for version 4 gives revision 4 and a crypt filter named StdCF with method V2,
        // used for both streams and strings.
        StandardSecurityHandler writer = new StandardSecurityHandler(dict, FILE_ID, "user", -1, 4, 128);
        assertEquals(4, dict.getInt("V"));
        assertEquals(4, dict.getInt("R"));
        assertEquals("StdCF", ((PdfName) dict.get("StmF")).getName());
        assertEquals("StdCF", ((PdfName) dict.get("StrF")).getName());
        PdfDictionary stdCF = (PdfDictionary) ((PdfDictionary) dict.get("CF")).get("StdCF");
        assertEquals("V2", ((PdfName) stdCF.get("CFM")).getName());

        byte[] secret = writer.createObjectFilters(7, 0).decryptString(bytes("body text"));
        assertNotEquals("body text", text(secret));
        for (String password : new String[] { "user", "" }) {
            CryptFilterPair filters = new StandardSecurityHandler(dict, FILE_ID, password).createObjectFilters(7, 0);
            assertEquals(password, "body text", text(filters.decryptString(secret)));
        }
    }

    // An encrypted document made by another writer (qpdf --encrypt user owner 128): its Encrypt
    // dictionary, the first part of its /ID and its encrypted /Title of object 2.
    private static final String O = "0ba3835f88f90388e74e54584125ce142be0de24c6b0d37746e075b891756671";
    private static final String U = "9b73e266fd46f92c6b82df2dc02760fc0122456a91bae5134273a6db134c87c4";
    private static final byte[] ID = hex("d1ef400de2f0671e5bc8d4f6e79fc592");

    /**
     * Both other-writer dictionaries share O, U, 128-bit keys and permissions -4, and differ only
     * in version and revision.
     */
    private static PdfDictionary otherWritersDict(int version, int revision) {
        return encryptDict(version, revision, 128, -4, O, U);
    }

    /**
     * Builds a Standard-filter Encrypt dictionary from the given numbers and the hex-coded O and U
     * values.
     */
    private static PdfDictionary encryptDict(int version, int revision, int length, int permissions, String o, String u) {
        PdfDictionary dict = new PdfDictionary();
        dict.put("Filter", new PdfName("Standard"));
        dict.put("V", new PdfNumber(version));
        dict.put("R", new PdfNumber(revision));
        dict.put("Length", new PdfNumber(length));
        dict.put("P", new PdfNumber(permissions));
        dict.put("O", new PdfString(hex(o), true));
        dict.put("U", new PdfString(hex(u), true));
        return dict;
    }

    @Test
    public void opensAnRc4DocumentOfAnotherWriter() throws Exception {
        PdfDictionary dict = otherWritersDict(2, 3);
        // Either of the two passwords that document was made with must open it and decrypt the
        // title of object 2 to the same text.
        for (String password : new String[] { "user", "owner" }) {
            StandardSecurityHandler handler = new StandardSecurityHandler(dict, ID, password);
            assertEquals("Secret title",
                    text(handler.createObjectFilters(2, 0).decryptString(hex("644ff4edf8c38ef2e7799522"))));
        }
    }

    @Test
    public void opensA40BitRevision3DocumentOfAnotherWriter() throws Exception {
        // Made by PDFBox with a 40-bit key and assembling forbidden, which gives /R 3: each of the
        // 50 MD5 rounds hashes only the key's 5 bytes. The encrypted /Title is in object 3.
        PdfDictionary dict = encryptDict(1, 3, 40, -1028,
                "cf2662e6fb01997cc7651e17056d4dfad2c78dd5f3f4109bdffb50433bb04670",
                "65747c0b1e2ce08e1e933eff5498bdf828bf4e5e4e758a4164004e56fffa0108");
        for (String password : new String[] { "user", "owner" }) {
            // This document has its own first ID, which key derivation takes as input.
            StandardSecurityHandler handler = new StandardSecurityHandler(dict, hex("b06d05445e0125fa30d29ff26b1a0e79"), password);
            assertEquals("Secret title",
                    text(handler.createObjectFilters(3, 0).decryptString(hex("333f6a63c42beb112d1e71c2"))));
        }
    }

    @Test
    public void opensAnAesDocumentThroughAV4CryptFilter() throws Exception {
        // Version 4 needs the CF, StmF and StrF entries added below to select AESV2; the same O, U
        // and ID as in the RC4 case still open it.
        PdfDictionary dict = otherWritersDict(4, 4);
        PdfDictionary stdCF = new PdfDictionary();
        stdCF.put("CFM", new PdfName("AESV2"));
        PdfDictionary cf = new PdfDictionary();
        cf.put("StdCF", stdCF);
        dict.put("CF", cf);
        dict.put("StmF", new PdfName("StdCF"));
        dict.put("StrF", new PdfName("StdCF"));
        // The 32 bytes are a 16-byte initialization vector followed by one AES block holding the
        // 12-byte title and its padding.
        byte[] title = hex("f5d2f3d8b72125f2aec9c2c32591f4f72905bae8ca3723721615b61e069ed5bd");
        for (String password : new String[] { "user", "owner" }) {
            CryptFilterPair filters = new StandardSecurityHandler(dict, ID, password).createObjectFilters(2, 0);
            assertEquals("Secret title", text(filters.decryptString(title)));
            // Stream decryption of the same bytes must agree, since StmF and StrF both name StdCF.
            assertEquals("Secret title", text(filters.decryptStream(title)));
        }

        // Identity, a missing filter and None leave the data as it is; an unknown method is refused.
        dict.put("StmF", new PdfName("Identity"));
        stdCF.put("CFM", new PdfName("None"));
        // StmF now names Identity while StrF still names StdCF, whose method is None, so both
        // filters pass data through unchanged.
        CryptFilterPair plain = new StandardSecurityHandler(dict, ID, "user").createObjectFilters(2, 0);
        assertEquals("as is", text(plain.decryptStream(bytes("as is"))));
        assertEquals("as is", text(plain.decryptString(bytes("as is"))));
        // Without StmF and StrF (and CF) both stay Identity.
        CryptFilterPair identity = new StandardSecurityHandler(otherWritersDict(4, 4), ID, "user").createObjectFilters(2, 0);
        assertEquals("as is", text(identity.decryptStream(bytes("as is"))));
        assertEquals("as is", text(identity.decryptString(bytes("as is"))));
        stdCF.put("CFM", new PdfName("Unknown"));
        try {
            // The unknown method fails with PdfEncryptionException by the time the filters are
            // created, not with a password error.
            new StandardSecurityHandler(dict, ID, "user").createObjectFilters(2, 0);
            fail();
        } catch (PdfEncryptionException e) {
            assertEquals("Unknown crypto method", e.getMessage());
        }
    }

    @Test
    public void refusesWrongPasswordsAndUnknownDictionaries() throws Exception {
        try {
            new StandardSecurityHandler(otherWritersDict(2, 3), ID, "guess");
            fail();
        } catch (PdfPasswordException e) {
            assertEquals("Invalid Password", e.getMessage());
        }
        try {
            // A null password is told apart from a wrong one by its message.
            new StandardSecurityHandler(otherWritersDict(2, 3), ID, null);
            fail();
        } catch (PdfPasswordException e) {
            assertEquals("No password given", e.getMessage());
        }
        // Version 3 is refused even with the right password.
        PdfDictionary v3 = otherWritersDict(3, 3);
        try {
            new StandardSecurityHandler(v3, ID, "user");
            fail();
        } catch (PdfEncryptionException e) {
            assertEquals("unsupported encryption algorithm", e.getMessage());
        }
        // With both an unknown filter and version 3, the filter message is the one thrown, so the
        // filter check comes before the version check.
        v3.put("Filter", new PdfName("Other"));
        try {
            new StandardSecurityHandler(v3, ID, "user");
            fail();
        } catch (PdfEncryptionException e) {
            assertEquals("unknown encryption method", e.getMessage());
        }
        try {
            // A new document with a 44-bit key is refused, while 40 and 128 bits pass in the tests
            // above.
            new StandardSecurityHandler(new PdfDictionary(), ID, "user", 0, 2, 44);
            fail();
        } catch (PdfEncryptionException e) {
            assertEquals("invalid key length", e.getMessage());
        }
    }

    @Test
    public void rc4MatchesAPublishedTestVector() {
        RC4CryptFilter rc4 = new RC4CryptFilter(bytes("Key"));
        // The key state is set up from the key before any data passes, and the nine output bytes
        // match the nine bytes of Plaintext.
        rc4.initKeyState();
        assertArrayEquals(hex("bbf316e8d940af0ad3"), rc4.decryptWithFlag(bytes("Plaintext"), true));
    }
}
