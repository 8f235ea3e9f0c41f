/*
 * Hosts the Cordova web app and keeps a small JSON record of the device's phone-number
 * authentication in a private file. onCreate reads optional targetID and actMode extras, loads the
 * start page and calls checkDangerousPerm. Once the checked permissions are granted, either at
 * once or when the request result arrives, setDB reads the line number and the file, and the visit
 * page is loaded when a target ID was passed, otherwise the launch page. JSONParseByPhone queries
 * the service with the phone number, rewrites the file and clears the IsFirst preference after a
 * successful write, so later launches skip the first-run lookup.
 */
package co.kr.solrirex.dcjach2yoram;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    public static final int REQUEST_CODE = 65635;
    private SharedPreferences mPref;
    private String ServiceURL = "service.example";
	
	private File DBFile = null;
	private String DBPathFileName = "";
	private String PhoneNumber = "";
	/**
	 * Mirrors the IsFirst preference; it stays true until the authentication record has been
	 * written once.
	 */
	private Boolean isFirstAct = true;
	
	private String TargetID = "", ActMode = "";
	
	final int PERMISSION_CODE = 34354;	
	
	private String visitUrl = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			// Extras are read before super.onCreate; with no extras getExtras returns null, and
			// the caught exception leaves TargetID and ActMode empty and visitUrl unset.
			Bundle extras = getIntent().getExtras();
			TargetID = NullToString(extras.getString("targetID"));
			ActMode = NullToString(extras.getString("actMode"));
			
			// The target ID is appended without encoding, e.g. ID 15 gives
			// .../ActMode/VisitWrite.cshtml?targetId=15.
			visitUrl = "https://" + ServiceURL + "/ActMode/VisitWrite.cshtml?targetId=" + TargetID;
		} catch(Exception ignore) { }
		
        super.onCreate(savedInstanceState);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);        
        isFirstAct = mPref.getBoolean("IsFirst", true);
		Log.d("isFirstAct", isFirstAct.toString());

        // The launch page is loaded right away; checkDangerousPerm may load it again or replace it
        // with the visit page once permissions are known.
        loadUrl(launchUrl);
        
        this.checkDangerousPerm();
        
        try {
        	// Enables pinch zoom without the on-screen buttons and fixes text scaling at 100
        	// percent, so the system font size does not change the page layout; failures here are
        	// ignored.
        	WebView webView = (WebView) appView.getEngine().getView();
        	WebSettings webSettings = webView.getSettings();
        	webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			webSettings.setDisplayZoomControls(false);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				webSettings.setTextZoom(100);
		} catch(Exception ignore) { }
    }
    
    /**
     * Maps null to an empty string; any other value, including an empty one, comes back unchanged.
     */
    private String NullToString( String str ) {
    	if( str == null ) {
    		str = "";
    	} else if( str.length() == 0 ) { 
    		str = ""; 
    	}
    	
    	return str;
    }
    
    public void checkDangerousPerm()
    {
        // From Android 6.0 these permissions are checked at runtime; on older versions they are
        // granted at install, so the else branch proceeds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int CameraPermissionCheck = ContextCompat.
                    checkSelfPermission(this, CAMERA);
            int ReadContactsPermissionCheckResult = ContextCompat.
                    checkSelfPermission(this, READ_CONTACTS);
            int WriteContactsPermissionCheckResult = ContextCompat.
                    checkSelfPermission(this, WRITE_CONTACTS);
            int ReadExSDPermissionCheckResult = ContextCompat.
                    checkSelfPermission(this, READ_EXTERNAL_STORAGE);
            int WriteExSDPermissionCheckResult = ContextCompat.
                    checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

            if ( CameraPermissionCheck == PackageManager.PERMISSION_GRANTED &&
                    ReadContactsPermissionCheckResult == PackageManager.PERMISSION_GRANTED &&
                    WriteContactsPermissionCheckResult == PackageManager.PERMISSION_GRANTED &&
                    ReadExSDPermissionCheckResult == PackageManager.PERMISSION_GRANTED &&
                    WriteExSDPermissionCheckResult == PackageManager.PERMISSION_GRANTED) {

                setDB();

				if(TargetID != "") {
					loadUrl(visitUrl);
				} else {
	                loadUrl(launchUrl);
				}
            }
            else
            {
                // The request also includes READ_PHONE_NUMBERS, which the check above does not
                // test; the answer arrives in onRequestPermissionsResult under PERMISSION_CODE.
                ActivityCompat.requestPermissions(this,
					new String[]{CAMERA, READ_PHONE_NUMBERS, READ_CONTACTS, WRITE_CONTACTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
					PERMISSION_CODE);
            }
         }
        else
        {
        	setDB();

			if(TargetID != "") {
				loadUrl(visitUrl);
			} else {
                loadUrl(launchUrl);
			}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_CODE:
            {
                // Only the first result, for CAMERA, decides whether to continue; if it was
                // denied, nothing is loaded beyond the page from onCreate.
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setDB();

					if(TargetID != "") {
						loadUrl(visitUrl);
					} else {
		                loadUrl(launchUrl);
					}
                }
                return;
            }
        }
    }

    private void setDB() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        
        try {
			// A leading +82 prefix is rewritten to a domestic 0, e.g. +821012345678 becomes
			// 01012345678. If the number is null, startsWith throws, the error is logged and
			// PhoneNumber stays null.
			PhoneNumber = telephonyManager.getLine1Number();
			if (PhoneNumber.startsWith("+82"))
				PhoneNumber = PhoneNumber.replace("+82", "0");

			Log.d("phonenumber", PhoneNumber);

		} catch (Exception e) {
			Log.d("errPhone", e.toString());
		}
        
		// The file lives in the app's private files directory and holds a single JSON object.
		DBPathFileName = getFileStreamPath("v6database.db").getAbsolutePath();
		DBFile = new File(DBPathFileName);

		// On a first run the file must exist before the lookup, because writeFile only writes to
		// files that already exist.
		if (isFirstAct) {
			if (!DBFile.exists()) {
				try {
					Log.d("file", "created");
					DBFile.createNewFile();

				} catch (IOException e) {
					e.printStackTrace();

					Log.d("errMakeDB", e.toString());
				}
			}

			new JSONParseByPhone().execute();
		}

		// If the file is still empty, for instance while the first-run lookup is pending, the JSON
		// parse throws and the recheck below is skipped.
		String Content = GetContentDB(DBFile);
		try {
			JSONObject jObject = new JSONObject(Content);
			String useAuth = jObject.get("USE_AUTH").toString();
			String usePhoneNumber = jObject.get("USE_PHONENUMBER").toString();
			// Repeats the lookup when the stored record is authenticated but for a number other
			// than the current line.
			if (useAuth.equalsIgnoreCase("true") && !PhoneNumber.equalsIgnoreCase(usePhoneNumber))
				new JSONParseByPhone().execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d("isFirstAct", isFirstAct.toString());
    }

    /**
     * Joins all lines of the file without separators; returns an empty string when the file is
     * null, missing or unreadable.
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
     * Overwrites an existing file with the bytes and returns true only when write, flush and close
     * all succeed; a missing file is not created.
     */
    private boolean writeFile(File curFile, byte[] buffer) {
		boolean result = false;
		if (curFile != null) {
			if (curFile.exists()) {
				if (buffer != null) {
					FileOutputStream os;
					try {
						os = new FileOutputStream(curFile);
						try {
							os.write(buffer);
							os.flush();
							os.close();
							result = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
     * Background task that checks the phone authentication and stores the result in the local file.
     */
    private class JSONParseByPhone extends AsyncTask<String, String, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected JSONObject doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			String URL = "https://" + ServiceURL
					+ "/handler/PhoneAuthJSon.asmx/CheckPhoneAuthSend";
			String llv = PhoneNumber;

			return jParser.getJSONFromUrl(URL, llv, "");
		}

		protected void onPostExecute(JSONObject json) {

			// Fallback record with only USE_URL set, which is what gets written when the service
			// response can't be parsed.
			String jsonstring =
					"{\"USE_URL\":\""
							+ ServiceURL + "\","
							+ "\"USE_PHONENUMBER\":\"\","
							+ "\"USE_PID\":\"\","
							+ "\"USE_AUTH\":\"\","
							+ "\"USE_AGENT\":\"\","
							+ "\"USE_AGENT_PRIVATE\":\"\","
							+ "\"USE_AGENT_MASTER\":\"\","
							+ "\"AGENT_POS\":\"\","
							+ "\"PUSH_COMPANY_KEY\":\"\","
							+ "\"USER_ETC1\":\"\","
							+ "\"USER_ETC2\":\"\","
							+ "\"USER_ETC3\":\"\","
							+ "\"USER_ETC4\":\"\","
							+ "\"USER_ETC5\":\"\","
							+ "\"USER_ETC6\":\"\","
							+ "\"USER_ETC7\":\"\","
							+ "\"USER_ETC8\":\"\","
							+ "\"USER_ETC9\":\"\","
							+ "\"USER_ETC10\":\"\","
							+ "\"USER_ETC11\":\"\","
							+ "\"USER_ETC12\":\"\","
							+ "\"USER_ETC13\":\"\","
							+ "\"USER_ETC14\":\"\","
							+ "\"USER_ETC15\":\"\","
							+ "\"USER_ETC16\":\"\","
							+ "\"USER_ETC17\":\"\","
							+ "\"USER_ETC18\":\"\","
							+ "\"USER_ETC19\":\"\","
							+ "\"USER_ETC20\":\"\"" + "}";
			
			try {
				// The response's d field holds a JSON object encoded as a string, which is parsed
				// a second time to read result and id.
				String strResult = json.getString("d");
				JSONObject jResult = new JSONObject(strResult);
				String result = jResult.getString("result");
				String id = jResult.getString("id");

				// Stores the auth result and ID with the agent flags off and the popup position at
				// center, and copies the phone number into USER_ETC10; myPhoneStateListener reads
				// several of these keys.
				jsonstring =
						"{\"USE_URL\":\""
								+ ServiceURL + "\","
								+ "\"USE_PHONENUMBER\":\""+ PhoneNumber + "\","
								+ "\"USE_PID\":\""+ id + "\","
								+ "\"USE_AUTH\":\""+ result + "\","
								+ "\"USE_AGENT\":\"false\","
								+ "\"USE_AGENT_PRIVATE\":\"false\","
								+ "\"USE_AGENT_MASTER\":\"false\","
								+ "\"AGENT_POS\":\"center\","
								+ "\"PUSH_COMPANY_KEY\":\""+ "" + "\","
								+ "\"USER_ETC1\":\""+ "" + "\","
								+ "\"USER_ETC2\":\""+ "" + "\","
								+ "\"USER_ETC3\":\""+ "" + "\","
								+ "\"USER_ETC4\":\""+ "" + "\","
								+ "\"USER_ETC5\":\""+ "" + "\","
								+ "\"USER_ETC6\":\""+ "" + "\","
								+ "\"USER_ETC7\":\""+ "" + "\","
								+ "\"USER_ETC8\":\""+ "" + "\","
								+ "\"USER_ETC9\":\""+ "" + "\","
								+ "\"USER_ETC10\":\""+ PhoneNumber +"\","
								+ "\"USER_ETC11\":\""+ "" + "\","
								+ "\"USER_ETC12\":\""+ "" + "\","
								+ "\"USER_ETC13\":\""+ "" + "\","
								+ "\"USER_ETC14\":\""+ "" + "\","
								+ "\"USER_ETC15\":\""+ "" + "\","
								+ "\"USER_ETC16\":\""+ "" + "\","
								+ "\"USER_ETC17\":\""+ "" + "\","
								+ "\"USER_ETC18\":\""+ "" + "\","
								+ "\"USER_ETC19\":\""+ "" + "\","
								+ "\"USER_ETC20\":\""+ "" + "\"}";

				Log.d("phoneStr", jsonstring);
				boolean returnVal = writeFile(DBFile, jsonstring.getBytes());
				if (returnVal) {
					SharedPreferences.Editor ed = mPref.edit();
					ed.putBoolean("IsFirst", false);
					ed.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs on every path: after a successful parse it writes the filled record again,
			// otherwise the blank template; each successful write sets IsFirst to false.
			boolean returnVal = writeFile(DBFile, jsonstring.getBytes());
			if(returnVal) {
				SharedPreferences.Editor ed = mPref.edit();
				ed.putBoolean("IsFirst", false);
				ed.commit();
			}
		}
	}
}
