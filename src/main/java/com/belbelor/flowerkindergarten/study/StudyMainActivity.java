/*
 * Study menu screen that opens web pages in WebViewActivity, passing a title, the page address
 * under "webUrl" and an "isStudy" flag set to true. Three fixed views get their own listeners,
 * with built-in addresses and titles from string resources. onClick serves any view whose tag
 * picks an entry from url. Back presses and back both finish this activity.
 */
package com.belbelor.flowerkindergarten.study;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tordara.yey.R;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.WebViewActivity;

public class StudyMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Nine page addresses chosen by view tag in onClick; entry 0 is never opened there because tag
     * 0 is skipped.
     */
    public String[] url = new String[]{"http://m.ximalaya.com/album-tag/kid", "http://m.ximalaya.com/album-quan/kid-%E5%84%BF%E6%AD%8C%E5%A4%A7%E5%85%A8/rank",
            "http://m.ximalaya.com/album-quan/kid-%E7%9D%A1%E5%89%8D%E6%95%85%E4%BA%8B/rank",
            "http://m.ximalaya.com/album-quan/kid-%E5%84%BF%E7%AB%A5%E8%8B%B1%E8%AF%AD/rank",
            "http://m.ximalaya.com/album-quan/kid-%E5%84%BF%E7%AB%A5%E7%A7%91%E6%99%AE/rank",
            "http://m.ximalaya.com/album-quan/kid-%E7%BB%98%E6%9C%AC%E6%95%85%E4%BA%8B/rank",
            "http://www.tuxiaobei.com/list/3/", "http://www.tuxiaobei.com/list/9/", "http://www.tuxiaobei.com/list/2/"};
    private ImageView[] studyItem = new ImageView[9];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_main);
        // The poetry address has the same path as url entry 7 but without the trailing slash, and
        // the song and story listeners likewise match entries 8 and 6.
        findViewById(R.id.study_poetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudyMainActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.poem));
                intent.putExtra("webUrl", "http://www.tuxiaobei.com/list/9");
                intent.putExtra("isStudy", true);
                startActivity(intent);
            }
        });
        findViewById(R.id.study_song).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudyMainActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.song));
                intent.putExtra("webUrl", "http://www.tuxiaobei.com/list/2");
                intent.putExtra("isStudy", true);
                startActivity(intent);
            }
        });
        findViewById(R.id.study_story).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudyMainActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.story));
                intent.putExtra("webUrl", "http://www.tuxiaobei.com/list/3");
                intent.putExtra("isStudy", true);
                startActivity(intent);
            }
        });
    }

    // The view's tag holds the index into url; index 0 opens nothing
    @Override
    public void onClick(View v) {
        // The tag must read as an integer from 0 to 8: a tag of "3" opens url[3], a missing tag
        // throws NullPointerException, a non-numeric one NumberFormatException, and a larger
        // number ArrayIndexOutOfBoundsException.
        int i = Integer.valueOf(v.getTag().toString());
        if (i != 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // Pages reached by tag get an empty title, unlike the three fixed views, which use
            // string resources.
            intent.putExtra("title", "");
            intent.putExtra("webUrl", url[i]);
            intent.putExtra("isStudy", true);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default handling so that a back press just finishes this screen through
        // back.
        back(null);
    }

    public void back(View view) {
        StudyMainActivity.this.finish();
    }
}
