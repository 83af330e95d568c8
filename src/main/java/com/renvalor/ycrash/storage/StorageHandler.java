/*
 * The store contract the orchestrator, report and parser code reach incidents through;
 * LocalDiskHandler implements it on the local disk. Writes take the full target path, and the
 * listing methods return full paths or add them to the caller's list.
 */
package com.renvalor.ycrash.storage;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Where incidents are kept. Every path taken and given back is a full storage path, built from
 * ycRootDir() or m3RootDir() and separator().
 */
public interface StorageHandler {

    /**
     * The root under which RCA incident folders are built.
     */
    String ycRootDir();

    /**
     * The root under which M3 data is kept.
     */
    String m3RootDir();

    String separator();

    /** The OU folder used when the request names none. */
    String defaultOU();

    boolean doesFileExist(String filePath);

    boolean doesFolderExist(String folderPath);

    /** The lines of the file, or null when it can't be read. */
    List<String> read(String storagePath);

    /** The files directly inside the folder. */
    List<String> listFiles(String storagePath);

    /** The files and folders directly inside the folder. */
    List<String> listingsFirstLevel(String storagePath);

    /** Adds every file beneath the folder, at any depth. */
    void listFilesRecursively(String storagePath, List<String> files);

    /** The files directly inside the folder whose name contains the token. */
    List<String> filterFiles(String storagePath, String filterToken);

    /** The files directly inside the folder whose name starts with the token. */
    List<String> filterFilesByPrefix(String storagePath, String filterToken);

    /**
     * Opens the file for reading; the caller closes it, as DumpMan does with try-with-resources.
     */
    InputStream getStream(String storagePath);

    void create(String storagePath, List<String> content);

    void create(String storagePath, File file);

    void create(String storagePath, InputStream is);

    /**
     * Adds the lines after any existing content, creating the file when it is absent.
     */
    void createOrAppend(String storagePath, List<String> content);

    /**
     * bucketName is for stores that have buckets; LocalDiskHandler ignores it.
     */
    void createEmptyFolder(String foldername, String bucketName);

    void delete(String storagePath);

    /**
     * Removes the folder together with everything beneath it.
     */
    void deleteFolder(String storagePath);

    /** The smallest numeric name, folderLength digits long, among the folders inside storagePath. */
    int minFolderName(String storagePath, int folderLength);

    /** Adds the leaf folders (the incident folders) beneath parentDir. */
    void getLeafDirectories(String parentDir, List<String> allDirs);
}
