/*
 * A dialog that inflates its own layout of title, hidden info text, cancel and confirm buttons and
 * a progress text. Callers fill in text and listeners and then call display(). display() shows the
 * dialog and only then puts the inflated view into the window. Cancel dismisses the dialog until
 * setCancelListener replaces that behaviour. setLoading freezes both buttons and shows the
 * progress text while work runs.
 */
package com.neusoft.learning.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.learning.R;

public class ProgressInfoDialog extends Dialog {
	/**
	 * Self-reference that lets the anonymous cancel listener dismiss this dialog.
	 */
	private ProgressInfoDialog dialog;
	private View contentView;
	private TextView cancelView;
	private TextView confirmView;
	private TextView progressView;
	private TextView titleView;
	private TextView infoView;
	private LinearLayout containerLayout;
	private Context context;

	public ProgressInfoDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.dialog = this;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated with no parent and is attached only in display().
		contentView = inflater.inflate(R.layout.dialog_view, null);
		titleView = (TextView) contentView.findViewById(R.id.text);
		infoView = (TextView) contentView.findViewById(R.id.info);
		// The info line stays hidden until setInfoText supplies a string resource.
		infoView.setVisibility(View.GONE);
		cancelView = (TextView) contentView.findViewById(R.id.text_cancle);
		confirmView = (TextView) contentView.findViewById(R.id.text_ok);
		containerLayout = (LinearLayout) contentView.findViewById(R.id.layout);
		progressView = (TextView) contentView.findViewById(R.id.progress);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Nothing in this class enables the buttons again or hides the progress text.
	 */
	public void setLoading() {
		cancelView.setEnabled(false);
		confirmView.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		confirmView.setTextColor(context.getResources().getColor(R.color.grey_line));
	}
	
	public void setInfoText(int resource) {
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(resource);
	}
	
	/**
	 * This replaces the default dismiss listener, so the new listener must dismiss the dialog
	 * itself if that is wanted.
	 */
	public void setCancelListener(View.OnClickListener listener) {
		cancelView.setOnClickListener(listener);
	}
	
	/**
	 * Callers write progress text into this view directly.
	 */
	public TextView getProgressView() {
		return progressView;
	}

	public void setOkListener(View.OnClickListener listener) {
		confirmView.setOnClickListener(listener);
	}
	
	public void display() {
		show();
		// The content goes onto the window after show(), so calling plain show() leaves the dialog
		// without this layout.
		getWindow().setContentView(contentView);
	}
}
