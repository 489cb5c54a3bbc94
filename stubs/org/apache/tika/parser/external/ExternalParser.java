// Stand-in for Apache Tika's ExternalParser: reads an external tool's output into metadata by regex.
package org.apache.tika.parser.external;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.tika.metadata.Metadata;

public class ExternalParser {
    final Map<Pattern, String> patterns;

    public ExternalParser(Map<Pattern, String> patterns) { this.patterns = patterns; }

    // Each line a pattern finds adds its first group (or the whole match) under that pattern's key.
    public static void extractMetadata(ExternalParser p, InputStream in, Metadata m) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            for (Map.Entry<Pattern, String> e : p.patterns.entrySet()) {
                Matcher x = e.getKey().matcher(line);
                if (x.find()) m.add(e.getValue(), x.groupCount() > 0 ? x.group(1) : x.group());
            }
        }
    }
}
