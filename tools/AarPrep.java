/*
 * Turns the build's AAR dependencies into inputs a plain JVM build and Robolectric can use, in
 * four passes inside main that must run in this order. The unpack pass fills build/aars and fixes
 * each res copy before aapt reads it. The single aapt run writes the R.txt that the library R pass
 * needs for every id. aarList, unpacked and consumersFirst give every pass the same list of AARs
 * and the same folder names.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android step of the Maven build (pom.xml runs it at generate-sources): JDK only.
 * Args: project dir, build dir. Reads build/aars-runtime.txt and build/aars-test.txt
 * (dependency:build-classpath), then
 * 1. unpacks each AAR to build/aars/NAME and copies its classes.jar and libs/*.jar into
 *    build/classes (test-only AARs: build/test-classes), and rewrites aapt2-only syntax in its res;
 * 2. runs aapt v1 on src/main/res plus every AAR's res (consumers before their dependencies),
 *    giving build/resources.ap_ and the app's R in build/generated-sources/r;
 * 3. writes each library's R from its own R.txt with the app's ids;
 * 4. writes com/android/tools/test_config.properties, through which Robolectric finds the app.
 */
public class AarPrep {
    static final String APP_PKG = "com.obvomex.ObvoMex";
    static final String EXTRA_PKG = APP_PKG + ".BraintrustFounders";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath(), build = Path.of(args[1]).toAbsolutePath();
        List<Path> runtime = aarList(build.resolve("aars-runtime.txt"));
        List<Path> all = aarList(build.resolve("aars-test.txt"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = build.resolve("generated-sources/r"), symbols = build.resolve("aapt");
        Path apk = build.resolve("resources.ap_");

        // The .done marker is created only after an AAR's jars are copied and its res is fixed. A
        // run that stopped midway therefore redoes that AAR, while finished AARs are skipped
        // entirely, including the jar copy.
        for (Path aar : all) {
            Path dir = unpacked(build, aar);
            if (Files.exists(dir.resolve(".done"))) continue;
            unzip(Files.newInputStream(aar), dir);
            // An AAR named in aars-runtime.txt goes to classes; one listed only in aars-test.txt
            // goes to test-classes.
            Path out = build.resolve(runtime.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // An AAR may lack classes.jar; paths that do not exist are skipped.
            for (Path jar : jars) if (Files.exists(jar)) unzip(Files.newInputStream(jar), out);
            if (Files.isDirectory(dir.resolve("res"))) fixRes(dir.resolve("res"));
            Files.createFile(dir.resolve(".done"));
        }

        // Only runtime AARs take part in aapt and R generation. Test-only AARs get their classes
        // copied, but their res is never packaged.
        List<Path> libs = consumersFirst(runtime);
        // gen is emptied first so that R files of libraries no longer listed do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m makes aapt create package folders under -J, and --auto-add-overlay lets later -S
        // folders add resources the earlier ones lack. The app's res comes first, and for aapt the
        // first -S folder takes precedence. R.txt is written into symbols for the next pass.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path aar : libs) {
            Path res = unpacked(build, aar).resolve("res");
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        // --extra-packages makes aapt also write an R class for EXTRA_PKG with the same ids.
        cmd.addAll(List.of("--extra-packages", EXTRA_PKG));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // the app's symbols: "type name" -> "int 0x7f..." or "int[] { ... }"
        Map<String, String[]> app = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // Splitting into at most four parts keeps an array literal whole. For example, "int
            // string app_name 0x7f010000" gives the key "string app_name" and the value
            // "0x7f010000".
            String[] t = line.split(" ", 4);
            if (t.length == 4) app.put(t[1] + " " + t[2], t);
        }
        // library package -> type -> Java field lines
        Map<String, Map<String, Set<String>>> rs = new TreeMap<>();
        for (Path aar : libs) {
            Path dir = unpacked(build, aar), rtxt = dir.resolve("R.txt");
            if (!Files.exists(rtxt)) continue;
            // The package comes from the first package attribute in the library's manifest. A
            // library in the app's package or in EXTRA_PKG is skipped, because aapt already wrote
            // R for those packages.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (!m.find() || m.group(1).equals(APP_PKG) || m.group(1).equals(EXTRA_PKG)) continue;
            for (String line : Files.readAllLines(rtxt)) {
                String[] t = line.split(" ", 4);
                // Only symbols also present in the app's R.txt are written, each with the app's
                // value, so a library R holds only ids that aapt assigned.
                if (t.length < 4 || !app.containsKey(t[1] + " " + t[2])) continue;
                String[] a = app.get(t[1] + " " + t[2]);
                // Array values in R.txt read "{ 0x..., 0x... }", so the "new int[] " prefix makes
                // them a valid initializer. The TreeSet drops duplicate lines and sorts the
                // fields.
                String value = a[0].equals("int[]") ? "new int[] " + a[3] : a[3];
                rs.computeIfAbsent(m.group(1), k -> new TreeMap<>()).computeIfAbsent(t[1], k -> new TreeSet<>())
                        .add("    public static final " + a[0] + " " + a[2] + " = " + value + ";");
            }
        }
        for (var e : rs.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var type : e.getValue().entrySet())
                sb.append("  public static final class ").append(type.getKey()).append(" {\n")
                        .append(String.join("\n", type.getValue())).append("\n  }\n");
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n"));
        }

        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric finds this file on the test class path and takes the manifest, the resource
        // package and the R package from these three keys.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + APP_PKG + "\n");
    }

    static List<Path> aarList(Path file) throws IOException {
        // A missing file counts as no AARs. The file holds one path-separator-joined line, and
        // entries that don't end in .aar, such as jars, are ignored.
        String text = Files.exists(file) ? Files.readString(file).trim() : "";
        List<Path> list = new ArrayList<>();
        for (String s : text.split(File.pathSeparator)) if (s.endsWith(".aar")) list.add(Path.of(s));
        return list;
    }

    static Path unpacked(Path build, Path aar) {
        // The folder is named after the AAR file without its extension: .../foo-1.2.aar unpacks to
        // build/aars/foo-1.2.
        return build.resolve("aars").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directory entries are skipped because parent folders are created per file. The
                // jar manifest and module-info classes are kept out of the merged class folders.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path out = dir.resolve(n).normalize();
                // Entries whose normalized path leaves dir, such as "../x", are dropped.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // When several jars hold a file with the same name, the one copied last wins.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 does not read some aapt2-only syntax: rewrite the unpacked copy. */
    static void fixRes(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).toList(); }
        Pattern androidAttr = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");
        for (Path f : files) {
            String text = Files.readString(f), fixed;
            // In values* folders, <id> elements become <item type="id">, and format is stripped
            // from <attr> tags that name android: attributes. In other folders, "@id/" references
            // become "@+id/" so that aapt defines those ids wherever they are used. Files are
            // written back only when the text changed.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                fixed = text.replaceAll("<id\\b", "<item type=\"id\"").replace("</id>", "</item>");
                fixed = androidAttr.matcher(fixed).replaceAll(r -> Matcher.quoteReplacement(
                        r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            } else {
                fixed = text.replace("\"@id/", "\"@+id/");
            }
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    /** The AARs ordered so that each comes before the AARs its POM depends on. */
    static List<Path> consumersFirst(List<Path> aars) throws IOException {
        Map<Path, List<Path>> deps = new HashMap<>();
        // DOTALL lets a dependency block span lines, and the lazy groups take the first groupId
        // and artifactId inside each block.
        Pattern dep = Pattern.compile("<dependency>.*?<groupId>(.*?)</groupId>.*?<artifactId>(.*?)</artifactId>.*?</dependency>", Pattern.DOTALL);
        for (Path aar : aars) {
            Path pom = aar.resolveSibling(aar.getFileName().toString().replaceFirst("\\.aar$", ".pom"));
            List<Path> ds = new ArrayList<>();
            Matcher m = dep.matcher(Files.exists(pom) ? Files.readString(pom) : "");
            while (m.find()) {
                // A dependency matches any listed AAR whose grandparent folder ends in the group
                // path plus the artifact, which is the Maven repository layout. For example,
                // com.x:y matches .../com/x/y/1.0/y-1.0.aar.
                String suffix = "/" + m.group(1).replace('.', '/') + "/" + m.group(2);
                for (Path other : aars)
                    if (other.getParent().getParent().toString().endsWith(suffix)) ds.add(other);
            }
            deps.put(aar, ds);
        }
        LinkedList<Path> order = new LinkedList<>();
        Set<Path> seen = new HashSet<>();
        // visit puts each AAR in front only after its dependencies, so consumers come before what
        // they use. Walking from the last AAR backwards keeps unrelated AARs in their listed
        // order: for [A, B, C] it yields [A, B, C].
        for (int i = aars.size() - 1; i >= 0; i--) visit(aars.get(i), deps, seen, order);
        return order;
    }

    static void visit(Path aar, Map<Path, List<Path>> deps, Set<Path> seen, LinkedList<Path> order) {
        // seen makes each AAR appear once, even when several AARs depend on it.
        if (!seen.add(aar)) return;
        for (Path d : deps.get(aar)) visit(d, deps, seen, order);
        order.addFirst(aar);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
