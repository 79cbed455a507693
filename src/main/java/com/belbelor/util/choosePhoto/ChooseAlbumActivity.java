/*
 * Shows the device's images as a multiple-choice list of file names and lets the user tick up to
 * maxCount of them. loadImages fills paths once in onCreate, and the adapter shows names in the
 * same order, so a list position is also an index into paths. Each tap re-reads the checked
 * positions, undoes the tap if it passes the limit, and refreshes the OK label. OK sends the
 * chosen paths through ChooseImageActivity.deliver and closes.
 */
package com.belbelor.util.choosePhoto;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image picker: lists the device's images (MediaStore) with multiple choice up to extra
 * "maxCount"; OK hands the chosen paths to ChooseImageActivity's listener and finishes.
 */
public class ChooseAlbumActivity extends Activity {

	private final List<String> paths = new ArrayList<String>();
	private ListView listView;
	private Button okButton;
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 9; a negative one becomes 0, and then every tick is undone at
		// once.
		maxCount = Math.max(getIntent().getIntExtra("maxCount", 9), 0);
		loadImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		okButton = new Button(this);
		root.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView = new ListView(this);
		// Height 0 with weight 1 lets the list fill whatever the button leaves.
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		List<String> names = new ArrayList<String>();
		for (String path : paths)
			names.add(new File(path).getName());
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is already checked when this runs, so the count includes it: with
				// maxCount 3, a fourth tick makes the size 4 and is reverted.
				if (listView.isItemChecked(position) && getChosen().size() > maxCount) {
					listView.setItemChecked(position, false);
					Toast.makeText(ChooseAlbumActivity.this, String.format("最多选择%d张", maxCount), Toast.LENGTH_SHORT).show();
				}
				updateButton();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delivery happens before finish(), so the listener gets the paths while this
				// activity is still alive; with nothing ticked it gets an empty list.
				ChooseImageActivity.deliver(getChosen());
				finish();
			}
		});
		updateButton();
	}

	/** Image file paths, newest first. */
	private void loadImages() {
		Cursor cursor = null;
		try {
			// A query error is swallowed, leaving paths empty or partly filled, and the screen
			// shows whatever was loaded.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && path.length() > 0)
					paths.add(path);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private List<String> getChosen() {
		List<String> chosen = new ArrayList<String>();
		// The array can hold false entries for unticked rows, so each index is tested with get
		// rather than counted.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < paths.size(); i++) {
			if (checked != null && checked.get(i))
				chosen.add(paths.get(i));
		}
		return chosen;
	}

	private void updateButton() {
		// Example: two ticked with a limit of 9 shows the platform's OK text followed by "(2/9)".
		okButton.setText(String.format("%s (%d/%d)", getString(android.R.string.ok), getChosen().size(), maxCount));
	}
}
