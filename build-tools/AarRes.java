import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Makes the res/ folders of unpacked AARs digestible by aapt v1 linked against an older framework-res.apk.
 *
 * prepare AARS_DIR OUT_DIR FRAMEWORK_DUMP PACKAGES_FILE APP_RES_DIR IDS_RES_DIR FRAMEWORK_API_LEVEL
 *   FRAMEWORK_DUMP is the output of "aapt dump resources framework-res.apk".
 *   copies AARS_DIR/NAME/res to OUT_DIR/NAME/res, with these fixes (aapt2-era resources that aapt v1 rejects):
 *   - folders qualified -vNN with NN above the framework's API level are left out;
 *   - values: <id name=x/> becomes <item type="id" name=x/>; a duplicated <attr> in a declare-styleable is kept once;
 *     <macro>, <overlayable>, <staging-public-group*> are dropped;
 *   - android: attrs that the framework lacks: dropped from styles; in a declare-styleable renamed to
 *     compat_android_X (the R field S_android_X is then added back by "patch-r");
 *   - other XML: android: attributes the framework lacks, and values pointing at missing @android: resources, are dropped.
 *   - <dimen> holding a fraction (30%) becomes <item type="dimen" format="fraction">;
 *   - aapt2 macros (<macro name=m>, used as @macro/m) are expanded in place;
 *   Writes the AARs' manifest packages, joined by ':', to PACKAGES_FILE, and IDS_RES_DIR/values/ids.xml declaring every
 *   id that any XML of the app or the AARs names (aapt v1 refuses @id/x before an @+id/x; aapt2 did not).
 * patch-r R_DIR
 *   in every generated R.java adds styleable fields S_android_X = S_compat_android_X.
 */
public class AarRes {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final Set<String> fw = new HashSet<>();   // "attr/theme", "color/white", ...
  static int apiLevel;
  static int changedFiles = 0;
  static final Set<String> compatDefined = new HashSet<>();
  static final Set<String> ids = new TreeSet<>();
  static final Pattern ID_REF = Pattern.compile("(?<![\\w:])@\\+?id/([A-Za-z0-9_.]+)");

  static void collectIds(String text) {
    Matcher m = ID_REF.matcher(text);
    while (m.find()) ids.add(m.group(1));
  }

  public static void main(String[] a) throws Exception {
    if (a[0].equals("patch-r")) { patchR(Paths.get(a[1])); return; }
    // prepare AARS_DIR OUT_DIR FRAMEWORK_DUMP PACKAGES_FILE APP_RES_DIR IDS_RES_DIR FRAMEWORK_API_LEVEL
    Path aars = Paths.get(a[1]), out = Paths.get(a[2]);
    apiLevel = Integer.parseInt(a[7]);
    loadFramework(Paths.get(a[3]));
    collectMacros(aars);
    List<String> pkgs = new ArrayList<>();
    try (Stream<Path> s = Files.list(aars)) {
      for (Path aar : s.sorted().collect(Collectors.toList())) {
        Path man = aar.resolve("AndroidManifest.xml");
        if (Files.exists(man)) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
          if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
        }
        Path res = aar.resolve("res");
        if (Files.isDirectory(res)) copyRes(res, out.resolve(aar.getFileName()).resolve("res"));
      }
    }
    Files.writeString(Paths.get(a[4]), String.join(":", pkgs));
    // aapt v1 wants an id declared (@+id) before a layout points at it with @id; aapt2 did not care.
    // Declare every id that any layout, menu or values file names, in a res folder of lowest rank.
    Path appRes = Paths.get(a[5]);
    if (Files.isDirectory(appRes)) try (Stream<Path> s = Files.walk(appRes)) {
      for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) collectIds(Files.readString(f));
    }
    Path idsValues = Paths.get(a[6]).resolve("values");
    Files.createDirectories(idsValues);
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsValues.resolve("ids.xml"), sb.append("</resources>\n").toString());
    System.out.println("AarRes: " + pkgs.size() + " packages, " + changedFiles + " resource files rewritten for aapt v1 / API " + apiLevel);
  }

  static void loadFramework(Path dump) throws IOException {
    Pattern p = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+)/([^:]+):");
    for (String line : Files.readAllLines(dump)) {
      Matcher m = p.matcher(line);
      if (m.find()) fw.add(m.group(1) + "/" + m.group(2));
    }
  }

  // aapt2's <macro name="m">value</macro>, used as @macro/m, is unknown to aapt v1: expand them in place
  static final Map<String, String> macros = new HashMap<>();
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  static void collectMacros(Path aars) throws Exception {
    List<Path> files;
    try (Stream<Path> s = Files.walk(aars)) {
      files = s.filter(p -> p.getParent() != null && p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (Path f : files) {
      if (!Files.readString(f).contains("<macro")) continue;
      for (Element e : children(parse(f).getDocumentElement()))
        if (e.getTagName().equals("macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
    }
  }

  static String expandMacros(String v) {
    for (int i = 0; i < 10 && v.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(v);
      StringBuffer sb = new StringBuffer();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      m.appendTail(sb);
      v = sb.toString();
    }
    return v;
  }

  static boolean expandAll(Node n) {
    boolean changed = false;
    if (n instanceof Element) {
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr at = (Attr) attrs.item(i);
        if (at.getValue().contains("@macro/")) { at.setValue(expandMacros(at.getValue())); changed = true; }
      }
    } else if (n instanceof Text && n.getNodeValue().contains("@macro/")) {
      n.setNodeValue(expandMacros(n.getNodeValue()));
      changed = true;
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) changed |= expandAll(c);
    return changed;
  }

  static boolean fwHasAttr(String name) { return fw.contains("attr/" + name); }

  /** true if value refers to an android resource that the framework lacks */
  static boolean missingRef(String v) {
    if (v == null) return false;
    v = v.trim();
    Matcher m = Pattern.compile("^[@?]\\*?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)$").matcher(v);
    if (!m.find()) return false;
    String type = m.group(1) == null ? "attr" : m.group(1);
    return !fw.contains(type + "/" + m.group(2));
  }

  static boolean dirTooNew(String dirName) {
    Matcher m = Pattern.compile("-v(\\d+)(?=-|$)").matcher(dirName);
    return m.find() && Integer.parseInt(m.group(1)) > apiLevel;
  }

  static void copyRes(Path res, Path dst) throws Exception {
    try (Stream<Path> dirs = Files.list(res)) {
      for (Path dir : dirs.collect(Collectors.toList())) {
        String dn = dir.getFileName().toString();
        if (!Files.isDirectory(dir) || dirTooNew(dn)) continue;
        Path dd = dst.resolve(dn);
        Files.createDirectories(dd);
        try (Stream<Path> files = Files.list(dir)) {
          for (Path f : files.collect(Collectors.toList())) {
            Path df = dd.resolve(f.getFileName());
            if (f.toString().endsWith(".xml")) {
              collectIds(Files.readString(f));
              Document doc = parse(f);
              boolean changed = dn.startsWith("values") ? fixValues(doc) : fixXml(doc.getDocumentElement());
              if (!macros.isEmpty()) changed |= expandAll(doc.getDocumentElement());
              if (changed) { write(doc, df); changedFiles++; continue; }
            }
            Files.copy(f, df, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }

  static Document parse(Path f) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(f.toFile());
  }

  static void write(Document doc, Path f) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }

  static boolean fixValues(Document doc) {
    boolean changed = false;
    Element root = doc.getDocumentElement();
    for (Element e : children(root)) {
      String tag = e.getTagName();
      if (tag.equals("id")) {
        Element item = doc.createElement("item");
        item.setAttribute("type", "id");
        item.setAttribute("name", e.getAttribute("name"));
        root.replaceChild(item, e);
        changed = true;
      } else if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
        // aapt v1 refuses a fraction in <dimen>; it takes it as an <item type="dimen" format="fraction">
        Element item = doc.createElement("item");
        item.setAttribute("name", e.getAttribute("name"));
        item.setAttribute("type", "dimen");
        item.setAttribute("format", "fraction");
        item.setTextContent(e.getTextContent().trim());
        root.replaceChild(item, e);
        changed = true;
      } else if (tag.equals("macro") || tag.equals("overlayable") || tag.startsWith("staging-public-group")) {
        root.removeChild(e);
        changed = true;
      } else if (tag.equals("declare-styleable")) {
        Set<String> seen = new HashSet<>();
        for (Element at : children(e)) {
          String n = at.getAttribute("name");
          if (!seen.add(n)) { e.removeChild(at); changed = true; continue; }
          if (n.startsWith("android:") && fwHasAttr(n.substring(8)) && (at.hasAttribute("format") || at.hasChildNodes())) {
            // aapt v1: a format on a framework attr reads as a second definition
            at.removeAttribute("format");
            while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
            changed = true;
          }
          if (n.startsWith("android:") && !fwHasAttr(n.substring(8))) {
            at.setAttribute("name", "compat_android_" + n.substring(8));
            // define it once; later styleables only point at it
            if (compatDefined.add(n)) at.setAttribute("format", "reference|string|color|dimension|boolean|integer|float|fraction");
            else at.removeAttribute("format");
            while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
            changed = true;
          }
        }
      } else if (tag.equals("style") || tag.equals("array") || tag.endsWith("-array")) {
        for (Element it : children(e)) {
          String n = it.getAttribute("name");
          if ((n.startsWith("android:") && !fwHasAttr(n.substring(8))) || missingRef(it.getTextContent())) {
            e.removeChild(it); changed = true;
          }
        }
        if (missingRef(e.getAttribute("parent"))) { e.removeAttribute("parent"); changed = true; }
      } else if (missingRef(e.getTextContent())) {
        System.out.println("AarRes: warning: " + tag + " " + e.getAttribute("name") + " points at a missing framework resource");
      }
    }
    return changed;
  }

  static boolean fixXml(Element e) {
    boolean changed = false;
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr at = (Attr) attrs.item(i);
      boolean unknown = ANDROID_NS.equals(at.getNamespaceURI()) && !fwHasAttr(at.getLocalName());
      if (unknown || missingRef(at.getValue())) { e.removeAttributeNode(at); changed = true; }
    }
    for (Element c : children(e)) changed |= fixXml(c);
    return changed;
  }

  static void patchR(Path rDir) throws IOException {
    Pattern field = Pattern.compile("public static (?:final )?int (\\w+)_compat_android_(\\w+)\\s*=\\s*(\\d+);");
    List<Path> rs;
    try (Stream<Path> s = Files.walk(rDir)) { rs = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList()); }
    int added = 0;
    for (Path r : rs) {
      String src = Files.readString(r);
      Matcher m = field.matcher(src);
      StringBuilder extra = new StringBuilder();
      while (m.find()) {
        String alias = m.group(1) + "_android_" + m.group(2);
        if (!src.contains(" " + alias + "=") && !src.contains(" " + alias + " ="))
          extra.append("        public static final int ").append(alias).append(" = ").append(m.group(3)).append(";\n");
      }
      if (extra.length() == 0) continue;
      int at = src.indexOf("public static final class styleable {");
      int brace = src.indexOf('\n', at) + 1;
      Files.writeString(r, src.substring(0, brace) + extra + src.substring(brace));
      added++;
    }
    System.out.println("AarRes: patched styleable aliases into " + added + " R.java files");
  }
}
