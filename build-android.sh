#!/bin/bash
# Build step that Maven runs before compiling: puts the classes of every aar on the class path,
# compiles the app's resources with those of the aars into the R classes and the resource file
# that Robolectric reads, and builds the stand-in of the native plate recogniser.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/native
res=()
pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  rm -rf "$dir"
  unzip -qo "$aar" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  # support-compat 28 is taken for its classes only: its resources clash with androidx core's.
  if [ -d "$dir/res" ] && [[ "$name" != support-compat-* ]]; then
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  stubs/native/lightlpr-cn.c -o $T/native/liblightlpr-cn.so
