/*
 * Fills a ViewPager with three pages of emoji grids tied to one EditText. Each page is a 21-cell
 * GridView: the first 20 cells show emoji from MyApplication.mEmojiExpressManager at index page ×
 * 20 + position, and the last cell is a delete key. Tapping an emoji inserts its key text at the
 * cursor. The delete key removes the character before the cursor, or the whole "[...]" tag when
 * that character is "]".
 */
package com.belbelor.flowerkindergarten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.tordara.yey.R;

public class EmojiPagerAdapter extends PagerAdapter {

	private Context mContext = null;
	private EditText mEditText = null;
	
	private LayoutInflater listContainer; 
	private ViewPager mViewPager = null;
	
	public EmojiPagerAdapter(Context context, ViewPager viewPager, EditText editText){
		listContainer = LayoutInflater.from(context);
		mContext = context;
		mViewPager = viewPager;
		mEditText = editText;
	}
	
	@Override
	public int getCount() {
		// 3 pages of 20 emoji give global indexes 0 through 59.
		return 3;
	}

	public Object getItem(int position){
		return null;
	}
	
	public long getItemId(int position){  
		return position;  
	}  


	public final class EmojiPagerItem{
		public GridView emojiGridView;
		public EmojiGridAdapter emojiGridAdapter;
	}
	
	@SuppressLint("InflateParams")
	@Override  
	public Object instantiateItem(ViewGroup container, int position) {

		View convertView = listContainer.inflate(R.layout.adapter_emoji_pager_item, null);
		
		EmojiPagerItem emojiItem = (EmojiPagerItem)convertView.getTag();
		if(emojiItem == null){
			emojiItem = new EmojiPagerItem();
				
			emojiItem.emojiGridView = (GridView)convertView.findViewById(R.id.emojiGrid);
			emojiItem.emojiGridAdapter = new EmojiGridAdapter(mContext);
			emojiItem.emojiGridView.setAdapter(emojiItem.emojiGridAdapter);
			emojiItem.emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	// The last cell is the delete key; it removes a whole "[...]" emoji tag at once
                	if(position == parent.getAdapter().getCount() - 1){
                		String msgText = mEditText.getText().toString();
                		if(msgText.length() > 0){
                			// Example: in "ab[smile]" with the cursor at 9, emojiPrefix is 8,
                			// which is "]". The "[" is found at 2, so the text becomes "ab" with
                			// the cursor at 2. In "abc" with the cursor at 3, only "c" is removed.
                			// A cursor at 0 changes nothing.
                			int editIndex = mEditText.getSelectionStart();
                			int emojiPrefix = editIndex - 1;
                			if(emojiPrefix >= 0){
                    			String lastString = msgText.substring(emojiPrefix, emojiPrefix + 1);
                				if(lastString.equalsIgnoreCase("]")){
                    				int newEmojiPrefix = msgText.substring(0, emojiPrefix).lastIndexOf("[");
                    				if(newEmojiPrefix >= 0 && newEmojiPrefix < emojiPrefix)
                    					emojiPrefix = newEmojiPrefix;
                    			}
                    			msgText = msgText.substring(0, emojiPrefix) + msgText.substring(editIndex);
    	                		mEditText.setText(msgText);
    	                		mEditText.setSelection(emojiPrefix);
                			}
                		}
                	}else{
                		// Uses the page currently shown by the ViewPager, not the grid's own page.
                		// For page 1, cell 5, the index is 1 × 20 + 5 = 25.
                		int index = (mViewPager.getCurrentItem() * (parent.getAdapter().getCount() - 1)) + position;
                		String msgText = mEditText.getText().toString();
                		int editIndex = mEditText.getSelectionStart();
                		
                		String key = MyApplication.mEmojiExpressManager.getKeyByIndex(index);
                		
                		// Inserts at the selection start and puts the cursor right after the
                		// inserted key, so emoji typed in a row stay in order.
                		msgText = msgText.substring(0, editIndex) + key + msgText.substring(editIndex);
                		mEditText.setText(msgText);
                		mEditText.setSelection(editIndex + key.length());
                	}
                } 
            });
			
			convertView.setTag(emojiItem);
		}
		// Tells the grid which page it belongs to, so getView computes the same indexes as the
		// click handler, then redraws the cells.
		emojiItem.emojiGridAdapter.setParentPage(position);
		emojiItem.emojiGridAdapter.notifyDataSetChanged();
		
		((ViewPager) container).addView(convertView);
		return convertView;
	}

	@Override  
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);  
	}  
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so a page matches only
		// its own view.
		return view==object;  
	}
	
	

	private class EmojiGridAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private int parentPage = 0;

		public EmojiGridAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		public void setParentPage(int page){
			parentPage = page;
		}

		@Override
		public int getCount() {
			// 20 emoji cells plus the delete key.
			return 21;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public final class InnerItem {
			public ImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem;
			// Builds the holder only for a new cell view; a recycled view brings its holder along
			// through its tag.
			if(convertView == null){
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_emoji_grid_item, null);
				innerItem.icon = (ImageView)convertView.findViewById(R.id.icon);
				convertView.setTag(innerItem);
			}else{
				innerItem = (InnerItem)convertView.getTag();
			}
			
			if(position == getCount() - 1){
				innerItem.icon.setImageResource(R.drawable.expression_delete);
			}else{

				// The same page × 20 + position formula the click handler uses, so a cell's icon
				// and the key it inserts agree.
				int index = (parentPage * (getCount() - 1)) + position;
				innerItem.icon.setImageResource(MyApplication.mEmojiExpressManager.getImageIdByIndex(index));
			}
			
			return convertView;
		}
	}
}
