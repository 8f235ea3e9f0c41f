/*
 * Shows a caller-information popup over other apps when the phone rings. onCallStateChanged reacts
 * to a new ringing state by reading the JSON record that MainActivity stores in v6database.db.
 * SetServiceCode copies its settings and, when all three agent flags are true and a network is
 * active, starts JSONParse to look up the caller's number. MakeReceiveInfo builds the popup from
 * the lookup result, loads the person's photo with ImageLoader and wires the close and save-visit
 * buttons.
 */
package co.kr.solrirex.dcjach2yoram;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myPhoneStateListener extends PhoneStateListener{
    /**
     * Static, so the last seen call state is shared by every listener instance, and repeated
     * callbacks for the same state are ignored.
     */
    static private int pState;
    private Context context;
    private Intent intent;
    private View layout;

	private String ServicePath = "";
	private String PhoneNumber = "";
	private String UseAgent = "";
	private String UseAgentPrivate = "";
	private String UseAgentMaster = "";
	/**
	 * Popup position from AGENT_POS, matched case-insensitively against TOP, CENTER and BOTTOM.
	 */
	private String AgentPos = "CENTER";
	private File dbF;
	private String DBPathFileName = "";
	private String UserEtc1 = "";
	private String UserEtc2 = "";
	private String UserEtc3 = "";

	private String TargetId = "";

	private LinearLayout linePreInfo,
        				 lineViewInfo;
	private TextView txtPreInfo, txtPhoneNumber;
	private TextView textInfo1, textInfo2, textInfo3;
	private ImageView imagePerson;
	private ProgressBar prgBar;
	private Button btnSaveVisit;

    public myPhoneStateListener(Context context, Intent intent){
        this.context = context;
        this.intent = intent;

		DBPathFileName = context.getFileStreamPath("v6database.db").getAbsolutePath();
		dbF = new File(DBPathFileName);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if ( state != pState) {
            switch(state){
                case TelephonyManager.CALL_STATE_RINGING:	// 전화 수신중 일때
                    // Each +82 in the number becomes a domestic 0, e.g. +821012345678 gives
                    // 01012345678.
                    PhoneNumber = incomingNumber.replace("+82", "0");

					String Content = GetContentDB(dbF);

					Log.i("content", Content);

					// The settings and the lookup apply only when the record file has content.
					if (Content != "") {
						SetServiceCode(Content);
					}

					break;
                case TelephonyManager.CALL_STATE_IDLE:		// 유휴 상태 일때(전화 걸기 전, 또는 전화 받은 후, 통화 종료)
						break;
                case TelephonyManager.CALL_STATE_OFFHOOK:	// 통화 중일 때
                    break;
            }
            pState = state;
        }
    }

	public void MakeReceiveInfo(JSONObject json) {
		// Removes the popup left from an earlier call; on the first call layout is null and the
		// exception is ignored.
		try {
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).removeView(layout);
		} catch (Exception ignore) { }

		// Converts 300 dp to pixels for the popup width, e.g. 600 px at a density of 2.0.
		int SIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());
		// A system alert window that takes no focus, shows over the lock screen and turns the
		// screen on.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			SIZE,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
			PixelFormat.TRANSLUCENT
		);

		if (AgentPos.equalsIgnoreCase("TOP")) {
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else if (AgentPos.equalsIgnoreCase("CENTER")) {
			params.gravity = Gravity.CENTER;
		} else if (AgentPos.equalsIgnoreCase("BOTTOM")) {
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		} else {
			// Any other value falls back to top center.
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.popup_view, null);

		try {
			String strResult = json.getString("d");
			// The d field is a string holding a JSON array of matched people; each row supplies
			// id, personInfo1, personInfo2, cnt and msg.
			JSONArray jArray = new JSONArray(strResult);

			// At least one row is allocated so result[0] can be read even when nothing matched;
			// its cells are then null.
			String[][] result = new String[Math.max(jArray.length(), 1)][5];
			String[] names = new String[] { "id", "personInfo1", "personInfo2", "cnt", "msg" };
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);

				for (int j = 0; j < names.length; j++) {
					result[i][j] = c.getString(names[j]);
				}
			}

			String currentId = jArray.length() > 0 ? result[0][0] : "";

			final WindowManager wind = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

			// show the popup when the option is on or a person was found
			boolean showPopup = false;
			// The popup appears when USER_ETC3 is 1 or the first match has an ID other than empty
			// or 0; with no match and the option off, nothing is shown.
			if (UserEtc3.equalsIgnoreCase("1")) {
				showPopup = true;
			}
			if (!currentId.equals("") && !currentId.equals("0")) {
				showPopup = true;
			}

			if(showPopup) {
				{
					// Puts the views into a loading state, which the block below replaces at once
					// with the lookup data.
					linePreInfo = (LinearLayout)layout.findViewById(R.id.linePreInfo);
					lineViewInfo = (LinearLayout)layout.findViewById(R.id.lineViewInfo);
					txtPreInfo = (TextView)layout.findViewById(R.id.txtPreInfo);
					textInfo1 = (TextView)layout.findViewById(R.id.txtInfo1);
					textInfo2 = (TextView)layout.findViewById(R.id.txtInfo2);
					textInfo3 = (TextView)layout.findViewById(R.id.txtInfo3);
					imagePerson = (ImageView)layout.findViewById(R.id.imagePerson);
					prgBar = (ProgressBar)layout.findViewById(R.id.prgBar);
					btnSaveVisit = (Button)layout.findViewById(R.id.btnSaveVisit);
					txtPhoneNumber = (TextView)layout.findViewById(R.id.txtPhoneNumber);

					linePreInfo.setVisibility(View.VISIBLE);
					prgBar.setVisibility(View.VISIBLE);
					txtPreInfo.setText(PhoneNumber);

					lineViewInfo.setVisibility(View.GONE);
					imagePerson.setVisibility(View.GONE);
					btnSaveVisit.setVisibility(View.GONE);
					txtPhoneNumber.setText("");

					textInfo1.setText("");
					textInfo2.setText("");
					textInfo3.setText("");
				}

				try {
					linePreInfo.setVisibility(View.GONE);
					prgBar.setVisibility(View.GONE);
					txtPreInfo.setText("");
					txtPhoneNumber.setText("");

					lineViewInfo.setVisibility(View.VISIBLE);
					imagePerson.setVisibility(View.VISIBLE);

					// Shows personInfo1, personInfo2 and msg of the first match only.
					textInfo1.setText(result[0][1]);
					textInfo2.setText(result[0][2]);
					textInfo3.setText(result[0][4]);
					txtPhoneNumber.setText(PhoneNumber);

					// Null, empty and 0 all mean no target, which hides the save button and skips
					// the photo download.
					TargetId = result[0][0];

					if (TargetId == null) {
						TargetId = "";
					} else if (TargetId.length() == 0) {
						TargetId = "";
					} else if (TargetId.equalsIgnoreCase("0")) {
						TargetId = "";
					}

					if (TargetId.equals("")) {
						TargetId = "";
					}

					if (TargetId != "") {
						// The save-visit button appears only when a target was found and USER_ETC2
						// is true.
						if (UserEtc2.equalsIgnoreCase("true")) {
							btnSaveVisit.setVisibility(View.VISIBLE);
						}
					}

					if (TargetId == null) {
						TargetId = "";
					} else if (TargetId.length() == 0) {
						TargetId = "";
					} else if (TargetId.equalsIgnoreCase("0")) {
						TargetId = "";
					}

					if (TargetId.equals("")) {
						TargetId = "";
					}

					if (TargetId != "") {
						// The ID is appended to the image handler URL; ImageLoader shrinks
						// pictures larger than 80x80 in both dimensions.
						URI imageUrl = new URI("https://" + ServicePath
								+ "/handler/DisplayImage.ashx?id="
								+ TargetId);

						// start lazy image loading
						ImageLoader loader = new ImageLoader(imageUrl,  imagePerson, 80, 80);
						loader.execute();
					} else {
						Log.d("imageurl", "default");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The popup is added even when filling it failed, since the exceptions above are
				// only logged.
				wind.addView(layout, params);

				Button btnClosePhonePopup = (Button)layout.findViewById(R.id.btnClosePhonePopup);
				btnClosePhonePopup.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WindowManager wmPopup = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						wmPopup.removeView(layout);
					}
				});

				Button btnSavePushVisit = (Button)layout.findViewById(R.id.btnSaveVisit);
				// Removes the popup and starts v6SolrirexYoram in a fresh task with the service
				// path, the target ID, USER_ETC1 as writer ID and the VisitWrite mode.
				btnSavePushVisit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						(
								(WindowManager)context.getSystemService(Context.WINDOW_SERVICE)
						).removeView(layout);

						Intent intent = new Intent(context, v6SolrirexYoram.class);

						Bundle bundle = new Bundle();
						bundle.putString("servicePath", ServicePath);
						bundle.putString("targetID", TargetId);
						bundle.putString("writerID", UserEtc1);
						bundle.putString("actMode", "VisitWrite");

						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
					}
				});
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins all lines of the record file without separators; returns an empty string if the file
	 * is missing or unreadable.
	 */
	private String GetContentDB(File curFile) {
		String result = "";
		String readStr = "";
		if (curFile != null) {
			if (curFile.exists()) {
				try {
					FileInputStream fr = new FileInputStream(curFile);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fr));
					while (true) {
						readStr = reader.readLine();
						if (readStr != null) {
							result = result + readStr;
						} else {
							break;
						}
					}
					fr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * A missing key throws, and the catch leaves the fields read before it set and skips the
	 * lookup.
	 */
	private void SetServiceCode(String jsonStr) {
		JSONObject jObject = null;

		try {
			jObject = new JSONObject(jsonStr);
			ServicePath = jObject.get("USE_URL").toString();
			UseAgent = jObject.get("USE_AGENT").toString();
			UseAgentPrivate = jObject.get("USE_AGENT_PRIVATE").toString();
			UseAgentMaster = jObject.getString("USE_AGENT_MASTER");
			AgentPos = jObject.get("AGENT_POS").toString();
			UserEtc1 = jObject.getString("USER_ETC1");
			UserEtc2 = jObject.getString("USER_ETC2");
			UserEtc3 = jObject.getString("USER_ETC3");

			// All three agent flags must be true and a network active before the caller is looked
			// up.
			if (UseAgent.equalsIgnoreCase("true") &&
				UseAgentPrivate.equalsIgnoreCase("true") &&
				UseAgentMaster.equalsIgnoreCase("true") &&
				IsOnlineNetwork()
				) {
				new JSONParse().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class JSONParse extends AsyncTask<String, String, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Looks up the person registered for the incoming phone number.
		 */
		protected JSONObject doInBackground(String... args) {
			// Passes the caller's number to the person search service; the returned object goes to
			// onPostExecute and from there to MakeReceiveInfo.
			JSONParser jParser = new JSONParser();
			String URL = "https://" + ServicePath
				+ "/handler/GetPersonInfoToMobileJSon.asmx/GetPersonSearchListByName";
			String llv = PhoneNumber;

			return jParser.getJSONFromUrl(URL, llv, "");
		}

		protected void onPostExecute(JSONObject json) {
			try {
				MakeReceiveInfo(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean IsOnlineNetwork() {
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network getActiveNetworkInfo returns null, and the caught exception
			// yields false.
			result = activeNetworkInfo.isConnectedOrConnecting();
		} catch (NullPointerException e) {
		}
		return result;
	}
}
