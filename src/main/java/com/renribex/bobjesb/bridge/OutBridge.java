/*
 * Answers a bridged request, supplied as a byte array, with a packed reply. It looks up the
 * service's jar in the upload directory beside EAI_HOME and reads the dispatcher and channel names
 * from the composite file inside it. It then dispatches the unpacked request through that
 * component and packs the result. A failure outside the jar-reading steps yields a packed EEEE
 * error reply. If no component manager exists, null is returned.
 */
package com.renribex.bobjesb.bridge;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * esb项目调用业务系统的桥接器
 * <p>
 * 该类由业务容器加载进通路内
 */
public class OutBridge implements IBridge {

	private static Log log = LogFactory.getLog(OutBridge.class);

	@Override
	public Object dispatch(Object req, String serviceCode) {
		log.info("OUT桥接器收到请求");
		CompositeData res = null;
		byte[] resByte = null;
		String disp = null;
		String system = null;
		ComponentManager manager = ComponentManagerGetter.getManager();
		if (manager != null) {
			try {
				Properties prop = JMSThreadLocal.get();
				// Makes sure the current thread has a Properties object in JMSThreadLocal before
				// dispatching, storing an empty one if none is set.
				if (prop == null) {
					prop = new Properties();
					JMSThreadLocal.set(prop);
				}
				CompositeData data = DataTools.unPack((byte[]) req);
				//获取路径
				String path = System.getProperty("EAI_HOME");
				File srcDir = null;
				try {
					File uploadDir = new File(path+"/../upload/");
					// The jar name comes from the service code, e.g. code X gives
					// upload/X_AppBaseService.jar.
					File jarFile = new File(path+"/../upload/"+  serviceCode+"_AppBaseService.jar");
					String uploadPath = uploadDir.getCanonicalPath();
					if (!uploadPath.endsWith(File.separator)) {
						uploadPath = uploadPath + File.separator;
					}
					// The canonical paths are compared with a trailing separator, so the jar is
					// accepted only if it lies inside the upload directory; otherwise srcDir stays
					// null, the jar is not read, and disp and system stay null.
					if (jarFile.getCanonicalPath().startsWith(uploadPath)) {
						srcDir = jarFile;
					} else {
						log.error("服务码对应的jar文件不在upload目录下:" + serviceCode);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				JarFile Jfile = null;
				try {
					Jfile = new JarFile(srcDir);//用指定的 File 对象创建新的 JarFile 来读取服务对应的jar文件
					Enumeration<?> es = Jfile.entries();
					JarEntry je = null;
					while (es.hasMoreElements()) {
						je = (JarEntry) es.nextElement(); //获取Jar文件内的每个条目
						if (je.getName().equals("META-INF/sca-deployables/AppBaseService.composite")){ //遍历文件名为该字符串的jar条目
							InputStream  ist = Jfile.getInputStream(je); //返回特定 ZIP 条目的输入流
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buf = new byte[4096];
							int n;
							while ((n = ist.read(buf)) != -1) {   //循环读取直到流结束，将全部字节存入 bos
								bos.write(buf, 0, n);
							}
							byte[] org = bos.toByteArray();
							String orgs=new String(org);   
							final String key="<property name=\"dispatcher\">";  //截取接收端调度器名
							// Takes the text between the first dispatcher property tag and the
							// next closing tag, e.g. <property name="dispatcher">D</property>
							// gives D.
							int offset= orgs.indexOf(key)+key.length();  //定位dispatcher标签内容的起始位置
							orgs=orgs.substring(offset);  //从命名为dispatcher的property标签的结束开始截取字符串
							offset=orgs.indexOf("</property>");  //自0起查找子字符串在字符串中第一次出现的位置,返回整数
							disp = orgs.substring(0, offset);//得到接收端调度器名
							log.info("获取调度器名称:"+disp);
							
							final String key2="<property name=\"servicesystem\">";  //截取接收端系统名
							// The search runs on the text left after the dispatcher tag, so
							// servicesystem must come after dispatcher in the composite file.
							offset=orgs.indexOf(key2)+key2.length();
							orgs=orgs.substring(offset);  //从命名为servicesystem的property标签的结束开始截取字符串
							offset=orgs.indexOf("</property>");
							system = orgs.substring(0, offset);//得到接收端系统名
							log.info("获取系统名称:"+system);
							ist.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (Jfile != null) {
						try {
							Jfile.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				ApplicationDispatch dispatch = (ApplicationDispatch) manager.getComponent(disp);
				res = dispatch.dispatch(system, data);
				resByte = DataTools.pack(res);
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("组织异常返回报文失败,返回默认异常报文", e);
				}
				// The fallback reply carries code EEEE and status F, and is packed like a normal
				// reply.
				res = DataTools.getRetData("EEEE", "桥接器捕获异常", "F");
				resByte = DataTools.pack(res);
			}
		}
		log.info("OUT桥接器返回请求");
		return resByte;
	}

}
