package co.kr.solrirex.dcjach2yoram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class v6SolrirexYoramTest {
	static String lastUrl(Intent intent) {
		v6SolrirexYoram activity = Robolectric.buildActivity(v6SolrirexYoram.class, intent).setup().get();
		return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void loadsActModePage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), v6SolrirexYoram.class)
				.putExtra("servicePath", "service.example").putExtra("targetID", "7")
				.putExtra("writerID", "w1").putExtra("actMode", "VisitWrite");
		assertEquals("https://service.example/?targetID=7&actMode=VisitWrite", lastUrl(intent));
		assertEquals("https://service.example/?targetID=&actMode=", lastUrl(null));
	}
}
