#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by exec-maven-plugin at generate-sources.

1. Each AAR in target/aar: its classes.jar and libs/*.jar go into target/classes; its res/ is
   compiled with aapt2 (material's <macro> values inlined first: this aapt2 has no macros).
2. src/main/res is compiled and everything is linked against android-all 14's framework resources
   into target/resources.ap_, with the ids of the committed R classes pinned (--stable-ids).
3. The build fails when a committed R field names a linked resource under another id.
4. Each library package gets an R class (target/generated-sources/r) with the linked ids.
5. Robolectric's test_config.properties points at the manifest and the linked resources.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(TOP, "target")
PKG = "com.sellelio.camera"
COMMITTED_R = ["src/main/java/com/sellelio/camera/R.java", "src/main/java/androidx/fragment/R.java"]
MANIFEST = os.path.join(TOP, "src/main/AndroidManifest.xml")


def run(*cmd):
    subprocess.run(cmd, check=True)


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                z.extract(name, dest)


def inline_macros(res_dir):
    macros = {}
    for f in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    if not macros:
        return
    for f in glob.glob(os.path.join(res_dir, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def parse_committed(path):
    """Returns ({(type, name): id}, {styleable: [ids]}, {attr name: id} seen only in styleables)."""
    fields, arrays, attrs, indexes = {}, {}, {}, {}
    kind = None
    for line in open(os.path.join(TOP, path), encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int\[\] (\w+) = \{([^}]*)\};", line)
        if m:
            arrays[m.group(1)] = [int(x) for x in m.group(2).split(",") if x.strip()]
            continue
        m = re.match(r"\s*public static int (\w+) = (-?\d+);", line)
        if m:
            if kind == "styleable":
                indexes[m.group(1)] = int(m.group(2))
            else:
                fields[(kind, m.group(1))] = int(m.group(2))
    for array, ids in arrays.items():
        for field, i in indexes.items():
            if field.startswith(array + "_") and not field[len(array) + 1:].startswith("android_"):
                attr = field[len(array) + 1:]
                if i < len(ids) and ids[i] >> 24 == 0x7F:
                    attrs[attr] = ids[i]
    return fields, arrays, attrs


def parse_rtxt(path):
    ids, arrays = {}, {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if parts[0] == "int[]":
            arrays[parts[2]] = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", parts[3])]
        elif parts[1] == "styleable":
            ids[("styleable", parts[2])] = int(parts[3])
        else:
            ids[(parts[1], parts[2])] = int(parts[3], 16)
    return ids, arrays


def main():
    aar_x = os.path.join(T, "aar-x")
    zips = os.path.join(T, "res-zip")
    gen = os.path.join(T, "generated-sources", "r")
    for d in (aar_x, zips, gen):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)

    libs = []  # (package, R.txt path)
    lib_zips = []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        d = os.path.join(aar_x, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar, os.path.join(T, "classes"))
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            inline_macros(res)
            out = os.path.join(zips, name + ".zip")
            run("aapt2", "compile", "--dir", res, "-o", out)
            lib_zips.append(out)
        rtxt = os.path.join(d, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
            libs.append((pkg, rtxt))

    app_zip = os.path.join(zips, "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(TOP, "src/main/res"), "-o", app_zip)

    # Framework resources: android-all 14's, unpacked by maven-dependency-plugin, stored uncompressed.
    framework = os.path.join(T, "framework.apk")
    with zipfile.ZipFile(framework, "w", zipfile.ZIP_STORED) as z:
        for f in ("resources.arsc", "AndroidManifest.xml"):
            z.write(os.path.join(T, "framework", f), f)

    committed = {}
    committed_arrays = {}
    stable = {}
    for path in COMMITTED_R:
        fields, arrays, attrs = parse_committed(path)
        committed.update(fields)
        committed_arrays.update(arrays)
        for (kind, name), rid in fields.items():
            if kind == "style":
                name = name.replace("_", ".")
            stable[f"{PKG}:{kind}/{name}"] = rid
        for name, rid in attrs.items():
            stable.setdefault(f"{PKG}:attr/{name}", rid)
    stable_ids = os.path.join(T, "stable-ids.txt")
    with open(stable_ids, "w") as f:
        for key, rid in sorted(stable.items()):
            f.write(f"{key} = 0x{rid:08x}\n")

    rtxt = os.path.join(T, "R.txt")
    link = ["aapt2", "link", "-I", framework, "--manifest", MANIFEST,
            "-o", os.path.join(T, "resources.ap_"), "--auto-add-overlay",
            "--stable-ids", stable_ids, "--output-text-symbols", rtxt]
    for z in lib_zips + [app_zip]:
        link += ["-R", z]
    run(*link)

    ids, arrays = parse_rtxt(rtxt)
    wrong = [f"{k[0]}/{k[1]}: committed 0x{v:08x}, linked 0x{ids[k]:08x}"
             for k, v in committed.items() if k in ids and ids[k] != v]
    wrong += [f"styleable/{k}: committed {v}, linked {arrays[k]}"
              for k, v in committed_arrays.items() if k in arrays and arrays[k] != v]
    if wrong:
        sys.exit("Resource ids differ from the committed R classes:\n  " + "\n  ".join(wrong))

    by_pkg = {}
    for pkg, path in libs:
        if pkg in ("androidx.fragment", PKG):
            continue
        want_ids, want_arrays = parse_rtxt(path)
        entry = by_pkg.setdefault(pkg, ({}, {}))
        entry[0].update({k: ids[k] for k in want_ids if k in ids})
        entry[1].update({k: arrays[k] for k in want_arrays if k in arrays})
    for pkg, (pids, parrays) in by_pkg.items():
        kinds = sorted({k for k, _ in pids} | ({"styleable"} if parrays else set()))
        out = [f"package {pkg};\n\npublic final class R {{"]
        for kind in kinds:
            out.append(f"  public static final class {kind} {{")
            for (k, name), rid in sorted(pids.items()):
                if k == kind:
                    out.append(f"    public static final int {name} = {rid};")
            if kind == "styleable":
                for name, values in sorted(parrays.items()):
                    out.append(f"    public static final int[] {name} = {{{', '.join(map(str, values))}}};")
            out.append("  }")
        out.append("}\n")
        d = os.path.join(gen, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w").write("\n".join(out))

    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n")
        f.write(f"android_custom_package={PKG}\n")


if __name__ == "__main__":
    main()
