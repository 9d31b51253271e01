/*
 * Derives and checks the document key for the standard password scheme and builds per-object crypt
 * filters from it. The reading constructor takes V, Length, O, U, P, R and the filter names from
 * an existing encryption dictionary, while the writing constructor fills such a dictionary from
 * its arguments. Both first try the password as the user password with computeEncryptionKey. If
 * that fails, they treat it as the owner password, recover the padded user password with
 * computeUserPasswordKey, and try again. createObjectFilters later mixes the stored key with an
 * object's number and generation to give a CryptFilterPair.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.wellarel.pd4ml.npdf.parser.obj.PdfBoolean;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

public class StandardSecurityHandler {

	private int version;
	private int keyLength;
	private byte[] ownerEntry;
	private byte[] userEntry;
	private int permissions;
	private int revision;
	private boolean encryptMetadata;
	/**
	 * Document key: 5 bytes for revision 2, otherwise Length / 8 bytes; createObjectFilters uses
	 * it as the base of every object key.
	 */
	private byte[] encryptionKey;

	private static final PdfName identityFilterName = new PdfName("Identity");
	private PdfDictionary stdCryptFilters;
	/**
	 * Filter names looked up in stdCryptFilters by createObjectFilter; they matter only for
	 * version 4, which is the only case that replaces the Identity default.
	 */
	private PdfName streamFilterName = identityFilterName;
	private PdfName stringFilterName = identityFilterName;
	private PdfName embeddedFileFilterName = identityFilterName;


	/**
	 * Set by computeEncryptionKey to the O and U values it used or computed; the writing
	 * constructor stores them as the O and U entries.
	 */
	byte[] ownerPadded = new byte[32];
	byte[] userPadded = new byte[32];

	/**
	 * Fills the tail of every password shorter than 32 bytes, and on its own forms the padded
	 * empty password.
	 */
	public static final byte passwordPadding[] = {
		(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
		(byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
		(byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
		(byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
	};

	private MessageDigest md5Digest;

	/**
	 * With offset 0, hashes the first length bytes of b, e.g. the first 16 bytes of a digest for a
	 * 128-bit key.
	 */
	public byte[] digestRange(byte[] b, int offset, int length) {
		byte[] b2 = new byte[length - offset];
		System.arraycopy(b, offset, b2, 0, length);
		return md5Digest.digest(b2);
	}

	public StandardSecurityHandler(PdfDictionary encryptDict, byte[] fileID, String encodedUserPassword, int permissions,
			int algorithmVersion, int keyLengthInBits) throws PdfEncryptionException, PdfPasswordException {
		if (algorithmVersion < 1
			|| algorithmVersion == 3
			|| algorithmVersion > 4) {
			throw new PdfEncryptionException("unsupported encryption algorithm");
		}
		// A length of 0 or less means 40 bits; after that, 128 passes while 44 or 36 fails.
		if (keyLengthInBits <= 0) {
			keyLengthInBits = 40;
		}
		if (keyLengthInBits < 40 || keyLengthInBits % 8 != 0) {
			throw new PdfEncryptionException("invalid key length");
		}
		this.permissions = permissions;
		// Example: P = 4 with version 2 gives 4 | 0xfffff0c0 = 0xfffff0c4; clearing the two lowest
		// bits leaves it unchanged, so it is written as -3900.
		if (algorithmVersion > 1) {
			this.permissions |= 0xfffff0c0;
		} else {
			this.permissions |= 0xffffffc0;
		}
		this.permissions &= 0xfffffffc;
		// V 4 maps to revision 4, V 2 to revision 3 and V 1 to revision 2.
		this.revision = algorithmVersion == 4 ? 4 : algorithmVersion > 1 ? 3 : 2;
		this.version = algorithmVersion;

		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// should not occur since MD5 is always available
		}
		if (algorithmVersion > 1) {
			encryptDict.put("Length", new PdfNumber(keyLengthInBits));
		}
		encryptDict.put("P", new PdfNumber(this.permissions));
		encryptDict.put("R", new PdfNumber(this.revision));
		encryptDict.put("V", new PdfNumber(version));
		encryptDict.put("Filter", new PdfName("Standard"));

		if (algorithmVersion == 4) {
			encryptDict.put("EncryptMetadata", PdfBoolean.TRUE);
			this.encryptMetadata = true;
		}
		// ownerEntry and userEntry are still null here, so computeEncryptionKey builds O itself
		// and skips the U check. String.getBytes uses the platform default charset.
		byte[] userPasswordBytes = (encodedUserPassword == null) ? null : encodedUserPassword.getBytes();
		this.encryptionKey = computeEncryptionKey(fileID, userPasswordBytes, this.ownerEntry, this.userEntry,
				this.permissions, this.revision, keyLengthInBits, this.encryptMetadata);
		if (this.encryptionKey == null && encodedUserPassword == null) {
			throw new PdfPasswordException("No password given");
		}
		if (this.encryptionKey == null && encodedUserPassword != null) {
			byte[] ownerKey = computeUserPasswordKey(userPasswordBytes, this.ownerEntry, this.revision, keyLengthInBits);
			this.encryptionKey = computeEncryptionKey(fileID, ownerKey, this.ownerEntry, this.userEntry,
					this.permissions, this.revision, keyLengthInBits, this.encryptMetadata);
		}
		if (this.encryptionKey == null) {
			throw new PdfPasswordException("Invalid Password");
		}
		// ownerPadded and userPadded hold the values from the last computeEncryptionKey call.
		encryptDict.put("O", new PdfString(ownerPadded, true));
		encryptDict.put("U", new PdfString(userPadded, true));

		if (algorithmVersion == 4) {
			// Streams and strings go through one crypt filter, StdCF, with the RC4 method V2: its
			// filters encrypt as well as decrypt, where AESV2 filters can only decrypt.
			PdfDictionary stdCF = new PdfDictionary();
			stdCF.put("CFM", new PdfName("V2"));
			stdCryptFilters = new PdfDictionary();
			stdCryptFilters.put("StdCF", stdCF);
			streamFilterName = stringFilterName = new PdfName("StdCF");
			encryptDict.put("CF", stdCryptFilters);
			encryptDict.put("StmF", streamFilterName);
			encryptDict.put("StrF", stringFilterName);
			encryptDict.put("EFF", embeddedFileFilterName);
		}
	}

	/**
	 * Reads the dictionary of an encrypted document. A wrong password ends in
	 * PdfPasswordException; a non-Standard filter, a V other than 1, 2 or 4, or a bad Length ends
	 * in PdfEncryptionException.
	 */
	public StandardSecurityHandler(PdfDictionary encryptDict, byte[] fileID, String encodedUserPassword)
			throws PdfEncryptionException, PdfPasswordException {
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// should not occur since MD5 is always available
		}
		PdfObject filter = encryptDict.get("Filter");
		if (filter == null || filter.getType() != PdfObject.NAME
			|| !"Standard".equals(((PdfName) filter).getName())) {
			throw new PdfEncryptionException("unknown encryption method");
		}
		this.version = encryptDict.getInt("V");
		if (this.version < 1
			|| this.version == 3
			|| this.version > 4) {
			throw new PdfEncryptionException("unsupported encryption algorithm");
		}
		this.keyLength = encryptDict.getInt("Length");
		if (this.keyLength <= 0) {
			this.keyLength = 40;
		}
		if (this.keyLength < 40 || this.keyLength % 8 != 0) {
			throw new PdfEncryptionException("invalid key length");
		}
		// A missing O or U leaves the field null, which makes computeEncryptionKey compute O or
		// skip the U check.
		PdfString owner = (PdfString) encryptDict.get("O");
		if (owner != null) {
			this.ownerEntry = owner.getBytes();
		}
		PdfString user = (PdfString) encryptDict.get("U");
		if (user != null) {
			this.userEntry = user.getBytes();
		}
		this.permissions = encryptDict.getInt("P");
		this.revision = encryptDict.getInt("R");
		// Metadata counts as encrypted for V 4 unless EncryptMetadata is the FALSE constant
		// itself, so an absent entry means true.
		this.encryptMetadata = (this.version == 4)
									&& encryptDict.get("EncryptMetadata") != PdfBoolean.FALSE;
		byte[] userPasswordBytes = (encodedUserPassword == null) ? null : encodedUserPassword.getBytes();
		this.encryptionKey = computeEncryptionKey(fileID, userPasswordBytes, this.ownerEntry, this.userEntry,
				this.permissions, this.revision, this.keyLength, this.encryptMetadata);
		if (this.encryptionKey == null && encodedUserPassword == null) {
			throw new PdfPasswordException("No password given");
		}
		// Second attempt: computeUserPasswordKey turns O back into the padded user password, which
		// then goes through the same check as a user password.
		if (this.encryptionKey == null && encodedUserPassword != null) {
			byte[] ownerKey = computeUserPasswordKey(userPasswordBytes, this.ownerEntry, this.revision, this.keyLength);
			this.encryptionKey = computeEncryptionKey(fileID, ownerKey, this.ownerEntry, this.userEntry,
					this.permissions, this.revision, this.keyLength, this.encryptMetadata);
		}
		if (this.encryptionKey == null) {
			throw new PdfPasswordException("Invalid Password");
		}

		if (this.version == 4) {
			// The CF dictionary is kept so createObjectFilter can look up each named filter's CFM
			// for every object.
			this.stdCryptFilters = (PdfDictionary) encryptDict.get("CF");
			// A missing StmF, StrF or EFF means Identity.
			this.streamFilterName = filterName(encryptDict, "StmF");
			this.stringFilterName = filterName(encryptDict, "StrF");
			this.embeddedFileFilterName = filterName(encryptDict, "EFF");
		}
	}

	private static PdfName filterName(PdfDictionary encryptDict, String key) {
		PdfObject name = encryptDict.get(key);
		return name != null ? (PdfName) name : identityFilterName;
	}

	/**
	 * Truncates to 32 bytes or fills the rest with the start of passwordPadding: a 5-byte password
	 * gets padding bytes 0 to 26, and null acts as empty, yielding the padding itself.
	 */
	private byte[] padPassword(byte[] password) {
		if (password == null) {
			password = new byte[0];
		}
		byte[] paddedPass = new byte[32];
		System.arraycopy(password, 0, paddedPass, 0, password.length > paddedPass.length ? paddedPass.length
				: password.length);
		if (password.length < paddedPass.length) {
			System.arraycopy(passwordPadding, 0, paddedPass, password.length, paddedPass.length - password.length);
		}
		return paddedPass;
	}

	/**
	 * Returns null only when userEntry is 32 bytes long and differs from the computed U value (in
	 * its first 16 bytes for revision 3 and higher). As
	 * side effects it sets ownerPadded and userPadded and, for revision 3 or higher, replaces
	 * md5Digest.
	 */
	public byte[] computeEncryptionKey(byte[] fileID, byte[] password, byte[] ownerEntry, byte[] userEntry,
			int permissions, int revision, int keyLengthInBits, boolean encryptMetadata) {
		// A 32-byte password, such as the output of computeUserPasswordKey, passes through
		// unchanged.
		byte[] pwPad = padPassword(password);
		// Without an O entry, it is built with the key of an empty owner password (the padding table
		// alone) encrypting the padded user password: 20 times with keyLengthInBits / 8 digest
		// bytes for revision 3 and up, once with 5 digest bytes for revision 2.
		if (ownerEntry == null) {
			// compute owner entry
			byte[] pad = new byte[32];
			System.arraycopy(passwordPadding, 0, pad, 0, 32);
			byte[] md5 = md5Digest.digest(pad);
			if (revision >= 3) {
				byte[] encKeyK = new byte[keyLengthInBits / 8];
				for (int k = 0; k < 50; ++k) {
					// 50 rehashes of the first keyLengthInBits / 8 bytes, the same strengthening
					// applied to the document key below.
					md5 = digestRange(md5, 0, keyLengthInBits / 8);
				}
				System.arraycopy(pwPad, 0, ownerPadded, 0, 32);
				for (int k = 0; k < 20; ++k) {
					for (int l = 0; l < encKeyK.length; ++l) {
						// Pass k uses the digest with every byte XORed with k, for k from 0 to 19.
						encKeyK[l] = (byte) (md5[l] ^ k);
					}
					RC4CryptFilter rc4 = new RC4CryptFilter(encKeyK, encKeyK.length);
					rc4.initKeyState();
					ownerPadded = rc4.processBytes(ownerPadded, 32);
				}
			} else {
				RC4CryptFilter rc4 = new RC4CryptFilter(md5, 5);
				rc4.initKeyState();
				ownerPadded = rc4.processBytes(pwPad, 32);
			}
			// Sets only the local parameter, so the key hash below uses the computed O.
			ownerEntry = ownerPadded;
		} else {
			ownerPadded = ownerEntry;
		}
		// compute encryption key
		md5Digest.reset();
		// Hash input order: padded password, O, P as four bytes low byte first, file ID, then four
		// 0xff bytes only for revision 4 with unencrypted metadata; e.g. P = -3900 (0xfffff0c4)
		// adds c4 f0 ff ff.
		md5Digest.update(pwPad);
		md5Digest.update(ownerEntry);
		md5Digest.update((byte) (permissions & 0xff));
		md5Digest.update((byte) ((permissions >> 8) & 0xff));
		md5Digest.update((byte) ((permissions >> 16) & 0xff));
		md5Digest.update((byte) ((permissions >> 24) & 0xff));
		if (fileID != null) {
			md5Digest.update(fileID);
		}
		if (revision >= 4 && !encryptMetadata) {
			for (int i = 0; i < 4; ++i) {
				md5Digest.update((byte) 0xff);
			}
		}
		byte[] md5 = md5Digest.digest();
		if (revision >= 3) {
			for (int k = 0; k < 50; ++k) {
				md5 = digestRange(md5, 0, keyLengthInBits / 8);
			}
		}
		// Revision 2 keeps 5 bytes whatever the length; otherwise a 128-bit length keeps all 16
		// digest bytes.
		byte[] key = new byte[revision == 2 ? 5 : keyLengthInBits / 8];
		System.arraycopy(md5, 0, key, 0, key.length);
		// create user password entry
		if (revision >= 3) {
			userPadded = new byte[32];
			try {
				md5Digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// should not occur since MD5 is always available
			}
			md5Digest.update(passwordPadding);
			if (fileID != null) {
				md5Digest.update(fileID);
			}
			// mkey doubles as the key buffer; only its first key.length bytes reach each RC4 pass.
			byte mkey[] = md5Digest.digest();
			System.arraycopy(mkey, 0, userPadded, 0, 16);
			for (int k = 16; k < 32; ++k) {
				userPadded[k] = 0;
			}
			for (int k = 0; k < 20; ++k) {
				for (int i = 0; i < key.length; ++i) {
					mkey[i] = (byte) (0xff & (key[i] ^ k));
				}
				RC4CryptFilter rc4 = new RC4CryptFilter(mkey, key.length);
				rc4.initKeyState();
				// processBytes returns 32 bytes but encrypts only the first 16, so bytes 16 to 31
				// stay zero on every pass.
				userPadded = rc4.processBytes(userPadded, 16);
			}
			// A missing U entry, or one that is not 32 bytes, skips the check and the key is
			// accepted. Only the first 16 bytes of U are defined, so only they are compared.
			if (userEntry != null && userEntry.length == userPadded.length) {
				for (int k = 0; k < 16; ++k) {
					if (userEntry[k] != userPadded[k]) {
						return null;
					}
				}
			}
		} else {
			RC4CryptFilter rc4 = new RC4CryptFilter(key);
			rc4.initKeyState();
			// Revision 2: U is the padding table RC4-encrypted with the 5-byte key, and it is
			// compared in full.
			userPadded = rc4.processBytes(passwordPadding, 32);
			if (userEntry != null && userEntry.length == userPadded.length) {
				for (int k = 0; k < userPadded.length; ++k) {
					if (userEntry[k] != userPadded[k]) {
						return null;
					}
				}
			}
		}
		return key;
	}

	/**
	 * Decrypts O with the key derived from the owner password to recover the padded user password.
	 * For revision 3 and higher the 20 passes are undone in reverse, 19 down to 0. ownerPassword
	 * must not be null.
	 */
	public byte[] computeUserPasswordKey(byte[] ownerPassword, byte[] ownerEntry, int revision, int keyLengthInBits) {
		byte[] pdfPassword = new byte[32];
		int length = Math.min(32, ownerPassword.length);
		int i;
		for (i = 0; i < length; i++) {
			pdfPassword[i] = ownerPassword[i];
		}
		for (int j = 0; i < 32; i++, j++) {
			pdfPassword[i] = (byte) (0xff & passwordPadding[j]);
		}
		// After the loops i is 32, so the whole padded password is hashed.
		byte digest[] = digestRange(pdfPassword, 0, i);
		int keyLengthInBytes = keyLengthInBits >> 3;
		if (revision >= 3) {
			for (i = 0; i < 50; i++) {
				digest = digestRange(digest, 0, keyLengthInBytes);
			}
		}
		byte[] key;
		if (revision >= 3) {
			key = ownerEntry;
			byte[] subKey = new byte[keyLengthInBytes];
			// RC4 is its own inverse, so running the XOR keys from 19 down to 0 undoes the 20
			// encryption passes in reverse order.
			for (i = 19; i >= 0; i--) {
				for (int j = 0; j < keyLengthInBytes; j++) {
					subKey[j] = (byte) (0xff & (digest[j] ^ i));
				}
				RC4CryptFilter rc4 = new RC4CryptFilter(subKey, subKey.length);
				rc4.initKeyState();
				// decryptAll writes a new array, so ownerEntry is left unchanged.
				key = rc4.decryptAll(key);
			}
		} else {
			// Revision 2 takes the first keyLengthInBytes digest bytes, e.g. 5 for 40 bits, and
			// decrypts once.
			byte[] subKey = new byte[keyLengthInBytes];
			System.arraycopy(digest, 0, subKey, 0, keyLengthInBytes);
			RC4CryptFilter rc4 = new RC4CryptFilter(subKey, subKey.length);
			rc4.initKeyState();
			key = rc4.decryptAll(ownerEntry);
		}
		return key;
	}

	/**
	 * Hashes the document key, the low three bytes of the object number and the low two of the
	 * generation, each low byte first, plus four fixed bytes for AES; e.g. object 10, generation 0
	 * appends 0a 00 00 00 00.
	 */
	public byte[] computeObjectKey(int objectNumber, int generation, byte[] key, boolean useAES) {
		byte extra[] = new byte[key.length + 9];
		int i = 0;
		for (int length = key.length; i < length; i++) {
			extra[i] = key[i];
		}
		extra[i++] = (byte) (objectNumber & 0xff);
		extra[i++] = (byte) (objectNumber >> 8 & 0xff);
		extra[i++] = (byte) (objectNumber >> 16 & 0xff);
		extra[i++] = (byte) (generation & 0xff);
		extra[i++] = (byte) (generation >> 8 & 0xff);
		if (useAES) {
			extra[i++] = 0x73;
			extra[i++] = 0x41;
			extra[i++] = 0x6c;
			extra[i++] = 0x54;
		}
		byte digest[] = digestRange(extra, 0, i);
		// Key length plus 5, capped at 16: a 5-byte key gives 10 bytes, and a 16-byte key gives
		// 16.
		i = Math.min(key.length + 5, 16);
		byte objectKey[] = new byte[i];
		System.arraycopy(digest, 0, objectKey, 0, i);
		return objectKey;
	}

	public CryptFilter createObjectFilter(PdfDictionary cryptFilters, PdfName filterName, int objectNumber,
			int generation, byte[] key) throws PdfEncryptionException {
		// A missing CF dictionary, a name not in it, or an entry without CFM all end in the
		// identity filter, which is what the default name Identity gives unless CF defines it.
		PdfDictionary cryptFilter = (cryptFilters == null) ? null : (PdfDictionary) cryptFilters.get(filterName.getName());
		PdfName method = null;
		if (cryptFilter != null && cryptFilter.getType() == PdfObject.DICTIONARY) {
			method = (PdfName) cryptFilter.get("CFM");
		}
		if (method == null || "None".equals(method.getName())) {
			return new IdentityCryptFilter();
		} else if ("V2".equals(method.getName())) {
			return new RC4CryptFilter(computeObjectKey(objectNumber, generation, key, false));
		} else if ("AESV2".equals(method.getName())) {
			// AESV2 object keys include the four extra AES bytes in their hash.
			return new AesCryptFilter(computeObjectKey(objectNumber, generation, key, true));
		} else {
			throw new PdfEncryptionException("Unknown crypto method");
		}
	}

	/**
	 * For versions 1 and 2, a single RC4 filter serves both slots; this works because
	 * CryptFilterPair resets the key state before every decrypt.
	 */
	public CryptFilterPair createObjectFilters(int objectNumber, int generation) throws PdfEncryptionException {
		if (this.version == 4) {
			return new CryptFilterPair(createObjectFilter(this.stdCryptFilters, this.streamFilterName, objectNumber,
					generation, this.encryptionKey), createObjectFilter(this.stdCryptFilters, this.stringFilterName,
					objectNumber, generation, this.encryptionKey));
		} else {
			RC4CryptFilter rc4Filter = new RC4CryptFilter(computeObjectKey(objectNumber, generation, this.encryptionKey,
					false));
			return new CryptFilterPair(rc4Filter, rc4Filter);
		}
	}
}
