#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources phase).

Puts the classes of the AARs that Maven copied to target/aars on the class paths, compiles the
app's resources with the AARs' resources using Debian's aapt2 into the resource APK that
Robolectric loads, writes each library's R class with the final ids, and checks that the
hand-written app R.java matches the linked table.

Usage: android_build.py TARGET_DIR ANDROID_ALL_JAR
"""
import glob
import io
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.seltevan.statuswidget"
# Resource types that library res may reference in the framework ("android:") namespace.
FRAMEWORK_TYPES = ["attr", "color", "dimen", "style", "drawable", "id", "string", "integer", "bool"]

target = os.path.abspath(sys.argv[1])
android_all = sys.argv[2]
project = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
work = os.path.join(target, "android")
os.makedirs(work, exist_ok=True)


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), result.stdout, result.stderr))
    return result.stdout


def unpack_classes(aar, dest):
    """Unzips an AAR's classes.jar and libs/*.jar into a class folder."""
    for name in aar.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                for entry in jar.namelist():
                    if not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                        jar.extract(entry, dest)


def expand_macros(res_dir):
    """aapt2 10 predates <macro>: replace each @macro/name reference by the macro's value."""
    files = glob.glob(os.path.join(res_dir, "**", "*.xml"), recursive=True)
    macros = {}
    for path in files:
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    if not macros:
        return
    for path in files:
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def framework_extra_package():
    """framework-res.apk is API 29; library res use newer framework resources. This builds a
    small package "android" declaring the names that android-all has and framework-res lacks,
    each with its real id, to be passed as a second -I."""
    apk = os.path.join(work, "framework-extra.apk")
    if os.path.exists(apk):
        return apk
    known = set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+):",
                           run("aapt", "dump", "resources", FRAMEWORK_RES)))
    res = os.path.join(work, "framework-extra", "res", "values")
    os.makedirs(res, exist_ok=True)
    decls, pins = [], []
    for kind in FRAMEWORK_TYPES:
        out = run("javap", "-constants", "-cp", android_all, "android.R$" + kind)
        for name, value in re.findall(r"public static final int (\w+) = (-?\d+);", out):
            xml_name = name.replace("_", ".") if kind == "style" else name
            if kind + "/" + xml_name in known:
                continue
            pins.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, xml_name, int(value) & 0xffffffff))
            decls.append({
                "attr": '<attr name="%s"/>',
                "color": '<color name="%s">#00000000</color>',
                "dimen": '<dimen name="%s">0dp</dimen>',
                "style": '<style name="%s"/>',
                "drawable": '<drawable name="%s">#00000000</drawable>',
                "id": '<item type="id" name="%s"/>',
                "string": '<string name="%s"></string>',
                "integer": '<integer name="%s">0</integer>',
                "bool": '<bool name="%s">false</bool>',
            }[kind] % xml_name)
    with open(os.path.join(res, "values.xml"), "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(decls), "\n".join(pins)))
    manifest = os.path.join(work, "framework-extra", "AndroidManifest.xml")
    with open(manifest, "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    flat = os.path.join(work, "framework-extra.zip")
    run("aapt2", "compile", "--dir", os.path.dirname(res), "-o", flat)
    run("aapt2", "link",
        "--manifest", manifest, "-o", apk, flat)
    return apk


def read_symbols(text):
    """R.txt lines: 'int TYPE NAME VALUE' or 'int[] styleable NAME { ... }'."""
    symbols = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[0], parts[1], parts[2])] = parts[3].strip()
    return symbols


def write_library_r(package, names, final):
    """One R class for a library package, with only the symbols that the linked table holds."""
    out = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for kind, rtype, name in sorted(names):
        value = final.get((kind, rtype, name))
        if value is not None:
            by_type.setdefault(rtype, []).append("    public static final %s %s = %s;" % (
                kind, name, value.replace("{ ", "{").replace(" }", "}")))
    for rtype, fields in sorted(by_type.items()):
        out += ["  public static final class %s {" % rtype] + fields + ["  }"]
    out.append("}")
    folder = os.path.join(target, "generated-sources", "library-r", *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(out) + "\n")


def check_app_r(final):
    """The app keeps its hand-written R.java: every field must have the linked id."""
    r_java = open(os.path.join(project, "src/main/java", *APP_PACKAGE.split("."), "R.java")).read()
    rtype, drift = None, []
    for line in r_java.splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            rtype = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]+);", line)
        if m and final.get(("int", rtype, m.group(1))) != m.group(2):
            drift.append("%s.%s = %s, linked %s" % (rtype, m.group(1), m.group(2),
                                                  final.get(("int", rtype, m.group(1)))))
    if drift:
        sys.exit("R.java does not match the linked resources:\n" + "\n".join(drift))


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    for folder, aars in ((test_classes, "test"), (classes, "main")):
        for path in sorted(glob.glob(os.path.join(target, "aars", aars, "*.aar"))):
            with zipfile.ZipFile(path) as aar:
                unpack_classes(aar, folder)

    libraries = []  # (flat zip, package, R.txt symbols)
    for path in sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar"))):
        stem = os.path.basename(path)[:-4]
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            symbols = read_symbols(aar.read("R.txt").decode("utf-8")) if "R.txt" in names else {}
            res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            flat = None
            if res_files:
                flat = os.path.join(work, stem + ".zip")
                if not os.path.exists(flat):
                    lib_dir = os.path.join(work, "aar-res", stem)
                    for n in res_files:
                        aar.extract(n, lib_dir)
                    expand_macros(os.path.join(lib_dir, "res"))
                    run("aapt2", "compile", "--dir", os.path.join(lib_dir, "res"), "-o", flat)
            libraries.append((flat, package, symbols))

    # Libraries that others build on come first, so that material's overrides win.
    order = lambda lib: (lib[1].startswith("com.google.android.material"), lib[1] == "androidx.appcompat")
    libraries.sort(key=order)

    app_flat = os.path.join(work, "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(project, "src/main/res"), "-o", app_flat)
    apk = os.path.join(target, "app-resources.ap_")
    r_txt = os.path.join(work, "R.txt")
    cmd = ["aapt2", "link", "-o", apk, "-I", FRAMEWORK_RES, "-I", framework_extra_package(),
           "--manifest", os.path.join(project, "src/main/AndroidManifest.xml"),
           "--auto-add-overlay", "--no-version-vectors",
           "--java", os.path.join(work, "app-r"), "--output-text-symbols", r_txt, app_flat]
    for flat, _, _ in libraries:
        if flat:
            cmd += ["-R", flat]
    run(*cmd)

    final = read_symbols(open(r_txt).read())
    check_app_r(final)
    packages = {}
    for _, package, symbols in libraries:
        if package != APP_PACKAGE and symbols:
            packages.setdefault(package, set()).update(symbols)
    for package, names in packages.items():
        write_library_r(package, names, final)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        # The manifest too, from which Robolectric registers the manifest's receivers.
        f.write("android_merged_manifest=%s\n" % os.path.join(project, "src/main/AndroidManifest.xml"))


main()
