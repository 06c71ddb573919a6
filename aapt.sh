#!/bin/sh -e
# Build step run by Maven: unpacks the AARs, links resources with aapt, gathers sources in target/src.
[ -d node_modules ] || npm ci
mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DincludeTypes=aar
C=node_modules/@capacitor/android/capacitor/src/main
P=com.getcapacitor.android; S=
for a in target/dependency/*.aar; do
d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d target/classes
[ -d $d/res ] || continue
grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
S="$S -S $d/res"; P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/src
aapt package -f -m --auto-add-overlay --extra-packages $P -M src/main/AndroidManifest.xml \
-I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $C/res $S \
-A src/main/assets -A $C/assets -J target/src -F target/app.apk
cp -r $C/java/. src/main/java/. target/src
