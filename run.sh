#!/bin/sh
# Starts a stand-in game with the mod, through the Mixin launcher; build first with `mvn -B -ntp verify`.
# Usage: ./run.sh forge|forge-client|neoforge|fabric [JVM flags such as -Ddtt.benchmark=true]
set -e
cd "$(dirname "$0")"
variant=$1
[ $# -gt 0 ] && shift
case "$variant" in
    forge) module=forge config=dtt.mixins.json main=stubs.forge.ServerGame side=SERVER ;;
    forge-client) module=forge config=dtt.mixins.json main=stubs.forge.ClientGame side=CLIENT ;;
    neoforge) module=neoforge config=dtt-neoforge.mixins.json main=stubs.neoforge.Game side=SERVER ;;
    fabric) module=fabric config=dtt-fabric.mixins.json main=stubs.fabric.Game side=SERVER ;;
    *) echo "usage: $0 forge|forge-client|neoforge|fabric [JVM flags]" >&2; exit 2 ;;
esac
exec java "$@" -Dlauncher.side=$side -javaagent:stubs/launcher/target/launcher-1.0.1.jar=$config \
    -cp "$module/target/dtt-$module-1.0.1.jar:$(cat $module/target/classpath.txt)" $main
