/*
 * Unpacks each library archive in target/lib: it copies the archive's classes.jar beside it as
 * "<archive>.jar", and for archives with an R.txt it writes an R.java under target/r. That R.java
 * uses the package named in the archive's AndroidManifest.xml. Plain int ids come from one map
 * shared by all archives and keyed by resource name alone, so equal names get equal ids across
 * archives.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class Unpack {
    public static void main(String[] args) throws IOException {
        var ids = new HashMap<String, Integer>();
        for (var f : new File("target/lib").listFiles()) {
            var zip = new ZipFile(f);
            var jar = zip.getEntry("classes.jar");
            if (jar != null) Files.copy(zip.getInputStream(jar), Path.of(f + ".jar"), StandardCopyOption.REPLACE_EXISTING);
            if (zip.getEntry("R.txt") == null) continue;
            var pkg = read(zip, "AndroidManifest.xml").replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1");
            var types = new TreeMap<String, String>();
            for (var line : read(zip, "R.txt").split("\n")) {
                // A limit of 4 keeps spaces inside array values, so the value part stays whole,
                // for example "{ 0x1, 0x2 }".
                var p = line.split(" ", 4);
                if (p.length < 4) continue;
                // Arrays keep their listed values, wrapped as "new int[]{...}", and styleable ints
                // keep theirs. Every other name gets 0x7f000000 plus the map size at first sight:
                // the first name gets 0x7f000000 and the second 0x7f000001.
                var v = p[0].equals("int[]") ? "new int[]" + p[3] : p[1].equals("styleable") ? p[3] : "" + ids.computeIfAbsent(p[2], k -> 0x7f000000 + ids.size());
                // Groups the lines into one nested class per resource type, in R.txt order; the
                // TreeMap sorts the classes by type name.
                types.merge(p[1], "public static " + p[0] + " " + p[2] + " = " + v + ";\n", String::concat);
            }
            var r = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            types.forEach((t, b) -> r.append("public static final class " + t + " {\n" + b + "}\n"));
            // Package dots become directories: a.b gives target/r/a/b/R.java.
            var file = Path.of("target/r", pkg.split("\\.")).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r + "}\n");
        }
    }

    static String read(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }
}
