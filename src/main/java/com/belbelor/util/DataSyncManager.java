/*
 * Pulls badge counts and chat messages from the server and stores the messages in the local
 * database through MyApplication.mDbManager. reloadHintData caches the server's hint object in
 * hintObj, which the class, school and student count getters read; until it arrives those getters
 * return 0. reloadMessageData fetches pages of message events and creates a chat row per group
 * when needed. It inserts sent messages, deletes removed ones, and follows the server's next index
 * until none is left. Completion is announced by broadcasts to the package's RECEIVER action.
 */
package com.belbelor.util;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.tordara.yey.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.classOfSchool.MessageListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncManager {
	
	private Context						mContext = null;
	/**
	 * Server hint data keyed by type as a decimal string, where each value is an array of entries
	 * that carry an id field and a num count. It is replaced wholesale on each successful reload.
	 */
	private JSONObject					hintObj = null;
	
	public DataSyncManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Both requests run asynchronously and may finish in either order. The zero arguments mean no
	 * type filter, no class filter and the first page.
	 */
	public void 	initData() {
		reloadHintData();
		reloadMessageData(0, 0, 0);
	}
	
	public void 	reloadHintData() {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/user/listHints", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	if(statusCode == 200) {
		    		JSONObject retObj = API.stringToJSONObject(new String(responseBody));
		    		if(API.dueWithResponse(mContext, retObj)) {
		    			try {
							if(retObj.getString("message").equals("success")) {
								try {
									// A success response without a data object clears the cache,
									// so every hint getter falls back to 0.
									hintObj = retObj.getJSONObject("data");
								} catch (JSONException e) {
									hintObj = null;
								}
								
								// Broadcast only on success; a failed request keeps the previous
								// hint data and sends nothing.
								Intent notifyIntent = new Intent(mContext.getPackageName() + ".RECEIVER");
								notifyIntent.putExtra("notificationType", "refresh_hint");
								mContext.sendBroadcast(notifyIntent);
							}
		    			} catch (Exception e) {
		    				
		    			}
		    		}
		    	}
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		    }
		});
	}
	
	/**
	 * Each of type, cid and index is sent only when positive, so 0 means unfiltered or the first
	 * page.
	 */
	public void 	reloadMessageData(final int type, final int cid, final int index) {
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.mLoginManager.getRememberToken());
		params.put("deviceId", JPushInterface.getRegistrationID(mContext));
		if(type > 0) {
			params.put("type", type);
		}
		if(cid > 0) {
			params.put("cid", cid);
		}
		if(index > 0) {
			params.put("index", index);
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.app.example/v1.7/chat/listMessages", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	if(statusCode == 200) {
		    		JSONObject retObj = API.stringToJSONObject(new String(responseBody));
		    		if(API.dueWithResponse(mContext, retObj)) {
		    			try {
				    		if(retObj.getString("message").equals("success")) {
				    			JSONArray dataArray = retObj.getJSONArray("data");
				    			for(int i = 0; i < dataArray.length(); i++) {
				    				// Each entry has its own try, so a malformed one is skipped
				    				// and the rest of the page still loads.
				    				try {
										JSONObject dataObj = dataArray.getJSONObject(i);
										int messageToType = dataObj.getInt("type");
										// Only parents-group messages are keyed by class id; every
										// other type uses chat id 0.
										int messageToId = (messageToType == MessageListActivity.MESSAGE_TO_TYPE_PARENTS && dataObj.has("cid")) ? dataObj.getInt("cid") : 0;
										
										// A missing chat gets a placeholder row whose toId is the
										// message type. The row is then fetched again so its
										// database id is available for the message.
										JSONObject chatObj = MyApplication.mDbManager.findChat(messageToId, messageToType);
										if(chatObj == null) {
											chatObj = new JSONObject();
											chatObj.put("title", messageToType == MessageListActivity.MESSAGE_TO_TYPE_PARENTS ? mContext.getString(R.string.parents_group) : mContext.getString(R.string.teachers_group));
											chatObj.put("description", "");
											chatObj.put("thumbnail", "");
											chatObj.put("fromType", "User");
											chatObj.put("fromId", messageToId);
											chatObj.put("fromName", "");
											chatObj.put("toType", "Group");
											chatObj.put("toId", messageToType);
											chatObj.put("toName", messageToType == MessageListActivity.MESSAGE_TO_TYPE_PARENTS ? mContext.getString(R.string.parents_group) : mContext.getString(R.string.teachers_group));
											MyApplication.mDbManager.insertChat(chatObj);
											
											chatObj = MyApplication.mDbManager.findChat(messageToId, messageToType);
										}
										
										if(chatObj != null) {
											// Actions are compared case-insensitively; any action
											// other than SEND or DELETE is ignored.
											String action = dataObj.getString("action");
											if(action.equalsIgnoreCase("SEND")) {
												JSONObject externObj = dataObj.has("external") ? API.stringToJSONObject(dataObj.getString("external")) : null;
												JSONObject messageObj = new JSONObject();
												// The local id is the current time in milliseconds.
												// The server id is kept as JPushMsgID, which the
												// DELETE branch uses to find the row.
												messageObj.put("messageId", System.currentTimeMillis());
												messageObj.put("JPushMsgID", dataObj.getString("id"));
												messageObj.put("fromId", dataObj.getInt("uid"));
												messageObj.put("userFrom", dataObj.getString("nickname"));
												messageObj.put("toId", chatObj.getInt("toId"));
												messageObj.put("userTo", chatObj.getString("toName"));
												messageObj.put("chatId", chatObj.getInt("id"));
												messageObj.put("image", dataObj.getString("avatar"));
												messageObj.put("content", dataObj.has("text") ? dataObj.getString("text") : "");
												// Media fields check for an image first, then a
												// voice, then neither. An image sets filePath to its
												// url, mediaType to 1 and external to its thumbnail.
												// A voice sets its url, mediaType 2 and its
												// duration. Plain text gives an empty path and
												// mediaType 0. For non-voice messages, duration
												// comes from the external JSON's duration field, or
												// 0.
												messageObj.put("filePath", dataObj.has("image") ? dataObj.getJSONObject("image").getString("url") : dataObj.has("voice") ? dataObj.getJSONObject("voice").getString("url") : "");
												messageObj.put("duration", dataObj.has("voice") ? dataObj.getJSONObject("voice").getInt("duration") : externObj != null ? externObj.optInt("duration") : 0);
												// Without a sent field, the row is stamped with the
												// device's current local time in the same format.
												messageObj.put("time", dataObj.has("sent") ? dataObj.getString("sent") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
												messageObj.put("messageType", 0);
												messageObj.put("mediaType", dataObj.has("image") ? 1 : dataObj.has("voice") ? 2 : 0);
												messageObj.put("isRead", 0);
												messageObj.put("status", MessageListActivity.MESSAGE_STATUS_DEFAULT);
												messageObj.put("external", dataObj.has("image") ? dataObj.getJSONObject("image").getString("thumbnail") : "");
												MyApplication.mDbManager.insertMessage(messageObj);
											} else if(action.equalsIgnoreCase("DELETE")) {
												// forId holds the server id of the message to
												// remove.
												String JPushMsgID = dataObj.getString("forId");
												MyApplication.mDbManager.deleteMessage(0, JPushMsgID);
											}
										}
									} catch (JSONException e) {
										
									}
				    			}
				    			
				    			// If exts is absent, the exception goes to the outer catch and no
				    			// refresh broadcast is sent. An index above 0 requests the next
				    			// page with the same filters. For example, index 40 triggers
				    			// another request with index=40, and the broadcasts only follow
				    			// the page that returns no index.
				    			int nextIndex = retObj.getJSONObject("exts").has("index") ? retObj.getJSONObject("exts").getInt("index") : 0;
				    			if(nextIndex > 0) {
				    				reloadMessageData(type, cid, nextIndex);
				    			} else {
				    				Intent notifyIntent = new Intent(mContext.getPackageName() + ".RECEIVER");
				    				notifyIntent.putExtra("notificationType", "refresh_message");
				    				mContext.sendBroadcast(notifyIntent);
				    				
				    				// A hint refresh is broadcast too, since stored messages
				    				// change the counts that getMessageHintNumber reads from the
				    				// database.
				    				Intent hintIntent = new Intent(mContext.getPackageName() + ".RECEIVER");
				    				hintIntent.putExtra("notificationType", "refresh_hint");
				    				mContext.sendBroadcast(hintIntent);
				    			}
				    		}
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	}
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
		    }
		});
	}
	
	/**
	 * Counts come from the local database, not from hintObj. With id above 0, it returns the
	 * new-message count of the one chat for that id and type. Otherwise it sums over every chat
	 * whose toId equals type, which matches the chats reloadMessageData creates, since they store
	 * the type as toId. Example: two parents chats with 3 and 5 new messages give 8 for id 0.
	 */
	public int 		getMessageHintNumber(int type, int id) {
		int rtn = 0;
		try {
			if(id > 0) {
				JSONObject chatObj = MyApplication.mDbManager.findChat(id, type);
				if(chatObj != null) {
					rtn = MyApplication.mDbManager.getNewMessageCount(chatObj.getInt("id"));
				}
			} else {
				JSONArray chatArray = MyApplication.mDbManager.getChatArray();
				if(chatArray != null) {
					for(int i = 0; i < chatArray.length(); i++) {
						JSONObject chatObj = chatArray.getJSONObject(i);
						if(chatObj != null) {
							if(chatObj.getInt("toId") == type) {
								rtn += MyApplication.mDbManager.getNewMessageCount(chatObj.getInt("id"));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	/**
	 * With cid above 0, the first entry with that cid supplies its num and the loop stops; with
	 * cid 0 or less, all nums are added. Example: entries {cid 5, num 2} and {cid 7, num 4} give 4
	 * for cid 7, 6 for cid 0 and 0 for cid 9. A JSON error mid-loop returns whatever was summed so
	 * far.
	 */
	public int	    getClassHintNumber(int type, int cid) {
		int rtn = 0;
		if(hintObj != null) {
			String key = String.format("%d", type);
			if(hintObj.has(key)) {
				try {
					JSONArray hintArray = hintObj.getJSONArray(key);
					if(hintArray != null && hintArray.length() > 0) {
						for(int i = 0; i < hintArray.length(); i++) {
							JSONObject hintClassObj = hintArray.getJSONObject(i);
							if(cid > 0) {
								if(hintClassObj.getInt("cid") == cid) {
									rtn = hintClassObj.getInt("num");
									break;
								} else {
									continue;
								}
							} else {
								rtn += hintClassObj.getInt("num");
							}
						}
					}
				} catch (JSONException e) {
					
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Same lookup as getClassHintNumber, but it matches entries on scid.
	 */
	public int		getSchoolHintNumber(int type, int scid) {
		int rtn = 0;
		if(hintObj != null) {
			String key = String.format("%d", type);
			if(hintObj.has(key)) {
				try {
					JSONArray hintArray = hintObj.getJSONArray(key);
					if(hintArray != null && hintArray.length() > 0) {
						for(int i = 0; i < hintArray.length(); i++) {
							JSONObject hintSchoolObj = hintArray.getJSONObject(i);
							if(scid > 0) {
								if(hintSchoolObj.getInt("scid") == scid) {
									rtn = hintSchoolObj.getInt("num");
									break;
								} else {
									continue;
								}
							} else {
								rtn += hintSchoolObj.getInt("num");
							}
						}
					}
				} catch (JSONException e) {
					
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Same lookup again, matching entries on stid; a non-positive stid sums every entry under the
	 * type.
	 */
	public int  	getStudentHintNumber(int type, int stid) {
		int rtn = 0;
		if(hintObj != null) {
			String key = String.format("%d", type);
			if(hintObj.has(key)) {
				try {
					JSONArray hintArray = hintObj.getJSONArray(key);
					if(hintArray != null && hintArray.length() > 0) {
						for(int i = 0; i < hintArray.length(); i++) {
							JSONObject hintStudentObj = hintArray.getJSONObject(i);
							if(stid > 0) {
								if(hintStudentObj.getInt("stid") == stid) {
									rtn = hintStudentObj.getInt("num");
									break;
								} else {
									continue;
								}
							} else {
								rtn += hintStudentObj.getInt("num");
							}
						}
					}
				} catch (JSONException e) {
					
				}
			}
		}
		return rtn;
	}
}
