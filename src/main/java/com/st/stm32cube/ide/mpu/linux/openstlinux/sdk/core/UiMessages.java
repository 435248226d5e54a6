/*
 * Holds the preference page's display strings; the static block has NLS load each public static
 * String field from the bundle named by this class's canonical name.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import org.eclipse.osgi.util.NLS;

public class UiMessages extends NLS {
	static {
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}
	private UiMessages() {}

	public static String SdkPrefPage_RootGroupTxt;
	public static String SdkPrefPage_Description;
	public static String SdkPrefPage_RootSDKPathTxt;
	public static String SdkPrefPage_BrowseButtonTxt;
	public static String SdkPrefPage_RootDescriptionTxt;
}
