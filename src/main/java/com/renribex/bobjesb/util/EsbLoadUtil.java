/*
 * Builds loader trees from directories of XML files. Each public method turns a URL into a
 * directory and walks its entries, skipping any entry named cvs in any case. For each selected XML
 * file it adds a LoadCase to a LoadSuite named after the uri, and it returns that suite wrapped in
 * a HaltableLoad. A case name is the uri's text up to and including its last ':' followed by a
 * name taken from the file. mapItrLoad goes one level down into subfolders chosen by a regex from
 * the uri; the other two methods read the directory itself.
 */
package com.renribex.bobjesb.util;

import com.dc.xml.loading.HaltableLoad;
import com.dc.xml.loading.Load;
import com.dc.xml.loading.LoadCase;
import com.dc.xml.loading.LoadSuite;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EsbLoadUtil {
	private static Log log = LogFactory.getLog(EsbLoadUtil.class);
	public static Load mapItrLoad(String uri, String url) throws Exception {
		File dir = new File(new URL(url).getFile());
		// The text after the last ':' of uri is matched as a regular expression against whole
		// folder names. For example, uri "a:b:.*" gives the pattern ".*" and the prefix "a:b:".
		String pattern = uri.substring(uri.lastIndexOf(':') + 1);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new Exception(url + " not available");
		}
		LoadSuite load = new LoadSuite();
		load.setName(uri);
		String baseuri = "";
		File[] names = dir.listFiles(ff);
		for (int j = 0; j < names.length; j++) {
			baseuri = uri.substring(0, uri.lastIndexOf(':') + 1)+names[j].getName();
			if (names[j].isDirectory()){
				if (Pattern.matches(pattern,names[j].getName())) {
					// A folder that matches the pattern can still be refused by
					// LoadLimmits.isAllowed; a refused folder is logged at info level and skipped.
					boolean isAllowed = LoadLimmits.isAllowed(names[j].getName());
					if (!isAllowed) {
						log.info("\u5df2\u7981\u6b62\u52a0\u8f7d\u6587\u4ef6\u5939:" + names[j].getAbsolutePath());	
						continue;
					}
					// Only the direct children of the matched folder are read, and the cvs filter
					// is not applied to this listing. Only plain files ending in ".xml" become
					// cases.
					File[] subFiles = names[j].listFiles();
					for (int k = 0; k < subFiles.length; k++) {
						String fileName = subFiles[k].getName();
						if (subFiles[k].isFile()&&subFiles[k].getName().endsWith(".xml")) {
							log.debug("\u6309\u670d\u52a1\u52a0\u8f7d:"+fileName);
							StringBuffer sb = new StringBuffer();
							// Example: with uri "a:b:.*", folder "svcA" and file "x.xml", the case
							// name is "a:b:svcA:x".
							sb.append(baseuri).append(":").append(fileName.substring(0,fileName.lastIndexOf("."))) ;
							load.addLoad(new HaltableLoad(new LoadCase(sb.toString())));
						}
					}
				}
			}
		}
		return new HaltableLoad(load);
	}

	public static Load dirItrLoad(String uri, String url) throws Exception {
		File dir = new File(new URL(url).getFile());
		LoadSuite load = new LoadSuite();
		load.setName(uri);
		if (dir.exists() && dir.isDirectory()) {
			File[] names = dir.listFiles(ff);
			for (int j = 0; j < names.length; j++) {
				if (names[j].isDirectory()||!names[j].getName().endsWith(".xml")) {
					if(log.isDebugEnabled())
						log.debug("\u8df3\u8fc7\u6587\u4ef6\u5bf9\u8c61:"+names[j].getName());
					continue;
				}
				// Files are chosen with LoadLimmits.isContain, whereas mapItrLoad checks folders
				// with isAllowed.
				boolean isAllowed = LoadLimmits.isContain(names[j].getName());
				if (!isAllowed) {
					log.info("\u5df2\u7981\u6b62\u52a0\u8f7d\u6587\u4ef6:" + names[j].getName());
					continue;
				}
				StringBuffer buf = new StringBuffer(uri.substring(0, uri.lastIndexOf(":") + 1));
				String fileName = names[j].getName();
				String uriName=fileName.substring(0, fileName.lastIndexOf("."));
				// If the base name contains '-', it is cut at the last '-' of the full file name.
				// For example, "a-b-c.xml" gives "a-b", and "svc.xml" stays "svc".
				if(uriName.contains("-")){
					uriName = fileName.substring(0, fileName.lastIndexOf("-"));
				}
				buf.append(uriName);
				if(log.isInfoEnabled())
					log.info("\u6309\u76ee\u5f55\u52a0\u8f7d\u6587\u4ef6:"+fileName);
				load.addLoad(new HaltableLoad(new LoadCase(buf.toString())));
			}
		} else {
			// If the directory is missing, this method throws, while patternItrLoad returns an
			// empty suite instead.
			throw new Exception(url + " not available");
		}
		return new HaltableLoad(load);
	}
	
	public static Load patternItrLoad(String uri, String url) throws Exception {
		File dir = new File(new URL(url).getFile());
		LoadSuite load = new LoadSuite();
		load.setName(uri);
		String[] content=uri.split(":");
		// uri needs at least three ':'-separated parts, and the third part must have at least
		// three characters. The filter is that third part without its first three characters:
		// "a:b:xyzAbc" gives "Abc", so only XML files whose names contain "Abc" are loaded.
		String pattern=content[2].substring(3);
		if (dir.exists() && dir.isDirectory()) {
			File[] names = dir.listFiles(ff);
			for (int j = 0; j < names.length; j++) {
				// Here the filter is a plain substring test on the file name, not a regex and not
				// a LoadLimmits check.
				if (names[j].isDirectory() || !names[j].getName().endsWith(".xml")||!names[j].getName().contains(pattern)) {
					if(log.isDebugEnabled())
						log.debug("\u8df3\u8fc7\u6587\u4ef6\u5bf9\u8c61:" + names[j].getName());
					continue;
				}
				StringBuffer buf = new StringBuffer(uri.substring(0,uri.lastIndexOf(":") + 1));
				String fileName = names[j].getName();
				String uriName = fileName.substring(0, fileName.lastIndexOf("."));
				if(uriName.contains("-")){
					uriName = fileName.substring(0,fileName.lastIndexOf("-"));
				}
				buf.append(uriName);
				if(log.isInfoEnabled())
					log.info("\u6309\u76ee\u5f55\u52a0\u8f7d\u6587\u4ef6:"+ fileName);
				load.addLoad(new HaltableLoad(new LoadCase(buf.toString())));
			}	
		}
		return new HaltableLoad(load);
	}

	/**
	 * The filter is used for the top-level listing in all three methods. It compares whole names
	 * only, so a name such as "cvsdata" passes.
	 */
	private static final FileFilter ff = new FileFilter() {
		public boolean accept(File pathname) {
			return !pathname.getName().equalsIgnoreCase("cvs");
		}
	};
}
