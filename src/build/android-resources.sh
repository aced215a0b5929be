#!/usr/bin/env bash
# Explodes the AARs that Maven copied into target/aar-files and runs Debian's aapt: R classes for the app
# (com.callelor.torrelia, plus com.alvolio.android.open and com.seldafen.ads as extra packages) and for
# the libraries, and target/resources.ap_ for Robolectric. Called from the pom (antrun) with absolute paths.
set -euo pipefail
BASEDIR=$1; TARGET=$2
for scope in main test; do
  rm -rf "$TARGET/aar/$scope"; mkdir -p "$TARGET/aar/$scope"
  [ -d "$TARGET/aar-files/$scope" ] || continue
  find "$TARGET/aar-files/$scope" -maxdepth 1 -name '*.aar' -print0 |
    xargs -0 -r -P 4 -I{} sh -c 'out="$1/$(basename "$2" .aar)"; mkdir -p "$out" && cd "$out" && jar xf "$2"' _ "$TARGET/aar/$scope" {}
done
res_args=(-S "$BASEDIR/src/main/res"); pkgs=(com.alvolio.android.open com.seldafen.ads)
while IFS= read -r m; do d=$(dirname "$m")
  [ -n "$(find "$d/res" -type f -print -quit 2>/dev/null)" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n1)")
done < <(find "$TARGET/aar/main" -name AndroidManifest.xml | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=(); [ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")
rm -rf "$TARGET/generated-sources/r" "$TARGET/resources.ap_"; mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
