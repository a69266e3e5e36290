# Unpacks the AARs, links all resources into Robolectric's apk and puts R beside Capacitor's Java.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
cd target && rm -rf gen res && mkdir -p gen res
aapt2 compile --dir ../$cap/res -o res/capacitor.zip
for a in dependency/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && aapt2 compile --dir $d/res -o res/${d#*/}.zip
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --warn-manifest-validation \
  --manifest ../src/main/AndroidManifest.xml res/*.zip -A ../$cap/assets -o app.apk --java gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
cp -r ../$cap/java/. gen
