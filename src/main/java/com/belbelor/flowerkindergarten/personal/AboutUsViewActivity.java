/*
 * Shows a fixed about text on the shared text-page layout. onCreate fills the title and content
 * views, and back closes the screen.
 */
package com.belbelor.flowerkindergarten.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.BaseActivity;
import com.tordara.yey.R;

/**
 * About the app.
 */
public class AboutUsViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.title)).setText("关于我们");
		((TextView) findViewById(R.id.content)).setText("花朵幼儿园：连接家长、老师和园长的家园互动应用，记录孩子在园成长的点点滴滴。");
	}

	public void back(View view) {
		finish();
	}
}
