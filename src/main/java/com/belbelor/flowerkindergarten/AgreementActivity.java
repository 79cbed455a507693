/*
 * Shows the user agreement on the shared text-page layout. onCreate fills the title and content
 * views with fixed text, and back closes the screen.
 */
package com.belbelor.flowerkindergarten;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordara.yey.R;

/**
 * The user agreement shown from the register screens.
 */
public class AgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.title)).setText("用户协议");
		((TextView) findViewById(R.id.content)).setText("欢迎使用本应用。注册即表示您同意：\n1. 填写真实的个人及孩子信息；\n2. 仅在本园家长和老师之间分享孩子的照片、视频和成长记录；\n3. 不发布违法或侵犯他人权益的内容；\n4. 我们仅为提供服务使用您的信息，不会向第三方出售。");
	}

	public void back(View view) {
		finish();
	}
}
