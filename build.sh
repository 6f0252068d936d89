#!/usr/bin/env bash
# Run by pom.xml in generate-sources. The androidx POMs are Gradle-shaped and don't resolve in Maven,
# so this fetches a flat list of exact artifacts without their dependencies, unpacks their classes
# into target/classes, and makes R and the resources apk with Debian's aapt.
set -e
shopt -s nullglob
mkdir -p target && cd target
[ -f app.apk ] && exit 0
mkdir -p libs aar r classes/com/android/tools classes/META-INF/services
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while read -r g v t as; do
    for a in $as; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
  done <<LIST
androidx.compose.ui 1.7.6 aar ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-tooling-preview-android ui-test-android ui-test-junit4-android
androidx.compose.runtime 1.7.6 aar runtime-android runtime-saveable-android
androidx.compose.foundation 1.7.6 aar foundation-android foundation-layout-android
androidx.compose.animation 1.7.6 aar animation-android animation-core-android
androidx.compose.material 1.7.6 aar material-icons-core-android material-ripple-android
androidx.compose.material3 1.2.1 aar material3-android
androidx.datastore 1.1.1 aar datastore-android datastore-core-android datastore-preferences-android
androidx.datastore 1.1.1 jar datastore-core-okio-jvm datastore-preferences-core-jvm
androidx.lifecycle 2.8.7 aar lifecycle-runtime-android lifecycle-viewmodel-android lifecycle-runtime-compose-android lifecycle-viewmodel-savedstate
androidx.lifecycle 2.8.7 jar lifecycle-common-jvm
androidx.activity 1.9.3 aar activity activity-compose
androidx.core 1.13.1 aar core core-ktx
androidx.savedstate 1.2.1 aar savedstate
androidx.emoji2 1.3.0 aar emoji2
androidx.customview 1.0.0 aar customview-poolingcontainer
androidx.tracing 1.0.0 aar tracing
androidx.graphics 1.0.1 aar graphics-path
androidx.annotation 1.4.1 aar annotation-experimental
androidx.annotation 1.8.1 jar annotation-jvm
androidx.arch.core 2.2.0 aar core-runtime
androidx.arch.core 2.2.0 jar core-common
androidx.collection 1.4.4 jar collection-jvm
com.squareup.okio 3.4.0 jar okio-jvm
org.jetbrains.kotlinx 1.8.1 jar kotlinx-coroutines-core-jvm kotlinx-coroutines-android kotlinx-coroutines-test-jvm
androidx.test 1.7.0 aar core
androidx.test 1.8.0 aar monitor
androidx.test.ext 1.3.0 aar junit
androidx.test.espresso 3.7.0 aar espresso-core espresso-idling-resource
org.hamcrest 1.3 jar hamcrest-library
org.jetbrains.kotlin 2.1.0 jar kotlin-compose-compiler-plugin
LIST
  echo '</dependencies></project>'
} >deps.xml
mvn -q -B -f deps.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=libs
for f in libs/*.aar; do unzip -qo "$f" -d "aar/$(basename "$f" .aar)"; done
# Service files are appended, not overwritten: several jars register the same service.
for j in libs/*.jar aar/*/classes.jar aar/*/libs/*.jar; do
  case $j in *compiler-plugin*) continue ;; esac
  unzip -qqo "$j" -d classes -x 'META-INF/services/*'
  for s in $(unzip -Z1 "$j" 'META-INF/services/?*' 2>/dev/null); do unzip -p "$j" "$s" >>"classes/$s"; done
done
# aapt v1 rejects <id name=...> and android:lStar.
find aar -path '*/res/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
res=() packages=()
for d in aar/*; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk.tmp
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.sellavel.trackingprotector\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/app.apk" >classes/com/android/tools/test_config.properties
mv app.apk.tmp app.apk
