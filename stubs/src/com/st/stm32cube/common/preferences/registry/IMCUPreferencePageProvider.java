package com.st.stm32cube.common.preferences.registry;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Stand-in for the host IDE's preference registry: what a preference page tells the registry.
 */
public interface IMCUPreferencePageProvider {

	String getPrimaryCategoryHyperLinkLabelSuffix();

	String getPreferencePageId();

	void initDefaults(IPreferenceStore preferenceStore);
}
