#!/usr/bin/env bash
# Starts Motion Studio from its install folder (the folder this script sits in): writes
# configuration/config.ini for every bundle in plugins/ and starts Equinox through its launcher.
# Arguments starting with -D are passed to the Java VM, all others to the launcher, e.g.
#   ./motionstudio.sh -Dcom.zalrito.sdk.settings=$HOME/sdk.properties
set -eu
install=$(cd "$(dirname "$0")" && pwd)
conf=$install/configuration
mkdir -p "$conf"
vmargs=() ; args=()
for a in "$@"; do
	case $a in -D*) vmargs+=("$a") ;; *) args+=("$a") ;; esac
done

bundles=() framework="" launcher=""
for jar in "$install"/plugins/*.jar; do
	name=$(basename "$jar")
	mf=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g')
	bsn=$(printf '%s\n' "$mf" | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' | tr -d ' ')
	[ -n "$bsn" ] || continue
	case $bsn in
		org.eclipse.osgi) framework=$name; continue ;;
		org.eclipse.equinox.launcher) launcher=$name; continue ;;
	esac
	if printf '%s\n' "$mf" | grep -q '^Fragment-Host:'; then
		bundles+=("reference:file:$name")
		continue
	fi
	case $bsn in
		org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle|slf4j.simple)
			bundles+=("reference:file:$name@2:start") ;;
		org.eclipse.core.runtime|org.eclipse.equinox.http.registry)
			bundles+=("reference:file:$name@4:start") ;;
		*) bundles+=("reference:file:$name") ;;
	esac
done

{
	echo "osgi.framework=file:plugins/$framework"
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.checkConfiguration=true"
	echo "eclipse.application=com.zalrito.motionstudio.application"
	echo "eclipse.product=com.zalrito.motionstudio.product"
	echo "eclipse.ignoreApp=false"
	echo "eclipse.p2.data.area=@config.dir/../p2"
	echo "eclipse.p2.profile=MotionStudio"
	echo "org.eclipse.equinox.http.jetty.autostart=false"
} > "$conf/config.ini"

jni=/usr/lib/$(uname -m)-linux-gnu/jni
cd "$install"
exec java -Dosgi.install.area="file:$install/" -Djava.library.path="$jni" ${vmargs[@]+"${vmargs[@]}"} \
	-jar "plugins/$launcher" -configuration "file:$conf/" -data @noDefault \
	-application com.zalrito.motionstudio.application -product com.zalrito.motionstudio.product \
	-consoleLog -clean ${args[@]+"${args[@]}"}
