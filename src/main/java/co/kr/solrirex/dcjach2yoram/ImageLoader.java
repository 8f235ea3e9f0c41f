/*
 * Downloads an image over HTTP off the UI thread and shows it in an ImageView. The constructor
 * fixes the source URI, the target view and the preferred size. doInBackground fetches and decodes
 * the bitmap, shrinking it when it is larger than the preferred size in both dimensions, and
 * onPostExecute sets the result on the view. Any failure on the way yields null, which clears the
 * view's image.
 */
package co.kr.solrirex.dcjach2yoram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader extends AsyncTask<URI, Integer, Bitmap> {
	
	private URI imageUri;
	private ImageView imageView;
	/**
	 * Defaults that the constructor always replaces; a width or height of zero or less turns
	 * scaling off.
	 */
	private int preferredWidth = 80;
	private int preferredHeight = 80;
	
	public ImageLoader(URI uri, ImageView imageView, int intWidth, int intHeight) {
		this.imageUri = uri;
		this.imageView = imageView;
		preferredWidth = intWidth;
		preferredHeight = intHeight;
	}
	
	@Override
	public Bitmap doInBackground(URI... uri) {
		if (imageUri == null) {
			return null;
		}
		
		// get image URL path
		String url = imageUri.toString();
		
		if(url.length() == 0) { 
			return null; 
			}
			HttpGet httpRequest = new HttpGet(url);
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = null; 
			try {
			response = httpclient.execute(httpRequest);
			} catch (ClientProtocolException e) { 
				e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					}
			// Protocol and I/O errors are only logged and leave response null, so the task ends
			// without a bitmap.
			if (response == null) {
				return null;
			}
			
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(response.getEntity().getContent());
				} catch (IllegalStateException e1) { 
					e1.printStackTrace(); 
					} 
					catch (IOException e1) { 
						e1.printStackTrace(); 
						}
			if (bis == null) {
				return null;
			}
				
			// decode stream
			try { 
				Bitmap bm = BitmapFactory.decodeStream(bis);
				    if (bm != null && preferredWidth > 0 && preferredHeight > 0) {
				        // scale to preferred size
				        if (bm.getWidth() > preferredWidth && bm.getHeight() > preferredHeight) {
				            bm = Bitmap.createScaledBitmap(bm, preferredWidth, preferredHeight, false);
				        }
				    }
				return bm;
			} 
			finally {
				try { 
					// Runs after the decode whether it succeeded or threw, so the response stream
					// is always released.
					bis.close();
					} catch (IOException e) { 
						e.printStackTrace();
						}
				} 
	}
	
	@Override
	public void onPostExecute(Bitmap bitmap) {
		// Runs on the UI thread; a null bitmap clears the view.
		imageView.setImageBitmap(bitmap);
	}
}
