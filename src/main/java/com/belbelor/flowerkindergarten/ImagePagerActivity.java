package com.belbelor.flowerkindergarten;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yey.R;
import com.belbelor.util.API;
import com.belbelor.util.view.HackyViewPager;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartPhotoImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class ImagePagerActivity extends BaseActivity{

	
	private HackyViewPager mImagePage = null;
	private ImagePagerAdapter imageAdapter = null;
	public JSONArray imageItemArray = null;
	public String filePath = "";
	
	private TextView title = null;
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_page);
		
		filePath = (getIntent().getStringExtra("filePath") != null) ? getIntent().getStringExtra("filePath") : "";
		imageItemArray = API.stringToJSONArray(getIntent().getStringExtra("images"));		
		mImagePage = (HackyViewPager)findViewById(R.id.picturePager);
		
		title = (TextView) findViewById(R.id.title);
		
		imageAdapter = new ImagePagerAdapter(this);
		mImagePage.setAdapter(imageAdapter);
		
		mImagePage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				title.setText(String.format("%d/%d", (position+1), (imageItemArray != null) ? imageItemArray.length() : 0));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		loadData();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
	}
	
    public void loadData() {
    	
    	imageAdapter.notifyDataSetChanged();
    	
    	for (int i = 0; imageItemArray != null && i < imageItemArray.length(); i++) {
    		try {
				JSONObject object = imageItemArray.getJSONObject(i);
	    		if (object.getString("filePath").equals(filePath)) {
	    			mImagePage.setCurrentItem(i);
	    			title.setText(String.format("%d/%d", (i + 1), (imageItemArray != null) ? imageItemArray.length() : 0));
	    			break;
	    		}
    		} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    }
	
	@Override
	public void onBackPressed() {
		back(null);
	}

	public void back(View view) {
		finish();
	}
	
	public class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater listContainer = null; //视图容器          
		public final class ImageItem{
			public SmartPhotoImageView imageView;
			public ProgressBar progressBar;
			public int position;
		}
		
		public ImagePagerAdapter(Context context) {
			listContainer = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return  (imageItemArray != null) ? imageItemArray.length() : 0;
		}
		
		public Object getItem(int position) {
			Object object = null;
			try {
				object = imageItemArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			View convertView = listContainer.inflate(R.layout.adapter_picture_page, null);
			
			try {
				
				JSONObject object = (JSONObject) getItem(position);
				
				final ImageItem imageItem;
				if (convertView.getTag() == null) {
					
					imageItem = new ImageItem();
					imageItem.imageView = (SmartPhotoImageView) convertView.findViewById(R.id.imageItem);
					imageItem.imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							((Activity)mContext).finish();
						}
					});
					
					imageItem.imageView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							
							final ImageView imageView = (ImageView) v;
							
							CharSequence[] items = { mContext.getResources().getString(R.string.save_image) };
					
							AlertDialog.Builder picSourceChooseDlg = new AlertDialog.Builder(mContext);
							
							picSourceChooseDlg.setTitle(R.string.image_dialog_title);
							
							picSourceChooseDlg.setItems(items,new android.content.DialogInterface.OnClickListener() {
						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
										switch (which) {
											case 0:
												
												//保存图片
					    						BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
					    			            if (drawable != null) {
					    			            	Bitmap bitmap = drawable.getBitmap();
					    			            	
					    			            	if (bitmap != null) {
					    			            		try {
													    	String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
													    	if (imagePath != null && imagePath.length() > 0) {
												    			Toast.makeText(ImagePagerActivity.this, R.string.picture_save_success, Toast.LENGTH_LONG).show();           
												    			
														        // 最后通知图库更新
														        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(imagePath)));
													    	} else {
													    		Toast.makeText(ImagePagerActivity.this, getString(R.string.picture_save_failed), Toast.LENGTH_SHORT).show();  
													    	}
					    			            		} catch (Exception e) {
					    			            			Toast.makeText(ImagePagerActivity.this, getString(R.string.picture_save_failed), Toast.LENGTH_SHORT).show();
					    			            		}
					    			            	}
					    			            }
											
												break;
						
											default:
												break;
										}
									}
								});
								

								Dialog alertDialog = picSourceChooseDlg.create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.setCancelable(true);
								alertDialog.show();
								
							return true;
						}
					});
					
					imageItem.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
					imageItem.imageView.setTag(imageItem.progressBar);
					
					convertView.setTag(imageItem);
				} else {
					imageItem = (ImageItem)convertView.getTag();
				}
				
				String url = object.getString("filePath");
				
				File imageFile = new File(url);
				if (imageFile.exists()) {
					imageItem.imageView.setImageBitmap(API.getBitmapFromPath(url, 4));
				} else {
					
					if((!url.startsWith("http://"))&&(!url.startsWith("https://"))) {
		        		url = String.format("%s%s", "https://app.example", url);
					}
				
					imageItem.progressBar.setVisibility(View.VISIBLE);
					imageItem.imageView.setImageUrl(url, new ImageUrlAsyncTask.OnImageLoadedListener() {
						
						@Override public void onImageLoaded(ImageView imageView, Bitmap result) {
							
							final ProgressBar progressBar = (ProgressBar) imageView.getTag();
							
							progressBar.setVisibility(View.GONE);			
	
						}
					});
				}
				
				imageItem.position = position;
				((ViewPager)container).addView(convertView);
				
			} catch (JSONException e) {
				e.printStackTrace();
				convertView = null;
			}
			
	        return convertView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
	         ((ViewPager)container).removeView((View)object);
	    }
		
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
   
		
	}
}
