#!/bin/bash
# Builds the Android resources with Debian's aapt, for the Maven build (pom.xml runs it):
# unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths,
# writes and compiles R for the app and every library package, and writes target/res.apk,
# which Robolectric reads through com/android/tools/test_config.properties.
set -e
shopt -s nullglob
cd target
res=() packages=()
for kind in main test; do
    classes=classes
    [ $kind = test ] && classes=test-classes
    mkdir -p $classes
    for aar in aar/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf $dir
        unzip -q $aar -d $dir
        for jar in $dir/classes.jar $dir/libs/*.jar; do unzip -q -o $jar -d $classes; done
        [ $kind = main ] || continue
        [ -d $dir/res ] && res+=(-S $dir/res)
        packages+=($(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2))
    done
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F res.apk
javac -nowarn -d classes $(find r -name R.java)
rm -rf aar
mkdir -p test-classes/com/android/tools
echo "android_resource_apk=$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
