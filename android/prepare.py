#!/usr/bin/env python3
"""Turns android.lock into what Maven can use: build/android-classes.jar (every AAR's and jar's
classes, plus R classes made by Debian's aapt) and build/resources.ap_ (the resource apk that
Robolectric reads). Up to date when both are newer than the lock, the manifest and this script.
Run from the project's root: python3 android/prepare.py
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.join(ROOT, "build")
LOCK = os.path.join(ROOT, "android", "android.lock")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
JAR = os.path.join(BUILD, "android-classes.jar")
APK = os.path.join(BUILD, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def run(*cmd, **kw):
    subprocess.run(cmd, check=True, **kw)


def fetch(entries):
    """Copies exactly the locked artifacts, no transitive ones, into build/deps."""
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, t in entries)
    pom = os.path.join(BUILD, "fetch-pom.xml")
    with open(pom, "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>'
                f'<dependencies>{deps}</dependencies></project>')
    run("mvn", "-B", "-q", "-f", pom, "dependency:copy-dependencies",
        "-DoutputDirectory=" + os.path.join(BUILD, "deps"), "-Dmdep.prependGroupId=true")


def fix_values(res):
    """aapt v1 rejects <id name="x"/> and android:lStar (API 31); rewrite both in place."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            s = f.read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        t = t.replace('android:lStar', 'android_lStar')
        if t != s:
            with open(path, "w", encoding="utf-8") as f:
                f.write(t)


def main():
    newest = max(os.path.getmtime(p) for p in (LOCK, MANIFEST, os.path.abspath(__file__)))
    if all(os.path.exists(p) and os.path.getmtime(p) > newest for p in (JAR, APK)):
        print("android classes up to date")
        return 0
    shutil.rmtree(BUILD, ignore_errors=True)
    os.makedirs(BUILD)
    entries = [tuple(l.split(":")) for l in open(LOCK).read().split() if l]
    # Kotlin's standard library comes from the pom; KMP roots (pom) hold no classes
    entries = [e for e in entries if e[3] != "pom" and e[0] != "org.jetbrains.kotlin"]
    fetch(entries)
    jars, res_dirs, packages = [], [], []
    for art in sorted(glob.glob(os.path.join(BUILD, "deps", "*"))):
        if art.endswith(".jar"):
            jars.append(art)
            continue
        out = os.path.join(BUILD, "aars", os.path.basename(art)[:-4])
        with zipfile.ZipFile(art) as z:
            z.extractall(out)
        jars += [p for p in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
                 if os.path.exists(p)]
        if os.path.isdir(os.path.join(out, "res")):
            fix_values(os.path.join(out, "res"))
            res_dirs.append(os.path.join(out, "res"))
        if os.path.exists(os.path.join(out, "R.txt")):
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
            if pkg not in packages:
                packages.append(pkg)
    gen = os.path.join(BUILD, "gen")
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", gen, "-F", APK, "--extra-packages", ":".join(packages)]
    for r in res_dirs:
        cmd += ["-S", r]
    run(*cmd)
    rclasses = os.path.join(BUILD, "r-classes")
    run("javac", "-nowarn", "-d", rclasses, *glob.glob(os.path.join(gen, "**", "*.java"), recursive=True))
    seen, services = set(), {}
    with zipfile.ZipFile(JAR + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        for base, _, files in os.walk(rclasses):
            for name in files:
                arc = os.path.relpath(os.path.join(base, name), rclasses)
                seen.add(arc)
                out.write(os.path.join(base, name), arc)
        for j in jars:
            with zipfile.ZipFile(j) as z:
                for info in z.infolist():
                    if info.filename.startswith("META-INF/services/") and not info.is_dir():
                        # service files of the same name are joined, as a merged APK joins them
                        services[info.filename] = services.get(info.filename, b"") + z.read(info) + b"\n"
                        continue
                    if info.is_dir() or info.filename in seen or info.filename.startswith("META-INF/") \
                            and not info.filename.endswith(".kotlin_module"):
                        continue
                    seen.add(info.filename)
                    out.writestr(info, z.read(info))
        for name, data in services.items():
            out.writestr(name, data)
    os.replace(JAR + ".tmp", JAR)
    print(f"{len(jars)} jars merged into {os.path.relpath(JAR, ROOT)}; resources in {os.path.relpath(APK, ROOT)}")
    return 0


if __name__ == "__main__":
    sys.exit(main())
