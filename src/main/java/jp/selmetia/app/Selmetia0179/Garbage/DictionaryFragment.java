/*
 * Shows a searchable dictionary list loaded from a plist file, grouped under kana separator rows
 * with fast-scroll sections. onCreateView scales the toolbar to the screen width, finds the title
 * in the menu plist and parses the entries for the current view code. A pushed instance then calls
 * initialize itself; otherwise it notifies the activity through onFragmentChanged. initialize
 * wires item taps, which open a detail fragment as a modal, and the search bar, which feeds
 * search, which normalizes the keyword and reloads. The adapter loads entries in AsyncTask chunks,
 * and the shared counter ldID makes stale chunks stop when a new search starts or the view is
 * destroyed.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.UI.ListView2;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class DictionaryFragment extends Fragment implements View.OnTouchListener {
	
	/**
	 * Parsed entries, each a map read through its name, name_reduced and index keys; clearData
	 * sets it to null, after which loadDictionary does nothing.
	 */
	private ArrayList<Object> dictionaryArray;
	private DictionaryAdapter adapter;
	
	private MainActivity mainActivity;
	private HashMap<String, String> fileNames;
	/**
	 * viewCode picks the data file "data:"+viewCode; keyword is the normalized search term, with
	 * null meaning show everything; tmpKeyword is the last keyword that triggered a reload.
	 */
	private String viewCode, keyword, tmpKeyword;
	/**
	 * Load generation: every reload and every teardown during loading increments it, and adapter
	 * tasks stop once their captured copy differs.
	 */
	int ldID = 0;
	
	/**
	 * locked swallows repeat taps for 500 ms; destroyed records that the view went away while
	 * chunks were still loading, so the final chunk can release the data.
	 */
	private boolean destroyed = false, locked = false;
	private boolean isLoaded = false;
	
	private ProgressBar loading;
	private ListView2 dictionaryListView;
	private EditText keywordSearchBar;
	private Button cancelButton;
	private int width, height;
	/**
	 * Layout is designed for a width of 320 units and scaled by this factor; a 640 px wide
	 * container gives 2.0.
	 */
	private float factor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dictionary, container, false);
		
		// Reads the container's measured size, so the container must already be laid out; width is
		// reused later by jiggleWidth.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width/320.0f;
		
		loading = mainActivity.loading;
		
		TextView titleLabel  = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);
		
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height*factor)));
		
		ImageView dictionaryIcon = (ImageView)view.findViewById(R.id.dictionary_icon);
		dictionaryIcon.setColorFilter(mainActivity.tintColor, Mode.SRC_IN);
		
		dictionaryListView = (ListView2)view.findViewById(R.id.dictionary_list_view);
		keywordSearchBar = (EditText)view.findViewById(R.id.keyword_search_bar);
		
		cancelButton = (Button)view.findViewById(R.id.cancel_button);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize()*factor);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor, Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width*factor), LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)(menuButton.getPaddingLeft()*factor), 0, (int)(menuButton.getPaddingRight()*factor), 0);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (locked) return;
				
				setLock();
				
				mainActivity.showMenu();
			}
		});
		
		Button backButton = (Button)view.findViewById(R.id.back_button);
		
		// Builds the back arrow by rotating the right arrow 180 degrees and painting the tint over
		// it with SRC_IN, which keeps the bitmap's alpha shape.
		Bitmap arrowBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Bitmap rotatedArrowBitmap;
		
		Matrix matrix;
		Canvas canvas;
		
		matrix = new Matrix();
		
		matrix.postRotate(180);
		rotatedArrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
		canvas = new Canvas(rotatedArrowBitmap);
		canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		
		Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotatedArrowBitmap);
		// Draws the arrow at a third of its bitmap size times factor; a 60 px bitmap with factor 2
		// gives 40 px.
		drawable.setBounds(0, 0, (int)(rotatedArrowBitmap.getWidth()*factor/3.0f), (int)(rotatedArrowBitmap.getHeight()*factor/3.0f));
		
		backButton.setCompoundDrawables(drawable, null, null, null);
		
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width*factor), LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize()*factor);
		
		final DictionaryFragment that = this;
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (locked) return;
				
				setLock();
				
				mainActivity.removeModal(that);
			}
		});
		
		fileNames = mainActivity.fileNames;
		// A pushed instance takes viewCode from its arguments and hides the menu button; the root
		// instance uses the activity's viewCode and hides the back button.
		if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
			viewCode = getArguments().getString("viewCode");
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			viewCode = mainActivity.viewCode;
			backButton.setVisibility(View.INVISIBLE);
		}
		
		// Any parse or I/O failure below is swallowed, and the fields it would have set keep their
		// previous values.
		try {
			ArrayList<Object> menuArray;
			HashMap<String, String> dict;
			
			menuArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir()+"/"+fileNames.get("data:menu")));
			for (int i = 0;i < menuArray.size();i++) {
				dict = (HashMap<String, String>)menuArray.get(i);
				// Every menu entry is checked, so if several share the code the last one's name
				// becomes the title.
				if (dict.get("code").equals(viewCode)) titleLabel.setText(dict.get("name"));
			}
			dictionaryArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir()+"/"+fileNames.get("data:"+viewCode)));
			
			keyword = null;
			tmpKeyword = null;
			
			// Starting a fresh view resets the generation and clears any previous search state.
			ldID = 0;
			
			menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
			dictionaryIcon.setImageBitmap(mainActivity.decodeFile("icon:dictionary@2x"));
			
			adapter = null;
			
			if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
				initialize();
			} else {
				mainActivity.onFragmentChanged();
			}
		} catch (Exception e) {
			
		}
		
		return view;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides the new fragment in from the right and the old one out to the left;
		// closing reverses both; other transits use the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			}
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	/**
	 * Handler binds to the calling thread's looper, so locked is cleared 500 ms later on that
	 * thread; menu, back and item taps all check it, so taps within that window act once.
	 */
	private void setLock() {
		locked = true;
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}
	
	// Katakana to hiragana
	private String k2h(String str) {
		// Katakana in 0x30a1..0x30f3 move down by 0x60 to the matching hiragana, e.g. 0x30ab
		// becomes 0x304b. Small 0x30f5 and 0x30f6 become full-size hiragana, and 0x30f4 becomes
		// 0x3046 followed by the voiced sound mark 0x309b, so the string grows by one.
		StringBuffer strBuf = new StringBuffer(str);
		int ch;
		for (int i = 0;i < strBuf.length();i++) {
			ch = strBuf.charAt(i);
			if (ch >= 0x30a1 && ch <= 0x30f3) {
				ch -= 0x30a1;
				strBuf.setCharAt(i, (char)(ch+0x3041));
			} else if (ch == 0x30f5) {
				strBuf.setCharAt(i, (char)0x304b);
			} else if (ch == 0x30f6) {
				strBuf.setCharAt(i, (char)0x3051);
			} else if (ch == 0x30f4) {
				strBuf.setCharAt(i, (char)0x3046);
				// Steps past the inserted mark so it is not examined again; the loop bound reads
				// the grown buffer length.
				i++;
				strBuf.insert(i, (char)0x309b);
			}
		}
		return strBuf.toString();
	}
	
	// Hiragana to katakana
	public static String h2k(String str) {
		StringBuffer strBuf = new StringBuffer(str);
		int ch;
		
		for (int i = 0;i < strBuf.length();i++) {
			ch = strBuf.charAt(i);
			// Hiragana in 0x3041..0x3093 move up by 0x60 to katakana; all other characters pass
			// unchanged.
			if (ch >= 0x3041 && ch <= 0x3093) {
				ch -= 0x3041;
				strBuf.setCharAt(i, (char)(ch+0x30a1));
			}
		}
		return strBuf.toString();
	}
	
	// Half-width latin letters to full-width
	public static String h2z(String str) {
		StringBuffer strBuf = new StringBuffer(str);
		int ch;
		
		// Indexes str while writing strBuf, which works because nothing is inserted and both keep
		// the same length; 'a' (0x61) becomes 0xff41 and 'A' (0x41) becomes 0xff21.
		for (int i = 0;i < str.length();i++) {
			ch = str.charAt(i);
			if (ch >= 0x61 && ch <= 0x7a) {
				ch -= 0x61;
				strBuf.setCharAt(i, (char)(ch+0xff41));
			} else if (ch >= 0x41 && ch <= 0x5a) {
				ch -= 0x41;
				strBuf.setCharAt(i, (char)(ch+0xff21));
			}
		}
		return strBuf.toString();
	}
	
	private void search(String keyword) {
		// Upper-casing first means Latin letters end up as full-width capitals and hiragana as
		// katakana: "abc" gives "ＡＢＣ", "かな" gives "カナ". Entries are matched in this form.
		this.keyword = h2z(h2k(keyword.toUpperCase()));
		
		if (this.keyword.equals("")) this.keyword = null;
		// Reloads only when the keyword changes: null to text, text to null, or one text to a
		// different one. Both null, or the same text as tmpKeyword, returns without reloading.
		if (tmpKeyword != null || this.keyword == null) {
			if (!(tmpKeyword != null && this.keyword == null)) {
				if (tmpKeyword == null) return;
				if (this.keyword == null || this.keyword.equals(tmpKeyword)) return;
			}
		}
		tmpKeyword = this.keyword;
		
		// Incrementing the generation makes chunks of the previous load stop before adding more
		// rows.
		ldID++;
		loadDictionary();
	}
	
	/**
	 * Needs dictionaryListView and keywordSearchBar, so it must run after onCreateView.
	 */
	public void initialize() {
		dictionaryListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (locked) return;
				if (mainActivity.locked) return;
				
				setLock();
				
				InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Separator rows report disabled in isEnabled, so clicks come from entry rows,
				// whose maps are passed to the detail fragment.
				HashMap<String, String> dict = (HashMap<String, String>)((ListView)parent).getItemAtPosition(position);
				
				Fragment detailFragment = new DictionaryDetailFragment();
				
				Bundle args = new Bundle();
				args.putSerializable("dictionary", dict);
				args.putBoolean("pushed", true);
				args.putString("viewCode", viewCode);
				detailFragment.setArguments(args);
				
				mainActivity.addModal(detailFragment);
			}
		});
		
		loadDictionary();
		
		keywordSearchBar.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Done or Enter triggers a search; any exception from this check or the search
					// ends the handler quietly.
					if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						search(v.getText().toString());
						
						InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {
					
				}
				// Returns true for every editor action, so each one counts as handled.
				return true;
			}
		});
		
		keywordSearchBar.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Searches on every edit; search itself skips the reload when the normalized
				// keyword has not changed.
				search(s.toString());
			}
		});
	}
	
	/**
	 * Each load installs a new empty adapter, so its sections, counters and tmpIndex start fresh,
	 * then begins the chunked read.
	 */
	private void loadDictionary() {
		if (dictionaryArray == null) return;
		if (adapter != null) adapter.clear();
		
		isLoaded = false;
		
		DictionaryAdapter dictionaryAdapter = new DictionaryAdapter(mainActivity, 0, new ArrayList<Object>());
		dictionaryListView.setAdapter(dictionaryAdapter);
		
		dictionaryAdapter.readData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the icon while pressed and restores the tint on release or cancel; returning
		// false lets the click listener still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(mainActivity.tintColor, Mode.SRC_IN);
		}
		return false;
	}
	
	private void clearData() {
		if (dictionaryListView != null) dictionaryListView.setAdapter(null);
		
		adapter = null;
		
		dictionaryListView = null;
		
		dictionaryArray = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// If loading finished, data is released now; otherwise the generation bump stops further
		// chunks, and destroyed makes the last chunk call clearData.
		if (isLoaded) {
			clearData();
		} else {
			ldID++;
			
			destroyed = true;
		}
	}
	
	private static class ViewHolder {
		
		TextView textView;
	}
	
	/**
	 * List adapter filled chunk by chunk that also serves fast-scroll sections; sections maps each
	 * hiragana label to the list position of its separator row.
	 */
	private class DictionaryAdapter extends ArrayAdapter<Object> implements SectionIndexer {
		
		private final static String dakuon = "ガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポヴ";
		/**
		 * The two strings line up character by character, 26 each: the character at i in dakuon is
		 * replaced by the one at i in seion.
		 */
		private final static String seion = "カキクケコサシスセソタチツテトハヒフヘホハヒフヘホウ";
		
		/**
		 * _ldID is the generation captured by readData; counter is the next index into
		 * dictionaryArray across all chunks, matchCount the entries added so far, and tmpIndex the
		 * character of the last separator.
		 */
		private int _ldID;
		private int counter, matchCount;
		private String tmpIndex = "";
		
		// Voiced kana to their unvoiced forms
		public String d2s(String str) {
			
			// Replaces each voiced kana with its plain form, e.g. "ガ" becomes "カ"; the characters
			// are plain text to replaceAll's pattern.
			for (int i = 0;i < 26;i++) {
				str = str.replaceAll(dakuon.substring(i, i+1), seion.substring(i, i+1));
			}
			
			return str;
		}
		
		private LayoutInflater layoutInflater;
		/**
		 * Insertion order gives the section order; the map is written in doInBackground and read
		 * on the UI thread.
		 */
		private Map<String, Integer> sections = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
		private Object[] indexes;
		
		public DictionaryAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater = mainActivity.getLayoutInflater();
		}
		
		private void readData() {
			_ldID = ldID;
			
			counter = 0;
			matchCount = 0;
			
			addData();
		}
		
		private void addData() {
			if (_ldID != ldID) return;
			
			new AsyncTask<Void, Void, Void>() {
				
				private HashMap<String, String> sep_dict, dict;
				private ArrayList<Object> dictArray;
				
				@Override
				protected Void doInBackground(Void... params) {
					sep_dict = null;
					dictArray = new ArrayList<Object>();
					// Scans from counter until a separator is created, the entries run out, or the
					// generation changes.
					while (sep_dict == null && counter < dictionaryArray.size() && _ldID == ldID) {
						dict = (HashMap<String, String>)dictionaryArray.get(counter);
						String nameReduced = dict.get("name_reduced");
						String index = dict.get("index");
						// A null keyword matches every entry; otherwise the keyword must appear in
						// name_reduced or index.
						if (keyword == null || nameReduced.indexOf(keyword) != -1 || index.indexOf(keyword) != -1) {
							String indexStr = d2s(dict.get("index").substring(0, 1));
							// A separator starts when the first index character, made unvoiced,
							// differs from the last separator's and is not in this list, so those
							// kana stay under the preceding separator: "ギ" becomes "キ", which is
							// listed, while "ガ" becomes "カ", which starts one.
							if (!indexStr.equals(tmpIndex) && "イウエオキクケコシスセソチツテトニヌネノヒフヘホミムメモユヨリルレロヲ".indexOf(indexStr) == -1) {
								
								sep_dict = new HashMap<String, String>();
								sep_dict.put("isIndex", "1");
								sep_dict.put("index", k2h(indexStr));
								sep_dict.put("section", ""+sections.size());
								// The position is counted before the put: separators plus entries
								// already added. After 2 separators and 5 entries the new
								// separator sits at position 7.
								sections.put(k2h(indexStr), sections.size()+matchCount);
								
								dictArray.add(sep_dict);
								
								// At counter 0 the first separator does not end the chunk; later
								// separators end it right after their first entry is added.
								if (counter == 0) sep_dict = null;
								tmpIndex = indexStr;
							}
							// Tags each entry with the latest separator's section; Math.max gives
							// 0 before any separator exists.
							dict.put("section", ""+Math.max(sections.size()-1, 0));
							dictArray.add(dict);
							
							counter++;
							matchCount++;
						} else {
							counter++;
						}
					}
					return null;
				}
				
				// Toggles the list width by one pixel to force a relayout
				private void jiggleWidth() {
					ViewGroup.LayoutParams layoutParams = dictionaryListView.getLayoutParams();
					// Switching between width-1 and width changes the layout params on every
					// chunk, forcing the list to lay out again.
					layoutParams.width = dictionaryListView.getWidth() == width ? width-1 : width;
					dictionaryListView.setLayoutParams(layoutParams);
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Rows are added on the UI thread, stopping early if a newer load has started.
					for (int i = 0;i < dictArray.size() && _ldID == ldID;i++) add(dictArray.get(i));
					
					if (_ldID != ldID) return;
					
					// Disabling and re-enabling fast scroll makes the list pick up the new section
					// array.
					indexes = sections.keySet().toArray();
					
					dictionaryListView.setFastScrollEnabled(false);
					dictionaryListView.setFastScrollEnabled(true);
					jiggleWidth();
					
					// When every entry has been scanned, loading is finished: the activity's
					// spinner is hidden and, if the view is already gone, the data is released;
					// otherwise the next chunk is scheduled.
					if (_ldID != ldID || counter >= dictionaryArray.size()) {
						isLoaded = true;
						loading.setVisibility(View.INVISIBLE);
						
						if (destroyed) clearData();
					} else {
						addData();
					}
				}
			}.execute();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> dict = (HashMap<String, String>)getItem(position);
			
			// A map with isIndex set is a separator row; anything else is an entry row.
			int layout = dict.get("isIndex") == null ? R.layout.dictionary_cell : R.layout.separator;
			
			ViewHolder holder;
			
			if (convertView == null || !(convertView.getId() == layout)) {
				convertView = layoutInflater.inflate(layout, null);
				
				TextView textView = (TextView)convertView.findViewById(R.id.text_label);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()*factor);
				
				if (layout == R.layout.dictionary_cell) {
					// Entry rows are 320 by 44 units and separators 320 by 20, scaled; factor 2
					// gives 640 by 88 for an entry.
					convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320.0f*factor), (int)(44*factor)));
				} else {
					convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320.0f*factor), (int)(20*factor)));
				}
				
				holder = new ViewHolder();
				holder.textView = textView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			if (layout == R.layout.dictionary_cell) {
				holder.textView.setText(dict.get("name"));
			} else {
				holder.textView.setText(dict.get("index"));
			}
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			HashMap<String, String> dict = (HashMap<String, String>)getItem(position);
			// Separator rows are not clickable.
			return dict.get("isIndex") == null;
		}
		
		@Override
		public int getPositionForSection(int section) {
			// A section past the end maps one past the last separator's position, and an empty
			// index gives 0; with separators at 0 and 7, section 5 returns 8.
			if (section < indexes.length) return sections.get(indexes[section]);
			return indexes.length > 0 ? sections.get(indexes[indexes.length-1])+1 : 0;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			HashMap<String, String> dict;
			dict = (HashMap<String, String>)getItem(position);
			// Reads the section number stored on the row; separators carry their own number and
			// entries their latest separator's.
			return Integer.parseInt(dict.get("section"), 10);
		}
		
		@Override
		public Object[] getSections() {
			return indexes;
		}
	}
}
