/*
 * Shows one child's recommended vaccination periods in a WebView. The child is chosen by the
 * "childID" argument, an index into childConfig.plist. Its birth date and sex fill an HTML
 * template from the schedule plist through String.format. The page is loaded with the files
 * directory's "2/" folder as base URL. onAttach must run first to store MainActivity. The scale
 * factor here comes from the display width / 320, not from a container.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class VaccineScheduleFragment extends Fragment implements View.OnTouchListener {
	private MainActivity mainActivity;
	
	private int width, height;
	private float factor;
	
	/**
	 * Index into the child array, read from the "childID" argument; it must lie inside that array.
	 */
	private int childID;
	
	// ファイル/フォルダ名管理
	private HashMap<String, String> fileNames;
	
	public VaccineScheduleFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vaccine_schedule, container, false);
		
		Point displaySize = mainActivity.getDisplaySize();
		// A 720 px wide display gives a factor of 2.25, used for the toolbar, title and back
		// button.
		factor = (float) displaySize.x / 320;

        fileNames = mainActivity.fileNames;
		
		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
																toolbar.getLayoutParams().width,
																(int) (toolbar.getLayoutParams().height * factor)
																));

		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		final VaccineScheduleFragment that = this;
        Button backButton = (Button) view.findViewById(R.id.back_button);
        Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		Bitmap arrowRotated = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
		Canvas canvas = new Canvas(arrowRotated);
		canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		Drawable drawable = new BitmapDrawable(mainActivity.getResources(), arrowRotated);
		drawable.setBounds(0, 0, (int) (arrowRotated.getWidth() * factor / 3), (int) (arrowRotated.getHeight() * factor / 3));
		backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// This back button takes no lock, so each tap goes straight to removeModal.
        		mainActivity.removeModal(that);
        	}
        });
		
		// getArguments must be non-null here; if the key is missing, Bundle.getInt returns 0,
		// selecting the first child.
		childID = getArguments().getInt("childID");
		
		// A missing plist file is caught, which leaves the web view empty while the screen still
		// returns.
		try {
			WebView webView = (WebView) view.findViewById(R.id.web_view);
			
			titleLabel.setText("推奨期間一覧");
			
			PlistParser plistParser = new PlistParser();
			ArrayList<HashMap<String, Object>> childArray = (ArrayList<HashMap<String, Object>>) plistParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
			HashMap<String, Object> childMap = childArray.get(childID);
			
			int sex = 1;
			// Sex defaults to 1; only a stored value of 2 gives 2, and any other or missing value
			// ends up as "M".
			if (childMap.get("sex") != null && (Integer) childMap.get("sex") == 2) sex = 2;
			Date birth = (Date) childMap.get("birthday");
			Calendar calendar = Calendar.getInstance();
			// The birth date is split in the device's default time zone. Calendar months start at
			// 0, so March gives 2 and the +1 turns it into 3.
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTime(birth);
			int birthYear = calendar.get(Calendar.YEAR);
			int birthMonth = calendar.get(Calendar.MONTH) + 1;
			int birthDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			plistParser = new PlistParser();
			HashMap<String, Object> scheduleMap = (HashMap<String, Object>) plistParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/vaccine_schedule")));
			String htmlStr = (String) scheduleMap.get("html");
			// The template's format specifiers receive year, month, day, and then "F" or "M", in
			// that order.
			htmlStr = String.format(htmlStr, birthYear, birthMonth, birthDay, (sex == 2) ? "F" : "M");
			
			// Initial scale is 3 percent. With overview mode and a wide viewport, the page is laid
			// out at its own viewport width and zoomed out to fit.
			webView.setInitialScale(3);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// JavaScript is turned on, so scripts in the template run.
			webView.getSettings().setJavaScriptEnabled(true);
			// The base URL lets relative links and images in the template resolve inside the files
			// directory's "2" folder.
			webView.loadDataWithBaseURL("file://" + mainActivity.getFilesDir() + "/2/", htmlStr, "text/html", "UTF-8", null);
			
		} catch (FileNotFoundException e) {}
		
		return view;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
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
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	/**
	 * The view is cast to ImageView. Press darkens it with black at alpha 100; release or cancel
	 * restores the tint. Returning false lets other handlers still see the event.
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
