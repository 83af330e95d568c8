/*
 * Collects the dump files of the request's RCA incident into one zip archive and stores it back
 * into the same incident folder. A StoreMan made for the request's org locates the folder, lists
 * it at every depth, opens each file and writes the archive, while DUMPS decides which files
 * qualify. Any failure is logged and swallowed, so the caller gets no sign of it.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DumpMan {
	private static final Logger s_logger = LogManager.getLogger(DumpMan.class);

	/**
	 * The kinds of data that are dumps.
	 */
	public static final YCrashDataType[] DUMPS = { YCrashDataType.GC, YCrashDataType.THREAD_DUMP,
			YCrashDataType.HEAP_DUMP, YCrashDataType.HDSUB };

	/**
	 * Zips the incident's dump files, under their paths in the incident folder, into the file
	 * StoreMan.dumpDistributionFilePath names there.
	 */
	public static void packDumps(HttpServletRequest request) {
		try {
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			List<String> files = new ArrayList<>();
			storeMan.getStorageHandler().listFilesRecursively(storageDir, files);
			// The whole archive is built in memory before it is stored, so its size is bounded by
			// the heap.
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (String file : files) {
					// Matched by exact file name against each dump type's fileName(); the folder a
					// file sits in plays no part.
					if (!isDump(storeMan.getFileName(file))) {
						continue;
					}
					// The entry name is the path with the incident folder prefix cut off, so the
					// archive mirrors the folder's layout.
					out.putNextEntry(new ZipEntry(file.substring(storageDir.length())));
					// Each input stream is closed after its entry, since getStream leaves closing
					// to the caller.
					try (InputStream in = storeMan.getStream(file)) {
						in.transferTo(out);
					}
					out.closeEntry();
				}
			}
			// Reached only when every file was read; an earlier failure skips to the catch, and no
			// archive is written.
			storeMan.create(storeMan.dumpDistributionFilePath(storageDir), new ByteArrayInputStream(zip.toByteArray()));
		} catch (Exception e) {
			s_logger.error("Failed to pack dumps: " + ExceptionUtil.getDetails(e));
		}
	}

	private static boolean isDump(String fileName) {
		for (YCrashDataType dump : DUMPS) {
			if (dump.fileName().equals(fileName)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
