package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBaseActivity extends BaseActivity {

	/**
	 * Record for one attached image. The position is the number given by addImg and is also set as
	 * the tag on the thumbnail's root layout, which is how a thumbnail view is matched back to its
	 * record.
	 */
	public class ImgInfo {
		private int position;
		private String path;
		private String compressedPath;

		public int getPosition() {
			return position;
		}

		public String getPath() {
			return path;
		}

		public String getCompressedPath() {
			return compressedPath;
		}

		ImgInfo(int pos, String path, String compressedPath) {
			this.position = pos;
			this.path = path;
			this.compressedPath = compressedPath;
		}
	}

	/**
	 * Static, so the card being edited is shared by every instance of this activity and outlives
	 * any one of them.
	 */
	public static CardData cardData;
	private JSONObject campaignJSON;

	private Typeface face;

	private boolean photoInProcess;

	ArrayList<ImgInfo> arrListImgLine;
	Uri imageUri;
	/**
	 * Static counter, so positions keep rising across activity instances and are never reused
	 * while the process lives.
	 */
	static int imgCount = 0;

	private Uri curPhotoUri;

	private void dlgSelectCampaign(Context context, DialogInterface.OnClickListener onClick) {
		Log.d("EditBaseActivity", "dlgSelectCampaign " + campaignJSON.toString(), 5);
		try {
			if (campaignJSON == null) throw new RuntimeException("campaignJSON == null");
			final int count = campaignJSON.getInt("count");
			// The picker is only built for two or more campaigns, and the record count must match
			// the array length. Any failure here or below is logged by the catch and no dialog is
			// shown.
			if (count < 2)
				throw new RuntimeException("campaignJSON count = " + count);
			final JSONArray ja = campaignJSON.getJSONArray("records");
			if (ja.length() != count)
				throw new RuntimeException("ja.length() != " + count);
			final String cName[] = new String[count];
			final String cId[] = new String[count];
			int rbIdArr[] = new int[count];
			final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
			alert.setCancelable(false);
			alert.setTitle(R.string.app_name);
			final View view = LayoutInflater.from(context).inflate(R.layout.remind_select_view, null);
			TextView tvMsg = (TextView) view.findViewById(R.id.tvRemindMessage);
			tvMsg.setText(R.string.tv_campaign_select_name_dld);
			// Record 0 goes on the radio button from the layout, and records 1..count-1 get
			// buttons created in the loop, so cName, cId and rbIdArr share one index.
			JSONObject jo = (JSONObject) ja.getJSONObject(0);
			cName[0] = jo.getString("name");
			cId[0] = jo.getString("id");
			if (Build.VERSION.SDK_INT < 11) {
				tvMsg.setTextColor(context.getResources().getColor(R.color.universalTextColor));
			}

			final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);
			alert.setView(view);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
					Log.d("EditBaseActivity", "dlgSelectCampaign onCheckedChanged idx " + radioGroup.indexOfChild(rb));
				}
			});
			RadioButton rb = (RadioButton) view.findViewById(R.id.rb0);
			rb.setText(cName[0]);
			rbIdArr[0] = rb.getId();
			final String predCampaign = ((TextView) findViewById(R.id.tvCampaign)).getText().toString();
			// rb0 is checked first, so it stays selected when no campaign name matches the one
			// already shown.
			rb.setChecked(true);

			ViewGroup.LayoutParams lp = rb.getLayoutParams();

			for (int i = 1; i < count; i++) {
				jo = (JSONObject) ja.getJSONObject(i);
				cName[i] = jo.getString("name");
				cId[i] = jo.getString("id");
				RadioButton rbNew = new RadioButton(context);
				rbNew.setLayoutParams(lp);
				rbNew.setGravity(Gravity.CENTER_VERTICAL);
				rbNew.setText(cName[i]);
				radioGroup.addView(rbNew);
				rbIdArr[i] = rbNew.getId();
				// Matching ignores case. If several names match, the last one added ends up
				// checked.
				if (cName[i].equalsIgnoreCase(predCampaign))
					rbNew.setChecked(true);
			}

			alert.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int radioButtonID = radioGroup.getCheckedRadioButtonId();
					View radioButton = radioGroup.findViewById(radioButtonID);
					int idx = 0;
					// When the checked id can't be found as a child, the index is searched in
					// rbIdArr. If neither finds it, idx stays 0 and the first campaign is used.
					if (radioButton == null) {
						for (int i = 0; i < rbIdArr.length; i++) {
							if (rbIdArr[i] == radioButtonID) {
								idx = i;
								break;
							}
						}
					} else {
						idx = radioGroup.indexOfChild(radioButton);
					}
					Log.d("EditBaseActivity", "click dlgSelectCampaign - " + cName[idx]);
					((TextView) findViewById(R.id.tvCampaign)).setText(cName[idx]);
					Crm.setTmp2Value(EditBaseActivity.this, "campaign_save_crm", "T", false);
					Crm.setTmp2Value(EditBaseActivity.this, "campaign_name", cName[idx], false);
					// Only this last write passes true, after the name and id have been stored.
					Crm.setTmp2Value(EditBaseActivity.this, "campaign_id", cId[idx], true);
				}
			});

			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling with no campaign chosen before unticks the campaign checkbox, so
					// it doesn't stay on with nothing selected.
					if (TextUtils.isEmpty(predCampaign)) {
						((CheckBox) findViewById(R.id.chBoxCampaign)).setChecked(false);
					}
				}
			});
			alert.show();
		} catch (Exception e) {
			Log.e("EditBaseActivity", "dlgSelectCampaign E: " + e.getMessage());
		}
	}

	private void locationActivateDlg() {
		View checkBoxView = View.inflate(this, R.layout.chbox, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.chBox);
		// The checkbox shows "don't remind", so its state is the inverse of the stored loc_remind
		// flag.
		checkBox.setChecked(!Crm.getBoolPrefsByKey(EditBaseActivity.this, "loc_remind"));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Crm.savePrefsByKey(EditBaseActivity.this, "loc_remind", !isChecked);
			}
		});
		checkBox.setText(R.string.title_dont_remind);
		AlertDialog.Builder dialog = new AlertDialog.Builder(EditBaseActivity.this);
		dialog.setTitle(R.string.title_location_set_dlg);
		dialog.setMessage(R.string.msg_location_set_dlg).setView(checkBoxView).setCancelable(false);

		dialog.setPositiveButton(R.string.btn_set_location_set_dlg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				EditBaseActivity.this.startActivity(myIntent);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				return;
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("EditBaseActivity", "onActivityResult; requestCode = " + requestCode + ", resultCode = " + resultCode, 1);
		switch (requestCode) {
		case 111:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Log.d("EditBaseActivity", "TAKE_GALLERY_PICTURE;", 5);
				Uri imageUri = data.getData();
				processingImgFromActivityResult(imageUri);
			}
			break;
		case 112:
			// The flag is cleared whatever the result, so a cancelled capture does not block the
			// next one.
			photoInProcess = false;
			if (resultCode == Activity.RESULT_OK) {
				String path = "";
				try {
					path = Utils.uriImgToPath(this, curPhotoUri);
					File f = new File(path);
					path = f.getAbsolutePath();
				} catch (Exception e) {
					Log.e("EditBaseActivity", "TAKE_PHOTO_PICTURE; E: " + e.getMessage());
				}
				// If the saved photo uri cannot be turned into a path, the last photo file in
				// GlobalVariables is used instead. No image is added when both fail.
				if (TextUtils.isEmpty(path)) {
					try {
						path = GlobalVariables.lastPhotoProVerFile.getAbsolutePath();
					} catch (Exception e) {
						Log.e("EditBaseActivity", "TAKE_PHOTO_PICTURE; 2 E: " + e.getMessage());
					}
				}
				if (!TextUtils.isEmpty(path)) {
					Log.d("EditBaseActivity", "TAKE_PHOTO_PICTURE; " + path, 10);
					addImg(path);
				}
			}
			break;
		case 3525:
			if (resultCode == Activity.RESULT_OK)
				vcardClick(false);
			else
				this.finish();
			break;
		case 3526:
			if (resultCode == Activity.RESULT_OK) {
				if (GlobalVariables.arrayFCD == null) {
					Log.e("EditBaseActivity", "onActivityResult; cardData.arrayFCD == null");
					break;
				}
				EditText ed;
				GlobalVariables.FCData o;
				int count = 0;
				for (int i = 0; i < GlobalVariables.arrayFCD.size(); i++) {
					o = GlobalVariables.arrayFCD.get(i);
					if (o.sel != 0 && o.id != 0) {
						// sel must be a valid index into val. sel 0 is the value already in the
						// field, so it is skipped and only a different choice overwrites the
						// EditText.
						if ((o.val.length - 1) >= o.sel) {
							ed = (EditText) findViewById(o.id);
							ed.setText(o.val[o.sel]);
							count++;
						}
					}
				}
				cardData.setField("AboutCompany", Crm.getPrefsByKey(this, "comp_extra_infa"), 0);

				if (count > 0) {
					getResources().getString(R.string.elementsChanged);
				}
			}
			// The comparison list is cleared and set to null after any result for this request,
			// including cancel, so the next comparison starts empty.
			if (GlobalVariables.arrayFCD != null) {
				if (GlobalVariables.arrayFCD.size() > 0)
					GlobalVariables.arrayFCD.clear();
				GlobalVariables.arrayFCD = null;
			}
			break;
		default:
			break;
		}
	}

	private void deProcessingResult(String result) {
		String F_TWITTER = "twitter";
		String F_FB = "facebook";
		String F_LINKED = "linkedin";
		String F_WEB = "webs";
		String F_PHONES = "phones";
		String F_ABOUT_COMP = "about_company";
		// fields, editTextId and names are parallel arrays and must keep the same length and
		// order. The last entry, about_company, has no edit text and no title view, shown by 0.
		String[] fields = new String[] { "firstname", "lastname", "city", "state", "country", "company", "title", "postalCode", "street", F_FB, F_TWITTER,
				F_LINKED, "skype", F_WEB, F_PHONES, F_ABOUT_COMP };
		int[] editTextId = new int[] { R.id.FirstName, R.id.LastName, R.id.City, R.id.Region, R.id.Country, R.id.Company, R.id.JobPosition, R.id.ZipCode,
				R.id.StreetAddress, R.id.Facebook, R.id.Twitter, R.id.LinkedIn, R.id.Skype, R.id.Web, R.id.Work, 0 };
		int[] names = new int[] { R.id.FirstNameTitle, R.id.LastNameTitle, R.id.CityTitle, R.id.RegionTitle, R.id.CountryTitle, R.id.CompanyTitle,
				R.id.JobPositionTitle, R.id.ZipCodeTitle, R.id.StreetAddressTitle, R.id.FacebookTitle, R.id.TwitterTitle, R.id.LinkedInTitle, R.id.SkypeTitle,
				R.id.WebTitle, R.id.WorkTitle, 0 };

		Log.d("EditBaseActivity", "test fields: " + fields.length + "  len = " + editTextId.length);
		JSONObject jo;
		String[] sa;
		JSONArray ja;
		EditText ed;
		String s, recognizeField;
		// The shared list is reused if it exists, so entries from an earlier comparison never
		// carry over.
		if (GlobalVariables.arrayFCD != null) {
			GlobalVariables.arrayFCD.clear();
		} else {
			GlobalVariables.arrayFCD = new ArrayList<GlobalVariables.FCData>();
		}
		try {
			jo = new JSONObject(result);
			for (int i = 0; i < fields.length; i++) {
				ja = null;
				sa = null;
				ja = jo.optJSONArray(fields[i]);
				if (ja != null) {
					// fields without an edit text get no leading "recognized" value
					int zsuv = editTextId[i] == 0 ? 0 : 1;

					sa = new String[ja.length() + zsuv];
					if (editTextId[i] != 0) {
						ed = (EditText) findViewById(editTextId[i]);
						recognizeField = ed.getText().toString();
						sa[0] = deGetShortValue(fields[i], recognizeField);
					}
					for (int j = 0; j < ja.length(); j++) {
						s = ja.optString(j);
						// Empty strings leave a null slot, which deWithoutDublicate then drops.
						if (!TextUtils.isEmpty(s)) {
							sa[j + zsuv] = deGetShortValue(fields[i], s);
						}
					}
					sa = deWithoutDublicate(sa);
					// A field is offered only if, after removing duplicates, at least one value
					// differs from the current one. For example, current "Jon" plus parsed
					// ["Jon","Jon"] collapses to one entry and is skipped. Fields without an edit
					// text are offered with any number of values.
					if ((sa.length >= 2) || (zsuv == 0)) {
						// add to arr
						if (names[i] == 0) {
							s = getString(R.string.de_about_company);
						} else {
							s = ((TextView) findViewById(names[i])).getText().toString();
						}
						GlobalVariables.FCData fcData = new GlobalVariables.FCData(s, sa, editTextId[i]);
						if (fields[i].equalsIgnoreCase(F_ABOUT_COMP)) {
							fcData.aboutCompany = true;
						}
						GlobalVariables.arrayFCD.add(fcData);
					}
				}
			}
			// The comparison screen opens only when at least one field has something to choose.
			if (GlobalVariables.arrayFCD.size() > 0) {
				Intent intent = new Intent(this, FullContDiffActivity.class);
				startActivityForResult(intent, 3526);
			}
		} catch (Exception e) {
			Log.e("EditBaseActivity", String.format("deProcessingResult E %s", e.getMessage()));
		}

	}

	/**
	 * Drops nulls and repeats, keeping the first occurrence and the original order. For example,
	 * ["John",null,"John","Jon"] gives ["John","Jon"]. Comparison is case-sensitive.
	 */
	private String[] deWithoutDublicate(String[] sa) {
		Set<String> lump = new HashSet<String>();
		String[] res = new String[sa.length];
		String s;
		int count = 0;
		for (int i = 0; i < sa.length; i++) {
			s = sa[i];
			if (s == null)
				continue;
			if (lump.contains(s))
				continue;
			lump.add(s);
			res[count++] = s;
		}
		String[] destinationArray = new String[count];
		System.arraycopy(res, 0, destinationArray, 0, count);

		return destinationArray;
	}

	/**
	 * Both the on-screen value and the parsed values pass through here, so they are normalized the
	 * same way before duplicates are compared.
	 */
	private String deGetShortValue(String type, String in) {
		String s = in;
		switch (type.toLowerCase()) {
		case "facebook":
		case "linkedin":
			s = in;
			s = Utils.getLastValueInHTTP(s);
			break;
		case "twitter":
			s = in.replaceAll("@", "");
			s = Utils.getLastValueInHTTP(s);
			break;
		case "webs":
			s = Utils.corectWithClearHttp(in);
			s = Utils.trimEndingW(s);
			break;
		case "phones":
			s = Utils.corectionPhone(in);
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Splits text ending in whitespace plus digits. For example, "Call in 15" gives "Call in" when
	 * left is true and "15" when it is false. Input without a trailing number gives "".
	 */
	private String getParsData(String in, boolean left) {
		Pattern datePatt = Pattern.compile("(.*)\\s(\\d+)$");
		Matcher m = datePatt.matcher(in);
		if (m.matches()) {
			if (left)
				return m.group(1);
			else
				return m.group(2);
		}
		return "";
	}

	private void dlgSelectRemindTime(Context context, DialogInterface.OnClickListener onClick) {
		Log.d("EditBaseActivity", "dlgSelectRemindTime");
		final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
		alert.setCancelable(false);
		alert.setTitle(R.string.app_name);

		String[] timesArr = context.getResources().getStringArray(R.array.remind_times_array);
		int rbIdArr[] = new int[timesArr.length];
		final View view = LayoutInflater.from(context).inflate(R.layout.remind_select_view, null);
		TextView tv = (TextView) view.findViewById(R.id.tvRemindMessage);
		tv.setText(timesArr[0]);
		if (Build.VERSION.SDK_INT < 11) {
			tv.setTextColor(context.getResources().getColor(R.color.universalTextColor));
		}

		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);
		alert.setView(view);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
				Log.d("EditBaseActivity", "dlgSelectRemindTime onCheckedChanged idx " + radioGroup.indexOfChild(rb));
			}
		});
		RadioButton rb = (RadioButton) view.findViewById(R.id.rb0);
		rb.setText(timesArr[0]);
		rbIdArr[0] = rb.getId();

		// In multi mode an extra note is shown in the dialog.
		if (CrmData.isMultiMode()) {
			((TextView) view.findViewById(R.id.tvRemaindOnly)).setVisibility(View.VISIBLE);
		}

		final String predRemind = ((TextView) findViewById(R.id.tvRemindTime)).getText().toString();
		rb.setChecked(true);
		ViewGroup.LayoutParams lp = rb.getLayoutParams();

		for (int i = 1; i < timesArr.length; i++) {
			RadioButton rbNew = new RadioButton(context);
			rbNew.setLayoutParams(lp);
			rbNew.setGravity(Gravity.CENTER_VERTICAL);
			rbNew.setText(timesArr[i]);
			radioGroup.addView(rbNew);
			rbIdArr[i] = rbNew.getId();
			if (timesArr[i].equalsIgnoreCase(predRemind))
				rbNew.setChecked(true);
		}

		if (tv != null) {
			// The message first gets timesArr[0] and is then replaced here, since tv comes from
			// the same inflated view.
			tv.setText(R.string.tv_remind_select_time);
		}

		alert.setNeutralButton(context.getString(R.string.select), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int radioButtonID = radioGroup.getCheckedRadioButtonId();
				View radioButton = radioGroup.findViewById(radioButtonID);
				int idx = 0;
				if (radioButton == null) {
					for (int i = 0; i < rbIdArr.length; i++) {
						if (rbIdArr[i] == radioButtonID) {
							idx = i;
							break;
						}
					}
				} else {
					idx = radioGroup.indexOfChild(radioButton);
				}
				Log.d("EditBaseActivity", "click dlg select remind - " + getResources().getStringArray(R.array.remind_times_array)[idx]);
				((TextView) findViewById(R.id.tvRemindTime)).setText(timesArr[idx]);
				Crm.savePrefsByKey(EditBaseActivity.this, "remind_task_save_crm", true);
				Crm.savePrefsByKey(EditBaseActivity.this, "remind_task_save_clnd", false);
				// idx indexes both remind_times_array and remind_times_minut_value_array, so the
				// two resources must have the same length and order.
				Crm.savePrefsByKey(EditBaseActivity.this, "remind_task_value", getResources().getIntArray(R.array.remind_times_minut_value_array)[idx]);
			}
		});

		// Cancel is handed to the caller's listener, unlike the campaign dialog, which handles
		// cancel itself.
		alert.setNegativeButton(context.getString(R.string.cancel), onClick);
		alert.show();
	}

	private boolean addImg(String path) {
		boolean res = false;
		if (arrListImgLine == null) {
			arrListImgLine = new ArrayList<EditBaseActivity.ImgInfo>();
		}
		// The counter is bumped before anything can fail, so a failed add still uses up a position
		// number.
		imgCount++;
		int position = imgCount;
		String comprPath = null;
		try {
			// The thumbnail is decoded at half the container dimension in both directions.
			int size_dp = (int) (getResources().getDimension(R.dimen.img_line_container_size) / 2);

			// The record is added before the view is built, so if building the view throws, the
			// list keeps an entry that has no thumbnail.
			arrListImgLine.add(new ImgInfo(position, path, comprPath));

			LayoutInflater ltInflater = getLayoutInflater();
			LinearLayout llContainerImg = (LinearLayout) findViewById(R.id.llContainerImg);
			View v = ltInflater.inflate(R.layout.img_container, llContainerImg, false);
			LinearLayout llimgLayout = (LinearLayout) v.findViewById(R.id.rootImgLineLayout);
			llimgLayout.setTag(Integer.valueOf(position));
			TextView tv = (TextView) v.findViewById(R.id.tvClose);
			tv.setTypeface(face);
			Bitmap bitmap = Utils.compressImageToBitmap(this, path, size_dp, size_dp, true);
			ImageView iv = (ImageView) v.findViewById(R.id.ivImg);
			iv.setImageBitmap(bitmap);
			iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					EditBaseActivity.this.clickDestroyImg(v);
					return true;
				}
			});
			int pos = llContainerImg.getChildCount();
			// Thumbnails go in before the last two children of the container, so those two views
			// always stay at the end. The container must already hold at least two children.
			llContainerImg.addView(v, pos - 2);
			// The scroll is delayed 300 ms so the new view is laid out first, letting scrolling
			// right reach it.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollImagesRight();
				}
			}, 300);
			updateImgLine();

			res = true;
		} catch (Exception e) {
			Log.e("EditBaseActivity", "addImg E " + e.getMessage());
			res = false;
		}
		return res;
	}

}
