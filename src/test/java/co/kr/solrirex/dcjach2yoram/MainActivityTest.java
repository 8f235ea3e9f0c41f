package co.kr.solrirex.dcjach2yoram;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String[] GRANTED = { CAMERA, READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };
	// the phone's line-1 number; mvn test -Dline1=... tries another
	static final String LINE1 = System.getProperty("line1", "+821012345678");

	Application app;
	File db;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		db = app.getFileStreamPath("v6database.db");
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(LINE1);
	}

	MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static WebView webView(MainActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void firstStartRegistersPhoneAndShowsStartPage() throws Exception {
		shadowOf(app).grantPermissions(GRANTED);
		WebView webView = webView(start(null));

		// the stand-in registers the numbers in its table, under their id
		String number = LINE1.replace("+82", "0"), pid = "0";
		for (String row : Files.readAllLines(Paths.get("stubs/people.tsv"))) {
			if (row.split("\t")[1].equals(number)) {
				pid = row.split("\t")[0];
			}
		}
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(db.toPath())));
		assertEquals("service.example", settings.getString("USE_URL"));
		assertEquals(number, settings.getString("USE_PHONENUMBER"));
		assertEquals(String.valueOf(!pid.equals("0")), settings.getString("USE_AUTH"));
		assertEquals(pid, settings.getString("USE_PID"));
		assertEquals("center", settings.getString("AGENT_POS"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IsFirst", true));
		assertEquals("https://service.example/", shadowOf(webView).getLastLoadedUrl());
		WebSettings webSettings = webView.getSettings();
		assertTrue(webSettings.getBuiltInZoomControls());
		assertFalse(webSettings.getDisplayZoomControls());
		assertEquals(100, webSettings.getTextZoom());

		Files.write(db.toPath(), "kept".getBytes());
		start(null);
		assertEquals("kept", new String(Files.readAllBytes(db.toPath())));

		// a registration for another number is made again for this one
		Files.write(db.toPath(), "{\"USE_AUTH\":\"true\",\"USE_PHONENUMBER\":\"01000000000\"}".getBytes());
		start(null);
		assertEquals(number, new JSONObject(new String(Files.readAllBytes(db.toPath()))).getString("USE_PHONENUMBER"));
	}

	@Test
	public void missingPermissionsAreAskedForAndGrantGoesOn() {
		MainActivity activity = start(null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { CAMERA, READ_PHONE_NUMBERS, READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(db.exists());

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(db.exists());
	}

	@Test
	public void targetIdShowsVisitPage() {
		shadowOf(app).grantPermissions(GRANTED);
		Intent intent = new Intent(app, MainActivity.class).putExtra("targetID", "7").putExtra("actMode", "VisitWrite");
		assertEquals("https://service.example/ActMode/VisitWrite.cshtml?targetId=7", shadowOf(webView(start(intent))).getLastLoadedUrl());
	}
}
