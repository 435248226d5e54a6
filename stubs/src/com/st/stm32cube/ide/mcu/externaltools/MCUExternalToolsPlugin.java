package com.st.stm32cube.ide.mcu.externaltools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the host IDE's external tools plug-in. At its extension point a plug-in registers an
 * injecter class ({@code <injecter class="..."/>}), and a bundle that embeds an OpenSTLinux SDK
 * declares it ({@code <openstlinuxSdk identifier="..." location="..."/>}).
 */
public class MCUExternalToolsPlugin extends Plugin {

	public static final String EXTENSION_POINT_ID = "com.st.stm32cube.ide.mcu.externaltools.tools";

	private static List<IMCUExternalToolInjecter> injecters = new ArrayList<>();

	/**
	 * Creates each registered injecter once.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		injecters = new ArrayList<>();
		for (IConfigurationElement element : getElements("injecter")) {
			try {
				injecters.add((IMCUExternalToolInjecter) element.createExecutableExtension("class"));
			} catch (CoreException e) {
				getLog().log(e.getStatus());
			}
		}
	}

	/**
	 * @return the tools of every injecter, then one tool per SDK that an installed bundle declares
	 */
	public static IMCUExternalTool[] getOpenSTLinuxSDKLocations() {
		List<IMCUExternalTool> tools = new ArrayList<>();
		for (IMCUExternalToolInjecter injecter : injecters) {
			tools.addAll(injecter.getTools());
		}
		for (IConfigurationElement element : getElements("openstlinuxSdk")) {
			tools.add(new EmbeddedSdk(element.getAttribute("identifier"), element.getAttribute("location"),
					element.getContributor().getName()));
		}
		return tools.toArray(new IMCUExternalTool[0]);
	}

	private static List<IConfigurationElement> getElements(String name) {
		return List.of(Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)).stream()
				.filter(element -> name.equals(element.getName())).toList();
	}

	private record EmbeddedSdk(String getIdentifier, String getLocation, String getBundleId) implements IMCUExternalTool {
	}
}
