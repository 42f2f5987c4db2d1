/*
 * Plain JUnit tests of the XML layer: XmlTokenizer reading tokens from a character stream, the
 * XmlTag name table, XmlTokenBlock searches over a token Vector, and XmlAttrValueManager's value
 * checks. tokenizer wraps a string in a reader, and tokens drains a tokenizer into a Vector up to,
 * but not including, END_DOCUMENT. The tests check which tokens come out, how entities and unknown
 * names are handled, how malformed input is reported, and how tokensToString copies an element's
 * text and leaves the tokenizer after it.
 */
package com.telnedex.lib.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnedex.lib.xml.XmlTokenizerExceptions.ParserMemberIsNullException;
import com.telnedex.lib.xml.XmlTokenizerExceptions.UnbalancedStartEndTagException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

public class XmlTokenizerTest {

    private static XmlTokenizer tokenizer(String xml) {
        // getBytes and InputStreamReader both use the platform default charset; the test strings
        // are ASCII, so they read back as written.
        return new XmlTokenizer(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())));
    }

    private static Vector tokens(String xml) throws Exception {
        XmlTokenizer t = tokenizer(xml);
        Vector v = new Vector();
        XmlToken tok;
        // END_DOCUMENT ends the loop and is not added; an exception from getNextToken, such as
        // ParserMemberIsNullException after an unterminated tag, passes out of tokens.
        while ((tok = t.getNextToken()).type() != XmlTokenType.END_DOCUMENT) {
            v.add(tok);
        }
        return v;
    }

    @Test
    public void readsConfigDocument() throws Exception {
        XmlTokenizer t = tokenizer("<?xml version=\"1.0\"?><!-- config -->"
            + "<SwConfig protocol=\"1\" ver=\"2\" bogus=\"x\" xmlns:lc=\"urn:lc\" xml:lang=\"en\">\n"
            + "<Profiles><Profile id=\"7\"><_DisplayName>Cafe &amp; Co</_DisplayName>"
            + "<LoadDefaultConfig/></Profile></Profiles></SwConfig>");

        // The XML declaration and the comment yield no tokens, so the first token is the SwConfig
        // start tag.
        XmlToken root = t.getNextToken();
        assertSame(XmlTag.TAG_C_SWCONFIG, root.tag());
        assertSame(XmlTokenType.START_TAG, root.type());
        assertEquals("2", root.attribute(XmlTag.ATTR_VER));
        // Unknown attribute names are left out; the table shrinks as callers remove entries.
        assertEquals(2, root.attributes().size());
        // bogus, xmlns:lc and xml:lang are the names left out, so protocol and ver remain;
        // removing from attributes() changes the token's own table.
        assertEquals("1", root.attributes().remove(XmlTag.ATTR_PROTOCOL));
        assertEquals(1, root.attributes().size());

        // The newline after the root start tag gives no TEXT token, since the next token is
        // already Profiles.
        assertSame(XmlTag.TAG_C_PROFILES, t.getNextToken().tag());
        // This reads the Profile start tag and its id.
        assertEquals("7", t.getNextToken().attribute(XmlTag.ATTR_ID));
        assertSame(XmlTag.TAG__DISPLAYNAME, t.getNextToken().tag());
        XmlToken text = t.getNextToken();
        assertSame(XmlTokenType.TEXT, text.type());
        // &amp; is decoded in text.
        assertEquals("Cafe & Co", text.text());
        XmlToken end = t.getNextToken();
        assertSame(XmlTokenType.END_TAG, end.type());
        assertSame(XmlTag.TAG__DISPLAYNAME, end.tag());
        XmlToken empty = t.getNextToken();
        assertSame(XmlTag.TAG_C_LOADDEFAULTCONFIG, empty.tag());
        // An empty-element tag is a single start token with emptyElementTag true and no end token
        // after it, so the next three END_TAGs close Profile, Profiles and SwConfig.
        assertTrue(empty.emptyElementTag());
        for (int i = 0; i < 3; i++) {
            assertSame(XmlTokenType.END_TAG, t.getNextToken().type());
        }
        assertSame(XmlTokenType.END_DOCUMENT, t.getNextToken().type());
    }

    @Test
    public void readsPrettyPrintedTagsAndEmptyComments() throws Exception {
        // Tabs and newlines may separate a tag name from its attributes or from its closing
        // delimiter, and the empty comment yields nothing. That leaves the SwConfig start, the
        // empty Profiles tag and the SwConfig end.
        Vector v = tokens("<SwConfig\n\tprotocol=\"1\"><!----><Profiles\n/></SwConfig\n>");
        assertEquals(3, v.size());
        assertEquals("1", ((XmlToken) v.get(0)).attribute(XmlTag.ATTR_PROTOCOL));
        assertSame(XmlTag.TAG_C_PROFILES, ((XmlToken) v.get(1)).tag());
        assertSame(XmlTokenType.END_TAG, ((XmlToken) v.get(2)).type());
    }

    @Test
    public void namesAreOneTableForElementsAndAttributes() {
        // Looking up a constant's own text gives the same constant back.
        assertSame(XmlTag.TAG_CCHNUM, XmlTag.get(XmlTag.TAG_CCHNUM.toString()));
        // groupId resolves to an ATTR_ constant through the same get used for elements; an unknown
        // name gives TAG_UNKNOWN rather than null.
        assertSame(XmlTag.ATTR_GROUPID, XmlTag.get("groupId"));
        assertSame(XmlTag.TAG_UNKNOWN, XmlTag.get("NoSuchName"));
        assertSame(XmlTag.TAG_C_SWCONFIG.toString(), XmlTag.get("SwConfig").toString());
    }

    @Test
    public void tokensToStringReturnsElementTextAndMovesPastIt() throws Exception {
        XmlTokenizer t = tokenizer("<Scripts><lc:script name=\"a&quot;b\" ver=\"1\">"
            + "<function name=\"_Connect\"><VAR var=\"x\" val=\"1 &lt; 2\"/>text<!--c--></function>"
            + "</lc:script><SerialNumber/></Scripts>");
        // Skips the Scripts start tag; the next token is the lc:script start tag that
        // tokensToString is given.
        t.getNextToken();
        XmlToken script = t.getNextToken();

        // Returns the element's source text from its start tag to its matching end tag, with
        // entities still escaped and the comment kept, and consumes those tokens.
        String text = t.tokensToString(script).toString();
        assertEquals("<lc:script name=\"a&quot;b\" ver=\"1\"><function name=\"_Connect\">"
            + "<VAR var=\"x\" val=\"1 &lt; 2\"/>text<!--c--></function></lc:script>", text);
        // The tokenizer now stands right after </lc:script>.
        assertSame(XmlTag.TAG_SERIALNUMBER, t.getNextToken().tag());

        // The text reads back to the same tokens.
        Vector again = tokens(text);
        // Reading the text again decodes &quot; and &lt;; index 2 is the VAR tag, after lc:script
        // and function.
        assertEquals("a\"b", ((XmlToken) again.get(0)).attribute(XmlTag.ATTR_NAME));
        assertEquals("1 < 2", ((XmlToken) again.get(2)).attribute(XmlTag.ATTR_VAL));
    }

    @Test
    public void tokensToStringRejectsUnbalancedElement() throws Exception {
        // The first input closes b with c; in the second, a is still open when the stream ends.
        // Both must throw instead of returning text.
        for (String xml : new String[] {"<a><b></c></a>", "<a><b></b>"}) {
            XmlTokenizer t = tokenizer(xml);
            try {
                t.tokensToString(t.getNextToken());
                fail(xml);
            } catch (UnbalancedStartEndTagException e) {
                // expected
            }
        }
    }

    @Test
    public void parseErrorsComeAsUnknownTokens() throws Exception {
        // A malformed tag gives an UNKNOWN token with the error, and reading goes on after it.
        XmlTokenizer t = tokenizer("<SET a=\"1\" a=\"2\"/><EXIT/>");
        // The repeated attribute a makes one UNKNOWN token that carries the parser exception
        // instead of throwing it.
        XmlToken bad = t.getNextToken();
        assertSame(XmlTokenType.UNKNOWN, bad.type());
        assertSame(XmlTag.TAG_UNKNOWN, bad.tag());
        assertTrue(bad.exception() instanceof XmlParserExceptions.DuplicateAttributeNameException);
        // The next tag reads normally and carries no exception.
        assertSame(XmlTag.TAG_EXIT, t.getNextToken().tag());
        assertNull(t.getNextToken().exception());

        // A tag left open at the end of the stream ends the tokenizer.
        t = tokenizer("<EXIT/><SET var=\"x\"");
        t.getNextToken();
        // The tag missing its closing delimiter gives one token with
        // MissingTagEndDelimiterException; after that, getNextToken throws
        // ParserMemberIsNullException.
        assertTrue(t.getNextToken().exception() instanceof XmlParserExceptions.MissingTagEndDelimiterException);
        try {
            t.getNextToken();
            fail();
        } catch (ParserMemberIsNullException e) {
            // expected
        }
    }

    @Test
    public void blockFindsMatchingAndZeroLevelTags() throws Exception {
        // 0 IF, 1 IF, 2 ELSE/, 3 /IF, 4 ELSE, 5 /ELSE, 6 /IF
        Vector v = tokens("<IF v1=\"1\"><IF v1=\"0\"><ELSE/></IF><ELSE></ELSE></IF>");
        // The block spans indices 0 to 6 and starts at the outer IF.
        XmlTokenBlock block = new XmlTokenBlock(v, 0, v.size() - 1);
        // From the outer IF, the nested IF and /IF pair is skipped, so the match is the closing
        // /IF at 6.
        assertEquals(6, block.findMatchingEndTag());
        // The search starts at 1. The ELSE at 2 sits inside the nested IF, so the first ELSE at
        // nesting level zero is the one at 4.
        assertEquals(4, block.findZeroLevelStartTag(XmlTag.TAG_ELSE, 1));
        // Indices stay those of the whole Vector: the sub-block covers 1 to 5, and the nested IF
        // at 1 closes at 3.
        XmlTokenBlock inner = block.subBlock(1, 5);
        assertEquals(3, inner.findMatchingEndTag());
        inner.setNextIndex(2);
        // At index 2 the empty-element ELSE is its own match.
        assertEquals(2, inner.findMatchingEndTag());

        // An end tag naming another element does not match.
        v = tokens("<IF><WHILE></IF></WHILE>");
        // The /IF at 2 comes while WHILE is still open, and /WHILE names another element, so the
        // search gives -1.
        assertEquals(-1, new XmlTokenBlock(v, 0, 3).findMatchingEndTag());
        // A sub-block whose end 2 lies before its start 3 has nothing to read.
        XmlTokenBlock empty = block.subBlock(3, 2);
        assertFalse(empty.hasNext());
    }

    @Test
    public void attributeValuesAreValidated() throws Exception {
        XmlAttrValueManager m = new XmlAttrValueManager();
        // The last octet 255 is within range; 256 below is not.
        m.validateValueSyntax("10.0.0.255", XmlAttrValueSyntax.LITERAL_IPV4ADDR);
        // Dots and an inner hyphen are accepted in a host name; a leading hyphen below is refused.
        m.validateValueSyntax("portal.example-1.net", XmlAttrValueSyntax.LITERAL_HOSTNAME_IPV4ADDR);
        // Hex digits may be upper or lower case; g is not one of them.
        m.validateValueSyntax("0aF9", XmlAttrValueSyntax.LITERAL_HEX_STRING);
        // A String array lists the only values accepted.
        m.validateValueSyntax("1", new String[] {"0", "1"});
        // Each bad value must throw an XmlException: LITERAL_CHAR refuses two characters and
        // LITERAL_URL refuses a space.
        Object[][] bad = {{"10.0.0.256", XmlAttrValueSyntax.LITERAL_IPV4ADDR},
                          {"-host", XmlAttrValueSyntax.LITERAL_HOSTNAME_IPV4ADDR},
                          {"0g", XmlAttrValueSyntax.LITERAL_HEX_STRING},
                          {"ab", XmlAttrValueSyntax.LITERAL_CHAR},
                          {"http://a b", XmlAttrValueSyntax.LITERAL_URL}};
        for (Object[] b : bad) {
            try {
                m.validateValueSyntax((String) b[0], (XmlAttrValueSyntax) b[1]);
                fail((String) b[0]);
            } catch (XmlExceptions.XmlException e) {
                // expected
            }
        }
        try {
            // 2 is not among the listed values 0 and 1.
            m.validateValueSyntax("2", new String[] {"0", "1"});
            fail();
        } catch (XmlExceptions.XmlException e) {
            // expected
        }
        // A non-number reads as 0, 1 as true and null as false.
        assertEquals(0, m.getValueInt("x"));
        assertTrue(m.getValueBoolean("1"));
        assertFalse(m.getValueBoolean(null));
    }
}
