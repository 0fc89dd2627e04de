/*
 * Shows a modal settings screen where the user picks an area from a list loaded from plist files
 * in the app's files directory, and saves the choice to shared preferences under "areaID".
 * onCreateView scales the layout, parses the menu, area and parameter files, and preselects the
 * stored area if it still exists. The search bar filters the list: search normalizes the text with
 * h2k and h2z, and loadArea rebuilds the adapter from areaArray. Tapping a row sets areaID and
 * enables Save. Save stores the area, then either goes to the "top" screen (during first setup) or
 * refreshes the underlying ConfigAreaFragment and closes the modal.
 */
package jp.selmetia.app.Selmetia0179.Config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class ConfigAreaSelectFragment extends Fragment implements View.OnTouchListener{
	private MainActivity mainActivity;
	/**
	 * Maps logical keys such as "data:area" to file names inside the app's files directory.
	 */
	private HashMap<String, String> fileNames;
	private HashMap<String, Object> paramDict;
	private String viewCode;
	private ArrayList<Object> areaArray;
	private String keyword;
	/**
	 * Last normalized keyword that loadArea was run with; search compares against it to skip
	 * unchanged input.
	 */
	private String tmpKeyword;
	/**
	 * Currently selected area; null until a stored or tapped area exists, and Save does nothing
	 * while it is null.
	 */
	private String areaID;
	
	private ListView areaListView;
	private ArrayAdapter<Object> adapter=null;
	
	private Button cancelButton;
	private Button saveButton;
	
	private EditText keywordSearchBar;
	private Button cancelButton2;
	
	/**
	 * Set by setLock for 500 ms so repeated taps on Cancel or Save are ignored.
	 */
	private boolean locked=false;
	
	private int width;
	private int height;
	/**
	 * Scale from a 320-pixel-wide design to the container width, e.g. width 640 gives 2.0, so a 40
	 * px toolbar becomes 80 px.
	 */
	private float factor;
	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		view=inflater.inflate(R.layout.fragment_config_area_select, container, false);
		
		
		// Relies on onAttach having set mainActivity and on mainContainer already being laid out;
		// a zero width would make factor 0.
		width=mainActivity.mainContainer.getWidth();
		height=mainActivity.mainContainer.getHeight();
		factor=(float)width/320;
		
		FrameLayout toolbar=(FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)toolbar.getLayoutParams().height*factor)));
		
		TextView titleLabel=(TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);
		
		
		TextView leadTextView=(TextView)view.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize()*factor);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.TOP|Gravity.LEFT;
		layoutParams.setMargins(
			(int)((float)((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).leftMargin*factor),
			(int)((float)((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).topMargin*factor),
			(int)((float)((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).rightMargin*factor),
			(int)((float)((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).bottomMargin*factor)
		);
		leadTextView.setLayoutParams(layoutParams);
		
		// app theme color
		((ImageView)view.findViewById(R.id.dictionary_icon)).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		
		cancelButton=(Button)view.findViewById(R.id.cancel_button);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize()*factor);
		cancelButton.setPadding((int)(cancelButton.getPaddingLeft()*factor), 0, (int)(cancelButton.getPaddingRight()*factor), 0);
		
		saveButton=(Button)view.findViewById(R.id.save_button);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize()*factor);
		saveButton.setPadding((int)(saveButton.getPaddingLeft()*factor), 0, (int)(saveButton.getPaddingRight()*factor), 0);
		
		
		keywordSearchBar=(EditText)view.findViewById(R.id.keyword_search_bar);
		cancelButton2=(Button)view.findViewById(R.id.cancel_button2);
		cancelButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton2.getTextSize()*factor);
		
		cancelButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		final ConfigAreaSelectFragment that=this;
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(locked) return;
				setLock();
				
				mainActivity.removeModal(that);
				
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null areaID means nothing has been chosen yet, so saving is refused.
				if(locked || areaID==null) return;
				setLock();
				
				SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(mainActivity);
				
				// Only when a non-empty stored ID differs from the selection (or none is stored)
				// is the preference rewritten and the registration and local notifications
				// refreshed; re-saving the same area skips those calls.
				if(!sharedPreferences.getString("areaID", "").equals("") && areaID.equals(sharedPreferences.getString("areaID", ""))) {
					
				} else {
					SharedPreferences.Editor editor=sharedPreferences.edit();
					editor.putString("areaID", areaID);
					editor.commit();
					
					mainActivity.updateRegistration();
					mainActivity.setLocalNotifications();
				}
				
				// An invisible Cancel marks incomplete initial setup (see the check after
				// loading), so saving moves on to the "top" screen instead of returning to the
				// screen below.
				if(cancelButton.getVisibility()==View.INVISIBLE) {
					mainActivity.changeMainFragment("top");
				} else {
					// The fragment under this modal is refreshed only if it is a
					// ConfigAreaFragment, so it shows the new area.
					Fragment fragment=mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
					if(fragment instanceof ConfigAreaFragment) {
						((ConfigAreaFragment)fragment).setConfig();
					}
					mainActivity.removeModal(that);
				}
				
			}
		});
		
		
		fileNames=mainActivity.fileNames;
		viewCode=mainActivity.viewCode;
		
		try {		
			PlistParser parser=new PlistParser();
			ArrayList<Object> menuArray=(ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir()+"/"+fileNames.get("data:menu")));
			for(int i=0; i<menuArray.size(); i++) {
				// The title comes from the menu entry whose code equals viewCode; if several
				// match, the last one wins.
				if(((HashMap<String, String>)menuArray.get(i)).get("code").equals(this.viewCode)) {
					titleLabel.setText(((HashMap<String, String>)menuArray.get(i)).get("name"));
				}
			}
			
			parser=new PlistParser();
			areaArray=(ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir()+"/"+fileNames.get("data:area")));
			
			parser=new PlistParser();
			paramDict=(HashMap<String, Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir()+"/"+fileNames.get("data:parameter")));
			
			keyword=null;
			tmpKeyword=null;
			SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(mainActivity);
			
			areaID=null;
			for(int i=0; i<areaArray.size(); i++) {
				HashMap<String, Object> areaItem=(HashMap<String, Object>)areaArray.get(i);
				// Caches a normalized name for matching: uppercase, then hiragana to katakana,
				// then ASCII letters to full-width, e.g. "abc" becomes "ＡＢＣ". Search keywords go
				// through the same steps, so matching ignores case, letter width and kana script.
				areaItem.put("name_reduced", h2z(h2k(((String)areaItem.get("name")).toUpperCase())));
				
				// The stored ID is adopted only if it still appears in the area list; otherwise
				// areaID stays null.
				if(((String)areaItem.get("areaID")).equals(sharedPreferences.getString("areaID", ""))) areaID=sharedPreferences.getString("areaID", "");
			}
			
			// Cancel is hidden while setup is incomplete (no valid area, or attribute or category
			// unset); Save is also disabled when no area is preselected.
			if(areaID==null || sharedPreferences.getString("attribute", "").equals("") || sharedPreferences.getString("category", "").equals("")) {
				cancelButton.setVisibility(View.INVISIBLE);
				if(areaID==null) {
					saveButton.setEnabled(false);
					saveButton.setTextColor(getResources().getColor(R.color.gray));
				}
			}
			
			areaListView=(ListView)view.findViewById(R.id.area_list_view);			
			loadArea();
			
			keywordSearchBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionID, KeyEvent keyEvent) {
					try {
						// For an IME action the key event may be null; if actionID is not DONE
						// that dereference throws and the empty catch ignores it. Returning true
						// consumes the action.
						if(actionID == EditorInfo.IME_ACTION_DONE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							search(view.getText().toString());
							((InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch(Exception e) {}
					return true;
				}
			});
			
			keywordSearchBar.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					// Runs on every edit, so the list filters while typing; search itself skips
					// reloads when the normalized text is unchanged.
					search(s.toString());
				}
			});
			
			leadTextView.setText((String)paramDict.get("areaLead"));
			// Turns web addresses, e-mail addresses and phone numbers in the lead text from the
			// parameter file into tappable links.
			Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {
		}
		
		// The activity is told of a screen change unless the arguments carry "pushed" set to true.
		if(getArguments()==null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
		
		return view;
	}
	
	private void search(String keyword) {
		// Empty input becomes null, so a cleared search bar shows every area.
		this.keyword=h2z(h2k(keyword.toUpperCase()));
		if(this.keyword.equals("")) this.keyword=null;
		
		// Returns when the keyword is unchanged: both null, or both non-null and equal. For
		// example, typing "a" then "A" yields "Ａ" twice, so the second call does not reload.
		if((tmpKeyword!=null || this.keyword==null) && (tmpKeyword==null || this.keyword!=null) && (tmpKeyword==null || this.keyword==null || this.keyword.equals(tmpKeyword))) {
			return;
		}			
		
		tmpKeyword=this.keyword;
		
		loadArea();
	}
	
	/**
	 * Unlocking is posted on a Handler tied to the calling thread's looper, here the UI thread.
	 */
	private void setLock() {
		locked=true;
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				locked=false;
			}
		}, 500);
	}
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    	Animation animation=null;
    	
    	// Open transitions slide in from the right and out to the left; close transitions reverse
    	// that; any other transit uses the default.
    	if(transit==FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
    		if(enter) {
    			animation=AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
    		} else {
    			animation=AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
    		}
    	} else if(transit==FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
    		if(enter) {
    			animation=AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
    		} else {
    			animation=AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
    		}
    	} else {
    		animation=super.onCreateAnimation(transit, enter, nextAnim);
    	}
    	
        return animation;
    }
    
    
    // hiragana to katakana
    static public String h2k(String src) {
		StringBuffer sbuf = new StringBuffer(src);
		char ch; int j;
		
		for(int i = 0; i < sbuf.length(); i++) {
			ch = sbuf.charAt(i);
			j = (int)ch;
			// Shifts each hiragana code point in U+3041 to U+3093 by 0x60 onto the matching
			// katakana, e.g. U+3042 becomes U+30A2; other characters are unchanged.
			if(j >= 0x3041 && j <= 0x3093) {
				j += 0x60;
				sbuf.setCharAt(i, (char)j);
			}
		}
		return sbuf.toString();
	}
	
	// half-width ASCII letters to full-width
	static public String h2z(String src) {
		StringBuffer sbuf = new StringBuffer(src);
		char ch;
		
		// Maps 'a'..'z' (97..122) to U+FF41..U+FF5A and 'A'..'Z' (65..90) to U+FF21..U+FF3A, e.g.
		// 'B' (66) becomes 65314. Since callers uppercase first, the lowercase branch matters only
		// for direct callers.
		for(int i = 0; i < src.length(); i++) {
			ch = src.charAt(i);
			if((int)ch >= 97 && (int)ch <= 122) {
				sbuf.setCharAt(i, (char)(ch - 97 + 65345));
			} else if((int)ch >= 65 && (int)ch <= 90) {
				sbuf.setCharAt(i, (char)(ch - 65 + 65313));
			}
		}
		return sbuf.toString();
	}
	
	private void loadArea() {
		// The old adapter is emptied before a new one replaces it, so the list never shows stale
		// rows.
		if(adapter!=null) {
			adapter.clear();
		}
		
		ArrayList<Object> array=new ArrayList<Object>();
		for(int i=0; i<areaArray.size(); i++) {
			HashMap<String, Object> item=(HashMap<String, Object>)areaArray.get(i);
			String name_reduced=(String)item.get("name_reduced");
			// Substring match against the cached normalized name; a null keyword keeps every item.
			if(keyword==null || name_reduced.indexOf(keyword)!=-1) {
				array.add(item);
			}
		}
		
		adapter=new ArrayAdapter<Object>(mainActivity, 0, array) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Scaling is done only when a row is first inflated; recycled rows already carry
				// scaled sizes and would be enlarged again on each reuse.
				if(convertView==null) {
					convertView=mainActivity.getLayoutInflater().inflate(R.layout.area_cell, null);
					
					convertView.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					TextView areaLabel=((TextView)convertView.findViewById(R.id.area_label));
					areaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaLabel.getTextSize()*factor);
					
					CheckedTextView nameLabel=(CheckedTextView)convertView.findViewById(R.id.name_label);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize()*factor);
					LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)nameLabel.getLayoutParams();
					layoutParams.setMargins(0, (int)((float)layoutParams.topMargin*factor), 0, (int)((float)layoutParams.bottomMargin*factor));
					nameLabel.setLayoutParams(layoutParams);
				}
				
				TextView areaLabel=((TextView)convertView.findViewById(R.id.area_label));
				CheckedTextView nameLabel=(CheckedTextView)convertView.findViewById(R.id.name_label);
		
				final HashMap<String, Object> item=(HashMap<String, Object>)getItem(position);
				// The name is split on the parameter file's delimiter, which String.split treats
				// as a regular expression; exactly two parts fill both labels, any other count
				// falls back to a fixed prefix plus the areaID and the full name.
				String[] strs=((String)item.get("name")).split((String)paramDict.get("delimiter"));			
				if(strs.length==2) {
					areaLabel.setText(strs[0]);
					nameLabel.setText(strs[1]);
				} else {
					areaLabel.setText("パターン"+(String)item.get("areaID"));
					nameLabel.setText((String)item.get("name"));		
				}
				// The check mark follows areaID, so notifyDataSetChanged after a tap moves it to
				// the tapped row.
				nameLabel.setChecked((areaID!=null && areaID.equals((String)item.get("areaID"))));
				
				return convertView;
			}
			
			@Override
			public boolean isEnabled(int position){
				return true;
			}
		};
		
		areaListView.setAdapter(adapter);
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView)parent;
				// The item is read from the list view, so the position refers to the currently
				// filtered array.
				areaID=(String)((HashMap<String, Object>)listView.getItemAtPosition(position)).get("areaID");
				adapter.notifyDataSetChanged();
				
				saveButton.setEnabled(true);
				// Enabling Save here matches the disabled state set in onCreateView when no area
				// was preselected.
				saveButton.setTextColor(getResources().getColor(R.color.tint));
			}
		});
    }
    
    /**
     * Drops the adapter, list and area data when the view is destroyed, so onCreateView reloads
     * them if the view is rebuilt.
     */
    private void clearData() {
    	if(areaListView!=null) {
    		areaListView.setAdapter(null);
    	}
    	
    	adapter=null;
    	areaListView=null;
    	areaArray=null;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity reference is needed by onCreateView and every listener, so this fragment
		// can only be attached to a MainActivity.
		mainActivity=(MainActivity)activity;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Darkens the image while pressed and restores the theme tint on release or cancel;
		// returning false lets click handling continue.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
			((ImageView)view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
	
}
