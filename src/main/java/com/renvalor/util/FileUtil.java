/*
 * Whole-file read and write in UTF-8, logging failures instead of throwing them.
 */
package com.renvalor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {

	private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

	/**
	 * Reads the file's lines. A file that can't be read is logged and gives an empty list. Bytes
	 * that are not UTF-8 are replaced rather than failing the read.
	 */
	public static List<String> readFileContents(String filePath) {
		try {
			// The whole file is held in memory, so reading a very large file costs its full size.
			byte[] bytes = Files.readAllBytes(Paths.get(filePath));
			// lines() splits on \n, \r and \r\n. An empty file gives an empty list, and the copy
			// returned is mutable.
			return new ArrayList<>(new String(bytes, StandardCharsets.UTF_8).lines().toList());
		} catch (IOException e) {
			s_logger.error("Failed to read " + filePath + ": " + ExceptionUtil.getBriefDetails(e));
		}
		return new ArrayList<>();
	}

	public static void writeReport(String filePath, String content) {
		try {
			// Default options create the file or truncate an existing one. A missing parent folder
			// makes the write fail, and the failure is only logged.
			Files.write(Paths.get(filePath), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			s_logger.error("Failed to write " + filePath + ": " + ExceptionUtil.getBriefDetails(e));
		}
	}
}
