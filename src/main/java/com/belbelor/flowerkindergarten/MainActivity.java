package com.belbelor.flowerkindergarten;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tordara.yey.R;
import com.belbelor.flowerkindergarten.classOfSchool.ClassActivityGroup;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivityGroup;
import com.belbelor.flowerkindergarten.personal.PersonalActivityGroup;
import com.belbelor.flowerkindergarten.study.StudyActivityGroup;
import com.belbelor.util.view.BadgeView;

public class MainActivity extends TabActivity {
	
	TabHost mTabHost = null;
	private BadgeView tabBadgeView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
                
        // 成长
		View tabitem_grow = LayoutInflater.from(this).inflate(R.layout.activity_main_tabbar_item, null);
		if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
			ImageView icon_grow = (ImageView)tabitem_grow.findViewById(R.id.tab_icon);
			TextView bg_grow = (TextView)tabitem_grow.findViewById(R.id.tab_item);
			icon_grow.setImageResource(R.drawable.tab_grow_item);
			bg_grow.setText(R.string.grow_up);
		}else if(MyApplication.ROLE == MyApplication.ROLE_TEACHER) {
			ImageView icon_grow = (ImageView)tabitem_grow.findViewById(R.id.tab_icon);
			TextView bg_grow = (TextView)tabitem_grow.findViewById(R.id.tab_item);
			icon_grow.setImageResource(R.drawable.tab_grow_item);
			bg_grow.setText(R.string.main);
		} else {
			ImageView icon_grow = (ImageView)tabitem_grow.findViewById(R.id.tab_icon);
			TextView bg_grow = (TextView)tabitem_grow.findViewById(R.id.tab_item);
			icon_grow.setImageResource(R.drawable.tab_grow_item);
			bg_grow.setText(R.string.main);
		}
		
		// 班级
		View tabitem_class = LayoutInflater.from(this).inflate(R.layout.activity_main_tabbar_item, null);
		ImageView icon_class = (ImageView)tabitem_class.findViewById(R.id.tab_icon);
		TextView bg_class = (TextView)tabitem_class.findViewById(R.id.tab_item);
		icon_class.setImageResource(R.drawable.tab_class_item);
		bg_class.setText(R.string.classOfSchool);
		
		// 学习
		View tabitem_study = LayoutInflater.from(this).inflate(R.layout.activity_main_tabbar_item, null);
		ImageView icon_study = (ImageView)tabitem_study.findViewById(R.id.tab_icon);
		TextView bg_study = (TextView)tabitem_study.findViewById(R.id.tab_item);
		icon_study.setImageResource(R.drawable.tab_study_item);
		bg_study.setText(R.string.study);
		
		// 我的
		View tabitem_me = LayoutInflater.from(this).inflate(R.layout.activity_main_tabbar_item, null);
		ImageView icon_me = (ImageView)tabitem_me.findViewById(R.id.tab_icon);
		TextView bg_me = (TextView)tabitem_me.findViewById(R.id.tab_item);
		icon_me.setImageResource(R.drawable.tab_personal_item);
		bg_me.setText(R.string.me);
		
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator(tabitem_grow).setContent(new Intent(this, GrowUpActivityGroup.class)));
		mTabHost.addTab(mTabHost.newTabSpec("class").setIndicator(tabitem_class).setContent(new Intent(this, ClassActivityGroup.class)));
		mTabHost.addTab(mTabHost.newTabSpec("study").setIndicator(tabitem_study).setContent(new Intent(this, StudyActivityGroup.class)));
		mTabHost.addTab(mTabHost.newTabSpec("personal").setIndicator(tabitem_me).setContent(new Intent(this, PersonalActivityGroup.class)));
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
								
			}
		});
		
		mTabHost.setCurrentTab(0);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				refreshHintData();
			}
		});
		
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        
        
		tabBadgeView = new BadgeView(this, mTabHost);
		
		tabBadgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_LEFT);
		tabBadgeView.setBadgeBackgroundColor(Color.RED);
		tabBadgeView.setBadgeMargin((int) (140 * metric.density), (int) (25 * metric.density));
		tabBadgeView.setTextColor(Color.WHITE);
		tabBadgeView.setTextSize(14);
		
		msgReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String notificationType = intent.getStringExtra("notificationType");
				if (notificationType != null && notificationType.equalsIgnoreCase("refresh_hint")) {
					refreshHintData();
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getPackageName() + ".RECEIVER");
		this.registerReceiver(msgReceiver, intentFilter);
    }
    
    private BroadcastReceiver msgReceiver = null;
    
    private void refreshHintData() {		

    	int hintNumber = 0;
    	
    	hintNumber += MyApplication.mDataSyncManager.getMessageHintNumber(MessageListActivity.MESSAGE_TO_TYPE_PARENTS, 0);

    	for (int i = 1; i < 6; i++) {
    		try {
	    		if (i == 5 && MyApplication.ROLE != MyApplication.ROLE_PARENT) {
	    			hintNumber += MyApplication.mDataSyncManager.getClassHintNumber(128, 0);
	    			hintNumber += MyApplication.mDataSyncManager.getClassHintNumber(16, 0);
	    		} else {
	
		    		Double type = Double.valueOf(Math.pow(2, i - 1));
					if (type.intValue() == 8) {
						// type 8 is counted per school, and only for role 16
						if (MyApplication.ROLE == MyApplication.ROLE_PARENT) {
							hintNumber += MyApplication.mDataSyncManager.getSchoolHintNumber(type.intValue(), (MyApplication.currentSchool != null) ? MyApplication.currentSchool.getInt("scid") : 0);
						}
					} else {
			    		hintNumber += MyApplication.mDataSyncManager.getClassHintNumber(type.intValue(), 0);
					}
		    	}
    		} catch (Exception ex) {
    			
    		}
    	}
    	
    	tabBadgeView.setText((hintNumber > 99) ? "99+" : String.valueOf(hintNumber));
    	
    	if (hintNumber > 0) {
    		tabBadgeView.show();
    	} else {
    		tabBadgeView.hide();
    	}
	}
    
    @Override 
    protected void onResume() {
		super.onResume();
		
    	refreshHintData();
    }
    
    @Override 
    protected void onDestroy() {
		super.onDestroy();
		   
		this.unregisterReceiver(msgReceiver);
	}
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    		System.exit(0);
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
	}
}
