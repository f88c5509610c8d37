package com.zenvemex.iyc.activity.pdf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.util.Utils;

import java.io.File;

/**
 * The PDF at extra "url", titled by extra "title": downloaded to a temporary file, then shown one
 * page per row, each page rendered when its row is shown.
 */
public class PdfActivity extends BaseActionBarActivity {

	private ListView pagesListView;
	private View progressBar;
	private File file;
	private PdfRenderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			getSupportActionBar().setTitle(title);
		}
		pagesListView = (ListView) findViewById(R.id.pdfPagesListView);
		progressBar = findViewById(R.id.pdfProgressBar);

		final String url = getIntent().getStringExtra("url");
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				try {
					File pdf = File.createTempFile("document", ".pdf", getCacheDir());
					HttpRequest request = HttpRequest.get(url);
					if (request.ok()) {
						request.receive(pdf);
						return pdf;
					}
					pdf.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(File pdf) {
				file = pdf;
				if (!isFinishing()) {
					showDocument();
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		if (renderer != null) {
			renderer.close();
		}
		if (file != null) {
			file.delete();
		}
		super.onDestroy();
	}

	private void showDocument() {
		progressBar.setVisibility(View.GONE);
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (Exception e) {
			e.printStackTrace();
			Utils.toast(this, getString(R.string.not_possible), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).show();
			return;
		}
		pagesListView.setAdapter(new PagesAdapter(getResources().getDisplayMetrics().widthPixels));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PagesAdapter extends BaseAdapter {
		private final int width;

		PagesAdapter(int width) {
			this.width = width;
		}

		public int getCount() {
			return renderer.getPageCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(PdfActivity.this);
				imageView.setAdjustViewBounds(true);
			}
			// The page keeps its aspect ratio at the screen width.
			PdfRenderer.Page page = renderer.openPage(position);
			Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			imageView.setImageBitmap(bitmap);
			return imageView;
		}
	}
}
