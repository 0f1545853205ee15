/*
 * Checks that PluginConfigImpl returns the plugins for one place, channel and service in scope
 * order global, channel, service, each sorted by sequence, and that PluginExecutorImpl stops at
 * the first plugin that throws. Each test registers anonymous plugins through add into a fresh
 * container, runs them and compares the ids collected in ran. The last test checks that
 * ConnectExecutePlugin refuses a connector plugin group before any of its plugins runs.
 */
package com.renribex.bobjesb.plugin.newimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renribex.bobjesb.util.ConnectExecutePlugin;
import com.renribex.integrator.channel.platform.adapter.config.PluginBeanConfig;
import com.renribex.integrator.channel.platform.adapter.config.PluginConfig;
import com.renribex.integrator.channel.platform.exception.app.ConnectorException;
import com.renribex.integrator.channel.platform.plugin.PluginBean;
import com.renribex.integrator.channel.platform.plugin.manage.PluginMetaData;
import com.renribex.integrator.channel.platform.plugin.manage.PluginProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The new plugin container's order and the plugin executors' error paths. */
public class PluginConfigImplTest {

	private static final String PLACE = "Test_Plugin";

	/**
	 * JUnit creates a new instance for each test, so every test starts with an empty list of run
	 * ids.
	 */
	private final List<String> ran = new ArrayList<String>();

	/**
	 * The id is recorded before the throw, so a failing plugin still shows up in ran.
	 */
	private IPlugin plugin(final String id, final boolean fails) {
		return new IPlugin() {
			public void execute(Object data) {
				ran.add(id);
				if (fails) {
					throw new IllegalStateException(id);
				}
			}

			public String getParameter(String para) {
				return null;
			}

			public void setParameters(Map map) {
			}
		};
	}

	/**
	 * Registers each plugin twice: its metadata goes into the PluginProxy singleton under module
	 * and id, and a bean with that id and sequence goes into the container under the scope and the
	 * shared PLACE.
	 */
	private void add(PluginConfigImpl container, String scope, String module, String id, String sequence, boolean fails) {
		PluginProxy.getInstance().addPluginMetaData(module, id, new PluginMetaData(plugin(id, fails)));
		PluginBeanConfig pbc = new PluginBeanConfig();
		pbc.setId(id);
		pbc.setSequence(sequence);
		container.addPlugin(scope, PLACE, module, pbc);
	}

	@Test
	public void runsGlobalThenChannelThenServicePluginsEachBySequence() {
		PluginConfigImpl container = new PluginConfigImpl();
		add(container, "global", "global", "t-g2", "2", false);
		add(container, "global", "global", "t-g1", "1", false);
		add(container, "channel", "TCH", "t-c3", "3", false);
		add(container, "channel", "TCH", "t-c1", "1", false);
		// This has the same sequence as t-c1 and is expected right after it, so plugins with equal
		// sequences keep the order they were added in.
		add(container, "channel", "TCH", "t-c1b", "1", false);
		// t-o (channel OTHER) and t-m (scope module) are left out of the expected list because the
		// lookup for TCH and TTRAN does not return them.
		add(container, "channel", "OTHER", "t-o", "0", false);
		add(container, "service", "TTRAN", "t-s1", "1", false);
		add(container, "module", "TCH", "t-m", "0", false);
		new PluginExecutorImpl().execute(container.getPlugins(PLACE, "TCH", "TTRAN"), "data");
		assertEquals(Arrays.asList("t-g1", "t-g2", "t-c1", "t-c1b", "t-c3", "t-s1"), ran);
	}

	@Test
	public void failingPluginStopsTheRest() {
		PluginConfigImpl container = new PluginConfigImpl();
		add(container, "channel", "TFAIL", "t-f1", "1", true);
		add(container, "channel", "TFAIL", "t-f2", "2", false);
		try {
			new PluginExecutorImpl().execute(container.getPlugins(PLACE, "TFAIL", null), "data");
			fail();
		} catch (IllegalStateException e) {
			// Only t-f1 ran, because the executor passed its exception on unchanged and never
			// reached t-f2.
			assertEquals(Arrays.asList("t-f1"), ran);
		}
	}

	@Test
	public void connectorGroupWithoutHookPluginHasNoExecutor() {
		PluginConfig pc = new PluginConfig();
		pc.getAfterRecieve().add(plugin("t-x", false));
		try {
			ConnectExecutePlugin.executeAfterRecieve(pc, new PluginBean());
			fail();
		} catch (ConnectorException e) {
			assertEquals("2111", e.getMessage());
			assertEquals(0, ran.size());
		}
	}
}
