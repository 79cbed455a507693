package com.belbelor.flowerkindergarten.classOfSchool;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.BaseActivity;
import com.tordara.yey.R;

/**
 * The class's weekly menu; no menu is published yet.
 */
public class MealActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.title)).setText("每周食谱");
		((TextView) findViewById(R.id.content)).setText("本周食谱暂未发布，请留意幼儿园通知。");
	}

	public void back(View view) {
		finish();
	}
}
