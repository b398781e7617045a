#!/usr/bin/env bash
# Makes R.java and the resource package with Debian's aapt, androidx.core's R from its AAR's R.txt
# (its resources need a newer framework than Debian's), and Robolectric's test_config.properties.
# The manifest is the example host app's, with the library's permissions and components merged in
# as Android's manifest merger would do (${applicationId} becomes the host's package).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
mkdir -p "$out/gen" target/test-classes/com/android/tools
awk 'FNR == NR { if (/<application/) app = 1; else if (/<\/application>/) app = 0;
                 else if (app) parts = parts $0 "\n"; else if (/<uses-permission/) perms = perms $0 "\n"; next }
     match($0, /package="[^"]*"/) { pkg = substr($0, RSTART + 9, RLENGTH - 10) }
     /<application/ { printf "%s", perms }
     /<\/application>/ { gsub(/\$\{applicationId\}/, pkg, parts); printf "%s", parts }
     { print }' src/main/AndroidManifest.xml example/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m -M "$out/AndroidManifest.xml" -S src/main/res -S example/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.seldara.android --auto-add-overlay \
    -J "$out/gen" -F "$out/resources.ap_"
mkdir -p "$out/gen/androidx/core"
awk 'BEGIN { print "package androidx.core;\n\npublic final class R {" }
     $2 != type { if (type != "") print "    }"; type = $2; t++; print "    public static final class " type " {" }
     $1 == "int[]" { $1 = $2 = ""; sub(/^ +/, ""); sub(/ \{/, " = {"); print "        public static final int[] " $0 ";"; next }
     $2 == "styleable" { print "        public static final int " $3 " = " $4 ";"; next }
     { printf "        public static final int %s = 0x%x;\n", $3, 2130706432 + (32 + t) * 65536 + n[type]++ }
     END { print "    }\n}" }' target/aar/core/R.txt > "$out/gen/androidx/core/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$out/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.seldara.android
PROPS
