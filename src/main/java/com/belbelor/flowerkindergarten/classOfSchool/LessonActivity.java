/*
 * Reuses the cookbook screen for lessons. It sets the title, empty text and list URL before
 * super.onCreate, which reads them.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.os.Bundle;

/**
 * The current class's lessons (ClassListActivity makes the picked class current first), listed as
 * MealActivity lists the cookbook.
 */
public class LessonActivity extends MealActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		title = "班级课程";
		emptyText = "本班还没有课程安排";
		listUrl = "https://app.example/v1.7/lesson/listLessons";
		super.onCreate(savedInstanceState);
	}
}
