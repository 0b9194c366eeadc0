/*
 * Separator and punctuation literals shared by callers that split dotted keys or build query text.
 */
package kd.scmc.upm.common.consts;

public class StringConst {

    /**
     * Regex-escaped dot for String.split: a bare "." matches every character, so splitting "a.b"
     * on it gives an empty array.
     */
    public static final String SPLIT_ESC = "\\.";
    public static final String SPLIT = ".";
    public static final char SPLIT_CHAR = '.';
    public static final String EMPTY_STRING = "";
    public static final String COMMA_STRING = ",";

    public static final char COLON = ':';
    public static final char LINE_BREAK = '\n';
    public static final char COMMA = ',';
    public static final char SPACE = ' ';
    public static final String AS = " AS ";
    public static final char STAR = '*';
    public static final String STAR_STRING = "*";
    public static final String SQUOTE = "'";

    public static final String UNDERLINE = "_";

    public static final String DESC = " desc";

}
