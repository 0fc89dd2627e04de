/*
 * Shows a form for adding or editing one child record (name, sex and birthday) held in the list
 * stored in childConfig.plist in the app's files directory. onAttach keeps the host MainActivity,
 * and onCreateView uses it to scale every view to the screen width. onCreateView also reads the
 * fragment arguments, loads the plist files and fills the form. The save and remove buttons are
 * debounced by setLock. A new record must pass the privacy policy dialog before save runs. save
 * rewrites the whole list, updates the stored birthday preference, refreshes the list screen if it
 * is showing and closes this modal.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.app.Selmetia0179.Util.PlistWriter;

/**
 * onTouch, at the end of the class, gives pressed feedback to ImageViews: it darkens the image on
 * press and restores the tint on release.
 */
public class ChildConfigDetailFragment extends Fragment implements OnTouchListener {
	private MainActivity mainActivity;
	private HashMap<String, String> fileNames, parameters;
	private ArrayList<Object> childArray;
	private HashMap<String, Object>child, paramDict;
	/**
	 * Set true for 500 ms after a save or remove tap, so that repeated taps inside that window do
	 * nothing.
	 */
	private boolean locked = false;
	/**
	 * childID is the index in childArray of the record being edited, or -1 for a new record.
	 */
	private int width, height, childID;
	private float factor;
	private String viewCode, childConfigPath;

	private HashMap<String, String> faq;
	private EditText nameTextField;
	private RadioGroup sexSwitch;
	private DatePicker birthdayPicker;
	private Button saveButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.fragment_child_config_detail, container, false);
		// The layout is designed for a width of 320, so a 640 px wide display gives factor 2.0,
		// and every size below is multiplied by it. mainActivity is already set here because
		// onAttach runs before onCreateView.
		factor = mainActivity.getDisplaySize().x / 320f;
		fileNames = mainActivity.fileNames;
		FrameLayout toolbar = (FrameLayout) v.findViewById(R.id.toolbar);
		// Only the height is scaled; the width from the layout is kept.
		toolbar.setLayoutParams(new LayoutParams(toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));
		TextView title = (TextView)v.findViewById(R.id.title_label);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * factor);
		
		LinearLayout informationView = (LinearLayout) v.findViewById(R.id.informationView);
		informationView.setLayoutParams(new LayoutParams(informationView.getLayoutParams().width,
				(int)(informationView.getLayoutParams().height * factor)));
		RadioButton left = (RadioButton)v.findViewById(R.id.sex_switch_left);
		left.setTextSize(TypedValue.COMPLEX_UNIT_PX, left.getTextSize() * factor);
		RadioButton center = (RadioButton)v.findViewById(R.id.sex_switch_center);
		center.setTextSize(TypedValue.COMPLEX_UNIT_PX, center.getTextSize() * factor);
		RadioButton right = (RadioButton)v.findViewById(R.id.sex_switch_right);
		right.setTextSize(TypedValue.COMPLEX_UNIT_PX, right.getTextSize() * factor);
		
		nameTextField = (EditText)v.findViewById(R.id.nameTextField);
		nameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		try {
	    	    	// With IME_ACTION_DONE the event is never read. For other actions a null event
	    	    	// throws, and the empty catch absorbs it. Either way the action is reported as
	    	    	// handled.
	    	    	if (actionId == EditorInfo.IME_ACTION_DONE ||
	    	    			event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		        		InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
		    	        		Context.INPUT_METHOD_SERVICE);
	    	    		imm.hideSoftInputFromWindow(v.getWindowToken(),
	    	    				InputMethodManager.HIDE_NOT_ALWAYS);
	    	    	}
	    		} catch (Exception e) {
	    		}
	    	    return true;
	    	}
	    });
		nameTextField.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        	// Re-evaluates whether saving is allowed after every edit of the name.
	        	checkValues();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count,
	        		int after){}
	        public void onTextChanged(CharSequence s, int start,
	        		int before, int count){}
		});
		TextView nameLabel = (TextView)v.findViewById(R.id.nameLabel);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
		TextView sexLabel = (TextView)v.findViewById(R.id.sexLabel);
		sexLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sexLabel.getTextSize() * factor);
		TextView birthdayLabel = (TextView)v.findViewById(R.id.birthdayLabel);
		birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);
		Button removeButton = (Button)v.findViewById(R.id.removeButton);
		removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// Each margin is read from the inflated layout and scaled; for example, a left margin of
		// 10 with factor 2 becomes 20.
		lp.setMargins(
				(int)(((MarginLayoutParams)removeButton.getLayoutParams()).leftMargin * factor),
				(int)(((MarginLayoutParams)removeButton.getLayoutParams()).topMargin * factor),
				(int)(((MarginLayoutParams)removeButton.getLayoutParams()).rightMargin * factor),
				(int)(((MarginLayoutParams)removeButton.getLayoutParams()).bottomMargin * factor));
		removeButton.setLayoutParams(lp);
		this.sexSwitch = (RadioGroup)v.findViewById(R.id.sex_switch);
		this.birthdayPicker = (DatePicker)v.findViewById(R.id.birthdayPicker);
		this.saveButton = (Button)v.findViewById(R.id.save_button);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
		// Both horizontal paddings use the scaled left padding, and the vertical padding is
		// cleared.
		saveButton.setPadding((int)(saveButton.getPaddingLeft() * factor), 0,
				(int)(saveButton.getPaddingLeft() * factor), 0);
		Button backButton = (Button)v.findViewById(R.id.back_button);
		Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix mtx = new Matrix();
		// Rotating the right arrow by 180 degrees makes it point left for the back button.
		mtx.postRotate(180);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
		Canvas canvas = new Canvas(bmp);
		// tint color
		canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		Drawable icon = new BitmapDrawable(mainActivity.getResources(), bmp);
		// The icon is drawn at a third of the bitmap size times factor; a 60 px bitmap with factor
		// 2 gives 40 px.
		icon.setBounds(0, 0, (int)(bmp.getWidth() * factor / 3), (int)(bmp.getHeight() * factor / 3));
		backButton.setCompoundDrawables(icon, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int)(backButton.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0,
				(int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		
		// The listener below reads this local to hand this fragment to removeModal.
		ChildConfigDetailFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mainActivity.removeModal(that);
			}
		});
		
    	saveButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// childArray stays null when a data file could not be opened during setup, so both
    			// buttons then do nothing.
    			if (ChildConfigDetailFragment.this.locked || childArray == null) {
    				return;
    			}
    			ChildConfigDetailFragment.this.setLock();
    			InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
        	    		Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(view.getWindowToken(),
        				InputMethodManager.HIDE_NOT_ALWAYS);

        		// A new record (-1) is saved only after the privacy policy dialog is accepted. An
        		// existing record is saved directly.
        		if (childID == -1) {
    				showPrivacyPolicy();
    			} else {
        			save();
    			}
    		}
    	});
    	removeButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			if (ChildConfigDetailFragment.this.locked || childArray == null) {
    				return;
    			}
    			ChildConfigDetailFragment.this.setLock();
    			InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
        	    		Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(view.getWindowToken(),
        				InputMethodManager.HIDE_NOT_ALWAYS);

    			// The record is removed only after the user confirms. Cancelling leaves everything
    			// unchanged, and the lock simply expires.
    			new AlertDialog.Builder(mainActivity)
    				.setMessage((String)paramDict.get("confirmRemove"))
    				.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						// The index check limits removal to a record that was loaded.
    						// remove(child) drops that map from the list, and save then writes the
    						// shortened list.
    						if (childID != -1 && childID < childArray.size()) {
    			    			childArray.remove(child);
    				    		save();
    						}
    					}
    				})
    				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    					}
    				})
    				.show();
    		}
    	});

	    //* start initialization
		this.childID = -1;
		// viewCode and childID are read only when the "pushed" flag is set. Otherwise viewCode
		// stays null and childID stays -1, which means a new record.
		if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
			this.viewCode = getArguments().getString("viewCode");
			this.childID = getArguments().getInt("childID");
		}
	    AssetManager assetMgr = getResources().getAssets();
    	try {
			// These bundled parameters supply only the storage error title. If reading fails, they
			// stay null.
			this.parameters = (HashMap<String, String>)new PlistParser().parse(assetMgr.open("plist/Parameters.plist"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        try {
        	// Both file names come from the activity's fileNames map. If any file in this block is
        	// missing, the rest of the block is skipped, including loading childArray.
        	this.paramDict = (HashMap<String, Object>)new PlistParser().parse(
        			new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
			ArrayList<HashMap<String, Object>> menuData = (ArrayList<HashMap<String, Object>>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			for(int i = 0;i < menuData.size();i++) {
				// The title becomes the name of the menu entry whose code equals viewCode; if
				// several match, the last one wins. A null viewCode matches nothing.
				if (((String)menuData.get(i).get("code")).equals(viewCode)) {
					title.setText((CharSequence)menuData.get(i).get("name"));
				}
			}
			
			childConfigPath = "childConfig.plist";
			childArray = (ArrayList<Object>)new PlistParser().parse(
					new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
			child = null;
			// The record is loaded only when the index is in range and the entry is a map; only
			// then are the fields filled.
			if (childID != -1 && childID < childArray.size()) {
				if (childArray.get(childID) instanceof HashMap<?, ?>){
					child = (HashMap<String, Object>)childArray.get(childID);
					nameTextField.setText((child.get("name") != null)?(String)child.get("name"):"");
					// A sex value of 2 selects the right button, 1 selects the center button, and
					// any other value or none selects the left button. This mirrors the encoding
					// in save.
					sexSwitch.check(
						(child.get("sex") != null && ((Number)child.get("sex")).intValue() == 2)?R.id.sex_switch_right:
						(child.get("sex") != null && ((Number)child.get("sex")).intValue() == 1)?R.id.sex_switch_center:
						R.id.sex_switch_left
					);
					if (child.get("birthday") != null) {
						Date birthday = (Date)child.get("birthday");
						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getDefault());
						cal.setTime(birthday);
						// Calendar.MONTH is zero-based, as DatePicker expects, so the month needs
						// no adjustment.
						birthdayPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					}
				}
			}
			// When no valid record was found, the form acts as an add form: remove is hidden, the
			// index is reset, and a fresh map is prepared for save to append.
			if (child == null) {
				removeButton.setVisibility(View.INVISIBLE);
				childID = -1;
				child = new HashMap<String, Object>();
			}
			// Sets the initial state of the save button from the loaded name.
			checkValues();
        } catch (FileNotFoundException e) {
		}
        return v;
    }

	private void showPrivacyPolicy() {
		new AlertDialog.Builder(mainActivity)
			.setMessage((String)paramDict.get("childConfigPrivacyPolicy"))
			.setPositiveButton("登録",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only the positive button saves; cancel just closes the dialog.
					save();
				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}

	/**
	 * The title comes from the bundled parameters loaded in onCreateView.
	 */
	private void showStorageError() {
		new AlertDialog.Builder(mainActivity)
			.setTitle(parameters.get("storageErrorTitle"))
			.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
	
	private void save() {
		// For an existing record this writes into the same map that childArray holds, so the list
		// changes in memory before it is written.
		this.child.put("name", nameTextField.getText().toString());
		this.child.put("sex", new Integer(
				(sexSwitch.getCheckedRadioButtonId() == R.id.sex_switch_center)?1:
				(sexSwitch.getCheckedRadioButtonId() == R.id.sex_switch_right)?2:0));
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		// Only the date fields are set, so the stored Date keeps the current time of day.
		cal.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
		this.child.put("birthday", cal.getTime());
		
		// A new record is appended, and childID is set to its index, so a later save updates it
		// instead of adding it again.
		if (childID == -1) {
			childArray.add(this.child);
			childID = childArray.size() - 1;
		}
		PlistWriter pWriter = new PlistWriter();
		// If writing fails, an error dialog is shown and the modal stays open. The in-memory list
		// already holds the change.
		if (!pWriter.write(mainActivity, childArray, childConfigPath)) {
			showStorageError();
			return;
		}
		mainActivity.setLocalNotifications();
		// Builds "birthday=" followed by one yyyy/MM/dd date per child, joined by commas, in list
		// order. Each entry is cast to a map with a Date birthday.
		StringBuffer birthdayText = new StringBuffer("birthday=");
		for(int i = 0;i < childArray.size();i++) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			sdf.setTimeZone(TimeZone.getDefault());
			
			if (i > 0) birthdayText.append(",");
			birthdayText.append(sdf.format((Date)((HashMap<String, Object>)childArray.get(i)
					).get("birthday")));
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		// The preference is stored and registration updated only when the stored value is empty or
		// differs from the new string.
		if (preferences.getString("birthday", "").equals("") ||
				!preferences.getString("birthday", "").equals(birthdayText.toString())) {
			Editor editor = preferences.edit();
			editor.putString("birthday", birthdayText.toString());
			editor.commit();
			mainActivity.updateRegistration();
		}

		// If the fragment in the main container is the child list, it reloads so that it shows the
		// change.
		Fragment f = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
		if (f instanceof ChildConfigFragment) {
			((ChildConfigFragment)f).loadData();
		}
		// The modal is closed only after the write, the preference update and the list refresh
		// have finished.
		mainActivity.removeModal(this);
	}

	// ボタン連打対策
	private void setLock() {
		// A Handler created on this thread clears the lock 500 ms later.
		this.locked = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				ChildConfigDetailFragment.this.locked = false;
			}
		}, 500);
	}
	
	private void checkValues() {
		// Saving is enabled only when the name is non-empty; a name of only spaces still counts as
		// filled. The text is gray when saving is disabled and the tint color when it is enabled.
		saveButton.setEnabled(!(nameTextField.getText().toString().equals("")));
		saveButton.setTextColor(nameTextField.getText().toString().equals("")?
				getResources().getColor(R.color.gray):
				getResources().getColor(R.color.tint));
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
	    // When this fragment opens, it slides in from the right while the old screen slides out to
	    // the left. A close runs the reverse. Any other transition uses the default animation.
	    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
	        if (enter) {
	            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
	        } else {
	        	return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
	        }
	    }
	    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
	        if (enter) {
	            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
	        } else {
	        	return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
	        }
	    }
	    return super.onCreateAnimation(transit, enter, nextAnim);
	}

	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The cast requires the host activity to be a MainActivity.
	    this.mainActivity = (MainActivity)activity;
	}

	public boolean onTouch(View view, MotionEvent event) {
		// On press, a semi-transparent black filter (alpha 100 of 255) darkens the image. Release
		// or cancel restores the tint color.
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == android.view.MotionEvent.ACTION_UP || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
			// tint color
			((ImageView)view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Returning false lets the view go on handling the touch, so clicks still fire.
		return false;
	}
}
