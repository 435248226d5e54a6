/*
 * Shared keys and names: the preference key holding the user's SDK root path, a pattern for names
 * starting environment-setup-, and two job family names.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import java.util.regex.Pattern;

public interface IOpenSTLinuxCoreConstants {
	public static final String PREF_USER_DEFINED_SDK_ROOT_PATH = "user_defined_sdk_root_path";
	public static final Pattern LOOKUP_FILE_REF_PATTERN = Pattern.compile("environment-setup-.*");

	public static final String LOOKUP_JOB_FAMILY = "lookup_job_family";
	public static final String OPENSTLINUX_JOBS_FAMILY = "openstlinux_jobs";
}
