/*
 * Listens for connections on one configured channel and runs each one through a receive, dispatch
 * and respond cycle. run resolves a Protocol class by name, starts it, then loops forever taking
 * Connections and handing each to a HandlerExtend, through the "CounterConnector" executor when
 * one is registered or a new thread otherwise. Each handler calls the optional plugin groups
 * around receiving and responding and sends the bytes to the dispatch component. Any failure is
 * turned into an error reply. setConfig must be called before run, because run, every handler and
 * the dispatch lookup all read config.
 */
package com.renribex.bobjesb.connector.impl;

import com.dc.concurrent.Executor;
import com.dc.concurrent.ExecutorManager;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;
import com.dc.eai.data.CompositeData;
import com.renribex.bobjesb.dispatch.IChannelSupport;
import com.renribex.bobjesb.exception.ExEsbException;
import com.renribex.bobjesb.util.DataTools;
import com.renribex.bobjesb.util.JMSThreadLocal;
import com.renribex.integrator.channel.platform.adapter.ConnectExecutor;
import com.renribex.integrator.channel.platform.adapter.Connection;
import com.renribex.integrator.channel.platform.adapter.Protocol;
import com.renribex.integrator.channel.platform.adapter.ProtocolRequest;
import com.renribex.integrator.channel.platform.adapter.config.ConnectorConfig;
import com.renribex.integrator.channel.platform.adapter.config.PluginConfig;
import com.renribex.integrator.channel.platform.convert.MessageConverter;
import com.renribex.integrator.channel.platform.dispatch.ApplicationDispatch;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyImpl;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.PluginExecutor;
import com.renribex.integrator.channel.platform.plugin.PluginExecutorFactory;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectExecutorExtendImpl implements ConnectExecutor {

	private static Log log = LogFactory.getLog(ConnectExecutorExtendImpl.class);

	private ConnectorConfig config;

	private ApplicationDispatch dispatch;

	private String dispatchName;

	private Protocol server;

	/**
	 * Null when ExecutorManager has nothing registered under "CounterConnector"; each connection
	 * then gets its own new thread.
	 */
	private Executor executor;

	/**
	 * Never returns. An exception inside the loop is logged and followed by a 100 ms pause, so a
	 * getConnection that keeps failing does not spin the CPU. A missing or bad protocol class
	 * throws before the loop starts.
	 */
	public void run() {

		String protocolname = getProtocolName(config);
		server = getProtocol(protocolname);
		server.start(config);
		executor = ExecutorManager.getExecutor("CounterConnector");

		while (true) {
			try {
				Connection conn = server.getConnection();
				// A null connection is skipped, and the loop polls again at once.
				if (null != conn) {
					if (log.isDebugEnabled())
						log.debug("监听到新的连接，开始执行！");
					if (null != executor) {
						try {
							executor.execute(new HandlerExtend(conn));
						} catch (InterruptedException e) {
							if (log.isErrorEnabled()) {
								log.error("线程池执行异常", e);
							}
							// The rethrown exception lands in the outer catch below, which logs
							// it, pauses and carries on listening.
							throw e;
						}
					} else {
						Thread trd = new Thread(new HandlerExtend(conn));
						trd.start();
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("监听线程发生异常", e);
				}
				try {
					Thread.currentThread();
					Thread.sleep(100);
				} catch (Exception ex) {
					if (log.isErrorEnabled()) {
						log.error("监听线程休眠发生异常", ex);
					}
				}
			}
		}
	}

	private class HandlerExtend implements Runnable {
		Connection conn;

		public HandlerExtend(Connection conn) {
			this.conn = conn;
		}

		/**
		 * backmsg stays null until dispatch returns, and the error path uses that to tell whether
		 * a reply already exists.
		 */
		public void run() {

			byte[] backmsg = null;
			PluginConfig pc = null;
			// The channel attributes are read for each connection: msgType picks the parsing path
			// and packagetype drives error packing.
			HashMap attrMap = config.getAttributes();
			String msgType = (String) attrMap.get("msgType");
			String packageType = (String) attrMap.get("packagetype");
			String channelID = config.getChannel();

			try {
				PluginBean pb = new PluginBean();
				ProtocolRequest pr = conn.getRequest();
				pc = getPluginConfig(config);
				// With no plugin config, every plugin step in this method is skipped.
				if (null != pc) {
					executeBeforeRecieve(pc, pr);
					if (log.isInfoEnabled()) {
						log.info("接收前插件执行完成！");
					}
				}
				byte[] msg = conn.recieveData();
				if (msg != null) {
					if (log.isInfoEnabled()) {
						log.info("报文数据接收完成！");
					}
					// The bytes travel in pb so that plugins can replace them, which is why msg is
					// read back from pb afterwards.
					pb.setByteArray(msg);
					if (null != pc) {
						executeAfterRecieve(pc, pb);
						if (log.isDebugEnabled()) {
							log.debug("接收后插件执行完成！");
						}
					}
					msg = pb.getByteArray();
					// Only the exact value "xml" selects XML parsing; null, empty or any other
					// value takes the fixed-length branch.
					if (null != msgType && !"".equals(msgType)
							&& "xml".equals(msgType)) {
						if (log.isDebugEnabled()) {
							log.debug("此渠道接收的报文类型为XML报文！");
						}
						// 进行xml报文的转换
						CompositeData msgData = new CompositeData();
						StandardPackageConverter spc = new StandardPackageConverter();
						InputPacket ip = new InputPacket(msg);
						// Parses the XML bytes into a CompositeData using a default IOConfig, and
						// that structure is what gets dispatched.
						spc.unpack(ip, msgData, new IOConfig());
						if (log.isDebugEnabled()) {
							log.debug("XML报文转换后的数据为：[" + msgData + "]");
						}
						backmsg = getDispatch().doDispatch(
								config.getChannel(), msgData);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("此渠道接收的报文类型为定长报文！");
						}
						// Dispatchers that implement IChannelSupport also receive the channel's
						// attribute map.
						if (getDispatch() instanceof IChannelSupport) {
							backmsg = ((IChannelSupport) getDispatch())
									.doDispatch(config.getChannel(), msg,
											attrMap);
						} else {
							backmsg = getDispatch().doDispatch(
									config.getChannel(), msg);
						}

					}
					if (log.isDebugEnabled()) {
						log.debug("组件调度执行完成，业务逻辑全部处理结束，准备返回响应数据！");
					}
					// The reply passes through the before-response plugins the same way, through
					// pb.
					pb.setByteArray(backmsg);
					if (null != pc) {
						executeBeforeResponse(pc, pb);
						if (log.isDebugEnabled()) {
							log.debug("响应前插件执行完成！");
						}
					}
					backmsg = pb.getByteArray();
				} else if (msg == null) {
					if (log.isErrorEnabled()) {
						log.error("接收到的数据为空");
					}
					// A null message becomes error E202, so the catch block below still sends the
					// caller a reply.
					throw new ExEsbException(channelID, null, "01", "20",
							"E202", "接收到的数据为空", null);
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("[ConnectExecutorExtendImpl]数据处理发生异常", e);
				}
				ExEsbException exception = null;
				// Unknown failures are wrapped as E999, so the reporting and packing below always
				// have an ExEsbException to work with.
				if (e instanceof ExEsbException) {
					exception = (ExEsbException) e;
				} else {
					exception = new ExEsbException(channelID, null, "01", "20",
							"E999", "Connector处理发生未知异常", null, e);
				}
				if (log.isErrorEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("\n");
					sb
							.append("######[ConnectExecutorExtendImpl]捕获运行时异常,开始打印异常信息...\n");
					sb.append("######[ESB错误编号]：" + exception.getEsbErrorNo()
							+ "\n");
					sb.append("######[ESB错误代码]：" + exception.getErrorCode()
							+ "\n");
					sb.append("######[ESB错误信息]：" + exception.getMessage()
							+ "\n");
					sb.append("######[ESB异常堆栈]：");
					if (log.isErrorEnabled()) {
						log.error(sb.toString(), exception);
						log.error("\n######[ConnectExecutorExtendImpl]打印异常信息结束");
					}
				}
				// backmsg is already set only when the failure came after dispatch returned, for
				// example in the before-response plugins; that reply is then sent instead of an
				// error packet.
				if (backmsg == null) {
					/**
					 * 进行异常的打包
					 */
					if (packageType != null) {
						// With packagetype configured, the error code goes into field PP039 and is
						// packed by the "Convert" component, using packagetype as the transaction
						// ID. A packing failure is only logged.
						CompositeData retData = new CompositeData();
						retData.addField("PP039", DataTools
								.getStringField(exception.getErrorCode()));
						try {
							ComponentManager manager = ComponentManagerGetter
									.getManager();
							MessageConverter converter = (MessageConverter) manager
									.getComponent("Convert");
							Identify identify = new IdentifyImpl();
							identify.setChannel(channelID);
							identify.setTranID(packageType);
							backmsg = converter.pack(retData, identify);
						} catch (Exception ex) {
							if (log.isErrorEnabled()) {
								log.error("异常打包失败", ex);
							}
						}
					}
					// Last resort: the exception message in the platform's default charset.
					if (backmsg == null) {
						backmsg = exception.getMessage().getBytes();
					}
				}
				try {
					Thread.currentThread();
					// Error replies are sent only after a 300 ms pause.
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					if (log.isErrorEnabled()) {
						log.error("通讯异常休眠处理失败", e1);
					}
				}
			}
			try {
				// Reached on both the success and the error path, so the connection gets a reply
				// attempt either way.
				conn.responseData(backmsg);
				if (log.isDebugEnabled()) {
					log.debug("响应数据执行完成！");
				}
				if (null != pc) {
					// A failure in the after-response plugins is logged only, because the reply
					// has already been sent.
					try {
						executeAfterResponse(pc, backmsg);
						if (log.isDebugEnabled())
							log.debug("响应后插件执行完成！");
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("响应后插件执行异常", e);
						}
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("返回响应数据异常", e);
				}
			} finally {
				// Runs even when responseData throws, so the connection is always released.
				conn.destroy();
				// The pooled thread's next connection starts without this request's JMS properties.
				JMSThreadLocal.remove();
			}

			if (log.isInfoEnabled())
				log.info("报文逻辑处理全部完成，执行结束！");
		}

		/**
		 * 获取配置文件中的插件信息
		 */
		private PluginConfig getPluginConfig(ConnectorConfig config) {
			// May be null; callers then skip all plugin steps.
			PluginConfig pc = config.getPluginConfig();

			if (null == pc && log.isDebugEnabled()) {
				log.debug("没有匹配的通讯接入插件配置！");
			}
			return pc;
		}

		/**
		 * 根据插件执行时机，从插件配置中获取需要执行的插件
		 * 
		 * @param pc
		 *            插件配置
		 * @param flag
		 *            插件标志
		 */
		private List getPluginList(PluginConfig pc, String flag) {
			List list = null;
			// Any flag other than the first three selects the after-response group.
			if (flag.equals("before_receive")) {
				list = pc.getBeforeRecieve();
			} else if (flag.equals("after_receive")) {
				list = pc.getAfterRecieve();
			} else if (flag.equals("before_response")) {
				list = pc.getBeforeResponse();
			} else {
				list = pc.getAfterResponse();
			}
			// 插件组未配置时抛出通讯接入异常
			if (null == list) {
				if (log.isDebugEnabled()) {
					log.debug("获取执行插件组时出现错误，抛出通讯接入异常！");
				}
				// Code 2110 aborts the whole exchange when thrown before the response, since the
				// run catch turns it into an error reply; after the response it is only logged.
				throw new ConnectorException("2110");
			} else {
				if (log.isDebugEnabled()) {
					log.debug("需要执行的插件数量为：[" + list.size() + "]");
				}
				return list;
			}
		}

		/**
		 * 获取插件执行器
		 */
		private PluginExecutor getExecutor(List plugin) {
			// A null executor raises code 2111, and that exchange is handled as an error.
			PluginExecutor pe = PluginExecutorFactory.getInstance(plugin);
			if (null == pe) {
				if (log.isDebugEnabled()) {
					log.debug("未获取到插件执行器，抛出通讯接入异常！");
				}
				throw new ConnectorException("2111");
			}
			return pe;
		}

		/**
		 * 接收数据前插件执行
		 */
		private void executeBeforeRecieve(PluginConfig pc, ProtocolRequest pr) {
			List list = getPluginList(pc, "before_receive");
			// An empty group is skipped; a missing group has already thrown in getPluginList.
			if (null == list || list.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("接收数据前插件组中没有需要执行的插件，继续后续操作！");
				}
			} else {
				PluginExecutor pe = getExecutor(list);
				pe.execute(list, pr);
			}
		}

		/**
		 * 接收数据后插件执行
		 */
		private void executeAfterRecieve(PluginConfig pc, PluginBean pluginBean) {
			List list = getPluginList(pc, "after_receive");
			if (null == list || list.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("接收数据后插件组中没有需要执行的插件，继续后续操作！");
				}
			} else {
				PluginExecutor pe = getExecutor(list);
				pe.execute(list, pluginBean);
			}
		}

		/**
		 * 响应数据前插件执行
		 */
		private void executeBeforeResponse(PluginConfig pc, PluginBean pluginBean) {
			List list = getPluginList(pc, "before_response");
			if (null == list || list.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("响应数据前插件组中没有需要执行的插件，继续后续操作！");
				}
			} else {
				PluginExecutor pe = getExecutor(list);
				pe.execute(list, pluginBean);
			}

		}

		/**
		 * 响应数据后插件执行
		 */
		private void executeAfterResponse(PluginConfig pc, byte[] backmsg) {
			List list = getPluginList(pc, "after_response");
			// No null check here, because getPluginList throws for a missing group.
			if (list.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("响应数据后插件组中没有需要执行的插件，继续后续操作！");
				}
			} else {
				PluginExecutor pe = getExecutor(list);
				pe.execute(list, backmsg);
			}
		}
	}

	/**
	 * The log shows only the simple class name; for example "a.b.TcpProtocol" is logged as
	 * "TcpProtocol".
	 */
	private String getProtocolName(ConnectorConfig config) {
		String name = config.getProtocolClass();
		if (null == name) {
			if (log.isDebugEnabled()) {
				log.debug("获取通讯协议失败，抛出通讯接入异常！");
			}
			throw new ConnectorException("2101");
		} else {
			if (log.isDebugEnabled()) {
				log.debug("此通讯使用的协议类型为：["
						+ name.substring(name.lastIndexOf(".") + 1) + "]");
			}
		}
		return name;
	}

	private Protocol getProtocol(String protocolname) {

		Protocol protocol = null;
		try {
			// Needs a public no-arg constructor. Each reflective failure maps to its own code:
			// 2102 for instantiation, 2103 for access and 2104 for a missing class.
			protocol = (Protocol) Class.forName(protocolname).newInstance();
		} catch (InstantiationException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化类[" + protocolname + "]失败，抛出通讯接入异常！", e);
			}
			throw new ConnectorException("2102");
		} catch (IllegalAccessException e) {
			if (log.isErrorEnabled()) {
				log.error("非法访问类[" + protocolname + "]，抛出通讯接入异常！", e);
			}
			throw new ConnectorException("2103");
		} catch (ClassNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("未找到类[" + protocolname + "]，抛出通讯接入异常！", e);
			}
			throw new ConnectorException("2104");
		}
		return protocol;
	}

	/**
	 * The "dispatch" attribute names a container component. If that component cannot be found yet,
	 * only the name is kept, and getDispatch looks it up again on first use.
	 */
	public void setConfig(ConnectorConfig config) {
		this.config = config;
		HashMap map = this.config.getAttributes();
		String dispatch = (String) map.get("dispatch");
		if (log.isDebugEnabled()) {
			log.debug("获取到的调度名称为：" + dispatch);
		}
		ComponentManager componentManager = ComponentManagerGetter
				.getManager();
		ApplicationDispatch ad = (ApplicationDispatch) componentManager
				.getComponent(dispatch);
		if (ad == null) {
			setDispatch(dispatch);
		} else {
			setDispatch(ad);
		}
	}

	public void setDispatch(ApplicationDispatch dispatch) {
		this.dispatch = dispatch;
	}

	public void setDispatch(String dispatch) {
		this.dispatchName = dispatch;
	}

	/**
	 * Synchronized because handler threads call this concurrently. The first successful lookup is
	 * cached in the field; a null lookup is retried on each call, and the resulting failure in the
	 * handler is reported as E999.
	 */
	private synchronized ApplicationDispatch getDispatch() {
		if (null == dispatch) {
			if (log.isDebugEnabled()) {
				log
						.debug(new StringBuffer().append(
								"调度组件实例为null，从组件容器中获取名称为[")
								.append(dispatchName).append("]的调度组件！"));
			}
			ComponentManager componentManager = ComponentManagerGetter
					.getManager();
			dispatch = (ApplicationDispatch) componentManager
					.getComponent(dispatchName);
		}
		return dispatch;
	}

}
