package com.zenvemex.iyc.service;

import android.os.AsyncTask;
import android.util.Xml;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.util.UpdateTimes;
import com.zenvemex.iyc.util.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the news feeds (RSS 2.0) of the news categories into NewsEntry rows, replacing the entries
 * of each source read. The feeds are fetched off the main thread; the completion handlers are
 * called once, on the main thread.
 */
public class NewsService {

	/**
	 * Reads the sources of the current jurisdiction's subscribed categories. With checkLastUpdate,
	 * sources read within the last UpdateTimes.NEWS_SOURCE minutes are skipped. Success is false
	 * when a source could not be read or parsed (its old entries stay).
	 */
	public static void updateNewsCategoriesForCurrentJurisdiction(final boolean checkLastUpdate,
			final ServiceUtils.CompletionHandlerWithError completionHandler) {
		Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
		final List<NewsCategory> categories = jurisdiction == null ? new ArrayList<NewsCategory>()
				: jurisdiction.getSubscribedNewsCategory();

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = true;
				for (NewsCategory category : categories) {
					if (!updateSources(category, checkLastUpdate)) {
						success = false;
					}
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (completionHandler != null) {
					completionHandler.call(success, null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads every source of the category now. A cancelled task calls no handler.
	 */
	public static AsyncTask<Void, Void, Void> updateNewsCategory(final NewsCategory category,
			final ServiceUtils.CompletionHandler completionHandler) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private boolean success;

			@Override
			protected Void doInBackground(Void... params) {
				success = updateSources(category, false);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (completionHandler != null) {
					completionHandler.call(success);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	private static boolean updateSources(NewsCategory category, boolean checkLastUpdate) {
		boolean success = true;
		for (NewsSource source : NewsSource.getNewsSourcesWithCategoryId(category.getCategory_id())) {
			if (checkLastUpdate && Utils.minutesSinceDate(source.getReloaded_at()) < UpdateTimes.NEWS_SOURCE) {
				continue;
			}
			try {
				NewsEntry.loadBulkData(readFeed(source.getUrl()), source);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

	/**
	 * The items of an RSS 2.0 feed: title, link, description (HTML), pubDate, and as image the
	 * first img of the description.
	 */
	private static List<NewsEntry> readFeed(String feedUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Feed " + feedUrl + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);

			List<NewsEntry> entries = new ArrayList<NewsEntry>();
			boolean inItem = false;
			String title = null, link = null, description = null;
			Date date = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						inItem = true;
						title = link = description = null;
						date = null;
					} else if (!inItem) {
						continue;
					} else if ("title".equals(name)) {
						title = parser.nextText().trim();
					} else if ("link".equals(name)) {
						link = parser.nextText().trim();
					} else if ("description".equals(name)) {
						description = parser.nextText();
					} else if ("pubDate".equals(name)) {
						date = parseDate(parser.nextText().trim());
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
					inItem = false;
					entries.add(new NewsEntry(title, link, description, imageOf(description), date));
				}
			}
			return entries;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * RFC 822 date as RSS writes it, e.g. "Mon, 02 Mar 2015 10:00:00 +0000"; null if unreadable.
	 */
	private static Date parseDate(String text) {
		try {
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The src of the first img tag of the HTML, or null.
	 */
	private static String imageOf(String html) {
		if (html == null) {
			return null;
		}
		Matcher tag = Pattern.compile(Utils.PATTERN_IMAGE_TAG).matcher(html);
		if (tag.find()) {
			Matcher src = Pattern.compile(Utils.PATTERN_IMAGE_SRC).matcher(tag.group(1));
			if (src.find()) {
				// The match is src="..." with its quotes.
				String attribute = src.group(1);
				return attribute.substring(5, attribute.length() - 1);
			}
		}
		return null;
	}
}
