#!/bin/sh
# Build step for the pom (generate-sources), run from the project's root with the build type as $1.
# Unpacks the AARs that Maven copied to target/aar/<scope>: each classes.jar joins target/classes
# (test AARs: target/test-classes). aapt makes R for the app and for every library with resources,
# and the resource package that Robolectric reads through com/android/tools/test_config.properties.
set -e
t=$PWD/target
gen=$t/generated-sources/r
mkdir -p $gen/com/callenor/live $t/classes $t/test-classes/com/android/tools
cat > $gen/com/callenor/live/BuildConfig.java <<END
package com.callenor.live;

public final class BuildConfig {
    public static final String BUILD_TYPE = "$1";
}
END
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.callenor.live
END
cd $t/aar
for f in */*.aar; do
  d=${f%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf ../../$f)
  out=$t/classes
  [ ${f%%/*} = test ] && out=$t/test-classes
  (cd $out && jar xf $t/aar/$d/classes.jar)
done
pkgs=$(for r in $(find compile -name R.txt -size +0); do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' ${r%R.txt}AndroidManifest.xml; done | paste -sd: -)
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res \
  $(for d in compile/*/res; do printf ' -S %s' $d; done) \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $t/resources.ap_ --extra-packages $pkgs
