/*
 * Update-prompt dialog that starts a download through its callback and then tracks progress from
 * broadcasts. Pressing yes disables and fades both buttons, shows the progress area and calls
 * onComplete. Progress arrives as intents with a rate extra, handled by an inner receiver
 * registered in onStart and unregistered in onStop. A rate of -1 re-enables the buttons for a
 * retry, 100 dismisses, and other values update the bar; close dismisses and cancels the
 * Downloader.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.util.Downloader;
import cn.galvevio.youxi.util.StringUtils;

public class VersionCheckDialog extends Dialog implements View.OnClickListener {
	private Activity mInstance;
	private VersionCheckDialog.CallBack mCallback;
	private int layoutId;
	private String dialogTitle = "";
	private String yesBtnText = "";
	private String noBtnText = "";
	private ViewGroup mProgressView;
	private ProgressBar mProgressBar;
	private TextView mProgressRate;
	/**
	 * The value "1" hides the no button in onCreate, leaving yes and close as the only choices.
	 */
	private String updateType;
	private Button yesBtn;
	private Button noBtn;
	private TextView textView;
	private DialogReceiver receiver = null;

	public interface CallBack {
		void onComplete(String input);

		void onCancel();
	}

	public VersionCheckDialog(Activity activity, int layoutId, String title, String updateType,
			VersionCheckDialog.CallBack callback) {
		super(activity, R.style.gamehall_common_dialog);
		this.mInstance = activity;
		this.layoutId = layoutId;
		this.dialogTitle = title;
		this.mCallback = callback;
		this.updateType = updateType;
	}

	@Override
	public void onClick(View v) {

		if (v.getId()==R.id.dialog_close_btn) {
			this.dismiss();
			// Close is the only button that both dismisses and acts on the Downloader.
			Downloader.getInstance().cancel();
		} else if (v.getId()==R.id.dialog_yes_btn) {
			// While downloading, both buttons are disabled and faded to alpha 50 of 255; the
			// receiver restores 255 on failure. The labels are reset here because a failure
			// renames yes to the retry text.
			yesBtn.setText("立即更新");
			yesBtn.setEnabled(false);
			yesBtn.getBackground().setAlpha(50);
			noBtn.setText("暂不更新");
			noBtn.setEnabled(false);
			noBtn.getBackground().setAlpha(50);
			mProgressView.setVisibility(View.VISIBLE);
			// mCallback is not null-checked, so this dialog needs a non-null callback.
			mCallback.onComplete("");
		} else if (v.getId()==R.id.dialog_no_btn) {
			this.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		// Blocks the back key and outside touches, so a forced update ("1") can only be left by
		// close.
		this.setCancelable(false);
		yesBtn = (Button) findViewById(R.id.dialog_yes_btn);
		yesBtn.setOnClickListener(this);
		if (!StringUtils.isBlank(yesBtnText)) {
			yesBtn.setText(yesBtnText);
		}
		noBtn = (Button) findViewById(R.id.dialog_no_btn);
		noBtn.setOnClickListener(this);
		if (!StringUtils.isBlank(noBtnText)) {
			noBtn.setText(noBtnText);
		}
		textView = (TextView) findViewById(R.id.dialog_text);
		textView.setText(dialogTitle);
		
		mProgressView = (ViewGroup) findViewById(R.id.dialog_progress_view);
		mProgressBar = (ProgressBar) findViewById(R.id.dialog_progress_rate);
		mProgressRate = (TextView) findViewById(R.id.dialog_progress_text);

		// Null or any value other than "1" shows the no button.
		if (updateType != null && updateType.equals("1"))
			noBtn.setVisibility(View.GONE);
		else
			noBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is created on each start and replaces the field, so onStop always
		// unregisters the latest one.
		receiver = new DialogReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST);
		mInstance.registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Catching IllegalArgumentException covers unregistering a receiver that is not currently
		// registered.
		try {
			mInstance.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
			// 不做处理
		}
	}

	/**
	 * Registered on the activity, so any broadcast with this action reaches the dialog while it is
	 * started.
	 */
	private static final String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";

	class DialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 0, which takes the progress branch and shows 0%.
			int rate = intent.getIntExtra("rate", 0);
			if (rate == -1) {// 失败
				yesBtn.setText("再试一次");
				yesBtn.getBackground().setAlpha(255);
				yesBtn.setEnabled(true);
				noBtn.setText("暂不更新");
				noBtn.getBackground().setAlpha(255);
				noBtn.setEnabled(true);
				mProgressView.setVisibility(View.GONE);
				Toast.makeText(mInstance, "下载失败", Toast.LENGTH_SHORT).show();
			} else if(rate == 100){
				// At 100 the dialog closes without showing 100%; dismissing triggers onStop, which
				// unregisters this receiver.
				dismiss();
			} else {
				// Made visible here too, so progress reappears after a failure hid the area and
				// the user retried.
				mProgressView.setVisibility(View.VISIBLE);
				mProgressRate.setText(rate + "%");
				mProgressBar.setProgress(rate);
			}
		}
	}
}
