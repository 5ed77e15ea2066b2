/*
 * A controller strip whose layout, button id and drawables are all looked up by name at runtime
 * through getIdentifier, so they must exist in the app package. The strip pins itself to the top
 * of a given root FrameLayout and wires a full-screen toggle. Each click reads the current
 * orientation and behaves by case. In landscape it reports full=false to the listener and shows
 * the "full" icon; in portrait it reports full=true and shows the "not full" icon. With no
 * listener set, clicks do nothing.
 */
package com.neusoft.learning.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class VideoControllerView extends FrameLayout {

	public static interface OnFullListener {
		public void onFullChanged(boolean full);
	}

	private Context context;
	private View controllerView;
	private ImageButton fullScreenButton;
	private OnFullListener fullListener;

	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			// Orientations other than landscape or portrait are ignored.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (fullListener != null) {
					fullListener.onFullChanged(false);
					fullScreenButton.setImageResource(VideoControllerView.this.getResources().getIdentifier(
							"mediacontroller_full", "drawable", context.getPackageName()));
				}
			} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (fullListener != null) {
					fullListener.onFullChanged(true);
					fullScreenButton.setImageResource(VideoControllerView.this.getResources().getIdentifier(
							"mediacontroller_not_full", "drawable", context.getPackageName()));
				}
			}
		}
	};

	public VideoControllerView(Context context, boolean realTime, View root) {
		super(context);
		this.context = context;
		controllerView = createView();
		fullScreenButton = (ImageButton) controllerView
				.findViewById(VideoControllerView.this.getResources().getIdentifier("play_full", "id", context.getPackageName()));
		// The null check covers layouts that have no play_full button.
		if (fullScreenButton != null) {
			fullScreenButton.setOnClickListener(clickListener);
		}
		// The strip spans the width, wraps its height and sits at the top; the cast that follows
		// requires root to be a FrameLayout.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		controllerView.setLayoutParams(params);
		((FrameLayout) root).addView(controllerView);
	}

	protected View createView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this passed as parent, the inflated layout is attached here and this view itself is
		// returned, so controllerView is this frame and the frame is what goes into root.
		return inflater.inflate(getResources().getIdentifier("webviewcontroller", "layout", context.getPackageName()), this);
	}

	public void setOnFullListener(OnFullListener fullListener) {
		this.fullListener = fullListener;
	}
}
