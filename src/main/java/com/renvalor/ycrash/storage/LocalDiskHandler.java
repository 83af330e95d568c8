/*
 * Implements StorageHandler on the machine's own disk, with paths that are ordinary file system
 * paths joined by the platform separator. Listings all go through children(), so they come back
 * sorted by name, and empty for a missing folder. Writes go through parentsMade(), which first
 * creates any missing parent folders. Errors are logged and swallowed: reads and streams then give
 * null, and writes and deletes leave storage unchanged or only partly changed.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps incidents on the local disk, under the folder named by the system property
 * yc.storage.root (by default yc-storage in the user's home): RCA incidents in its yc folder,
 * M3 data in its m3 folder.
 */
public class LocalDiskHandler implements StorageHandler {
    private static final Logger s_logger = LogManager.getLogger(LocalDiskHandler.class);

    public static final String STORAGE_ROOT = "yc.storage.root";
    public static final String DEFAULT_OU = "default";

    /**
     * One shared instance; the class keeps no state, so every call reads the disk and the system
     * properties afresh.
     */
    private static final LocalDiskHandler INSTANCE = new LocalDiskHandler();

    public static LocalDiskHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The storage root the system property names, or the default.
     */
    public static File root() {
        // Read on every call, so setting the property later moves the root; with no property and
        // home /h on Unix, the root is /h/yc-storage.
        return new File(System.getProperty(STORAGE_ROOT, System.getProperty("user.home") + File.separator + "yc-storage"));
    }

    @Override
    public String ycRootDir() {
        return new File(root(), "yc").getPath();
    }

    @Override
    public String m3RootDir() {
        return new File(root(), "m3").getPath();
    }

    @Override
    public String separator() {
        return File.separator;
    }

    @Override
    public String defaultOU() {
        return DEFAULT_OU;
    }

    @Override
    public boolean doesFileExist(String filePath) {
        // False both for folders and for paths that don't exist.
        return new File(filePath).isFile();
    }

    @Override
    public boolean doesFolderExist(String folderPath) {
        return new File(folderPath).isDirectory();
    }

    /**
     * Bytes that are not UTF-8 are replaced rather than failing the read.
     */
    @Override
    public List<String> read(String storagePath) {
        try {
            // The whole file is read at once before decoding, so a very large file is held fully
            // in memory.
            byte[] bytes = Files.readAllBytes(Paths.get(storagePath));
            // lines() splits on \n, \r or \r\n, drops the terminators and adds no empty line for a
            // trailing newline; the copy gives the caller a list it can change.
            return new ArrayList<>(new String(bytes, StandardCharsets.UTF_8).lines().toList());
        } catch (Exception e) {
            s_logger.error("Failed to read " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
        // Reached only after a failed read, which callers must check for.
        return null;
    }

    @Override
    public List<String> listFiles(String storagePath) {
        List<String> files = new ArrayList<>();
        for (File child : children(storagePath)) {
            // Folders are skipped; for every path as well as every file, use listingsFirstLevel.
            if (child.isFile()) {
                files.add(child.getPath());
            }
        }
        return files;
    }

    @Override
    public List<String> listingsFirstLevel(String storagePath) {
        List<String> listings = new ArrayList<>();
        for (File child : children(storagePath)) {
            listings.add(child.getPath());
        }
        return listings;
    }

    @Override
    public void listFilesRecursively(String storagePath, List<String> files) {
        // Depth-first in name order, appending to the caller's list without clearing it, so repeat
        // calls with one list add up.
        for (File child : children(storagePath)) {
            if (child.isDirectory()) {
                listFilesRecursively(child.getPath(), files);
            } else {
                files.add(child.getPath());
            }
        }
    }

    @Override
    public List<String> filterFiles(String storagePath, String filterToken) {
        List<String> files = new ArrayList<>();
        for (File child : children(storagePath)) {
            // Case-sensitive substring test on the name only; folders never match.
            if (child.isFile() && child.getName().contains(filterToken)) {
                files.add(child.getPath());
            }
        }
        return files;
    }

    @Override
    public List<String> filterFilesByPrefix(String storagePath, String filterToken) {
        List<String> files = new ArrayList<>();
        for (File child : children(storagePath)) {
            // Same as filterFiles but anchored at the start of the name, so "gc" matches gc.log
            // but not my-gc.log.
            if (child.isFile() && child.getName().startsWith(filterToken)) {
                files.add(child.getPath());
            }
        }
        return files;
    }

    /**
     * The stream is the caller's to close. A file that can't be opened gives null.
     */
    @Override
    public InputStream getStream(String storagePath) {
        try {
            return new FileInputStream(storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to open " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public void create(String storagePath, List<String> content) {
        try {
            // With no open options, Files.write creates the file or truncates an existing one, so
            // earlier content is replaced.
            Files.write(parentsMade(storagePath), content, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.error("Failed to create " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void create(String storagePath, File file) {
        try {
            // REPLACE_EXISTING overwrites a target that is already there, which would otherwise
            // make the copy fail.
            Files.copy(file.toPath(), parentsMade(storagePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            s_logger.error("Failed to copy " + file + " to " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The stream is read to its end but not closed.
     */
    @Override
    public void create(String storagePath, InputStream is) {
        try {
            // Likewise overwrites an existing target; the whole stream is copied before this
            // returns.
            Files.copy(is, parentsMade(storagePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            s_logger.error("Failed to create " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createOrAppend(String storagePath, List<String> content) {
        try {
            // CREATE with APPEND keeps earlier content, and each line is written followed by the
            // platform line separator.
            Files.write(parentsMade(storagePath), content, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            s_logger.error("Failed to append to " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The local disk has no buckets, so bucketName is not used.
     */
    @Override
    public void createEmptyFolder(String foldername, String bucketName) {
        try {
            // Creates every missing folder on the way and does nothing if the folder is already
            // there.
            Files.createDirectories(Paths.get(foldername));
        } catch (Exception e) {
            s_logger.error("Failed to create folder " + foldername + ": " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void delete(String storagePath) {
        try {
            // A missing path is no error; a folder that still holds entries fails, and that
            // failure is logged.
            Files.deleteIfExists(Paths.get(storagePath));
        } catch (Exception e) {
            s_logger.error("Failed to delete " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void deleteFolder(String storagePath) {
        // Returns quietly for a missing path or a plain file.
        if (!doesFolderExist(storagePath)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(Paths.get(storagePath))) {
            // In reverse path order a folder's entries come before the folder itself, so each
            // folder is empty when its turn comes; the first failing delete ends the loop and
            // leaves the rest in place.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete folder " + storagePath + ": " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * For example the first year (folderLength 4) or month (2) kept under an OU. Gives -1 when
     * there is no such folder.
     */
    @Override
    public int minFolderName(String storagePath, int folderLength) {
        int min = -1;
        for (File child : children(storagePath)) {
            String name = child.getName();
            // Needs exactly folderLength characters, all digits, so with length 4 the folders
            // 0007, 0012 and abc give 7.
            if (child.isDirectory() && name.length() == folderLength && name.chars().allMatch(Character::isDigit)) {
                int value = Integer.parseInt(name);
                // -1 means nothing found yet, so the first match is always taken.
                if (min == -1 || value < min) {
                    min = value;
                }
            }
        }
        return min;
    }

    /**
     * A leaf is a folder that holds files, or holds nothing at all: in the incident layout, the
     * hh-mm-ss folder. The logs and hd folders inside an incident are not walked.
     */
    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {
        if (!doesFolderExist(parentDir)) {
            return;
        }
        File[] children = children(parentDir);
        // Such a folder is added and not walked further, even when it also holds subfolders.
        if (children.length == 0 || Arrays.stream(children).anyMatch(File::isFile)) {
            allDirs.add(parentDir);
            return;
        }
        for (File child : children) {
            getLeafDirectories(child.getPath(), allDirs);
        }
    }

    /** The entries of the folder sorted by name; none when it is not a folder. */
    private static File[] children(String folderPath) {
        // listFiles gives null when the path is not a folder or can't be read; both become an
        // empty array.
        File[] children = new File(folderPath).listFiles();
        if (children == null) {
            return new File[0];
        }
        // File ordering compares path names as text, case-sensitively on Unix and ignoring case on
        // Windows.
        Arrays.sort(children);
        return children;
    }

    private static Path parentsMade(String storagePath) throws Exception {
        Path path = Paths.get(storagePath);
        // A bare file name has no parent, and then nothing is created.
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        return path;
    }
}
