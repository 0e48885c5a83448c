#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go into
# target/classes, and Debian's aapt compiles their resources with the app's into
# target/resources.ap_, with R.java into target/generated-sources/r.
set -eu
cd target
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes
res=() pkgs=()
for f in aar/*.aar; do
    d=aar-x/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then
        # This aapt (framework API 29) knows neither <id name=".."/> in values nor android:lStar.
        grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J generated-sources/r -F resources.ap_
