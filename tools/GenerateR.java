/*
 * Build step: writes the R class of each unpacked AAR (its package from AndroidManifest.xml, its
 * fields from R.txt), which the libraries' own classes load at run time. A library's R.txt holds
 * placeholder ids, which an app's build replaces: like aapt, this gives each type and name one id
 * of the 0x7f package, the same in every library's R.
 * Usage: java GenerateR.java OUT_DIR AAR_DIR...
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenerateR {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        for (int a = 1; a < args.length; a++) {
            Path aar = Path.of(args[a]);
            Matcher m = pkgAttr.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
            if (!m.find()) throw new IllegalStateException("no package in " + aar);
            String pkg = m.group(1);
            // R.txt lines: "int TYPE NAME VALUE" or "int[] styleable NAME { V, V }"
            Map<String, StringBuilder> byType = new LinkedHashMap<>();
            Path rTxt = aar.resolve("R.txt");
            for (String line : Files.exists(rTxt) ? Files.readAllLines(rTxt) : java.util.List.<String>of()) {
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4) continue;
                String value = p[0].equals("int[]") ? "new int[] " + p[3] : p[3];
                if (!p[1].equals("styleable")) {
                    Map<String, Integer> ofType = ids.computeIfAbsent(p[1], t -> new LinkedHashMap<>());
                    int typeId = new java.util.ArrayList<>(ids.keySet()).indexOf(p[1]) + 1;
                    value = "0x" + Integer.toHexString(ofType.computeIfAbsent(p[2], n -> 0x7f000000 | typeId << 16 | ofType.size()));
                }
                byType.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("    public static ").append(p[0]).append(' ').append(p[2])
                    .append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            byType.forEach((type, fields) ->
                src.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            src.append("}\n");
            Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }
}
