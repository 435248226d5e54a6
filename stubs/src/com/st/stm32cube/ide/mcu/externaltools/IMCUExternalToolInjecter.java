package com.st.stm32cube.ide.mcu.externaltools;

import java.util.Collection;

/**
 * Stand-in for the host IDE's external tools plug-in: a class registered at the extension point
 * {@link MCUExternalToolsPlugin#EXTENSION_POINT_ID} that hands tools to the external tools.
 */
public interface IMCUExternalToolInjecter {

	Collection<IMCUExternalTool> getTools();
}
