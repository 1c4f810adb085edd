#!/bin/bash
# Assembles the Eclipse IDE (the plug-in's host) from Maven Central bundles into target/eclipse, with the studio plug-in in it.
# Usage: ide/assemble.sh [-nopackage] [extra plug-in jars to install]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
ECL=target/eclipse; M2=target/ide-jars
if [ "${1:-}" = "-nopackage" ]; then shift; else mvn -q -B package -DskipTests; fi
rm -rf $ECL $M2 target/batik target/lucene && mkdir -p $ECL/plugins $ECL/configuration
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=$M2
# OSGi bundles go to plugins/<Bundle-SymbolicName>_<version>.jar; batik-css and its helpers have no manifest: wrap them into one bundle
mkdir -p target/batik/classes
for j in $M2/*.jar; do
	mf=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | awk '/^ /{l=l substr($0,2);next}{if(l)print l;l=$0}END{print l}' || true)
	bsn=$(sed -n 's/^Bundle-SymbolicName: *//p' <<<"$mf" | cut -d';' -f1 | tr -d ' ')
	ver=$(sed -n 's/^Bundle-Version: *//p' <<<"$mf" | tr -d ' ')
	case "$(basename $j)" in
		batik-*|xmlgraphics-commons-*|xml-apis-ext-*) (cd target/batik/classes && unzip -qo "../../../$j" -x 'META-INF/*' || true);;
		lucene-*) mkdir -p target/lucene && (cd target/lucene && unzip -qo "../../$j" -x 'META-INF/MANIFEST.MF' || true);;
		*) if [ -n "$bsn" ]; then cp "$j" "$ECL/plugins/${bsn}_${ver:-0.0.0}.jar"; fi;;
	esac
done
PKGS=$(cd target/batik/classes && find . -name '*.class' -printf '%h\n' | sed 's#^\./##; s#/#.#g' | sort -u | \
	awk '{v=($0 ~ /^org\.w3c\.css\.sac/)?"1.3.0":"1.19.0"; printf "%s%s;version=\"%s\"", (NR>1?",\n ":""), $0, v}')
printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nDynamicImport-Package: *\nExport-Package: %s\n' "$PKGS" > target/batik/MANIFEST.MF
$JAVA_HOME/bin/jar --create --file $ECL/plugins/org.apache.batik.css_1.19.0.jar --manifest target/batik/MANIFEST.MF -C target/batik/classes .
# Lucene (the help's search index, needed by org.eclipse.help.base) has no manifest either: one bundle, its services files kept
PKGS=$(cd target/lucene && find org -name '*.class' -printf '%h\n' | sed 's#/#.#g' | sort -u | awk '{printf "%s%s;version=\"10.3.2\"", (NR>1?",\n ":""), $0}')
printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.lucene\nBundle-Version: 10.3.2\nExport-Package: %s\n' "$PKGS" > target/lucene/MANIFEST.MF
$JAVA_HOME/bin/jar --create --file $ECL/plugins/org.apache.lucene_10.3.2.jar --manifest target/lucene/MANIFEST.MF -C target/lucene org -C target/lucene META-INF/services
# the studio plug-in itself (its libraries sit inside it) and any extra plug-ins
rm -f $ECL/plugins/com.callavel.studio_*.jar
cp target/com.callavel.studio-1.0.0.jar $ECL/plugins/com.callavel.studio_1.0.0.jar
for x in "$@"; do cp "$x" $ECL/plugins/; done
declare -A START=( [org.eclipse.equinox.common]='@2:start' [org.apache.felix.scr]='@2:start' [org.eclipse.equinox.event]='@2:start'
	[org.apache.aries.spifly.dynamic.bundle]='@2:start' [org.eclipse.core.runtime]='@start' )
LIST=""
for j in $ECL/plugins/*.jar; do
	b=$(basename $j .jar); bsn=${b%_*}
	case $bsn in org.eclipse.osgi|org.eclipse.equinox.launcher) continue;; esac
	LIST+="${LIST:+,}reference:file:$(basename $j)${START[$bsn]:-}"
done
cat > $ECL/configuration/config.ini <<INI
osgi.bundles=$LIST
osgi.bundles.defaultStartLevel=4
osgi.framework=file:plugins/$(basename $ECL/plugins/org.eclipse.osgi_*.jar)
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
INI
# stand-ins that the studio starts from the sample (see stubs/): the runtime's UI compiler (tools/compile-ui/bin, on the
# classpath that tools/compile/compileUI.bat gives), and the studio's Node.js with the Ripple emulator from npm
mkdir -p sample/tools/compile-ui/bin/com/callavel/tools && cp target/classes/com/callavel/tools/CompileUI.class sample/tools/compile-ui/bin/com/callavel/tools/
# the runtime's UI component classes that the studio loads by name from the UI folder (XuiDynJavaManager: designerCommon,
# templates/common), like the UI compiler's
for c in components/designerCommon/classes/com/callavel/designer/service/XuiService components/designerCommon/classes/com/callavel/studio/ui/editors/xui/PropertyDialogPage \
		components/designerCommon/classes/com/callavel/studio/ui/editors/stylepage/CSSEditStyleDialog templates/common/classes/com/callavel/designer/template/TemplateService; do
	f=target/classes/com/${c#*/com/}; mkdir -p sample/model/UI2/system/$(dirname $c) && cp $f.class $(ls $f\$*.class 2>/dev/null) sample/model/UI2/system/$(dirname $c)/
done
# and the runtime's window inheritance engine, which XuiDataModel loads from the jars of the studio app's window-extend-engine/lib
mkdir -p sample/studio/dropins/studio-app2/window-extend-engine/lib && (cd target/classes && $JAVA_HOME/bin/jar cf ../../sample/studio/dropins/studio-app2/window-extend-engine/lib/window-extend-engine.jar com/callavel/ui/WindowExtendsEngine.class)
# the studio's pinyin dictionary (PinyinUtil: a character, a tab, its pinyin) from pinyin4j's, first reading without tone
unzip -p target/pinyin4j/pinyin4j-2.5.1.jar pinyindb/unicode_to_hanyu_pinyin.txt | LC_ALL=C awk -F'[ (,)]+' '$2 !~ /^none/ {
	c = 0; for (i = 1; i <= 4; i++) c = c * 16 + index("0123456789ABCDEF", substr($1, i, 1)) - 1
	p = $2; gsub(/[0-9^]/, "", p); sub(/u:/, "v", p)
	printf "%c%c%c\t%s\n", 224 + int(c / 4096), 128 + int(c / 64) % 64, 128 + c % 64, p }' > sample/studio/dropins/studio-app2/config/pinyin.txt
NODEJS=sample/studio/dropins/studio-app2/nodejs
mkdir -p $NODEJS && cp stubs/nodejs/xnode.exe $NODEJS/
[ -d $NODEJS/node_modules/ripple-emulator ] || npm install -q --no-save --no-package-lock --no-audit --no-fund --prefix $NODEJS ripple-emulator@0.9.36
echo "assembled: $(ls $ECL/plugins | wc -l) bundles in $ECL/plugins"
