#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-ins (see README):
#   bash start.sh [Activity] [extra=value ...] [-Dlaunch.setting=value ...]
activity=""; extras=""; settings=()
for arg in "$@"; do
  case "$arg" in
    -D*) settings+=("$arg") ;;
    *=*) extras="$extras;$arg" ;;
    *) activity="$arg" ;;
  esac
done
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dlaunch.activity=$activity" "-Dlaunch.extras=${extras#;}" "${settings[@]}"
