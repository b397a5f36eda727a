/*
 * Computes the MD5 of a file's contents by streaming it through MessageDigest in 8 KB chunks and
 * returns it as lowercase hex.
 */
package com.bellezo.wpmain.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ZMd5Tool {

	/**
	 * @return 文件内容的MD5（小写十六进制）
	 */
	public static String Md5ByFile(File file) throws IOException,
			NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xff turns the signed byte into 0..255 and %02x pads it to two digits,
			// so -1 becomes "ff" and 5 becomes "05"; the result is 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
