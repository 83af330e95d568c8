/*
 * Maps incident data onto a folder tree in a pluggable storage backend. Every read, write, listing
 * and delete goes to the StorageHandler chosen at construction, and the rest of the code builds or
 * parses paths of the form root/OU/yyyy/mm/dd/de/app/hh-mm-ss. computeStorageDir turns an upload
 * request, or a path bound in TContext (which always wins), into such a folder. generateWWW splits
 * a folder back into its parts, and those parts feed report URLs, Incident objects and date
 * filters over leaf folders. The RCA workflow roots paths at ycRootDir and other workflows at
 * m3RootDir, so a path must be parsed with the same isM3 choice it was built with.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.util.YCUtil;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoreMan {
    private static final Logger s_logger = LogManager.getLogger(StoreMan.class);

    /**
     * The one backend every method goes through; it is fixed by the constructor and can be swapped
     * by setStorageHandler or cleared to null by resetStorageHandler.
     */
    private StorageHandler storageHandler;

    /**
     * Name of the request parameter that, when present, gives the folder below the root directly,
     * skipping the ou/de/ts/app layout.
     */
    public static final String PATH = "path";

    /**
     * Each call builds a new instance, so the handler follows the org of this request rather than
     * being shared between requests.
     */
    public static StoreMan getInstance(HttpServletRequest request) {
        return new StoreMan(CloudUtil.getOrg(request));
    }

    /**
     * Always local disk, even when remote storage is configured.
     */
    public static StoreMan getLocalDisk() {
        return new StoreMan(LocalDiskHandler.getInstance());
    }

    /**
     * Without configured storage every org falls back to the local disk handler; otherwise YCUtil
     * picks a handler for the org.
     */
    public StoreMan(Org org) {
        this.storageHandler = StorageConfigurations.isStorageConfigured() ? YCUtil.getStorageHandlerInstance(org) : LocalDiskHandler.getInstance();
    }

    public StoreMan(StorageHandler storageHandler) {
        this.storageHandler = storageHandler;
    }

    /**
     * This and the simple methods below pass straight through to the current handler and add no
     * checks or path handling of their own.
     */
    public String rootDir() {
        return getStorageHandler().ycRootDir();
    }

    public String m3RootDir() {
        return getStorageHandler().m3RootDir();
    }

    public String separator() {
        return getStorageHandler().separator();
    }

    public boolean doesFileExist(String filePath) {
        return getStorageHandler().doesFileExist(filePath);
    }

    public List<String> read(String storagePath) {
        return getStorageHandler().read(storagePath);
    }

    public List<String> listFiles(String storagePath) {
        return getStorageHandler().listFiles(storagePath);
    }

    public List<String> listingsFirstLevel(String storagePath) {
        return getStorageHandler().listingsFirstLevel(storagePath);
    }

    public InputStream getStream(String storagePath) {
        return getStorageHandler().getStream(storagePath);
    }

    public void create(String storagePath, List<String> content) {
        getStorageHandler().create(storagePath, content);
    }

    public void create(String storagePath, File file) {
        getStorageHandler().create(storagePath, file);
    }

    public void create(String storagePath, InputStream is) {
        getStorageHandler().create(storagePath, is);
    }

    public void delete(String storagePath) {
        getStorageHandler().delete(storagePath);
    }

    public void deleteFolder(String storagePath) {
        getStorageHandler().deleteFolder(storagePath);
    }

    public int minFolderName(String storagePath, int folderLength) {
        return getStorageHandler().minFolderName(storagePath, folderLength);
    }

    public void createOrAppend(String storagePath, List<String> content) {
        getStorageHandler().createOrAppend(storagePath, content);
    }

    public void getLeafDirectories(String parentDir, List<String> allDirs) {
        getStorageHandler().getLeafDirectories(parentDir, allDirs);
    }

    public void createEmptyFolder(String foldername, String bucketName) {
        getStorageHandler().createEmptyFolder(foldername, bucketName);
    }

    /**
     * An org's own folder name takes precedence; the handler's default OU is used only when no org
     * is given.
     */
    public String defaultOU(Org org) {
        return org != null ? CloudUtil.getFolderName(org) : getStorageHandler().defaultOU();
    }
    
    public List<String> filterFiles(String storagePath, String filterToken) {
        return getStorageHandler().filterFiles(storagePath, filterToken);
    }
    
    public List<String> filterFilesByPrefix(String storagePath, String filterToken) {
        return getStorageHandler().filterFilesByPrefix(storagePath, filterToken);
    }
    
    /**
     * Uses the full layout down to app and hh-mm-ss, since both mode flags are false.
     */
    public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
        return computeStorageDir(request, workflow, Boolean.FALSE, Boolean.FALSE);
    }

    public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, StorageHandler localSotrageHandler) {
        return computeStorageDir(request, workflow, Boolean.FALSE, Boolean.FALSE, localSotrageHandler);
    }

    public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean isM3ActionsHistory, boolean isAttendanceRegistry) {
        return computeStorageDir(request, workflow, isM3ActionsHistory, isAttendanceRegistry, getStorageHandler());
    }

    /**
     * Precedence is a TContext path first, then the "path" parameter, then a path built from ou,
     * de, ts and app. The built layout is root/ou/yyyy/mm/, then dd/de/ unless
     * isAttendanceRegistry is set, then app/hh-mm-ss/ only when both flags are false. With ts
     * "YYYY-MM-DDThh-mm-ss" and both flags false, the result is
     * root/ou/YYYY/MM/DD/de/app/hh-mm-ss/. With isAttendanceRegistry set, it is root/ou/YYYY/MM
     * with no trailing separator. With isM3ActionsHistory set, it is root/ou/YYYY/MM/DD/de/.
     */
    public static StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean isM3ActionsHistory, boolean isAttendanceRegistry, StorageHandler localSotrageHandler) {
        if (StringUtil.isValid(TContext.storagePath())) {
            return new StringBuilder(TContext.storagePath());
        }
        s_logger.info("StoreMan.PATH - " + request.getParameter(PATH));
        // A caller-given path is checked by insideFolder so that none of its folders is "..", and
        // it is placed under the workflow's root.
        if (request.getParameter(PATH) != null) {
            return new StringBuilder()
                    .append(workflow == Workflow.RCA ? localSotrageHandler.ycRootDir() : localSotrageHandler.m3RootDir())
                    .append(localSotrageHandler.separator())
                    .append(insideFolder(request.getParameter(PATH), localSotrageHandler.separator()));
        }

        // The OU from computeOU wins; the raw "ou" parameter is used only when computeOU gives
        // nothing valid.
        String ou = YCReceiverServlet.computeOU(request);
        if (!StringUtil.isValid(ou)) ou = request.getParameter("ou");
        // de is not passed through folderName; it is reduced to alphanumerics by TextUtil instead.
        String de = TextUtil.removeNonAlphanumeric(request.getParameter("de"));
        String ts = request.getParameter("ts");
        String appName = folderName(appName(request.getParameter("app")), localSotrageHandler.separator());

        // ts is expected as date "T" time, with date parts split by "-", so tsTokens[0] gives
        // yyyy, mm and dd and tsTokens[1] is kept whole as the hh-mm-ss folder.
        String[] tsTokens = ts.split("T");
        String[] dateTokens = tsTokens[0].split("-");
        // The return values are discarded; the loop is there so that any date or time piece
        // holding a separator or equal to ".." throws IllegalArgumentException before it is placed
        // in the path.
        for (String token : ts.split("[T-]")) folderName(token, localSotrageHandler.separator());

        StringBuilder storageDir = new StringBuilder()
                .append(workflow == Workflow.RCA ? localSotrageHandler.ycRootDir() : localSotrageHandler.m3RootDir())
                .append(localSotrageHandler.separator())
                .append(folderName(ou, localSotrageHandler.separator()))
                .append(localSotrageHandler.separator())
                .append(dateTokens[0])      // yyyy 
                .append(localSotrageHandler.separator())
                .append(dateTokens[1]);     // mm
        
		// Attendance registry folders stop at the month, so the day and de levels are left out.
		if(!isAttendanceRegistry) {
	        storageDir.append(localSotrageHandler.separator())
	                .append(dateTokens[2])      // dd
	                .append(localSotrageHandler.separator())
	                .append(de)                 // de-name
	                .append(localSotrageHandler.separator());
		}
		
        // The app and time levels are added only for plain incident folders; either flag leaves
        // them out.
        if( (!isM3ActionsHistory) && (!isAttendanceRegistry)) {
            storageDir.append(appName)          // application name
                    .append(localSotrageHandler.separator())
                    .append(tsTokens[1])        // hh-mm-ss
                    .append(localSotrageHandler.separator());
        }
        return storageDir;
    }

    /**
     * A path a request names below a folder: none of its folders may be "..", so that it stays
     * inside that folder.
     */
    public static String insideFolder(String path, String separator) {
        // Pattern.quote makes the separator match literally, so a separator such as "\" or "." is
        // not read as a regex. Empty pieces from leading or doubled separators pass the check, and
        // the path is returned unchanged.
        for (String folder : path.split(Pattern.quote(separator))) folderName(folder, separator);
        return path;
    }

    /**
     * A request value that names one folder: it may hold no separator and may not be "..".
     */
    private static String folderName(String value, String separator) {
        // A null value passes through unchanged; only a value holding the separator or equal to
        // ".." is refused.
        if (value != null && (value.contains(separator) || value.equals(".."))) {
            throw new IllegalArgumentException("Not a folder name: " + value);
        }
        return value;
    }

    public static String appName(String appname) {
        // A missing or invalid app name becomes the folder "yc".
        if (!StringUtil.isValid(appname)) return "yc";
        return appname;
    }

    /**
     * Reverses computeStorageDir: the part of storagePath after root plus separator is split into
     * the folders of the layout. It returns null when anything fails, for example when there are
     * too few folders or the path is not under that root.
     */
    public WhereWhenWho generateWWW(String storagePath, boolean isM3) {
        StorageHandler storage = getStorageHandler();
        String ycrashDir = (isM3 ? storage.m3RootDir() : storage.ycRootDir()) + storage.separator();
        try {
            int ycrashDirLength = ycrashDir.length();
            String dirPath = ParserUtil.plough(storagePath, ycrashDir, ycrashDirLength);
            String[] dirPathTokens = null;
            try {
                // A separator that is an incomplete regex, such as a single backslash, makes split
                // throw PatternSyntaxException; doubling it gives the escaped regex that matches
                // one backslash.
                dirPathTokens = dirPath.split(storage.separator());
            } catch (PatternSyntaxException e) {
                dirPathTokens = dirPath.split(storage.separator() + storage.separator());
            }
            //<OU>/<yyyy>/<mm>/<dd>/<de>/<application>/<HH-MM-SS>
            String ou = dirPathTokens[0];
            String yy = dirPathTokens[1];
            String mm = dirPathTokens[2];
            String dd = dirPathTokens[3];
            String de = dirPathTokens[4];
            // M3 paths are read only down to de; app, ts and dateTime stay null for them.
            if(!isM3) {
                String app = dirPathTokens[5];
                String ts = dirPathTokens[6];

                LocalDateTime dateTime = null;
                try {
                    // The folder "hh-mm-ss" becomes "hh:mm:ss", so yy, mm, dd and ts form an ISO
                    // local date-time such as YYYY-MM-DDThh:mm:ss.
                    dateTime = LocalDateTime.parse(yy + "-"
                                                 + mm + "-"
                                                 + dd + "T"
                                                 + ts.replace("-", ":"));
                } catch (Exception e) {
                    // A bad date or time does not fail the call; the www is still returned with a
                    // null dateTime, which the LocalDateTime filters then skip.
                    s_logger.error("Failed to parse date, exception: " + ExceptionUtil.getDetails(e));
                }

                return new WhereWhenWho(ou, yy, mm, dd, de, app, ts, dateTime);
            } else {
                return new WhereWhenWho(ou, yy, mm, dd, de, null, null);
            }
        } catch (Exception e) {
            s_logger.error("Failed to generateWWW: " + storagePath + ", ycrashDir: " + ycrashDir + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Builds the same layout as the request-based version from parts already parsed by
     * generateWWW, using this instance's handler; a TContext path again takes precedence.
     */
    public StringBuilder computeStorageDir(WhereWhenWho www, Workflow workflow, boolean isM3ActionsHistory, boolean isAttendanceRegistry) {

        if (StringUtil.isValid(TContext.storagePath())) {
            return new StringBuilder(TContext.storagePath());
        }

        StringBuilder storageDir =
                new StringBuilder()
                .append(workflow == Workflow.RCA ? rootDir() : m3RootDir())
                .append(separator())
                .append(www.ou)
                .append(separator())
                .append(www.yy)      // yyyy 
                .append(separator())
                .append(www.mm);     // mm
        
		if(!isAttendanceRegistry) {
	        storageDir.append(separator())
                      .append(www.dd)      // dd
                      .append(separator())
                      .append(www.de)                 // de-name
                      .append(separator());
		}
		
        if( (!isM3ActionsHistory) && (!isAttendanceRegistry)) {
            storageDir.append(www.app)          // application name
                    .append(separator())
                    .append(www.ts)        // hh-mm-ss
                    .append(separator());
        }
        return storageDir;
    }

    /**
     * Returns the month folder root/ou/yyyy/mm only if the handler reports it exists, else null.
     * The month is zero-padded to two digits, so 7 gives "07" and 12 stays "12".
     */
    public String getParentDir(String ou, YearMonth ym, boolean isM3) {
        StorageHandler storage = getStorageHandler();
        int month = ym.getMonth();
        String monthString = month < 10 ? "0" + month : String.valueOf(month);
        String parentDir =
            (isM3 ? storage.m3RootDir() : storage.ycRootDir())
                            + storage.separator()
                            + ou
                            + storage.separator()
                            + ym.getYear()
                            + storage.separator()
                            + monthString;
        if(!storage.doesFolderExist(parentDir)) {
            s_logger.info(parentDir + " doesn't exist!");
            return null;
        }
        return parentDir;
    }

    /**
     * The result ends in the separator; any failure to split the path is logged and gives null.
     */
    public String getParentDir(String storagePath) {
        try {
            return ParserUtil.ploughBeforeLastIndex(storagePath,
                                            separator(),
                                            separator().length())
                                            + separator();
        } catch (Exception e) {
            s_logger.info("Failed to find parent directory of " + storagePath + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * ymd is passed as its YearMonth to find the month folder in the RCA tree first; null there
     * means null here.
     */
    public String getParentDir(String ou, YearMonthDay ymd) {

        String ymDir = getParentDir(ou, ymd, Boolean.FALSE);
        if(ymDir == null) {
            return null;
        }

        // Days are zero-padded like months, so 5 gives "05".
        String dayString = ymd.day() < 10 ? "0" + ymd.day() : String.valueOf(ymd.day());
        StorageHandler storage = getStorageHandler();
        String parentDir = new StringBuilder(ymDir)
                            .append(storage.separator())
                            .append(dayString).toString();

        if(!storage.doesFolderExist(parentDir)) {
            s_logger.info(parentDir + " doesn't exist!");
            return null;
        }
        return parentDir;
    }

    /**
     * On a dashboard instance, M3 mode means a per-org folder exists under the M3 root, named by
     * the base64 form of the org id encrypted with AESUtil. Otherwise it means the M3 root itself
     * exists. Any exception, such as no org for the request, counts as not M3.
     */
    public boolean isM3Mode(HttpServletRequest request) {
        try {
            StorageHandler storage = getStorageHandler();
            if(CloudUtil.isDashboardInstance()) {
                Org org = CloudUtil.getOrg(request);
                return storage.doesFolderExist(
                    storage.m3RootDir()
                                + storage.separator()
                                + CodecUtil.base64Encode(
                                        AESUtil.encrypt(
                                                String.valueOf(org.getOrgId()),
                                                "AES_KEY_PLACEHOLDER")));
            } else {
                return storage.doesFolderExist(storage.m3RootDir());
            }
        } catch (Exception e) {
            s_logger.error("Failed to check is M3 mode: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static String computeCrashReportURL(WhereWhenWho www) {
        return computeYCurl("yc-report.jsp?", www);
    }

    /**
     * ts is rebuilt as yyyy-mm-dd "T" hh-mm-ss, the same form computeStorageDir splits, so the
     * query's ou, de, app and ts point back at the same folder. A null www throws inside the try
     * and yields null.
     */
    public static String computeYCurl(String reportPage, WhereWhenWho www) {
        try {
            StringBuilder yyyymmdd = new StringBuilder()
                                        .append(www.yy)
                                        .append("-")
                                        .append(www.mm)
                                        .append("-")
                                        .append(www.dd);
            StringBuilder ycrashReport = new StringBuilder(reportPage)
                                                .append("ou")
                                                    .append("=")
                                                    .append(www.ou)
                                                .append("&")
                                                .append("de")
                                                    .append("=")
                                                    .append(www.de)
                                                .append("&")
                                                .append("app")
                                                    .append("=")
                                                    .append(www.app)
                                                .append("&")
                                                .append("ts")
                                                    .append("=")
                                                    .append(yyyymmdd)
                                                    .append("T")
                                                    .append(www.ts);
            return ycrashReport.toString();
        } catch (Exception e) {
            s_logger.error("Failed to compute Crash Report URL: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The request is turned into its RCA folder and parsed back, so a TContext path, when set,
     * decides the URL instead of the request parameters.
     */
    public String computeCrashReportURL(HttpServletRequest request) {
        StringBuilder storageDirPath = computeStorageDir(request, Workflow.RCA);
        WhereWhenWho www = this.generateWWW(storageDirPath.toString(), Boolean.FALSE);

        return computeCrashReportURL(www);
    }

    /**
     * When storagePath cannot be parsed, www is null, and the incident gets a null www and a null
     * URL but keeps its path.
     */
    public Incident transformToIncident(String storagePath) {
        Incident incident = new Incident();
        WhereWhenWho www = generateWWW(storagePath, Boolean.FALSE);
        incident.setwww(www);
        incident.setStoragePath(storagePath);
        incident.setIncidentURL(computeCrashReportURL(www));

        return incident;
    }

    /**
     * Compares only the day of month, so both Calendars are taken to be in the month of parentDir;
     * bounds are inclusive. Leaves the handler adds to dirPaths are filtered in place, and paths
     * that generateWWW cannot parse are dropped. If anything throws, for example a dd that is not
     * a number, the error is logged and dirPaths is left as it was after the listing.
     */
    public void getLeafDirectoriesSameMonth(String parentDir,
                                      List<String> dirPaths,
                                      Calendar startDate,
                                      Calendar endDate) {
        try {
            StorageHandler storageMan = getStorageHandler();
            storageMan.getLeafDirectories(parentDir, dirPaths);

            List<String> filteredDirPaths = new ArrayList<>(dirPaths.size());
            for(String storagePath : dirPaths) {
                WhereWhenWho elements = generateWWW(storagePath, Boolean.FALSE);
                if(elements == null) {
                    continue;
                }
                int day = Integer.valueOf(elements.dd);
                if(day >= startDate.get(Calendar.DAY_OF_MONTH) && day <= endDate.get(Calendar.DAY_OF_MONTH)) {
                    filteredDirPaths.add(storagePath);
                }
            }
            dirPaths.clear();
            dirPaths.addAll(filteredDirPaths);
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Keeps leaves whose day of month is on or after startDate's day; only the day is compared, so
     * the month is taken from parentDir.
     */
    public void getLeafDirectoriesAfterDate(String parentDir,
                                     List<String> dirPaths,
                                     Calendar startDate) {
       try {
           StorageHandler storageMan = getStorageHandler();
           storageMan.getLeafDirectories(parentDir, dirPaths);

           List<String> filteredDirPaths = new ArrayList<>(dirPaths.size());
           for(String storagePath : dirPaths) {
               WhereWhenWho elements = generateWWW(storagePath, Boolean.FALSE);
               if(elements == null) {
                   continue;
               }
               int startDay = Integer.valueOf(elements.dd);
               if(startDay >= startDate.get(Calendar.DAY_OF_MONTH)) {
                   filteredDirPaths.add(storagePath);
               }
           }
           dirPaths.clear();
           dirPaths.addAll(filteredDirPaths);
       } catch (Exception e) {
           s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
       }
    }

    /**
     * Keeps leaves whose day of month is on or before endDate's day; only the day is compared.
     */
    public void getLeafDirectoriesBeforeDate(String parentDir,
                                       List<String> dirPaths,
                                       Calendar endDate) {
        try {
            StorageHandler storageMan = getStorageHandler();
            storageMan.getLeafDirectories(parentDir, dirPaths);

            List<String> filteredDirPaths = new ArrayList<>(dirPaths.size());
            for(String storagePath : dirPaths) {
                WhereWhenWho elements = generateWWW(storagePath, Boolean.FALSE);
                if(elements == null) {
                    continue;
                }
                int endDay = Integer.valueOf(elements.dd);
                if(endDay <= endDate.get(Calendar.DAY_OF_MONTH)) {
                    filteredDirPaths.add(storagePath);
                }
            }
            dirPaths.clear();
            dirPaths.addAll(filteredDirPaths);
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Uses the full date and time parsed from each leaf path. Both ends are inclusive, and leaves
     * without a parsable dateTime are dropped.
     */
    public void getLeafDirectoriesSameMonth(String parentDir,
            List<String> dirPaths,
            LocalDateTime startDate,
            LocalDateTime endDate) {
        try {
           StorageHandler storageMan = getStorageHandler();
           storageMan.getLeafDirectories(parentDir, dirPaths);

           List<String> filteredDirPaths = new ArrayList<>(dirPaths.size());
           for(String storagePath : dirPaths) {
               WhereWhenWho elements = generateWWW(storagePath, Boolean.FALSE);
               if(elements == null || elements.dateTime == null) {
                   continue;
               }
               if(elements.dateTime.isBefore(startDate)
                || elements.dateTime.isAfter(endDate)) {
                   continue;
               }
               filteredDirPaths.add(storagePath);
           }
           dirPaths.clear();
           dirPaths.addAll(filteredDirPaths);
       } catch (Exception e) {
           s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
       }
    }

    public void getLeafDirectoriesAfterDate(String parentDir,
                                     List<String> dirPaths,
                                     LocalDateTime startDate) {
       try {
           StorageHandler storageMan = getStorageHandler();
           storageMan.getLeafDirectories(parentDir, dirPaths);

           List<String> filteredDirPaths = new ArrayList<>(dirPaths.size());
           for(String storagePath : dirPaths) {
               WhereWhenWho elements = generateWWW(storagePath, Boolean.FALSE);
               if(elements == null || elements.dateTime == null) {
                   continue;
               }
               // A leaf is dropped only when it is strictly earlier than startDate, so a leaf
               // exactly at startDate is kept.
               if(startDate.isAfter(elements.dateTime)
                && !startDate.equals(elements.dateTime)) {
                   continue;
               }
               filteredDirPaths.add(storagePath);
           }
           dirPaths.clear();
           dirPaths.addAll(filteredDirPaths);
       } catch (Exception e) {
           s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
       }
    }

    public void getLeafDirectoriesBeforeDate(String parentDir,
                                       List<String> dirPaths,
                                       LocalDateTime endDate) {
        try {
            StorageHandler storageMan = getStorageHandler();
            storageMan.getLeafDirectories(parentDir, dirPaths);

            List<String> filteredDirPaths = new ArrayList<>(dirPaths.size());
            for(String storagePath : dirPaths) {
                WhereWhenWho elements = generateWWW(storagePath, Boolean.FALSE);
                if(elements == null || elements.dateTime == null) {
                    continue;
                }
                // A leaf is dropped only when it is strictly later than endDate.
                if(endDate.isBefore(elements.dateTime)
                        && !endDate.equals(elements.dateTime)) {
                    continue;
                }
                filteredDirPaths.add(storagePath);
            }
            dirPaths.clear();
            dirPaths.addAll(filteredDirPaths);
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDir + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Names the archive yc-<de>-yyyy-mm-dd.zip inside storageDir, with de reduced to
     * alphanumerics. If the path cannot be parsed, www is null, the build throws, and the fixed
     * name dumps.zip is used in the same folder.
     */
    public String dumpDistributionFilePath(String storageDir) {
        try {
            WhereWhenWho www = generateWWW(storageDir, Boolean.FALSE);
            String fileName =
                    new StringBuilder("yc")
                        .append("-")
                        .append(TextUtil.removeNonAlphanumeric(www.de))
                        .append("-")
                        .append(www.yy)
                        .append("-")
                        .append(www.mm)
                        .append("-")
                        .append(www.dd)
                        .append(".")
                        .append("zip").toString();
            return buildFilePath(storageDir, fileName);
        } catch (Exception e) {
            s_logger.error("Failed to dumpDistFilePath: " + ExceptionUtil.getDetails(e));
            return buildFilePath(storageDir, "dumps.zip");
        }
    }

    /**
     * Returns null when the metadata file is absent, reads as null, or fails to parse; a parse
     * error is only logged.
     */
    public MetaData readMetaData(String storagePath) {
        try {
            StorageHandler storage = getStorageHandler();
            String metadataFilePath = buildFilePath(storagePath, YCrashDataType.META_DATA.fileName());
            if(!storage.doesFileExist(metadataFilePath)) {
                return null;
            }
            List<String> metadataFileContent = storage.read(metadataFilePath);
            if(metadataFileContent == null) {
                return null;
            }
            return MetaDataParser.parse(metadataFileContent);
        } catch (Exception e) {
            s_logger.error("Failed to readMetaData(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Same null rules as readMetaData, applied to the notes file.
     */
    public Notes readNotes(String storagePath) {
        try {
            StorageHandler storage = getStorageHandler();
            String notesFilePath = buildFilePath(storagePath, YCrashDataType.NOTES.fileName());
            if(!storage.doesFileExist(notesFilePath)) {
                return null;
            }
            List<String> notesFileContent = storage.read(notesFilePath);
            if(notesFileContent == null) {
                return null;
            }
            return NotesParser.parse(notesFileContent);
        } catch (Exception e) {
            s_logger.error("Failed to readNotes(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Groups lines under the text after the most recent "Date:" line. OSType and timezoneID lines
     * are stored as they are, and every other line is prefixed with that text and "T". With
     * "Date:D" followed by "x", the entry is D -> ["DTx"]. Blank lines are skipped, and the other
     * lines are expected to come after a Date line. On an error the map holds whatever was read
     * before it.
     */
    public Map<String, List<String>> readM3Metrics(String filePath) {
        Map<String, List<String>> fileContents = new HashMap<>();

        try {
            List<String> lines = read(filePath);

            String key = null;
            for(String line : lines) {
                if(!StringUtil.isValid(line)) {
                    continue;
                }
                if(line.contains("Date:")) {
                    String[] date = line.split("Date:");
                    key = date[1];
                    fileContents.put(key, new ArrayList<>());
                } else if (line.startsWith("OSType:")||line.startsWith("timezoneID:")) {
                    fileContents.get(key).add(line);
                } else {
                    fileContents.get(key).add(key + "T" + line);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read M3 metrics file " + filePath + ": " + ExceptionUtil.getDetails(e));
        }
        System.out.println("file contents in readM3Metrics of StoreMan->"+fileContents);
        return fileContents;
    }

    /**
     * Adds a separator only when dirPath lacks one, so with "/" both "a/b" and "a/b/" give "a/b/f"
     * for file "f".
     */
    public String buildFilePath(String dirPath, String fileName) {
        StringBuilder filePath = new StringBuilder(dirPath);
        if(!dirPath.endsWith(getStorageHandler().separator())) {
            filePath.append(getStorageHandler().separator());
        }
        filePath.append(fileName);
        return filePath.toString();
    }

    public StorageHandler getStorageHandler() {
        return storageHandler;
    }

    /**
     * Any handler whose class name does not contain "LocalDiskHandler" counts as remote.
     */
    public boolean isRemoteStorage()
    {
    	return getStorageHandler().getClass().toString().contains("LocalDiskHandler") ? Boolean.FALSE : Boolean.TRUE;
    }
    
    /**
     * Across years it counts calendar months between the first days of the two months, so month 11
     * of one year to month 2 of the next gives 3. Within a year it is the plain month difference,
     * so month 3 to month 8 gives 5. The result is negative when end is earlier, and an exception
     * such as a null date gives 0.
     */
    public static long between(LocalDate startDate, LocalDate endDate) {
        try {
            if (endDate.getYear() - startDate.getYear() != 0) {
                // count calendar months, ignoring the day of month
                return ChronoUnit.MONTHS.between(startDate.withDayOfMonth(1), endDate.withDayOfMonth(1));
            } else {
                return endDate.getMonthValue() - startDate.getMonthValue();
            }

        } catch (Exception e) {
            s_logger.error("Failed to find months between: " + ExceptionUtil.getBriefDetails(e));
        }
        return 0L;
    }

    /**
     * Every branch returns ChronoUnit.DAYS.between, so the result is the signed day count; an
     * exception gives 0.
     */
    public static long daysBetween(LocalDate startDate, LocalDate endDate) {
        try {
            if (endDate.getYear() - startDate.getYear() != 0) {
                return ChronoUnit.DAYS.between(startDate, endDate);
            } else if(endDate.getDayOfMonth() - startDate.getDayOfMonth() != 0) {
                return ChronoUnit.DAYS.between(startDate, endDate);
            } else {
                return ChronoUnit.DAYS.between(startDate, endDate);
            }

        } catch (Exception e) {
            s_logger.error("Failed to find months between: " + ExceptionUtil.getBriefDetails(e));
        }
        return 0L;
    }

    /**
     * Lists one month folder parentDir/yyyy/mm per month from start to end inclusive, so months 3
     * to 8 of one year give 6 paths. An end month earlier than the start gives an empty list.
     * Dates must be ISO yyyy-mm-dd, and parse errors are not caught here.
     */
    public List<String> filterFiles(String parentDir, String startDate, String endDate) {
        List<String> storagePaths = new ArrayList<>();
        LocalDate start = LocalDate.parse(startDate);
        LocalDate end = LocalDate.parse(endDate);
        long monthsBetween = between(start, end);

        for( int months = 0; months <= monthsBetween; months++) {
            storagePaths.add(new StringBuilder(parentDir)
                                    .append(separator())
                                    .append(start.getYear() + separator()) //yyyy/
                                    .append(start.getMonthValue() >= 10 ? start.getMonthValue() : "0"+start.getMonthValue())
                                    .toString());

            // plusMonths may move the day to the end of a shorter month, which does not matter
            // because only year and month go into the path.
            start = start.plusMonths(1);
        }
        return storagePaths;
    }

    /**
     * Lists one day folder parentDir/yyyy/mm/dd per day from start to end inclusive, crossing
     * month and year ends. Day 28 of a 30-day month to day 2 of the next gives 4 days between and
     * 5 paths.
     */
    public List<String> getFilePaths(String parentDir, String startDate, String endDate) {
        List<String> storagePaths = new ArrayList<>();
        LocalDate start = LocalDate.parse(startDate);
        LocalDate end = LocalDate.parse(endDate);
        long daysBetween = daysBetween(start, end);

        for( int days = 0; days <= daysBetween; days++) {
            storagePaths.add(new StringBuilder(parentDir)
                                    .append(separator())
                                    .append(start.getYear() + separator()) //yyyy/
                                    .append(start.getMonthValue() >= 10 ? start.getMonthValue() : "0"+start.getMonthValue())
                                    .append(separator())//yyyy/mm/
                                    .append(start.getDayOfMonth() > 9 ? start.getDayOfMonth() : "0" + start.getDayOfMonth())
                                    .toString());
            start = start.plusDays(1L);
        }
        return storagePaths;
    }
    /**
     * Returns the text after the last separator; if that cannot be found, the input is returned
     * unchanged.
     */
    public String getFileName(String filePath) {
        try {
           return ParserUtil.ploughFromLast(filePath, separator(), separator().length());
        } catch(Exception e ) {
            s_logger.error("Failed to extract File name from the filePath: " + filePath + ", Exception: " + ExceptionUtil.getDetails(e));
        }
        return filePath;
    }
    
    public void setStorageHandler(StorageHandler storageHandler) {
        this.storageHandler = storageHandler; 
    }
    
    /**
     * Leaves no handler, so every delegating method here depends on setStorageHandler being called
     * again before use.
     */
    public void resetStorageHandler() {
        this.storageHandler = null;
    }
}
