#!/bin/bash
# Runs in generate-sources after dependency:copy. Needs: unzip, aapt, android-framework-res (Debian).
set -euo pipefail
cd "$(dirname "$0")"
T=target; A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes
S=(); P=()
for j in $A/*.jar; do unzip -qqo "$j" -d $T/classes 2>/dev/null || [ $? = 11 ]; done
for aar in $A/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; unzip -qqo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? = 11 ]
    # aapt (v1) does not know the <id name=".."/> shorthand, nor android:lStar (API 31; framework-res is API 29)
    if [ -d "$d/res" ]; then find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +; fi
  fi
  # AAR classes -> target/classes (so they are on the compile and test class paths)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d $T/classes 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(IFS=:; echo "${P[*]}")
# pin the app's resource ids to the hand-written R.java: generate public.xml from it
mkdir -p $T/pub/values
awk '/static final class/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
  match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); split(s,a,"=");
    n=a[1]; if (t=="style") gsub(/_/,".",n); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", t, n, a[2] }
  BEGIN{print "<resources>"} END{print "</resources>"}' src/main/java/ru/fenvolia/app/R.java > $T/pub/values/public.xml
G=$T/aapt-gen
rm -rf $G; mkdir -p $G
# framework-res is API 29, which has no "microphone" foreground service type: aapt gets the manifest without it
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -S src/main/res -S $T/pub "${S[@]}" \
  -I $FW -J $G --extra-packages "$EXTRA" -F $T/resources.ap_
# the app's own R is hand-written (src/main/java/ru/fenvolia/app/R.java): check the ids agree, then drop aapt's copy
APPR=$G/ru/fenvolia/app/R.java
ids() { tr -d ' ' < "$1" | grep -oE 'int[A-Za-z0-9_]+=0x[0-9a-f]+' | sed 's/^int//' | sort; }
MISMATCH=$(comm -23 <(ids src/main/java/ru/fenvolia/app/R.java) <(ids $APPR) || true)
if [ -n "$MISMATCH" ]; then echo "R.java ids not in the resource table:"; echo "$MISMATCH" | head -20; exit 1; fi
rm -f $APPR
# compile the libraries' R classes straight into target/classes (nothing in src/ refers to them)
javac -nowarn -encoding UTF-8 -d $T/classes $(find $G -name R.java)
echo "aapt ok; R classes for: $EXTRA"
