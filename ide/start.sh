#!/bin/bash
# Starts the Eclipse IDE with the studio plug-in on the studio sample (sample/studio is the studio folder, user.dir),
# in a workspace of its own (target/workspace). Under xvfb-run where there is no display.
# Usage: ide/start.sh [-noassemble] [extra launcher arguments]; STUDIO_VMARGS adds JVM options.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
if [ "${1:-}" = "-noassemble" ]; then shift; else ide/assemble.sh; fi
X=(); [ -z "${DISPLAY:-}" ] && X=(xvfb-run -a -s "-screen 0 1600x1000x24")
cd sample/studio
exec "${X[@]}" $JAVA_HOME/bin/java ${STUDIO_VMARGS:-} -jar $ROOT/target/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
	-configuration $ROOT/target/eclipse/configuration -data ${STUDIO_WORKSPACE:-$ROOT/target/workspace} -consoleLog -nosplash "$@"
