/*
 * Checks GXPXMLParser.parse on the passport key answer, the passport id answer and a refusal
 * without either. It also checks that malformed XML raises XmlPullParserException instead of
 * yielding the empty string.
 */
package com.valnera.gxp.mobile.xplorersnap.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class GXPXMLParserTest {

    private final GXPXMLParser parser = new GXPXMLParser();

    @Test
    public void parseAnswersKeyOrIdOrNothing() throws Exception {
        assertEquals("k1", parser.parse(
                "<passport><checkPW><PassportKey>k1</PassportKey></checkPW></passport>"));
        assertEquals("id1", parser.parse(
                "<passport><getValues><PassportID>id1</PassportID></getValues></passport>"));
        assertEquals("", parser.parse(
                "<passport><checkPW><error>Wrong email or password</error></checkPW></passport>"));
    }

    @Test
    public void parseRejectsXmlThatDoesNotParse() {
        // checkPW is never closed, so the pull parser throws at the mismatched end tag, and no
        // PassportKey tag is ever reached.
        assertThrows(XmlPullParserException.class,
                () -> parser.parse("<passport><checkPW></passport>"));
    }
}
