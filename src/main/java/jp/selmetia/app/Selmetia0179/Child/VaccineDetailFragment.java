/*
 * Shows one vaccine or maternity entry passed in the arguments as a heading and a body text, with
 * web addresses, email addresses and phone numbers in the body made clickable. The title comes
 * from the menu plist entry whose code matches the passed view code. Sizes scale by display width
 * over 320, and the back button asks the activity to remove this modal. onAttach sets mainActivity
 * before onCreateView uses it.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class VaccineDetailFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;

    private HashMap<String, String> fileNames;

    private String viewCode;

    private int height, width;
    private float factor;

    private HashMap<String, String> vaccine;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_vaccine_detail, container, false);

        // Scales by the display width rather than a container width; a 1080-pixel display gives
        // 3.375.
        factor = (float)mainActivity.getDisplaySize().x/320;

        fileNames = mainActivity.fileNames;


        FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height*factor)));

        TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);

        FrameLayout lineView = (FrameLayout)rootView.findViewById(R.id.line_view);
        // Replaces the line's layout params: width fills the parent, while height and all four
        // margins are the layout values times factor, with gravity top-left. The existing params
        // are cast to MarginLayoutParams to read the margins.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(lineView.getLayoutParams().height*factor));
        lineParams.gravity = Gravity.LEFT | Gravity.TOP;
        lineParams.setMargins((int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).leftMargin*factor), (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).topMargin*factor), (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).rightMargin*factor), (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).bottomMargin*factor));
        lineView.setLayoutParams(lineParams);


        TextView vaccineLabel = (TextView)rootView.findViewById(R.id.vaccine_label);
        vaccineLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, vaccineLabel.getTextSize()*factor);
        // Same margin scaling as the line view, but the label keeps wrap-content width and height.
        LinearLayout.LayoutParams vaccineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vaccineParams.gravity = Gravity.LEFT | Gravity.TOP;
        vaccineParams.setMargins((int)(((ViewGroup.MarginLayoutParams)vaccineLabel.getLayoutParams()).leftMargin*factor), (int)(((ViewGroup.MarginLayoutParams)vaccineLabel.getLayoutParams()).topMargin*factor), (int)(((ViewGroup.MarginLayoutParams)vaccineLabel.getLayoutParams()).rightMargin*factor), (int)(((ViewGroup.MarginLayoutParams)vaccineLabel.getLayoutParams()).bottomMargin*factor));
        vaccineLabel.setLayoutParams(vaccineParams);


        TextView textView = (TextView)rootView.findViewById(R.id.text_view);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()*factor);


        Button backButton = (Button)rootView.findViewById(R.id.back_button);
        // Captured so the click listener can pass this fragment to removeModal.
        final Fragment that = this;

        Bitmap icon = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
        Canvas c = new Canvas(rotatedBitmap);
        // app theme tint color
        c.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        d.setBounds(0, 0, (int) (rotatedBitmap.getWidth() * factor / 3), (int) (rotatedBitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(d, null, null, null);

        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        // There is no lock here, so each tap calls removeModal.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.removeModal(that);
            }
        });


        // viewCode is set only for pushed instances. Otherwise it stays null, no menu code equals
        // it, and the title keeps its layout text.
        if((getArguments() != null) && getArguments().getBoolean("pushed", false)){
            viewCode = getArguments().getString("viewCode");
        }


        // Requires arguments carrying a "vaccine" map; without them this line throws
        // NullPointerException.
        vaccine = (HashMap<String, String>)getArguments().getSerializable("vaccine");
        // Uses the "maternity" text when the map has no "vaccine" entry, so one screen serves both
        // kinds of entry.
        vaccineLabel.setText((vaccine.get("vaccine") != null)? vaccine.get("vaccine"): vaccine.get("maternity"));
        textView.setText(vaccine.get("text"));
        // Runs after setText because Linkify scans the text already in the view.
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);


        // Only a missing file is caught here; any other failure while parsing the menu propagates.
        try{
            ArrayList<Object> array = (ArrayList<Object>)(new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"))));
            for(int i=0; i<array.size(); i++){
                String code = ((HashMap<String, String>) array.get(i)).get("code");
                if(code.equals(viewCode)) titleLabel.setText(((HashMap<String, String>) array.get(i)).get("name"));
            }
        }
        catch (FileNotFoundException e) {
        }


        return rootView;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Same slide directions as a push-style navigation: opening slides in from the right, and
        // closing reverses it.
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
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity)activity;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press darkens the view with black at alpha 100 of 255, and release or cancel restores
        // the tint. It returns false so the touch is not consumed.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            ((ImageView) v).setColorFilter(mainActivity.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        return false;
    }

}
