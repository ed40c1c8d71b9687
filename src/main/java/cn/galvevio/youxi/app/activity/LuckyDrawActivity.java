/*
 * Builds a grid of award cells from a row template, then on each press of the go button runs a
 * highlight animation and reports the award where it stops. onCreate fills itemArr and
 * itemCoverArr in the same order, so one index names both a cell's picture and its cover. onClick
 * picks 20 cover indexes and posts one delayed message per step. handleMessage moves the highlight
 * along those indexes and, after the last step, posts a message that shows the award dialog and
 * re-enables the button.
 */
package cn.galvevio.youxi.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.ui.customdialog.CustomDialog1;

import java.util.ArrayList;
import java.util.Random;

public class LuckyDrawActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout awardcontainer;
	private ImageButton gobutton;
	private int mAwardCnt = 10;
	/**
	 * onCreate fills items[0] to items[3] of an array sized mCntInLine, so this code works only
	 * with mCntInLine equal to four.
	 */
	private int mCntInLine = 4;
	private ArrayList<ImageView> itemCoverArr = new ArrayList<ImageView>(
			12);
	private ArrayList<ImageView> itemArr = new ArrayList<ImageView>(
			12);
	private Drawable defaultCover, choseCover;
	private Drawable[] awardPics = new Drawable[3];
	/**
	 * lastCover is the cover lit by the previous step and goes back to defaultCover when the
	 * highlight moves on.
	 */
	private ImageView lastCover = null ,cover= null;
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gamehall_leftBtn) {
			finish();
		} else if (v.getId() == R.id.go) {
			// Stays disabled until the dialog message, so a second press cannot clear
			// chosenIndexes while pending step messages still read it.
			gobutton.setClickable(false);
			chosenIndexes.clear();
			// At least one cell is needed, since Random.nextInt throws on a zero bound.
			int[] slots = new int[this.itemCoverArr.size()];
			for (int i = 0; i < slots.length; ++i) {
				slots[i] = i;
			}
			int lastPick = -1;
			for (int i = 0; i < 20; ++i) { // pick 20 indexes of itemCoverArr, never the same one twice in a row
				int pick = slots[this.random.nextInt(slots.length)]; // the last pick's slot holds its neighbour
				this.chosenIndexes.add(Integer.valueOf(pick));
				if (lastPick != -1) {
					// Restore the previous pick's slot so that only the latest pick is redirected.
					slots[lastPick] = lastPick;
				}
				lastPick = pick;
				// With 10 cells and pick 9, slot 9 now yields 0, so drawing that slot next time
				// gives a different cell.
				slots[pick] = ((pick + 1) % slots.length);
			}
			for (int i = 0; i < chosenIndexes.size(); i++) {
				// what is the step index, and step i fires i*100 ms after the press, so the 20
				// steps span 1.9 seconds.
				this.handler.sendEmptyMessageDelayed(i, i * 100);
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted 1500 ms after the last step, with the award name in its data bundle.
			case -1: {
				String awardNm = msg.getData().getString("awardNm"); 
				new CustomDialog1.Builder(LuckyDrawActivity.this,awardNm).create().show();
				gobutton.setClickable(true);
				break;
			}
			default:
				cover = itemCoverArr.get(chosenIndexes.get(msg.what)); 
				if (lastCover != null) {
					lastCover.setBackgroundDrawable(defaultCover);
				} 
				cover.setBackgroundDrawable(choseCover);
				lastCover = cover;
				// Only the last step decides the award, from the picture in the cell under the
				// final cover.
				if (msg.what == chosenIndexes.size() - 1) {
					ImageView imageView = itemArr.get(chosenIndexes.get(msg.what));
					Drawable drawable = imageView.getDrawable();
					// Drawables are matched by identity against awardPics, so awardPics[2] and any
					// unmatched picture get this default name.
					String awardNm = "iPhone5";
					if (drawable == awardPics[0]) {
						awardNm = "示例毛绒玩具";
					} else if (drawable == awardPics[1]) {
						awardNm = "电话卡";
					}
					
					Message message = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("awardNm",awardNm);
					message.setData(data);
					message.what = -1;
					handler.sendMessageDelayed(message, 1500);
				} 
				break;
			}
		}
	};

	/**
	 * random object
	 */
	private Random random = new Random();

	/**
	 * chosen graphic index
	 */
	private ArrayList<Integer> chosenIndexes = new ArrayList<Integer>(20);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_luckydraw);
		gobutton = (ImageButton)findViewById(R.id.go);
		gobutton.setOnClickListener(this);
		awardcontainer = (LinearLayout)findViewById(R.id.awardcontainer);
		
		defaultCover = getResources().getDrawable(R.drawable.gamehall_icon_prizes_bottom);
		choseCover = getResources().getDrawable(R.drawable.gamehall_ic_launcher);
				
		TextView pageName = (TextView) findViewById(R.id.gamehall_pagename);
		pageName.setText(getString(R.string.gamehall_luckydraw_title));

		ImageButton leftBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
		leftBtn.setOnClickListener(this);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);

		Button rightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
		rightBtn.setVisibility(View.INVISIBLE);
		
		awardPics[0] = getResources().getDrawable(R.drawable.gamehall_logo_default_80);
		awardPics[1] = getResources().getDrawable(R.drawable.gamehall_logo_default_80);
		awardPics[2] = getResources().getDrawable(R.drawable.gamehall_logo_default_80);
		
		// One row more than the whole rows: 10 / 4 + 1 gives 3 rows with room for 12 cells, of
		// which 10 are used.
		int lineCount = mAwardCnt / mCntInLine + 1;
		int i,k = 0;
		int j = 0;
		for (i = 0;i < lineCount; i++) {
			LinearLayout line = (LinearLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gamehall_luckydraw_item, null);
			FrameLayout[] items = new FrameLayout[mCntInLine];
			ImageView[] itemCovers = new ImageView[mCntInLine];
			items[0] = (FrameLayout) line.findViewById(R.id.gamehall_item1_layout);
			itemCovers[0] = (ImageView) line.findViewById(R.id.gamehall_item1_cover);
			items[1] = (FrameLayout) line.findViewById(R.id.gamehall_item2_layout);
			itemCovers[1] = (ImageView) line.findViewById(R.id.gamehall_item2_cover);
			items[2] = (FrameLayout) line.findViewById(R.id.gamehall_item3_layout);
			itemCovers[2] = (ImageView) line.findViewById(R.id.gamehall_item3_cover);
			items[3] = (FrameLayout) line.findViewById(R.id.gamehall_item4_layout);
			itemCovers[3] = (ImageView) line.findViewById(R.id.gamehall_item4_cover);
			for (k = 0, j = 0; j < mCntInLine; j++) {
				// k is the cell's overall index, and cells from mAwardCnt on are skipped, so both
				// lists hold exactly mAwardCnt entries.
				k = i * mCntInLine + j;
				if (k >= mAwardCnt) {
					break;
				} 
				items[j].setVisibility(View.VISIBLE);
				
				((ImageView)items[j].getChildAt(0)).setImageDrawable(awardPics[random.nextInt(awardPics.length)]);
				itemCoverArr.add(itemCovers[j]);
				itemArr.add((ImageView)items[j].getChildAt(0));
			} 
			awardcontainer.addView(line);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops pending step and dialog messages so none run after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
