// Stand-in for Apache Tika's Metadata: names mapped to the values added under them.
package org.apache.tika.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metadata {
    private final Map<String, List<String>> values = new HashMap<>();

    public void add(String name, String value) { values.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }

    public List<String> getValues(String name) { return values.getOrDefault(name, List.of()); }
}
