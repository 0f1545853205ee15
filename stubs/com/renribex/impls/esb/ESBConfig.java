package com.renribex.impls.esb;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the bus platform's configuration holder: the install root and the properties of
 * {@code <root>/conf/esbconfig.properties}. System properties override the file. A value may
 * name another setting as {@code ${name}}; {@code ${ConfigRoot}} is the install root.
 */
public class ESBConfig {

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

	private static volatile ESBConfig config = new ESBConfig(System.getProperty("com.dc.install_path"));

	private final String installRoot;

	private final Properties properties = new Properties();

	private ESBConfig(String root) {
		installRoot = root == null ? null : new File(root).getAbsolutePath();
		if (installRoot != null) {
			File file = new File(installRoot, "conf/esbconfig.properties");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (Exception e) {
					throw new IllegalStateException("cannot read " + file, e);
				}
			}
		}
	}

	public static void setRoot(String root) {
		config = new ESBConfig(root);
	}

	public static ESBConfig getConfig() {
		return config;
	}

	public String getInstallRoot() {
		return installRoot;
	}

	public String getProperty(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = properties.getProperty(key);
		}
		return value == null ? null : resolve(value);
	}

	/** Replaces each {@code ${name}} in the value by the install root or the named setting. */
	public String resolve(String value) {
		if (value == null || value.indexOf("${") < 0) {
			return value;
		}
		Matcher m = VAR.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String v = "ConfigRoot".equals(name) ? installRoot : getProperty(name);
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
