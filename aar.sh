#!/bin/bash
# Build step that pom.xml runs before compiling: unpacks the classes of the AARs and jars that Maven
# copied to target/aar (into target/classes) and target/aar-test (into target/test-classes), then
# packs our resources with the AARs' into target/recursos.ap_ with Debian's aapt and compiles the
# libraries' R classes. Our own R.java stays as written; res/values/public.xml keeps its ids.
set -e
cd target
desempacar() { # $1 copied artifacts, $2 class folder, $3 where the AARs are opened
  mkdir -p $2 $3
  for f in $1/*; do
    if [[ $f == *.aar ]]; then
      d=$3/$(basename $f .aar); rm -rf $d; unzip -qo $f -d $d
      [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $2
    else
      unzip -qo $f -d $2
    fi
  done
}
desempacar aar classes x
desempacar aar-test test-classes y
S=(); P=
for d in x/*; do
  [ -d $d/res ] || continue
  # Debian's aapt is older than the AARs: ids as items, and no android:lStar (API 31).
  find $d/res -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  S+=(-S $d/res); P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
rm -rf r; mkdir r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F recursos.ap_ -m -J r --extra-packages ${P#:}
rm r/cl/caltalix/cajon/R.java
javac -nowarn -d classes $(find r -name R.java)
