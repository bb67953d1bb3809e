/*
 * Prints a public.xml resource list built from two inputs: args[0], an R.java source, and args[1],
 * a res/ directory. It first collects the resources defined under res/ as type/name keys. It then
 * scans each nested class of R.java for int fields and emits a public entry with the hex id from
 * R.java, but only for keys found in that set.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prints a public.xml giving the names that res/ defines the ids of the committed R.java. */
public class PublicXml {
    public static void main(String[] args) throws Exception {
        Set<String> defined = new HashSet<>();
        Pattern valuePattern = Pattern.compile("<(string|color|style|string-array|dimen|bool|integer)\\s+name=\"([^\"]+)\"");
        for (File dir : new File(args[1]).listFiles()) {
            // The folder name before the first hyphen gives the type, so values-night counts as
            // values and drawable-hdpi as drawable.
            String type = dir.getName().split("-")[0];
            for (File file : dir.listFiles()) {
                if (type.equals("values")) {
                    Matcher m = valuePattern.matcher(Files.readString(file.toPath()));
                    while (m.find()) {
                        // A string-array entry is keyed under class array, and dots become
                        // underscores as in R field names, so Theme.App is keyed as
                        // style/Theme_App.
                        String kind = m.group(1).equals("string-array") ? "array" : m.group(1);
                        defined.add(kind + "/" + m.group(2).replace('.', '_'));
                    }
                } else {
                    // Other files are keyed by their name without its extension, so
                    // ic_launcher.png under mipmap-hdpi gives mipmap/ic_launcher.
                    defined.add(type + "/" + file.getName().replaceFirst("\\..*$", ""));
                }
            }
        }
        String source = Files.readString(new File(args[0]).toPath());
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // A class body is matched up to a closing brace indented four spaces.
        Matcher cls = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(source);
        while (cls.find()) {
            Matcher field = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(cls.group(2));
            while (field.find()) {
                String key = cls.group(1) + "/" + field.group(1);
                // Fields whose type/name key was not found under res/ are skipped.
                if (!defined.contains(key)) continue;
                // For styles, underscores turn back into dots, so style/Theme_App is written as
                // Theme.App.
                String name = cls.group(1).equals("style") ? field.group(1).replace('_', '.') : field.group(1);
                out.append("  <public type=\"").append(cls.group(1)).append("\" name=\"").append(name)
                   .append("\" id=\"").append(field.group(2)).append("\" />\n");
            }
        }
        System.out.println(out.append("</resources>"));
    }
}
