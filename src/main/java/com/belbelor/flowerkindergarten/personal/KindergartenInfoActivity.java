/*
 * Shows a read-only information page built from two intent extras: a title, and a JSON object with
 * text and an "images" array. Each image entry adds a thumbnail URL and a full-size URL to two
 * parallel lists. refresh then lays the thumbnails into a fixed nine-slot grid, and tapping a slot
 * opens ImagePagerActivity with every full-size URL and the tapped one. initView has to run before
 * the extras are parsed, because parsing writes into contentView.
 */
package com.belbelor.flowerkindergarten.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordara.yey.R;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenInfoActivity extends BaseActivity {

	private TextView countView = null;
	private TextView titleView = null;
	private TextView contentView = null;

	private String title = "";

	/**
	 * Fixed nine-slot grid; each slot's tag is its own index, so a click can be mapped back to a
	 * list position.
	 */
	private SmartImageView photos[] = null;
	/**
	 * Thumbnails drive the grid and full-size URLs drive the pager; the same index in both lists
	 * refers to the same image.
	 */
	private List<String> imageThumbnailsList = new ArrayList<String>();
	private List<String> imageUrlList = new ArrayList<String>();

	private View.OnClickListener photoClickListener = null;
	private JSONObject detailObj = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_info);

		initView();
		// getStringExtra yields null when the extra is absent, so the title falls back to an empty
		// string.
		title = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title") : "";
		detailObj = API.stringToJSONObject(getIntent().getStringExtra("obj"));
		
		if (detailObj != null) {
			try {
				// Each "images" entry must have both "thumbnail" and "url"; both are read before
				// either list grows, so the two lists stay index-aligned. A missing key throws,
				// which keeps the entries read so far and skips setting the text.
				for(int i = 0; i < detailObj.getJSONArray("images").length(); i++){
					String url = detailObj.getJSONArray("images").getJSONObject(i).getString("url");
					imageThumbnailsList.add(detailObj.getJSONArray("images").getJSONObject(i).getString("thumbnail"));
					imageUrlList.add(url);
				}
				contentView.setText(detailObj.getString("text"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		titleView.setText(title);
		// Each tapped slot converts every full-size URL into an object {"filePath": url} and sends
		// the array as "images", plus the tapped image's URL as "filePath".
		photoClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KindergartenInfoActivity.this, ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for (int i = 0; i < imageUrlList.size(); i++) {
						urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
					}
					// The tag is the slot index set in initView, and refresh attaches this
					// listener only to slots below the list size, so the index points at a loaded
					// image; tapping the third slot (tag 2) sends imageUrlList.get(2).
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		photoClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KindergartenInfoActivity.this, ImagePagerActivity.class);
				try {
					JSONArray urlArray = new JSONArray();
					for (int i = 0; i < imageUrlList.size(); i++) {
						urlArray.put(new JSONObject().put("filePath", imageUrlList.get(i)));
					}
					intent.putExtra("filePath", imageUrlList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("images", urlArray.toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Must follow the listener assignment, because refresh hands photoClickListener to each
		// visible slot and would otherwise attach null.
		refresh();
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Finds the count, content and title views and the nine image slots inside the photo_show
	 * container.
	 */
	public void initView() {
		countView = (TextView) findViewById(R.id.photo_count);
		contentView = (TextView) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);

		View photoNine = findViewById(R.id.photo_show);
		photos = new SmartImageView[9];

		photos[0] = (SmartImageView) photoNine.findViewById(R.id.photo_01);
		photos[1] = (SmartImageView) photoNine.findViewById(R.id.photo_02);
		photos[2] = (SmartImageView) photoNine.findViewById(R.id.photo_03);
		photos[3] = (SmartImageView) photoNine.findViewById(R.id.photo_04);
		photos[4] = (SmartImageView) photoNine.findViewById(R.id.photo_05);
		photos[5] = (SmartImageView) photoNine.findViewById(R.id.photo_06);
		photos[6] = (SmartImageView) photoNine.findViewById(R.id.photo_07);
		photos[7] = (SmartImageView) photoNine.findViewById(R.id.photo_08);
		photos[8] = (SmartImageView) photoNine.findViewById(R.id.photo_09);

		for (int i = 0; i < 9; i++) {
			photos[i].setTag(i);
		}
	}

	/**
	 * Shows one slot per thumbnail and hides the rest; with 4 thumbnails, slots 0–3 load their
	 * images and slots 4–8 become GONE. Any thumbnails beyond nine are counted in the text but not
	 * shown.
	 */
	public void refresh() {
		for (int i = 0; i < 9; i++) {
			if (i < imageThumbnailsList.size()) {
				photos[i].setVisibility(View.VISIBLE);
				photos[i].setImageUrl(imageThumbnailsList.get(i), R.drawable.loading_image, R.drawable.loading_image);
				photos[i].setOnClickListener(photoClickListener);
			} else {
				photos[i].setVisibility(View.GONE);
			}
		}
		// The count text is the total string, then the number, then the zhang string, e.g. total +
		// "4" + zhang.
		countView.setText(getString(R.string.total) + imageThumbnailsList.size() + getString(R.string.zhang));
	}

	@Override
	public void onBackPressed() {
		// The system back key goes through the same path as the on-screen back button.
		back(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
