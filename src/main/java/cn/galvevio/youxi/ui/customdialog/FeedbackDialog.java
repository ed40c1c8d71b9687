/*
 * Text-input dialog. onCreate inflates a fixed feedback layout, keeps its EditText, and routes the
 * yes, no and close buttons to onClick. With a callback, yes closes the dialog only when
 * isValidated accepts the current text, then passes that text to onComplete. No and close dismiss
 * and call onCancel.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.galvevio.youxi.R;

public class FeedbackDialog extends Dialog implements View.OnClickListener {

	private Context context;
	/**
	 * Used by both constructors; the layout must contain dialog_text2 and all three button ids,
	 * since onCreate wires them without null checks.
	 */
	private int layoutId = R.layout.gamehall_feedback_dialog;

	private EditText mEditText;
	private FeedbackDialog.CallBack mCallBack;

	public interface CallBack {
		void onComplete(String input);

		void onCancel();

		boolean isValidated(String text);
	}

	/**
	 * Uses the default dialog theme instead of gamehall_common_dialog.
	 */
	public FeedbackDialog(Context context) {
		super(context);
		this.context = context;
	}

	public FeedbackDialog(Context context, FeedbackDialog.CallBack callback) {
		super(context, R.style.gamehall_common_dialog);
		this.context = context;
		this.mCallBack = callback;
	}

	/**
	 * Without a callback (the one-argument constructor) every button only closes the dialog.
	 */
	@Override
	public void onClick(View v) {

		if (mCallBack == null) {
			this.dismiss();
		} else if (v.getId()==R.id.dialog_yes_btn) {
			// Rejected input leaves the dialog open and calls nothing, so the user can edit and
			// press yes again.
			if (mCallBack.isValidated(mEditText.getText().toString())) {//判断输入内容合法
				this.dismiss();
				mCallBack.onComplete(mEditText.getText().toString());
			}
		} else if (v.getId()==R.id.dialog_no_btn) {
			this.dismiss();
			mCallBack.onCancel();
		} else if (v.getId() == R.id.dialog_close_btn) {
			this.dismiss();
			mCallBack.onCancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		mEditText = (EditText) findViewById(R.id.dialog_text2);
		
		findViewById(R.id.dialog_close_btn).setOnClickListener(this);
		findViewById(R.id.dialog_yes_btn).setOnClickListener(this);
		findViewById(R.id.dialog_no_btn).setOnClickListener(this);
	}

}
