/*
 * Keeps one bar in a static field, rebuilt whenever a different activity asks, so it always holds
 * the last activity requested. init adds the bar's layout to the content view once, and show fills
 * it in and reveals it. Both post to the UI thread, and show expects the bar that init inflates to
 * be there already.
 */
package com.fendenex.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenex.R;

/**
 * A bar over the bottom of the activity's content with a message and one button. The button hides
 * the bar, then runs the listener.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private static MessageBar instance;
	private final Activity activity;

	private MessageBar(Activity activity) {
		this.activity = activity;
	}

	public static MessageBar getInstance(Activity activity) {
		// Compared by identity, so a new activity replaces the held one and the previous activity
		// is no longer referenced here.
		if (instance == null || instance.activity != activity)
			instance = new MessageBar(activity);
		return instance;
	}

	public void init(final Activity activity, boolean isRetry) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Inflates only when no bar exists yet, so repeated init calls don't stack bars.
				if (activity.findViewById(R.id.messageBar) == null)
					activity.getLayoutInflater().inflate(R.layout.messagebar, (ViewGroup) activity.findViewById(android.R.id.content));
			}
		});
	}

	/**
	 * May be called from any thread. An iconRes of -1 shows no icon.
	 */
	public void show(final String text, final String buttonText, final int iconRes, final OnMessageClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View bar = activity.findViewById(R.id.messageBar);
				((TextView) bar.findViewById(R.id.mbMessage)).setText(text);
				TextView button = (TextView) bar.findViewById(R.id.mbButton);
				button.setText(buttonText);
				// The icon goes on the button's left; null clears any icon left over from an
				// earlier call.
				button.setCompoundDrawablesWithIntrinsicBounds(iconRes == -1 ? null : activity.getDrawable(iconRes), null, null, null);
				// Each show replaces the click listener, so only the latest message's listener
				// runs.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bar.setVisibility(View.GONE);
						if (listener != null)
							listener.onMessageClick();
					}
				});
				bar.setVisibility(View.VISIBLE);
			}
		});
	}
}
