#!/usr/bin/env python3
"""Resolve the Android libraries' graph once, highest version wins (as Gradle does), and print
the flat <dependency> list for libs/pom.xml. POMs are fetched with `mvn dependency:get`.
Usage: python3 resolve.py roots.txt > deps.xml   (roots: G:A:V per line; '#' comments)"""
import io, os, re, subprocess, sys, zipfile, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

M2 = os.path.expanduser('~/.m2/repository')
# kotlin-stdlib is managed by the parent; the old support library is what Jetifier maps to AndroidX;
# Android's own org.json stands for org.json:json (as the Android Gradle plugin does)
SKIP = re.compile(r'^(org\.jetbrains\.kotlin:kotlin-stdlib|com\.android\.support:|org\.json:json$)')

def path(g, a, v, ext):
    return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"

def fetch(g, a, v, ext):
    p = path(g, a, v, ext)
    if not os.path.exists(p):
        subprocess.run(['mvn', '-B', '-q', 'dependency:get', f'-Dartifact={g}:{a}:{v}:{ext}',
                        '-Dtransitive=false'], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return p if os.path.exists(p) else None

def vkey(v):
    out = []
    for part in re.split(r'[.\-]', v):
        out.append((1, int(part), '') if part.isdigit() else (0, 0, part.lower()))
    return out + [(0.5, 0, '')]  # a release sorts above its qualifiers

def clean(v):
    m = re.match(r'^[\[(]([^,\])]*)(?:,([^\])]*))?[\])]$', v or '')
    return (m.group(1) or m.group(2)).strip() if m else v

def text(e, tag):
    x = e.find(tag)
    return x.text.strip() if x is not None and x.text else None

POMS = {}
def pom(g, a, v):
    if (g, a, v) in POMS:
        return POMS[(g, a, v)]
    p = fetch(g, a, v, 'pom')
    if not p:
        POMS[(g, a, v)] = None
        return None
    root = ET.fromstring(re.sub(r'\sxmlns="[^"]+"', '', open(p, encoding='utf-8').read(), count=1))
    props, mgmt = {}, {}
    par = root.find('parent')
    if par is not None:
        pp = pom(text(par, 'groupId'), text(par, 'artifactId'), text(par, 'version'))
        if pp:
            props.update(pp['props']); mgmt.update(pp['mgmt'])
    props.update({'project.version': v, 'project.groupId': g, 'version': v})
    for e in root.find('properties') or []:
        props[e.tag] = (e.text or '').strip()
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
    for d in root.findall('dependencyManagement/dependencies/dependency'):
        dg, da, dv = sub(text(d, 'groupId')), sub(text(d, 'artifactId')), clean(sub(text(d, 'version')))
        if text(d, 'scope') == 'import':
            b = pom(dg, da, dv)
            if b: mgmt.update(b['mgmt'])
        else:
            mgmt[(dg, da)] = dv
    deps = []
    for d in root.findall('dependencies/dependency'):
        if text(d, 'scope') in ('test', 'provided', 'system') or text(d, 'optional') == 'true':
            continue
        dg, da = sub(text(d, 'groupId')), sub(text(d, 'artifactId'))
        dv = clean(sub(text(d, 'version'))) or mgmt.get((dg, da))
        if dv:
            deps.append((dg, da, dv))
    POMS[(g, a, v)] = r = {'props': props, 'mgmt': mgmt, 'deps': deps,
                           'packaging': text(root, 'packaging') or 'jar'}
    return r

def has_classes(p):
    z = zipfile.ZipFile(p)
    if p.endswith('.aar'):
        return 'classes.jar' in z.namelist() and has_classes_jar(z.read('classes.jar'))
    return any(n.endswith('.class') for n in z.namelist())

def has_classes_jar(b):
    return any(n.endswith('.class') for n in zipfile.ZipFile(io.BytesIO(b)).namelist())

def artifact(g, a, v):
    """(artifactId, type) that holds the classes: the module itself, or a -android/-jvm sibling
    (a multiplatform root's own jar/aar holds only metadata). 'pom' when there are no classes."""
    info = pom(g, a, v)
    if info is None:
        return None
    pk = {'bundle': 'jar'}.get(info['packaging'], info['packaging'])
    own = fetch(g, a, v, pk) if pk in ('aar', 'jar') else None
    if own and (has_classes(own) or '-android' in a or a.endswith('-jvm')):
        return a, pk
    for sib, ext in ((a + '-android', 'aar'), (a + '-jvm', 'jar'), (a + '-android', 'jar')):
        if pom(g, sib, v) and fetch(g, sib, v, ext):
            return sib, ext
    if own:
        return (a, pk) if pk == 'aar' else (a, 'pom')
    return (a, 'pom') if info['packaging'] == 'pom' else None

def resolve(roots, alias, pins):
    best, done, arts = {}, set(), {}
    todo = list(roots)
    with ThreadPoolExecutor(6) as ex:
        while todo:
            level = []
            for g, a, v in todo:
                a = alias.get((g, a), a)
                v = pins.get((g, a), v)
                if SKIP.match(f'{g}:{a}'):
                    continue
                cur = best.get((g, a))
                if cur is None or vkey(v) > vkey(cur):
                    best[(g, a)] = v
                    if (g, a, v) not in done:
                        done.add((g, a, v)); level.append((g, a, v))
            arts.update(zip(level, ex.map(lambda t: artifact(*t), level)))
            todo = [d for (g, a, v) in level if arts[(g, a, v)]
                    for d in POMS[(g, arts[(g, a, v)][0], v)]['deps']]
    return best, arts

def main():
    roots, plain = [], set()
    for line in open(sys.argv[1]):
        line = line.split('#')[0].split()
        if line:
            g, a, v = line[0].split(':')[:3]
            roots.append((g, a, v))
            if line[1:] == ['plain']:
                plain.add((g, a))
    alias, pins = {}, {}
    while True:  # again with each multiplatform root named by its -android/-jvm sibling, and
        # each AndroidX group at one version (the constraints that Gradle reads from .module files)
        best, arts = resolve(roots, alias, pins)
        new = {(g, a): f[0] for (g, a, v), f in arts.items() if f and f[0] != a}
        top = {}
        for (g, a), v in best.items():
            if g.startswith('androidx.') and arts.get((g, a, v)):
                if g not in top or vkey(v) > vkey(top[g]):
                    top[g] = v
        newpins = {}
        for (g, a), v in best.items():
            if g in top and v != top[g] and (artifact(g, a, top[g]) or ('', 'pom'))[1] != 'pom':
                newpins[(g, a)] = top[g]
        if all(alias.get(k) == x for k, x in new.items()) and all(pins.get(k) == x for k, x in newpins.items()):
            break
        alias.update(new); pins.update(newpins)
    keys = sorted(best)
    found = [arts[(k[0], k[1], best[k])] for k in keys]
    missing = [k + (best[k],) for k, f in zip(keys, found) if f is None]
    seen = set()
    for (g, a), f in zip(keys, found):
        v = best[(g, a)]
        if f is None:
            continue
        if f[1] == 'pom' or (g, f[0]) in seen:
            continue
        seen.add((g, f[0]))
        if (g, a) in plain:
            print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>')
            continue
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{f[0]}</artifactId>'
              f'<version>{v}</version><type>{f[1]}</type><exclusions><exclusion>'
              f'<groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    for m in missing:
        print('NOT SERVED: ' + ':'.join(m), file=sys.stderr)

main()
