#!/usr/bin/env bash
# Starts the Eclipse IDE on Equinox with every bundle that `mvn -B verify` gathered in target/bundles:
# the platform, the plug-in and the stand-in bundle of stubs/, which starts with the IDE.
# Further arguments, such as -openSTLinuxVersionsMap FILE, are passed on to the IDE.
set -eu
target="$(cd "$(dirname "$0")" && pwd)/target"
bundles=
for b in "$target"/bundles/*; do
	case "${b##*/}" in
		org.eclipse.osgi.jar) continue ;;
		org.eclipse.equinox.common.jar | org.apache.felix.scr.jar) b="$b@2:start" ;;
		org.eclipse.core.runtime.jar | com.st.stm32cube.ide.mcu.externaltools.jar) b="$b@start" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$b"
done
exec java -Dosgi.bundles="$bundles" -Dosgi.bundles.defaultStartLevel=4 -Declipse.application=org.eclipse.ui.ide.workbench \
	-Dosgi.framework="file:$target/bundles/org.eclipse.osgi.jar" -jar "$target/launcher.jar" -install "$target" \
	-configuration "$target/configuration" -data "$target/workspace" -consoleLog "$@"
