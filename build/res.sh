#!/bin/bash
# Maven puts no AAR on a class path and builds no Android resources: this unpacks the AARs' classes
# and compiles the app's and the AARs' resources with aapt (v1) into what Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1 A=$1/aar M=src/main
if [ ! -e $A/done ] || [ pom.xml -nt $A/done ]; then
  rm -rf $A/x $A/res && mkdir -p $A/x
  for f in $A/*/*.aar; do
    n=$(basename $f .aar) d=$T/classes
    [[ $f == $A/test/* ]] && d=$T/test-classes
    unzip -qo $f -d $A/x/$n
    for j in $A/x/$n/classes.jar $A/x/$n/libs/*.jar; do [ -e $j ] && unzip -qo $j -d $d; done
    # aapt v1 reads neither <id name=…/> nor the framework attr android:lStar (newer than its framework-res).
    if [ -d $A/x/$n/res ]; then
      mkdir -p $A/res && cp -r $A/x/$n/res $A/res/$n
      find $A/res/$n -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#"android:lStar"/>#"android_lStar" format="float"/>#' {} +
    fi
  done
  touch $A/done
fi
if [ -z "$(find $M/res $M/assets $M/AndroidManifest.xml $M/java/com/example/chessapp/R.java $A/done -newer $T/resources.ap_ 2>/dev/null)" ] \
  && [ -e $T/resources.ap_ ]; then exit 0; fi
# R.java is the one source of the app's ids: pin them for the resources that exist.
rm -rf $T/res && cp -r $M/res $T/res
{ echo '<resources>'
  awk '/final class/ {t = $5} /static int/ {sub(";", "", $6); print t, $4, $6}' $M/java/com/example/chessapp/R.java |
  while read t n i; do
    if grep -qs "<$t name=\"$n\"" $M/res/values/*.xml || ls $M/res/$t*/$n.* >/dev/null 2>&1; then
      echo "<public type=\"$t\" name=\"$n\" id=\"$i\"/>"; fi
  done
  echo '</resources>'; } > $T/res/values/public.xml
pk=$(cat $A/x/*/AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2 | sort -u | paste -sd:)
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay --non-constant-id -M $M/AndroidManifest.xml -S $T/res $(printf -- '-S %s ' $A/res/*) \
  $([ -d $M/assets ] && echo -A $M/assets) -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages $pk -F $T/resources.ap_
# The app's own R.java is hand-written (src/main/java).
rm -r $T/gen/com/example/chessapp
P=$T/test-classes/com/android/tools
mkdir -p $P
printf '%s\n' "android_merged_manifest=$PWD/$M/AndroidManifest.xml" "android_resource_apk=$T/resources.ap_" \
  android_custom_package=com.example.chessapp "android_merged_assets=$PWD/$M/assets" > $P/test_config.properties
