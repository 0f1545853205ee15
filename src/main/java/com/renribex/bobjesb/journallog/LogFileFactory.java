/*
 * Hands out one LogDataFile per service id, caching each in a static map so that every caller for
 * the same service appends through the same file object. On the first call, the base directory and
 * instance id come from ESBConfig. If the base path comes back null, the lookup repeats on the
 * next call.
 */
package com.renribex.bobjesb.journallog;

import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogFileFactory {
    private static Log log = LogFactory.getLog(LogFileFactory.class);

    // value: LogDataFile类型
    private static HashMap<String, LogDataFile> filePool = new HashMap<String, LogDataFile>(100);
    private static final String PATH_NAME = "com.renribex.bobjesb.esblog.logfilefactory.basePath";
    private static String basePath = null;
    private static String appType = null;

    /**
     * The whole method is synchronized, so two threads asking for a new id cannot create two
     * LogDataFile objects.
     */
    public static synchronized LogDataFile getFile(String serviceId) {
        LogDataFile file = null;
        if (basePath == null) {
            basePath = findBasePath();
        }

        file = filePool.get(serviceId);
        if (file == null) {
            file = new LogDataFile(serviceId, basePath, appType);
            filePool.put(serviceId, file);
        }

        return file;
    }

    private static String findBasePath() {
        String basePath = ESBConfig.getConfig().getProperty("com.renribex.esb.client.logfile");
        appType = ESBConfig.getConfig().getProperty("com.renribex.esb.client.instanceid");
        return basePath;
    }
}
