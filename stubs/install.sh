#!/usr/bin/env bash
# Stand-in for the install that PrePatcher patches (the host program's install directory, which this
# machine lacks). It lays out at <dir> what PrePatcher reads and writes: the three history files and
# the two undo jars, holding the old build-machine paths of the ORIG_* constants, and a java/bin/jar
# that hands on to the JDK's own jar tool.
# Usage: bash stubs/install.sh <dir> [windows]
set -e
dir=$1
real_jar=$(command -v "${JAVA_HOME:+$JAVA_HOME/bin/}jar")
if [ "$2" = windows ]; then
  orig='C:\WASBuild\GM_Drivers\5.02GM\Windows\runtimes\base_v5' sep='\' s1=20031103_203711 s2=20031103_203712
else
  orig=/home/builduser/downloads/Linux/runtimes/base_v5 sep=/ s1=20031103_215651 s2=20031103_215647
fi
old() { local IFS=$sep; printf '%s' "$orig$sep$*"; }
log1=$(old logs update ${s1}_PQ78419_prereq.wccm_install.log)
log2=$(old logs update ${s2}_PQ78374_webcontainer_install.log)
bak1=$(old properties version backup ${s1}_PQ78419_prereq.wccm_undo.jar)
bak2=$(old properties version backup ${s2}_PQ78374_webcontainer_undo.jar)

base=$dir/runtimes/base_v5
hist=$base/properties/version/history
backup=$base/properties/version/backup
mkdir -p "$hist" "$backup" "$base/logs/update" "$base/java/bin"

cat > "$hist/event.history" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<event-history>
  <event type="efix" efix-id="PQ78419" log-name="$(old logs update ${s1}_PQ78419_install.log)">
    <event type="component" name="prereq.wccm" log-name="$log1" backup-name="$bak1"/>
  </event>
  <event type="efix" efix-id="PQ78374" log-name="$(old logs update ${s2}_PQ78374_install.log)">
    <event type="component" name="webcontainer" log-name="$log2" backup-name="$bak2"/>
  </event>
</event-history>
XML
applied() {
  cat > "$hist/$1.efixApplied" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<efix-applied efix-id="$1">
  <component-applied name="$2" log-name="$3" backup-name="$4"/>
</efix-applied>
XML
}
applied PQ78419 prereq.wccm "$log1" "$bak1"
applied PQ78374 webcontainer "$log2" "$bak2"

undo_jar() {
  printf 'Manifest-Version: 1.0\nxtr_LogFile: %s\nxtr_backupFrom: %s\n' "$2" "$orig" > "$backup/undo.mf"
  "$real_jar" cfm "$backup/$1" "$backup/undo.mf"
  rm "$backup/undo.mf"
}
undo_jar ${s1}_PQ78419_prereq.wccm_undo.jar "$log1"
undo_jar ${s2}_PQ78374_webcontainer_undo.jar "$log2"

printf '#!/bin/sh\nexec "%s" "$@"\n' "$real_jar" > "$base/java/bin/jar"
chmod +x "$base/java/bin/jar"
