package beldetia.marvin.util.text;

import java.util.NoSuchElementException;

/**
 * Splits a string into tokens at a delimiter character. A delimiter between quote characters is
 * part of the token; the quotes themselves are dropped.
 */
public class MStringTokenizer {

    private final String str;
    private final char delim;
    private final char quote;
    private int pos = 0;

    /**
     * @param s the string to split
     * @param delim the delimiter
     * @param quote the quote character, 0 for none
     */
    public MStringTokenizer(String s, char delim, char quote) {
        this.str = s;
        this.delim = delim;
        this.quote = quote;
    }

    public boolean hasMoreTokens() {
        return pos < str.length();
    }

    /**
     * @return the next token
     * @throws NoSuchElementException there are no more tokens
     */
    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        StringBuffer token = new StringBuffer();
        boolean quoted = false;
        for (; pos < str.length(); ++pos) {
            char c = str.charAt(pos);
            // A quote toggles quoting and is dropped. With ',' and '"', "\"x,y\",z" gives "x,y"
            // then "z". An unclosed quote takes the rest of the string.
            if (quote != 0 && c == quote) {
                quoted = !quoted;
            } else if (c == delim && !quoted) {
                break;
            } else {
                token.append(c);
            }
        }
        // This also steps past the end after the last token, so "a,b," gives only "a" and "b",
        // while "a,,b" gives "a", "" and "b".
        ++pos; // skips the delimiter
        return token.toString();
    }
}
