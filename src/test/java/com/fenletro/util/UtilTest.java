/*
 * Checks the log wrapper's file-and-line suffix and the encryption helper's digest, hex cipher
 * round trip and key agreement.
 */
package com.fenletro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void logLineEndsWithTheCallersFileAndLine() {
		// The line number is read on the same source line as the MLog.w call, so moving either one
		// onto its own line breaks the match.
		int line = new Throwable().getStackTrace()[0].getLineNumber(); MLog.w("tag", "hello");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
		// The message must be followed by ". ", the caller's file name, a colon and the line.
		assertEquals("hello. UtilTest.java:" + line, logs.get(logs.size() - 1).msg);
	}

	@Test
	public void encryptHashesCiphersAndAgreesOnDhKeys() throws Exception {
		MEncrypt encrypt = new MEncrypt();
		// BigInteger(1, …) reads the digest as unsigned, and %032x pads it with leading zeros to
		// 32 hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				String.format("%032x", new BigInteger(1, encrypt.md5_ex_encrypt("abc".getBytes()))));

		byte[] key = "12345678key".getBytes();
		String hex = encrypt.mdes_enc_hex("notify me".getBytes("UTF-8"), key);
		// Nine input bytes must give 32 hex characters.
		assertEquals(32, hex.length());
		assertArrayEquals("notify me".getBytes("UTF-8"), encrypt.mdes_dec_hex(hex, key));

		String p = "ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381ffffffffffffffff";
		int alice = encrypt.dh_create(p, "2");
		int bob = encrypt.dh_create(p, "2");
		// Two key pairs from the same p and "2" must give the same shared string when each side
		// combines its own key with the other side's public key.
		String shared = encrypt.dh_get_share_key(alice, encrypt.dh_get_public_key(bob));
		assertEquals(shared, encrypt.dh_get_share_key(bob, encrypt.dh_get_public_key(alice)));
		assertNotEquals(encrypt.dh_get_public_key(alice), encrypt.dh_get_public_key(bob));
		assertEquals(0, encrypt.dh_destroy(alice));
		// A second destroy of the same id returns -1.
		assertEquals(-1, encrypt.dh_destroy(alice));
	}
}
