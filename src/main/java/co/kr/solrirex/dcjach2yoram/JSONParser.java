package co.kr.solrirex.dcjach2yoram;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Posts llv and etc as a JSON object to an ASMX JSON method and returns its answer, or null.
	 */
	public JSONObject getJSONFromUrl(String url, String llv, String etc) {
		try {
			JSONObject param = new JSONObject();
			param.put("llv", llv);
			param.put("etc", etc);

			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
			httpPost.setEntity(new StringEntity(param.toString(), "UTF-8"));

			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
