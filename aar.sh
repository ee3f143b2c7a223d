#!/bin/bash
# Maven puts no AAR on a class path: this unzips the AARs that copy-dependencies put in
# target/aar (target/aar-test with "test"), puts their classes on the class path, and links the
# app's resources with theirs through Debian's aapt, which writes the libraries' R classes.
set -e
cd "$(dirname "$0")/target"
classes=classes aar=aar
[ "$1" = test ] && classes=test-classes aar=aar-test
res=() pacotes=()
for arquivo in "$aar"/*/*.aar; do
    pasta=${arquivo%/*}
    unzip -qo "$arquivo" -d "$pasta"
    for jar in "$pasta"/classes.jar "$pasta"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$pasta/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        find "$pasta/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$pasta/res")
    fi
    [ -s "$pasta/R.txt" ] && pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$pasta/AndroidManifest.xml")")
done
[ "$1" = test ] && exit 0
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -F resources.ap_ -J r --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")"
javac -nowarn -d classes $(find r -name '*.java')
