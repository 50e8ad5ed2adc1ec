#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR (aapt v1), producing
#  - target/robolectric/resources.ap_          (loaded by Robolectric, binary resources mode)
#  - target/generated-sources/aapt/**/R.java   (R classes of every library package)
#  - target/test-classes/com/android/tools/test_config.properties
# The app's own R.java is checked in; its ids are pinned by src/main/res/values/public.xml and
# compared here with what aapt assigned.
# usage: android-res.sh <project dir> <build dir> [framework-res.apk] [R package, if not the manifest's]
set -euo pipefail
base=$1; out=$2
# framework resources to link against: Debian's framework-res.apk (package android-framework-res, API 29).
# It lacks attrs newer than API 29; the only one the AARs use, android:lStar, is dropped below.
fw=${3:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "android-res.sh: needs Debian's aapt and $fw (apt-get install aapt android-framework-res)" >&2; exit 1
fi
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
# the code's namespace (where R.java lives) may differ from the manifest's package (the applicationId)
r_pkg=${4:-$app_pkg}
gen=$out/generated-sources/aapt; tmp=$out/aapt-tmp; rob=$out/robolectric
rm -rf "$gen" "$tmp" "$rob"; mkdir -p "$gen" "$tmp" "$rob"

# unpack each AAR into its own folder; its classes go where Maven's class paths already look:
# main AARs into target/classes, test-only AARs into target/test-classes
python3 - "$out" "$tmp/dropped-attrs.txt" <<'PY'
import glob, io, os, re, shutil, sys, zipfile
out = sys.argv[1]
# framework attrs newer than Debian's API-29 table that AAR styleables use, with their public ids (android.R.attr);
# they are dropped from the styleables before aapt and put back into the generated R classes afterwards
NEWER = {'lStar': 0x01010647}
dropped = set()
def drop_newer(s):
    def block(m):
        body = m.group(3)
        for a in NEWER:
            body, n = re.subn(r'\s*<attr name="android:%s"\s*/>' % a, '', body)
            if n: dropped.add((m.group(2), a))
        return m.group(1) + body + m.group(4)
    s = re.sub(r'(<declare-styleable name="([^"]+)"[^>]*>)(.*?)(</declare-styleable>)', block, s, flags=re.S)
    for a in NEWER:   # anywhere else
        s = re.sub(r'\s*<attr name="android:%s"\s*/>' % a, '', s)
    return s
for scope, dest in (('main', 'classes'), ('test', 'test-classes')):
    for aar in sorted(glob.glob(f'{out}/aar/{scope}/*.aar')):
        d = aar[:-4]
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n in ('AndroidManifest.xml', 'R.txt') or n.startswith(('res/', 'assets/')):
                    z.extract(n, d)
                    if n.startswith('res/values') and n.endswith('.xml'):
                        # aapt v1 does not know AAPT2's <id name=".."/> shorthand
                        p = os.path.join(d, n); s = open(p, encoding='utf-8').read()
                        s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                        s2 = drop_newer(s2)
                        if s2 != s: open(p, 'w', encoding='utf-8').write(s2)
                elif n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(z.read(n))) as j:
                        for e in j.infolist():
                            if not e.is_dir() and not e.filename.startswith('META-INF/MANIFEST'):
                                j.extract(e, f'{out}/{dest}')
with open(sys.argv[2], 'w') as f:
    for st, a in sorted(dropped): f.write(f'{st} {a} {NEWER[a]:#010x}\n')
PY
res=(-S "$base/src/main/res"); assets=(); pkgs=()
[ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  [ -f "$aar" ] || continue; d=${aar%.aar}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# manifest that aapt compiles into resources.ap_ (Robolectric parses the app package from there): the app's, plus the <activity> entries of AAR manifests (ui-test-manifest's
# ComponentActivity for createComposeRule(), androidx.test.core's bootstrap activities). Providers and
# receivers of AARs (androidx.startup, profileinstaller) are left out on purpose.
python3 - "$manifest" "$rob/AndroidManifest.xml" "$out"/aar/*/*/AndroidManifest.xml <<'PY'
import re, sys
app = open(sys.argv[1], encoding='utf-8').read()
acts = []
for f in sys.argv[3:]:
    acts += re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*?[^/]>.*?</activity>', open(f, encoding='utf-8').read(), re.S)
open(sys.argv[2], 'w', encoding='utf-8').write(app.replace('</application>', ''.join(f'    {a}\n' for a in acts) + '    </application>', 1))
PY
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$rob/AndroidManifest.xml" -I "$fw" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  --custom-package "$r_pkg" --extra-packages "$extra" -J "$tmp" -F "$rob/resources.ap_"

# library R classes: keep all but the app's own
(cd "$tmp" && find . -name R.java) | while read -r f; do
  [ "$f" = "./${r_pkg//.//}/R.java" ] && continue
  mkdir -p "$gen/$(dirname "$f")"; cp "$tmp/$f" "$gen/$f"
done
# put the dropped framework attrs back into the styleables of the library R classes (sorted by id, as aapt2 does;
# Robolectric runs SDK 35, whose framework has them), then check that every symbol an AAR's R.txt names exists
# in its package's R class: a missing styleable field is a NoSuchFieldError at run time
# (e.g. androidx.core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar)
python3 - "$gen" "$tmp/dropped-attrs.txt" "$out"/aar/*/*/R.txt <<'PY'
import glob, os, re, sys
gen, dropped, rtxts = sys.argv[1], sys.argv[2], sys.argv[3:]
todo = [l.split() for l in open(dropped) if l.strip()]
for rj in glob.glob(f'{gen}/**/R.java', recursive=True):
    src = open(rj).read()
    arrays = re.findall(r'public static final int\[\] (\w+) = \{', src)
    for st, attr, aid in todo:
        m = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % st, src)
        if not m: continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
        aid = int(aid, 16)
        if aid in ids: continue
        ids.append(aid); ids.sort(); pos = ids.index(aid)
        others = [a for a in arrays if a != st and a.startswith(st + '_')]
        def shift(f):
            name, val = f.group(1), int(f.group(2))
            if any(name.startswith(o + '_') for o in others): return f.group(0)
            return f.group(0) if val < pos else f'public static final int {name} = {val + 1};'
        src = re.sub(r'public static final int (%s_\w+) = (\d+);' % st, shift, src)
        arr = ', '.join(f'0x{i:08x}' for i in ids)
        src = re.sub(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % st,
                     lambda m: f'{m.group(1)}\n            {arr}\n        {m.group(3)}\n        public static final int {st}_android_{attr} = {pos};', src, count=1)
    open(rj, 'w').write(src)
bad, warn = [], []
for rt in rtxts:
    d = os.path.dirname(rt)
    pkg = re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1)
    rj = f'{gen}/{pkg.replace(".", "/")}/R.java'
    if not os.path.exists(rj): continue
    have, cls = set(), None
    for line in open(rj):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'public static final int(?:\[\])? (\w+)\s*=', line)
        if m and cls: have.add((cls, m.group(1)))
    for line in open(rt):
        p = line.split()
        if len(p) >= 3 and (p[1], p[2]) not in have:
            (bad if p[1] == 'styleable' else warn).append(f'{pkg}.R.{p[1]}.{p[2]}')
if warn: print('android-res.sh: note: R.txt symbols absent from the linked table (resources gone from newer deps): ' + ', '.join(warn))
if bad: sys.exit('android-res.sh: styleable fields missing from library R classes:\n  ' + '\n  '.join(bad))
PY
# the checked-in R.java must agree with aapt for every id it names
python3 - "$tmp/${r_pkg//.//}/R.java" "$base/src/main/java/${r_pkg//.//}/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and cls: out[cls + '.' + m.group(1)] = int(m.group(2), 16)
    return out
gen, mine = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k}: R.java 0x{v:08x}, aapt 0x{gen.get(k, 0):08x}' for k, v in mine.items() if gen.get(k) != v]
if bad:
    sys.exit('R.java ids differ from aapt (pin them in res/values/public.xml):\n  ' + '\n  '.join(bad))
PY
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$rob/AndroidManifest.xml
android_resource_apk=$rob/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res.sh: linked $(echo "${res[@]}" | grep -o -- '-S' | wc -l) res dirs, R classes for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
