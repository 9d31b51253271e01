/*
 * Turns CSS text from a character stream into rules, selectors, declarations and values, which it
 * passes to a RuleHandler or DeclarationHandler, and records parse errors with line numbers. All
 * input goes through readChar, markPosition and resetPosition on a Reader that supports marks, so
 * every lookahead restores both the stream position and the line counter. parseRules dispatches
 * at-rules and rulesets; a ruleset is read by parseSelectorList, parseSelector and
 * parseSimpleSelector, then parseBlock and parseDeclarations, whose values come from the
 * parseGroup, parseLevel and parseTerm recursion. The reader, line counter, error list and
 * namespace prefixes are instance fields, so one instance parses one input at a time; each public
 * entry point resets the line counter and error list first, but namespace mappings stay from
 * earlier parses.
 */
package org.wellarel.css;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.wellarel.css.util.ValueTransformer;

/**
 * CssParser parses Cascading Style Sheets into rules, declarations and values.
 * 
 * The media types that are accepted (screen and/or print) are chosen by the
 * constructor; "all" and "pdf" are always accepted. The errors found by the
 * latest parse operation can be read with getErrors().
 */
public class CssParser {
    /**
     * Cleared to null by setInput; no shown code assigns it any other value.
     */
    String charset;

    /**
     * Current input; setInput and the string entry points replace it, and every read, mark and
     * reset in the parser goes through it.
     */
    Reader reader;

    /**
     * 1-based line of the next character, advanced by readChar on each '\n' and rolled back by
     * resetPosition, so lookahead never skews error line numbers.
     */
    int line;

    /**
     * While true, readChar does not count newlines; markPosition saves it and resetPosition
     * restores it along with the stream position.
     */
    boolean ignoreLines;

    /**
     * Line counter saved by markPosition so that resetPosition can restore it to match the rewound
     * stream.
     */
    int markedLine;

    boolean markedIgnoreLines;

    /**
     * Created lazily by addError, so it stays null until the first error is recorded; getErrors
     * returns null in that case.
     */
    Vector errors;

    String defaultNamespace;

    Hashtable namespaces = new Hashtable();

    /**
     * When set, url(...) values are passed to it and its result replaces the plain UrlValue.
     */
    UrlResolver urlResolver;

    /**
     * Optional hook applied to each parsed declaration value by transformValue; may rewrite,
     * expand or drop it.
     */
    ValueTransformer valueHandler;
    private boolean printMedia = false;

    /**
     * Whether media lists naming "screen" are accepted; on by default.
     */
    private boolean screenMedia = true;

    private static byte[] utf8Bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };

    private static byte[] utf16BeBom = { (byte) 0xfe, (byte) 0xff };

    private static byte[] utf16LeBom = { (byte) 0xff, (byte) 0xfe };

    private static byte[] signature = { 40, 63, 68, 61, 72, 73, 65, 74, 20, 22 };

    /**
     * Leaves the defaults: screen media accepted, print media not.
     */
    public CssParser() {
    }

    /**
     * Chooses which of the screen and print media types parseMediaList accepts; "all" and "pdf"
     * are accepted either way.
     */
    public CssParser(boolean screenMedia, boolean printMedia) {
        this.screenMedia = screenMedia;
        this.printMedia = printMedia;
    }

    /**
     * Installs the transformer used by transformValue; null makes declarations pass through
     * unchanged.
     */
    public void setValueHandler(ValueTransformer handler) {
        valueHandler = handler;
    }

    // Error detected during parsing, recorded at the current line.
    private void reportError(String msg) {
        addError(line, msg);
    }

    /**
     * Records an error at an explicit line; callers pass a remembered line when the error belongs
     * to the start of a construct rather than where reading stopped.
     */
    private void addError(int errLine, String msg) {
        if(errors == null){
            errors = new Vector<ParseError>();
        }
        errors.add(new ParseError(errLine, msg));
    }

    // Initialize parser with a new input stream.
    private void setInput(Reader reader) throws IOException {
        // Resets per-input state; namespace mappings and the default namespace are not touched
        // here.
        line = 1;
        if (errors != null){
            errors.clear();
        }
        charset = null;
        // Mark and reset are needed for all lookahead, so a reader without mark support is wrapped
        // in a BufferedReader.
        if (reader.markSupported()) {
            this.reader = reader;
        } else {
            this.reader = new BufferedReader(reader);
        }
    }

    // Sets a mark in the input stream. At most limit characters may be read
    // upto
    // next resetPosition().
    private void markPosition(int limit) throws IOException {
        // The limit is the Reader mark limit: the caller promises to read at most that many
        // characters before resetPosition, for example 2 when peeking past a '/' for a '*'.
        reader.mark(limit);
        markedLine = line;
        markedIgnoreLines = ignoreLines;
    }

    // Get one character from the input stream.
    private int readChar() throws IOException {
        int ch = reader.read();

        // Only '\n' counts, so a lone '\r' line ending does not advance the line number.
        if ((ch == '\n') && !ignoreLines) {
            ++line;
        }

        return ch;
    }

    // Returns the parser to the last marked position
    private void resetPosition() throws IOException {
        // Rewinds the stream and restores the line counter and ignoreLines flag saved by the last
        // markPosition; only the most recent mark is kept.
        reader.reset();
        line = markedLine;
        ignoreLines = markedIgnoreLines;
    }

    // Reads and discards rest of a C-style comment.
    private void skipComment() throws IOException {
        int ch = readChar();

        for (;;) {
            if (ch < 0) {
                break;
            }

            while (ch == '*') {
                ch = readChar();

                if ((ch == '/') || (ch < 0)) {
                    return;
                }
            }

            ch = readChar();
        }
    }

    // Returns effective value of next character. Skips all whitespace
    // skips comments. A '/' which isn't the start of a comment is returned.
    private int nextNonSpace() throws IOException {
        for (;;) {
            // Each pass marks one character ahead so that a significant character can be pushed
            // back and left for the caller to read.
            markPosition(1);

            int ch = readChar();

            if (ch < 0) {
                return ch;
            }

            // A '/' needs two characters of lookahead: the stream is rewound and re-marked with
            // limit 2 so both '/' and the following character can be read and undone if it is not
            // a comment.
            if (ch == '/') {
                resetPosition();
                markPosition(2);
                ch = readChar();
                ch = readChar();

                if (ch == '*') {
                    skipComment();

                    continue;
                }

                // Not a comment, so the '/' is left in the stream and reported to the caller as
                // is.
                resetPosition();

                return '/';
            } else if ((ch != ' ') && (ch != '\n') && (ch != '\r')
                    && (ch != '\t') && (ch != '\f')) {
                resetPosition();

                return ch;
            }
        }
    }

    /*
     * Skips rest of a declaration. Called if an error is found within a
     * declaration, tries to resume cleanly behind it, skipping over
     * parenthesized parts.
     */
    private void skipToDeclarationEnd() throws IOException {
        // parensDepth counts open parentheses outside quotes; once a '(' has been seen, the skip
        // ends as soon as the depth returns to zero, even without a ';'.
        boolean inParens = false;
        int parensDepth = 0;
        char quote = '\0';

        for (;;) {
            // Example: for "a(b;c) d;" the ';' inside the parentheses is ignored and skipping
            // stops right after the ')', leaving " d;" in the stream.
            if (inParens && (parensDepth <= 0)) {
                return;
            }

            int ch = readChar();

            if (ch < 0) {
                return;
            }

            switch (ch) {
            case '(':
                if (quote == '\0') {
                    ++parensDepth;
                    inParens = true;
                }
                break;

            case ')':
                if (quote == '\0') {
                    --parensDepth;
                }
                break;

            // Outside parentheses the first ';' ends the declaration and is consumed.
            case ';':
                if (!inParens) {
                    return;
                }
                break;

            // An escaped character is consumed through readEscape so an escaped quote or
            // parenthesis does not change the quote or depth state.
            case '\\':
                readEscape();
                break;

            // One-character lookahead distinguishes a comment start from a plain slash, which is
            // pushed back.
            case '/':
                if (quote == '\0') {
                    markPosition(1);
                    ch = readChar();

                    if (ch == '*') {
                        skipComment();
                    } else {
                        resetPosition();
                    }
                }
                break;

            case '\"':
            case '\'':
                if (quote == ch) {
                    quote = '\0';
                } else if (quote == '\0') {
                    quote = (char) ch;
                }
                break;

            // A line break ends any open quote, so an unterminated string cannot swallow the rest
            // of the input.
            case '\n':
            case '\r':
                quote = '\0';
                break;

            default:
                break;
            }
        }
    }

    /*
     * Skips a block of declarations and/or rulesets. @param inBlock true when
     * '{' has already been consumed.
     */
    private void skipBlock(boolean inBlock) throws IOException {
        // With inBlock false the skip ends at the first ';' met before any '{', or after the '}'
        // matching the first '{'; with inBlock true the opening brace is already consumed and
        // level starts at 1.
        int blockLevel = (inBlock ? 1 : 0);
        char quote = '\0';

        for (;;) {
            // Example: skipBlock(false) on "x { a { } } y" stops right after the second '}',
            // leaving " y".
            if (inBlock && (blockLevel <= 0)) {
                return;
            }

            int ch = readChar();

            if (ch < 0) {
                return;
            }

            switch (ch) {
            case '{':
                if (quote == '\0') {
                    ++blockLevel;
                    inBlock = true;
                }
                break;

            case '}':
                if (quote == '\0') {
                    --blockLevel;
                }
                break;

            // A ';' only ends the skip before any block has opened, as with an at-rule such as
            // "@charset ...;".
            case ';':
                if (!inBlock) {
                    return;
                }
                break;

            case '/':
                if (quote == '\0') {
                    markPosition(1);
                    ch = readChar();

                    if (ch == '*') {
                        skipComment();
                    } else {
                        resetPosition();
                    }
                }
                break;

            case '\"':
            case '\'':
                if (quote == ch) {
                    quote = '\0';
                } else if (quote == '\0') {
                    quote = (char) ch;
                }
                break;

            case '\\':
                readEscape();
                break;

            case '\n':
            case '\r':
                quote = '\0';
                break;

            default:
                break;
            }
        }
    }

    /*
     * Interprets a single hex digit (0 to 9 or a to f or A to F). @return value
     * 0-15 if the char was a hex digit, or -1 otherwise.
     */
    private int hexValue(int ch) {
        // Returns the digit value, for example 'c' gives 12, or -1 so callers can use the result
        // both as a test and as the value.
        if (('0' <= ch) && (ch <= '9')) {
            return (ch - '0');
        }

        if (('a' <= ch) && (ch <= 'f')) {
            return (ch - 'a' + 10);
        }

        if (('A' <= ch) && (ch <= 'F')) {
            return (ch - 'A' + 10);
        }

        return -1;
    }

    /*
     * Reads an escaped code into a Unicode character. Used in places where a
     * character makes syntactic sense, such as within a name (identifier).
     * 
     * The backslash has been read by now. Tries not to consume extra whitespace
     * characters, which are always permitted behind one or from one to six hex
     * digits. If line break, returns 0. If not a hexadecimal digit, returns
     * next char. Returns < 0 for broken escape at end of input.
     */
    private int readEscape() throws IOException {
        int ch = readChar();

        // An escaped newline is a line continuation; 0 tells callers to drop it and keep reading.
        if (ch == '\n') {
            // Linebreak is skipped, a block starting behind this is not
            // ended by it.
            return 0;
        }

        if (ch == '\r') {
            // Consume following '\n' as well.
            markPosition(1);

            if (readChar() != '\n') {
                resetPosition();
            }

            return 0;
        }

        // Up to six hex digits are combined into one code point; example: "\41 x" reads 4, then 1
        // giving 0x41 = 65, and the space ends the escape and is consumed.
        if (hexValue(ch) >= 0) {
            int ret = hexValue(ch);

            for (int i = 1; i < 6; ++i) {
                markPosition(1);
                ch = readChar();

                // A space or '\n' ends the escape and is consumed as its terminator; end of input
                // ends it as well.
                if ((ch < 0) || (ch == ' ') || (ch == '\n')) {
                    break;
                }

                if (ch == '\r') {
                    // Consume following '\n' as well, means that a linebreak
                    // is
                    // skipped, so a block starting behind it is not ended by
                    // it.
                    markPosition(1);

                    if (readChar() != '\n') {
                        resetPosition();
                    }

                    break;
                }

                int hv = hexValue(ch);

                // A non-hex character ends the escape and is pushed back so it stays part of the
                // following text.
                if (hv < 0) {
                    resetPosition();

                    break;
                }

                // Each digit shifts the value left by four bits, so six digits give at most
                // 0xFFFFFF; the value is later cast to char by callers.
                ret = (ret << 4) | hv;
            }

            return ret;
        }

        return ch;
    }

    /*
     * Reads and interprets an identifier, if any. No checks for leading digits
     * or minus.
     */
    private String readIdent() throws IOException {
        // Plain identifiers never accept spaces, so this passes test value 0.
        return readIdentAllowSpace(0);
    }

    /*
     * Reads an identifier. With test == 1 spaces are accepted as part of the
     * identifier as well.
     */
    private String readIdentAllowSpace(int test) throws IOException {
        // Characters are accumulated until one that cannot be part of a name, which is pushed back
        // thanks to the mark set on each pass.
        StringBuffer buf = new StringBuffer();

        while (true) {
            markPosition(1);

            int ch = readChar();

            // At end of input the name read so far is returned; only an empty name at end of input
            // is an error.
            if (ch < 0) {
                if (buf.length() > 0) {
                    return buf.toString();
                }

                reportError("unexpected end of code");

                return null;
            }

            if (ch == '\\') {
                ch = readEscape();

                // An escaped line break contributes no character.
                if (ch == 0) {
                    continue;
                }

                if (ch < 0) {
                    reportError("unexpected end of code");

                    return null;
                }
            } else if (!((('a' <= ch) && (ch <= 'z'))
                    || (('A' <= ch) && (ch <= 'Z'))
                    || (('0' <= ch) && (ch <= '9')) || (ch == '-')
                    || (ch == '_') || (ch >= 128) || ((test == 1) && (ch == ' ')))) {
                resetPosition();

                if (buf.length() == 0) {
                    reportError("name expected");

                    return null;
                }

                break;
            }

            // Escaped characters are appended whatever they are, so an escape can put a space,
            // quote or punctuation into a name.
            buf.append((char) ch);
        }

        return buf.toString();
    }

    /*
     * Reads a quoted string.
     */
    private String readString() throws IOException {
        // The current character must be the opening quote; the same character is then required to
        // close the string.
        int quoteSign = readChar();

        if ((quoteSign != '\'') && (quoteSign != '\"')) {
            reportError("unterminated string");

            return null;
        }

        StringBuffer buf = new StringBuffer();

        while (true) {
            int ch = readChar();

            // End of input closes the string silently and returns what was read.
            if ((ch < 0) || (ch == quoteSign)) {
                break;
            }

            if (ch == '\\') {
                ch = readEscape();

                if (ch == 0) {
                    continue;
                }

                if (ch < 0) {
                    return null;
                }
            }

            // A raw line break ends the string with an error; line is reduced by one because
            // readChar has already counted the '\n'.
            if ((ch == '\n') || (ch == '\r')) {
                addError(line - 1, "unterminated string");

                break;
            }

            buf.append((char) ch);
        }

        return buf.toString();
    }

    /*
     * Parses a CSS value. This could be a string, a numeric value + possible
     * unit, a function call, color value or an identifier.
     */
    private CssValue parseValue() throws IOException {
        return parseTerm(0);
    }

    /*
     * Parses a CSS term. Terms are parts of values. This is a simplified
     * grammar given in the CSS spec, extended to allow lists of comma separated
     * strings for font-family.
     */
    private CssValue parseTerm(int mode) throws IOException {
        // mode is passed down from parseGroup: 0 normal, 1 font family names with spaces, 2 and 3
        // let a leading comma be skipped here.
        int ch = nextNonSpace();

        // In modes 2 and 3 a comma before a term is consumed and ignored, so comma-separated items
        // become one space-level list.
        if ((mode >= 2) && (ch == ',')) {
            // Font family list
            readChar();
            ch = nextNonSpace();
        }

        switch (ch) {
        case '\"':
        case '\'':
            return new StringValue(readString());

        // Reads up to six hex digits after '#', stopping and pushing back at the first non-hex
        // character.
        case '#': {
            int len = 0;
            int rgb = 0;

            readChar();

            for (; len < 6; ++len) {
                markPosition(1);
                int h = hexValue(readChar());

                if (h < 0) {
                    resetPosition();

                    break;
                }

                rgb = (rgb << 4) | h;
            }

            // Three digits are doubled into six: "#abc" gives r=0xa, g=0xb, b=0xc and
            // rgb=0xaabbcc; any count other than 3 or 6 is an error.
            if (len == 3) {
                // Convert to normal color value
                int r = (rgb >> 8) & 15;
                int g = (rgb >> 4) & 15;
                int b = rgb & 15;
                rgb = (r << 20) | (r << 16) | (g << 12) | (g << 8) | (b << 4)
                        | b;
            } else if (len != 6) {
                reportError("invalid color specification");

                return null;
            }

            return new ColorValue(rgb);
        }

        default:
            // Peeks two characters without consuming them: a '-' starts a number only if followed
            // by a digit or '.', as in "-2px" or "-.5em", otherwise it starts an identifier.
            markPosition(2);
            readChar();

            int ch2 = readChar();
            resetPosition();

            if ((('0' <= ch) && (ch <= '9'))
                    || (ch == '.')
                    || ((ch == '-') && ((('0' <= ch2) && (ch2 <= '9')) || (ch2 == '.')))) {
                StringBuffer buf = new StringBuffer();
                buf.append((char) ch);
                // Consumes the first character already placed in buf; isFloat is true only if that
                // first character was '.', as in ".5".
                ch = readChar();

                boolean isFloat = (ch == '.');

                while (true) {
                    markPosition(1);
                    ch = readChar();

                    // A second '.' is a syntax error; example: "1.2.3" fails here.
                    if (ch == '.') {
                        if (isFloat) {
                            reportError("invalid number syntax");

                            return null;
                        }

                        isFloat = true;
                        buf.append((char) ch);
                    } else if ((('0' <= ch) && (ch <= '9'))) {
                        buf.append((char) ch);
                    } else {
                        break;
                    }
                }

                Number value;

                try {
                    if (isFloat) {
                        value = new Double(buf.toString());
                    } else {
                        value = new Integer(buf.toString());
                    }
                } catch (Exception e) {
                    reportError("invalid number syntax");

                    return null;
                }

                // The '%' was read inside the loop and is not pushed back, so it is consumed as
                // part of the value.
                if (ch == '%') {
                    return new DimensionValue(value.doubleValue(), "%");
                }

                // A letter after the digits starts a unit: the stream is rewound to it and the
                // unit read as an identifier; example "-1.5em" gives DimensionValue(-1.5, "em").
                if ((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))) {
                    resetPosition();

                    String unit = readIdent();

                    if (unit != null) {
                        unit = unit.trim();
                    }

                    // Unknown units are reported but still produce a DimensionValue, so parsing
                    // continues; comparison is case-sensitive while the stored unit is
                    // lower-cased.
                    if (!"px".equals(unit) && !"pt".equals(unit)
                            && !"em".equals(unit) && !"ex".equals(unit)
                            && !"ms".equals(unit) && !"s".equals(unit)
                            && !"cm".equals(unit) && !"mm".equals(unit)
                            && !"in".equals(unit) && !"pa".equals(unit)
                            && !"pc".equals(unit) && !"deg".equals(unit)
                            && !"rem".equals(unit) && !"vh".equals(unit)
                            && !"vw".equals(unit)) {
                        reportError("unknown unit: " + unit);
                    }

                    return new DimensionValue(value.doubleValue(), unit
                            .toLowerCase());
                }

                // A bare number: the character that ended it is pushed back and the value stays an
                // Integer unless a '.' was seen.
                resetPosition();

                return new NumberValue(value);
            }

            if (((ch == '-') || (('a' <= ch) && (ch <= 'z'))
                    || (('A' <= ch) && (ch <= 'Z')) || (ch >= 128)
                    || (ch == '\\') || (ch == '_'))) {
                // In mode 1 spaces are accepted inside the identifier, so font-family: Times New
                // Roman yields one identifier.
                String ident = readIdentAllowSpace(mode);

                markPosition(1);
                ch = readChar();

                if (ch != '(') {
                    resetPosition();

                    return IdentValue.create(ident);
                }

                // An identifier directly followed by '(' is a function call; the name is
                // lower-cased before matching.
                String lcName = ident.toLowerCase();

                if (lcName.equals("url")) {
                    ch = nextNonSpace();

                    String urlSpec;

                    // A quoted URL must be followed, after optional whitespace, by ')'.
                    if ((ch == '\'') || (ch == '\"')) {
                        urlSpec = readString();

                        if (nextNonSpace() != ')') {
                            reportError("invalid URL syntax");

                            return null;
                        }

                        readChar();
                    } else {
                        StringBuffer buf = new StringBuffer();
                        // lastDataPos tracks the last unescaped non-whitespace character, so
                        // trailing whitespace is cut: "a.png )" gives "a.png".
                        int lastDataPos = -1;
                        int refLine = line;

                        for (;;) {
                            ch = readChar();

                            if (ch < 0) {
                                addError(refLine, "invalid URL syntax");

                                break;
                            }

                            if (ch == ')') {
                                break;
                            }

                            if (ch == '\\') {
                                ch = readEscape();

                                if (ch == 0) {
                                    continue;
                                }

                                if (ch < 0) {
                                    return null;
                                }
                            } else if ((ch != ' ') && (ch != '\t')
                                    && (ch != '\n') && (ch != '\r')
                                    && (ch != '\f')) {
                                lastDataPos = buf.length();
                            }

                            buf.append((char) ch);
                        }

                        // With no data at all lastDataPos is -1 and the length becomes 0, giving
                        // an empty URL.
                        buf.setLength(lastDataPos + 1);

                        urlSpec = buf.toString();
                    }

                    if (urlResolver != null) {
                        return urlResolver.resolve(urlSpec);
                    }

                    return new UrlValue(urlSpec);
                }

                // Names outside this list, apart from those starting with '-', are reported but
                // still parsed as functions.
                if (!("rgba".equals(lcName) || "rgb".equals(lcName)
                        || "alpha".equals(lcName) || "rect".equals(lcName)
                        || lcName.startsWith("-") // vendor extension
                        || "format".equals(lcName)
                        || "linear-gradient".equals(lcName)
                        || "translate".equals(lcName)
                        || "from".equals(lcName)
                        || "to".equals(lcName)
                        || "steps".equals(lcName)
                        || "rotate".equals(lcName)
                        || "scale".equals(lcName)
                        || "compact".equals(lcName)
                        || "translate".equals(lcName)
                        || "translatex".equals(lcName)
                        || "translatey".equals(lcName)
                        || "calc".equals(lcName)
                        )) {
                    reportError("unknown or misused CSS function: " + lcName);
                }

                // Arguments are parsed until the matching ')', which parseFunctionArgs consumes.
                CssValue[] args = parseFunctionArgs();

                if (args == null) {
                    reportError("invalid function params");

                    return null;
                }

                return new FunctionValue(lcName, args);
            }

            // The offending character is left in the stream; callers such as parseDeclarations
            // recover from the null result.
            reportError("unexpected character '" + (char) ch + "'");

            // A ';' where a value was expected yields an empty string value instead of null, so
            // the declaration still gets a value.
            if (ch == ';') {
                return new StringValue("");
            }

            return null;
        }
    }

    // Parses CSS function parameters between '(' and ')'.
    private CssValue[] parseFunctionArgs() throws IOException {
        // Each argument is a space-level group in mode 3, so "10px 20px, 5px" inside parentheses
        // gives a space list followed by a single value.
        Vector args = new Vector();
        int refLine = line;

        for (;;) {
            CssValue arg = parseGroup(' ', 3);

            if (arg == null) {
                // Allow empty arguments
                break;
            }

            args.add(arg);

            // After an argument only ')', ',' or '=' may follow; '=' separates name=value style
            // parameters.
            int ch = nextNonSpace();

            if (ch == ')') {
                readChar();

                break;
            }

            // refLine keeps the line where the argument list began, used when input ends before
            // ')'.
            if ((ch != ',') && (ch != '=')) {
                if (ch < 0) {
                    addError(refLine, "invalid function syntax");
                } else {
                    reportError("invalid function parameter syntax '"
                            + (char) ch + "'");
                }

                return null;
            }

            readChar();
        }

        CssValue[] ret = new CssValue[args.size()];

        args.copyInto(ret);

        return ret;
    }

    // Parses An+B stuff for nth-child
    private Integer[] parseNthArgs() throws IOException {
        Vector nthArgs = new Vector();
        int refLine = line;
        Integer N = null;
        Integer B = null;

        // If next in stream is ')', there's no params at all:
        int ch = nextNonSpace();
        // Empty parentheses give null, which the caller reports as invalid parameters; the ')' is
        // left unread.
        if (ch == ')') {
            return null;
        }

        // Tokenize according to An+B grammar
        String tok = "";
        // nextNonSpace skips whitespace and comments, so "2n + 1" and "2n+1" give the same tokens:
        // "2n", "+", "1".
        done: while (true) {
            ch = nextNonSpace();
            readChar();

            switch (ch) {
            case '+':
            case '-':
                if (tok.length() > 0) {
                    nthArgs.add(tok);
                    tok = "";
                }

                nthArgs.add("" + (char) ch);

                continue;

            case ')':
                if (tok.length() > 0) {
                    nthArgs.add(tok);
                }

                break done;

            default:
                if (ch < 0) {
                    // Unterminated parameter list
                    return null;
                }

                tok += (char) ch;

                continue;
            }
        }

        // Analyse and construct integer coeffisient factors
        if (nthArgs.size() == 1) {
            // A single token is a keyword, an "An" term or a plain offset: "odd" gives N=2, B=1;
            // "3n" gives N=3, B=0; "5" gives N=0, B=5.
            String token = (String) nthArgs.get(0);

            if ("even".equalsIgnoreCase(token)) {
                N = new Integer(2);
                B = new Integer(0);
            } else if ("odd".equalsIgnoreCase(token)) {
                N = new Integer(2);
                B = new Integer(1);
            } else {
                try {
                    if (token.toLowerCase().endsWith("n")) {
                        if (token.length() == 1) {
                            // including just "n"
                            N = new Integer(1);
                        } else {
                            N = new Integer(token.substring(0, token.length() - 1));
                        }
                    } else {
                        B = new Integer(token);
                    }
                } catch (NumberFormatException nfe) {
                    addError(refLine, "(1): '" + token + "'");

                    return null;
                }
            }
        } else {
            // A sign token applies to the next term only; example: "-n+3" gives tokens "-", "n",
            // "+", "3", so N=-1 and B=3.
            boolean positive = true;

            for (int i = 0; i < nthArgs.size(); i++) {
                String token = (String) nthArgs.get(i);

                if (token.equals("+")) {
                    positive = true;
                } else if (token.equals("-")) {
                    positive = false;
                } else {
                    try {
                        if (token.toLowerCase().endsWith("n")) {
                            if (N != null) {
                                addError(refLine, "(2): '" + token + "'");

                                return null;
                            }

                            if (token.length() == 1) {
                                // including just "n"
                                N = new Integer(positive ? 1 : -1);
                            } else {
                                N = new Integer((positive ? "" : "-")
                                        + token.substring(0, token.length() - 1));
                            }

                            // The sign resets to positive after an An term so a later offset
                            // without a sign is positive.
                            positive = true;
                        } else {
                            if (B != null) {
                                addError(refLine, "(3): '" + token + "'");

                                return null;
                            }

                            B = new Integer((positive ? "" : "-") + token);
                        }
                    } catch (NumberFormatException nfe) {
                        addError(refLine, "(4): '" + token + "'");

                        return null;
                    }
                }
            }
        }

        // A missing part defaults to 0, so the result always has two non-null entries.
        if (N == null) {
            N = new Integer(0);
        }

        if (B == null) {
            B = new Integer(0);
        }

        return new Integer[] { N, B };
    }

    // Parses comma separated list of terms that do not have other values for
    // comma.
    private CssValue parseCommaValue() throws IOException {
        // Comma is the outermost separator, so a value like "a b, c" becomes a comma list whose
        // first element is a space list.
        return parseGroup(',', 0);
    }

    /**
     * Maps a separator to the next inner level: ',' holds space groups, ' ' holds '/' groups, and
     * '/' holds single terms.
     */
    private CssValue parseLevel(char sep, int mode) throws IOException {
        switch (sep) {
        case ' ':
            return parseGroup('/', mode);

        case ',':
            return parseGroup(' ', mode);

        default:
            return parseTerm(mode);
        }
    }

    // Parses a group of terms. mode 0 normal, 1 fontlist without commas,
    // 2 font list with commas, 3 function arguments.
    private CssValue parseGroup(final char sep, final int mode)
            throws IOException {
        // The first element is read at the next inner level; null from any level aborts the whole
        // group.
        CssValue head = parseLevel(sep, mode);

        if (head == null) {
            return null;
        }

        int ch = nextNonSpace();

        // ';', '}', '!', ')' and end of input end the value, so a single element is returned
        // unwrapped.
        if ((ch != ';') && (ch >= 0) && (ch != '}') && (ch != '!')
                && (ch != ')')) {
            // At the space level a ',' or '/' belongs to an enclosing or inner level; with mode 3
            // an '=' belongs to parseFunctionArgs.
            if (sep == ' ') {
                if ((ch == ',') || (ch == '/')) {
                    return head;
                }
                if (mode == 3 && ch == '=') {
                    return head;
                }
            } else if (ch != sep) {
                // A value starting with the identifier progid followed by ':' has the rest of its
                // declaration skipped.
                if ((ch == ':') && ("progid".equals(head.toString()))) {
                    skipToDeclarationEnd();
                }

                return head;
            } else {
                // The separator is consumed; a space separator has no character of its own to
                // consume.
                readChar();
            }

            // Example: "1px solid red, blue" at the space level collects 1px, solid and red, then
            // stops at the comma, leaving it for the comma level.
            Vector list = new Vector();
            list.add(head);

            for (;;) {
                CssValue value = parseLevel(sep, mode);

                if (value == null) {
                    return null;
                }

                list.add(value);

                ch = nextNonSpace();

                // The same terminators as above end the list; they are left in the stream for the
                // caller.
                if ((ch == ';') || (ch < 0) || (ch == '}') || (ch == '!')
                        || (ch == ')')) {
                    break;
                }

                if ((sep == ' ') && ((ch != ',') || (mode >= 2))) {
                    // add next space delimited value; modes 2 and 3 read past commas
                } else if (ch == sep) {
                    readChar();
                } else {
                    // a comma might appear behind a space delimited list,
                    // as part of an enclosing comman list.
                    break;
                }
            }

            CssValue[] elements = new CssValue[list.size()];

            list.copyInto(elements);

            // Returned only when at least one separator was found, so a list always has two or
            // more elements.
            return new ValueList(sep, elements);
        }

        return head;
    }

    /*
     * Lets a value transformer produce a new value out of the one that was
     * parsed.
     * 
     * @param declaration the property name
     * 
     * @param value the parsed value
     */
    private Object transformValue(String declaration, Object value) {
        // Non-CSS values are returned unchanged.
        if (!(value instanceof CssValue)) {
            return value;
        }

        // important values go to a separate transformer method; the handler may return null to
        // drop the declaration or a HashMap of several declarations.
        if (valueHandler != null) {
            if (value instanceof ImportantValue) {
                return valueHandler.transformImportant(declaration, (CssValue) value);
            }
            // Might return a HashMap if a shorthand property is used.
            return valueHandler.transform(declaration, (CssValue) value);
        }

        return value;
    }

    /*
     * Parses CSS declarations until end of code or block or until a parse error
     * has occured expecting that a declaration starts at the current position.
     * If a close-brace is encountered, it is left in the stream. @param
     * declarationHandler client part of the parser.
     */
    private void parseDeclarations(DeclarationHandler declarationHandler)
            throws IOException {
        for (;;) {
            int ch = nextNonSpace();

            // Only a character that can start a property name continues; anything else, such as
            // '}', ends the block and is left in the stream.
            if (!((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))
                    || (ch == '-') || (ch == '_') || (ch == '\\') || (ch >= 128))) {
                break;
            }

            // Property names are lower-cased, so value selection and handlers see "FONT" as
            // "font".
            String decl = readIdent().toLowerCase();
            ch = nextNonSpace();

            if (ch != ':') {
                reportError("property declaration error. missing colon.");

                break;
            }

            readChar();

            CssValue value;

            // font-family uses mode 1 so unquoted names may contain spaces; font uses mode 2 so
            // the family list after sizes is read past its commas.
            if ("font-family".equals(decl)) {
                value = parseGroup(',', 1);
            } else if ("font".equals(decl)) {
                value = parseGroup(',', 2);
            } else {
                value = parseCommaValue();
            }

            // On a value error the loop restarts at the current character, which normally fails
            // the name test above and ends the block.
            if (value == null) {
                continue;
            }

            ch = nextNonSpace();

            // "!important" wraps the value; any other word after '!' reports an error and ends the
            // declarations.
            if (ch == '!') {
                readChar();
                nextNonSpace();

                String imp = readIdent();

                if (imp == null) {
                    break;
                }

                if (!imp.toLowerCase().equals("important")) {
                    reportError("'important' expected");
                    break;
                }

                value = new ImportantValue(value);
                ch = nextNonSpace();
            }

            // The value is accepted when followed by ';', '}', ')' or end of input; otherwise it
            // is dropped with an error.
            if ((ch == ';') || (ch == '}') || (ch < 0) || (ch == ')')) {
                if ((ch < 0) && (decl == null || value == null)) {
                    reportError("unexpected end of code");
                }

                // The handler receives the transformed value; a null result adds nothing.
                Object transformed = transformValue(decl, value);

                if (transformed == null) {
                    // Declaration filtered out
                } else if (transformed instanceof HashMap) {
                    // Shorthand property expanded into several declarations.
                    HashMap hash = (HashMap) transformed;

                    // Each entry of a shorthand expansion becomes its own declaration, in the
                    // HashMap's iteration order.
                    for (String key : (Set<String>) hash.keySet()) {
                        declarationHandler
                                .addDeclaration(key, hash.get(key));
                    }
                } else {
                    declarationHandler.addDeclaration(decl,
                            transformed);
                }
            } else {
                reportError("semicolon expected");
            }

            // Only a ';' allows another declaration; '}', ')' or end of input end the block and
            // stay unread.
            if (ch != ';') {
                break;
            }

            readChar();
        }
    }

    /*
     * Reads a simple selector. Returns null if no selector is found at the
     * current position.
     */
    private Selector parseSimpleSelector() throws IOException {
        // Collects consecutive parts such as type, id, class, attribute and pseudo selectors with
        // no whitespace between them.
        int ch = nextNonSpace();

        Selector result = null;

        // Parts are chained left to right: "a.b#c" gives CompoundSelector(CompoundSelector(a, .b),
        // #c).
        do {
            Selector part = null;

            switch (ch) {
            case '#': {
                readChar();

                String id = readIdent();
                part = new IdSelector(id);

                break;
            }

            case '*':
                readChar();
                part = new UniversalSelector();

                break;

            case '.': {
                readChar();

                String className = readIdent();
                part = new ClassSelector(className);

                break;
            }

            case '[': {
                readChar();

                String localName;
                String nsURI;
                String prefix;
                ch = nextNonSpace();

                // A leading '|' leaves localName null so the code below reads the real name after
                // the bar with no prefix.
                if (ch == '|') {
                    // [|attr] is same thing as [attr]
                    reportError("invalid attribute selector");
                    localName = null;
                } else {
                    localName = readIdent();

                    if (localName == null) {
                        reportError("invalid attribute selector");

                        return null;
                    }

                    ch = nextNonSpace();
                }

                // Two characters are peeked so "[a|=x]" keeps '|' for the operator while "[ns|a]"
                // treats it as a namespace separator.
                if (ch == '|') {
                    // Look behind the '|' without consuming it, it may be
                    // part of a '|=' operator.
                    markPosition(2);
                    readChar();
                    int ahead = readChar();
                    resetPosition();

                    if (ahead != '=') {
                        readChar();
                        // The name read before the '|' is the prefix. An empty prefix, as in
                        // "[|a]", gives the empty namespace URI.
                        prefix = localName;
                        localName = readIdent();

                        if (prefix == null) {
                            // Default namespace
                            nsURI = "";
                        } else {
                            nsURI = (String) namespaces.get(prefix);

                            if(nsURI == null){
                                reportError("undeclared prefix '" + prefix + "'");
                            }
                        }

                        ch = nextNonSpace();
                    } else {
                        prefix = null;
                        nsURI = null;
                    }
                } else {
                    prefix = null;
                    nsURI = null;
                }

                // A closing bracket with no operator tests for presence only, with an empty
                // operator and null value.
                if (ch == ']') {
                    readChar();

                    part = new AttributeSelector(prefix, nsURI, localName, "", null);

                    break;
                }

                String op;

                if (ch == '=') {
                    readChar();
                    op = "=";
                } else if ((ch == '~') || (ch == '|') || (ch == '^')
                        || (ch == '$') || (ch == '*')) {
                    // These characters must be followed by '=' to form "~=", "|=", "^=", "$=" or
                    // "*="; the first character is pushed into op.
                    readChar();
                    markPosition(1);

                    if (readChar() != '=') {
                        resetPosition();
                        reportError("invalid attribute selector");

                        return null;
                    }

                    op = "" + ((char) ch) + "=";
                } else {
                    reportError("invalid attribute selector");

                    return null;
                }

                CssValue value = parseValue();

                if (value == null) {
                    return null;
                }

                if (nextNonSpace() != ']') {
                    reportError("invalid attribute selector");

                    return null;
                }

                readChar();

                part = new AttributeSelector(prefix, nsURI, localName, op, value);

                break;
            }

            case ':': {
                readChar();

                // A double colon denotes a pseudo-element
                boolean doubleColon = false;
                // Whitespace is allowed between the two colons and before the name.
                if (nextNonSpace() == ':') {
                    doubleColon = true;
                    readChar();
                    nextNonSpace(); // bypass whitespaces
                }

                String pseudo = readIdent();

                if (pseudo == null) {
                    reportError("invalid pseudo-element name");

                    return null;
                }

                // Parentheses after the name mean a functional pseudo: matches and not take a
                // selector list, all others take An+B arguments.
                if (nextNonSpace() == '(') {
                    readChar();
                    if ("matches".equals(pseudo) || "not".equals(pseudo)) {
                        // Logical pseudo functions take a selector list
                        Selector[] subselectors = parseSelectorList();
                        if ((subselectors == null)
                                || (subselectors.length == 0)) {
                            reportError("invalid :" + pseudo
                                    + " pseudo-element parameters");

                            return null;
                        }
                        // parseSelectorList leaves the ')' unread, so it is consumed here; it is
                        // not checked to be ')'.
                        readChar(); // skip end paranthesis
                        part = new PseudoFunctionSelector(pseudo,
                                subselectors);
                        break;
                    }

                    // An+B parameters, e.g. for :nth-child
                    Integer[] fParams = parseNthArgs();

                    // Empty or malformed arguments abort the whole simple selector with null.
                    if (fParams == null) {
                        reportError("invalid :" + pseudo
                                + " pseudo-element parameters");

                        return null;
                    }

                    String pseudoLC = pseudo.toLowerCase();

                    // With arguments, a double-colon form or one of these names becomes a
                    // PseudoElementSelector, dropping the parsed parameters.
                    if (doubleColon
                            || (pseudoLC.equals("first-line")
                                    || pseudoLC.equals("first-letter")
                                    || pseudoLC.equals("before")
                                    || pseudoLC.equals("after")
                                    || pseudoLC.equals("hover")
                                    || pseudoLC.equals("active")
                                    || pseudoLC.equals("focus")
                                    || pseudoLC.equals("link")
                                    || pseudoLC.equals("visited"))) {
                        // backwards compatible: CSS 1,2 pseudo elements :first-line, :first-letter, :before, :after
                        part = new PseudoElementSelector(pseudoLC); 
                    } else {
                        // :nth-child, :nth-last-child, :nth-of-type, :nth-last-of-type, ...
                        part = new PseudoClassSelector(pseudoLC, fParams);
                    }

                } else {
                    // Without parentheses the name keeps its original case and has no parameters.
                    part = new PseudoClassSelector(pseudo, null);
                }

                break;
            }

            default:
                // A character that cannot start a type name leaves part null, which ends the
                // simple selector.
                if (!((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))
                        || (ch == '_') || (ch == '-') || (ch >= 128))
                        && (ch != '\\') && !(ch == '|')
                ) {
                    break;
                }

                String localName;
                String nsURI;
                String prefix;
                // A type name may be written "|name" (no namespace), "prefix|name" or "name"
                // (default namespace).
                if (ch == '|') {
                    localName = null;
                } else {
                    localName = readIdent();
                }
                // One character of lookahead decides whether a '|' follows the name; if not it is
                // pushed back.
                markPosition(1);
                ch = readChar();
                if (ch == '|') {
                    prefix = localName;
                    localName = readIdent();

                    if (prefix == null) {
                        // Default namespace
                        nsURI = "";
                    } else {
                        nsURI = (String) namespaces.get(prefix);
                        if(nsURI == null){
                            reportError("undeclared prefix '" + prefix + "'");
                        }
                    }
                } else {
                    // An unprefixed type name takes the namespace declared by @namespace without a
                    // prefix, or null if none.
                    nsURI = defaultNamespace;
                    prefix = null;
                    resetPosition();
                }

                part = new ElementSelector(prefix, nsURI, localName);
                break;
            }

            if (part == null) {
                break;
            }

            // The first part stands alone; later parts are wrapped in a CompoundSelector with the
            // result so far.
            if (result == null) {
                result = part;
            } else {
                result = new CompoundSelector(result, part);
            }

            // The next character is peeked without skipping whitespace: whitespace, '{', '>', '+',
            // ',' or end of input ends the simple selector.
            markPosition(1);
            ch = readChar();
            resetPosition();
        } while ((ch >= 0) && (ch != '{') && (ch != '>') && (ch != '+')
                && (ch != ',') && (ch != ' ') && (ch != '\t') && (ch != '\r')
                && (ch != '\n') && (ch != '\f'));

        return result;
    }

    /**
     * Combinators are left-associative: "a > b c" gives DescendantSelector(ChildSelector(a, b),
     * c).
     */
    private Selector parseSelector() throws IOException {
        Selector result = parseSimpleSelector();

        for (;;) {
            int ch = nextNonSpace();

            // '{' and ',' end the selector and are left for the caller.
            switch (ch) {
            case '{':
            case ',':
                return result;

            case '>': {
                readChar();

                Selector nextCriteria = parseSimpleSelector();

                if (nextCriteria == null) {
                    return null;
                }

                result = new ChildSelector(result, nextCriteria);
                break;
            }

            case '~': {
                readChar();

                Selector nextCriteria = parseSimpleSelector();

                if (nextCriteria == null) {
                    return null;
                }

                result = new GeneralSiblingSelector(result, nextCriteria);
                break;
            }

            case '+': {
                readChar();

                Selector nextCriteria = parseSimpleSelector();

                if (nextCriteria == null) {
                    return null;
                }

                result = new AdjacentSiblingSelector(result, nextCriteria);
                break;
            }

            default:
                // Any other character after whitespace starts a descendant part; a null result,
                // for example at ')' or ';', ends the selector with what was read so far.
                Selector nextCriteria = parseSimpleSelector();

                if (nextCriteria == null) {
                    return result;
                }

                result = new DescendantSelector(result, nextCriteria);
                break;
            }
        }
    }

    /**
     * Returns null if any selector fails or input ends, so callers can skip the rule.
     */
    private Selector[] parseSelectorList() throws IOException {
        Vector selectors = new Vector();

        for (;;) {
            Selector next = parseSelector();

            if (next == null) {
                return null;
            }

            selectors.add(next);

            int ch = nextNonSpace();

            // End of input after a selector means the ruleset has no block, so the whole list is
            // discarded.
            if (ch < 0) {
                return null;
            }

            if (ch != ',') {
                break;
            }

            readChar();
        }

        if (selectors.size() == 0) {
            return null;
        }

        // Compress to array
        Selector[] sels = new Selector[selectors.size()];
        selectors.copyInto(sels);

        return sels;
    }

    /*
     * Read a comma separated list of media targets. Returns null if none of
     * them is targeted by this parser.
     */
    private Set parseMediaList() throws IOException {
        // A TreeSet keeps names lower-cased, unique and sorted, which decides the filtering order
        // below.
        TreeSet mediaSet = new TreeSet();
        boolean isName = true;

        for (;;) {
            int ch = nextNonSpace();

            if (ch < 0) {
                return null;
            }

            if ((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))
                    || (ch == '_') || (ch == '-') || (ch == '\\') || (ch >= 128)) {
                // isName alternates so a name must follow a comma; two names in a row, as in
                // "screen and", end the list at the second.
                if (isName) {
                    isName = false;
                    
                    String medium = readIdent();

                    if (medium == null) {
                        return null;
                    }

                    mediaSet.add(medium.toLowerCase());

                    continue;
                }
            } else if ((ch == ',') && !isName) {
                isName = true;
                readChar();

                continue;
            }

            break;
        }

        // An empty list means all media.
        if (mediaSet.size() == 0) {
            mediaSet.add("all");
        }

        // Names are visited in sorted order; those before the first accepted name are removed, and
        // the first accepted name returns the rest. Example: "aural, screen, tv" with screen on
        // gives {screen, tv}.
        Iterator it = mediaSet.iterator();
        while (it.hasNext()) {
            String medium = (String) it.next();

            if (medium.equalsIgnoreCase("all") || // A media type to cover them
                                                    // all
                    medium.equalsIgnoreCase("pdf")) {
                return mediaSet;
            }

            if (screenMedia && medium.equalsIgnoreCase("screen")) {
                return mediaSet;
            }

            if (printMedia && medium.equalsIgnoreCase("print")) {
                return mediaSet;
            }

            // A list with no accepted name becomes empty and null is returned, telling callers to
            // skip the rule.
            it.remove();
        }

        if (mediaSet.size() == 0) {
            return null;
        }

        return mediaSet;
    }

    /*
     * Parses a font face block and passes it as a rule to the handler.
     */
    private void parseFontFace(RuleHandler sheet) throws IOException {
        // The rule is added only if a '{' block was found.
        FontFaceRule fontFace = new FontFaceRule();

        if (parseBlock(fontFace)) {
            sheet.addRule(fontFace);
        }
    }

    /*
     * Parses a CSS namespace directive
     */
    private void parseNamespace(RuleHandler sheet) throws IOException {
        // The first value is either the prefix name or, when ';' follows, the namespace URI
        // itself.
        CssValue name = parseValue();

        if (name == null) {
            reportError("namespace rule syntax error");
            skipBlock(false);

            return;
        }

        CssValue uriValue;
        // One value then ';' declares the default namespace; two values declare a prefix, which
        // must be an identifier.
        if (nextNonSpace() == ';') {
            uriValue = name;
            name = null;
        } else {
            uriValue = parseValue();

            if ((uriValue == null) || !(name instanceof IdentValue)) {
                reportError("namespace rule syntax error");
                skipBlock(false);

                return;
            }

            if (nextNonSpace() != ';') {
                reportError("semicolon expected");
                skipBlock(false);

                return;
            }
        }
        readChar();

        String uri;
        // The URI may be written as a string or url(); the ';' is already consumed if this fails.
        if (uriValue instanceof StringValue) {
            uri = uriValue.toString();
        } else if (uriValue instanceof UrlValue) {
            uri = ((UrlValue) uriValue).getUrl();
        } else {
            reportError("namespace rule syntax error");

            return;
        }

        String nsName;
        // Mappings are stored on the parser so later selectors in this and later inputs resolve
        // the prefix.
        if (name == null) {
            // Default namespace -- applies to elements with no prefix
            defaultNamespace = uri;
            nsName = null;
        } else {
            nsName = name.toString();
            namespaces.put(nsName, uri);
        }

        // load namespace rule into style sheet
        NamespaceRule namespace = new NamespaceRule(nsName, uri);

        sheet.addRule(namespace);
    }

    /*
     * Parses a CSS import directive
     */
    private void parseImport(RuleHandler sheet) throws IOException {
        String uri;
        // Anything other than a string or url() skips the whole statement and adds no rule.
        CssValue urlValue = parseValue();

        if (urlValue instanceof StringValue) {
            uri = urlValue.toString();
        } else if (urlValue instanceof UrlValue) {
            uri = ((UrlValue) urlValue).getUrl();
        } else {
            skipBlock(false);

            return;
        }

        // The media list may be null when none of its media is accepted; the rule is still added
        // with that set.
        Set mediaSet = parseMediaList();

        // A missing ';' skips up to the next one or past the next block.
        int ch = nextNonSpace();

        if (ch == ';') {
            readChar();
        } else if (ch >= 0) {
            skipBlock(false);
        }

        ImportRule newRule = new ImportRule(uri, mediaSet);

        sheet.addRule(newRule);
    }

    private void parseMediaRule(RuleHandler sheet) throws IOException {
        Set mediaList = parseMediaList();

        if (mediaList == null) {
            // Doesn't target this media
            skipBlock(false);

            return;
        }

        int ch = nextNonSpace();

        // The '{' is optional here; without it the following rulesets are parsed until a '}'.
        if (ch == '{') {
            readChar();
        }

        for (;;) {
            ch = nextNonSpace();

            if (ch == '}') {
                readChar();

                break;
            }

            // A ruleset whose selectors fail is skipped after consuming one character, which
            // avoids looping on the same character.
            Selector[] sels = parseSelectorList();

            if (sels == null) {
                if (readChar() >= 0) {
                    // Unknown ruleset
                    skipBlock(false);
                } else {
                    break;
                }
            } else {
                StyleRule rule = new StyleRule(sels);

                if (parseBlock(rule)) {
                    sheet.addRule(rule);
                }
            }
        }
    }

    private void parsePage(RuleHandler sheet) throws IOException {
        String pseudopage = null;

        int ch = nextNonSpace();

        if (ch < 0) {
            return;
        }

        if (ch == ':') {
            readChar();
            markPosition(1);

            ch = readChar();
            resetPosition();

            if (ch < 0) {
                return;
            }

            // A ':' not followed by a name start leaves pseudopage null.
            if ((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))
                    || ch == '_' || ch == '-' || ch == '\\' || (ch >= 128)) {
                pseudopage = readIdent();

                if (pseudopage == null) {
                    return;
                }

                pseudopage = pseudopage.toLowerCase();
            }
        }

        PageRule pageRule = new PageRule(pseudopage);

        if (parseBlock(pageRule)) {
            sheet.addRule(pageRule);
        }
    }

    /*
     * Reads and parses the declarations that follows in a block of declarations
     * or a ruleset, starting with a '{' sign which is also read.
     * 
     * @param handler declaration recipient handler
     */
    private boolean parseBlock(DeclarationHandler handler)
            throws IOException {
        int ch = nextNonSpace();

        // Without a '{' the statement is skipped and false tells the caller not to add the rule.
        if (ch != '{') {
            skipBlock(false);

            return false;
        }

        readChar();
        parseDeclarations(handler);
        ch = nextNonSpace();

        // Returns true even when the closing brace is missing, so a rule with partly parsed
        // declarations is still added.
        if (ch >= 0) {
            if (ch == '}') {
                readChar();
            } else {
                reportError("closing brace expected");
                skipBlock(true);
            }
        }

        return true;
    }

    /**
     * Parse a string of CSS declarations.
     * 
     * @param code
     *            CSS code to interpret.
     * @return the declarations parsed from the code; never <code>null</code>.
     */
    public StyleSheet parseStyleSheet(String code) {
        // Parses declarations only, with no selectors or braces, into a new StyleSheet; read
        // errors are printed and the partial sheet returned.
        StyleSheet sheet = new StyleSheet();
        try {
            line = 1;
            if (errors != null){
                errors.clear();
            }
            // A StringReader supports marks, so it is used directly without setInput.
            reader = new StringReader(code);
            parseDeclarations(sheet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sheet;
    }

    /**
     * Parse a string representing a comma-separated value list.
     * @param code
     *            The string from which a value list will be read..
     * @return CssValue parsed from code.
     */
    public CssValue parseValueString(String code) {
        try {
            line = 1;
            if (errors != null){
                errors.clear();
            }
            // Parses one comma-level value; returns null on syntax errors, with details in
            // getErrors.
            reader = new StringReader(code);
            return parseCommaValue();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parse a CSS stylesheet into a new rule handler.
     * 
     * @param reader
     *            contains stylesheet data to be parsed.
     */
    public RuleHandler parseReader(Reader reader) throws IOException {
        // Convenience wrapper that collects all rules into a new handler.
        RuleHandler handler = new RuleHandler();

        parseInto(reader, handler);

        return handler;
    }

    /**
     * Parse a CSS stylesheet and pass its rules to the given handler.
     * 
     * @param handler The handler is a client part of the parser.
     * @param cssReader
     *            Reader containing stylesheet data.
     */
    public void parseInto(Reader cssReader, RuleHandler handler) throws IOException {
        // setInput must run first to reset the line counter and errors and to ensure mark support.
        setInput(cssReader);
        parseRules(handler);
    }

    /**
     * Parse a block of CSS rules
     * 
     * @param handler client handler
     */
    private void parseRules(RuleHandler handler) throws IOException {
        // @import is only honoured before any rule other than @import and @charset.
        boolean validImports = true;

        for (;;) {
            int ch = nextNonSpace();
            // refLine records the line where the statement starts, used for errors reported after
            // reading further.
            int refLine = line;

            if (ch < 0) {
                break;
            }

            // The character after '@' is peeked so an at-rule name can be read with readIdent.
            if (ch == '@') {
                readChar();
                markPosition(1);
                ch = readChar();
                resetPosition();

                if (ch < 0) {
                    break;
                }

                if ((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))
                        || (ch == '_') || (ch == '-') || (ch == '\\')
                        || (ch >= 128)) {
                    String atName = readIdent();

                    if (atName == null) {
                        break;
                    }

                    String atLC = atName.toLowerCase();

                    // Each at-rule parser consumes its own statement, including the closing ';' or
                    // block.
                    if (atLC.equals("import")) {
                        if (validImports) {
                            parseImport(handler);
                        } else {
                            addError(refLine, "import not allowed here");
                        }
                    } else if (atLC.equals("media")) {
                        parseMediaRule(handler);
                    } else if (atLC.equals("page")) {
                        parsePage(handler);
                    } else if (atLC.equals("namespace")) {
                        parseNamespace(handler);
                    } else if (atLC.equals("font-face")) {
                        parseFontFace(handler);
                    } else if (atLC.equals("charset")) {
                        skipBlock(false);
                    } else {
                        addError(refLine, "uncnown @ rule '" + atLC + "'");
                        skipBlock(false);
                    }

                    // Any at-rule other than @import or @charset closes the window for imports.
                    if (validImports && !atLC.equals("import")
                            && !atLC.equals("charset")) {
                        validImports = false;
                    }

                    continue;
                }

                skipBlock(false);
            } else if ((ch == ',') || (ch == ';')) {
                // Stray separators are reported and consumed one at a time.
                reportError("unexpected character '" + (char) ch + "'");
                readChar();
            } else if (ch == '<') {
                // Handle case where style section is bracketed in HTML
                // comments.
                readChar();
                // "<!--" at the top level is ignored so style content wrapped in HTML comments
                // parses normally.
                markPosition(3);

                // Accept ahead if this opens an HTML comment
                if ((readChar() == '!') && (readChar() == '-')
                        && (readChar() == '-')) {
                    continue;
                }

                reportError("unexpected character '<'");
                resetPosition();
            } else {
                // "-->" is ignored likewise; otherwise the '-' is pushed back because it may start
                // a selector.
                if (ch == '-') {
                    markPosition(3);
                    readChar();

                    // Accept ahead if this closes HTML comment
                    if ((readChar() == '-') && (readChar() == '>')) {
                        continue;
                    }

                    resetPosition();
                }

                // A ruleset also closes the window for @import.
                validImports = false;

                // Parse a proper ruleset
                Selector[] selectors = parseSelectorList();

                if (selectors == null) {
                    // A failed selector list consumes one character and skips to the next ';' or
                    // past the next block.
                    if (readChar() >= 0) {
                        // Unknown ruleset
                        skipBlock(false);
                    } else {
                        break;
                    }
                } else {
                    StyleRule rule = new StyleRule(selectors);

                    if (parseBlock(rule)) {
                        handler.addRule(rule);
                    }
                }
            }
        }
    }

    /*
     * Clears errors
     */
    public void clearErrors() {
        // Does nothing if no error has been recorded yet.
        if (errors != null) {
            errors.clear();
        }
    }

    /*
     * The parse errors. @return null if no error has been recorded yet.
     */
    public Iterator getErrors() {
        // Returns the errors of the latest parse, each a ParseError with its line and message.
        if (errors == null) {
            return null;
        }

        return errors.iterator();
    }

}
