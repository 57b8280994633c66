/*
 * Shows and refreshes an ongoing music-player notification for a ServiceMusicCard. The constructor
 * and updateNotification each build a new Notification with a custom RemoteViews showing the
 * service's track name. Both wire its buttons through setListeners and post it under the fixed id
 * 1, so each post replaces the previous one and shutdown removes it. The class extends
 * Notification but posts a separately built object, and it stores itself in the service's
 * notification field after posting.
 */
package com.elvavel.markvirtualassistant.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elvavel.markvirtualassistant.ActivityNotification;
import com.elvavel.markvirtualassistant.R;

@SuppressWarnings("deprecation")
public class NotificationMusicCard extends Notification{

	private static final String TAG = "Util.NotificationMusicCard";
	/**
	 * One constant id for every post, so notify replaces the entry instead of adding another, and
	 * cancel finds it.
	 */
	private final int notificationID = 1;

	private NotificationManager notificationManager;
	private Context context;
	ServiceMusicCard audioservice = null;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public NotificationMusicCard(Context ctx, ServiceMusicCard serv) {
		this.context = ctx;
		this.audioservice = serv;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();

		Notification notification = new Builder(context).getNotification();
		notification.when = when;
		notification.tickerText = "Mark - Music Player";
		notification.icon = 2130837578;

		RemoteViews contentView = new RemoteViews(context.getPackageName(), 2130903090);

		contentView.setTextViewText(R.id.tvTitle, this.audioservice.getName());

		setListeners(contentView);

		LogMark.d(LogMark.LOGTAG, TAG+"Created notification");

		notification.contentView = contentView;
		// FLAG_ONGOING_EVENT keeps the entry from being removed when the user clears all
		// notifications.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(notificationID, notification);

		LogMark.d(LogMark.LOGTAG, TAG+"notification issued");
		// The wrapper is handed to the service only after the first post has been issued.
		audioservice.notification = this;
	}

	/**
	 * Binds the player buttons, title and icon of the notification to their pending intents.
	 * @param contentView
	 */
	public void setListeners(RemoteViews contentView){
		// The cast keeps the low 32 bits of the clock, so the code may be negative; all four
		// player buttons share this one request code.
		int id = (int) System.currentTimeMillis();
		// Play button
		Intent i = new Intent(context, ServiceMusicCard.class);
		// The action, not the shared request code, makes the four intents differ under
		// filterEquals, so each button gets its own PendingIntent instead of reusing one. The DO
		// extra repeats the action string, but extras are ignored by that comparison.
		i.putExtra("DO","com.example.musicservicetester.ACTION_PLAY");
		i.setAction("com.example.musicservicetester.ACTION_PLAY");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ONE_SHOT lets each PendingIntent fire only once; updateNotification calls this
		// method again, which attaches newly created ones.
		PendingIntent pi = PendingIntent.getService(context,id,i,PendingIntent.FLAG_ONE_SHOT);
		contentView.setOnClickPendingIntent(R.id.rbPlayButton, pi);
		LogMark.d(LogMark.LOGTAG, TAG+"bt play defined to pending intent"+pi);
		// Next button
		Intent next = new Intent(context, ServiceMusicCard.class);
		next.putExtra("DO","com.example.musicservicetester.ACTION_NEXT");
		next.setAction("com.example.musicservicetester.ACTION_NEXT");
		next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pi = PendingIntent.getService(context,id,next,PendingIntent.FLAG_ONE_SHOT);
		contentView.setOnClickPendingIntent(R.id.rbNextButton, pi);
		LogMark.d(LogMark.LOGTAG, TAG+"bt next defined to pending intent"+pi);
		// Prev button
		Intent prev = new Intent(context, ServiceMusicCard.class);
		prev.putExtra("DO","com.example.musicservicetester.ACTION_PREV");
		prev.setAction("com.example.musicservicetester.ACTION_PREV");
		prev.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pi = PendingIntent.getService(context,id,prev,PendingIntent.FLAG_ONE_SHOT);
		contentView.setOnClickPendingIntent(R.id.rbPrevButton, pi);
		LogMark.d(LogMark.LOGTAG, TAG+"bt prev defined to pending intent"+pi);
		// Close button
		Intent close = new Intent(context, ServiceMusicCard.class);
		close.putExtra("DO","com.example.musicservicetester.ACTION_CLOSE");
		close.setAction("com.example.musicservicetester.ACTION_CLOSE");
		close.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pi = PendingIntent.getService(context,id,close,PendingIntent.FLAG_ONE_SHOT);
		contentView.setOnClickPendingIntent(R.id.bClose, pi);
		LogMark.d(LogMark.LOGTAG, TAG+"bt close defined to pending intent"+pi);
		
		// Logs whether play's intent matches prev, next and close under filterEquals; because the
		// actions differ, each result is false.
		LogMark.d(LogMark.LOGTAG, TAG+"testing "+i.filterEquals(prev)+" "+i.filterEquals(next)+" "+i.filterEquals(close));

		// title and icon open ActivityNotification
		Intent openact = new Intent(context, ActivityNotification.class);
		openact.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A second clock read gives the activity intent its own request code, and the same
		// PendingIntent serves both the title and the icon.
		PendingIntent oac = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openact, PendingIntent.FLAG_ONE_SHOT);
		contentView.setOnClickPendingIntent(R.id.tvTitle, oac);
		contentView.setOnClickPendingIntent(R.id.imgIcon, oac);
		LogMark.d(LogMark.LOGTAG, TAG+"text and icon defined to pending intent"+oac);
	}

	public void shutdown(){
		// Removes the posted entry; the object stays usable, and a later updateNotification posts
		// again under the same id.
		notificationManager.cancel(notificationID);		
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void updateNotification(){
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence tickerText = "Mark Music Player";
		long when = System.currentTimeMillis();

		Notification notification = new Builder(context).getNotification();
		notification.when = when;
		notification.tickerText = tickerText;
		notification.icon = 2130837579;

		RemoteViews contentView = new RemoteViews(context.getPackageName(), 2130903090);

		// Picks the play button's image from the service's current play state, the only layout
		// change from the constructor's version.
		if(this.audioservice.isPlaying()) {
			contentView.setImageViewResource(R.id.rbPlayButton,2130837514);
		} else {
			contentView.setImageViewResource(R.id.rbPlayButton,2130837513);
		}
		contentView.setTextViewText(R.id.tvTitle, this.audioservice.getName());

		setListeners(contentView);

		LogMark.d(LogMark.LOGTAG, TAG+"Created notification");

		notification.contentView = contentView;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(notificationID, notification);

		LogMark.d(LogMark.LOGTAG, TAG+"notification issued");
		audioservice.notification = this;
	}

}
