/*
 * Shows a searchable list of events read from plist files in the app's files directory, with sizes
 * scaled to the container width. onCreateView loads the event plist and keeps the entries that
 * match the view code and pass ItemCondition. It sorts them by date, with any event running today
 * placed at today, stores a normalised search key on each, and scrolls to the first current or
 * upcoming one. search normalises the typed keyword the same way, and loadData rebuilds the
 * adapter from the entries that contain it. Tapping a row pushes an ArticleFragment through
 * MainActivity, and a short shared lock drops taps that arrive within half a second of an accepted
 * one.
 */
package jp.selmetia.app.Selmetia0179.Global;

import android.app.Activity;
import android.content.Context;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.ItemCondition;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class EventFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private int width, height;
	/**
	 * Scale from a 320-unit-wide layout to the real container width. Every pixel and text size
	 * here is multiplied by it, so a 640 px container gives 2.0 and a 44-unit row becomes 88 px.
	 */
	private float factor;

	private Button cancelButton2;

	private ListView itemListView;
    private EditText keywordSearchBar;
    private FrameLayout noDataView;
    /**
     * Normalised search term, or null when nothing is typed, which shows every event.
     */
    private String keyword;
    /**
     * Last term the list was actually rebuilt for; search compares against it to skip rebuilds
     * when the effective term has not changed.
     */
    private String tmpKeyword;
    /**
     * Set by setLock and cleared 500 ms later; the menu, back and row handlers return early while
     * it is set, so a double tap opens or closes only once.
     */
    private boolean locked = false;

	/**
	 * Filtered and sorted event maps; each one also gets a "name_reduced" entry that loadData
	 * matches the keyword against.
	 */
	private ArrayList<Object> eventArray;
	private HashMap<String, String> fileNames;
	private ArrayAdapter<Object> adapter = null;
	/**
	 * Reference day as "yyyy.MM.dd". The fields are zero-padded and run from year to day, so plain
	 * string comparisons with the plist dates order them by date.
	 */
	private String day;
	/**
	 * Position of the first event that is not yet over, used for the initial scroll.
	 */
	private int index;
	private String viewCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	final EventFragment that = this;
        
        final View rootView = inflater.inflate(R.layout.fragment_event, container, false);
        
		// mainActivity is set in onAttach, which runs before onCreateView, so it is available
		// here.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width / 320.0f;
		
		TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
		LayoutParams toolbarParams = toolbar.getLayoutParams();
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbarParams.width, (int)(toolbarParams.height * factor)));
		
		ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // The touch listener only tints the icon while it is pressed; because onTouch returns
        // false, the click listener below still fires.
        menuButton.setOnTouchListener(this);
	    menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                if (locked) {
                    return;
                }
				setLock();
		     	mainActivity.showMenu();
			}
	    });

	    final Button backButton = (Button)rootView.findViewById(R.id.back_button); 
        // The right arrow is rotated 180 degrees so it points left, then repainted in the tint
        // colour; SRC_IN keeps the arrow's alpha shape and replaces its colour. It is drawn at a
        // third of its bitmap size times factor.
        Bitmap sourceBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix m = new Matrix();
        m.postRotate(180);
        Bitmap targetBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), targetBitmap);
        d.setBounds(0, 0, (int)(targetBitmap.getWidth() * factor / 3), (int)(targetBitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(d, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
	    backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                if (locked) {
                    return;
                }
				setLock();
		  	 	// "that" is the fragment itself, since "this" inside the listener is the listener
		  	 	// object.
		  	 	mainActivity.removeModal(that);
			}
	    });
	    
		TextView noDataLabel = (TextView)rootView.findViewById(R.id.no_data_label);
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);
		
        ImageView dictionaryIcon = (ImageView)rootView.findViewById(R.id.dictionary_icon);
        dictionaryIcon.setColorFilter(mainActivity.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        keywordSearchBar = (EditText)rootView.findViewById(R.id.keyword_search_bar);

        cancelButton2 = (Button)rootView.findViewById(R.id.cancel_button2);
        cancelButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton2.getTextSize() * factor);
        cancelButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Only hides the keyboard; the typed text and the current filter stay as they are.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        keywordSearchBar.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView eTextView, int actionId, KeyEvent keyEvent) {
                try {
                    // For IME actions keyEvent can be null. When the action is DONE the check
                    // stops early, and any other null case throws and is swallowed below.
                    if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        search(eTextView.getText().toString());

                        InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(eTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    }
                } catch (Exception e) {
                }

                // Returning true consumes every editor action, including those that were not DONE
                // or Enter.
                return true;
            }
        });
        keywordSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the list filters while the user types; the change check
                // in search keeps the Enter path from rebuilding a second time.
                search(s.toString());
            }
        });

	    menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        //initialize
        day = null;
        fileNames = mainActivity.fileNames;

        // "pushed" marks an instance opened on top of another screen: it takes its view code and
        // day from the arguments and shows a back button in place of the menu button.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
            day = getArguments().getString("day");
        } else {
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

	    // With no day passed in, today's date in the device time zone is used.
	    if (day == null) {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.setTimeZone(TimeZone.getDefault());
		    day = sdf.format(cal.getTime());
		}

	    //load menu.plist
	    PlistParser parser = new PlistParser();
		try {
			ArrayList<Object> menuArray = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
		    for (int i=0; i < menuArray.size(); i++) {
		    	// The title comes from the menu entry whose code is "event"; if several match, the
		    	// last one wins. An entry without a code throws, and the catch below drops the
		    	// whole list setup.
		    	if (((String)((HashMap<String, Object>)menuArray.get(i)).get("code")).equals("event")) {
		    		titleLabel.setText((String)((HashMap<String, Object>)menuArray.get(i)).get("name"));
		    	}
		    }

			parser = new PlistParser();
			ArrayList<Object> pArray = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:event")));
			eventArray = new ArrayList<Object>();

            ItemCondition itemCondition = new ItemCondition(mainActivity);

	    	// The "event" view keeps everything except category "2", the "2/childEvent" view keeps
	    	// only category "2", and both also need checkAttribute to pass. A missing category or
	    	// null viewCode throws and leaves the list unbuilt.
	    	for (int i=0; i < pArray.size(); i++) {
                // skip child events on the event view, non-child events on the child view, and items failing the attribute check
                if (!((viewCode.equals("event") && ((String)((HashMap<String, Object>)pArray.get(i)).get("category")).equals("2")) ||
                    (viewCode.equals("2/childEvent") && !((String)((HashMap<String, Object>)pArray.get(i)).get("category")).equals("2")) ||
                        (!itemCondition.checkAttribute((String)((HashMap<String, Object>)pArray.get(i)).get("attribute"),
                                (String)((HashMap<String, Object>)pArray.get(i)).get("category"),
                                (String)((HashMap<String, Object>)pArray.get(i)).get("date3"),
                                (String)((HashMap<String, Object>)pArray.get(i)).get("birthday1"),
                                (String)((HashMap<String, Object>)pArray.get(i)).get("birthday2"),
                                (String)((HashMap<String, Object>)pArray.get(i)).get("areaID"))))) {
                    eventArray.add(pArray.get(i));
                }
		    }

		    // Sorts by start date. An event with a non-empty date2 whose range date..date2
		    // includes day is sorted as if it started on day, so running events sit among today's.
		    // This is the same effective date getView uses for highlighting.
		    Collections.sort(eventArray, new Comparator() {
		        @Override
		        public int compare(Object obj1, Object obj2) {

                    HashMap<String, Object> hashMap1 = (HashMap<String, Object>)obj1;
                    HashMap<String, Object> hashMap2 = (HashMap<String, Object>)obj2;

					String object1key = (String)hashMap1.get("date");
					String object2key = (String)hashMap2.get("date");

                    if (day != null) {

                        if (hashMap1.get("date2") != null && !((String)hashMap1.get("date2")).equals("") &&
                                (object1key.compareTo(day) <= 0 && day.compareTo((String)hashMap1.get("date2")) <= 0)) {
                            object1key = day;
                        }
                        if (hashMap2.get("date2") != null && !((String)hashMap2.get("date2")).equals("") &&
                                (object2key.compareTo(day) <= 0 && day.compareTo((String)hashMap2.get("date2")) <= 0)) {
                            object2key = day;
                        }
                    }

					// Same effective date falls back to itemID compared as integers, so itemID "9"
					// sorts before "10", which a string comparison would reverse.
					if (object1key.compareTo(object2key) == 0) {
						Integer object1key2 = Integer.valueOf((String)hashMap1.get("itemID"));
						Integer object2key2 = Integer.valueOf((String)hashMap2.get("itemID"));
						return object1key2.compareTo(object2key2);
					} else {
		            	return object1key.compareTo(object2key);
					}
		        }
		    });

		    // Stops at the first event starting on or after day, or whose non-empty date2 is on or
		    // after day. If none qualifies, index ends at the last event.
		    index = 0;
		    for (int i=0; i < eventArray.size(); i++) {
		    	index = i;
		    	if (day.compareTo((String)((HashMap<String, Object>)eventArray.get(i)).get("date")) <= 0 ||
                        (((HashMap<String, Object>)eventArray.get(i)).get("date2") != null && !((String)((HashMap<String, Object>)eventArray.get(i)).get("date2")).equals("") && day.compareTo((String)((HashMap<String, Object>)eventArray.get(i)).get("date2")) <= 0))
		    		break;
		    }

            for (int i=0; i < eventArray.size(); i++) {
                HashMap<String, Object> hashMap = ((HashMap<String, Object>)eventArray.get(i));
                // Upper-casing, then turning hiragana into katakana and ASCII letters into
                // full-width letters, gives a key that search normalises the same way, so matching
                // ignores case, kana type and letter width. An event without a subject throws
                // here.
                hashMap.put("name_reduced", h2z(h2k(((String) hashMap.get("subject")).toUpperCase())));
            }

            Log.e("hoge", "size:" + eventArray.size());

			noDataView = (FrameLayout)rootView.findViewById(R.id.no_data_view);
		    itemListView = (ListView)rootView.findViewById(R.id.item_list_view);
			// noDataView and itemListView must be assigned before this call, because loadData uses
			// both.
			loadData();
			
			// Guarded because setSelection on an empty list has no row to scroll to.
			if (eventArray.size() > 0)
				itemListView.setSelection(index);

		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {
		}
        
        // Only the root instance, not a pushed one, reports a content change to the activity.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false))
        	mainActivity.onFragmentChanged();

	    return rootView;
    }

    private void search(String str) {

        // itemListView stays null when loading failed before it was looked up, so there is no list
        // to filter.
        if (itemListView == null) // the list was not built
            return;

        // Same normalisation as name_reduced, so "abc", "ABC" and full-width "ＡＢＣ" all give the
        // same key.
        keyword = h2z(h2k(str.toUpperCase()));

        if (keyword.equals(""))
            keyword = null;

        // Rebuild only when the term changes between null and non-null or between two different
        // values, for example typing a space into an empty box does not rebuild twice.
        if ((tmpKeyword == null && keyword != null) || (tmpKeyword != null && keyword == null) || (tmpKeyword != null && keyword != null && !keyword.equals(tmpKeyword))) {
            tmpKeyword = keyword;
            loadData();
        }
    }

	private void loadData() {

	    // The old adapter is emptied before a new one replaces it; nothing is reused between
	    // calls.
	    if (adapter != null)
			adapter.clear();

        ArrayList<Object> adapterItems = new ArrayList<Object>();
        for (int i=0; i < eventArray.size(); i++) {
            HashMap<String, Object> hashMap = ((HashMap<String, Object>)eventArray.get(i));
            String text = (String)hashMap.get("name_reduced");
            // Substring match on the precomputed key; a null keyword lets every event through.
            if (keyword == null || text.indexOf(keyword) != -1) {
                adapterItems.add(hashMap);
            }
        }

		// Resource id 0 is never used because getView inflates item_cell itself.
		adapter = new ArrayAdapter<Object>(mainActivity, 0, adapterItems) {
		    @Override
		    public boolean isEnabled(int position) {
		        return true;
		    }
	
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		    	// Sizes are scaled only for freshly inflated rows; a recycled row already has
		    	// scaled text, and scaling it again would multiply the size by factor once more.
		    	if (null == convertView) {
			        convertView = mainActivity.getLayoutInflater().inflate(R.layout.item_cell, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int)(44 * factor)));
					TextView dateLabel = (TextView)convertView.findViewById(R.id.date_label);
					dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
					TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
					textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
		    	}

		        HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
		        
		        TextView dateLabel = (TextView)convertView.findViewById(R.id.date_label);
		        // A non-empty date2 adds "〜date2", so the label shows a range; otherwise it shows
		        // the single date.
		        dateLabel.setText((String)item.get("date") + ((item.get("date2") != null && !((String)item.get("date2")).equals(""))?("〜" + (String)item.get("date2")):(""))); 
		        
		        TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
		        textLabel.setText((String)item.get("subject"));
		        textLabel.setEllipsize(TextUtils.TruncateAt.END);

                // Icon key is "image:<category>_colored_icon", falling back to
                // "image:default_colored_icon" when the category is empty or has no file.
                String filename = "image:" + ((item.get("category") != null && !((String)item.get("category")).equals(""))?((String)item.get("category")):("default")) + "_colored_icon";
                if (fileNames.get(filename) == null)
                    filename = "image:default_colored_icon";

                ImageView iconImageView = (ImageView)convertView.findViewById(R.id.icon_image_view);
                iconImageView.setImageBitmap(mainActivity.decodeFile(filename));

                LinearLayout attachedView =(LinearLayout)convertView.findViewById(R.id.attached_view);
                LinearLayout labelsView =(LinearLayout)convertView.findViewById(R.id.labels_view);

                // Child events share the thumbnails of the "event" view, so both view codes look
                // them up under the same key.
                String vc = viewCode;
                if (vc.equals("2/childEvent"))
                    vc = "event";

                filename = "image:" + vc + "/" + (String)item.get("itemID") + "_thumbnail";

                // With a thumbnail the labels column gets the smaller weight to leave room for the
                // image; without one the image area is removed and the labels take the larger
                // weight.
                if (fileNames.get(filename) != null) {
                    attachedView.setVisibility(View.VISIBLE);
                    ImageView attachedImageView = (ImageView)convertView.findViewById(R.id.attached_image_view);
                    attachedImageView.setImageBitmap(mainActivity.decodeFile(filename));

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
                    params.weight = 149;
                    labelsView.setLayoutParams(params);
                } else {
                    attachedView.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
                    params.weight = 217;
                    labelsView.setLayoutParams(params);
                }


                // Works out the same effective date as the comparator: day for an event whose
                // range covers it, otherwise the start date.
                String date = (String)item.get("date");
                if (day != null) {
                    if (item.get("date2") == null || ((String)item.get("date2")).equals("") || !(date.compareTo(day) <= 0 && day.compareTo((String)item.get("date2")) <= 0))
                        date = (String)item.get("date");
                    else
                        date = day;

                    // Rows whose effective date is day get a light grey background. Other rows are
                    // reset to transparent because recycled views keep their previous colour.
                    if (day.equals(date))
                        convertView.setBackgroundColor(Color.rgb(242, 242, 242));
                    else
                        convertView.setBackgroundColor(Color.TRANSPARENT);
                }

		        return convertView;
		    }
		};
	
		itemListView.setAdapter(adapter);
		// The listener is set again on every rebuild, replacing the previous one.
		itemListView.setOnItemClickListener(new OnItemClickListener() {
		  	@Override
		  	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (locked) {
                    return;
                }
				// Also respects the activity's own lock, so a row tap is ignored while the
				// activity is busy with another transition.
				if (mainActivity.locked) {
					return;
				}
                setLock();
		  		HashMap<String, Object> item = (HashMap<String, Object>)((ListView)parent).getItemAtPosition(position);
		  		Bundle bundle = new Bundle();
		  	    Fragment newContent = new ArticleFragment();
		  		// The event map is handed to ArticleFragment as a Serializable (HashMap is one),
		  		// marked as pushed and carrying this view's code.
		  		bundle.putSerializable("article", item);
		  		bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", viewCode);
		  		newContent.setArguments(bundle);
	        	mainActivity.addModal(newContent);
		  	}
		});
		
		// The "no data" view appears whenever the current filter leaves no rows, including when
		// the loaded list itself is empty.
		noDataView.setVisibility(adapterItems.size() > 0 ? View.GONE : View.VISIBLE);
	}
	
	
	/**
	 * Moves each hiragana character in U+3041..U+3093 up by 0x60 into the matching katakana
	 * character and leaves all other characters unchanged.
	 */
	public static String h2k(String s){
	    StringBuffer buf = new StringBuffer(s);
	    for (int i = 0; i < buf.length(); i++) {
	        int c = buf.charAt(i);
	        if (c >= 0x3041 && c <= 0x3093){
	            c += 0x60;
	            buf.setCharAt(i, (char)c);
	        }
	    }
	    return buf.toString();
	}

	/**
	 * Moves ASCII letters A-Z and a-z up by 0xFEE0 into their full-width forms; digits, symbols
	 * and other characters are left unchanged.
	 */
	public static String h2z(String s) {
	     StringBuffer buf = new StringBuffer(s);
	     for (int i = 0; i < s.length(); i++) {
	         int c = s.charAt(i);
	         if ( c >= 0x0061 && c <= 0x007a ) {
	             c += 0xFEE0;
	             buf.setCharAt(i, (char)c);
	         } else if ( c >= 0x0041 && c <= 0x005a ) {
	             c += 0xFEE0;
	             buf.setCharAt(i, (char)c);
	         }
	      }
	      return buf.toString();
	} 
	
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Opening slides the new screen in from the right while the old one leaves to the left;
        // closing does the reverse. Other transitions use the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return enter
                    ? AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right)
                    : AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
        }

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return enter
                    ? AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left)
                    : AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    
    /**
     * Sets the tap lock at once and clears it on the main thread 500 ms later, for example a
     * second tap on back within that time is ignored.
     */
    private void setLock() {
        locked = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 locked = false;
             }
        }, 500);
    }
	
	@Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast means the fragment can only be attached to a MainActivity; any other activity
        // throws ClassCastException.
        mainActivity = (MainActivity) activity;
    }

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

        // ボタンが押された時
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));  // 色を変える　0,0,0が色のRGB　100がアルファ値（透明度）
        }

        // ボタンが離された時
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

            ((ImageView)view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);  // 色を戻す
        }
		// Returning false leaves the event unconsumed, so the normal click handling still runs
		// after the tint change.
		return false;
	}
}
