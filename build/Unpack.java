import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/** Unpacks target/lib's jars and AARs' classes.jar into target/classes; writes each AAR's R.java to target/r. */
public class Unpack {
    public static void main(String[] args) throws IOException {
        Map<String, Integer> ids = new HashMap<>();
        for (File f : new File("target/lib").listFiles()) {
            ZipFile zip = new ZipFile(f);
            ZipEntry jar = zip.getEntry("classes.jar"), rTxt = zip.getEntry("R.txt");
            unzip(jar != null ? zip.getInputStream(jar) : f.getName().endsWith(".jar") ? new FileInputStream(f) : null);
            if (rTxt == null) continue;
            String pkg = read(zip, "AndroidManifest.xml").replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1");
            // Lines "int <type> <name> <value>" or "int[] styleable <name> { ... }"; each id gets its own value.
            Map<String, String> types = new TreeMap<>();
            for (String line : read(zip, "R.txt").split("\n")) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String v = p[0].equals("int[]") ? "new int[]" + p[3] : p[1].equals("styleable") ? p[3] : "" + ids.computeIfAbsent(p[1] + "/" + p[2], k -> 0x7f000000 + ids.size());
                types.merge(p[1], "public static " + p[0] + " " + p[2] + " = " + v + ";\n", String::concat);
            }
            StringBuilder r = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            types.forEach((t, b) -> r.append("public static final class " + t + " {\n" + b + "}\n"));
            Path file = Paths.get("target/r", pkg.split("\\.")).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r + "}\n");
        }
    }

    static String read(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes()).trim();
    }

    static void unzip(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in == null ? InputStream.nullInputStream() : in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            Path p = Paths.get("target/classes", e.getName());
            if (e.isDirectory() || p.endsWith("module-info.class")) continue;
            Files.createDirectories(p.getParent());
            Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
