/*
 * Shows the vaccine screen: a title, a lead text with links, and the list of registered children
 * read from childConfig.plist in the app's files directory, with a placeholder when that list is
 * empty. onAttach must run before onCreateView, because every step uses the stored MainActivity,
 * including the container width that sets the scale factor (width / 320). That factor scales text
 * sizes, margins, toolbar height and button widths. Tapping a child opens VaccineListFragment as a
 * modal, passing the child's list index. A 500 ms lock shared by the menu, back and list handlers
 * drops taps that arrive soon after a previous one.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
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
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

public class VaccineFragment extends Fragment implements View.OnTouchListener {
	private MainActivity mainActivity;
	
	/**
	 * Menu code that picks the title from the menu plist and is handed on to the detail screen.
	 */
	private String viewCode;
	/**
	 * Set by setLock and cleared 500 ms later; while true, menu, back and row taps are ignored.
	 */
	private boolean locked = false;
	
	private ListView childListView;
	private LinearLayout noChildData;
	
	// ファイル/フォルダ名管理
	private HashMap<String, String> fileNames;
	/**
	 * Parsed parameter plist; supplies the lead text and the placeholder text.
	 */
	private HashMap<String, Object> paramDict;
	
	private int width, height;
	/**
	 * Container width divided by 320, so a 480 px wide container gives 1.5.
	 */
	private float factor;
	
	/**
	 * Parsed child list; a row's position in it is the childID passed to the detail screen.
	 */
	private ArrayList<Object> childArray;
	/**
	 * Path relative to the app's files directory; it must be set before loadData reads it.
	 */
	private String childConfigPath;
	
	public VaccineFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vaccine, container, false);
		
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		// With a factor of 1.5, a 20 px title becomes 30 px, and a 44 px toolbar becomes 66 px.
		factor = (float) width / 320;
		
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
		// New params take MATCH_PARENT width and top-left gravity, and each XML margin is
		// multiplied by the factor.
		LinearLayout.LayoutParams boxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		boxLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		boxLayoutParams.setMargins(
									(int) (((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).leftMargin * factor),
									(int) (((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).topMargin * factor),
									(int) (((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).rightMargin * factor),
									(int) (((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).bottomMargin * factor)
									);
		leadTextView.setLayoutParams(boxLayoutParams);
		
		noChildData = (LinearLayout) view.findViewById(R.id.no_child_data);
		TextView noChildLabel = (TextView) view.findViewById(R.id.no_child_label);
		noChildLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noChildLabel.getTextSize() * factor);
				
		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
																toolbar.getLayoutParams().width,
																(int) (toolbar.getLayoutParams().height * factor)
																));

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // onTouch darkens this icon while it is pressed and restores this same tint on release.
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
        // onTouch returns false, so the click listener below still fires after the press tint.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// A tap during the 500 ms lock is dropped; otherwise the lock is taken before the
        		// menu opens.
        		if (locked) {
        			return;
        		} else {
        			setLock();
        		}
        		mainActivity.showMenu();
        	}
        });

        // Kept because inside the anonymous listener this refers to the listener, and removeModal
        // needs the fragment.
        final VaccineFragment that = this;
        Button backButton = (Button) view.findViewById(R.id.back_button);
        Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		// Rotating the right arrow by 180 degrees makes it point left for the back button.
		matrix.postRotate(180);
		Bitmap arrowRotated = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
		Canvas canvas = new Canvas(arrowRotated);
		// SRC_IN paints the tint only where the arrow is opaque, recolouring the shape and leaving
		// the background clear.
		canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		Drawable drawable = new BitmapDrawable(mainActivity.getResources(), arrowRotated);
		// Drawn at a third of the bitmap size times factor, so a 60 px image with factor 1.5
		// becomes 30 px.
		drawable.setBounds(0, 0, (int) (arrowRotated.getWidth() * factor / 3), (int) (arrowRotated.getHeight() * factor / 3));
		backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (locked) {
        			return;
        		} else {
        			setLock();
        		}
        		mainActivity.removeModal(that);
        	}
        });
        
        childListView = (ListView) view.findViewById(R.id.child_list_view);
        fileNames = mainActivity.fileNames;
        
        // A pushed screen takes its view code from the arguments and hides the menu button; a root
        // screen takes it from the activity and hides back. INVISIBLE keeps the space, so the
        // title does not shift.
        if (this.getArguments() != null && this.getArguments().getBoolean("pushed", false)) {
        	viewCode = this.getArguments().getString("viewCode");
        	menuButton.setVisibility(View.INVISIBLE);
        } else {
        	viewCode = mainActivity.viewCode;
        	backButton.setVisibility(View.INVISIBLE);
        }
        
        try {
        	PlistParser plistParser = new PlistParser();
			paramDict = (HashMap<String, Object>) plistParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
			plistParser = new PlistParser();
			ArrayList<HashMap<String, Object>> menus = (ArrayList<HashMap<String, Object>>) plistParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			
            // Every menu entry is checked without breaking, so if two share the code, the last
            // name wins.
            for (int i=0; i<menus.size(); i++) {
            	String menuCode = (String) menus.get(i).get("code");
            	
            	if (menuCode.equals(viewCode)) {
            		titleLabel.setText((CharSequence) menus.get(i).get("name"));
            	}
            }
            
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
            
            childConfigPath = "childConfig.plist";
	        leadTextView.setText((String) paramDict.get("vaccineLead"));
	        Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
	        noChildLabel.setText((String) paramDict.get("noChildData"));
	        
	        // A missing file or null value skips every remaining step, including loadData, and
	        // leaves those views as inflated.
	        loadData();
        } catch (FileNotFoundException e) {}
        catch (NullPointerException e) {}
        
        // Only a root screen reports the change to the activity; pushed screens do not.
        if (this.getArguments() == null || !getArguments().getBoolean("pushed", false))	mainActivity.onFragmentChanged();
        
		return view;
	}
	
	/**
	 * Re-reads the child file on each call and rebuilds the adapter, so calling it again refreshes
	 * the list. An empty list shows the placeholder; a missing file leaves the list and the
	 * placeholder unchanged.
	 */
	public void loadData() {
		try {
			PlistParser plistParser = new PlistParser();
			childArray = (ArrayList<Object>) plistParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
			
			noChildData.setVisibility((childArray.size() > 0) ? View.INVISIBLE : View.VISIBLE);
			
			// Resource id 0 is not used, because getView inflates child_cell itself.
			ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(mainActivity, 0, childArray) {
				@Override
				public boolean isEnabled(int position){ 
					// Every row stays enabled, so each position reaches the item click listener.
					return true; 
				} 
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Text is scaled only when a cell is first inflated; recycled cells keep that
					// size, so the factor is not applied twice. Rows are 44 × factor tall.
					if (convertView == null) {
						convertView = mainActivity.getLayoutInflater().inflate(R.layout.child_cell, null);
						convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int) (factor * 44)));
						
						TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
						textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
					}
					
					// Each item is a map whose "name" entry is the row label.
					HashMap<String, Object> childMap = (HashMap<String, Object>) getItem(position);
					
					TextView labelView = (TextView) convertView.findViewById(R.id.text_label);
					labelView.setText((String) childMap.get("name"));
					
					return convertView;
				}
			};
			childListView.setAdapter(adapter);
			
			childListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					toDetail(position);
				}
			});
		} catch (FileNotFoundException e) {}
		catch (NullPointerException e) {}
	}
	
	/**
	 * Both this fragment's lock and the activity's lock must be clear. The row position becomes
	 * childID, an index into childConfig.plist's array.
	 */
	private void toDetail(int childID) {
		if (locked) return;
		if (mainActivity.locked) return;
		setLock();
		
		final Fragment fragment = new VaccineListFragment();
		
		final Bundle bundle = new Bundle();
		bundle.putInt("childID", childID);
		bundle.putBoolean("pushed", true);
		bundle.putString("viewCode", viewCode);
		fragment.setArguments(bundle);
		mainActivity.addModal(fragment);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides the new screen in from the right and the old one out to the left; closing
		// does the reverse.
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
	    } else {
	    	return super.onCreateAnimation(transit, enter, nextAnim);
	    }
	}
	
	/**
	 * The Handler posts to the thread that calls this (the main thread from these listeners). Each
	 * call posts its own runnable, and nothing cancels the earlier ones.
	 */
	private void setLock() {
		locked = true;
		
		// ロックを解除するハンドラ
        Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
        	@Override
			public void run() {
        		locked = false;
        	}
        }, 500);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	/**
	 * The view is cast to ImageView, so this listener only suits image views. Press applies black
	 * at alpha 100 of 255; release or cancel restores the tint.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// タッチのダウンとアップでカラーフィルタかける
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		return false;
	}
}
