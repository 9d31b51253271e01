/*
 * Exercises CssParser from whole style sheets down to single values: media filtering, errors with
 * line numbers, selector trees, nth arguments, namespace prefixes, and inline declarations through
 * a value handler. The helpers flatten the error iterator into "line: message" strings, parse a
 * string into rules, and parse one selector while asserting that it raised no errors. A parse with
 * no errors makes getErrors return null, which errors treats as an empty list.
 */
package org.wellarel.css;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.wellarel.css.util.ValueTransformer;

public class CssParserTest {

    /**
     * A null iterator, which an error-free parse gives, becomes an empty list.
     */
    private static List<String> errors(CssParser parser) {
        List<String> list = new ArrayList<>();
        Iterator it = parser.getErrors();
        while (it != null && it.hasNext()) {
            ParseError e = (ParseError) it.next();
            list.add(e.getLine() + ": " + e.getMessage());
        }
        return list;
    }

    /**
     * Takes the parser from the caller so that its errors can still be read afterwards.
     */
    private static List rules(CssParser parser, String css) throws IOException {
        return parser.parseReader(new StringReader(css)).getRules();
    }

    /**
     * Appends an empty block so the selector forms a complete rule, fails on any parse error, and
     * returns the first selector of the group.
     */
    private static Selector selector(String css) throws IOException {
        CssParser parser = new CssParser();
        StyleRule rule = (StyleRule) rules(parser, css + " {}").get(0);
        assertEquals(errors(parser).toString(), 0, errors(parser).size());
        return rule.selectors[0];
    }

    @Test
    public void parsesAStyleSheetIntoRules() throws IOException {
        // @charset yields no rule, the <!-- and --> markers are skipped, and the default parser
        // drops the @media print block. That leaves six rules: import, namespace, the h1 group,
        // a:hover, page and font-face.
        CssParser parser = new CssParser();
        List rules = rules(parser, "@charset \"utf-8\";\n"
                + "@import url(base.css) screen;\n"
                + "@namespace svg url(http://www.w3.org/2000/svg);\n"
                + "<!--\n"
                + "h1, p.note > em { color: #f00; margin: 0 auto }\n"
                + "-->\n"
                + "@media print { .only-print { display: none } }\n"
                + "@media screen { a:hover { color: blue } }\n"
                + "@page :first { margin: 1in }\n"
                + "@font-face { font-family: \"My Font\"; src: url(f.ttf) format(\"truetype\") }\n");
        assertNull(parser.getErrors());
        assertEquals(6, rules.size());

        ImportRule imp = (ImportRule) rules.get(0);
        assertEquals("base.css", imp.uri);
        assertEquals("[screen]", imp.media.toString());
        NamespaceRule ns = (NamespaceRule) rules.get(1);
        assertEquals("svg", ns.prefix);
        assertEquals("http://www.w3.org/2000/svg", ns.uri);

        StyleRule style = (StyleRule) rules.get(2);
        assertEquals("h1", style.selectors[0].toString());
        assertEquals("p.note > em", style.selectors[1].toString());
        // The short color #f00 is printed back in its six-digit form.
        assertEquals("{color=#ff0000, margin=0 auto}", style.declarations.toString());

        assertEquals("a:hover", ((StyleRule) rules.get(3)).selectors[0].toString());
        PageRule page = (PageRule) rules.get(4);
        assertEquals("first", page.pseudoPage);
        assertEquals("1in", page.declarations.get("margin").toString());
        FontFaceRule font = (FontFaceRule) rules.get(5);
        assertEquals("My Font", font.declarations.get("font-family").toString());
        // The quotes around the format argument are not kept when the value is printed.
        assertEquals("url(f.ttf) format(truetype)", font.declarations.get("src").toString());
    }

    @Test
    public void mediaRulesAreKeptOnlyForTheParsersMedia() throws IOException {
        String css = "@media print { p { color: red } }\n@media all { p { color: green } }\n"
                + "@media pdf { p { color: blue } }\n@media screen { p { color: gray } }";
        // The first test shows the default parser drops print, so it keeps all, pdf and screen
        // here. Parser (false, true) keeps print, all and pdf, so index 1 is the all rule and
        // index 2 is pdf.
        assertEquals(3, rules(new CssParser(), css).size());
        List printOnly = rules(new CssParser(false, true), css);
        assertEquals(3, printOnly.size());
        assertEquals("red", ((StyleRule) printOnly.get(0)).declarations.get("color").toString());
        assertEquals("blue", ((StyleRule) printOnly.get(2)).declarations.get("color").toString());
        // An @import whose media are all rejected is still listed, with null media.
        assertNull(((ImportRule) rules(new CssParser(), "@import 'p.css' print;").get(0)).media);
        // A '/' inside quotes does not end them, so the braces after a skipped block still count.
        List kept = rules(new CssParser(true, false), "@media print { p { background: url(\"http://a/b.png\") } }\n"
                + "@foo { content: \"a/b\" }\nh1 { color: blue }");
        // Only h1 survives: the print block and the unknown @foo rule are both skipped along with
        // their quoted contents.
        assertEquals(1, kept.size());
        assertEquals("h1", ((StyleRule) kept.get(0)).selectors[0].toString());
    }

    @Test
    public void errorsCarryTheirLineNumbers() throws IOException {
        CssParser parser = new CssParser();
        List rules = rules(parser, "p { color: #12; width: 1px }\n\n@foo bar;\n"
                + "div { width: 10qq; content: \"open\n }\n"
                + "a { color red }\n"
                + "@import 'late.css';\n");
        assertEquals(List.of("1: invalid color specification", "1: closing brace expected",
                "3: uncnown @ rule 'foo'", "4: unknown unit: qq", "4: unterminated string",
                "6: property declaration error. missing colon.", "6: closing brace expected",
                "7: import not allowed here"),
                errors(parser));
        // A broken value ends its block's declarations; the rule itself stays.
        assertEquals(3, rules.size());
        // The first rule keeps nothing: the invalid color was rejected, and the block ended before
        // width was read.
        assertEquals("{}", ((StyleRule) rules.get(0)).declarations.toString());
        // clearErrors leaves an empty iterator, not null.
        parser.clearErrors();
        assertFalse(parser.getErrors().hasNext());
        // Each parse starts with no errors.
        rules(parser, "@foo;");
        rules(parser, "p {}");
        assertEquals(0, errors(parser).size());
    }

    @Test
    public void parsesEverySelectorKind() throws IOException {
        // Combinators nest to the left. Here em's left is span's, whose left is p's, whose left is
        // the descendant selector pairing the compound div#main with .c.
        Selector s = selector("div#main .c > p + span ~ em");
        assertTrue(s instanceof GeneralSiblingSelector);
        GeneralSiblingSelector general = (GeneralSiblingSelector) s;
        AdjacentSiblingSelector adjacent = (AdjacentSiblingSelector) general.left;
        ChildSelector child = (ChildSelector) adjacent.left;
        DescendantSelector descendant = (DescendantSelector) child.left;
        CompoundSelector compound = (CompoundSelector) descendant.left;
        assertEquals("div", ((ElementSelector) compound.left).localName);
        assertEquals("main", ((IdSelector) compound.right).id);
        assertEquals("c", ((ClassSelector) descendant.right).name);
        assertEquals("div#main .c > p + span ~ em", s.toString());

        // The universal selector and the attribute test form a compound, and |= is kept as the
        // operator text.
        AttributeSelector lang = (AttributeSelector) ((CompoundSelector) selector("*[lang|=en]")).right;
        assertTrue(((CompoundSelector) selector("*[lang|=en]")).left instanceof UniversalSelector);
        assertEquals("lang", lang.localName);
        assertEquals("|=", lang.op);
        assertEquals("en", lang.value.toString());
        // A lone attribute test is a bare AttributeSelector, with an empty op and a null value.
        AttributeSelector bare = (AttributeSelector) selector("[title]");
        assertEquals("", bare.op);
        assertNull(bare.value);
        assertEquals("a[href^=\"http\"]", selector("a[href^=\"http\"]").toString());

        // Each comma-separated argument of :not is kept as its own selector, two here.
        PseudoFunctionSelector not = (PseudoFunctionSelector) ((CompoundSelector) selector("a:not(.x, #y)")).right;
        assertEquals("not", not.name);
        assertEquals(2, not.args.length);
        // ::first-line still parses as a PseudoClassSelector with no nth data, while after with an
        // argument becomes a PseudoElementSelector.
        assertNull(((PseudoClassSelector) ((CompoundSelector) selector("p::first-line")).right).nth);
        assertEquals("after", ((PseudoElementSelector) ((CompoundSelector) selector("p:after(1)")).right).name);
        assertNull(((PseudoClassSelector) ((CompoundSelector) selector("a:visited")).right).nth);
    }

    /**
     * Uses a fresh parser and does not check its errors; returns the {a, b} pair stored on the
     * pseudo-class.
     */
    private static Integer[] nth(String arg) throws IOException {
        CssParser parser = new CssParser();
        StyleRule rule = (StyleRule) rules(parser, "li:nth-child(" + arg + ") {}").get(0);
        return ((PseudoClassSelector) ((CompoundSelector) rule.selectors[0]).right).nth;
    }

    @Test
    public void readsNthArguments() throws IOException {
        // Each pair is {a, b} of a*n+b. odd is 2n+1 and even is 2n+0; a bare number sets a to 0; a
        // bare n means a is 1; -n+3 gives a of -1; spaces around the sign are allowed, as in 2n -
        // 1.
        assertArrayEquals(new Integer[] { 2, 1 }, nth("odd"));
        assertArrayEquals(new Integer[] { 2, 0 }, nth("even"));
        assertArrayEquals(new Integer[] { 3, 0 }, nth("3n"));
        assertArrayEquals(new Integer[] { 0, 5 }, nth("5"));
        assertArrayEquals(new Integer[] { 1, 0 }, nth("n"));
        assertArrayEquals(new Integer[] { -1, 3 }, nth("-n+3"));
        assertArrayEquals(new Integer[] { 2, -1 }, nth("2n - 1"));

        CssParser parser = new CssParser();
        rules(parser, "\nli:nth-child(2n+1+3) {}");
        assertEquals(List.of("2: (3): '3'", "2: invalid :nth-child pseudo-element parameters"), errors(parser));
        // Only this parse's errors appear, since each parse starts a fresh list.
        rules(parser, "li:nth-child(2n+n) {}");
        assertEquals(List.of("1: (2): 'n'", "1: invalid :nth-child pseudo-element parameters"), errors(parser));
        rules(parser, "li:nth-child(x) {}");
        assertEquals(List.of("1: (1): 'x'", "1: invalid :nth-child pseudo-element parameters"), errors(parser));
        // An empty argument gives only the general error, with no token to quote.
        rules(parser, "li:nth-child() {}");
        assertEquals(List.of("1: invalid :nth-child pseudo-element parameters"), errors(parser));
    }

    @Test
    public void resolvesNamespacePrefixes() throws IOException {
        CssParser parser = new CssParser();
        // The prefixless @namespace sets the default: plain p takes it, an empty prefix as in |b
        // means no namespace, and a prefixed attribute resolves through the declared prefix.
        List rules = rules(parser, "@namespace svg url(http://www.w3.org/2000/svg);\n"
                + "@namespace 'urn:html';\n"
                + "svg|rect, p, |b, [svg|href] {}\n"
                + "math|mi {}");
        // An undeclared prefix is reported on the line of its rule.
        assertEquals(List.of("4: undeclared prefix 'math'"), errors(parser));
        assertEquals("urn:html", ((NamespaceRule) rules.get(1)).uri);
        assertNull(((NamespaceRule) rules.get(1)).prefix);
        Selector[] sels = ((StyleRule) rules.get(2)).selectors;
        ElementSelector rect = (ElementSelector) sels[0];
        assertEquals("svg", rect.prefix);
        assertEquals("http://www.w3.org/2000/svg", rect.nsURI);
        assertEquals("rect", rect.localName);
        assertEquals("urn:html", ((ElementSelector) sels[1]).nsURI);
        assertEquals("", ((ElementSelector) sels[2]).nsURI);
        assertEquals("http://www.w3.org/2000/svg", ((AttributeSelector) sels[3]).nsURI);

        // A namespace rule with two strings and no prefix identifier is a syntax error.
        rules(parser, "@namespace 'a' 'b';");
        assertEquals(List.of("1: namespace rule syntax error"), errors(parser));
    }

    @Test
    public void parsesInlineDeclarationsThroughTheValueHandler() {
        CssParser parser = new CssParser();
        // Returning null drops a declaration, and returning a map stores each entry in place of
        // the original property. Any other object is stored as is, and !important values go to
        // transformImportant instead.
        parser.setValueHandler(new ValueTransformer() {
            public Object transform(String property, CssValue value) {
                if (property.equals("display")) {
                    return null;
                }
                if (property.equals("margin")) {
                    HashMap map = new HashMap();
                    ValueList list = (ValueList) value;
                    map.put("margin-top", list.elements[0]);
                    map.put("margin-right", list.elements[1]);
                    return map;
                }
                return value;
            }

            public Object transformImportant(String property, CssValue value) {
                return "important " + ((ImportantValue) value).value;
            }
        });
        // An unquoted multi-word font name stays one value, and the later color blue replaces the
        // earlier important red.
        StyleSheet sheet = parser.parseStyleSheet("color: red !important; margin: 1px 2px; display: none;"
                + " font-family: Times New Roman, serif; color: blue");
        assertNull(parser.getErrors());
        assertEquals("1px", sheet.declarations.get("margin-top").toString());
        assertEquals("2px", sheet.declarations.get("margin-right").toString());
        assertFalse(sheet.declarations.containsKey("display"));
        assertFalse(sheet.declarations.containsKey("margin"));
        assertEquals("Times New Roman, serif", sheet.declarations.get("font-family").toString());
        assertEquals("blue", sheet.declarations.get("color").toString());

        // A space between ! and important is accepted.
        StyleSheet important = parser.parseStyleSheet("color: red ! important");
        assertEquals("important red", important.declarations.get("color"));
        // With no handler, the raw ImportantValue itself is stored.
        parser.setValueHandler(null);
        assertTrue(parser.parseStyleSheet("color: red !important").declarations.get("color") instanceof ImportantValue);
        // A skipped progid filter ends behind its parentheses, even with a '/' in a quoted argument.
        assertEquals("red", parser.parseStyleSheet("filter: progid:DX.Alpha(src='a/b.png'); color: red")
                .declarations.get("color").toString());
    }

    @Test
    public void parsesSingleValues() {
        CssParser parser = new CssParser();
        // Three-digit hex doubles each digit, so #abc is 0xaabbcc; hex letter case does not
        // matter.
        assertEquals(0xaabbcc, ((ColorValue) parser.parseValueString("#abc")).rgb);
        assertEquals(0x12ab34, ((ColorValue) parser.parseValueString("#12AB34")).rgb);
        // A leading dot is allowed and units are lowercased: -.5EM is -0.5 em.
        DimensionValue em = (DimensionValue) parser.parseValueString("-.5EM");
        assertEquals(-0.5, em.value, 0);
        assertEquals("em", em.unit);
        assertEquals("%", ((DimensionValue) parser.parseValueString("50%")).unit);
        // A number without a fraction becomes an Integer, and one with a fraction becomes a
        // Double.
        assertEquals(Integer.valueOf(3), ((NumberValue) parser.parseValueString("3")).value);
        assertEquals(Double.valueOf(1.5), ((NumberValue) parser.parseValueString("1.5")).value);
        assertEquals("x y", ((StringValue) parser.parseValueString("'x y'")).value);
        // An escape takes at most six hex digits.
        assertEquals("A1", ((StringValue) parser.parseValueString("'\\0000411'")).value);
        // url() trims spaces around an unquoted URL and drops the quotes from a quoted one.
        assertEquals("a.png", ((UrlValue) parser.parseValueString("url( a.png )")).getUrl());
        assertEquals("b c.png", ((UrlValue) parser.parseValueString("url(\"b c.png\")")).getUrl());
        // The same IdentValue instance comes back for auto, so identifiers can be compared by
        // identity.
        assertSame(IdentValue.create("auto"), parser.parseValueString("auto"));

        // Function names are lowercased.
        FunctionValue rgb = (FunctionValue) parser.parseValueString("RGB(1, 2, 3)");
        assertEquals("rgb", rgb.name);
        assertEquals(3, rgb.args.length);
        // The IE-style alpha(opacity=50) parses, with opacity as its first argument.
        assertEquals("opacity", ((FunctionValue) parser.parseValueString("alpha(opacity=50)")).args[0].toString());

        // ',' lists hold ' ' lists, which hold '/' lists.
        ValueList font = (ValueList) parser.parseValueString("bold 12px/1.5 Arial, serif");
        // The comma list holds "bold 12px/1.5 Arial" and "serif"; the first is a space list whose
        // element 1 is the slash list 12px/1.5.
        assertEquals(',', font.separator);
        ValueList words = (ValueList) font.elements[0];
        assertEquals(' ', words.separator);
        assertEquals('/', ((ValueList) words.elements[1]).separator);
        assertEquals("bold 12px/1.5 Arial, serif", font.toString());
        assertEquals(List.of(), errors(parser));

        // Bad values return null instead of throwing: a two-digit color, a number with two dots,
        // and an unclosed function. An unknown unit still parses, lowercased.
        assertNull(parser.parseValueString("#12"));
        assertNull(parser.parseValueString("1.2.3"));
        assertEquals("10qq", parser.parseValueString("10QQ").toString());
        assertNull(parser.parseValueString("foo(1;"));
        assertEquals(List.of("1: unknown or misused CSS function: foo",
                "1: invalid function parameter syntax ';'", "1: invalid function params"), errors(parser));
    }
}
