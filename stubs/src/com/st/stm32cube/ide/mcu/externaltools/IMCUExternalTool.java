package com.st.stm32cube.ide.mcu.externaltools;

/**
 * Stand-in for the host IDE's external tools plug-in: one tool, such as an SDK installation.
 */
public interface IMCUExternalTool {

	String getLocation();

	String getIdentifier();

	/**
	 * @return the symbolic name of the bundle that embeds the tool, or null
	 */
	String getBundleId();
}
