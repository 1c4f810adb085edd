#!/bin/bash
# Starts the Eclipse IDE with the studio plug-in on the studio sample (sample/studio is the studio folder, user.dir),
# in a workspace of its own (target/workspace). Under xvfb-run where there is no display.
# Usage: ide/start.sh [-noassemble] [extra launcher arguments]; STUDIO_VMARGS adds JVM options.
# Without a display it needs xvfb-run and matchbox-window-manager. The runtime server's stand-in runs beside it on the port of
# sample/apache-tomcat/conf/server.xml (8080).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
if [ "${1:-}" = "-noassemble" ]; then shift; else ide/assemble.sh; fi
if [ -z "${DISPLAY:-}" ]; then
	# no display: start again inside an Xvfb one, as a desktop with a window manager (it activates the workbench window)
	exec xvfb-run -a -s "-screen 0 1600x1000x24" bash ide/start.sh -noassemble -desktop "$@"
fi
if [ "${1:-}" = "-desktop" ]; then shift; matchbox-window-manager -use_titlebar no >/dev/null 2>&1 & fi
# the runtime server's stand-in (stubs/com/callavel/tools/RuntimeServer) on the port of sample/apache-tomcat/conf/server.xml, while the studio runs
# and the sample's database (ide/mariadb.sh; stopped at the end if this start started it), with its JDBC driver on the runtime's classpath
ide/mariadb.sh status || { ide/mariadb.sh && DB=started; } || echo "the sample's database did not start (ide/mariadb.sh)"
$JAVA_HOME/bin/java -cp "target/classes:target/classes/lib/*:sample/studio/dropins/studio-app2/db-driver/*" com.callavel.tools.RuntimeServer sample/apache-tomcat &
RUNTIME=$!
trap 'kill $RUNTIME; [ -z "${DB:-}" ] || $ROOT/ide/mariadb.sh stop' EXIT
cd sample/studio
# the studio's advert updater downloads from STUDIO_ADVERT_URL (on this machine), not from the product's site;
# in zh_CN as its users run it (the labels of the model files are zh_CN): -nl sets the JVM's default locale too
$JAVA_HOME/bin/java -Dstudio.advert.url=${STUDIO_ADVERT_URL:-http://127.0.0.1:8080} ${STUDIO_VMARGS:-} -jar $ROOT/target/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
	-configuration $ROOT/target/eclipse/configuration -data ${STUDIO_WORKSPACE:-$ROOT/target/workspace} -consoleLog -nosplash -nl zh_CN "$@"
