/*
 * Small static string helpers: null and blank checks, hex conversion in both directions, and
 * random strings drawn from a given character set using SecureRandom, with createSaltString as a
 * lowercase-and-digits preset.
 */
package com.normefen.util;

import java.security.SecureRandom;

public class StringUtils {
	
	public static boolean isNullOrEmpty(String val){
		if(val == null || val.length() == 0)
			return true;
		return false;
	}

	/**
	 * Unlike isNullOrEmpty, this returns false for null.
	 */
	public static boolean isEmptyOrWhitespaceOnly(String val){
		if(val != null && val.trim().length() == 0)
			return true;
		return false;
	}
	
	public static byte[] hexToBytes(String hexString) { 
		// An odd-length string ignores its last character; a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hexString.length() / 2]; 
		for(int i = 0; i < bytes.length; i++) 
	    { 	
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i*2, i*2+2), 16);
		} 
		return bytes; 
	}
	
	public static String bytesToHex(byte[] bytes) { 
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) 
	    { 	
	         // Masking after the shift removes sign extension, so byte -1 becomes "ff"; each byte
	         // always gives two lowercase digits.
	         sb.append(Integer.toHexString((bytes[i]>>4) & 0xf));
	         sb.append(Integer.toHexString(bytes[i] & 0xf));
		} 
		return sb.toString(); 
	}
	
	/// <summary>
	/// 创建指定长度随机字符串
	/// </summary>
	public static String createRandomString(String stringTarget, int length) {
		SecureRandom r = new SecureRandom();

		char[] arr = stringTarget.toCharArray();
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < length; i++) {
			// An empty stringTarget makes nextInt throw when length is positive.
			int index = r.nextInt(arr.length);
			sb.append(arr[index]);
		}
		
		// A length of zero or less yields no characters and ends in this exception.
		if (sb.length() == 0) 
			throw new RuntimeException("generate error!");

		return sb.toString();
	}
	
	
	public static String createSaltString(int length) {
		String salt = StringUtils.createRandomString(
				"abcdefghijklmnopqrstuvwxyz0123456789", length);
		return salt;
	}
}
