package beldetia.marvin.util.text;

/**
 * Splits a string whose first character is the separator: "|a||b" gives "a", "", "b".
 * Each separator starts a field, except a separator ending the string.
 */
public class MStringTokenizer {

    private final String str;
    private final char sep;
    // index of the separator before the next token
    private int pos;
    // pos before the last read, for back()
    private int last;

    /**
     * @param s the string, starting with its separator
     */
    public MStringTokenizer(String s) {
        str = s;
        // An empty string yields no tokens, because hasMoreTokens compares against -1.
        sep = s.length() > 0 ? s.charAt(0) : 0;
    }

    /**
     * @return true when a token is left
     */
    public boolean hasMoreTokens() {
        // A separator as the last character starts no token: "|a|" gives only "a".
        return pos < str.length() - 1;
    }

    /**
     * @return the next token, null at the end
     */
    public String nextToken() {
        // Saved before the end check, so back() after a null read leaves pos at the end.
        last = pos;
        if (!hasMoreTokens()) {
            return null;
        }
        // For "|a||b": pos 0 gives end 2 and "a", pos 2 gives end 3 and "", pos 3 gives end 5 and
        // "b".
        int end = str.indexOf(sep, pos + 1);
        if (end < 0) {
            end = str.length();
        }
        String token = str.substring(pos + 1, end);
        pos = end;
        return token;
    }

    /**
     * @return the next token trimmed, null at the end
     */
    public String trimNextToken() {
        String token = nextToken();
        return token != null ? token.trim() : null;
    }

    /**
     * @param def the value at the end
     * @return the next token trimmed, def at the end
     */
    public String trimNextToken(String def) {
        String token = trimNextToken();
        return token != null ? token : def;
    }

    /**
     * @param def the value of a missing or empty token
     * @return the next token as an integer
     * @throws NumberFormatException when it is not an integer
     */
    public int nextIntDefault(int def) {
        String token = trimNextToken();
        // A blank token such as "  " trims to empty and gives def.
        return token == null || token.length() == 0 ? def : Integer.parseInt(token);
    }

    /**
     * The last token read comes again; after a read at the end, the end stays.
     */
    public void back() {
        // Goes back one read only; a second back() does nothing more.
        pos = last;
    }
}
