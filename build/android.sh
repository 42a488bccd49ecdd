#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs (Maven puts none on a class path) and makes R
# with aapt from src/main/res and each AAR's resources.
# Usage: build/android.sh TARGET_DIR R_DIR
set -euo pipefail
target=$1
rdir=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aars"
rm -rf "$aars" "$rdir"
mkdir -p "$aars" "$rdir" "$target/classes" "$target/aar-test-classes"

# unpack one AAR into its own numbered folder and its classes into $2
n=0
res_args=()
packages=()
unpack() {
    n=$((n + 1))
    local dir="$aars/$n"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

IFS=: read -r -a main_aars < "$target/aars-main.txt" || true
IFS=: read -r -a test_aars < "$target/aars-test.txt" || true
for aar in "${main_aars[@]}"; do
    unpack "$aar" "$target/classes"
    dir="$aars/$n"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "${test_aars[@]}"; do
    case ":${main_aars[*]}:" in *"$aar"*) continue ;; esac
    unpack "$aar" "$target/aar-test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$rdir" -F "$target/resources.ap_"
