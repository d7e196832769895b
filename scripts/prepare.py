#!/usr/bin/env python3
"""Does the Android Gradle plugin's part of the build for Maven (run by pom.xml in generate-sources):
unpacks the AARs that maven-dependency-plugin copied, makes R and resources.ap_ with Debian's aapt,
generates the view-binding classes from the layouts, lists the sources to compile (src/main/java and
stubs/, less the start's host) and writes Robolectric's test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile
from xml.etree import ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
PKG = 'ru.obterel.android'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def unpack_aars():
    main = set(os.listdir(os.path.join(T, 'aars/main'))) if os.path.isdir(os.path.join(T, 'aars/main')) else set()
    test_dir = os.path.join(T, 'aars/test')
    tests = set(os.listdir(test_dir)) - main if os.path.isdir(test_dir) else set()
    res_dirs, packages = [], []
    for name in sorted(main | tests):
        src = os.path.join(T, 'aars/main' if name in main else 'aars/test', name)
        out = os.path.join(T, 'aar', name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(src) as z:
                z.extractall(out)
        classes = os.path.join(T, 'classes' if name in main else 'test-classes')
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                extract_jar(jar, classes)
        if name in main:
            res = os.path.join(out, 'res')
            if os.path.isdir(res) and os.listdir(res):
                fixed = os.path.join(T, 'aar-res', name[:-4])
                if not os.path.isdir(fixed):
                    fix_res(res, fixed)
                res_dirs.append(fixed)
                packages.append(ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package'))
    return res_dirs, packages


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if info.is_dir() or n.endswith('module-info.class') or n.startswith('META-INF/versions/'):
                continue
            if n.startswith('META-INF/') and not n.endswith('.kotlin_module') and not n.startswith('META-INF/services/'):
                continue
            target = os.path.join(dest, n)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with z.open(info) as f, open(target, 'wb') as o:
                o.write(f.read())


def fix_res(res, out):
    """Rewrites the aapt2-era syntax that Debian's aapt 1 rejects."""
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(out, d), exist_ok=True)
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if not f.endswith('.xml'):
                shutil.copy(p, os.path.join(out, d, f))
                continue
            text = open(p, encoding='utf-8').read()
            if d.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<macro[^>]*>.*?</macro>', '', text, flags=re.S)
                text = re.sub(r'<dimen name="[^"]+">[\d.]+%</dimen>', '', text)
                text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
                text = re.sub(r'<item name="android:lStar"[^<]*</item>', '', text)
            else:
                text = text.replace('@id/', '@+id/')
            open(os.path.join(out, d, f), 'w', encoding='utf-8').write(text)


def select_sources():
    out = os.path.join(T, 'selected-sources/main')
    shutil.rmtree(out, ignore_errors=True)
    for base in ('src/main/java', 'stubs'):
        for dirpath, _, files in os.walk(os.path.join(ROOT, base)):
            for f in files:
                rel = os.path.relpath(os.path.join(dirpath, f), ROOT)
                if not f.endswith(('.kt', '.java')) or rel.startswith('stubs/host/'):
                    continue
                link = os.path.join(out, base.replace('/', '_'), os.path.relpath(dirpath, os.path.join(ROOT, base)), f)
                os.makedirs(os.path.dirname(link), exist_ok=True)
                os.symlink(os.path.join(dirpath, f), link)


def run_aapt(res_dirs, packages):
    gen = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-crunch', '--no-version-vectors', '-m', '-J', gen,
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-S', os.path.join(ROOT, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk',
            '--extra-packages', ':'.join(p for p in packages if p != PKG),
            '--min-sdk-version', '23', '--target-sdk-version', '29', '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)


def camel(name, upper=False):
    parts = [p for p in re.split(r'[_\W]+', name) if p]
    s = ''.join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def generate_bindings():
    out = os.path.join(T, 'generated-sources/bindings/ru/obterel/android/databinding')
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    layouts = {}
    res = os.path.join(ROOT, 'src/main/res')
    for d in sorted(os.listdir(res)) if os.path.isdir(res) else []:
        if d.startswith('layout'):
            for f in os.listdir(os.path.join(res, d)):
                layouts.setdefault(f[:-4], os.path.join(res, d, f))
    for name, path in layouts.items():
        root = ET.parse(path).getroot()
        cls = camel(name, True) + 'Binding'
        fields = []
        for el in root.iter():
            vid = el.get(ANDROID_NS + 'id')
            if not vid or el is root and el.tag == 'merge':
                continue
            vid = vid.split('/')[-1]
            if el.tag == 'include':
                fields.append((camel(vid), camel(el.get('layout').split('/')[-1], True) + 'Binding', vid, True))
            elif el.tag not in ('merge', 'fragment', 'requestFocus'):
                fields.append((camel(vid), view_class(el.tag), vid, False))
        root_type = 'android.view.View' if root.tag == 'merge' else view_class(root.tag)
        lines = ['package ru.obterel.android.databinding;', '',
                 '/** Generated by scripts/prepare.py from layout/' + name + '.xml. */',
                 'public final class ' + cls + ' implements androidx.viewbinding.ViewBinding {',
                 '  private final ' + root_type + ' rootView;']
        for f, t, _, _ in fields:
            lines.append('  public final ' + (t if '.' in t else 'ru.obterel.android.databinding.' + t) + ' ' + f + ';')
        lines.append('  private ' + cls + '(' + root_type + ' rootView' + ''.join(', ' + (t if '.' in t else t) + ' ' + f for f, t, _, _ in fields) + ') {')
        lines.append('    this.rootView = rootView;')
        for f, _, _, _ in fields:
            lines.append('    this.' + f + ' = ' + f + ';')
        lines.append('  }')
        lines.append('  @Override public ' + root_type + ' getRoot() { return rootView; }')
        lines.append('  public static ' + cls + ' inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }')
        lines.append('  public static ' + cls + ' inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {')
        if root.tag == 'merge':
            lines.insert(-1, '  public static ' + cls + ' inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) { return inflate(inflater, parent, true); }')
            lines.append('    inflater.inflate(ru.obterel.android.R.layout.' + name + ', parent, true);')
            lines.append('    return bind(parent);')
        else:
            lines.append('    android.view.View root = inflater.inflate(ru.obterel.android.R.layout.' + name + ', parent, false);')
            lines.append('    if (attachToParent) parent.addView(root);')
            lines.append('    return bind(root);')
        lines.append('  }')
        lines.append('  public static ' + cls + ' bind(android.view.View rootView) {')
        args = []
        for f, t, vid, inc in fields:
            find = 'rootView.findViewById(ru.obterel.android.R.id.' + vid + ')'
            if inc:
                lines.append('    ' + t + ' ' + f + ' = ' + t + '.bind(' + find + ');')
            else:
                lines.append('    ' + t + ' ' + f + ' = ' + find + ';')
            args.append(f)
        lines.append('    return new ' + cls + '((' + root_type + ') rootView' + ''.join(', ' + a for a in args) + ');')
        lines.append('  }')
        lines.append('}')
        open(os.path.join(out, cls + '.java'), 'w').write('\n'.join(lines) + '\n')


def write_test_config():
    d = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(d, exist_ok=True)
    assets = os.path.join(ROOT, 'src/main/assets')
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=' + os.path.join(ROOT, 'src/main/AndroidManifest.xml') + '\n')
        f.write('android_merged_assets=' + assets + '\n')
        f.write('android_resource_apk=' + os.path.join(T, 'resources.ap_') + '\n')
        f.write('android_custom_package=' + PKG + '\n')


if __name__ == '__main__':
    # Stale classes make Dagger skip factories: every build starts from empty class folders.
    for d in ('classes', 'test-classes', 'kapt-classes', 'kaptStubs', 'generated-sources/kapt', 'generated-sources/kaptKotlin'):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    res_dirs, packages = unpack_aars()
    select_sources()
    run_aapt(res_dirs, packages)
    generate_bindings()
    write_test_config()
