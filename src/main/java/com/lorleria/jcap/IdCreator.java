package com.lorleria.jcap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import java.util.Base64;

/**
 * IdCreator creates and decodes JCap ids.
 *
 */

public class IdCreator {

	// ==================================
	// constructor
	// ==================================
	
	/**
	 * Constructor.
	 */
	private IdCreator() {
	}

	// ==================================
	// static methods
	// ==================================

	/**
	 * Create and return an id string: the given string is XOR-ed with a random key
	 * of the same length, Base64 encoded, followed by the key and finally URL encoded.
	 * Returns an empty string for null or empty input.
	 */
	public static String createId(String idString) {
		// Null or empty input gives an empty id and no key is generated.
		if (idString == null || idString.length() == 0) return "";
		// The key is as long as the input, so the XOR in createId never has to cycle the key.
		String key = getRndString (idString.length ());
		String encode = encodeXor(idString, key);
		Base64.Encoder encoder = Base64.getEncoder();
		String encoded64 = encoder.encodeToString(encode.getBytes());
		// The key follows the Base64 text in clear; decoding splits the two by the key length.
		String result = new StringBuffer(encoded64).append(key).toString();
		try {
			// URL encoding escapes the Base64 characters '+', '/' and '=' and any key characters.
			result = URLEncoder.encode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decode an JCapId an return the original string.
	 */
	private static String decodeJCapId(String received) {
		String result = "";
		Base64.Decoder decoder = Base64.getMimeDecoder();
	   	try {
	   		received = URLDecoder.decode(received, "UTF-8");
			int tsl = received.length ();
			// the key length is taken as the length of JCap.getAppName()
			String receivedId = received.substring(0, tsl - JCap.getAppName().length());
			String receivedKey = received.substring(tsl - JCap.getAppName().length(), tsl);
			String decoded64 = new String(decoder.decode(receivedId));
			result = decodeXor (decoded64, receivedKey);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String encodeXor(String toEncode, String key) {
		// getBytes and new String use the platform default charset on both sides.
		return new String(xor(key.getBytes(), toEncode.getBytes()));		
	}

	private static String decodeXor(String toDecode, String key) {
		return new String(xor(toDecode.getBytes(), key.getBytes()));
	}

	private static byte[] xor(byte[] password, byte[] key) {
		byte[] result = new byte[password.length];
		int kl = key.length;
		// j wraps so a shorter key repeats. With 6 bytes and a 3-byte key, key indices 0,1,2,0,1,2
		// are used.
		for (int i = 0, j = 0; i <  password.length; i++) {
			if (j >= kl ) j = 0;
			result [i] = (byte) (password [i] ^ key[j]);
			j++;
		}
		return result;
	}

	private static String getRndString(int length) {
		StringBuffer buffer = new StringBuffer (length);
		for (int i = 0; i < length; i++)
		{
			// A value 0..35 in radix 36 is one character, 0-9 or a-z; for example 35 gives "z",
			// and then "Z" about half the time.
			String s = Integer.toString((int)(Math.random () * 36), 36);
			buffer.append((Math.random() > 0.5) ? s : s.toUpperCase());
		}
		return buffer.toString();
	}

	public static void main(String[] args) {
	}
}
