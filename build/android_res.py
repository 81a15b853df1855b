#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): prepares the Android side of the build.

- unpacks each AAR that maven-dependency-plugin copied (target/aar, target/aar-classes,
  target/aar-test) and puts its classes on the class path (target/classes, or target/test-classes
  for test AARs); only the res/ of target/aar is linked;
- makes the libraries' res/ folders readable by Debian's aapt (text fixes listed in the README);
- links src/main/res with them into target/resources.ap_ and generates R for the app and for every
  library package that has resources;
- writes what the tests and the local servers need: the test config Robolectric reads, the hosts
  file that sends the servers' names to 127.0.0.1, and a keystore for the local HTTPS server.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
DROPPED_QUALIFIERS = re.compile(r"-v3[1-5]\b")


def unpack(aar, dest):
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
    return dest


def extract_classes(lib, out):
    for jar in [os.path.join(lib, "classes.jar")] + glob.glob(os.path.join(lib, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.endswith("/") and not name.startswith("META-INF/"):
                        z.extract(name, out)


def fix_res(res):
    macros = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for folder in os.listdir(res):
        full = os.path.join(res, folder)
        if DROPPED_QUALIFIERS.search(folder):
            shutil.rmtree(full)
            continue
        for path in glob.glob(os.path.join(full, "*.xml")):
            text = original = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            if text != original:
                open(path, "w", encoding="utf-8").write(text)


def manifest_package(lib):
    m = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1)


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_dirs, packages = [], []
    for folder, out in (("aar", classes), ("aar-classes", classes), ("aar-test", test_classes)):
        for aar in sorted(glob.glob(os.path.join(target, folder, "*.aar"))):
            lib = aar[:-4]
            fresh = not os.path.isdir(lib)
            unpack(aar, lib)
            extract_classes(lib, out)
            res = os.path.join(lib, "res")
            if folder == "aar" and os.path.isdir(res):
                if fresh:
                    fix_res(res)
                res_dirs.append(res)
                r_txt = os.path.join(lib, "R.txt")
                if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
                    packages.append(manifest_package(lib))

    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", os.path.join(base, "src/main/assets"),
            "--extra-packages", ":".join(sorted(set(packages))),
            "-J", gen, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)

    tools = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=com.altevo.easycoder\n")

    with open(os.path.join(target, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost backend.example api.example media-host.example\n")

    keystore = os.path.join(target, "servers.jks")
    if not os.path.isfile(keystore):
        subprocess.run(["keytool", "-genkeypair", "-keystore", keystore, "-storepass", "changeit",
                        "-keypass", "changeit", "-alias", "servers", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=backend.example",
                        "-ext", "SAN=dns:localhost,dns:backend.example,dns:media-host.example,dns:api.example,ip:127.0.0.1"],
                       check=True, stdout=subprocess.DEVNULL)


main()
