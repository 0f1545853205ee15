/*
 * Runs submitted tasks on a fixed-size thread pool that the constructor creates once. The pool's
 * size comes from the "pool-size" attribute of the given ExecutorConfig, which is kept and
 * returned by getConfig.
 */
package com.renribex.bobjesb.executor;

import com.dc.concurrent.Executor;
import com.dc.concurrent.ExecutorConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TIMQConnectorExecutor implements Executor {
  private static Log log = LogFactory.getLog(TIMQConnectorExecutor.class);
  private static final String ATTR_DEFAULT_SIZE = "pool-size";;

  // 固定线程池设定
  private ExecutorService executor;
  private ExecutorConfig config;

  /**
   * 创建一个指定大小的线程池
   * 
   * @param config
   */
  public TIMQConnectorExecutor(ExecutorConfig config) {
    this.config = config;
    // A missing or non-numeric pool-size makes parseInt throw NumberFormatException, and a size
    // below 1 makes newFixedThreadPool throw IllegalArgumentException.
    this.executor = Executors.newFixedThreadPool(Integer.parseInt(config
        .getAttribute(ATTR_DEFAULT_SIZE)));
  }

  public void execute(Runnable task) throws InterruptedException {
    this.executor.execute(task);
  }

  public ExecutorConfig getConfig() {
    return config;
  }

  public boolean shutdown(boolean now) {
    return false;
  }
}
