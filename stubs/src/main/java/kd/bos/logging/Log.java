// Stand-in of the host platform: a log, written to standard error when STANDIN_LOG is set.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(String message, Throwable t) {
        // Only the throwable's string form is logged, with no stack trace, unlike the platform
        // log.
        write("ERROR", message + " " + t, new Object[0]);
    }

    private void write(String level, String message, Object[] args) {
        if (System.getenv("STANDIN_LOG") != null) {
            String text = message;
            for (Object arg : args) {
                text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
            System.err.println(level + " " + name + ": " + text);
        }
    }
}
