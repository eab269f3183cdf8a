package com.valnera.gxp.mobile.xplorersnap.plugins;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the passport service's XML answer. An answer to checkPW carries the
 * passport key, an answer to getValues the passport id:
 * <passport><checkPW><PassportKey>key</PassportKey></checkPW></passport>
 * <passport><getValues><PassportID>id</PassportID></getValues></passport>
 */
public class GXPXMLParser {

	/**
	 * @return the passport key or id of the answer, or "" when it holds
	 *         neither (a refused login)
	 */
	public String parse(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
				.next()) {
			if (event == XmlPullParser.START_TAG
					&& (parser.getName().equals("PassportKey") || parser
							.getName().equals("PassportID"))) {
				return parser.nextText();
			}
		}
		return "";
	}
}
