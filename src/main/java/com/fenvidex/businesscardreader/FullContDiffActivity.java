/*
 * Lets the user resolve enrichment data entry by entry. Each entry of the shared
 * GlobalVariables.arrayFCD becomes a titled list item with one line per candidate value. Ordinary
 * entries offer radio buttons and write the chosen index straight into the entry's sel field, so
 * the caller sees the choice through the same shared objects. Entries flagged aboutCompany offer
 * checkboxes, and their ticked values are joined into the activity's aboutCompany text. Saving
 * stores that text in preferences and returns RESULT_OK, while cancelling returns RESULT_CANCELED;
 * both send a statistic and finish.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class FullContDiffActivity extends ZeroActivity {

	private static final String LOG_TAG = "FullContDiffActivity";

	/**
	 * Holds only the ticked rows of the most recently clicked about-company item, because each
	 * checkbox click rebuilds it from that item alone; it stays empty if no checkbox is clicked.
	 */
	String aboutCompany = "";
	private void setAboutCompany(String s){
		aboutCompany = s;
	}

	Button btSave, btCancel;
	ListView listView;
	FCDataAdapter fcAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_fullcont_diff);

		btSave = (Button) findViewById(R.id.btnSave);
		btCancel = (Button) findViewById(R.id.btnCancel);

		// Without the shared array there is nothing to list, so the activity triggers the cancel
		// button's click handling instead of building the adapter.
		if (GlobalVariables.arrayFCD == null){ // error
			Log.d(LOG_TAG, "arrayFCD  = null", 1);
			btCancel.performClick();
		}else{
			listView = (ListView) findViewById(R.id.listView);
			fcAdapter  = new FCDataAdapter (this, GlobalVariables.arrayFCD);
			Log.d(LOG_TAG, "onCreate", 1);
			listView.setAdapter(fcAdapter);
		}

	}

	/**
	 * Stores aboutCompany even when it is empty, so an untouched screen saves just the label and
	 * ": ". Radio choices need no saving here because they are already in the shared entries.
	 */
	public void onOnKeySaveListener(View v){
		Log.d(LOG_TAG, "onOnKeySaveListener " + v.getTag(), 1);
		setResult(RESULT_OK);

		Crm.savePrefsByKey(this, "comp_extra_infa", getString(R.string.de_about_company) + ": " + aboutCompany);

		Utils.sendStatistic(mTracker, "Enrichment", "Save Enrichment", null, 1);
		finish();
	}

	public void onOnKeyCancListener(View v){
		Log.d(LOG_TAG, "onOnKeyCancListener " + v.getTag(), 1);
		setResult(RESULT_CANCELED);

		Utils.sendStatistic(mTracker, "Enrichment", "Cancel Enrichment", null, 1);
		finish();
	}

	private class FCDataAdapter extends BaseAdapter {
		private static final String LOG_TAG = "FCDataAdapter";
		Context ctx;
		LayoutInflater lInflater;
		ArrayList<GlobalVariables.FCData> fcDataAr;
		/**
		 * Checkbox states per list position, kept outside the views because rows are recycled;
		 * each array is created lazily with one slot per value of that entry.
		 */
		SparseArray<boolean[]> checkedRows = new SparseArray<boolean[]>();

		FCDataAdapter(Context context, ArrayList<GlobalVariables.FCData> fcDataArray) {
			ctx = context;
			fcDataAr = fcDataArray;
			lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Log.d(LOG_TAG, "onCreate", 1);

		}

		// кол-во элементов
		@Override
		public int getCount() {
			return fcDataAr.size();
		}

		// элемент по позиции
		@Override
		public Object getItem(int position) {
			GlobalVariables.FCData fcData = fcDataAr.get(position);
			return fcData;
		}

		// id по позиции
		@Override
		public long getItemId(int position) {
			return position;
		}

		// пункт списка
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view still carries the previous item's value rows, which is why they are
			// cleared below before rebuilding.
			View view = convertView; // View, который будет пунктом списка
			if (view == null) {
				Log.d(LOG_TAG, "view == null " + position, 5);
				view = lInflater.inflate(R.layout.item_fullcontact, parent, false);
			}

			GlobalVariables.FCData fcd = (GlobalVariables.FCData) getItem(position);

			((TextView) view.findViewById(R.id.fldItemTitle)).setText(fcd.name);

			final LinearLayout parentLL = (LinearLayout) view.findViewById(R.id.parentLL);

			if (parentLL.getChildCount() > 0){
				parentLL.removeAllViews();
			}

			final LinearLayout.LayoutParams param_tv;
			param_tv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

			TextUtils.isEmpty(fcd.val[0]);
			param_tv.weight = 1.0f;

			param_tv.gravity = Gravity.LEFT | Gravity.CENTER;
			// Buttons get a fixed 55 by 55 pixel box with no weight, while the text takes the
			// remaining width through its weight of 1.
			LinearLayout.LayoutParams param_rb = new LinearLayout.LayoutParams(55,
					55);

			LinearLayout.LayoutParams param_layout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param_layout.gravity = Gravity.CENTER;
			param_layout.setMargins(5, 0, 5, 0);

			param_rb.weight = 0.0f;

			for (int i = 0; i < fcd.val.length; i++) {
				final LinearLayout ll = new LinearLayout(ctx);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setLayoutParams(param_layout);

				TextView tv = new TextView(ctx);
				tv.setLayoutParams(param_tv);
				tv.setMaxLines(3);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setText(fcd.val[i]);
				tv.setTextColor(Color.parseColor("#000000"));
				tv.setHint(ctx.getString(R.string.hint_empty_field_card_data));

				ll.addView(tv);

				if (fcd.aboutCompany){
					final CheckBox cb = new CheckBox(ctx);
					cb.setLayoutParams(param_rb);
					cb.setGravity(Gravity.CENTER);
					cb.setTag(i);
					// Looked up by position, so a recycled view restores the ticks of the item it
					// now shows.
					boolean[] rowChecked = checkedRows.get(position);
					if (rowChecked == null){
						rowChecked = new boolean[fcd.val.length];
						checkedRows.put(position, rowChecked);
					}
					cb.setChecked(rowChecked[i]);

					cb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Stores the state of the tapped box, then rebuilds the whole
							// about-company text from the stored states of this item's rows.
							boolean[] states = checkedRows.get(position);
							states[(Integer) v.getTag()] = ((CheckBox) v).isChecked();
							StringBuilder sb = new StringBuilder();

							// For values {"A","B","C"} with the first and third ticked, the text
							// becomes "A;\r\nC;\r\n".
							for (int y=0; y<states.length; y++){
								if (states[y]){
									sb.append((fcd.val[y] == null ? "" : fcd.val[y]) + ";\r\n");
								}
							}

							setAboutCompany(sb.toString());
						}
					});

					ll.addView(cb);
				}else{

					final RadioButton rb = new RadioButton(ctx);
					rb.setLayoutParams(param_rb);
					rb.setGravity(Gravity.CENTER);
					rb.setTag(i);

					// The radio buttons sit in separate row layouts, not a RadioGroup, so
					// exclusivity is handled by hand.
					rb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (((RadioButton) v).isChecked()) {
								fcd.sel = (Integer) v.getTag();

								// At most one other button can be checked, so the scan returns
								// after clearing the first one found.
								for (int x=0; x<parentLL.getChildCount(); x++){
									LinearLayout ll = (LinearLayout)parentLL.getChildAt(x);

									for (int y=0; y<ll.getChildCount(); y++){
										View view = ll.getChildAt(y);
										if (view != v){
											if (view instanceof RadioButton){
												if (((RadioButton) view).isChecked()){
													((RadioButton) view).setChecked(false);
													return;
												}
											}
										}
									}
								}
							}
						}
					});

					// With no choice yet, the first value is picked if non-empty, otherwise the
					// second row is picked whatever it holds. For {"", "Acme"} sel becomes 1, and
					// for {"Acme", "Other"} it becomes 0. A single empty value leaves sel at -1.
					if (fcd.sel < 0){
						if (i==0){
							if (!TextUtils.isEmpty(fcd.val[i])){
								rb.setChecked(true);
								fcd.sel = i;
							}
						}else if (i==1){
							if (TextUtils.isEmpty(fcd.val[0])){
								rb.setChecked(true);
								fcd.sel = i;
							}
						}
					}else{
						if (fcd.sel == i){
							rb.setChecked(true);
						}
					}

					ll.addView(rb);
				}

				parentLL.addView(ll);
			}

			if (fcd.aboutCompany){
				((TextView)view.findViewById(R.id.tvNoteAboutCompany)).setVisibility(View.VISIBLE);
			}else{
				((TextView)view.findViewById(R.id.tvNoteAboutCompany)).setVisibility(View.GONE);
			}

			return view;
		}//getView

	}//FCDataAdapter

}
