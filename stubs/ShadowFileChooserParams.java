/*
 * Stand-in for the WebView provider's part of FileChooserParams.parseResult, which Robolectric, having
 * no WebView provider, can't run: a Robolectric shadow registered in robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
	/** The picked Uris of a RESULT_OK intent, its data or else its ClipData; null otherwise. */
	@Implementation
	protected static Uri[] parseResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) return null;
		if (data.getData() != null) return new Uri[]{data.getData()};
		ClipData clip = data.getClipData();
		if (clip == null || clip.getItemCount() == 0) return null;
		Uri[] uris = new Uri[clip.getItemCount()];
		for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
		return uris;
	}
}
