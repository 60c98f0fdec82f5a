#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources), run from the project root.

Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test} (their classes go
into target/classes or target/test-classes, as Maven puts no AAR on a class path), compiles
src/main/res with the AARs' resources by Debian's aapt 1 into target/app.ap_, and writes each
library's R class into target/generated-sources/r. The app's own R.java in src/main/java is the
source of truth: its ids are pinned through a public.xml made from it, and the build fails when
aapt gives a pinned name another value.

Usage: android-res.py FRAMEWORK_RES_APK
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

T = 'target'
MANIFEST = 'src/main/AndroidManifest.xml'
R_JAVA = 'src/main/java/com/nortatra/newmandalascan/R.java'


def unpack(kind, classes_dir, skip=()):
    """Unpacks target/aars/KIND/*.aar; returns [(package, res dir or None, R.txt path)]."""
    libs = []
    folder = os.path.join(T, 'aars', kind)
    if not os.path.isdir(folder):
        return libs
    for aar in sorted(os.listdir(folder)):
        if aar in skip:
            continue
        dest = os.path.join(T, 'aar', aar[:-4])
        if not os.path.exists(os.path.join(dest, '.done')):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                z.extractall(dest)
            for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
            patch_res(os.path.join(dest, 'res'))
            open(os.path.join(dest, '.done'), 'w').close()
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        res = os.path.join(dest, 'res')
        libs.append((package, res if os.path.isdir(res) and os.listdir(res) else None,
                     os.path.join(dest, 'R.txt')))
    return libs


def patch_res(res):
    """Rewrites the three aapt2-era constructs that aapt 1 rejects."""
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        if os.path.basename(os.path.dirname(path)).startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def read_symbols(path):
    """R.txt -> {(type, name): (java type, value text)}."""
    symbols = {}
    if os.path.exists(path):
        with open(path, encoding='utf-8') as f:
            for line in f:
                m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
                if m:
                    symbols[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return symbols


def read_r_java():
    """The app's R.java -> {(type, name): id}."""
    pinned, kind = {}, None
    with open(R_JAVA, encoding='utf-8') as f:
        for line in f:
            m = re.search(r'class (\w+) \{', line)
            if m:
                kind = m.group(1)
            m = re.search(r'int (\w+) = (\d+);', line)
            if m and kind != 'R':
                pinned[(kind, m.group(1))] = int(m.group(2))
    return pinned


def aapt(framework, res_dirs, symbols_dir):
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-I', framework, '-F', os.path.join(T, 'app.ap_'), '-J', symbols_dir,
           '--output-text-symbols', symbols_dir]
    for res in res_dirs:
        cmd += ['-S', res]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    subprocess.run(cmd, check=True)
    return read_symbols(os.path.join(symbols_dir, 'R.txt'))


def write_public(pinned, existing, folder):
    """public.xml pinning every R.java entry that exists as a resource."""
    os.makedirs(os.path.join(folder, 'values'), exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), value in sorted(pinned.items()):
        if (kind, name) in existing:
            if kind == 'id':
                lines.append('    <item type="id" name="%s"/>' % name)
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    lines.append('</resources>')
    with open(os.path.join(folder, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


def write_library_r(libs, symbols, out):
    """One R class per library package, holding the library's names with the app's ids."""
    shutil.rmtree(out, ignore_errors=True)
    packages = {}
    for package, _, rtxt in libs:
        for key in read_symbols(rtxt):
            if key in symbols:
                packages.setdefault(package, set()).add(key)
    for package, keys in packages.items():
        folder = os.path.join(out, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        body = ['package %s;' % package, '', 'public final class R {']
        for kind in sorted({k for k, _ in keys}):
            body.append('    public static final class %s {' % kind)
            for k, name in sorted(keys):
                if k == kind:
                    java_type, value = symbols[(k, name)]
                    body.append('        public static final %s %s = %s;' % (java_type, name, value))
            body.append('    }')
        body.append('}')
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write('\n'.join(body) + '\n')


def main():
    framework = sys.argv[1]
    main_libs = unpack('main', os.path.join(T, 'classes'))
    main_names = set(os.listdir(os.path.join(T, 'aars', 'main')))
    unpack('test', os.path.join(T, 'test-classes'), main_names)
    lib_res = [res for _, res, _ in main_libs if res]
    public_dir = os.path.join(T, 'public-res')
    shutil.rmtree(public_dir, ignore_errors=True)

    existing = aapt(framework, ['src/main/res'] + lib_res, os.path.join(T, 'aapt-first'))
    pinned = read_r_java()
    write_public(pinned, existing, public_dir)
    symbols = aapt(framework, [public_dir, 'src/main/res'] + lib_res, os.path.join(T, 'aapt'))

    wrong = ['%s.%s: R.java %d, aapt %s' % (k, n, v, symbols[(k, n)][1])
             for (k, n), v in sorted(pinned.items())
             if (k, n) in symbols and int(symbols[(k, n)][1], 16) != v]
    if wrong:
        sys.exit('Resource ids differ from R.java:\n' + '\n'.join(wrong))
    write_library_r(main_libs, symbols, os.path.join(T, 'generated-sources', 'r'))


if __name__ == '__main__':
    main()
