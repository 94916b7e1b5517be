#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AARs that copy-dependencies put in
# target/aars: their classes go to target/classes (test-only AARs to target/test-classes), their res
# folders to aapt. aapt links the app's resources into target/resources.ap_ and writes an R class for
# the app and for each AAR package, which javac compiles into target/classes before Kotlin runs.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$t/test-classes
    if [ -e "$t/aars/main/$name.aar" ]; then
        classes=$t/classes
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        if [ -d "$dir/res" ]; then
            # aapt v1 does not read <id name="x"/>; <item type="id" name="x"/> means the same.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)
