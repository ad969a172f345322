#!/bin/bash
# Unpacks the AARs' classes into target/classes and builds R.java and target/app.ap_ with aapt.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r
args=(); pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $f))
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../aar/$(basename $d)/classes.jar)
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    args+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "com.fenrivel.varta.adr.activities:${pkgs[*]}")" -F $T/app.ap_
