/*
 * Holds one SDK location (version, path, bundle id) as an immutable value exposed through the
 * external-tool interface. Scanned locations carry a null bundle id, while copies of tools carry
 * the tool's; equality compares all three fields null-safely, so a set drops duplicates.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager;

import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;

/**
 * Pure Data class to hold a SDK location.
 *
 */
public class SDKLocation implements IMCUExternalTool {

	public final String version;
	public final String path;
	public final String bundleId; // Eclipse plugin ID

	public SDKLocation(IMCUExternalTool tool) {
		version = tool.getIdentifier();
		path = tool.getLocation();
		bundleId = tool.getBundleId();
	}

	public SDKLocation(String version, String path) {
		this.version = version;
		this.path = path;
		// With a null bundle id, a scanned location equals a tool copy of the same version and
		// path only if that tool's bundle id is also null.
		bundleId = null;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, so equal objects hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bundleId == null) ? 0 : bundleId.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if(obj instanceof SDKLocation) {
			SDKLocation oe = (SDKLocation)obj;
			return
				(version == null ? oe.version == null : version.equals(oe.version)) &&
				(path == null ? oe.path == null : path.equals(oe.path)) &&
				(bundleId == null ? oe.bundleId == null : bundleId.equals(oe.bundleId))
				;
		}
		else {
			return false;
		}
	}

	public static SDKLocation fromTool(IMCUExternalTool tool) {
		return new SDKLocation(tool);
	}

	public String getTool() {
		return "Tool_OpenSTLinux_SDK";
	}

	@Override
	public String getLocation() {
		return path;
	}

	@Override
	public String getIdentifier() {
		return version;
	} 

	@Override
	public String getBundleId() {
		return bundleId;
	}

	@Override
	public String toString() {
		return "SDKLocation [version=" + version + ", path=" + path + ", bundleId=" + bundleId + "]";
	}
}
