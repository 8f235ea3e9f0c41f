/*
 * Reads an XML document whose root is a single string element and returns its text, so
 * <string>ok</string> yields ok. parse positions the parser on the root tag, hands off to
 * readString and closes the stream even when parsing throws.
 */
package co.kr.solrirex.dcjach2yoram;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StringXmlParser {
    private static final String ns = null;
    public String parse(InputStream in) throws XmlPullParserException, IOException {
        String result = "";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            result = readString(parser);
        } finally {
            in.close();
        }
        return result;
    }
    private String readString(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws unless the root is a string start tag whose content is followed directly by its
        // end tag.
        parser.require(XmlPullParser.START_TAG, ns, "string");
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "string");
        return text;
    }
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element has no text event, so the parser is already on the end tag and an empty
        // string is returned.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
