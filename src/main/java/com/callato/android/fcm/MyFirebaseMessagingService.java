/*
 * Turns incoming Firebase data messages into local notifications that open PushDialogActivity.
 * onMessageReceived passes the data map to sendNotification, which derives a channel and
 * notification ID from the current time, builds the Intent through createIntent, and may also
 * start the activity at once if a saved setting allows it. Messages that carry only a notification
 * part are logged and produce nothing here.
 */
package com.callato.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.callato.android.PushDialogActivity;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.ta03496.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * プッシュ通知受信時
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // 通知情報を受信
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // データがあれば通知を作成する
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Only a non-empty data payload produces a notification; the notification part below
            // is only logged.
            sendNotification(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * プッシュ通知作成
     * @param data
     */
    private void sendNotification(Map<String, String> data) {
        // The title is used as the channel name and as the notification text; it is null when the
        // payload has no "title" key.
        String message = data.get("title");
        String push_id = data.get("push_id");
        String link = data.get("link");
        // contents_type goes through StringUtil.null2string before createIntent calls equals on
        // it.
        String contentsType = StringUtil.null2string(data.get("contents_type"));
        String push_key = data.get("push_key");

        /**
         * ChannelId, NotificationId を日付から作成
         */
        int channelId ;
        Date date = new Date();
        // Day, hour (1-24), minute and second, e.g. the 15th at 09:05:07 gives "15090507", which
        // is 15090507; the largest value, "31245959", fits in an int.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddkkmmss");
        String formatDate = simpleDateFormat.format(date);
        channelId = Integer.valueOf(formatDate);
        String notificationChannelId = String.valueOf(channelId);
        // The same value serves as channel ID, notification ID and PendingIntent request code, so
        // two messages in the same second share all three and the later notification replaces the
        // earlier one.
        int notificationId = channelId;

        /**
         *  Set NotificationChannel
         */
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, where each message gets its own channel named after its
        // title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, message, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // 通知をクリックした直後にインテントを呼ぶ
        Intent intent = new Intent(MyFirebaseMessagingService.this, PushDialogActivity.class);
        /// 値を渡す。空で渡す場合もある
        intent = createIntent(intent,message,contentsType,push_id,push_key,link);

        // 設定が有効ならダイアログを直接表示する
       if(SharedData.getMessage(this) ){
            // Starting an activity from this service relies on FLAG_ACTIVITY_NEW_TASK set in
            // createIntent.
            startActivity(intent);
        }

        // Each notification gets its own PendingIntent, so tapping it opens its own notice.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On API 26 and later the channel controls the sound, so this setting takes effect only on
        // older versions.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Large View の画像
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getString(R.string.app_name)) // Large View のタイトル。アプリの名前
                .setContentText(message) // Large View の説明文
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // 通知を表示する
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * プッシュ通知からIntentを呼ぶ
     * @param intent
     * @param message
     * @param contentsType
     * @param push_id
     * @param push_key
     * @param link
     * @return
     */
    private Intent createIntent(Intent intent, String message,String contentsType,String push_id,String push_key,String link ) {
        // 新しいタスクで起動する
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // push_id, push_key and contents_type are always added, possibly as null; title and link
        // are added only for SNS content.
        intent.putExtra("push_id",push_id);
        intent.putExtra("push_key",push_key);
        intent.putExtra("contents_type", contentsType);
        if(contentsType.equals("SNS")){
            // 通知内容
            intent.putExtra("title", message);
            intent.putExtra("link", link);
            intent.putExtra("contents_type", contentsType);
        }

        // The same Intent object is returned, changed in place.
        return intent;
    }

}
