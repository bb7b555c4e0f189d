#!/usr/bin/env python3
"""Writes a view binding class for each layout of the app, as AGP's view binding would.

Usage: bindings.py APP_DIR OUT_DIR [JAVA_SRC_DIR]

Reads APP_DIR/src/main/res/layout*/*.xml and writes OUT_DIR/com/dorralia/raftr/databinding/
<Name>Binding.java for each layout whose class is not already in JAVA_SRC_DIR (by default
APP_DIR/src/main/java).
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

PACKAGE = 'com.dorralia.raftr'
ANDROID = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
VIEW = 'android.view.View'
ANDROID_VIEW = {'View', 'ViewGroup', 'ViewStub', 'TextureView', 'SurfaceView'}
BASE_IMPORTS = ['android.view.LayoutInflater', VIEW, 'android.view.ViewGroup',
                'androidx.annotation.NonNull', 'androidx.annotation.Nullable',
                'androidx.viewbinding.ViewBinding', 'androidx.viewbinding.ViewBindings']


def binding_name(layout):
    return ''.join(p[:1].upper() + p[1:] for p in layout.split('_') if p) + 'Binding'


def field_name(view_id):
    parts = [p for p in re.split(r'[_.]', view_id) if p]
    name = parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])
    return name[:1].lower() + name[1:]


def view_class(tag):
    if '.' in tag:
        return tag.replace('$', '.')
    if tag in ANDROID_VIEW:
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.' + tag
    return 'android.widget.' + tag


def element_class(el):
    override = el.get(TOOLS + 'viewBindingType')
    if override:
        return view_class(override)
    return view_class(el.get('class') if el.tag == 'view' else el.tag)


def parse_id(el):
    m = re.match(r'@\+?id/(.+)', el.get(ANDROID + 'id', ''))
    return m.group(1).replace('.', '_') if m else None


def read_layout(path):
    """-> (root class or None for <merge>, root id, {id: (kind, type)}) for one config."""
    root = ET.parse(path).getroot()
    if root.get(TOOLS + 'viewBindingIgnore') == 'true' or root.tag == 'layout':
        return None
    views = {}
    for el in root.iter():
        view_id = parse_id(el)
        if el is root or view_id is None or el.tag in ('fragment', 'merge'):
            continue
        if el.tag == 'include':
            views[view_id] = ('include', el.get('layout', '').split('/')[-1])
        else:
            views[view_id] = ('view', element_class(el))
    merge = root.tag == 'merge'
    return (None if merge else element_class(root)), (None if merge else parse_id(root)), views


class Field:
    def __init__(self, view_id, kind, type_, nullable, is_root):
        self.id, self.kind, self.type, self.nullable, self.is_root = view_id, kind, type_, nullable, is_root
        self.name = field_name(view_id)


def merge_configs(configs, layouts, merge_layouts):
    """Joins the same layout's configs (layout, layout-land, ...): union of ids, @Nullable where
    an id is not in every config, View where the configs disagree on a type."""
    roots = {c[0] for c in configs}
    root_type = roots.pop() if len(roots) == 1 else VIEW
    fields = []
    ids = sorted({i for c in configs for i in c[2]} | {c[1] for c in configs if c[1]})
    for view_id in ids:
        found = [c[2].get(view_id) or (c[1] == view_id and ('view', c[0])) for c in configs]
        kinds = {f for f in found if f}
        kind, type_ = kinds.pop() if len(kinds) == 1 else ('view', VIEW)
        is_root = all(c[1] == view_id for c in configs)
        nullable = not all(found) or (not is_root and any(c[1] == view_id for c in configs))
        if kind == 'include' and type_ not in layouts:
            kind, type_ = 'view', VIEW
        elif kind == 'include' and type_ in merge_layouts:
            kind = 'include_merge'
        fields.append(Field(view_id, kind, type_, nullable, is_root))
    fields.sort(key=lambda f: f.name)
    return root_type, fields


def wrap(head, items, tail, indent):
    """head + items joined by ', ' + tail, wrapped at 100 columns."""
    lines, line = [], head
    for i, item in enumerate(items):
        piece = item + (', ' if i < len(items) - 1 else tail)
        if len(line) + len(piece.rstrip()) > 100 and line.strip() != head.strip():
            lines.append(line.rstrip())
            line = indent + piece
        else:
            line += piece
    if not items:
        line += tail
    lines.append(line)
    return lines


class Names:
    """Imports, and the simple or qualified name code uses for each class."""
    def __init__(self, own, reserved):
        self.taken = {c.split('.')[-1]: c for c in BASE_IMPORTS}
        self.taken.update({n: PACKAGE + '.databinding.' + n for n in reserved | {own}})
        self.taken['R'] = PACKAGE + '.R'
        self.used = set()

    def __call__(self, qualified):
        simple = qualified.split('.')[-1]
        if self.taken.setdefault(simple, qualified) != qualified:
            return qualified
        self.used.add(qualified)
        return simple

    def imports(self):
        wanted = sorted(self.used | set(BASE_IMPORTS))
        groups = [[c for c in wanted if c.startswith('android.')],
                  [c for c in wanted if c.startswith('androidx.')],
                  [c for c in wanted if not c.startswith(('android.', 'androidx.'))] + [PACKAGE + '.R']]
        out = []
        for group in groups:
            if group:
                out += ['import %s;' % c for c in group] + ['']
        return out


def generate(layout, root_type, fields):
    cls = binding_name(layout)
    merge = root_type is None
    names = Names(cls, {binding_name(f.type) for f in fields if f.kind.startswith('include')})
    root = names(root_type or VIEW)

    def jtype(f):
        return binding_name(f.type) if f.kind.startswith('include') and f.type else names(f.type)

    def note(f):
        return '@Nullable' if f.nullable else '@NonNull'
    body = ['public final class %s implements ViewBinding {' % cls,
            '  @NonNull', '  private final %s rootView;' % root, '']
    for f in fields:
        body += ['  %s' % note(f), '  public final %s %s;' % (jtype(f), f.name), '']
    params = ['@NonNull %s rootView' % root] + ['%s %s %s' % (note(f), jtype(f), f.name) for f in fields]
    body += wrap('  private %s(' % cls, params, ') {', '      ')
    body += ['    this.rootView = rootView;'] + ['    this.%s = %s;' % (f.name, f.name) for f in fields]
    body += ['  }', '', '  @Override', '  @NonNull', '  public %s getRoot() {' % root,
             '    return rootView;', '  }', '']
    if merge:
        body += ['  @NonNull',
                 '  public static %s inflate(@NonNull LayoutInflater inflater,' % cls,
                 '      @NonNull ViewGroup parent) {',
                 '    if (parent == null) {',
                 '      throw new NullPointerException("parent");',
                 '    }',
                 '    inflater.inflate(R.layout.%s, parent);' % layout,
                 '    return bind(parent);', '  }', '']
    else:
        body += ['  @NonNull',
                 '  public static %s inflate(@NonNull LayoutInflater inflater) {' % cls,
                 '    return inflate(inflater, null, false);', '  }', '',
                 '  @NonNull',
                 '  public static %s inflate(@NonNull LayoutInflater inflater,' % cls,
                 '      @Nullable ViewGroup parent, boolean attachToParent) {',
                 '    View root = inflater.inflate(R.layout.%s, parent, false);' % layout,
                 '    if (attachToParent) {', '      parent.addView(root);', '    }',
                 '    return bind(root);', '  }', '']
    required = any(not f.nullable and not f.is_root and f.kind != 'include_merge' for f in fields)
    pad = '      ' if required else '    '
    lookups, args = [], ['rootView' if merge else '(%s) rootView' % root]
    for f in fields:
        t = jtype(f)
        if f.is_root:
            lookups += [pad + '%s %s = (%s) rootView;' % (t, f.name, t), '']
            args.append(f.name)
            continue
        if f.kind == 'include_merge':
            lookups += [pad + '%s binding_%s = %s.bind(rootView);' % (t, f.name, t), '']
            args.append('binding_' + f.name)
            continue
        var_type = 'View' if f.kind == 'include' else t
        if f.nullable:
            lookups.append(pad + '%s %s = ViewBindings.findChildViewById(rootView, R.id.%s);'
                           % (var_type, f.name, f.id))
        else:
            lookups += [pad + 'id = R.id.%s;' % f.id,
                        pad + '%s %s = ViewBindings.findChildViewById(rootView, id);' % (var_type, f.name),
                        pad + 'if (%s == null) {' % f.name, pad + '  break missingId;', pad + '}']
        if f.kind == 'include':
            bind = '%s.bind(%s)' % (t, f.name)
            if f.nullable:
                bind = '%s == null ? null : %s' % (f.name, bind)
            lookups.append(pad + '%s binding_%s = %s;' % (t, f.name, bind))
            args.append('binding_' + f.name)
        else:
            args.append(f.name)
        lookups.append('')
    ret = wrap(pad + 'return new %s(' % cls, args, ');', pad + '    ')
    body += ['  @NonNull', '  public static %s bind(@NonNull View rootView) {' % cls]
    if required:
        body += ['    int id;', '    missingId: {'] + lookups + ret + ['    }',
                 '    String missingId = rootView.getResources().getResourceName(id);',
                 '    throw new NullPointerException("Missing required view with ID: ".concat(missingId));']
    else:
        body += lookups + ret
    body += ['  }', '}']
    head = ['package %s.databinding;' % PACKAGE, ''] + names.imports()
    head += ['/** Generated by tools/bindings.py from the %s layout. */' % layout]
    return '\n'.join(head + body) + '\n'


def main(app_dir, out_dir, java_src=None):
    res = os.path.join(app_dir, 'src/main/res')
    java_src = java_src or os.path.join(app_dir, 'src/main/java')
    existing = os.path.join(java_src, *PACKAGE.split('.'), 'databinding')
    configs = {}
    for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
        if folder == 'layout' or folder.startswith('layout-'):
            for name in sorted(os.listdir(os.path.join(res, folder))):
                if name.endswith('.xml'):
                    parsed = read_layout(os.path.join(res, folder, name))
                    if parsed:
                        configs.setdefault(name[:-4], []).append(parsed)
    merge_layouts = {name for name, cs in configs.items() if all(c[0] is None for c in cs)}
    target = os.path.join(out_dir, *PACKAGE.split('.'), 'databinding')
    os.makedirs(target, exist_ok=True)
    for stale in os.listdir(target):
        os.remove(os.path.join(target, stale))
    count = 0
    for layout, cs in sorted(configs.items()):
        cls = binding_name(layout)
        if os.path.exists(os.path.join(existing, cls + '.java')):
            continue
        root_type, fields = merge_configs(cs, configs, merge_layouts)
        with open(os.path.join(target, cls + '.java'), 'w') as f:
            f.write(generate(layout, root_type, fields))
        count += 1
    print('bindings.py: %d binding classes in %s' % (count, target))


if __name__ == '__main__':
    if len(sys.argv) not in (3, 4):
        sys.exit(__doc__)
    main(*sys.argv[1:])
