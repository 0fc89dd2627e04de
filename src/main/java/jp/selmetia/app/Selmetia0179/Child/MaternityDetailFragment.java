/*
 * Shows one maternity item's subject and text, passed as a serialized map in the arguments. The
 * toolbar title comes from the menu plist entry matching viewCode. onCreateView scales the
 * toolbar, divider, labels and back button by the display width over 320. It then fills the texts,
 * makes links in the body tappable and looks up the title. The back button closes the fragment
 * through MainActivity.removeModal.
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class MaternityDetailFragment extends Fragment implements OnTouchListener {

    private MainActivity mainActivity;
    private String viewCode;
    private HashMap<String, String> maternity;
    private HashMap<String, String> fileNames;

    private int width;
    private int height;
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_maternity_detail, container, false);

        final MaternityDetailFragment fragment = this;

        // Scales by the display width, not a container's; a 720 px wide display gives 2.25.
        factor = (float)mainActivity.getDisplaySize().x / 320.0f;

        fileNames = mainActivity.fileNames;

        // toolbar
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        // タイトル
        TextView title_label = (TextView)view.findViewById(R.id.title_label);
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        // line
        FrameLayout line_view = (FrameLayout)view.findViewById(R.id.line_view);
        // Full width with scaled height and scaled margins, pinned top-left.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(line_view.getLayoutParams().height * factor));
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins((int)(((MarginLayoutParams)line_view.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams)line_view.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams)line_view.getLayoutParams()).rightMargin * factor), (int)(((MarginLayoutParams)line_view.getLayoutParams()).bottomMargin * factor));
        line_view.setLayoutParams(lp);

        // 件名
        TextView subject_label = (TextView)view.findViewById(R.id.subject_label);
        subject_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, subject_label.getTextSize() * factor);
        // The subject wraps its content; only its margins are scaled here, since its text size was
        // scaled just above.
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins((int)(((MarginLayoutParams)subject_label.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams)subject_label.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams)subject_label.getLayoutParams()).rightMargin * factor), (int)(((MarginLayoutParams)subject_label.getLayoutParams()).bottomMargin * factor));
        subject_label.setLayoutParams(lp);

        // 本文
        TextView text_view = (TextView)view.findViewById(R.id.text_view);
        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_view.getTextSize() * factor);

        // 戻るボタン
        Button back_button = (Button)view.findViewById(R.id.back_button);

        // 戻るボタンの矢印画像
        Bitmap chevron_bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);

        // 戻るボタンの矢印画像を180°回転させる
        Matrix matrix = new Matrix();
        matrix.postRotate(180.0f);
        Bitmap rotated_chevron_bitmap = Bitmap.createBitmap(chevron_bitmap, 0, 0, chevron_bitmap.getWidth(), chevron_bitmap.getHeight(), matrix, true);

        // 戻るボタンの矢印画像を着色する
        Canvas canvas = new Canvas(rotated_chevron_bitmap);
        // SRC_IN keeps the arrow's shape and paints it in the tint colour.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable chevron = new BitmapDrawable(mainActivity.getResources(), rotated_chevron_bitmap);
        // Bounds must be set before setCompoundDrawables; with factor 2.25, a 90 px arrow is drawn
        // 67 px wide.
        chevron.setBounds(0, 0, (int)(rotated_chevron_bitmap.getWidth() * factor / 3.0f), (int)(rotated_chevron_bitmap.getHeight() * factor / 3.0f));
        back_button.setCompoundDrawables(chevron, null, null, null);

        back_button.setLayoutParams(new FrameLayout.LayoutParams((int)(back_button.getLayoutParams().width * factor), LayoutParams.MATCH_PARENT));
        back_button.setPadding((int)(back_button.getPaddingLeft() * factor), 0, (int)(back_button.getPaddingRight() * factor), 0);
        back_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, back_button.getTextSize() * factor);

        back_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mainActivity.removeModal(fragment);
            }
        });

        // viewCode is read only when "pushed" is true. Otherwise it stays null, no menu code
        // equals null, and the title keeps the layout's text.
        if (getArguments() != null) {

            boolean pushed = getArguments().getBoolean("pushed", false);

            if (pushed) {

                viewCode = getArguments().getString("viewCode");
            }
        }

        // Expects a HashMap of strings with "subject" and "text" keys.
        maternity = (HashMap<String, String>)getArguments().getSerializable("maternity");

        subject_label.setText(maternity.get("subject"));
        text_view.setText(maternity.get("text"));

        // Runs after setText because it scans the current text, turning web addresses, email
        // addresses and phone numbers into clickable spans.
        Linkify.addLinks(text_view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        try {

            InputStream isMenu = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            PlistParser plistParser = new PlistParser();
            ArrayList<Object> menu = (ArrayList<Object>)plistParser.parse(isMenu);

            // Each matching menu entry sets the title, so the last match wins.
            for (int i = 0; i < menu.size(); ++i) {

                if (((HashMap<String, String>)menu.get(i)).get("code").equals(viewCode)) {

                    title_label.setText(((HashMap<String, String>)menu.get(i)).get("name"));
                }
            }
        }
        catch (FileNotFoundException fe) {

        }

        return view;
    }

    /**
     * On open, this view slides in from the right and the old one slides out left; on close, the
     * directions reverse; other transits fall back to the default.
     */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {

            if (enter) {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {

            if (enter) {

                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {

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

        // Stored here because onCreateView uses mainActivity for sizing, resources and file paths.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A pressed image view gets a translucent dark filter; up or cancel reapplies the tint
        // with SRC_IN.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            ImageView imageView = (ImageView)v;
            imageView.setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            ImageView imageView = (ImageView)v;
            imageView.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Not consuming the event lets other handling on the view still run.
        return false;
    }
}
