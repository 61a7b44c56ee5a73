#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied into target/aar, puts their classes
# on the class path (the test libraries' on the test class path only), and links the app's resources
# with Capacitor's and the AARs' through Debian's aapt into target/app.ap_, the resource APK that
# Robolectric loads, writing the libraries' R classes. It also tells Robolectric where they are.
# Its argument is Capacitor Android's src/main folder.
set -e
cd target
cap=$1
res=(-S ../src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  case $dir in */monitor | */espresso-*) classes=test-classes ;; *) classes=classes ;; esac
  unzip -qo $dir/classes.jar -d $classes
  if [ -d $dir/res ]; then
    # Debian's aapt takes <item type="id"> where some AARs write <id>.
    find $dir/res -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S $dir/res)
  fi
  if [ -s $dir/R.txt ]; then packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml); fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages \
  -J generated-sources/r -F app.ap_
# The first commit's R.java holds the app's ids; the made copy would clash with it.
rm generated-sources/r/com/calnotia/app/R.java
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=com.calnotia.app
END
