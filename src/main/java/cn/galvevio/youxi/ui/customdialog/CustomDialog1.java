/*
 * Prize-notice dialog built through its Builder. create() inflates a fixed layout and fills the
 * message with the award name wrapped in an HTML font tag whose colour comes from a resource. It
 * also makes the new dialog the listener for its two buttons. The delete button just dismisses;
 * the award button dismisses and shows a long toast. Touching outside also closes it.
 */
package cn.galvevio.youxi.ui.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;

/**
 * 自定义Dialog
 */
public class CustomDialog1 extends Dialog implements android.view.View.OnClickListener{

	private Context context;

	/**
	 * Both constructors are private, so instances come only from Builder.create().
	 */
	private CustomDialog1(Context context) {
		super(context);
		this.context=context;
	}

	private CustomDialog1(Context context, int theme) {
		super(context, theme);
		this.context=context;
	}

	public static class Builder {
		private Context context;
		private String awardNm;
		private View contentView;

		public Builder(Context context,String awardNm) {
			this.context = context;
			this.awardNm=awardNm;
		}
		/**
		 * Each call inflates a fresh layout and returns a new dialog; the dialog is created first
		 * so it can be passed as the buttons' listener.
		 */
		public CustomDialog1 create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog1 dialog = new CustomDialog1(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.gamehall_customdialog1layout, null);
			TextView msgTv=(TextView) layout.findViewById(R.id.gamehall_customdialog1_msg);
			ImageButton delBtn=(ImageButton) layout.findViewById(R.id.gamehall_customdialog1_delbtn);
			delBtn.setOnClickListener(dialog);
			Button awardBtn=(Button) layout.findViewById(R.id.gamehall_customdialog1_awdbtn);
			awardBtn.setOnClickListener(dialog);
			
			String fr1Start="<FONT COLOR=\"";
			String fr1End="\">";
			String fr2="</FONT>";
			
			int color=context.getResources().getColor(R.color.txt_01C5EF);
			
			// For award X this renders 恭喜！获得奖品<FONT COLOR="c">X</FONT>! through Html.fromHtml,
			// where c is the decimal text of the colour int.
			msgTv.setText(Html.fromHtml("恭喜！获得奖品"+fr1Start+color+fr1End+awardNm+fr2+"!"));
			
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.gamehall_customdialog1_delbtn){
			this.dismiss();
		}else if(v.getId()==R.id.gamehall_customdialog1_awdbtn){
			this.dismiss();
			// Uses the context stored by the constructor, which is the one the Builder was given.
			Toast.makeText(context, "奖品已经领取", Toast.LENGTH_LONG).show();
		}
		
	}
}
