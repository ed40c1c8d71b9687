/*
 * Non-cancelable dialog that shows a caller-supplied layout and reports the user's choice through
 * CallBack. The constructors only store the layout id, an optional title and optional button
 * labels. onCreate inflates the layout, makes this the click listener, and applies any non-blank
 * text. onClick dismisses on any of the three button ids, then calls onComplete for yes or
 * onCancel for no; close only dismisses.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.StringUtils;

public class CommonDialog extends Dialog implements View.OnClickListener {
	private Activity mInstance;
	private CommonDialog.CallBack mCallback;
	private int layoutId;
	/**
	 * Empty defaults are treated as blank in onCreate, so the layout's own title and labels stay
	 * in place.
	 */
	private String dialogTitle = "";
	private String yesBtnText = "";
	private String noBtnText = "";
	
	public interface CallBack {
		void onComplete(String input);
		void onCancel();
	}
	
	public CommonDialog(Activity activity, int layoutId,
			CommonDialog.CallBack callback) {
		super(activity,
				R.style.gamehall_common_dialog);
		this.mInstance = activity;
		this.layoutId = layoutId;
		this.mCallback = callback;
	}

	public CommonDialog(Activity activity, int layoutId, String title, CommonDialog.CallBack callback) {
		super(activity,
				R.style.gamehall_common_dialog);
		this.mInstance =activity;
		this.layoutId = layoutId;
		this.dialogTitle = title;
		this.mCallback = callback;
	}
	
	public CommonDialog(Activity activity, int layoutId, String title, String yesBtnText, String noBtnText, CommonDialog.CallBack callback) {
		super(activity,
				R.style.gamehall_common_dialog);
		this.mInstance =activity;
		this.layoutId = layoutId;
		this.dialogTitle = title;
		this.yesBtnText = yesBtnText;
		this.noBtnText = noBtnText;
		this.mCallback = callback;
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.dialog_close_btn){
			this.dismiss();
		}else if(v.getId() == R.id.dialog_yes_btn){
			this.dismiss();
			if (mCallback!=null) {
				// Called after dismiss; the argument is always an empty string because this dialog
				// reads no input.
				mCallback.onComplete("");
			}			
		}else if(v.getId() == R.id.dialog_no_btn){
			this.dismiss();
			if (mCallback!=null) {
				mCallback.onCancel();
			}
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		
		// The back key and outside touches cannot close it, so the layout's buttons are the only
		// exits.
		this.setCancelable(false);
		
		// Unlike yes, no and the title, the close button is not null-checked, so the layout must
		// contain dialog_close_btn.
		findViewById(R.id.dialog_close_btn).setOnClickListener(this);
		Button yesBtn = (Button)findViewById(R.id.dialog_yes_btn);
		if (yesBtn!=null){
			yesBtn.setOnClickListener(this);
			if(!StringUtils.isBlank(yesBtnText)){
				yesBtn.setText(yesBtnText);
			}			
		}
		Button noBtn = (Button)findViewById(R.id.dialog_no_btn);
		if(noBtn!=null){
			noBtn.setOnClickListener(this);
			if(!StringUtils.isBlank(noBtnText)){
				noBtn.setText(noBtnText);
			}			
		}
		TextView titleView = (TextView) findViewById(R.id.dialog_text);
		if(!StringUtils.isBlank(dialogTitle)&&titleView!=null){
			titleView.setText(dialogTitle);
		}
	}
}
