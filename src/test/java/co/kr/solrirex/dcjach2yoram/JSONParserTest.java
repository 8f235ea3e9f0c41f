package co.kr.solrirex.dcjach2yoram;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
	@Test
	public void answerThatIsNoJsonGivesNull() {
		assertNull(new JSONParser().getJSONFromUrl("https://service.example/handler/Missing.asmx/Call", "01012345678", ""));
	}
}
