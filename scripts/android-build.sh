#!/usr/bin/env bash
# Android build steps that Maven has no plugin for:
#  1. unpack the classes (and resources) of the AAR dependencies that maven-dependency-plugin copied to target/aar;
#  2. run Debian's aapt on the manifest, src/main/res and src/main/assets: it makes R.java and the resource package;
#  3. tell Robolectric where the manifest, resources and assets are (com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/aar"

# Library packages whose R the code uses, and the AARs whose res/ go to aapt with them.
extra_packages="com.evtavio.sdk:com.bumptech.glide:android.support.v7.appcompat:android.support.compat:android.support.constraint"
res_dirs=("$target/aar/glide-4.15.1/res")
# the support library, for the crossword screens' AppCompat theme and ConstraintLayout
res_dirs+=("$target/aar/appcompat-v7-28.0.0/res" "$target/aar/support-compat-28.0.0/res" "$target/aar/constraint-layout-1.1.3/res")

shopt -s nullglob
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
    # support-compat 28 carries its own copy of an androidx.core class: androidx core's stays
    skip=(); [[ $dir == */support-compat-* ]] && skip=('androidx/*')
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      (cd "$classes" && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' "${skip[@]}")
    done
  fi
done


fw=/usr/share/android-framework-res/framework-res.apk
args=(package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml"
      -S "$base/src/main/res" -I "$fw" -F "$target/resources.ap_" --min-sdk-version 21 --target-sdk-version 29)
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done
[ -n "$extra_packages" ] && args+=(--extra-packages "$extra_packages")
aapt "${args[@]}"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=in.crossy.daily_crossword
PROPS
