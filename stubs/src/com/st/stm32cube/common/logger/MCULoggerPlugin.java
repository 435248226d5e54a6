package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the host IDE's logger plug-in: each call writes one entry to the Eclipse log under the
 * given plug-in id.
 */
public class MCULoggerPlugin {

	private MCULoggerPlugin() {}

	public static void logException(String pluginId, Throwable e) {
		log(IStatus.ERROR, pluginId, e.getMessage(), e);
	}

	public static void logException(String pluginId, Throwable e, String message) {
		log(IStatus.ERROR, pluginId, message, e);
	}

	public static void logInfoMessage(String pluginId, String message) {
		log(IStatus.INFO, pluginId, message, null);
	}

	public static void logErrorMessage(String pluginId, String message) {
		log(IStatus.ERROR, pluginId, message, null);
	}

	/**
	 * Writes the message only when the plug-in is debugging.
	 */
	public static void debugLog(String pluginId, boolean debugging, Throwable e, String message) {
		if (debugging) {
			log(IStatus.INFO, pluginId, message, e);
		}
	}

	private static void log(int severity, String pluginId, String message, Throwable e) {
		ILog.of(MCULoggerPlugin.class).log(new Status(severity, pluginId, message, e));
	}
}
