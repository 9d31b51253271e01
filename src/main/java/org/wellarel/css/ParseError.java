package org.wellarel.css;

/**
 * A parse error and the line it was found on.
 */
public class ParseError {
    private final int line;
    private final String message;

    public ParseError(int line, String message) {
        this.line = line;
        this.message = message;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return "line " + line + ": " + message;
    }
}
