/*
 * Converts between byte arrays and standard Base64 text using the alphabet in TABLE. Encoding
 * takes full 3-byte groups in a loop, then handles the last one to three bytes by length mod 3,
 * maps each 6-bit value through TABLE and pads with '='. Decoding strips padding, checks the
 * alphabet, maps characters back through getBase64ToInt and rebuilds bytes from 4-character
 * groups, with the tail handled by length mod 4.
 */
package com.normefen.util;

import java.util.ArrayList;
import java.util.List;

public class Base64Utils {
	
	 private static final String TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	/**
	 * 将二进制数组转换成base64字符串
	 */
	public static String toBase64(byte[] b) {
		if (b.length == 0) {
			return "";
		}
		List<Integer> outPut = new ArrayList<Integer>();
		// The loop stops short of the last group so the mod branch below always encodes it; for 4
		// bytes the loop takes bytes 0 to 2 and mod 1 handles byte 3.
		int bLen = b.length - 3;
		int i = 0;
		StringBuilder output = new StringBuilder();
		while (i < bLen) {
			outPut.add((b[i] & 0xFC) >>> 2);
			outPut.add(((b[i] & 0x03) << 4) + ((b[i + 1] & 0xF0) >>> 4));
			outPut.add(((b[i + 1] & 0x0F) << 2) + ((b[i + 2] & 0xC0) >>> 6));
			outPut.add(b[i + 2] & 0x3F);
			i += 3;
		}
		int mod = b.length % 3;
		if (mod == 0) {
			outPut.add((b[i] & 0xFC) >>> 2);
			outPut.add(((b[i] & 0x03) << 4) + ((b[i + 1] & 0xF0) >>> 4));
			outPut.add(((b[i + 1] & 0x0F) << 2) + ((b[i + 2] & 0xC0) >>> 6));
			outPut.add(b[i + 2] & 0x3F);
		} else if (mod == 1) {
			// A single trailing byte yields two characters; for byte 0x4D the values are 19 and
			// 16, giving "TQ" and, after padding, "TQ==".
			outPut.add((b[i] & 0xFC) >>> 2);
			outPut.add((b[i] & 0x03) << 4);
		} else if (mod == 2) {
			outPut.add((b[i] & 0xFC) >>> 2);
			outPut.add(((b[i] & 0x03) << 4) + ((b[i + 1] & 0xF0) >>> 4));
			outPut.add((b[i + 1] & 0x0F) << 2);
		}

		for (Integer va : outPut) {
			output.append(TABLE.charAt(va));
		}

		// pad up to the next multiple of 4 characters
		int addLen = (4 - output.length() % 4) % 4;
		if (addLen != 0) {
			for (i = 0; i < addLen; i++) {
				output.append("=");
			}
		}
		return output.toString();
	}

	/**
	 * Characters outside the alphabet map to 0; the caller rejects them beforehand.
	 */
	private static int getBase64ToInt(char c) {
		int result = 0;
		if ('A' <= c && c <= 'Z') {
			result = c - 'A'; // A - Z(0 - 25)
		} else if ('a' <= c && c <= 'z') {
			result = c - 'a' + 26; // a - z(26 - 51)
		} else if ('0' <= c && c <= '9') {
			result = c - '0' + 52; // 0 - 9(52 - 61)
		} else if (c == '+') {
			result = 62;
		} else if (c == '/') {
			result = 63;
		} 
		return result;
	}

	/**
	 * 将base64字符串转换成二进制数组
	 */
	public static byte[] toBytesFromBase64(String base64Src) {
		// Every '=' is removed wherever it appears, and spaces are read as '+', before validation.
		base64Src = base64Src.replaceAll("=", "");
		base64Src = base64Src.replaceAll(" ", "+");
		String checkStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		for (char b : base64Src.toCharArray()) {
			// Any character outside the alphabet makes the whole result null rather than a partial
			// array.
			if (checkStr.indexOf(String.valueOf(b)) == -1) {
				return null;
			}
		}
		if (base64Src.length() == 0) {
			return new byte[0];
		}

		List<Integer> outPut = new ArrayList<Integer>();
		int bLen = base64Src.length() - 4;
		int i = 0;
		int len = base64Src.length();
		int[] b = new int[len];
		for (int v = 0; v < len; v++) {
			b[v] = getBase64ToInt(base64Src.charAt(v));
		}
		// As in encoding, the last group is left for the mod branch; for "TQ" the loop is skipped
		// and mod 2 gives ((19 & 63) << 2) + (16 >>> 4) = 77, i.e. 0x4D.
		while (i < bLen) {
			outPut.add(((b[i] & 0b111111) << 2) + ((b[i + 1] & 0b110000) >>> 4));
			outPut.add(((b[i+1] & 0b001111) << 4) + ((b[i + 2] & 0b111100) >>> 2));
			outPut.add(((b[i + 2] & 0b000011) << 6) + (b[i+3] & 0b111111));
			i += 4;
		}

		int mod = b.length % 4;
		if (mod == 0) {
			outPut.add(((b[i] & 0b111111) << 2) + ((b[i + 1] & 0b110000) >>> 4));
			outPut.add(((b[i+1] & 0b001111) << 4) + ((b[i + 2] & 0b111100) >>> 2));
			outPut.add(((b[i + 2] & 0b000011) << 6) + (b[i+3] & 0b111111));
		} else if (mod == 2) {
			outPut.add(((b[i] & 0b111111) << 2) + ((b[i + 1] & 0b110000) >>> 4));
		} else if (mod == 3) {
			outPut.add(((b[i] & 0b111111) << 2) + ((b[i + 1] & 0b110000) >>> 4));
			outPut.add(((b[i+1] & 0b001111) << 4) + ((b[i + 2] & 0b111100) >>> 2));
		}
		
		byte[] result = new byte[outPut.size()];
		for(int v = 0;v<outPut.size();v++){
			// Values from 128 to 255 turn into negative bytes through the narrowing cast.
			result[v] = (byte)(int)outPut.get(v);
		}
		
		return result;
	}
}
