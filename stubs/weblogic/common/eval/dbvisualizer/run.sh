#!/bin/sh
# Stand-in for the external SQL editor's run script, which the action launches. It edits nothing: it
# appends the arguments it was launched with and the contents of its -sqlfile to the record file
# named by DBVIS_STUB_RECORD (by default ${TMPDIR:-/tmp}/dbvisualizer-stub.log).
record="${DBVIS_STUB_RECORD:-${TMPDIR:-/tmp}/dbvisualizer-stub.log}"
sqlfile=
previous=
for arg in "$@"; do
  [ "$previous" = "-sqlfile" ] && sqlfile="$arg"
  previous="$arg"
done
text="run.sh $*"
[ -n "$sqlfile" ] && text="$text
$(cat "$sqlfile")"
printf '%s\n--\n' "$text" >> "$record"
