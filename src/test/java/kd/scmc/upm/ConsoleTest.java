package kd.scmc.upm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;

import standin.Console;
import standin.Forms;

/** Drives forms through the stand-in's console, as a person at the console does. */
public abstract class ConsoleTest {

    protected final Console console = new Console();

    @BeforeEach
    void start() {
        Forms.reset();
        TestData.load("j1.json");
        TestData.load("forms.json");
        console.run("login admin ORG1");
    }

    protected String run(String... lines) {
        return console.run(lines);
    }

    /** The index of the first list row that shows the text, in printed output; -1 when none does. */
    protected static int rowOf(String out, String text) {
        Matcher m = Pattern.compile("\\[(\\d+)\\] [^\\n]*" + Pattern.quote(text)).matcher(out);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
