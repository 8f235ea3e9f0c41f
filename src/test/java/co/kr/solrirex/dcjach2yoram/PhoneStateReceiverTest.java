package co.kr.solrirex.dcjach2yoram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {
	Application app;
	TelephonyManager telephonyManager;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		telephonyManager = app.getSystemService(TelephonyManager.class);
	}

	// Writes the settings file, delivers the phone-state broadcast and lets the phone ring.
	List<View> ring(String useAgent, String userEtc3, String number) throws Exception {
		Files.write(app.getFileStreamPath("v6database.db").toPath(), ("{\"USE_URL\":\"service.example\",\"USE_AGENT\":\"" + useAgent
				+ "\",\"USE_AGENT_PRIVATE\":\"true\",\"USE_AGENT_MASTER\":\"true\",\"AGENT_POS\":\"bottom\","
				+ "\"USER_ETC1\":\"w1\",\"USER_ETC2\":\"true\",\"USER_ETC3\":\"" + userEtc3 + "\"}").getBytes());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		return views();
	}

	// The overlay windows, once the main looper has run what is posted.
	List<View> views() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static String text(View popup, int id) {
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	@Test
	public void knownCallerShowsPopupAndSaveVisitOpensVisitPage() throws Exception {
		List<View> views = ring("true", "", "+821012345678");
		assertEquals(1, views.size());
		View popup = views.get(0);
		assertEquals("Kim Minsu", text(popup, R.id.txtInfo1));
		assertEquals("Seoul office", text(popup, R.id.txtInfo2));
		assertEquals("Visit due on Monday", text(popup, R.id.txtInfo3));
		assertEquals("01012345678", text(popup, R.id.txtPhoneNumber));
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) popup.getLayoutParams()).gravity);
		assertEquals(80, ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.imagePerson)).getDrawable()).getBitmap().getWidth());
		View saveVisit = popup.findViewById(R.id.btnSaveVisit);
		assertEquals(View.VISIBLE, saveVisit.getVisibility());

		saveVisit.performClick();
		assertTrue(views().isEmpty());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(v6SolrirexYoram.class.getName(), intent.getComponent().getClassName());
		assertEquals("service.example", intent.getStringExtra("servicePath"));
		assertEquals("7", intent.getStringExtra("targetID"));
		assertEquals("w1", intent.getStringExtra("writerID"));
		assertEquals("VisitWrite", intent.getStringExtra("actMode"));
	}

	@Test
	public void closeButtonRemovesPopup() throws Exception {
		ring("true", "", "+821098765432").get(0).findViewById(R.id.btnClosePhonePopup).performClick();
		assertTrue(views().isEmpty());
	}

	@Test
	public void unknownCallerShowsPopupOnlyWithUserEtc3() throws Exception {
		assertTrue(ring("true", "", "+821000000000").isEmpty());
		List<View> views = ring("true", "1", "+821000000000");
		assertEquals(1, views.size());
		assertEquals(View.GONE, views.get(0).findViewById(R.id.btnSaveVisit).getVisibility());
		assertEquals("01000000000", text(views.get(0), R.id.txtPhoneNumber));
	}

	@Test
	public void ringingDoesNotWaitForTheLookup() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		List<Thread> lookups = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread lookup = new Thread(() -> {
				try {
					answer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException ignore) { }
				task.run();
			});
			lookups.add(lookup);
			lookup.start();
		});
		long started = System.nanoTime();
		ring("true", "", "+821012345678");
		assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(4));
		answer.countDown();
		for (int i = 0; i < lookups.size(); i++) {
			lookups.get(i).join();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Kim Minsu", text(views().get(0), R.id.txtInfo1));
	}

	@Test
	public void agentOffShowsNoPopup() throws Exception {
		assertTrue(ring("false", "", "+821012345678").isEmpty());
	}
}
