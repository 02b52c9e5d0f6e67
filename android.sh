# Run by Maven with Ivy's class path: library and R classes to target/classes, resources to target/app.apk.
set -e
mkdir -p target/classes/com/android/tools target/txt
cd target
cat > ivy.xml <<'X'
<ivy-module version="2.0"><info organisation="com.example" module="app"/><dependencies>
<dependency org="androidx.compose.material3" name="material3-android" rev="1.3.1"/>
<dependency org="androidx.test" name="monitor" rev="1.8.0"/>
<conflict manager="all"/></dependencies></ivy-module>
X
java -cp "$1" org.apache.ivy.Main -warn -ivy ivy.xml -cachepath cp
# Newest of each module; -jvm and -android ones last, as they replace older plain ones.
for f in $(tr : '\n' < cp | grep -v /org.jetbrains.kotlin/ | sort -V | awk -F/ '{m[$(NF-3)"/"$(NF-2)]=$0}
  END {for (k in m) print (k ~ /-(jvm|android)$/) m[k]}' | sort | cut -c2-); do
  case $f in
  *.aar) unzip -p $f classes.jar > x.jar && unzip -qo x.jar -d classes || true
    unzip -p $f R.txt > txt/$(unzip -p $f AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2) || true;;
  *) unzip -qo $f -d classes;;
  esac
done
# Library R classes with unique ids (View.setTag keys) where R.txt has 0.
awk 'FNR == 1 { if (o) print "}}" > o; p = FILENAME; sub(/.*\//, "", p); system("mkdir -p r/" p)
  o = "r/" p "/R.java"; t = ""; printf "package %s; public class R {", p > o }
$1 == "int" { if ($2 != t) printf (t ? "}" : "") "public static class %s {", t = $2 > o
  printf "public static int %s = %d;", $3, 33554432 + ++n > o }
END { print "}}" > o }' txt/*
javac -d classes r/*/R.java
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -I /usr/share/android-framework-res/framework-res.apk -F app.apk
echo "android_resource_apk=$PWD/app.apk" > classes/com/android/tools/test_config.properties
