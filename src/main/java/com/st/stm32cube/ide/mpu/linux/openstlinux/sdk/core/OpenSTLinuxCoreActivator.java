package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

public class OpenSTLinuxCoreActivator extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core";

	// The shared instance
	private static OpenSTLinuxCoreActivator plugin;
	private IPersistentPreferenceStore configurationPreferenceStore = null;

	/**
	 * The constructor
	 */
	public OpenSTLinuxCoreActivator() {
		super();
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static OpenSTLinuxCoreActivator getDefault() {
		return plugin;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The shared instance is set before super.start, so getDefault() already returns this
		// plug-in while the base class starts.
		plugin = this;
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault() returns null from the moment shutdown begins.
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Return an {@link IPersistentPreferenceStore}  using the {@link ConfigurationScope} 
	 * 
	 * @return and {@link IPersistentPreferenceStore} for the {@link ConfigurationScope}
	 */
	public IPersistentPreferenceStore getConfigurationPreferenceStore() {
		// Created on the first call and then reused for the life of this plug-in instance.
		if (configurationPreferenceStore == null) {
			configurationPreferenceStore = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, PLUGIN_ID);
		}
		return configurationPreferenceStore;
	}

}
