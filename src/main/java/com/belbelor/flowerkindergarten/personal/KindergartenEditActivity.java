/*
 * Shows a school's name, phone and description fetched from the server, and gives a role-specific
 * action button. For parents that button confirms, then calls exitClass followed by gate/revoke.
 * Only after revoke is accepted does the screen open the kindergarten search and close. Back
 * always asks for confirmation before finishing. Unlike the list screen, the fetched data fills
 * only this screen's views and is not stored in MyApplication.currentSchool.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenEditActivity extends BaseActivity
{
	/**
	 * Name, phone and description views, filled only by configItems after a successful fetch.
	 */
	private TextView gardenInfoNameTextView = null;
	private TextView phoneTextView = null;
	private TextView title = null;
	private TextView gardenDescriptionTextView = null;
	
	/**
	 * The fetch starts before the button is wired, which is harmless because its reply arrives
	 * asynchronously on a later callback.
	 */
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarden);

		title = (TextView)findViewById(R.id.title);
		gardenInfoNameTextView = (TextView)findViewById(R.id.garden_name);
		phoneTextView = (TextView)findViewById(R.id.phone);
		gardenDescriptionTextView = (TextView)findViewById(R.id.garden_description);

		doGetChildSchoolClassInformation();

		// Only parents get the exit-class action. Leaders see an edit-styled button whose click
		// does nothing, and all other roles have the button hidden.
		if ( MyApplication.ROLE == MyApplication.ROLE_PARENT )
		{ 	
			findViewById(R.id.setting).setVisibility(View.VISIBLE);
			findViewById(R.id.setting).setOnClickListener(new View.OnClickListener () {
				
				@Override
				public void onClick(View v) {
					Dialog alertDialog = new AlertDialog.Builder(KindergartenEditActivity.this)
	                .setIcon(R.drawable.warning)
	                .setTitle(R.string.exit_class_confirm)
	                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick ( DialogInterface dialog, int whichButton )
	                    {
	                        dialog.dismiss();
	                        // The dialog is dismissed first, so the progress indicator that
	                        // doExitClass shows is not covered by it.
	                        doExitClass();
	                    }
	                })
	                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick ( DialogInterface dialog, int whichButton )
	                    {
	                        dialog.dismiss();
	                    }
	                })
	                .create();
			
					alertDialog.show();
				}
			});
		}
		else if ( MyApplication.ROLE == MyApplication.ROLE_LEADER )
		{
			findViewById(R.id.setting).setVisibility(View.VISIBLE);
			findViewById(R.id.setting).setBackgroundResource(R.drawable.class_manager_edit);
			findViewById(R.id.setting).setOnClickListener(new View.OnClickListener () {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		else
		{
			findViewById(R.id.setting).setVisibility(View.GONE);
		}
	}

	/**
	 * All six fields must be present before any view is touched. For example, a reply lacking
	 * "address" or "photos" throws, the error is printed, and the screen keeps its old text. The
	 * "photos" read serves only as that presence requirement.
	 */
	public void configItems ( JSONObject obj )
	{
		try
		{
			JSONObject dataObj = obj.getJSONObject("data");

			@SuppressWarnings("unused")
			String gardenId = dataObj.getString("scid");
			String name = dataObj.getString("name");
			String description = dataObj.getString("description");
			String tel = dataObj.getString("tel");
			@SuppressWarnings("unused")
			String address = dataObj.getString("address");
			dataObj.getJSONArray("photos");

			gardenInfoNameTextView.setText(name);
			phoneTextView.setText(tel);
			gardenDescriptionTextView.setText(description);

			title.setText(name);
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed ()
	{
		back(null);
	}

	/**
	 * Every exit path asks for confirmation; finish is called only from the positive button.
	 */
	public void back ( View view )
	{
		Dialog alertDialog = new AlertDialog.Builder(KindergartenEditActivity.this)
        .setIcon(R.drawable.warning)
        .setTitle(getString(R.string.are_you_sure_exit_edit))
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int whichButton )
            {
                dialog.dismiss();
                finish();
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int whichButton )
            {
                dialog.dismiss();
            }
        })
        .create();

		alertDialog.show();

	}

	/**
	 * Uses the same endpoint and parameters as the list screen's fetch. A reply passes to
	 * configItems only when dueWithResponse accepts it and its "message" is "success".
	 */
	public void doGetChildSchoolClassInformation ()
	{
		showProgress(null);

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/school/get", params, new AsyncHttpResponseHandler()
		{
			// A transport failure only hides the progress indicator; no message is shown.
			@Override public void onFailure ( int stateCode, Header[] header, byte[] data, Throwable error ) { hideProgressAfter(1000); }

			@Override
			public void onSuccess ( int stateCode, Header[] header, byte[] data )
			{
				hideProgressAfter(1000);

				if ( stateCode == 200 )
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					try
					{
						if ( API.dueWithResponse(KindergartenEditActivity.this, obj) )
						{
							if ( obj.getString("message").equals("success") )
							{
								configItems(obj);
							}
						}
						else
						{
							ToastShow(obj.getString("message"));
						}
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Step one of leaving a class. It shows the progress indicator that doRevokeApply later hides,
	 * so the indicator spans both requests.
	 */
	public void doExitClass()
	{
		showProgress(null);

		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/student/exitClass", params, new AsyncHttpResponseHandler()
		{
			@Override public void onFailure ( int stateCode, Header[] header, byte[] data, Throwable error ) { hideProgressAfter(1000); }

			@Override
			public void onSuccess ( int stateCode, Header[] header, byte[] data )
			{
				hideProgressAfter(1000);

				if ( stateCode == 200 )
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					try
					{
						if ( API.dueWithResponse(KindergartenEditActivity.this, obj) )
						{
							// The revoke step runs only after a "success" reply. Any other message
							// is toasted and the chain stops at this point.
							if ( obj.getString("message").equals("success") )
							{
								doRevokeApply();
							}
							else
							{
								ToastShow(obj.getString("message"));
							}
						}
						else
						{
							ToastShow(obj.getString("message"));
						}
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Step two, reached only from doExitClass. It shows no progress of its own but hides the one
	 * step one opened.
	 */
	public void doRevokeApply()
	{
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://app.example/v1.7/gate/revoke", params, new AsyncHttpResponseHandler()
		{
			@Override public void onFailure ( int stateCode, Header[] header, byte[] data, Throwable error ) { hideProgressAfter(1000); }

			@Override
			public void onSuccess ( int stateCode, Header[] header, byte[] data )
			{
				hideProgressAfter(1000);

				if ( stateCode == 200 )
				{
					JSONObject obj = API.stringToJSONObject(new String(data));
					try
					{
						// Acceptance by dueWithResponse alone is enough here; "message" is not
						// compared to "success". The search screen is started before this one
						// finishes, so the user moves straight to choosing a new kindergarten.
						if ( API.dueWithResponse(KindergartenEditActivity.this, obj) )
						{
							Intent intent = new Intent(KindergartenEditActivity.this, SearchKindergartenActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							ToastShow(obj.getString("message"));
						}
					}
					catch ( Exception e )
					{
					}
				}
			}
		});
	}
}
