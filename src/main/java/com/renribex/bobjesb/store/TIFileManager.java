/*
 * Appends batch records received from TI to one text file per day, named
 * fileStorePath/TI/yyyyMMdd.txt. getInstance lazily creates a shared instance whose constructor
 * opens today's file. Each write works out today's date key and looks it up in the shared handler
 * map; when it is missing, the current writer is closed, the map is cleared and the new day's file
 * is opened before the line is appended and flushed. The map and the static wbuf writer are shared
 * across instances, and write is synchronized on the instance.
 */
package com.renribex.bobjesb.store;

import com.renribex.bobjesb.util.GlobalConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: TIFileManager</p>
 * <p>Description 从TI接收到的批量报文写入此manager根据日期生成出单独的文件</p>
 */
public class TIFileManager {

	private static final Log log = LogFactory.getLog(TIFileManager.class);

	/**
	 * Keyed by the yyyyMMdd date whose file is open; write clears it before opening a new day's
	 * file, so a key shows which day wbuf belongs to.
	 */
	private static Map<String, BufferedWriter> handler = Collections.synchronizedMap(new HashMap<String, BufferedWriter>());

	private static TIFileManager tiFileManager = null;

	private static SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Writer for the day currently being appended to; it is still null if no file has been opened
	 * successfully, which write reports as an IOException.
	 */
	private static BufferedWriter wbuf = null;

	public TIFileManager() {
		this.pushFile(this.getDate());
	}

	public static synchronized TIFileManager getInstance() {
		if (tiFileManager == null)
			tiFileManager = new TIFileManager();

		return tiFileManager;
	}

	/**
	 * 获取日期
	 * @return String
	 */
	private String getDate() {
		return sf.format(new Date());
	}

	private void pushFile(String date) {
		String fileStorePath = GlobalConfig.getInstance().getGlobalConfig("fileStorePath");
		try {
			// FileWriter opens in append mode, so opening an existing file for the same date
			// keeps its earlier records. The path is fileStorePath/TI/yyyyMMdd.txt.
			wbuf = new BufferedWriter(new FileWriter(fileStorePath + File.separator + "TI/" + date + ".txt", true));
			// The date is registered only after the file opened, so a failed open leaves today's
			// key absent and the next write tries to open it again.
			handler.put(date, wbuf);
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("[TI]创建文件缓冲输出流异常!", e);
			}
		}
	}

	public synchronized void write(String content) {
		String date = getDate();
		try {
			// The key changes only when the formatted date changes, so the first write after
			// midnight closes the previous day's file and opens the new one; later writes that day
			// skip this block.
			if (this.handler.get(date) == null) { //判断是不是当天第一次写入
				if (wbuf != null) {
					wbuf.close();
				}
				handler.clear();
				this.pushFile(date);
				if (log.isInfoEnabled()) {
					log.info("[TI]开始写入" + date + "的批量数据!");
				}
			}
			if (wbuf == null) {
				throw new IOException("[TI] file writer is not available");
			}
			// Each record ends with "\r\n" whatever the platform, and flushing right after puts
			// every record in the file before the call returns.
			wbuf.write(content + "\r\n");
			wbuf.flush();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("[TI]批量数据写文件异常!", e);
			}
		}
	}

}
