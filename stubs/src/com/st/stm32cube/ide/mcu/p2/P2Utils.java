package com.st.stm32cube.ide.mcu.p2;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Stand-in for the host IDE's p2 helpers. The running IDE has no p2 profile here, so each installed
 * bundle is its own installable unit, and the unit that contains it.
 */
public class P2Utils {

	private P2Utils() {}

	/**
	 * @return the units of the installed bundles of that symbolic name
	 */
	public static Set<IInstallableUnit> getInstalledIU(String id, String profileId, IProgressMonitor monitor) {
		Set<IInstallableUnit> units = new HashSet<>();
		for (Bundle bundle : getBundles(id, null)) {
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(bundle.getSymbolicName());
			description.setVersion(Version.create(bundle.getVersion().toString()));
			units.add(MetadataFactory.createInstallableUnit(description));
		}
		return units;
	}

	public static Set<IInstallableUnit> getFeatureFromIU(IInstallableUnit unit, IProgressMonitor monitor) {
		return Set.of(unit);
	}

	/**
	 * Uninstalls the bundles of the units from the running framework. The two flags change nothing here.
	 */
	public static void uninstall(Set<IInstallableUnit> units, boolean first, boolean second, IProgressMonitor monitor)
			throws ProvisionException {
		for (IInstallableUnit unit : units) {
			for (Bundle bundle : getBundles(unit.getId(), "[" + unit.getVersion() + "," + unit.getVersion() + "]")) {
				try {
					bundle.uninstall();
				} catch (BundleException e) {
					throw new ProvisionException(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.p2", e.getMessage(), e));
				}
			}
		}
	}

	private static Bundle[] getBundles(String id, String versionRange) {
		Bundle[] bundles = Platform.getBundles(id, versionRange);
		return bundles == null ? new Bundle[0] : bundles;
	}
}
