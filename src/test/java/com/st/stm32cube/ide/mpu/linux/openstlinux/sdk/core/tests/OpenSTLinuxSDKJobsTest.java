/*
 * Drives the plug-in from inside the framework. The tests build fake SDK folders in temporary
 * directories, start lookups by setting the SDK root preference and waiting on the lookup job
 * family, then check the manager singleton and the preference page. The manager, preference store
 * and bundles are shared by all tests, and each scan replaces what earlier tests found. Methods
 * without @Order get JUnit's default order and run first. Uninstalling the embedded SDK and
 * restarting the plug-in run last, because both change what the other tests expect.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.IOpenSTLinuxCoreConstants;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.OpenSTLinuxCoreActivator;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.OpenSTLinuxSDKManagerPreferences;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.OpenSTLinuxSDKManager;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.SDKLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;

/**
 * One test for each job of the plug-in, run in the plug-in's bundle (see {@link InFramework}). The IDE
 * was started with the versions map of the test resources and the embedded SDK bundle installed.
 */
@ExtendWith(InFramework.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenSTLinuxSDKJobsTest {

	/**
	 * Symbolic name of the bundle that InFramework installs from test-classes/embedded-sdk; its
	 * SDK is reported with this bundle id.
	 */
	private static final String EMBEDDED_BUNDLE = "embedded.openstlinux.sdk";

	@Test
	void sdkScan() throws IOException {
		File root = Files.createTempDirectory("sdks").toFile();
		// The quoted version is still found: the expected "openstlinux-5.15-yocto-kirkstone" shows
		// that the quotes and the leading release number are dropped.
		File kirkstone = sdk(root, "kirkstone", "\"4.0.4-openstlinux-5.15-yocto-kirkstone\"");
		File nested = sdk(kirkstone, "nested", "4.2-openstlinux-6.1-yocto-mickledore");
		// A version without "openstlinux" is not reported.
		sdk(root, "poky", "4.2-poky");
		// mkdirs makes five nested folders. The SDK at that depth is expected, while the one in
		// folder 6 below it is not.
		File fifthLevel = sdk(root, "1/2/3/4/5", "4.2-openstlinux-deep");
		sdk(fifthLevel, "6", "4.2-openstlinux-too-deep");
		// Unreadable, unless the tests run with root's right to read any folder
		File locked = new File(root, "locked");
		locked.mkdir();
		locked.setReadable(false);

		Set<SDKLocation> found = new HashSet<>();
		OpenSTLinuxSDKManager.lookup(root, found, new NullProgressMonitor(), 0);

		assertEquals(Set.of(new SDKLocation("openstlinux-5.15-yocto-kirkstone", kirkstone.getAbsolutePath()),
				new SDKLocation("openstlinux-6.1-yocto-mickledore", nested.getAbsolutePath()),
				new SDKLocation("openstlinux-deep", fifthLevel.getAbsolutePath())), found);
	}

	@Test
	void sdkScanStopsWhenCancelled() throws IOException {
		File root = Files.createTempDirectory("sdks").toFile();
		sdk(root, "kirkstone", "4.0.4-openstlinux-5.15");
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Cancelled before the call, so nothing is added even though an SDK is present.
		monitor.setCanceled(true);

		Set<SDKLocation> found = new HashSet<>();
		OpenSTLinuxSDKManager.lookup(root, found, monitor, 0);

		assertEquals(Set.of(), found);
	}

	@Test
	void sdkScanRunsWhenTheRootChanges() throws Exception {
		File root = Files.createTempDirectory("sdks").toFile();
		sdk(root, "kirkstone", "4.0.4-openstlinux-5.15");

		// No direct call: the preference change alone must start the lookup.
		scan(root);

		// getTools holds only the scanned SDKs, not the embedded one.
		assertEquals(Set.of("openstlinux-5.15"), versions(OpenSTLinuxSDKManager.getInstance().getTools()));
	}

	@Test
	void versionsMap() throws Exception {
		File root = Files.createTempDirectory("sdks").toFile();
		sdk(root, "mapped", "4.2.1-openstlinux-6.1-yocto-mickledore-mp1");
		sdk(root, "unmapped", "4.0.4-openstlinux-5.15");

		scan(root);

		// The test resources' versions map gives the mapped SDK the identifier 1.13.0, while the
		// unmapped one keeps its openstlinux version.
		assertEquals(Set.of("1.13.0", "openstlinux-5.15"), versions(OpenSTLinuxSDKManager.getInstance().getTools()));
	}

	@Test
	void sdksHandedToExternalTools() throws Exception {
		File root = Files.createTempDirectory("sdks").toFile();
		sdk(root, "kirkstone", "4.0.4-openstlinux-5.15");

		scan(root);

		// The scanned SDK has no bundle id; the embedded bundle's SDK is listed beside it with its
		// id.
		assertEquals(Set.of("openstlinux-5.15 null", "openstlinux-6.1-yocto-mickledore " + EMBEDDED_BUNDLE),
				OpenSTLinuxSDKManager.getInstance().getLocations().stream()
						.map(location -> location.version + " " + location.bundleId).collect(Collectors.toSet()));
	}

	@Test
	void sdkInstallationLocation() throws IOException {
		OpenSTLinuxSDKManager manager = OpenSTLinuxSDKManager.getInstance();
		Path folder = Files.createTempDirectory("installed");

		// Given relative to the working directory. The get below and the saved "=/" show that it
		// is stored as an absolute path.
		manager.setSdkInstallationLocation("openstlinux-5.15", Paths.get("").toAbsolutePath().relativize(folder));

		assertEquals(Optional.of(folder), manager.getSdkInstallationLocation("openstlinux-5.15").map(Path::normalize));
		// This is the preferences file of the configuration area, so the location is kept in
		// configuration scope.
		File saved = new File(Platform.getConfigurationLocation().getURL().getPath(),
				".settings/" + OpenSTLinuxCoreActivator.PLUGIN_ID + ".prefs");
		assertTrue(Files.readString(saved.toPath()).contains("sdk_location_openstlinux-5.15=/"));
		// Existence is checked on read: a deleted folder yields empty, as does a version that was
		// never set.
		Files.delete(folder);
		assertEquals(Optional.empty(), manager.getSdkInstallationLocation("openstlinux-5.15"));
		assertEquals(Optional.empty(), manager.getSdkInstallationLocation("openstlinux-never-set"));
	}

	@Test
	void preferencePage() throws Exception {
		File root = Files.createTempDirectory("sdks").toFile();
		sdk(root, "kirkstone", "4.0.4-openstlinux-5.15");
		OpenSTLinuxSDKManagerPreferences page = openPage();
		// The first Text of the page is taken to be the root path field.
		Text rootText = children(page.getShell(), Text.class).findFirst().orElseThrow();

		// A folder that does not exist shows an error, and an empty root clears it.
		rootText.setText(new File(root, "missing").getPath());
		assertNotNull(page.getErrorMessage());
		rootText.setText("");
		assertNull(page.getErrorMessage());
		rootText.setText(root.getPath());
		page.performOk();

		assertEquals(root.getPath(), OpenSTLinuxCoreActivator.getDefault().getPreferenceStore()
				.getString(IOpenSTLinuxCoreConstants.PREF_USER_DEFINED_SDK_ROOT_PATH));
		Table table = children(page.getShell(), Table.class).findFirst().orElseThrow();
		String kirkstone = new File(root, "kirkstone").getPath();
		// Rows arrive asynchronously, so waitFor runs UI events meanwhile. Column 1 holds the
		// path, and the embedded SDK shows its label there.
		waitFor(() -> Stream.of(table.getItems()).anyMatch(item -> item.getText(1).equals(kirkstone)));
		assertEquals(Set.of(kirkstone, "STM32CubeIDE Embedded"),
				Stream.of(table.getItems()).map(item -> item.getText(1)).collect(Collectors.toSet()));
		// Each row's button carries its SDKLocation, and only rows of bundle-embedded SDKs have it
		// enabled.
		children(table, Button.class).forEach(button ->
				assertEquals(((SDKLocation) button.getData()).bundleId != null, button.getEnabled()));

		// The page is closed before its lookup ends
		List<IStatus> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> errors.add(status);
		CountDownLatch lookupDone = new CountDownLatch(1);
		Platform.addLogListener(log);
		// While suspended, the lookup started by performOk cannot run before the listener is added
		// and the shell is disposed. find(...)[0] needs that job to be queued.
		Job.getJobManager().suspend();
		try {
			rootText.setText(kirkstone);
			page.performOk();
			Job.getJobManager().find(IOpenSTLinuxCoreConstants.LOOKUP_JOB_FAMILY)[0].addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					lookupDone.countDown();
				}
			});
			page.getShell().dispose();
		} finally {
			// Resumed in finally so that a failure leaves no jobs suspended for later tests.
			Job.getJobManager().resume();
		}
		lookupDone.await();
		// Runs the UI runnables left by the finished lookup, so any that touch the disposed page
		// log their error before the check.
		while (Display.getDefault().readAndDispatch()) {
		}
		Platform.removeLogListener(log);
		assertEquals(List.of(), errors);
	}

	@Test
	@Order(Integer.MAX_VALUE - 1)
	void uninstallEmbeddedSdk() throws Exception {
		Shell shell = openPage().getShell();
		// As preferencePage checks, the only enabled row button belongs to the embedded SDK.
		Button uninstall = children(shell, Button.class).filter(button -> button.getData() instanceof SDKLocation
				&& button.getEnabled()).findFirst().orElseThrow();

		uninstall.notifyListeners(SWT.Selection, new Event());

		// Uninstalling ends asynchronously, so the test waits until the bundle is gone.
		waitFor(() -> Platform.getBundle(EMBEDDED_BUNDLE) == null);
		assertTrue(OpenSTLinuxSDKManager.getInstance().getLocations().stream().allMatch(location -> location.bundleId == null));
		shell.dispose();
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void pluginLifeCycle() throws Exception {
		OpenSTLinuxCoreActivator plugin = OpenSTLinuxCoreActivator.getDefault();
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
		// The configuration store is created once and then kept.
		assertSame(plugin.getConfigurationPreferenceStore(), plugin.getConfigurationPreferenceStore());

		plugin.getBundle().stop();
		assertNull(OpenSTLinuxCoreActivator.getDefault());
		plugin.getBundle().start();
		assertNotNull(OpenSTLinuxCoreActivator.getDefault());
	}

	/**
	 * A folder holding an environment-setup script is what the tests treat as an SDK. The version
	 * is written to its OECORE_SDK_VERSION line, quotes included, and mkdirs allows nested names
	 * such as "1/2/3/4/5".
	 */
	private static File sdk(File parent, String name, String version) throws IOException {
		File dir = new File(parent, name);
		dir.mkdirs();
		Files.writeString(new File(dir, "environment-setup-cortexa7t2hf-neon-vfpv4-ostl-linux-gnueabi").toPath(),
				"export SDKTARGETSYSROOT=/opt/sysroot\nexport OECORE_SDK_VERSION=" + version + "\n");
		return dir;
	}

	/**
	 * join waits only for jobs already scheduled, so this relies on the preference change
	 * scheduling the lookup during setValue. Each caller passes a new temporary root, so the value
	 * always changes.
	 */
	private static void scan(File root) throws InterruptedException {
		OpenSTLinuxCoreActivator.getDefault().getPreferenceStore()
				.setValue(IOpenSTLinuxCoreConstants.PREF_USER_DEFINED_SDK_ROOT_PATH, root.getPath());
		Job.getJobManager().join(IOpenSTLinuxCoreConstants.LOOKUP_JOB_FAMILY, null);
	}

	private static Set<String> versions(Collection<IMCUExternalTool> tools) {
		return tools.stream().map(IMCUExternalTool::getIdentifier).collect(Collectors.toSet());
	}

	/**
	 * Creates the page in a shell, as the preference dialog does.
	 */
	private static OpenSTLinuxSDKManagerPreferences openPage() {
		Shell shell = new Shell(Display.getDefault());
		OpenSTLinuxSDKManagerPreferences page = new OpenSTLinuxSDKManagerPreferences();
		page.createControl(shell);
		shell.open();
		return page;
	}

	/**
	 * Walks the widget tree depth first into every nested Composite, a Table included, so buttons
	 * placed in the table are found.
	 */
	private static <T> Stream<T> children(Composite parent, Class<T> type) {
		return Stream.of(parent.getChildren()).flatMap(child -> Stream.concat(Stream.of(child).filter(type::isInstance).map(type::cast),
				child instanceof Composite composite ? children(composite, type) : Stream.empty()));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 10 s, running pending UI events and sleeping 10 ms when none are queued.
		// The final assert fails the test on timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!Display.getDefault().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
