/*
 * Cordova activity that reads string extras from its launching intent and loads the start page
 * with the target ID and action mode as query parameters.
 */
package co.kr.solrirex.dcjach2yoram;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class v6SolrirexYoram extends CordovaActivity {
    private String ServicePath = "",
				   TargetID = "",
                   WriterID = "",
				   ActMode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the intent has no extras, the null bundle throws and is silently caught, leaving
        // every field empty.
        try {
        	Bundle extras = this.getIntent().getExtras();
            ServicePath = NullToString(extras.getString("servicePath"));
            TargetID = NullToString(extras.getString("targetID"));
            WriterID = NullToString(extras.getString("writerID"));
            ActMode = NullToString(extras.getString("actMode"));
        } catch(Exception e) { }

        super.setContentView(R.layout.main);
        // With targetID "A1" and actMode "view" this loads launchUrl?targetID=A1&actMode=view.
        super.loadUrl(launchUrl + "?targetID=" + TargetID + "&actMode=" + ActMode);
    }

    private String NullToString(String s) {
    	return (s == null || s.length() == 0) ? "" : s;
    }
}
