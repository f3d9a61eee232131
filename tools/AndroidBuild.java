/*
 * Build step of the app for its Robolectric host (run by Maven in generate-sources, no compile step):
 *   java tools/AndroidBuild.java <aar dir> <framework-res.apk> <target dir>
 * 1. puts the classes of every AAR (and its libs/*.jar) into target/classes (test AARs, in <aar dir>/test,
 *    into target/test-classes);
 * 2. compiles src/main/res together with the AARs' res folders with Debian's aapt (v1) into
 *    target/aapt/resources.ap_, which Robolectric loads. aapt v1 is older than these libraries, so it reads
 *    copies of their res folders with the fixes listed in fixLibraryXml();
 * 3. keeps every id of the committed R.java: a public.xml made from it pins them, and the build fails,
 *    naming the symbol, if the compiled table differs. R.java has anim as type 0x01, which aapt v1 refuses
 *    ("First type is not attr!"), so anim is pinned as 0x03 and the two type ids are swapped afterwards
 *    throughout the package (swapAnimAttr);
 * 4. writes an R class for each library package, with the final ids, to target/generated-sources/library-r.
 */

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Turns the AARs and the app's resources into a resource package whose ids equal those of the
 * committed R.java, then writes matching R sources for the libraries. main runs the steps in a
 * fixed order: class extraction, library resource copies, reading R.java and pinning its ids in
 * the app copy, the aapt run, the binary anim/attr swap, the same swap on R.txt, the check, and
 * the library R classes. The committed and pinned maps pass from readCommittedR and copyAppRes
 * into checkCommitted, and the swapped R.txt table feeds both the check and writeLibraryR. Stamp
 * files let the class and library-resource steps skip work while the list of AAR file names is
 * unchanged.
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "com.talvelor.newhnt";
    /**
     * Taken once from the working directory; R.java and src/main/res are read relative to it, so
     * the process must start in the project root.
     */
    static final Path BASE = Paths.get("").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        // All three arguments are required; with fewer, this array access throws before any work
        // is done.
        Path aars = Paths.get(args[0]), framework = Paths.get(args[1]), target = Paths.get(args[2]);
        extractClasses(aars, target.resolve("classes"));
        // extractClasses returns at once when the test folder does not exist, so test AARs are
        // optional.
        extractClasses(aars.resolve("test"), target.resolve("test-classes"));

        Path work = target.resolve("aapt");
        // Unlike extractClasses, this step lists the AAR folder without checking it, so that
        // folder must exist.
        List<Path> libRes = libraryRes(aars, work.resolve("lib-res"), framework);
        Map<String, Map<String, String>> committed = readCommittedR();
        // Filled by copyAppRes with "type field" -> R.java id for each symbol that got a public
        // entry; only its size is reported later.
        Map<String, String> pinned = new LinkedHashMap<>();
        Path appRes = copyAppRes(work.resolve("app-res"), committed, pinned);

        // The app copy is the first -S folder, so aapt v1 gives its definitions precedence over
        // the library folders, and --auto-add-overlay lets those folders add resources the app
        // folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", framework.toString(),
                "-S", appRes.toString()));
        for (Path p : libRes) { cmd.add("-S"); cmd.add(p.toString()); }
        // aapt writes an R.java here; nothing reads it, since only the R.txt from
        // --output-text-symbols is used.
        Path rJava = work.resolve("r-java-unused");
        Files.createDirectories(rJava);
        cmd.addAll(List.of("-J", rJava.toString(), "--output-text-symbols", work.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        // inheritIO puts aapt's own error messages into the build output.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        // The binary package and R.txt are swapped separately; both must be, or the ids written to
        // library R classes would not match the table that is loaded.
        swapAnimAttr(work.resolve("resources.ap_"));
        Path symbols = work.resolve("R.txt");
        // aapt rewrites R.txt on every run before this, so the swap is applied once; a second swap
        // of the same text would undo it. Example: 0x7f010004 becomes 0x7f030004.
        String txt = swapIds(Files.readString(symbols));
        Files.writeString(symbols, txt);
        // Keys look like "attr colorPrimary"; values are the swapped hex ids, or the brace list
        // for int[] entries.
        Map<String, String> table = readSymbols(txt);
        // A mismatch stops the build here, before any library R class is written.
        checkCommitted(committed, pinned, table);
        writeLibraryR(aars, table, target.resolve("generated-sources/library-r"));
    }

    /**
     * Exits the JVM with status 1, so the calling build sees the step fail and nothing after the
     * call runs.
     */
    static void fail(String msg) {
        System.err.println("[AndroidBuild] ERROR: " + msg);
        System.exit(1);
    }

    // ---------------------------------------------------------------- classes

    static void extractClasses(Path aars, Path out) throws IOException {
        if (!Files.isDirectory(aars)) return;
        List<Path> list;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorted so the joined names, and with them the stamp text, do not depend on listing
            // order.
            list = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Path stamp = out.resolve(".aar-classes");
        String names = list.stream().map(f -> f.getFileName().toString()).collect(Collectors.joining("\n"));
        // The stamp holds only the newline-joined file names; an equal list skips the whole
        // extraction and leaves the classes from the earlier run in place.
        if (Files.exists(stamp) && Files.readString(stamp).equals(names)) return;
        Files.createDirectories(out);
        for (Path aar : list) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only the main classes.jar and jars nested under libs/ are unpacked;
                    // resources and other entries of the AAR are ignored here.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                            unpackJar(jar, out);
                        }
                    }
                }
            }
        }
        // Written last, so an extraction that throws leaves no stamp and is repeated on the next
        // run.
        Files.writeString(stamp, names);
    }

    static void unpackJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories are made on demand below; jar manifests, multi-release trees, module
            // descriptors and signature files are not copied into the merged folder.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")
                    || n.endsWith("module-info.class") || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")) continue;
            Path f = out.resolve(n);
            // The first copy wins: when two AARs ship the same class, the one from the earlier AAR
            // in sorted order stays, and existing files are never overwritten.
            if (Files.exists(f)) continue;
            Files.createDirectories(f.getParent());
            // ZipInputStream reports end of stream at the end of the current entry, so this copies
            // just that entry.
            Files.copy(jar, f);
        }
    }

    // ---------------------------------------------------------------- library resources

    static List<Path> libraryRes(Path aars, Path out, Path framework) throws Exception {
        List<Path> dirs = new ArrayList<>();
        List<Path> list;
        try (Stream<Path> s = Files.list(aars)) {
            list = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Path stamp = out.resolve(".stamp");
        String names = list.stream().map(f -> f.getFileName().toString()).collect(Collectors.joining("\n"));
        // Fresh means the stamp lists exactly the current AAR names; then the copies from the
        // earlier run are reused as they are.
        boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(names);
        // A changed AAR list throws away every copy, so no res folder of a removed AAR stays
        // behind.
        if (!fresh) deleteTree(out);
        // The aapt dump runs only when copies are rebuilt, the one case in which fixLibraryXml is
        // called and needs the set.
        Set<String> frameworkAttrs = fresh ? Set.of() : frameworkAttrs(framework);
        // Shared by all AARs, so a macro defined in one library resolves references in another; a
        // later definition of the same name replaces an earlier one.
        Map<String, String> macros = new HashMap<>();
        for (Path aar : list) {
            Path dir = out.resolve(aar.getFileName().toString().replace(".aar", ""));
            if (!fresh) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory() || !n.startsWith("res/")) continue;
                        // The second path segment is the qualified folder, for example
                        // "values-night-v31" for res/values-night-v31/values.xml.
                        String folder = n.split("/")[1];
                        Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                        // Example: "values-v31" gives 31, at least 30, and is skipped;
                        // "drawable-v21" is kept, and folders with no -v qualifier are always
                        // kept.
                        if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                        Path f = dir.resolve(n);
                        Files.createDirectories(f.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f); }
                        // Macros are gathered during the copy, before any rewrite, because a file
                        // may use macros from an AAR copied after it.
                        if (n.endsWith(".xml") && folder.startsWith("values")) {
                            collectMacros(Files.readString(f), macros);
                        }
                    }
                }
            }
            // Added whether fresh or not, so both paths return the same folders; an AAR without
            // res contributes none.
            if (Files.isDirectory(dir.resolve("res"))) dirs.add(dir.resolve("res"));
        }
        // Rewriting waits for this second pass, when every AAR's macros are known.
        if (!fresh) {
            for (Path d : dirs) {
                try (Stream<Path> s = Files.walk(d)) {
                    for (Path f : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                        boolean values = f.getParent().getFileName().toString().startsWith("values");
                        String x = Files.readString(f);
                        String fixed = fixLibraryXml(x, values, macros, frameworkAttrs);
                        // Files are written back only when a fix changed them.
                        if (!fixed.equals(x)) Files.writeString(f, fixed);
                    }
                }
            }
            // Needed when no AAR had resources, since then nothing above created the folder for
            // the stamp.
            Files.createDirectories(out);
            Files.writeString(stamp, names);
        }
        return dirs;
    }

    /**
     * Only matches a macro whose body has no nested tags and whose tag has the name attribute
     * alone.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static void collectMacros(String xml, Map<String, String> macros) {
        Matcher m = MACRO.matcher(xml);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }

    /** The aapt v1 errors these libraries raise, each mended in the copy. */
    static String fixLibraryXml(String x, boolean values, Map<String, String> macros, Set<String> frameworkAttrs) {
        // "Found tag macro where item is expected": inline each @macro/x, then drop the definitions
        for (int i = 0; i < 5 && x.contains("@macro/"); i++) {
            // Each pass inlines one level, so a macro whose body is another @macro reference
            // resolves on the next pass; an unknown name is left as written, and at most five
            // passes run.
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            x = sb.toString();
        }
        if (values) {
            // Definitions are dropped only from values files, after every reference has been
            // inlined.
            x = MACRO.matcher(x).replaceAll("");
            // "Found tag id where item is expected"
            x = x.replaceAll("<id name=", "<item type=\"id\" name=");
            // "Attribute android:x has already been defined": no format on framework attrs in styleables
            x = Pattern.compile("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"").matcher(x).replaceAll("$1");
            // Same fix for the form that puts format before name, for example <attr
            // format="dimension" name="android:x"> becomes <attr name="android:x">.
            x = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"").matcher(x).replaceAll("<attr name=\"$1\"");
            // "Fraction types not allowed"
            x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // attrs the API-29 framework lacks (android:lStar) become local attrs of the same field name
            Matcher m = Pattern.compile("<attr name=\"android:([A-Za-z0-9_]+)\"").matcher(x);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Example, with an attr missing from the set: <attr name="android:lStar" becomes
                // <attr name="android_lStar" format="float". The earlier format strip means the
                // new tag carries a single format.
                String r = frameworkAttrs.contains(m.group(1)) ? m.group() : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"";
                m.appendReplacement(sb, Matcher.quoteReplacement(r));
            }
            m.appendTail(sb);
            x = sb.toString();
        } else {
            // "No resource found" for forward references
            x = x.replace("\"@id/", "\"@+id/");
        }
        return x;
    }

    static Set<String> frameworkAttrs(Path framework) throws Exception {
        // Lists the framework package's resources as text; stderr is thrown away and only stdout
        // is parsed.
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Set<String> attrs = new HashSet<>();
        // Only public framework attr ids of the form 0x0101xxxx are collected, by bare name.
        Matcher m = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_]+)")
                .matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        // Output is read in full before waiting, so a full pipe cannot block aapt.
        p.waitFor();
        return attrs;
    }

    // ---------------------------------------------------------------- app resources and pinned ids

    /** type -> (field -> id) from the committed R.java. */
    static Map<String, Map<String, String>> readCommittedR() throws IOException {
        String src = Files.readString(BASE.resolve("src/main/java/com/talvelor/newhnt/R.java"));
        Map<String, Map<String, String>> r = new LinkedHashMap<>();
        Map<String, String> cur = null;
        // Each field belongs to the nearest class declaration above it; fields before any class,
        // and int[] fields, which have no single hex value, are not recorded.
        for (String line : src.split("\n")) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static final int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
            // Ids are lower-cased so public.xml and later comparisons use one form.
            if (c.find()) r.put(c.group(1), cur = new LinkedHashMap<>());
            else if (f.find() && cur != null) cur.put(f.group(1), f.group(2).toLowerCase());
        }
        return r;
    }

    /** Copies src/main/res for aapt v1 (navigation graphs into xml with a navigation alias) and pins R.java's ids. */
    static Path copyAppRes(Path out, Map<String, Map<String, String>> committed, Map<String, String> pinned) throws IOException {
        // Rebuilt on every run, with no stamp, so edits to src/main/res are always picked up.
        deleteTree(out);
        Path src = BASE.resolve("src/main/res");
        Map<String, String> declared = new HashMap<>(); // "type field" -> resource name
        StringBuilder aliases = new StringBuilder();
        if (Files.isDirectory(src)) {
            try (Stream<Path> s = Files.walk(src)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String folder = f.getParent().getFileName().toString();
                    String file = f.getFileName().toString();
                    // Example: "button.9.png" gives "button" and "main.xml" gives "main".
                    String name = file.replaceAll("\\.9\\.png$|\\.[^.]+$", "");
                    Path dest = out.resolve(src.relativize(f));
                    if (folder.equals("navigation")) {
                        // Navigation graphs move to the xml folder, and an alias item of type
                        // navigation points to @xml/name so R.navigation ids still exist.
                        dest = out.resolve("xml").resolve(file);
                        aliases.append("    <item type=\"navigation\" name=\"").append(name)
                                .append("\">@xml/").append(name).append("</item>\n");
                        declared.put("navigation " + name, name);
                    } else if (folder.startsWith("values")) {
                        // Tags are found by regex; attr and declare-styleable are not listed, so
                        // attr and styleable symbols of R.java never get a public entry.
                        Matcher m = Pattern.compile("<(string|color|dimen|style|bool|integer|array|string-array|integer-array|plurals|item)\\b([^>]*)>")
                                .matcher(Files.readString(f));
                        while (m.find()) {
                            Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group(2));
                            Matcher t = Pattern.compile("type=\"([^\"]+)\"").matcher(m.group(2));
                            if (!n.find()) continue;
                            // Example: "string-array" and "integer-array" both become "array"; an
                            // item takes its type attribute and is skipped when it has none.
                            String type = m.group(1).equals("item") ? (t.find() ? t.group(1) : null) : m.group(1).replaceAll(".*-", "");
                            // The key uses the field form ("style Theme_App") while the value
                            // keeps the resource name ("Theme.App") needed in public.xml.
                            if (type != null) declared.put(type + " " + n.group(1).replace('.', '_'), n.group(1));
                        }
                    } else {
                        // Example: "drawable-hdpi/icon.png" gives "drawable icon"; density
                        // variants of one resource share a key.
                        declared.put(folder.replaceAll("-.*", "") + " " + name, name);
                    }
                    Files.createDirectories(dest.getParent());
                    Files.copy(f, dest);
                }
            }
        }
        StringBuilder ids = new StringBuilder(), pub = new StringBuilder();
        // Every committed id is declared here, so each one exists even if no layout defines it.
        for (String id : committed.getOrDefault("id", Map.of()).keySet()) {
            ids.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            declared.put("id " + id, id);
        }
        for (Map.Entry<String, Map<String, String>> type : committed.entrySet()) {
            for (Map.Entry<String, String> e : type.getValue().entrySet()) {
                // Only symbols with a declared resource are pinned; the rest get ids from aapt and
                // are still compared by checkCommitted.
                String name = declared.get(type.getKey() + " " + e.getKey());
                if (name == null) continue;
                String id = e.getValue();
                // anim is pinned under type 0x03 for aapt v1, for example 0x7f010002 as
                // 0x7f030002; pinned keeps R.java's value, which the later swap restores.
                if (type.getKey().equals("anim")) id = swapId(id);
                pub.append("    <public type=\"").append(type.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(id).append("\"/>\n");
                pinned.put(type.getKey() + " " + e.getKey(), e.getValue());
            }
        }
        Path values = out.resolve("values");
        Files.createDirectories(values);
        // Ids and navigation aliases share one file in the copy's values folder.
        Files.writeString(values.resolve("zz_build_ids.xml"), "<resources>\n" + ids + aliases + "</resources>\n");
        // The public entries that make aapt assign exactly these ids.
        Files.writeString(values.resolve("zz_build_public.xml"), "<resources>\n" + pub + "</resources>\n");
        return out;
    }

    static Map<String, String> readSymbols(String txt) {
        Map<String, String> table = new HashMap<>();
        for (String line : txt.split("\n")) {
            Matcher m = Pattern.compile("^(int|int\\[\\]) (\\w+) (\\w+) (.*)$").matcher(line.trim());
            // Example: "int string app_name 0x7f0c0001" maps "string app_name" to "0x7f0c0001"; a
            // repeated key keeps the last line.
            if (m.find()) table.put(m.group(2) + " " + m.group(3), m.group(4));
        }
        return table;
    }

    static void checkCommitted(Map<String, Map<String, String>> committed, Map<String, String> pinned, Map<String, String> table) {
        List<String> wrong = new ArrayList<>(), absent = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> type : committed.entrySet()) {
            for (Map.Entry<String, String> e : type.getValue().entrySet()) {
                String key = type.getKey() + " " + e.getKey();
                // Absent symbols are only counted below; only a differing id fails the build.
                String actual = table.get(key);
                if (actual == null) absent.add("R." + type.getKey() + "." + e.getKey());
                else if (!actual.equalsIgnoreCase(e.getValue()))
                    wrong.add("R." + type.getKey() + "." + e.getKey() + " is " + e.getValue() + " in R.java but " + actual + " in the resource table");
            }
        }
        // Absent symbols are reported as a count, not listed.
        if (!absent.isEmpty()) System.out.println("[AndroidBuild] " + absent.size() + " R.java symbols have no resource");
        // Every mismatch is listed with both values before the build stops.
        if (!wrong.isEmpty()) fail("committed R.java ids differ from the compiled resources:\n  " + String.join("\n  ", wrong));
        // The count is of pinned symbols, which can be fewer than the symbols compared above.
        System.out.println("[AndroidBuild] " + pinned.size() + " R.java ids match the compiled resources");
    }

    // ---------------------------------------------------------------- library R classes

    static void writeLibraryR(Path aars, Map<String, String> table, Path out) throws IOException {
        // Regenerated on every run, so R classes of removed AARs disappear.
        deleteTree(out);
        List<Path> list;
        try (Stream<Path> s = Files.list(aars)) {
            list = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : list) {
            String rTxt, manifest;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry r = zip.getEntry("R.txt");
                // AARs without R.txt get no R class.
                if (r == null) continue;
                rTxt = new String(zip.getInputStream(r).readAllBytes(), StandardCharsets.UTF_8);
                manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            }
            if (rTxt.isBlank()) continue;
            // The library's package comes from the package attribute of its manifest; without it
            // the AAR is skipped.
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (!pm.find()) continue;
            String pkg = pm.group(1);
            // TreeMap keeps the nested classes in name order, so the generated source is stable.
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String line : rTxt.split("\n")) {
                Matcher m = Pattern.compile("^(int|int\\[\\]) (\\w+) (\\w+) (.*)$").matcher(line.trim());
                if (!m.find()) continue;
                boolean array = m.group(1).equals("int[]");
                // Values come from the compiled table, so library code uses the final ids; a
                // symbol missing from it becomes 0 or an empty array.
                String value = table.get(m.group(2) + " " + m.group(3));
                if (value == null) value = array ? "{ }" : "0";
                classes.computeIfAbsent(m.group(2), k -> new StringBuilder())
                        .append("        public static final ").append(m.group(1)).append(' ').append(m.group(3))
                        .append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
                java.append("    public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("    }\n");
            }
            java.append("}\n");
            Path f = out.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, java.toString());
        }
    }

    // ---------------------------------------------------------------- anim <-> attr type swap

    static final Pattern ID = Pattern.compile("0x7f0[13][0-9a-fA-F]{4}");

    static String swapId(String hex) {
        // Parsed as a long and narrowed; the result is always eight lower-case hex digits.
        int v = (int) Long.parseLong(hex.substring(2), 16);
        return String.format("0x%08x", swap(v));
    }

    /**
     * Used on R.txt text, so ids inside int[] brace lists are swapped too.
     */
    static String swapIds(String txt) {
        Matcher m = ID.matcher(txt);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, swapId(m.group()));
        m.appendTail(sb);
        return sb.toString();
    }

    static int swap(int v) {
        // Ids outside package 0x7f, such as framework 0x0101xxxx, pass through unchanged.
        if ((v >>> 24) != 0x7f) return v;
        int t = (v >> 16) & 0xff;
        // Swapping twice gives the input back. Example: 0x7f010005 gives 0x7f030005, 0x7f030005
        // gives 0x7f010005, and type 0x02 is left alone.
        return t == 1 ? (v & 0xff00ffff) | 0x030000 : t == 3 ? (v & 0xff00ffff) | 0x010000 : v;
    }

    static void swapAnimAttr(Path apk) throws IOException {
        // Entries go to a temporary zip that replaces the original only after all are written.
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) patchTable(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) patchXml(b);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // STORED entries must carry size and CRC before putNextEntry; compressed entries
                // get them from the stream.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static void patchValue(ByteBuffer b, int at) { // Res_value: size u16, res0 u8, dataType u8, data u32
        int type = b.get(at + 3) & 0xff;
        // Only reference, attribute and their dynamic forms hold resource ids; other data such as
        // colors or integers must not change.
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(at + 4, swap(b.getInt(at + 4)));
    }

    static void patchTable(ByteBuffer b) {
        // Header size at offset 2 and total size at 4; top-level chunks such as the global string
        // pool are stepped over.
        int tableHeader = b.getShort(2) & 0xffff, end = b.getInt(4);
        for (int c = tableHeader; c < end; c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0200) continue; // package
            int pkgHeader = b.getShort(c + 2) & 0xffff, pkgEnd = c + b.getInt(c + 4);
            // Package header: chunk header (8), id (4), a 128-char UTF-16 name (256), then the
            // offset of the type string pool.
            int typeStrings = c + b.getInt(c + 8 + 4 + 256);
            // type names: index i is type id i+1, so "attr" (0) and "anim" (2) change places
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
            // The offsets array follows the pool header; exchanging entries 0 and 2 gives type id
            // 1 the name anim and type id 3 the name attr.
            int first = b.getInt(offsets), third = b.getInt(offsets + 8);
            b.putInt(offsets, third);
            b.putInt(offsets + 8, first);
            for (int t = c + pkgHeader; t < pkgEnd; t += b.getInt(t + 4)) {
                int type = b.getShort(t) & 0xffff;
                // Type spec (0x0202) and type (0x0201) chunks both hold the type id at offset 8,
                // which is switched between 1 and 3.
                if (type == 0x0202 || type == 0x0201) {
                    int id = b.get(t + 8) & 0xff;
                    b.put(t + 8, (byte) (id == 1 ? 3 : id == 3 ? 1 : id));
                }
                if (type != 0x0201) continue;
                // Entry count is at offset 12 and the start of the entry data at 16, both relative
                // to the chunk.
                int header = b.getShort(t + 2) & 0xffff, count = b.getInt(t + 12), entries = t + b.getInt(t + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(t + header + 4 * i);
                    // -1 marks a configuration with no value for that entry.
                    if (off == -1) continue;
                    int entry = entries + off, size = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
                    if ((flags & 0x0001) != 0) { // map entry: parent, count, then maps {name, Res_value}
                        // A map entry's parent style reference sits after the 8-byte entry header.
                        b.putInt(entry + 8, swap(b.getInt(entry + 8)));
                        int n = b.getInt(entry + 12);
                        for (int k = 0, map = entry + size; k < n; k++, map += 12) {
                            // Each 12-byte map is an attr id name followed by a Res_value; both
                            // may refer to swapped types.
                            b.putInt(map, swap(b.getInt(map)));
                            patchValue(b, map + 4);
                        }
                    } else {
                        // A simple entry's Res_value follows its header, whose length is size.
                        patchValue(b, entry + size);
                    }
                }
            }
        }
    }

    static void patchXml(ByteBuffer b) {
        // Total size at offset 4; the loop starts after the XML file header.
        int end = b.getInt(4);
        for (int c = b.getShort(2) & 0xffff; c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff, header = b.getShort(c + 2) & 0xffff, size = b.getInt(c + 4);
            if (type == 0x0180) { // resource map
                // The resource map holds one attr id per attribute name string and is swapped word
                // by word.
                for (int i = c + header; i < c + size; i += 4) b.putInt(i, swap(b.getInt(i)));
            } else if (type == 0x0102) { // start element
                int ext = c + header;
                // Attribute extension: attributeStart at 8, attributeSize at 10, attributeCount at
                // 12.
                int start = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                // Each attribute has namespace, name and raw value (4 bytes each) before its
                // Res_value.
                for (int i = 0; i < count; i++) patchValue(b, ext + start + i * attrSize + 12);
            } else if (type == 0x0104) { // cdata
                // CDATA holds a 4-byte string reference before its Res_value.
                patchValue(b, c + header + 4);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their folders, which must be empty to delete.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
