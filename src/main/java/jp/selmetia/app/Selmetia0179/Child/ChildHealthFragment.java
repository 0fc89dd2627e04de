/*
 * Shows a screen listing children read from a plist file, scaled to the screen width, and lets the
 * user open a record screen for one child. onAttach keeps the MainActivity, and onCreateView uses
 * it to size every widget by width/320. It then chooses the view code from the arguments or the
 * activity, fills the title and texts from the parameter and menu plists, and calls loadData to
 * bind the list. Tapping a row calls toDetail, which pushes ChildHealthRecordFragment as a modal
 * with the row index. The menu button, the back button and the rows share one flag that setLock
 * sets for 500 ms, so repeated taps in that window are ignored.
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
import android.widget.AdapterView;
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

/**
 * Implements OnTouchListener only to darken the menu button while it is pressed.
 */
public class ChildHealthFragment extends Fragment implements View.OnTouchListener {
	private MainActivity mainActivity;
	private int width;
	private int height;
	/**
	 * Ratio of the container width to a 320-unit design width; for example, a width of 640 gives
	 * 2.0, so 22px text becomes 44px and a 10px margin becomes 20px.
	 */
	private float factor;
	private String viewCode;
	/**
	 * Each entry is a HashMap whose "name" is shown in a row; the entry's list index is what
	 * toDetail passes on as childID.
	 */
	private ArrayList<Object> childArray;
	private HashMap<String, Object> paramDict;
	private HashMap<String, String> fileNames;
	private String childConfigPath;
	/**
	 * Set by setLock and cleared 500 ms later; each tap handler returns early while it is true.
	 */
	private boolean locked = false;
	private ListView childListView;
	private LinearLayout noChildData;

	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState
	) {
		final View rootView = inflater.inflate(
			R.layout.fragment_child_health,
			container,
			false
		);

		// Needs mainActivity from onAttach and a container that already has a size; with a width
		// of 0, factor is 0 and every scaled size below becomes 0.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width / 320f;

		LinearLayout.LayoutParams layoutParams;
		FrameLayout.MarginLayoutParams marginParams;

		final TextView titleLabel = (TextView) rootView.findViewById(R.id.title_label);
		titleLabel.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			titleLabel.getTextSize() * factor
		);

		final TextView leadTextView = (TextView) rootView.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			leadTextView.getTextSize() * factor
		);
		// Replaces the view's layout params with new ones, copying the margins from the inflated
		// params multiplied by factor.
		layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		marginParams = (FrameLayout.MarginLayoutParams) leadTextView.getLayoutParams();
		layoutParams.setMargins(
			(int) (marginParams.leftMargin * factor),
			(int) (marginParams.topMargin * factor),
			(int) (marginParams.rightMargin * factor),
			(int) (marginParams.bottomMargin * factor)
		);
		leadTextView.setLayoutParams(layoutParams);

		noChildData = (LinearLayout) rootView.findViewById(R.id.no_child_data);
		final TextView noChildLabel = (TextView) rootView.findViewById(R.id.no_child_label);
		noChildLabel.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			noChildLabel.getTextSize() * factor
		);

		final FrameLayout toolbar = (FrameLayout) rootView.findViewById(R.id.toolbar);
		// Only the toolbar height is scaled; the width is kept as inflated.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
			toolbar.getLayoutParams().width,
			(int) (toolbar.getLayoutParams().height * factor)
		));

		final ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
		menuButton.setColorFilter(
			mainActivity.tintColor,
			PorterDuff.Mode.SRC_IN
		);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(
			(int) (menuButton.getLayoutParams().width * factor),
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		menuButton.setPadding(
			(int) (menuButton.getPaddingLeft() * factor),
			0,
			(int) (menuButton.getPaddingRight() * factor),
			0
		);
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) {
					return;
				}
				setLock();

				mainActivity.showMenu();
			}
		});

		final Button backButton = (Button) rootView.findViewById(R.id.back_button);
		// Builds the back arrow by rotating the right arrow 180 degrees to point left, then
		// painting the tint colour with SRC_IN so only the icon's opaque pixels take the colour.
		final Bitmap rawIcon = BitmapFactory.decodeResource(
			mainActivity.getResources(),
			R.drawable.right_arrow
		);
		final Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		final Bitmap icon = Bitmap.createBitmap(
			rawIcon,
			0,
			0,
			rawIcon.getWidth(),
			rawIcon.getHeight(),
			matrix,
			true
		);

		final Canvas canvas = new Canvas(icon);
		canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);

		final BitmapDrawable bitmapDrawable = new BitmapDrawable(
			mainActivity.getResources(),
			icon
		);
		// The bounds are a third of the bitmap size times factor; a 60px icon at factor 2 gives
		// 40px. setCompoundDrawables draws at these bounds, so they must be set first.
		bitmapDrawable.setBounds(
			0,
			0,
			(int) (icon.getWidth() * factor / 3),
			(int) (icon.getHeight() * factor / 3)
		);
		backButton.setCompoundDrawables(bitmapDrawable, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
			(int) (backButton.getLayoutParams().width * factor),
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		backButton.setPadding(
			(int) (backButton.getPaddingLeft() * factor),
			0,
			(int) (backButton.getPaddingRight() * factor),
			0
		);
		backButton.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			backButton.getTextSize() * factor
		);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) {
					return;
				}
				setLock();

				mainActivity.removeModal(ChildHealthFragment.this);
			}
		});

		childListView = (ListView) rootView.findViewById(R.id.child_list_view);

		fileNames = mainActivity.fileNames;

		// A true "pushed" argument means the screen was opened as a modal: the view code comes
		// from the arguments and only the back button shows. Otherwise the activity's view code is
		// used and only the menu button shows.
		if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
			viewCode = getArguments().getString("viewCode");
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			viewCode = mainActivity.viewCode;
			backButton.setVisibility(View.INVISIBLE);
		}

		// The plist file names come from fileNames; a missing file or a null anywhere in this
		// block ends it silently, leaving later texts unset and loadData uncalled.
		try {
			//パラメータ関係読み込み
			@SuppressWarnings("unchecked")
			final HashMap<String, Object> tmpParamDict =
				(HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
			paramDict = tmpParamDict;
			@SuppressWarnings("unchecked")
			final ArrayList<Object> tmpMenuArray =
				(ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// The title takes the name of the menu entry whose code matches viewCode; with several
			// matches the last one wins, and with none the layout's text stays. An entry with no
			// code throws NullPointerException and ends the block.
			for (int i = 0; i < tmpMenuArray.size(); i++) {
				if (((String)((HashMap<String, Object>) tmpMenuArray.get(i)).get("code")).equals(viewCode)) {
					titleLabel.setText(
							(CharSequence) ((HashMap<String, Object>) tmpMenuArray.get(i)).get("name")
					);
				}
			}

			//parts-img
			menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

			//childConfig情報要取得
			childConfigPath = "childConfig.plist";
			leadTextView.setText((String) paramDict.get("childHealthLead"));
			// Turns web addresses, email addresses and phone numbers in the lead text into
			// tappable links.
			Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

			noChildLabel.setText((String) paramDict.get("noChildData"));

			loadData();
		} catch (FileNotFoundException | NullPointerException e) {
		}

		// Only a non-modal screen reports the change to the activity.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}

		return rootView;
	}

	/**
	 * Reads the child list from childConfigPath, which onCreateView sets before calling this, and
	 * rebuilds the adapter each time, so it can be called again to refresh.
	 */
	public void loadData() {
		try {
			@SuppressWarnings("unchecked")
			final ArrayList<Object> tmpArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
			childArray = tmpArray;
			// An empty list shows the no-data label; INVISIBLE hides it without giving up its
			// space.
			noChildData.setVisibility(
				(childArray.size() > 0) ? View.INVISIBLE : View.VISIBLE
			);

			// The resource id 0 is never used because getView inflates child_cell itself.
			final ArrayAdapter<Object> customAdapter = new ArrayAdapter<Object>(mainActivity, 0, childArray){
				@Override
				public View getView(int position, View convertView, final ViewGroup parent) {
					// Scaling runs only when a row is first inflated, so recycled rows are not
					// scaled twice.
					if(convertView == null){
						convertView = mainActivity.getLayoutInflater().inflate(R.layout.child_cell, null);
						convertView.setLayoutParams(new ListView.LayoutParams(
								width,
								(int) (44 * factor)
						));
						TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
						textLabel.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								textLabel.getTextSize() * factor
						);
					}

					final HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

					((TextView) convertView.findViewById(R.id.text_label)).setText((String) data.get("name"));
					return convertView;
				}

				@Override
				public boolean isEnabled(int position){
					//すべてenabled状態に
					return true;
				}
			};
			childListView.setAdapter(customAdapter);

			childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent,
						View view,
						int position,
						long id
				) {
					toDetail(position);
				}
			});
		} catch (FileNotFoundException | NullPointerException e) {
		}
	}

	/**
	 * Ignores the tap if this screen or the activity is locked; otherwise locks this screen and
	 * opens the record screen with the row index as childID, marked as pushed, with the current
	 * viewCode.
	 */
	private void toDetail(int index) {
		if (locked) {
			return;
		}
		if (mainActivity.locked) {
			//mainActivityでlockされているようなら反応しない
			return;
		}
		setLock();
		final Fragment fragment =  new ChildHealthRecordFragment();
		//pushed = modalとして表示
		Bundle args = new Bundle();
		args.putInt("childID", index);
		args.putBoolean("pushed", true);
		args.putString("viewCode", viewCode);
		fragment.setArguments(args);

		mainActivity.addModal(fragment);
	}

	@Override
	public Animation onCreateAnimation(final int transit, final boolean enter, int nextAnim) {
		// Opening slides the new screen in from the right and the old one out to the left; closing
		// reverses this. Other transitions use the default.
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
	 * The Handler runs on the thread that calls this, the UI thread from the click handlers, so
	 * the flag is cleared there after 500 ms.
	 */
	private void setLock() {
		locked = true;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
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

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
