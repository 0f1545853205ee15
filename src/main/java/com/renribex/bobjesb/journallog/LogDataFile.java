/*
 * Appends journal records for one service to numbered .jnl files under basePath/yyyyMMdd/. Each
 * file is named serviceId_appType_NNN.jnl. The constructor opens the output at once. write() rolls
 * to a new file when local midnight passes or when the current file exceeds maxFileSize, then
 * stamps the caller's Properties with where the record lands. createOutputFile, getCurrFile,
 * getMaxIndex and getFileName together choose the path, and fileSize tracks the running byte
 * offset so FILEOFFSET stays correct across reopens.
 */
package com.renribex.bobjesb.journallog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogDataFile {
    private static Log log = LogFactory.getLog(LogDataFile.class);

    /**
     * Shared by every instance. SimpleDateFormat is not thread-safe, so each use is wrapped in
     * synchronized(format).
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    private String basePath = null;

    private String serviceId = null;
    private String appType = null;
    private String currDate = null;
    private BufferedOutputStream fos = null;

    /**
     * Epoch millis of the next local midnight. Once passed, isTimeOut makes write roll to a new
     * dated directory.
     */
    private long timeOut = 0L;
    private long fileSize = 0L;

    // 默认50M字节
    private long maxFileSize = 50 * 1024 * 1024;

    private int fileIndex = 0;

    public LogDataFile(String serviceId, String basePath, String appType) {
        this.serviceId = serviceId;
        this.basePath = basePath;
        this.appType = appType;
        createOutputFile();
    }
    
    public void setMaxFileSize(long maxSize){
        this.maxFileSize = maxSize;
    }

    /**
     * Closes any earlier stream first, then fixes currDate before getCurrFile builds paths from
     * it. The stream opens in append mode, and fileSize starts at the file's existing length so
     * offsets continue after a restart. If opening fails, fos keeps its previous value.
     */
    private void createOutputFile() {
        close();

        Date date = new Date();
        synchronized (format) {
            this.currDate = format.format(date);
        }

        timeOut = getNextDateTime(date).longValue();

        File file = getCurrFile();

        try {
            fos = new BufferedOutputStream(new FileOutputStream(file, true));
            fileSize = file.length();
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[日志组件] 日志文件创建失败:[" + file.getAbsolutePath() + "]", e);
            }
        }
    }

    private File getCurrFile() {
        File file = null;
        try {
            // Starts from the highest existing index, which is never below 1, and reuses that file
            // unless it is already over maxFileSize.
            fileIndex = getMaxIndex();

            String filePath = getFileName(fileIndex);
            file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            } else {
                // Over the limit: move to the next index. For example, if _002 holds 60 MB, the
                // new file is _003.
                if (file.exists() && file.length() > this.maxFileSize) {
                    fileIndex++;
                    filePath = getFileName(fileIndex);
                    file = new File(filePath);
                    file.createNewFile();
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[日志组件] 生成文件异常!", e);

            }
        }
        return file;
    }

    /**
     * Probes _001, _002 and so on, and stops at the first missing file. Only a gap-free run
     * counts: if _001 and _002 exist but _003 does not, the result is 2. With no files, the result
     * is 1.
     */
    private int getMaxIndex() {
        int i = 0;
        try {
            while (true) {
                String filePath = getFileName(i + 1);
                File file = new File(filePath);
                if (!file.exists()) {
                    break;
                }
                i++;
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("[日志组件] 查找当前最大文件序号出错", e);
            }
        }

        if (i == 0) {
            i = 1;
        }

        return i;
    }

    private String getFileName(int i) {
        // 保留三位字节数字
        StringBuffer sb = new StringBuffer();
        // Pads the index to at least three digits: 7 becomes _007, 42 becomes _042 and 123 becomes
        // _123. Indexes of 1000 or more print in full, for example _1000.
        String idxStr = i >= 10 ? (i >= 100 ? ("_" + i) : ("_0" + i)) : ("_00" + i);
        sb.append(basePath).append("/").append(currDate).append("/").append(serviceId).append("_").append(appType)
                .append(idxStr).append(".jnl");
        return sb.toString();
    }

    /**
     * Adds one day, then formats and parses through yyyyMMdd to drop the time part. Any moment on
     * day D therefore yields 00:00:00.000 local time on day D+1. If parsing fails, the unrounded
     * time exactly one day ahead is returned.
     */
    private static Long getNextDateTime(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);

        Date nextDate = calendar.getTime();
        try {
            synchronized (format) {
                nextDate = format.parse(format.format(nextDate));
            }
        } catch (ParseException e) {
            if (log.isErrorEnabled()) {
                log.error("[日志组件] 获取明天其实时间日期格式转换出错", e);
            }
        }
        return Long.valueOf(nextDate.getTime());
    }

    public boolean isTimeOut() {
        boolean isTimeOut = false;
        if (System.currentTimeMillis() > this.timeOut) {
            isTimeOut = true;
        }
        return isTimeOut;
    }

    public boolean isToMaxSize() {
        boolean isTooBig = false;
        // Strictly greater, so a file exactly at maxFileSize still takes one more record. Because
        // the check runs before a write, a file can end larger than the limit by up to one record.
        if (fileSize > maxFileSize) {
            isTooBig = true;
        }
        return isTooBig;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * Synchronized so the roll checks, offset stamping and write stay consistent for concurrent
     * callers. When fos is null, nothing is written and prop is left unchanged.
     */
    public synchronized void write(byte[] datas, Properties prop) {
        try {
            if (fos != null) {
                if (isTimeOut()) {
                    createOutputFile();
                }
                if (isToMaxSize()) {
                    createOutputFile();
                }
                prop.put(JournalPropName.FILEINDEX, String.valueOf(fileIndex));
                // This is the offset before this write. With fileSize at 1000 and a 200-byte
                // record, FILEOFFSET is 1000 and fileSize becomes 1200.
                prop.put(JournalPropName.FILEOFFSET, String.valueOf(fileSize));
                prop.put(JournalPropName.LOGSIZE, String.valueOf(datas.length));
                if (prop.getProperty("JTimeStamp4") != null){
                    prop.put(JournalPropName.FILETYPE, "1");
                } else  {
                    prop.put(JournalPropName.FILETYPE, "2");
                }


                fos.write(datas);
                // Flushing each record keeps the file length on disk in step with fileSize.
                fos.flush();
                fileSize += datas.length;
            }

        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("[日志组件] 写入数据文件出错", e);
            }
        }
    }

    public void close() {
        try {
            if (fos != null) {
                fos.close();
            }

        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("[日志组件] 关闭文件流出错", e);
            }
        }
    }
    
    public int getFileIndex(){
        return fileIndex;
    }
    
    public long getFileSize(){
        return fileSize;
    }
}
