package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInjecter;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.IOpenSTLinuxCoreConstants;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.OpenSTLinuxCoreActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPersistentPreferenceStore;

public class OpenSTLinuxSDKManager implements IMCUExternalToolInjecter{

	private static OpenSTLinuxSDKManager instance;
	public static OpenSTLinuxSDKManager getInstance() {
		if(instance == null)
			instance = new OpenSTLinuxSDKManager();
		return instance;
	}

	private Set<SDKLocation> locations = ConcurrentHashMap.newKeySet(); // empty init to avoid nullity checks

	protected Job lookupJob;

	private static Map<String, String> hackishMap = new HashMap<>();

	/**
	 * Create listener and lookup job in order to detect changes of sdk root path
	 */
	public OpenSTLinuxSDKManager() {
		// Records this object so a later getInstance() returns it rather than building a second
		// manager.
		instance = this;
		OpenSTLinuxCoreActivator.getDefault().getPreferenceStore().addPropertyChangeListener(event -> {
			if(IOpenSTLinuxCoreConstants.PREF_USER_DEFINED_SDK_ROOT_PATH.equals(event.getProperty())) {
				scheduleLookupJob();
			}
		});
		loadVersionsMap();
		scheduleLookupJob();
	}

	private void loadVersionsMap() {
		List<String> commandLineOptions = Arrays.asList(Platform.getCommandLineArgs());
		// The file path is the argument right after the flag. A trailing flag with no value loads
		// nothing.
		int i = commandLineOptions.indexOf("-openSTLinuxVersionsMap");
		if(i >= 0 && i + 1 < commandLineOptions.size()) {
			File mapFile = new File(commandLineOptions.get(i + 1));
			final Properties properties = new Properties();

			try (FileInputStream is = new FileInputStream(mapFile)){
				properties.load(is);
			} catch (IOException e) {
				MCULoggerPlugin.logException(OpenSTLinuxCoreActivator.PLUGIN_ID, e, "Failed to load map file: "+mapFile);
			}
			// If loading failed, properties stays empty and the loop adds no entries.
			MCULoggerPlugin.logInfoMessage(OpenSTLinuxCoreActivator.PLUGIN_ID, "Loaded OpenSTLinux Versions Map from "+mapFile.getAbsolutePath());

			for(Map.Entry<Object, Object> entry : properties.entrySet()) {
				MCULoggerPlugin.logInfoMessage(OpenSTLinuxCoreActivator.PLUGIN_ID, String.format("%s (MX) => %s (OpenSTLinux)\n", entry.getKey(), entry.getValue()) );
				// Map is keyed by the OpenSTLinux version
				hackishMap.put((String)entry.getValue(), (String)entry.getKey());
			}
		}
	}

	/**
	 * (user) Returns the list of ready to use OpenSTLinux SDK locations access via a Collection opposed to the intermediate Set implementation
	 *
	 * @return the SDK locations
	 */
	public Collection<IMCUExternalTool> getTools() {
		return locations.stream().collect(Collectors.toList());
	}

	/**
	 * (user) Returns the OpenSTLinux SDK locations known by the external tools plugin
	 *
	 * @return the SDK locations
	 */
	public Collection<SDKLocation> getLocations() {
		return Arrays.stream(MCUExternalToolsPlugin.getOpenSTLinuxSDKLocations())
				.map(SDKLocation::fromTool)
				.collect(Collectors.toList());
	}

	/**
	 * (core) ask the manager to scan available SDKs
	 *
	 * @param monitor
	 * @return always false
	 */
	public boolean lookup(IProgressMonitor monitor) {
		// A fresh set is assigned before scanning, so getTools() called during a scan sees only
		// the locations found so far. The set may be read while the scan adds to it.
		locations = ConcurrentHashMap.newKeySet();
		
		long begin = System.currentTimeMillis();
		String sdkRootPath = OpenSTLinuxCoreActivator.getDefault().getPreferenceStore().getString(IOpenSTLinuxCoreConstants.PREF_USER_DEFINED_SDK_ROOT_PATH);
		if(sdkRootPath != null && sdkRootPath.isEmpty() == false) {
			try (Stream<Path> children = Files.list(new File(sdkRootPath).toPath())) {
				// Total work equals the number of direct subdirectories, matching the worked(1)
				// calls made at step 0. On IOException no task is begun, but the scan still runs.
				monitor.beginTask("Scanning OpenSTLinux SDK installations...", (int)children
						.filter(p -> p.toFile().isDirectory())
						.count());
			}
			catch (IOException e) { /* Do nothing */ }
			lookup(new File(sdkRootPath), locations, monitor, 0);
			monitor.done();
		}
		MCULoggerPlugin.debugLog(OpenSTLinuxCoreActivator.PLUGIN_ID, OpenSTLinuxCoreActivator.getDefault().isDebugging(), null, "lookup(): "+(System.currentTimeMillis() - begin)+"ms");
		// Results are published through the locations field, not the return value.
		return false;
	}

	/**
	 * Root is step 0, so directories down to five levels below the root are visited. Cancellation
	 * is checked at every directory.
	 */
	public static void lookup(File dir, Set<SDKLocation> locations, IProgressMonitor monitor, int step) {
		if(step > 5 || dir == null || dir.isDirectory() == false || monitor.isCanceled())
			return ;
		// Looking for SDK installation reference file
		final File[] lookupRef = dir.listFiles(path -> path.isFile() && IOpenSTLinuxCoreConstants.LOOKUP_FILE_REF_PATTERN.matcher(path.getName()).matches());
		// A directory that cannot be read lists nothing and is skipped
		if(lookupRef == null)
			return ;
		// Only the first matching reference file is read. Recursion still continues into an SDK
		// directory, so nested installations are found too.
		if(lookupRef.length > 0) {
			// This directory is a SDK installation
			String extrVersion = extractVersion(lookupRef[0]);
			if(extrVersion == null) {
				MCULoggerPlugin.logErrorMessage(OpenSTLinuxCoreActivator.PLUGIN_ID, String.format("Not able to extract version from %s, ignoring SDK installation...", lookupRef[0]));
			}
			else {
				locations.add(new SDKLocation(extrVersion, dir.getAbsolutePath()));
			}
		}

		// Recursive call for each child directory
		for(File d : dir.listFiles(File::isDirectory)) {
			lookup(d, locations, monitor, step + 1);
			if(step == 0)
				monitor.worked(1);
		}
	}

	private static String extractVersion(File refFile) {
		try {
			List<String> lines = Files.readAllLines(refFile.toPath());
			for(String e : lines) {
				if(e.contains("OECORE_SDK_VERSION")) {
					// This takes the text between the first and second '='. For example,
					// OECORE_SDK_VERSION="x-openstlinux-y" gives "x-openstlinux-y" once the quotes
					// are stripped.
					String val = e.split("=")[1];

					// Removing double quotes in the extraction if needed
					if(val.startsWith("\""))
						val = val.substring(1);
					if(val.endsWith("\""))
						val = val.substring(0, val.length() -1);

					// Versions map entries take precedence
					if(hackishMap.get(val) != null) {
						return hackishMap.get(val);
					}

					// Keep only the part starting at the openstlinux- token
					String token = "openstlinux-";
					int i = val.indexOf(token);
					// Without the token, the following lines are still searched. If none match,
					// null is returned and the installation is skipped.
					if(i >= 0) {
						val = val.substring(i, val.length());
						return val;
					}
				}
			}
		} catch (IOException e) {
			MCULoggerPlugin.logException(OpenSTLinuxCoreActivator.PLUGIN_ID, e);
		}
		return null;
	}

	private void scheduleLookupJob() {
		// A root path change cancels the running scan. The recursive lookup stops once it sees the
		// monitor cancelled.
		if(lookupJob != null)
			lookupJob.cancel();
		lookupJob = new Job("OpenSTLinux Lookup") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				lookup(monitor);
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				// Lets callers find, join or cancel this job through the LOOKUP_JOB_FAMILY
				// family.
				if (IOpenSTLinuxCoreConstants.LOOKUP_JOB_FAMILY.equals(family))
					return true;
				return false;
			}
		};
		lookupJob.schedule();
	}

	private String getPreferenceKeyForSdkLocation(String sdkVersion) {
		return "sdk_location_" + sdkVersion;
	}

	/**
	 * Retrieving sdk installation location for the given SDK version
	 * @param sdkVersion the SDK version to retrieve the location.
	 * @return the absolute path of the SDK location
	 */
	public Optional<Path> getSdkInstallationLocation(final String sdkVersion) {
		IPersistentPreferenceStore ps = OpenSTLinuxCoreActivator.getDefault().getConfigurationPreferenceStore();
		String p = ps.getString(getPreferenceKeyForSdkLocation(sdkVersion));
		MCULoggerPlugin.debugLog(OpenSTLinuxCoreActivator.PLUGIN_ID, OpenSTLinuxCoreActivator.getDefault().isDebugging(), null, "getSdkInstallationLocation("+sdkVersion+"): "+p);
		// An empty string means no location is stored for this version. A stored path that no
		// longer exists also yields empty.
		if(!p.isEmpty()) {
			final Path path = Paths.get(p);
			if(Files.exists(path)) {
				return Optional.of(path);
			}
		}
		return Optional.empty();
	}

	/**
	 * Setting of the sdk installation location into preference store for the given SDK version
	 * @param sdkVersion the SDK version to set
	 * @param absoluteLocation the absolute location of the SDK installation
	 */
	public void setSdkInstallationLocation(final String sdkVersion, final Path absoluteLocation) {
		IPersistentPreferenceStore ps = OpenSTLinuxCoreActivator.getDefault().getConfigurationPreferenceStore();
		// Stored as absolute, so a relative argument is resolved against the working directory at
		// save time.
		ps.setValue(getPreferenceKeyForSdkLocation(sdkVersion), absoluteLocation.toAbsolutePath().toString());
		try {
			ps.save();
		}catch(IOException e) {
			MCULoggerPlugin.logException(OpenSTLinuxCoreActivator.PLUGIN_ID, e, "Unalbe to save installation location for "+sdkVersion);
		}
	}
}
