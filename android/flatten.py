#!/usr/bin/env python3
"""Flattens the Android dependency graph of deps.pom.xml Gradle-style into android.lock.

Maven's own resolution fails on the AndroidX graph (strict ranges, AARs named as jars, nearest
wins), so this walks the POMs itself: the highest version of each group:artifact wins, and a POM's
dependencyManagement entries act as Gradle constraints (they raise an artifact that is in the
graph). POMs missing from the local repository are fetched in batches with Maven.
Run once when deps.pom.xml changes: python3 android/flatten.py
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"


def vkey(v):
    parts = re.split(r"[.\-]", v)
    key = []
    for p in parts:
        if p.isdigit():
            key.append((2, int(p), ""))
        else:
            rank = 0 if re.match(r"(alpha|beta|rc|dev)", p, re.I) else 1
            key.append((rank, 0, p))
    key.append((1, 0, ""))  # 1.0 > 1.0-rc01
    return key


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(gavs):
    """Downloads the POMs of gavs (and their parents) with Maven, in one run."""
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>x</groupId><artifactId>fetch</artifactId><version>1</version>'
                    f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
        subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"], check=True)


def text(el, name):
    c = el.find(NS + name)
    return c.text.strip() if c is not None and c.text else None


class Pom:
    def __init__(self, g, a, v):
        path = pom_path(g, a, v)
        if not os.path.exists(path):
            fetch([(g, a, v)])
        root = ET.parse(path).getroot()
        self.packaging = text(root, "packaging") or "jar"
        self.props = {"project.version": v, "project.groupId": g, "pom.version": v}
        self.managed = {}
        parent = root.find(NS + "parent")
        if parent is not None:
            p = Pom(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
            self.props.update({k: x for k, x in p.props.items() if not k.startswith("project.")})
            self.props["project.parent.version"] = p.props["project.version"]
            self.managed.update(p.managed)
        props = root.find(NS + "properties")
        for prop in (props if props is not None else []):
            self.props[prop.tag.replace(NS, "")] = (prop.text or "").strip()
        self.own_managed = {}
        dm = root.find(NS + "dependencyManagement/" + NS + "dependencies")
        for d in (dm if dm is not None else []):
            ga = (self.sub(text(d, "groupId")), self.sub(text(d, "artifactId")))
            ver = self.sub(text(d, "version"))
            if text(d, "scope") == "import":
                self.managed.update(Pom(ga[0], ga[1], ver).managed)
            else:
                self.managed[ga] = ver
                self.own_managed[ga] = ver
        self.deps = []
        ds = root.find(NS + "dependencies")
        for d in (ds if ds is not None else []):
            if text(d, "scope") in ("test", "provided", "system") or text(d, "optional") == "true":
                continue
            ga = (self.sub(text(d, "groupId")), self.sub(text(d, "artifactId")))
            ver = self.sub(text(d, "version")) or self.managed.get(ga)
            self.deps.append((ga, plain(ver)))
        self.kmp_root = any(ga[0] == g and ga[1] in (a + "-android", a + "-jvm") for ga, _ in self.deps)

    def sub(self, s):
        if s is None:
            return None
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)
        return s


def plain(v):
    """[1.7.6,1.7.6], [1.7.6] and [1.0,2.0) give their lower bound."""
    m = re.match(r"[\[(]([^,\])]*)", v or "")
    return m.group(1) if m else v


POMS = {}


def pom(g, a, v):
    if (g, a, v) not in POMS:
        POMS[(g, a, v)] = Pom(g, a, v)
    return POMS[(g, a, v)]


def main():
    top = ET.parse(os.path.join(HERE, "deps.pom.xml")).getroot()
    roots = [((text(d, "groupId"), text(d, "artifactId")), text(d, "version"))
             for d in top.find(NS + "dependencies")]
    selected = dict(roots)
    while True:
        changed, seen, queue = False, set(), [ga for ga, _ in roots]
        # prefetch every POM of this pass that is missing, in one Maven run
        while queue:
            missing = [(g, a, selected[(g, a)]) for g, a in queue
                       if not os.path.exists(pom_path(g, a, selected[(g, a)]))]
            if missing:
                fetch(missing)
            nxt = []
            for ga in queue:
                if ga in seen:
                    continue
                seen.add(ga)
                for dga, dv in pom(*ga, selected[ga]).deps:
                    if dga not in selected or vkey(dv) > vkey(selected[dga]):
                        selected[dga], changed = dv, True
                    nxt.append(dga)
            queue = nxt
        for ga in seen:  # constraints
            for cga, cv in pom(*ga, selected[ga]).own_managed.items():
                if cga in seen and vkey(plain(cv)) > vkey(selected[cga]):
                    selected[cga], changed = plain(cv), True
        if not changed:
            break
    with open(os.path.join(HERE, "android.lock"), "w") as f:
        for g, a in sorted(seen):
            p = pom(g, a, selected[(g, a)])
            kind = "pom" if p.kmp_root or p.packaging == "pom" else ("aar" if p.packaging == "aar" else "jar")
            f.write(f"{g}:{a}:{selected[(g, a)]}:{kind}\n")
    print(len(seen), "artifacts written to android/android.lock")


if __name__ == "__main__":
    sys.exit(main())
