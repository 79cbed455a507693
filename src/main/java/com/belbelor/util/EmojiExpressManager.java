/*
 * Loads emoji text codes paired with image file names from an XML plist in the app assets, then
 * turns chat text into styled text with inline images. initData, run by the constructor, appends
 * each key element's text to one array and each string element's text to another. Position i
 * therefore pairs the i-th code with the i-th image. formatEmojiText replaces every code with an
 * img tag carrying its index, and the image getter resolves that index back to a drawable through
 * getImageIdByIndex.
 */
package com.belbelor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.tordara.yey.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EmojiExpressManager {
	
	private Context mContext = null;
	private JSONArray keyArray = new JSONArray();
	private JSONArray imageArray = new JSONArray();
	public EmojiExpressManager(Context c) {
		mContext = c;
		initData();
	}
	
	public void initData() {
		InputStream inputStream;
		try {
			inputStream = mContext.getResources().getAssets().open("expression.plist");
			XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser(); 
			parser.setInput(inputStream, "UTF-8");
			// Only start tags are examined; nextText reads the element's text and advances past
			// its end tag.
			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;eventType = parser.next()){
				switch(eventType) {
					case XmlPullParser.START_TAG:
					{
						String name = parser.getName();
						if(name.equalsIgnoreCase("key")){
							keyArray.put(parser.nextText());
						}else if(name.equalsIgnoreCase("string")){
							imageArray.put(parser.nextText());
						}
					}
					break;					
				}
			}
			
		} catch (IOException e) {
			// On a read or parse error, the arrays keep whatever was read before the failure.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	public int getEmojiCount() {
		// Mismatched array lengths make the pairing unreliable, so 0 is reported instead.
		return keyArray.length() == imageArray.length() ? keyArray.length() : 0;
		
	}
	public String getKeyByIndex(int index) {
		try {
			// Any index outside 0..length-1 yields "". An index equal to the length passes the
			// check, but getString then throws, which is caught.
			return index>=0 && index <= keyArray.length() ? keyArray.getString(index) : "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	public int getImageIdByIndex(int index) {
		try {
			String fileName =  index>=0 && index <= imageArray.length() ? imageArray.getString(index) : "";
			if(fileName.length() > 0){					
				// Reflects on R.drawable for a field named after the file minus ".png", e.g.
				// "smile.png" looks up "smile". A missing field throws, and the method returns 0.
				Field field = R.drawable.class.getField(fileName.replace(".png", ""));
				return field.getInt(field.getName());
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public int getImageIdByKey(String key) {
		int i=0;
		for(i=0;i<keyArray.length();i++) {
			// The match ignores case, and the first matching code wins.
			if(getKeyByIndex(i).equalsIgnoreCase(key)) {
				return getImageIdByIndex(i);
			}
		}
		return 0;
	}
	public CharSequence formatEmojiText(String content) {
		CharSequence cs = "";
		if(content == null || content.length() == 0)
			cs = "";
		else{
			for(int i=0; i<keyArray.length(); i++) {
				String textKey = getKeyByIndex(i);						
				// E.g. a code at index 3 becomes <img src="3"/>, and getDrawable below parses "3"
				// back into that index.
				String textValue = String.format("<img src=\"%d\"/>", i);
				content = content.replace(textKey, textValue);
			}
			
			cs = Html.fromHtml(content, new Html.ImageGetter() {
				
				@Override
				public Drawable getDrawable(String source) {
					Drawable drawable = mContext.getResources().getDrawable(getImageIdByIndex(Integer.parseInt(source)));				
					// Bounds are set at half the intrinsic size, so a 64x64 image shows as 32x32.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
					return drawable;
				}
			}, null);
		}
		return cs;		
	}
}
