package co.kr.solrirex.dcjach2yoram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class StringXmlParserTest {
	static InputStream xml(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void parseReturnsTextOfStringDocument() throws Exception {
		StringXmlParser parser = new StringXmlParser();
		assertEquals("01012345678", parser.parse(xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">01012345678</string>")));
		assertEquals("", parser.parse(xml("<string xmlns=\"http://tempuri.org/\"></string>")));
		assertThrows(XmlPullParserException.class, () -> parser.parse(xml("<int>1</int>")));
	}
}
