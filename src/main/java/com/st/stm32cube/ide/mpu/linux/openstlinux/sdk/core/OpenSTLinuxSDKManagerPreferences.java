/*
 * Lets the user set an SDK root folder and lists known SDKs in a table of version, location and an
 * uninstall action. isValid rechecks the path on every edit, accepting an empty path or an
 * existing directory. performOk saves the path to the plug-in preference store and reloads the
 * table after each lookup-family job it finds finishes, or at once when none is active. Uninstall
 * runs a p2 job for a row's bundle id and reloads the table a second after it ends. On GTK below
 * 3.20, a double-click on the action column replaces the per-row buttons.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.OpenSTLinuxSDKManager;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.SDKLocation;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Registers with the workbench as a preference page and with the MCU preference registry through
 * the ID, link suffix and defaults hook at the end.
 */
public class OpenSTLinuxSDKManagerPreferences extends PreferencePage
		implements IWorkbenchPreferencePage, IMCUPreferencePageProvider {

	/** The ID of this preference page. */
	public static final String ID = "com.st.openstlinux.sdk.openstlinux.core.manager";
	/**
	 * Holds the root path under edit; isValid checks its text on each call and performOk saves
	 * that text as typed.
	 */
	private Text sdkRootText;
	/**
	 * Lists SDKLocation elements; its input is replaced whole after an uninstall and after lookup
	 * jobs finish, never edited row by row.
	 */
	private TableViewer viewer;
	/**
	 * Made in createContents from the page font's first FontData, used only for rows with a
	 * bundleId, and released in dispose.
	 */
	private Font italicFont;

	/**
	 * Creates a new preference page.
	 */
	public OpenSTLinuxSDKManagerPreferences() {
		super();
		setDescription(UiMessages.SdkPrefPage_Description);
	}

	/**
	 * Creates a new preference page.
	 *
	 * @param title The title of the preference page.
	 */
	public OpenSTLinuxSDKManagerPreferences(String title) {
		super(title);
		setDescription(UiMessages.SdkPrefPage_Description);
	}

	/**
	 * Creates a new preference page.
	 *
	 * @param title The title of the preference page.
	 * @param image
	 *            The image descriptor of the title of the preference page, or
	 *            <code>null</code>.
	 */
	public OpenSTLinuxSDKManagerPreferences(String title, ImageDescriptor image) {
		super(title, image);
		setDescription(UiMessages.SdkPrefPage_Description);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench aWorkbench) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.
	 * swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite aParent) {
		GridLayout layout;
		GridData data;
		Composite mainComp = new Composite(aParent, SWT.NONE);
		layout = new GridLayout();
		mainComp.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainComp.setLayoutData(data);

		Group sdkRootGroup = new Group(mainComp, SWT.NONE);
		sdkRootGroup.setText(UiMessages.SdkPrefPage_RootGroupTxt);
		// Three columns hold the label, the path field that takes the spare width and the Browse
		// button; the description label spans all three.
		sdkRootGroup.setLayout(new GridLayout(3, false));
		sdkRootGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label sdkRootDescriptionLabel = new Label(sdkRootGroup, SWT.WRAP);
		sdkRootDescriptionLabel.setText(UiMessages.SdkPrefPage_RootDescriptionTxt);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		gd.widthHint = 400;
		sdkRootDescriptionLabel.setLayoutData(gd);
		
		Label sdkRootLabel = new Label(sdkRootGroup, SWT.NONE);
		sdkRootLabel.setText(UiMessages.SdkPrefPage_RootSDKPathTxt);
		
		sdkRootText = new Text(sdkRootGroup, SWT.BORDER);
		sdkRootText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The field starts from the saved preference; with no value saved the store yields an
		// empty string, which isValid accepts.
		sdkRootText.setText(OpenSTLinuxCoreActivator.getDefault().getPreferenceStore()
				.getString(IOpenSTLinuxCoreConstants.PREF_USER_DEFINED_SDK_ROOT_PATH));
		sdkRootText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Every edit re-runs validation, so the error message and the Apply and OK buttons
				// follow the typed path.
				OpenSTLinuxSDKManagerPreferences.this.updateApplyButton();
				if (getContainer() != null)
					getContainer().updateButtons();
			}
		});
		
		Button sdkRootButton = new Button(sdkRootGroup, SWT.PUSH);
		sdkRootButton.setText(UiMessages.SdkPrefPage_BrowseButtonTxt);

		sdkRootButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setFilterPath(sdkRootText.getText());
                dialog.setText("Root SDKs location...");
                dialog.setMessage("Select the location where to lookup for OpenSTLinux SDKs.");
                String path = dialog.open();

                // open returns null on cancel, leaving the field as it was; setting the text fires
                // the modify listener and so revalidates.
                if(path != null)
                	sdkRootText.setText(path);
            }

        });

		// SDK List table
		Label viewerLabel = new Label(mainComp, SWT.NONE);
		viewerLabel.setText("Available OpenSTLinux SDK:");
		gd = new GridData();
		gd.verticalIndent = 15;
		viewerLabel.setLayoutData(gd);
		
		this.viewer = new TableViewer(mainComp);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.heightHint = table.getItemHeight()*4;
		table.setLayoutData(gd);

		// Only the name and height of the first FontData carry over; the style is forced to
		// italic.
		FontData fontData = getFont().getFontData()[0];
		italicFont = new Font(getShell().getDisplay(),
				new FontData(fontData.getName(), fontData.getHeight(), SWT.ITALIC));
				
		TableViewerColumn versionColumn = new TableViewerColumn(viewer, SWT.NONE);
		versionColumn.getColumn().setWidth(150);
		versionColumn.getColumn().setText("Version");
		versionColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((SDKLocation) element).version;
			}
		});
				
		TableViewerColumn pathColumn = new TableViewerColumn(viewer, SWT.NONE);
		pathColumn.getColumn().setWidth(300);
		pathColumn.getColumn().setText("Location");
		pathColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// A null bundleId shows the location path; any bundleId, even an empty one, shows
				// the fixed embedded label.
				return ((SDKLocation) element).bundleId==null ? 
						((SDKLocation) element).getLocation(): "STM32CubeIDE Embedded";
			}

			@Override
			public Color getForeground(Object element) {
				// Rows with a bundleId are greyed here and set in italic below; other rows keep
				// the default colour and font.
				return ((SDKLocation) element).bundleId!=null ? getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW) : super.getForeground(element);
			}
			
			@Override
			public Font getFont(Object element) {
				return ((SDKLocation) element).bundleId!=null ? italicFont : super.getFont(element);
			}
		});
		
		/*
		 * On GTK versions older than 3.20, no button is embedded in the
		 * last column of the table: the cell shows an 'Uninstall' text
		 * instead, and a double-click on that column triggers the
		 * uninstall method.
		 */
		String strGtkVersion = System.getProperty("org.eclipse.swt.internal.gtk.version");
		boolean workaroundGtk = false;
		if(strGtkVersion != null && !strGtkVersion.isEmpty()) {
			// A version such as 3.18.4 splits into 3 and 18, and 18 below 20 turns the workaround
			// on; 3.22 or 4.0 leaves it off, as does an absent property.
			String [] gtkVersion = strGtkVersion.split("\\.");
			if(Integer.parseInt(gtkVersion[0])<3 || 
					(Integer.parseInt(gtkVersion[0])==3 && Integer.parseInt(gtkVersion[1])<20)) {
				workaroundGtk = true;
				// Tool tips are enabled only here, since the double-click hint is the only tool
				// tip the table supplies.
				ColumnViewerToolTipSupport.enableFor(viewer);
			}
		}
		boolean fWorkaroundGtk = workaroundGtk;
		
		TableViewerColumn actionColumn = new TableViewerColumn(viewer, SWT.NONE);
		actionColumn.getColumn().setWidth(80);
		actionColumn.getColumn().setText("Action");
		actionColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getToolTipText(Object element) {
				if(fWorkaroundGtk)
					return "Double-click to uninstall";
				return super.getToolTipText(element);
			}
			
			@Override
			public void update(ViewerCell aCell) {
				TableItem item = (TableItem) aCell.getItem();
				Composite innerCellControl = (Composite) aCell.getViewerRow().getControl();
				Control editorControl = null;
				// In workaround mode editorControl is set to the table, so the non-null value
				// skips the button branch and the cell shows only text.
				if(fWorkaroundGtk) {
					editorControl = aCell.getControl();
					// Rows without a bundleId are drawn in the shadow colour, matching the
					// double-click handler, which ignores them.
					if(((SDKLocation) aCell.getElement()).bundleId==null)
						aCell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
					aCell.setText("Uninstall");
				}
				
				if (editorControl == null) {
					// A refreshed row drops the button and editor of its previous update.
					if (item.getData("uninstallEditor") instanceof TableEditor previous) {
						previous.getEditor().dispose();
						previous.dispose();
					}
					Button button = new Button(innerCellControl, SWT.PUSH);
					button.setText("Uninstall");
					button.setToolTipText("Uninstall " + ((SDKLocation) aCell.getElement()).bundleId);
					// Enabled only for a non-null, non-empty bundleId, so path-only rows show a
					// disabled button.
					button.setEnabled(((SDKLocation) aCell.getElement()).bundleId!=null && !((SDKLocation) aCell.getElement()).bundleId.isEmpty());
					// The element rides on the button, so the click handler reads the bundleId
					// from the event source alone.
					button.setData(aCell.getElement());
					button.addSelectionListener(new SelectionAdapter() {
						
						@Override
						public void widgetSelected(SelectionEvent e) {
							uninstall(((SDKLocation) ((Button) e.getSource()).getData()).bundleId);
						}

					});
					editorControl = button;
					// A row removed by a refresh takes its button with it.
					item.addDisposeListener(event -> button.dispose());
					
					TableEditor editor = new TableEditor(item.getParent());
					editor.grabHorizontal = true;
					editor.grabVertical = true;
					// The editor lays the button over this row's action cell and stretches it to
					// fill the cell both ways.
					editor.setEditor(editorControl, item, aCell.getColumnIndex());
					editor.layout();
					// Keeping the editor on the item lets the next update of this row dispose it
					// before a new button is made.
					item.setData("uninstallEditor", editor);
				}
			}
		});
		
		// Only in workaround mode does the table react to double-clicks; otherwise the embedded
		// buttons start uninstalls.
		if (workaroundGtk) {
			table.addMouseListener(new MouseListener() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.
				 * eclipse.swt.events.MouseEvent)
				 */
				@Override
				public void mouseDoubleClick(MouseEvent event) {
					Point pt = new Point(event.x, event.y);
					TableItem item = table.getItem(pt);
					if (item == null)
						return;
					// Each column's bounds are tested to find the cell under the pointer; only the
					// action cell of a row with a bundleId starts an uninstall.
					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							// The item's index in the table serves as the element index, which
							// holds because no sorter or filter is set on the viewer.
							int index = table.indexOf(item);
							if (table.getColumn(i)==actionColumn.getColumn() && 
									((SDKLocation) viewer.getElementAt(index)).bundleId!=null) {
								uninstall(((SDKLocation) viewer.getElementAt(index)).bundleId);
							}
						}
					}
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.
				 * swt.events.MouseEvent)
				 */
				@Override
				public void mouseDown(MouseEvent e) {
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.
				 * swt.events.MouseEvent)
				 */
				@Override
				public void mouseUp(MouseEvent e) {
				}
			});
		}
		
		// The table is first filled from the locations the manager holds when the page is built.
		viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());
		
		return mainComp;
	}

	/**
	 * Runs the p2 uninstall for the given bundle id in a background job and reloads the table
	 * afterwards; both callers pass only a non-null id.
	 */
	protected void uninstall(String bundleId) {
		Job uninstallJob = new Job("Uninstalling OpenSTLinux SDK") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// No installed IU for the id means nothing is removed, yet the job still ends with
				// OK status.
				Set<IInstallableUnit> iu = P2Utils.getInstalledIU(bundleId, null, monitor);
				if(!iu.isEmpty()) {
					// Only the first IU of the set is passed on, and the set P2Utils derives from
					// it is what gets uninstalled.
					iu = P2Utils.getFeatureFromIU(iu.iterator().next(), monitor);
					if(!iu.isEmpty()) {
						try {
							P2Utils.uninstall(iu, true, true, monitor);
						} catch (ProvisionException e) {
							MCULoggerPlugin.logException(OpenSTLinuxCoreActivator.PLUGIN_ID, e);
							// A provisioning failure is logged and ends the job as cancelled
							// rather than as an error; the reload below still runs.
							return Status.CANCEL_STATUS;
						}
					}
				}
				return Status.OK_STATUS;
			}
		};
		uninstallJob.setUser(true);
		uninstallJob.addJobChangeListener(new JobChangeAdapter() {
			
			@Override
			public void done(IJobChangeEvent event) {
				// Refresh the SDK list one second after the job is done
				Timer t = new Timer(true);
				t.schedule(new TimerTask() {
				
					@Override
					public void run() {
						// The timer thread is not the UI thread, so the viewer update is posted to
						// the display. The page may have been closed by then.
						PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
							if (!viewer.getTable().isDisposed())
								viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());
						});
					}
				}, 1000);
			}
		});
		uninstallJob.schedule();
}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#dispose()
	 */
	@Override
	public void dispose() {
		// The font exists only after createContents, so it is null here if the page was never
		// shown.
		if(italicFont!=null && !italicFont.isDisposed())
			italicFont.dispose();
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.preference.PreferencePage#isValid()
	 */
	@Override
	public boolean isValid() {

		// Clearing first makes an error from an earlier bad path disappear once the path is empty
		// or valid.
		setErrorMessage(null);

		String sdkRootPath = this.sdkRootText.getText();
		// An empty path skips the check; any other must name an existing directory, so a regular
		// file or a missing path fails.
		if (!sdkRootPath.isEmpty()) {
			File sdkRootFile = new File(sdkRootPath);
			if (!sdkRootFile.isDirectory()) {
				setErrorMessage(String.format("The path %s does not point to a valid directory...", sdkRootFile));
				return false;
			}
		}

		return super.isValid();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {

		// Save configuration
		OpenSTLinuxCoreActivator.getDefault().getPreferenceStore()
				.setValue(IOpenSTLinuxCoreConstants.PREF_USER_DEFINED_SDK_ROOT_PATH, sdkRootText.getText());

		// Reload the SDK list after each lookup job completes
		Job[] jobs = Job.getJobManager().find(IOpenSTLinuxCoreConstants.LOOKUP_JOB_FAMILY);
		// The display is fetched here on the UI thread because the listeners below run on job
		// threads and need it to post the reload.
		Display display = viewer.getTable().getDisplay();
		// Only jobs of the family that find returns now get a listener; a lookup scheduled later
		// is not watched.
		for (Job j : jobs) {
			j.addJobChangeListener(new IJobChangeListener() {

				@Override
				public void sleeping(IJobChangeEvent event) {
				}

				@Override
				public void scheduled(IJobChangeEvent event) {
				}

				@Override
				public void running(IJobChangeEvent event) {
				}

				@Override
				public void done(IJobChangeEvent event) {

					// done() runs on the job's thread, so the table update is posted to the UI
					// thread. The page may have been closed by then.
					display.asyncExec(new Runnable() {

						@Override
						public void run() {
							if (!viewer.getTable().isDisposed())
								viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());
						}
					});
				}

				@Override
				public void awake(IJobChangeEvent event) {
				}

				@Override
				public void aboutToRun(IJobChangeEvent event) {
				}
			});
		}
		// A lookup that ended before its listener was added has already published its locations.
		if (Arrays.stream(jobs).allMatch(j -> j.getState() == Job.NONE))
			viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());

		return super.performOk();
	}

	@Override
	public String getPrimaryCategoryHyperLinkLabelSuffix() {
		return "OpenSTLinux SDK Manager";
	}

	@Override
	public String getPreferencePageId() {
		return ID;
	}

	/**
	 * No defaults are set, so the root path key falls back to the store's empty default.
	 */
	@Override
	public void initDefaults(IPreferenceStore preferenceStore) {
}

}
