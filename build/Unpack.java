import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Unpacks target/lib's jars and AARs' classes.jar into target/classes and writes each AAR's R.java to target/r. */
public class Unpack {
    static final Map<String, Integer> ids = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get("target/classes");
        for (File f : new File("target/lib").listFiles()) {
            if (f.getName().endsWith(".jar")) {
                try (InputStream in = new FileInputStream(f)) { unzip(in, classes); }
                continue;
            }
            try (ZipFile aar = new ZipFile(f)) {
                ZipEntry jar = aar.getEntry("classes.jar");
                if (jar != null) try (InputStream in = aar.getInputStream(jar)) { unzip(in, classes); }
                ZipEntry rTxt = aar.getEntry("R.txt");
                if (rTxt == null) continue;
                String manifest = new String(aar.getInputStream(aar.getEntry("AndroidManifest.xml")).readAllBytes());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                m.find();
                writeR(m.group(1), new String(aar.getInputStream(rTxt).readAllBytes()));
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
            Path p = to.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // R.txt lines: "int <type> <name> <value>" or "int[] styleable <name> { ... }"; ids get distinct values.
    static void writeR(String pkg, String rTxt) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            String value = p[3];
            if (p[0].equals("int[]")) value = "new int[]" + value;
            else if (!p[1].equals("styleable")) value = "" + ids.computeIfAbsent(p[1] + "/" + p[2], k -> 0x7f000000 + ids.size());
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder r = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((t, b) -> r.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
        Path file = Paths.get("target/r", pkg.split("\\.")).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, r.append("}\n"));
    }
}
