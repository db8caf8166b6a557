#!/usr/bin/env bash
# Builds the plug-in and starts the stand-in host client with it: ./run.sh [command [args...]]
# The client keeps its data, preferences and toolbox store in $TOOLBOX_CLIENT_HOME
# (default ~/.toolbox-client); on the first start its data folder gets the sample data of stubs/data.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
home=${TOOLBOX_CLIENT_HOME:-$HOME/.toolbox-client}
rt=plugin/target/runtime
cmd=(java -Dstandin.sample=stubs/data -cp "$rt/org.eclipse.osgi.jar:$rt/com.ibm.rcp.toolbox.admin.jar"
	standin.Launcher "$home" "$rt" plugin/target/com.ibm.notes.toolbox.admin-1.0.0.jar -- "$@")
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "${cmd[@]}"
fi
exec "${cmd[@]}"
