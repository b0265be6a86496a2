/*
 * Hashes the UTF-8 bytes of a string with MD5.
 */
package com.callavel.yn.ydxtbgpt.utils;

import java.security.MessageDigest;

public class MD5 {
	// 返回文本的32位十六进制MD5值
	public String getMD5ofStr(String inbuf) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					inbuf.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask keeps each byte in 0 to 255, so 16 digest bytes give 32 uppercase hex
				// digits.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
