/*
 * Reads a text file, given as a directory and a file name, into one string by decoding UTF-8 and
 * joining its lines.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 文件操作
 * 
 */
public final class FileUtils {
	// 读取文件内容，各行直接拼接；文件不存在时返回 null
	public static String readFileLines(String dirPath, String fileName) {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		try {
			File file = new File(dirPath, fileName);
			if (!file.exists()) {
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));
			String str;
			// readLine strips line terminators, so a file holding "a\nb" comes back as "ab".
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable e) {
				}
			}
		}
		// An IOException is swallowed, so a read error returns the lines read so far, possibly "",
		// unlike the null returned for a missing file.
		return sb.toString();
	}

}
