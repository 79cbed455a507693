/*
 * Binds a JSONArray of chat messages to list rows, where each row shows either an incoming or an
 * outgoing bubble holding text, an image or a voice clip, plus a time header and a status button.
 * getView inflates the row layout and attaches click and long-click listeners only when it gets no
 * recycled view. On every call it then stores the current message JSONObject as the tag of each
 * clickable view, so the listeners read the row's current message when the event fires. The
 * listeners call back into the hosting context, which is cast to MessageListActivity, and they
 * read and update stored messages through the application's database manager. Voice clips play
 * through one MediaPlayer owned by the adapter, which starts playback when asynchronous
 * preparation finishes.
 */
package com.belbelor.flowerkindergarten.classOfSchool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yey.R;
import com.belbelor.flowerkindergarten.ImagePagerActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.util.API;
import com.belbelor.util.MD5;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter registers itself as the listener of its own MediaPlayer, so every prepareAsync
 * issued by audioPlay ends in onPrepared here.
 */
public class MessageListAdapter extends BaseAdapter implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * May be null, which getCount treats as an empty list; each element is read as a JSONObject
     * with keys such as mediaType, messageType, content, filePath, external, duration, status,
     * isRead and time.
     */
    private JSONArray msglistArray = null;
    private LayoutInflater mInflater = null;
    private Context mContext = null;
    /**
     * Created once in the constructor and reused for every clip; audioPlay resets it before each
     * new source instead of creating another player.
     */
    public MediaPlayer mediaPlayer = null;

    // 消息气泡图片遮罩
    private Bitmap chatFromImageMaskLandscape;
    /**
     * Incoming masks are decoded once here and reused for every bound image; the landscape variant
     * is chosen when an image message's duration field is 1.
     */
    private Bitmap chatFromImageMaskPortrait;

    /**
     * Outgoing masks, used when messageType is not 0; they follow the same landscape and portrait
     * choice as the incoming pair.
     */
    private Bitmap chatToImageMaskLandscape;
    private Bitmap chatToImageMaskPortrait;

    /**
     * The player's listeners and stream type are set before any row can call audioPlay, and the
     * four masks are decoded up front so getView never decodes them per row.
     */
    public MessageListAdapter(Context context, JSONArray listItems) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        setItems(listItems);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        chatFromImageMaskLandscape = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.chatfrom_bg_mask_landscape);
        chatFromImageMaskPortrait = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chatfrom_bg_mask);

        chatToImageMaskLandscape = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.chatto_bg_mask_landscape);
        chatToImageMaskPortrait = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.chatto_bg_mask);
    }

    /**
     * Only swaps the reference; it does not call notifyDataSetChanged, so the list redraws only
     * when that is called separately.
     */
    public void setItems(JSONArray listItems) {
        msglistArray = listItems;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list can be shown before any messages are
        // loaded.
        return msglistArray != null ? msglistArray.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // JSONArray.get throws JSONException when the index holds no value; that case prints the
        // trace and returns null.
        Object obj = null;
        try {
            obj = msglistArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        try {
            final JSONObject msgObj = msglistArray.getJSONObject(position);

            MessagelistItemView checklistItemView;
            // Holder creation and listener wiring happen only for a fresh view; a recycled view
            // keeps its listeners, which is why every listener reads its message from the view's
            // tag and not from the msgObj of the call that created it.
            if (convertView == null) {
                checklistItemView = new MessagelistItemView();
                convertView = mInflater.inflate(R.layout.activity_message_list_adapter, null);
                checklistItemView.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                checklistItemView.messageItemFromView = (LinearLayout) convertView.findViewById(R.id.messageItemFrom);

                checklistItemView.messageFromContentLayout = (FrameLayout) convertView
                        .findViewById(R.id.messageFromContentLayout);
                checklistItemView.messageFromContentLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        final JSONObject msgObj;
                        try {
                            // The tag is set to the bound message on every getView call, so this
                            // is the message the row currently shows, even after recycling.
                            msgObj = (JSONObject) v.getTag();
                            // Only text messages (mediaType 0) open a menu; for images and voice
                            // the long press is still consumed, returning true, so no click
                            // follows it.
                            if (msgObj.getInt("mediaType") == 0) {
                                CharSequence[] items = new CharSequence[] { mContext.getResources().getString(
                                        R.string.copy) };
                                AlertDialog.Builder menuDialogBuilder = new AlertDialog.Builder(mContext);
                                menuDialogBuilder.setTitle(R.string.image_dialog_title);
                                menuDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The menu has a single item, Copy, so index 0 is the only
                                        // choice handled.
                                        if (which == 0) {
                                            try {
                                                String content = msgObj.getString("content");
                                                ClipboardManager cmb = (ClipboardManager) mContext
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // The content is trimmed before it goes to the
                                                // clipboard, and a short toast confirms the copy.
                                                cmb.setText(content.trim());
                                                Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                            }
                                        }
                                    }
                                });
                                Dialog alertDialog = menuDialogBuilder.create();
                                alertDialog.setCanceledOnTouchOutside(true);
                                alertDialog.setCancelable(true);
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                        }
                        return true;
                    }
                });
                checklistItemView.messageFromContentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MessageListActivity) mContext).hideKeyboardAndShareMenu();

                        try {
                            final JSONObject msgObj = (JSONObject) v.getTag();
                            // For an unread message, the stored row is updated with the message's
                            // current filePath, JPushMsgID, status, messageId and external values
                            // and a 1. The in-memory copy gets isRead 1, and the list is redrawn
                            // so the unread marker on voice messages disappears.
                            if (msgObj.getInt("isRead") == 0) {
                                MyApplication.mDbManager.updateMessageStatus(msgObj.getString("filePath"),
                                        msgObj.getString("JPushMsgID"), msgObj.getInt("status"),
                                        1, msgObj.getLong("messageId"),
                                        msgObj.getString("external"));
                                msgObj.put("isRead", 1);
                                notifyDataSetChanged();
                            }

                            if (msgObj.getInt("mediaType") == 0) {
                                String content = msgObj.getString("content");
                                if (content.startsWith("http://") || content.startsWith("https://")) {
                                    Intent intent = new Intent(mContext, WebViewActivity.class);
                                    intent.putExtra("title", "");
                                    intent.putExtra("webUrl", content);
                                    intent.putExtra("isStudy", true);
                                    mContext.startActivity(intent);
                                }
                            } else if (msgObj.getInt("mediaType") == 1) {
                                // 打开图片浏览
                                Intent imageIntent = new Intent(mContext, ImagePagerActivity.class);
                                Bundle imagebundle = new Bundle();

                                // The image pager receives every image message fetched for this
                                // chat, serialized as a JSON string, together with the tapped
                                // message's filePath.
                                JSONArray urlArray = MyApplication.mDbManager.getMessageArray(msgObj.getInt("chatId"),
                                        -1, 1, 0, 100000000);
                                imagebundle.putString("filePath", msgObj.getString("filePath"));
                                imagebundle.putString("images", urlArray.toString());
                                imageIntent.putExtras(imagebundle);
                                mContext.startActivity(imageIntent);
                            } else if (msgObj.getInt("mediaType") == 2) {
                                // 播放音频
                                String filePath = msgObj.getString("filePath");
                                // A relative path is turned into a URL by prefixing the fixed
                                // server base, so "/sound/a.amr" becomes the base followed by
                                // "/sound/a.amr"; absolute URLs are left as they are.
                                if (!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
                                    filePath = String.format("%s%s", "https://app-server.example", filePath);
                                }
                                // The cache file name is the MD5 of the full URL plus everything
                                // from the URL's last dot, kept in a Sound folder named after the
                                // app under external storage. For example, a URL ending in "a.amr"
                                // maps to "<md5>.amr".
                                String localFilePath = Environment.getExternalStorageDirectory().getPath() + "/"
                                        + mContext.getResources().getString(R.string.app_name)
                                        + "/Sound/" + MD5.getMD5(filePath)
                                        + filePath.substring(filePath.lastIndexOf("."));
                                // A cached local copy is played when it exists; otherwise the URL
                                // is streamed directly.
                                if (new File(localFilePath).exists()) {
                                    audioPlay(localFilePath);
                                } else {
                                    audioPlay(filePath);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                });

                checklistItemView.msgItemFromIconView = (SmartImageView) convertView
                        .findViewById(R.id.msgItemFromIcon);
                checklistItemView.msgItemFromIconView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-pressing a sender's avatar inserts " @nickname" with the sender's
                        // id into the input. It is skipped for parents.
                        if (MyApplication.ROLE != MyApplication.ROLE_PARENT) {
                            JSONObject msgObj = (JSONObject) v.getTag();
                            try {
                                int uid = msgObj.getInt("fromId");
                                String nickname = String.format(" @%s", msgObj.getString("userFrom"));
                                ((MessageListActivity) mContext).messageAt(nickname, uid);
                            } catch (JSONException e) {
                            }
                        }
                        return true;
                    }
                });

                // The remaining incoming views are only looked up here; they get no listeners,
                // because taps are handled on messageFromContentLayout.
                checklistItemView.msgFromUsername = (TextView) convertView.findViewById(R.id.msgFromUsername);

                checklistItemView.messageFromContentView = (FrameLayout) convertView
                        .findViewById(R.id.messageFromContent);
                checklistItemView.msgFromContentTextView = (TextView) convertView.findViewById(R.id.msgFromContent);

                checklistItemView.messageFromImageView = (FrameLayout) convertView
                        .findViewById(R.id.messageFromImage);
                checklistItemView.msgItemFromImageView = (SmartImageView) convertView
                        .findViewById(R.id.msgItemFromImage);
                checklistItemView.msgItemFromLandscapeImageView = (SmartImageView) convertView
                        .findViewById(R.id.msgItemFromImageLandscape);

                checklistItemView.messageFromAudioView = (FrameLayout) convertView
                        .findViewById(R.id.messageFromAudio);
                checklistItemView.msgFromAudioTextView = (TextView) convertView
                        .findViewById(R.id.msgFromAudioDuration);
                checklistItemView.msgItemFromStatus = (Button) convertView.findViewById(R.id.messageFromStatus);

                checklistItemView.messageItemToView = (LinearLayout) convertView.findViewById(R.id.messageItemTo);
                checklistItemView.msgItemToIconView = (SmartImageView) convertView.findViewById(R.id.msgItemToIcon);

                checklistItemView.messageToContentLayout = (FrameLayout) convertView
                        .findViewById(R.id.messageToContentLayout);
                checklistItemView.messageToContentLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Outgoing long-press menu: index 0 is always the revoke item, and index
                        // 1, Copy, exists only for text messages.
                        final JSONObject msgObj = (JSONObject) v.getTag();
                        try {
                            CharSequence[] items;
                            if (msgObj.getInt("mediaType") == 0) {
                                items = new CharSequence[] {
                                        mContext.getResources().getString(R.string.revoke_message),
                                        mContext.getResources().getString(R.string.copy) };
                            } else {
                                items = new CharSequence[] { mContext.getResources().getString(R.string.revoke_message) };
                            }
                            AlertDialog.Builder menuDialogBuilder = new AlertDialog.Builder(mContext);
                            menuDialogBuilder.setTitle(R.string.image_dialog_title);
                            menuDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        try {
                                            // A message whose status is not
                                            // MESSAGE_STATUS_SEND_COMPLETE is passed to
                                            // deleteMessage; only a completed send is passed to
                                            // revokeMessage.
                                            if (msgObj.getInt("status") != MessageListActivity.MESSAGE_STATUS_SEND_COMPLETE) {
                                                ((MessageListActivity) mContext).deleteMessage(msgObj);
                                            } else {
                                                ((MessageListActivity) mContext).revokeMessage(msgObj);
                                            }
                                        } catch (JSONException e) {
                                        }
                                    } else if (which == 1) {
                                        // This branch is reachable only for text, since only text
                                        // menus have a second item.
                                        try {
                                            String content = msgObj.getString("content");
                                            ClipboardManager cmb = (ClipboardManager) mContext
                                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                                            cmb.setText(content.trim());
                                            Toast.makeText(mContext, "已复制到剪切板", Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            });
                            Dialog alertDialog = menuDialogBuilder.create();
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.setCancelable(true);
                            alertDialog.show();
                        } catch (JSONException e) {
                        }
                        return true;
                    }
                });
                checklistItemView.messageToContentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 隐藏软键盘
                        ((MessageListActivity) mContext).hideKeyboardAndShareMenu();

                        // Same dispatch as the incoming bubble, except that outgoing messages are
                        // never marked read here.
                        try {
                            final JSONObject msgObj = (JSONObject) v.getTag();
                            if (msgObj.getInt("mediaType") == 0) {
                                String content = msgObj.getString("content");
                                if (content.startsWith("http://") || content.startsWith("https://")) {
                                    Intent intent = new Intent(mContext, WebViewActivity.class);
                                    intent.putExtra("title", "");
                                    intent.putExtra("webUrl", content);
                                    intent.putExtra("isStudy", true);
                                    mContext.startActivity(intent);
                                }
                            } else if (msgObj.getInt("mediaType") == 1) {
                                // 打开图片浏览
                                Intent imageIntent = new Intent(mContext, ImagePagerActivity.class);
                                Bundle imagebundle = new Bundle();

                                JSONArray urlArray = MyApplication.mDbManager.getMessageArray(msgObj.getInt("chatId"),
                                        -1, 1, 0, 100000000);
                                imagebundle.putString("filePath", msgObj.getString("filePath"));
                                imagebundle.putString("images", urlArray.toString());
                                imageIntent.putExtras(imagebundle);
                                mContext.startActivity(imageIntent);
                            } else if (msgObj.getInt("mediaType") == 2) {
                                // 播放音频，aac 文件在本地以 mp3 扩展名查找
                                String filePath = msgObj.getString("filePath");
                                if (!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
                                    filePath = String.format("%s%s", "https://app-server.example", filePath);
                                }
                                // Example: a URL ending in "clip.aac" is looked up as "<md5>.mp3",
                                // while "clip.amr" keeps ".amr".
                                String localFilePath = Environment.getExternalStorageDirectory().getPath()
                                        + "/"
                                        + mContext.getResources().getString(R.string.app_name)
                                        + "/Sound/"
                                        + MD5.getMD5(filePath)
                                        + (filePath.substring(
                                                filePath.lastIndexOf(".")).equalsIgnoreCase(".aac") ? ".mp3"
                                                : filePath.substring(filePath.lastIndexOf(".")));
                                if (new File(localFilePath).exists()) {
                                    audioPlay(localFilePath);
                                } else {
                                    audioPlay(filePath);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                });

                checklistItemView.messageToContentView = (FrameLayout) convertView.findViewById(R.id.messageToContent);
                checklistItemView.msgToContentTextView = (TextView) convertView.findViewById(R.id.msgToContent);

                checklistItemView.messageToImageView = (FrameLayout) convertView.findViewById(R.id.messageToImage);
                checklistItemView.msgItemToImageView = (SmartImageView) convertView.findViewById(R.id.msgItemToImage);
                checklistItemView.msgItemToLandscapeImageView = (SmartImageView) convertView
                        .findViewById(R.id.msgItemToImageLandscape);

                checklistItemView.messageToAudioView = (FrameLayout) convertView.findViewById(R.id.messageToAudio);
                checklistItemView.msgToAudioTextView = (TextView) convertView.findViewById(R.id.msgToAudioDuration);

                checklistItemView.msgItemToStatus = (Button) convertView.findViewById(R.id.messageToStatus);
                // The status button is bound as visible and enabled only in the DEFAULT status
                // (see below), so a click here always starts from a message whose send did not
                // finish.
                checklistItemView.msgItemToStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final JSONObject msgObj = (JSONObject) v.getTag();

                        /*** 重新发送 ***/
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setTitle(R.string.message_resned)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            // filePath is treated as a local file here, not a URL,
                                            // to decide whether the media can be uploaded again.
                                            File mediaFile = new File(msgObj.getString("filePath"));
                                            // An image or voice message whose local file still
                                            // exists is marked UPLOADING, and the File object is
                                            // attached under imageFile or voiceFile. The list is
                                            // redrawn before the upload call so the bubble shows
                                            // the new status at once.
                                            if (msgObj.getInt("mediaType") == 1
                                                    && mediaFile.exists()) {
                                                msgObj.put("status", MessageListActivity.MESSAGE_STATUS_UPLOADING);
                                                msgObj.put("imageFile", mediaFile);
                                                notifyDataSetChanged();
                                                ((MessageListActivity) mContext).postImageFile(msgObj);
                                            } else if (msgObj.getInt("mediaType") == 2
                                                    && mediaFile.exists()) {
                                                msgObj.put("status", MessageListActivity.MESSAGE_STATUS_UPLOADING);
                                                msgObj.put("voiceFile", mediaFile);
                                                notifyDataSetChanged();
                                                ((MessageListActivity) mContext).postVoiceFile(msgObj);
                                            } else {
                                                // Text messages, and media whose local file is gone,
                                                // fall through to this path. The stored status
                                                // becomes SENDING with a 0 in the position where the
                                                // read handler passes 1, memory is updated to match,
                                                // the row is redrawn, and the message is resent.
                                                MyApplication.mDbManager.updateMessageStatus(msgObj
                                                        .getString("filePath"), msgObj.getString("JPushMsgID"),
                                                        MessageListActivity.MESSAGE_STATUS_SENDING,
                                                        0, msgObj.getLong("messageId"),
                                                        msgObj.getString("external"));
                                                msgObj.put("status", MessageListActivity.MESSAGE_STATUS_SENDING);
                                                notifyDataSetChanged();
                                                ((MessageListActivity) mContext).sendChatMessage(msgObj);
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }
                });

                // The holder travels with the view so a recycled row skips inflation and all the
                // findViewById calls above.
                convertView.setTag(checklistItemView);
            } else {
                checklistItemView = (MessagelistItemView) convertView.getTag();
            }

            // The tags are reassigned on every bind, recycled or fresh, which keeps each listener
            // pointed at the message now shown in its row.
            checklistItemView.messageItemFromView.setTag(msgObj);
            checklistItemView.messageItemToView.setTag(msgObj);
            checklistItemView.msgItemToStatus.setTag(msgObj);
            checklistItemView.messageToContentLayout.setTag(msgObj);
            checklistItemView.messageFromContentLayout.setTag(msgObj);
            checklistItemView.msgItemFromIconView.setTag(msgObj);

            try {
                // The avatar URL comes from the "image" key and gets the same server-base prefix
                // when it is relative. A missing key throws, and the catch below skips the rest of
                // this row's binding.
                String imageFilePath = msgObj.getString("image");
                if (!imageFilePath.startsWith("http://") && !imageFilePath.startsWith("https://")) {
                    imageFilePath = String.format("%s%s", "https://app-server.example", imageFilePath);
                }
                // messageType 0 selects the incoming layout; any other value shows the outgoing
                // layout, and the hidden group keeps whatever it held from earlier binds.
                if (msgObj.getInt("messageType") == 0) {
                    checklistItemView.messageItemFromView.setVisibility(View.VISIBLE);
                    checklistItemView.messageItemToView.setVisibility(View.GONE);

                    checklistItemView.msgItemFromIconView.setImageUrl(imageFilePath,
                            R.drawable.avatar_default, R.drawable.avatar_default,
                            MyApplication.mLoginManager.getAvatarMaskImage());
                    checklistItemView.msgFromUsername.setText(msgObj.getString("userFrom"));

                    if (msgObj.getInt("mediaType") == 0) {
                        checklistItemView.messageFromImageView.setVisibility(View.GONE);
                        checklistItemView.messageFromAudioView.setVisibility(View.GONE);
                        checklistItemView.messageFromContentView.setVisibility(View.VISIBLE);
                        checklistItemView.msgFromContentTextView.setText(MyApplication.mEmojiExpressManager
                                .formatEmojiText(msgObj.getString("content")));
                    } else if (msgObj.getInt("mediaType") == 1) {
                        checklistItemView.messageFromImageView.setVisibility(View.VISIBLE);
                        checklistItemView.messageFromAudioView.setVisibility(View.GONE);
                        checklistItemView.messageFromContentView.setVisibility(View.GONE);

                        // 图片消息的 duration 为 1 表示横图
                        checklistItemView.msgItemFromImageView.setVisibility(msgObj
                                .getInt("duration") == 1 ? View.GONE
                                : View.VISIBLE);
                        checklistItemView.msgItemFromLandscapeImageView
                                .setVisibility(msgObj.getInt("duration") == 1 ? View.VISIBLE
                                        : View.GONE);

                        String filePath;
                        // An image's source is "external" when it is non-empty, otherwise
                        // "filePath"; the chosen value is tried as a local file first.
                        if (msgObj.getString("external") != null && msgObj.getString("external").length() > 0) {
                            filePath = msgObj.getString("external");
                        } else {
                            filePath = msgObj.getString("filePath");
                        }

                        // A local file is decoded with API.getBitmapFromPath and masked right
                        // here; the missing-file branch instead hands a URL to SmartImageView with
                        // a failed drawable, a loading drawable and the mask.
                        if (new File(filePath).exists()) {
                            if (msgObj.getInt("duration") == 1) {
                                Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4),
                                        chatFromImageMaskLandscape);
                                checklistItemView.msgItemFromLandscapeImageView.setImageBitmap(bm);
                            } else {
                                Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatFromImageMaskPortrait);
                                checklistItemView.msgItemFromImageView.setImageBitmap(bm);
                            }
                        } else {
                            if (!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
                                filePath = String.format("%s%s", "https://app-server.example", filePath);
                            }
                            if (msgObj.getInt("duration") == 1) {
                                checklistItemView.msgItemFromLandscapeImageView.setImageUrl(filePath,
                                        R.drawable.msg_image_failed_landscape,
                                        R.drawable.chatfrom_bg_loading_landscape, chatFromImageMaskLandscape);
                            } else {
                                checklistItemView.msgItemFromImageView.setImageUrl(filePath,
                                        R.drawable.msg_image_failed_priority, R.drawable.chatfrom_bg_loading,
                                        chatFromImageMaskPortrait);
                            }
                        }
                    } else if (msgObj.getInt("mediaType") == 2) {
                        checklistItemView.messageFromImageView.setVisibility(View.GONE);
                        checklistItemView.messageFromAudioView.setVisibility(View.VISIBLE);
                        checklistItemView.messageFromContentView.setVisibility(View.GONE);
                        // Voice duration is shown with a trailing double quote, so a duration of
                        // 12 reads 12".
                        checklistItemView.msgFromAudioTextView.setText(msgObj.getString("duration") + "\"");
                    } else {
                        // Any mediaType other than 0, 1 or 2 hides all three content views,
                        // leaving an empty bubble with only the avatar and name.
                        checklistItemView.messageFromImageView.setVisibility(View.GONE);
                        checklistItemView.messageFromAudioView.setVisibility(View.GONE);
                        checklistItemView.messageFromContentView.setVisibility(View.GONE);
                    }

                    // The incoming status button serves only as an unread marker for voice
                    // messages; the click handler clears it by setting isRead to 1.
                    if (msgObj.getInt("mediaType") == 2
                            && msgObj.getInt("isRead") == 0) {
                        checklistItemView.msgItemFromStatus.setVisibility(View.VISIBLE);
                    } else {
                        checklistItemView.msgItemFromStatus.setVisibility(View.GONE);
                    }
                } else {
                    checklistItemView.messageItemFromView.setVisibility(View.GONE);
                    checklistItemView.messageItemToView.setVisibility(View.VISIBLE);

                    checklistItemView.msgItemToIconView.setImageUrl(imageFilePath,
                            R.drawable.avatar_default, R.drawable.avatar_default,
                            MyApplication.mLoginManager.getAvatarMaskImage());
                    // This replaces the message tag assigned above with the position as a decimal
                    // string, for example "7"; this icon has no listener in this adapter.
                    checklistItemView.msgItemToIconView.setTag(String.format("%d", position));

                    if (msgObj.getInt("mediaType") == 0) {
                        checklistItemView.messageToImageView.setVisibility(View.GONE);
                        checklistItemView.messageToAudioView.setVisibility(View.GONE);
                        checklistItemView.messageToContentView.setVisibility(View.VISIBLE);
                        checklistItemView.msgToContentTextView.setText(MyApplication.mEmojiExpressManager
                                .formatEmojiText(msgObj.getString("content")));
                    } else if (msgObj.getInt("mediaType") == 1) {
                        checklistItemView.messageToImageView.setVisibility(View.VISIBLE);
                        checklistItemView.messageToAudioView.setVisibility(View.GONE);
                        checklistItemView.messageToContentView.setVisibility(View.GONE);

                        checklistItemView.msgItemToImageView.setVisibility(msgObj
                                .getInt("duration") == 1 ? View.GONE
                                : View.VISIBLE);
                        checklistItemView.msgItemToLandscapeImageView
                                .setVisibility(msgObj.getInt("duration") == 1 ? View.VISIBLE
                                        : View.GONE);

                        String filePath;
                        if (msgObj.getString("external") != null && msgObj.getString("external").length() > 0) {
                            filePath = msgObj.getString("external");
                        } else {
                            filePath = msgObj.getString("filePath");
                        }

                        // The same image selection as the incoming branch, but with the outgoing
                        // masks and loading drawables.
                        if (new File(filePath).exists()) {
                            if (msgObj.getInt("duration") == 1) {
                                // 在UI线程加载图片，性能较差
                                Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatToImageMaskLandscape);
                                checklistItemView.msgItemToLandscapeImageView.setImageBitmap(bm);
                            } else {
                                Bitmap bm = API.maskImage(API.getBitmapFromPath(filePath, 4), chatToImageMaskPortrait);
                                checklistItemView.msgItemToImageView.setImageBitmap(bm);
                            }
                        } else {
                            if (!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
                                filePath = String.format("%s%s", "https://app-server.example", filePath);
                            }
                            if (msgObj.getInt("duration") == 1) {
                                checklistItemView.msgItemToLandscapeImageView.setImageUrl(filePath,
                                        R.drawable.msg_image_failed_landscape,
                                        R.drawable.chatto_bg_loading_landscape, chatToImageMaskLandscape);
                            } else {
                                checklistItemView.msgItemToImageView.setImageUrl(filePath,
                                        R.drawable.msg_image_failed_priority, R.drawable.chatto_bg_loading,
                                        chatToImageMaskPortrait);
                            }
                        }
                    } else if (msgObj.getInt("mediaType") == 2) {
                        checklistItemView.messageToImageView.setVisibility(View.GONE);
                        checklistItemView.messageToAudioView.setVisibility(View.VISIBLE);
                        checklistItemView.messageToContentView.setVisibility(View.GONE);
                        checklistItemView.msgToAudioTextView.setText(msgObj.getString("duration") + "\"");
                    } else {
                        checklistItemView.messageToImageView.setVisibility(View.GONE);
                        checklistItemView.messageToAudioView.setVisibility(View.GONE);
                        checklistItemView.messageToContentView.setVisibility(View.GONE);
                    }

                    // DEFAULT shows an enabled resend button, and SENDING shows a disabled sending
                    // indicator that cannot be tapped. Every other status, UPLOADING included
                    // unless it shares one of those values, hides the button.
                    if (msgObj.getInt("status") == MessageListActivity.MESSAGE_STATUS_DEFAULT) {
                        checklistItemView.msgItemToStatus.setVisibility(View.VISIBLE);
                        checklistItemView.msgItemToStatus.setEnabled(true);
                        checklistItemView.msgItemToStatus.setBackgroundResource(R.drawable.message_status_resend);
                    } else if (msgObj.getInt("status") == MessageListActivity.MESSAGE_STATUS_SENDING) {
                        checklistItemView.msgItemToStatus.setVisibility(View.VISIBLE);
                        checklistItemView.msgItemToStatus.setEnabled(false);
                        checklistItemView.msgItemToStatus.setBackgroundResource(R.drawable.message_status_sending);
                    } else {
                        checklistItemView.msgItemToStatus.setVisibility(View.GONE);
                    }
                }

                // The time string must be in "yyyy-MM-dd HH:mm:ss"; a parse failure is caught by
                // the inner catch, leaving the recycled row's old time text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date msgDate = sdf.parse(msgObj.getString("time"));
                // Midnight of the current day is built by formatting now, keeping the first 10
                // characters (the yyyy-MM-dd part) and appending 00:00:00.
                Date todayDate = sdf.parse(String.format("%s 00:00:00", sdf.format(new Date()).substring(0, 10)));
                String msgDateStr;
                // A message after today's midnight is labelled 今天 with its HH:mm. For example,
                // 18:00 on the previous day lies 6 hours before midnight and gets 昨天 18:00, and 30
                // hours before gets 前天. Anything older, or stamped exactly at midnight (neither
                // before nor after), falls to the "MM-dd HH:mm" form.
                if (msgDate.after(todayDate) && msgDate.getTime() - todayDate.getTime() <= 24 * 60 * 60 * 1000) {
                    msgDateStr = String.format("今天 %s", msgObj.getString("time").substring(11, 16));
                } else if (msgDate.before(todayDate) && todayDate.getTime() - msgDate.getTime() <= 24 * 60 * 60 * 1000) {
                    msgDateStr = String.format("昨天 %s", msgObj.getString("time").substring(11, 16));
                } else if (msgDate.before(todayDate) && todayDate.getTime() - msgDate.getTime() <= 24 * 60 * 60
                        * 1000 * 2) {
                    msgDateStr = String.format("前天 %s", msgObj.getString("time").substring(11, 16));
                } else {
                    // Characters 5 to 16 of the timestamp are the month, day, hour and minute, for
                    // example "MM-dd HH:mm".
                    msgDateStr = msgObj.getString("time").substring(5, 16);
                }
                checklistItemView.timeTextView.setText(msgDateStr);

                // 与上一条消息间隔不足5分钟时不显示时间
                boolean showTimeTextView = true;
                // The first row always shows its time. For later rows the gap to the message just
                // before it in the array is checked: 10:00:00 followed by 10:04:59 gives 299000
                // ms, under 300000, so the header is hidden. A negative gap also hides it.
                if (position > 0) {
                    JSONObject previousMsgObj = msglistArray.getJSONObject(position - 1);
                    try {
                        Date previousMsgDate = sdf.parse(previousMsgObj.getString("time"));
                        if ((msgDate.getTime() - previousMsgDate.getTime()) < 5 * 60 * 1000) {
                            showTimeTextView = false;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                checklistItemView.timeTextView.setVisibility(showTimeTextView ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
            }
            return convertView;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the element at this position cannot be read as a JSONObject.
        return null;
    }

    /**
     * Stops any clip that is playing, resets the player to idle so a new source can be set, then
     * prepares without blocking; playback begins in onPrepared. A bad path or source error is
     * printed, and nothing plays.
     */
    public void audioPlay(String filePath) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepareAsync();// prepare之后自动播放
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Called after each successful prepareAsync, so every audioPlay call that gets this far
        // starts playing straight away.
        player.start();
    }

    /**
     * Nothing happens on completion; the player stays in its completed state until the next
     * audioPlay resets it.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * One holder per inflated row. It keeps references to both the incoming and the outgoing view
     * groups, because a recycled row can switch direction and getView toggles which group is
     * visible.
     */
    public final class MessagelistItemView {
        public TextView timeTextView;

        public LinearLayout messageItemFromView;

        public SmartImageView msgItemFromIconView;
        public TextView msgFromUsername;

        public FrameLayout messageFromContentLayout;
        public FrameLayout messageFromContentView;
        public TextView msgFromContentTextView;

        public FrameLayout messageFromImageView;
        public SmartImageView msgItemFromImageView;
        public SmartImageView msgItemFromLandscapeImageView;

        public FrameLayout messageFromAudioView;
        public TextView msgFromAudioTextView;
        public Button msgItemFromStatus;

        public LinearLayout messageItemToView;
        public SmartImageView msgItemToIconView;

        public FrameLayout messageToContentLayout;
        public FrameLayout messageToContentView;
        public TextView msgToContentTextView;

        public FrameLayout messageToImageView;
        public SmartImageView msgItemToImageView;
        public SmartImageView msgItemToLandscapeImageView;

        public FrameLayout messageToAudioView;
        public TextView msgToAudioTextView;
        public Button msgItemToStatus;
    }
}
