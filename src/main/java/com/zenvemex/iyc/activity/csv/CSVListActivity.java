package com.zenvemex.iyc.activity.csv;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the CSV at extra "url" (an "app" home button), on a map and as a list of names. A
 * row opens CSVViewActivity.
 */
public class CSVListActivity extends BaseActionBarActivity {

	private CSV csv;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csv_list);

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			getSupportActionBar().setTitle(title);
		}

		csv = new CSV(getIntent().getStringExtra("url"));
		loadingDialog = new LoadingDialog(this);
		loadingDialog.showWithMessage(getString(R.string.loading));

		// loadCSVs blocks on the network.
		new AsyncTask<Void, Void, ArrayList<CSVRow>>() {
			@Override
			protected ArrayList<CSVRow> doInBackground(Void... params) {
				return ApplicationController.getApplication().loadCSVs(csv);
			}

			@Override
			protected void onPostExecute(ArrayList<CSVRow> rows) {
				if (!isFinishing()) {
					showRows(rows);
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		loadingDialog.dismiss();
		super.onDestroy();
	}

	private void showRows(ArrayList<CSVRow> rows) {
		loadingDialog.dismiss();

		if (rows == null || rows.isEmpty()) {
			Utils.toast(this, getString(rows == null ? R.string.csv_list_error : R.string.csv_list_empty), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).show();
			return;
		}

		csv.csvs.addAll(rows);

		List<String> names = new ArrayList<String>();
		for (CSVRow row : csv.csvs) {
			names.add(row.getName());
		}
		ListView listView = (ListView) findViewById(R.id.csvListView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CSVListActivity.this, CSVViewActivity.class);
				intent.putExtra(CSVViewActivity.ROW, csv.csvs.get(position));
				startActivity(intent);
			}
		});

		// The map fragment has no update method, so it is added once the rows are in.
		getSupportFragmentManager().beginTransaction().add(R.id.csvMapContainer, CSVMapFragment.newInstance(csv)).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
