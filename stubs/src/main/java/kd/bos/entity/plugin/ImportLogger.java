// Stand-in of the host platform: the log of an import, one line per logged row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();

    public ImportLogger log(Integer row, String message) {
        lines.add("row " + row + ": " + message);
        return this;
    }

    /** Marks the line logged last as a failure. */
    public ImportLogger fail() {
        int last = lines.size() - 1;
        lines.set(last, lines.get(last) + " (failed)");
        return this;
    }

    public List<String> getLines() {
        return lines;
    }
}
