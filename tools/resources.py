#!/usr/bin/env python3
"""Compiles the app's resources with Debian's aapt (v1, API 29) and writes the R classes.

Usage: resources.py APP_DIR AARS_DIR TARGET_DIR

  APP_DIR     app module (reads src/main/AndroidManifest.xml and src/main/res)
  AARS_DIR    unzipped AARs, one folder each (res/, R.txt, AndroidManifest.xml)
  TARGET_DIR  build output; writes there:
                res-libs/<aar>/res               filtered copies of the AARs' res/ (cached)
                resources.ap_, R.txt             aapt's binary resources and symbols
                generated-sources/r/             the app's R (aapt -m), for kotlinc and javac
                generated-sources/lib-r/         one R per library package, for javac alone
                generated-test-resources/com/android/tools/test_config.properties
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def framework_attrs(cache_file):
    """Names of the android: attrs that the API 29 framework defines."""
    if not os.path.exists(cache_file):
        dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], check=True,
                              capture_output=True, text=True).stdout
        names = sorted(set(re.findall(r'spec resource 0x\w+ android:attr/(\w+)', dump)))
        with open(cache_file, 'w') as f:
            f.write('\n'.join(names))
    with open(cache_file) as f:
        return set(f.read().split())


# ---------------------------------------------------------------- (a) filtering library res

def res_files(res_dir):
    for folder in sorted(os.listdir(res_dir)):
        path = os.path.join(res_dir, folder)
        if os.path.isdir(path):
            for name in sorted(os.listdir(path)):
                yield folder, name, os.path.join(path, name)


def api_level(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def read_macros(res_dir):
    """Material's <macro name="x">value</macro>, from every values folder."""
    macros = {}
    for folder, name, path in res_files(res_dir):
        if folder.startswith('values') and name.endswith('.xml'):
            with open(path, encoding='utf-8') as f:
                for key, value in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', f.read(), re.S):
                    macros[key] = value.strip()
    return macros


def expand_macros(text, macros):
    # A macro's value may itself name a macro, so repeat until none is left.
    pattern = re.compile(r'@macro/([\w.]+)')
    while pattern.search(text):
        text = pattern.sub(lambda m: macros[m.group(1)], text)
    return text


def dedupe_styleable(block):
    """Keeps the first of duplicate <attr name=".."> in one declare-styleable block."""
    seen = set()

    def keep_first(m):
        name = re.search(r'name="([^"]+)"', m.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return m.group(0)
    return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?[^/]>.*?</attr>', keep_first, block, flags=re.S)


def drop_unknown(pattern, known, text):
    """Removes each match of pattern whose android: attr name (group 1) API 29 lacks."""
    return re.sub(pattern, lambda m: m.group(0) if m.group(1) in known else '', text, flags=re.S)


def filter_values(text, known):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id(\s[^>]*?)/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id(\s[^>]*?[^/])>(.*?)</id>', r'<item type="id"\1>\2</item>', text, flags=re.S)
    text = re.sub(r'<font(\s[^>]*?)>(.*?)</font>', r'<item type="font"\1>\2</item>', text, flags=re.S)
    text = re.sub(r'<dimen(\s[^>]*)>(\s*-?[\d.]+%p?\s*)</dimen>',
                  r'<item type="dimen" format="fraction"\1>\2</item>', text)
    for tag in ('item', 'attr'):
        text = drop_unknown(r'<%s\s[^>]*?name="android:(\w+)"[^>]*?(?:/>|>.*?</%s>)' % (tag, tag), known, text)

    def fix_styleable(m):
        block = dedupe_styleable(m.group(0))
        return re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), block)
    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', fix_styleable, text, flags=re.S)


def filter_xml(text, known):
    text = text.replace('"@id/', '"@+id/')
    return drop_unknown(r'\s+android:(\w+)="[^"]*"', known, text)


def filter_res(src, dst, known):
    macros = read_macros(src)
    for folder, name, path in res_files(src):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        out = os.path.join(dst, folder, name)
        if not name.endswith('.xml'):
            shutil.copyfile(path, out)
            continue
        with open(path, encoding='utf-8') as f:
            text = expand_macros(f.read(), macros)
        text = filter_values(text, known) if folder.startswith('values') else filter_xml(text, known)
        with open(out, 'w', encoding='utf-8') as f:
            f.write(text)


def fingerprint(res_dir):
    h = hashlib.sha1(open(__file__, 'rb').read())
    for folder, name, path in res_files(res_dir):
        st = os.stat(path)
        h.update(('%s/%s %d %d\n' % (folder, name, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


def filtered_libs(aars_dir, out_dir, known):
    """Filters every AAR with a non-empty res/ into out_dir; returns {aar: filtered res dir}."""
    libs = {}
    for aar in sorted(os.listdir(aars_dir)):
        src = os.path.join(aars_dir, aar, 'res')
        if not os.path.isdir(src) or not any(True for _ in res_files(src)):
            continue
        dst = os.path.join(out_dir, aar, 'res')
        stamp = os.path.join(out_dir, aar, 'stamp')
        sig = fingerprint(src)
        if not (os.path.exists(stamp) and open(stamp).read() == sig):
            shutil.rmtree(os.path.join(out_dir, aar), ignore_errors=True)
            filter_res(src, dst, known)
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            with open(stamp, 'w') as f:
                f.write(sig)
        if os.path.isdir(dst):
            libs[aar] = dst
    return libs


# ---------------------------------------------------------------- (c) library R classes

def read_symbols(path):
    """R.txt -> ({(type, name): value} of plain fields, {styleable: [(entry, lib value)]}, arrays).
    In R.txt each int[] styleable line is followed by its entries, in index order."""
    fields, styleables, arrays = {}, {}, {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            jtype, rtype, name, value = parts[0], parts[1], parts[2], parts[3].strip()
            if jtype == 'int[]':
                current = styleables.setdefault(name, [])
                arrays[name] = parse_array(value)
            elif rtype == 'styleable':
                current.append((name, int(value)))
            else:
                fields[(rtype, name)] = value
    return fields, styleables, arrays


def library_r(lib, app):
    """The library's own fields, with the app's ids. Each styleable array is rebuilt from the
    app's ids, sorted. An entry the app lacks keeps the library's own id: the framework id of an
    android: attr that the filter dropped, or 0. A field whose resource the app lacks (it was only
    in a -v30+ folder) is 0. Returns ({type: [(java type, name, value)]}, count of those gaps)."""
    lib_fields, lib_styleables, lib_arrays = lib
    app_fields, app_styleables, app_arrays = app
    out, gaps = {}, 0
    for (rtype, name) in lib_fields:
        value = app_fields.get((rtype, name))
        gaps += value is None
        out.setdefault(rtype, []).append(('int', name, value or '0'))
    for array, entries in lib_styleables.items():
        app_ids = dict((n, app_arrays[array][i]) for n, i in app_styleables.get(array, []))
        pairs = sorted((app_ids.get(name, lib_arrays[array][index]), name) for name, index in entries)
        values = ', '.join('0x%08x' % i for i, _ in pairs)
        out.setdefault('styleable', []).append(('int[]', array, '{ %s }' % values))
        out['styleable'] += [('int', n, str(i)) for i, (_, n) in enumerate(pairs)]
    return out, gaps


def parse_array(text):
    return [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', text)]


def write_r_class(out_dir, package, fields):
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(fields):
        lines.append('  public static final class %s {' % rtype)
        for jtype, name, value in fields[rtype]:
            final = ' final' if jtype == 'int' else ''
            lines.append('    public static%s %s %s = %s;' % (final, jtype, name, value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out_dir, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')


def manifest_package(path):
    return ET.parse(path).getroot().get('package')


# ---------------------------------------------------------------- main

def main(app_dir, aars_dir, target):
    manifest = os.path.abspath(os.path.join(app_dir, 'src/main/AndroidManifest.xml'))
    app_res = os.path.join(app_dir, 'src/main/res')
    r_out = os.path.join(target, 'generated-sources/r')
    lib_r_out = os.path.join(target, 'generated-sources/lib-r')
    config_dir = os.path.join(target, 'generated-test-resources/com/android/tools')
    os.makedirs(target, exist_ok=True)

    known = framework_attrs(os.path.join(target, 'framework-attrs.txt'))
    libs = filtered_libs(aars_dir, os.path.join(target, 'res-libs'), known)

    # Libraries with more symbols (those that depend on others) take precedence.
    def symbol_count(aar):
        r_txt = os.path.join(aars_dir, aar, 'R.txt')
        return os.path.getsize(r_txt) if os.path.exists(r_txt) else 0
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK]
    if os.path.isdir(app_res):
        cmd += ['-S', app_res]
    for aar in sorted(libs, key=symbol_count, reverse=True):
        cmd += ['-S', libs[aar]]
    # The libraries' assets (libphonenumber's metadata, for one) go into the same package.
    assets = os.path.join(target, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for aar in sorted(os.listdir(aars_dir)):
        if os.path.isdir(os.path.join(aars_dir, aar, 'assets')):
            shutil.copytree(os.path.join(aars_dir, aar, 'assets'), assets, dirs_exist_ok=True)
    cmd += ['-A', assets]
    cmd += ['-J', r_out, '--output-text-symbols', target, '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)

    app = read_symbols(os.path.join(target, 'R.txt'))
    own_package = manifest_package(manifest)
    by_package = {}
    for aar in sorted(os.listdir(aars_dir)):
        r_txt = os.path.join(aars_dir, aar, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = manifest_package(os.path.join(aars_dir, aar, 'AndroidManifest.xml'))
            merged = by_package.setdefault(package, ({}, {}, {}))
            for into, part in zip(merged, read_symbols(r_txt)):
                into.update(part)
    shutil.rmtree(lib_r_out, ignore_errors=True)
    gaps = 0
    for package, symbols in by_package.items():
        if package != own_package:
            fields, missing = library_r(symbols, app)
            write_r_class(lib_r_out, package, fields)
            gaps += missing
    if gaps:
        print('resources.py: %d library R fields have no resource under API 29 and are 0' % gaps)

    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(target, 'resources.ap_')))
        f.write('android_custom_package=%s\n' % own_package)


if __name__ == '__main__':
    if len(sys.argv) != 4:
        sys.exit(__doc__)
    main(*sys.argv[1:])
