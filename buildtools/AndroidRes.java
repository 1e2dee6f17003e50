// Build step run by Maven (generate-sources) with `java buildtools/AndroidRes.java ...`: unpacks the AARs' classes, links
// the app's and the AARs' resources with Debian's aapt (v1), writes the R classes and Robolectric's test_config.properties,
// and links the first-commit sources that are brought into the build into target/src-included.
// Args: basedir androidAllJar frameworkResApk appPackage extraRPackage excludedGlobs
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main sets base and target once at the start, and the helpers read them, so main has to run
 * before any helper that uses them.
 */
public class AndroidRes {
    /**
     * base is the absolute project directory and target is base/target. Every generated file lives
     * under target.
     */
    static Path base, target;

    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        target = base.resolve("target");
        String androidAll = a[1], frameworkRes = a[2], appPackage = a[3], extraPackage = a[4];
        // Runs before the stamp check, so src-included is rebuilt on every run, even when the
        // resource steps are skipped. A missing sixth argument means no exclusions.
        linkSources(a.length > 5 ? a[5] : "");
        List<Path> runtime = aars("aar-runtime.txt"), test = aars("aar-test.txt");
        // An AAR that appears on both lists is unpacked only once, as a runtime AAR, with its
        // resources and symbols.
        test.removeAll(runtime);
        Path stamp = target.resolve("android-res.stamp");
        String fp = fingerprint(runtime, test, androidAll);
        // Skips all resource work when the fingerprint matches and resources.ap_ exists, so
        // deleting resources.ap_ forces a rerun. The stamp is written only at the very end, so a
        // run that failed after the inputs changed runs again next time.
        if (Files.exists(stamp) && Files.readString(stamp).equals(fp) && Files.exists(target.resolve("resources.ap_"))) return;
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path aarRes = target.resolve("aar-res");
        // Wiped so that resources from AARs dropped since the last run do not stay behind. Each
        // AAR gets its own numbered folder in runtime order, so files with the same name in
        // different AARs do not collide.
        deleteTree(aarRes);
        List<Path> resDirs = new ArrayList<>();
        Map<String, Set<String>> aarSymbols = new LinkedHashMap<>();
        int n = 0;
        for (Path aar : runtime) {
            Path res = unpackAar(aar, classes, aarRes.resolve(String.valueOf(n++)), aarSymbols);
            if (res != null) resDirs.add(res);
        }
        // A null resOut and null symbols mean test AARs give classes only, and those go into
        // test-classes.
        for (Path aar : test) unpackAar(aar, testClasses, null, null);
        // The returned apk is passed to aapt as a second -I, so app and AAR resources can refer to
        // framework resources that framework-res itself lacks.
        Path ext = buildAndroidExt(androidAll, frameworkRes);
        Path gen = target.resolve("generated-sources/r");
        // Wiped so that R classes for packages that are no longer present disappear.
        deleteTree(gen);
        Path rtxtDir = Files.createDirectories(target.resolve("r-txt"));
        // --auto-add-overlay lets the AAR -S directories add new resources rather than only
        // override existing ones. The app's own res directory is the first -S, so it takes
        // precedence over the AAR directories.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes, "-I", ext.toString(),
                "-J", Files.createDirectories(target.resolve("aapt-gen")).toString(), "--output-text-symbols", rtxtDir.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // Assets are linked only when the directory exists.
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        run(cmd);
        List<String> rtxt = Files.readAllLines(rtxtDir.resolve("R.txt"));
        // The app package and the extra package both get the full set of symbols from the same
        // R.txt, so their ids are identical.
        writeR(gen, appPackage, rtxt, null);
        writeR(gen, extraPackage, rtxt, null);
        // Each AAR package gets an R class limited to the names in its own R.txt, but with values
        // from the app's linked R.txt, so the ids match resources.ap_. AARs that share a package
        // have their name sets merged by computeIfAbsent.
        for (Map.Entry<String, Set<String>> e : aarSymbols.entrySet())
            if (!e.getKey().equals(appPackage) && !e.getKey().equals(extraPackage)) writeR(gen, e.getKey(), rtxt, e.getValue());
        // Robolectric reads com/android/tools/test_config.properties from the test classpath. It
        // points Robolectric at the manifest, the linked resources and the package of the R class.
        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
        // Written last, so the stamp stands only for a run that finished.
        Files.writeString(stamp, fp);
    }

    /** Symlinks every source under src/main/java that no excluded glob matches into target/src-included. */
    static void linkSources(String excluded) throws IOException {
        List<PathMatcher> globs = new ArrayList<>();
        for (String g : excluded.split("[,\\s]+")) if (!g.isBlank()) globs.add(FileSystems.getDefault().getPathMatcher("glob:" + g.trim()));
        Path src = base.resolve("src/main/java"), out = target.resolve("src-included");
        // Clearing the directory first drops links for files that were removed or have become
        // excluded.
        deleteTree(out);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = src.relativize(f);
                if (globs.stream().anyMatch(m -> m.matches(rel))) continue;
                Path link = out.resolve(rel.toString());
                Files.createDirectories(link.getParent());
                // The link points at the absolute source file, so edits to the source show through
                // without another run.
                Files.createSymbolicLink(link, f);
            }
        }
    }

    /**
     * Reads one file of paths separated by the platform path separator. A missing file gives an
     * empty list, and the list is mutable because main calls removeAll on it.
     */
    static List<Path> aars(String name) throws IOException {
        Path f = target.resolve(name);
        if (!Files.exists(f)) return new ArrayList<>();
        return Arrays.stream(Files.readString(f).trim().split(File.pathSeparator)).filter(s -> !s.isBlank())
                .map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * AARs enter the hash only by their paths. The other inputs are the android-all path, this
     * script, the manifest, and every res and assets file.
     */
    static String fingerprint(List<Path> runtime, List<Path> test, String androidAll) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update((runtime + "|" + test + "|" + androidAll).getBytes(StandardCharsets.UTF_8));
        md.update(Files.readAllBytes(base.resolve("buildtools/AndroidRes.java")));
        md.update(Files.readAllBytes(base.resolve("src/main/AndroidManifest.xml")));
        for (String dir : List.of("src/main/res", "src/main/assets")) {
            Path d = base.resolve(dir);
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> files = Files.walk(d)) {
                // Sorting keeps the hash independent of the order in which the directory walk
                // returns files.
                for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    // The relative name is hashed along with the content, so renaming a file
                    // changes the fingerprint.
                    md.update(d.relativize(f).toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(f));
                }
            }
        }
        // Gives 64 lowercase hex characters, the SHA-256 digest, and this string is compared
        // against the stamp file.
        return HexFormat.of().formatHex(md.digest());
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir; copies res/ (rewritten for aapt v1) into resOut. */
    static Path unpackAar(Path aar, Path classesDir, Path resOut, Map<String, Set<String>> symbols) throws IOException {
        Path res = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                // classes.jar and any jar under libs/ are unpacked into the same classes
                // directory.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzip(in, classesDir); }
                } else if (resOut != null && name.startsWith("res/") && !e.isDirectory()) {
                    Path out = resOut.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML files are rewritten, and other resource files are copied byte for
                    // byte.
                    if (name.endsWith(".xml")) data = rewrite(name, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                    // Stays null for an AAR without res files, and main then leaves it out of the
                    // aapt -S list.
                    res = resOut.resolve("res");
                }
            }
            if (symbols != null) {
                // Symbols are collected only when the AAR has both a manifest and an R.txt. The
                // package is taken from the first package="..." attribute in the manifest.
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml"), rtxt = zip.getEntry("R.txt");
                if (manifest != null && rtxt != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        Set<String> names = symbols.computeIfAbsent(m.group(1), k -> new HashSet<>());
                        for (String line : new String(zip.getInputStream(rtxt).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            String[] p = line.trim().split(" ");
                            // A line such as "int id foo 0x7f..." adds "id/foo", and "int[]
                            // styleable Bar { ... }" adds "styleable/Bar".
                            if (p.length >= 3) names.add(p[1] + "/" + p[2]);
                        }
                    }
                }
            }
        }
        // Macros are inlined only after every res file has been written, because a definition and
        // its uses can sit in different files.
        if (res != null) inlineMacros(res);
        return res;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Skips directories and META-INF, but keeps .kotlin_module files, which Kotlin uses to
            // find top-level declarations.
            if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
            Path out = dir.resolve(e.getName()).normalize();
            // An entry name such as "../x" normalizes to a path outside dir, and such entries are
            // skipped.
            if (!out.startsWith(dir)) continue;
            Files.createDirectories(out.getParent());
            // Copies only the current entry from the zip stream. A later jar overwrites a file
            // with the same name from an earlier one.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites the aapt2-only syntax that aapt v1 rejects. */
    static String rewrite(String name, String xml) {
        boolean values = name.startsWith("res/values");
        if (values) {
            // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and the next
            // line handles the form with an empty body.
            xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // Removes format from redeclared android: attributes, and covers both attribute
            // orders.
            xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
            xml = xml.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
            // For example, <dimen name="w">50%</dimen> becomes a fraction item with the value 50%.
            xml = xml.replaceAll("<dimen\\s+name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        } else {
            // Outside values, every "@id/x" reference becomes "@+id/x", so the id is declared
            // where it is used.
            xml = xml.replaceAll("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /**
     * Matches only macros whose body contains no '<'.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");

    /** Drops &lt;macro&gt; definitions and inlines their values wherever @macro/x is used. */
    static void inlineMacros(Path res) throws IOException {
        // Longest names come first. With macros "a" and "ab", replacing "a" first would turn
        // "@macro/ab" into a's value followed by "b".
        Map<String, String> macros = new TreeMap<>(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()));
        List<Path> xmls;
        try (Stream<Path> files = Files.walk(res)) { xmls = files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : xmls) {
            String s = Files.readString(f);
            Matcher m = MACRO.matcher(s);
            boolean found = false;
            // Definitions are collected from all files before any replacement, and a later
            // definition with the same name overwrites an earlier one.
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
            if (found) Files.writeString(f, MACRO.matcher(s).replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : xmls) {
            String s = Files.readString(f), t = s;
            // Up to three passes let a macro whose value uses another macro resolve, and the limit
            // ends the loop on cycles. References that stay unresolved are left as they are.
            for (int i = 0; i < 3 && t.contains("@macro/"); i++)
                for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey(), e.getValue());
            if (!t.equals(s)) Files.writeString(f, t);
        }
    }

    /** Builds a package "android" with the public resources that API 30-35 added, ids read from android-all's android.R. */
    static Path buildAndroidExt(String androidAll, String frameworkRes) throws Exception {
        Path dir = target.resolve("android-ext"), apk = target.resolve("android-ext.apk");
        deleteTree(dir);
        Path values = Files.createDirectories(dir.resolve("res/values"));
        Set<String> known = new HashSet<>();
        Map<String, Integer> typeIds = new HashMap<>();
        // For example, "spec resource 0x01010000 android:attr/theme:" gives group 1 "01010000",
        // type "attr" and name "theme".
        Pattern spec = Pattern.compile("spec resource 0x(01[0-9a-f]{6}) android:([a-z-]+)/(\\S+?):");
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) {
                    known.add(m.group(2) + "/" + m.group(3));
                    // Characters 2 to 4 of the id are the type byte. "01010000" gives "01", so tid
                    // is 1, and the first id seen for each type is kept.
                    typeIds.putIfAbsent(m.group(2), Integer.parseInt(m.group(1).substring(2, 4), 16));
                }
            }
        }
        p.waitFor();
        StringBuilder pub = new StringBuilder("<resources>\n"), vals = new StringBuilder("<resources>\n");
        // The null parent loader means android.R is loaded from the android-all jar only, not from
        // this tool's classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (String type : List.of("attr", "id", "style", "string", "dimen", "color", "integer", "bool", "drawable")) {
                Integer tid = typeIds.get(type);
                if (tid == null) continue;
                Class<?> c;
                // Loads the class without initializing it, and a type that android-all lacks is
                // skipped.
                try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
                for (java.lang.reflect.Field f : c.getFields()) {
                    int mod = f.getModifiers();
                    if (!java.lang.reflect.Modifier.isStatic(mod) || !java.lang.reflect.Modifier.isFinal(mod) || f.getType() != int.class) continue;
                    int id;
                    try { id = f.getInt(null); } catch (Throwable t) { continue; }
                    // Keeps only ids in package 0x01 with this type's byte that framework-res does
                    // not already define. For example, with tid 1, id >>> 16 must equal 0x0101.
                    if ((id >>> 16) != (0x0100 | tid) || known.contains(type + "/" + f.getName())) continue;
                    String name = f.getName();
                    // Each <public> entry fixes the id to the one in android-all, so the compiled
                    // apk uses the same ids.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                    vals.append(switch (type) {
                        // The values are placeholders that only declare each name. The attr entry
                        // accepts every format.
                        case "attr" -> "  <attr name=\"" + name + "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction|enum|flags\"/>\n";
                        case "id" -> "  <item type=\"id\" name=\"" + name + "\"/>\n";
                        case "style" -> "  <style name=\"" + name + "\"/>\n";
                        case "string" -> "  <string name=\"" + name + "\">x</string>\n";
                        case "dimen" -> "  <dimen name=\"" + name + "\">0dp</dimen>\n";
                        case "color", "drawable" -> "  <" + type + " name=\"" + name + "\">#ff000000</" + type + ">\n";
                        case "integer" -> "  <integer name=\"" + name + "\">0</integer>\n";
                        default -> "  <bool name=\"" + name + "\">false</bool>\n";
                    });
                }
            }
        }
        Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(values.resolve("values.xml"), vals.append("</resources>\n").toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x makes aapt use the framework package id 0x01 instead of the app's, so the public ids
        // above fit.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Writes R.java for pkg from the app's R.txt; only the names in `only` (type/name) when given. */
    static void writeR(Path gen, String pkg, List<String> rtxt, Set<String> only) throws IOException {
        // A TreeMap sorts the nested classes by type name, so the output is the same from run to
        // run.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rtxt) {
            // A limit of 4 keeps an int[] value that contains spaces whole in p[3].
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            if (only != null && !only.contains(p[1] + "/" + p[2])) continue;
            // "int[] styleable Bar { 0x1, 0x2 }" is stripped of its braces and rewrapped as "{
            // 0x1, 0x2 }", which is a valid array initializer.
            String value = p[0].equals("int[]") ? "{ " + p[3].replaceAll("[{}]", "").trim() + " }" : p[3];
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            out.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        // For example, package a.b is written to gen/a/b/R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.append("}\n").toString());
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child process. One
        // known noisy aapt line and blank lines are dropped.
        List<String> lines = new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                .filter(l -> !l.contains("entry index beyond type entryCount") && !l.isBlank()).collect(Collectors.toList());
        if (p.waitFor() != 0) {
            lines.forEach(System.err::println);
            // Output is printed only on failure, and the message names the first two words of the
            // command, for example "failed: aapt package".
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
    }

    static void deleteTree(Path d) throws IOException {
        // NOFOLLOW_LINKS means a dangling symlink still counts as existing. Files.walk does not
        // follow links, so the symlinks from linkSources are deleted while the sources they point
        // at are left alone.
        if (!Files.exists(d, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> files = Files.walk(d)) {
            // Reverse order deletes children before their parent directories.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
