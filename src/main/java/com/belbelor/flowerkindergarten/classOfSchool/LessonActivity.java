package com.belbelor.flowerkindergarten.classOfSchool;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbelor.flowerkindergarten.BaseActivity;
import com.tordara.yey.R;

/**
 * The class's lesson plan; none is published yet.
 */
public class LessonActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.title)).setText("班级课程");
		((TextView) findViewById(R.id.content)).setText("本班暂无课程安排。");
	}

	public void back(View view) {
		finish();
	}
}
