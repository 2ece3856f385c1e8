/*
 * Prepares resources and class files for the Android compile, then links them with aapt2. main
 * walks the AARs in name order and builds up two shared pieces as it goes: the aapt2 link command,
 * which gains one -R per library whose resources compiled, and the list of library packages that
 * later get their own R.java. Each AAR is unpacked only once, and marker files record what was
 * done. The app's own resources are compiled on every run and are added to the link command last.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run in generate-sources:
 * java tools/AndroidBuild.java TARGET_DIR SRC_MAIN
 *  - unzips each AAR of TARGET_DIR/aars (copied there by maven-dependency-plugin): its classes.jar and libs/*.jar
 *    into TARGET_DIR/classes, which is on every compile and test class path;
 *  - makes each AAR's res/ linkable by Debian's aapt2: drops -vNN folders above API 31 (the framework resources
 *    linked against) and expands <macro> values, then compiles it;
 *  - compiles SRC_MAIN/res and links all with SRC_MAIN/AndroidManifest.xml into TARGET_DIR/aapt/resources.ap_,
 *    writing R.java for the app and each library package into TARGET_DIR/generated-sources/r; ids that the code
 *    writes as numbers are pinned in SRC_MAIN/stable-ids.txt.
 */
public class AndroidBuild {
    /**
     * Any -vNN resource folder above this level is dropped. For example, values-v33 is skipped,
     * while values-v31 and values are kept.
     */
    static final int MAX_API = 31;
    /**
     * Anchored at the end, so only the final qualifier counts. drawable-night-v34 gives 34.
     */
    static final Pattern QUAL_API = Pattern.compile("-v(\\d+)$");
    /**
     * Lazy and DOTALL, so each definition matches on its own even when its value spans several
     * lines. Group 1 is the name and group 2 is the value.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    /**
     * Takes the leading whitespace too, so a removed definition leaves no blank line behind.
     */
    static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro name=\"[^\"]+\">.*?</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), main = Paths.get(args[1]);
        Path aapt = target.resolve("aapt"), flat = aapt.resolve("flat"), classes = target.resolve("classes");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(flat);
        Files.createDirectories(aapt.resolve("assets"));
        Files.createDirectories(rDir);
        List<String> packages = new ArrayList<>();
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", aapt.resolve("resources.ap_").toString(),
                "-I", target.resolve("framework/android-all-res.jar").toString(),
                "--manifest", main.resolve("AndroidManifest.xml").toString(), "--auto-add-overlay",
                "--java", rDir.toString()));
        List<Path> aars;
        // Sorting keeps the AAR order, and so the order of the -R arguments, the same on every
        // run.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            // An AAR whose .done marker exists is not unpacked again. Deleting its folder forces a
            // redo.
            Path dir = target.resolve("aar").resolve(name), done = dir.resolve(".done");
            Path libFlat = flat.resolve(name + ".zip");
            if (!Files.exists(done)) {
                // Clears what an earlier run left when it stopped before writing .done.
                deleteTree(dir);
                unzip(aar, dir, n -> n.equals("classes.jar") || n.equals("AndroidManifest.xml") || n.startsWith("res/") || n.matches("libs/[^/]+\\.jar"));
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
                // All jars unzip into one shared folder. A later jar's file of the same name
                // replaces an earlier one.
                for (Path jar : jars) unzip(jar, classes, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
                Files.deleteIfExists(libFlat);
                // .res marks a library whose resources compiled. Cached AARs read this marker on
                // later runs.
                if (compileLibraryRes(dir, aapt.resolve("res").resolve(name), libFlat)) Files.writeString(dir.resolve(".res"), "");
                Files.writeString(done, "");
            }
            if (Files.exists(dir.resolve(".res"))) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                // Each package is listed once. The list feeds --extra-packages, so R.java is
                // written for every library package.
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                link.add("-R");
                link.add(libFlat.toString());
            }
        }
        Path appFlat = flat.resolve("app.zip");
        Files.deleteIfExists(appFlat);
        run("aapt2", "compile", "--dir", main.resolve("res").toString(), "-o", appFlat.toString());
        Path stableIds = main.resolve("stable-ids.txt");
        // Pinning ids is optional. Without the file, aapt2 assigns ids freely.
        if (Files.exists(stableIds)) { link.add("--stable-ids"); link.add(stableIds.toString()); }
        link.add("--extra-packages");
        link.add(String.join(":", packages));
        link.add(appFlat.toString());
        run(link.toArray(new String[0]));
    }

    /** Copies the AAR's res/ folders that Debian's aapt2 can link, rewrites them and compiles them into flat. */
    static boolean compileLibraryRes(Path aarDir, Path dst, Path flat) throws Exception {
        Path src = aarDir.resolve("res");
        // A false result means no .res marker, so the library gets no -R.
        if (!Files.isDirectory(src)) return false;
        deleteTree(dst);
        boolean any = false;
        try (Stream<Path> s = Files.list(src)) {
            for (Path d : (Iterable<Path>) s.sorted()::iterator) {
                Matcher m = QUAL_API.matcher(d.getFileName().toString());
                // A folder with no -vNN suffix does not match and is always copied.
                if (m.find() && Integer.parseInt(m.group(1)) > MAX_API) continue;
                copyTree(d, dst.resolve(d.getFileName().toString()));
                any = true;
            }
        }
        // If every folder was above MAX_API, there is nothing to compile.
        if (!any) return false;
        expandMacros(dst);
        run("aapt2", "compile", "--dir", dst.toString(), "-o", flat.toString());
        return true;
    }

    /** Replaces @macro/NAME references by the macro's value (an aapt2 feature newer than Debian's). */
    static void expandMacros(Path root) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(root)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path p : xmls) {
            // Definitions are read only from values* folders, but references are replaced in every
            // XML file.
            if (!p.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path p : xmls) {
            String s = Files.readString(p), o = s;
            s = MACRO_DEF.matcher(s).replaceAll("");
            // Up to three passes, so a macro whose value names another macro still gets expanded.
            // Unknown names stay as written.
            for (int i = 0; i < 3 && s.contains("@macro/"); i++) {
                // quoteReplacement keeps $ and \ in a value literal instead of treating them as
                // group references.
                s = MACRO_REF.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            // Only changed files are rewritten.
            if (!s.equals(o)) Files.writeString(p, s);
        }
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(Path zip, Path to, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                Path t = to.resolve(e.getName()).normalize();
                // Skips entries whose normalized path leaves the target, such as names containing
                // ../.
                if (!t.startsWith(to)) continue;
                Files.createDirectories(t.getParent());
                // Copies only the bytes of the current entry from the stream.
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The tool's output goes to the console. A nonzero exit stops the whole build.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Files.walk lists a folder before its contents, so each directory exists before
                // its files are copied.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order removes children before their parent folders, since Files.delete needs a
        // folder to be empty.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x); }
    }
}
