package com.zenvemex.iyc.activity.cordova;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.kevinsawicki.http.HttpRequest;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.model.database.entity.Dependency;

import java.util.List;

/**
 * Hosts the web app of a "cordova" home button (extras "url", "title", "button_code") as
 * WebActivity does, with DOM storage on as well. The files the page asks for by the name of one
 * of the button's dependencies are served from that dependency's address.
 */
public class CordovaActivity extends WebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView.getSettings().setDomStorageEnabled(true);
		final List<Dependency> dependencies = Dependency.getDependenciesWithButtonCode(getIntent().getStringExtra("button_code"));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				String name = Uri.parse(url).getLastPathSegment();
				for (Dependency dependency : dependencies) {
					if (dependency.getName() != null && dependency.getName().equals(name) && !url.equals(dependency.getUrl())) {
						try {
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
							return new WebResourceResponse(mimeType, "UTF-8", HttpRequest.get(dependency.getUrl()).stream());
						} catch (Exception e) {
							return null;
						}
					}
				}
				return null;
			}
		});
	}
}
