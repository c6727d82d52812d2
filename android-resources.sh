#!/bin/bash
# Build step for Maven (see pom.xml): puts the classes of the AAR libraries in target/aar on the class path,
# packages the manifest and the resources of the app and its libraries with Debian's aapt into one resource
# apk for Robolectric, and writes the libraries' R classes with the ids of that apk.
set -e
build=$1
classes=$2
cd "$build/aar"
test -f x/done && exit 0
rm -rf x gen && mkdir -p x/res gen
packages=
for f in *.aar; do
    unzip -qo "$f" classes.jar -d x && unzip -qo x/classes.jar -d "$classes"
    package=$(unzip -p "$f" AndroidManifest.xml | grep -o ' package="[^"]*"' | cut -d'"' -f2)
    packages="$packages $package"
    if unzip -l "$f" 'res/*' >/dev/null 2>&1; then
        unzip -qo "$f" 'res/*' -d "x/res/$package"
        resources="$resources -S x/res/$package/res"
    fi
done
# aapt of Debian knows neither the <id> tag nor android:lStar (API 31) of the framework it links against.
find x/res -name '*.xml' -path '*values*' | xargs sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d'
base=$3
aapt package -f -M "$base/AndroidManifest.xml" -S "$base/res" $resources --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$build/resources.ap_" -J x --custom-package r
for package in $packages; do
    mkdir -p "gen/${package//.//}"
    sed "s/^package r;/package $package;/" x/R.java > "gen/${package//.//}/R.java"
done
javac -nowarn -d "$classes" $(find gen -name R.java)
touch x/done
