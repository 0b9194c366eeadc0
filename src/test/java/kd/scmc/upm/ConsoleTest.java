package kd.scmc.upm;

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
}
