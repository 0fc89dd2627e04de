/*
 * Shows one FAQ entry (question, answer and their two images) that the list screen pushes, scaling
 * every size from the inflated layout by the ratio of screen width to 320. The entry map and view
 * code come from the arguments only when "pushed" is true; otherwise the labels keep the layout's
 * own text. The title is looked up in the menu plist by matching each entry's "code" against the
 * view code, and the back button asks MainActivity to remove this fragment as a modal. onAttach
 * must run before onCreateView, because the view setup reads mainActivity throughout.
 */
package jp.selmetia.app.Selmetia0179.Generic;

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

public class FAQDetailFragment extends Fragment implements View.OnTouchListener {
	
    private MainActivity mainActivity;
    
    private String viewCode;
    
    private HashMap<String, String> faq;
    private HashMap<String, String> fileNames;
    
    private int width;
    private int height;
    /**
     * Ratio of the display width to 320, applied to every layout size, margin and text size; for
     * example, a 640 px wide display gives 2.0, so a 44 px toolbar becomes 88 px.
     */
    private float factor;

    // ********************************************************************************
	// Fragment Life Cycle
	// ********************************************************************************
    
    /**
     * レイアウトファイルの生成（UIのセットなど）を行います。
     * （オブジェクト生成ではここでViewは生成されません）
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトファイルを設定
    	View view = inflater.inflate(R.layout.fragment_faq_detail, container, false);
    	
		// 画像サイズ変換のためのファクターを設定
		factor = mainActivity.getDisplaySize().x / (float) 320;

        // 辞書を生成
        fileNames = mainActivity.fileNames;
        
		// レイアウトの調整
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		// Only the height is scaled; the width keeps the value inflated from the layout.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
			toolbar.getLayoutParams().width,
			(int) (toolbar.getLayoutParams().height * factor)
		));

		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		// getTextSize returns pixels, so the new size is set in pixel units; a unit such as sp
		// would apply display density a second time.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		FrameLayout lineView = (FrameLayout)view.findViewById(R.id.line_view);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			(int) (lineView.getLayoutParams().height * factor)
		);
		lineParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Each margin is read from the old params before setLayoutParams replaces them, so this
		// call must come before the lineView.setLayoutParams call that follows.
		lineParams.setMargins(
			(int) (((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).leftMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).topMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).rightMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).bottomMargin * factor)
		);
		lineView.setLayoutParams(lineParams);
		
		TextView questionLabel = (TextView)view.findViewById(R.id.question_label);
		questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionLabel.getTextSize() * factor);

		LinearLayout.LayoutParams questionLabelParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		questionLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
		questionLabelParams.setMargins(
			(int) (((ViewGroup.MarginLayoutParams)questionLabel.getLayoutParams()).leftMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)questionLabel.getLayoutParams()).topMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)questionLabel.getLayoutParams()).rightMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)questionLabel.getLayoutParams()).bottomMargin * factor)
		);
		questionLabel.setLayoutParams(questionLabelParams);

		TextView answerTextView = (TextView)view.findViewById(R.id.answer_text_view);
		answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerTextView.getTextSize() * factor);

		ImageView questionImageView = (ImageView)view.findViewById(R.id.question_image_view);
		ImageView answerImageView = (ImageView)view.findViewById(R.id.answer_image_view);

		FrameLayout.LayoutParams questionImageViewParams = new FrameLayout.LayoutParams(
			(int) (questionImageView.getLayoutParams().width * factor),
			(int) (questionImageView.getLayoutParams().height * factor)
		);
		questionImageViewParams.gravity = Gravity.TOP | Gravity.RIGHT;
		// The image is pinned top-right, so only the top and right margins are scaled, and left
		// and bottom are forced to 0.
		questionImageViewParams.setMargins(
			0,
			(int) (((ViewGroup.MarginLayoutParams)questionImageView.getLayoutParams()).topMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)questionImageView.getLayoutParams()).rightMargin * factor),
			0
		);
		questionImageView.setLayoutParams(questionImageViewParams);

		FrameLayout.LayoutParams answerImageViewParams = new FrameLayout.LayoutParams(
			(int) (answerImageView.getLayoutParams().width * factor),
			(int) (answerImageView.getLayoutParams().height * factor)
		);
		answerImageViewParams.gravity = Gravity.TOP | Gravity.RIGHT;
		answerImageViewParams.setMargins(
			0,
			(int) (((ViewGroup.MarginLayoutParams)answerImageView.getLayoutParams()).topMargin * factor),
			(int) (((ViewGroup.MarginLayoutParams)answerImageView.getLayoutParams()).rightMargin * factor),
			0
		);
		answerImageView.setLayoutParams(answerImageViewParams);

		Button backButton = (Button)view.findViewById(R.id.back_button);

		// 右矢印を180度回転させて戻るボタンのアイコンにする
		Bitmap backButtonBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		// A 180 degree rotation turns the right-arrow resource into a left-pointing back arrow, so
		// no separate drawable is needed.
		Matrix mtx = new Matrix();
		mtx.postRotate(180);
		backButtonBitmap = Bitmap.createBitmap(backButtonBitmap, 0, 0, backButtonBitmap.getWidth(), backButtonBitmap.getHeight(), mtx, true);

		// SRC_IN keeps the arrow's alpha shape but replaces every visible pixel with the
		// activity's tint colour.
		Canvas g = new Canvas(backButtonBitmap);
		g.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);

		Drawable d = new BitmapDrawable(mainActivity.getResources(), backButtonBitmap);
		// setCompoundDrawables draws with these bounds as given, so the icon is shown at a third
		// of the bitmap size times factor; for example, a 60 px wide bitmap with factor 2.0 is
		// drawn 40 px wide.
		d.setBounds(0, 0, (int) (backButtonBitmap.getWidth() * factor / 3), (int) (backButtonBitmap.getHeight() * factor / 3));
		backButton.setCompoundDrawables(d, null, null, null);

		backButton.setLayoutParams(new FrameLayout.LayoutParams(
			(int) (backButton.getLayoutParams().width * factor),
			ViewGroup.LayoutParams.MATCH_PARENT
		));

		backButton.setPadding(
			(int) (backButton.getPaddingLeft() * factor),
			0,
			(int) (backButton.getPaddingRight() * factor),
			0
		);

		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

		// Inside the anonymous listener `this` is the listener, so the fragment is captured here
		// to be passed to removeModal.
		final FAQDetailFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.removeModal(that);
			}
		});
        
        // ViewCode、FAQの各内容の設定を行う。
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            // 表示対象となるViewCode
            viewCode = getArguments().getString("viewCode");

            // The map uses either "subject"/"text" or "question"/"answer" keys, so each label
            // below falls back from the first key to the second.
            faq = (HashMap<String, String>) getArguments().getSerializable("faq");

            // 質問部分の設定
            questionLabel.setText((faq.get("subject") != null) ? faq.get("subject") : faq.get("question"));
            
            // 回答部分の設定
            answerTextView.setText((faq.get("text") != null) ? faq.get("text") : faq.get("answer"));
            // The image key is "image:" followed by the view code and a suffix; for example, view
            // code "A1" gives "image:A1_question".
            questionImageView.setImageBitmap(mainActivity.decodeFile(String.format("image%s_question", ":" + viewCode)));
            answerImageView.setImageBitmap(mainActivity.decodeFile(String.format("image%s_answer", ":" + viewCode)));

            // A missing menu file only leaves the title at its layout text; the loop does not
            // break, so if several entries match, the last one's name is shown.
            try {
                // メニューからタイトルを設定
                ArrayList<Object> menuList = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
                for (int i = 0; i < menuList.size(); i++) {
                    if (((HashMap<String, String>) menuList.get(i)).get("code").equals(viewCode)) {
                        titleLabel.setText(((HashMap<String, String>) menuList.get(i)).get("name"));
                    }
                }
            } catch (FileNotFoundException e) {
            }
        }

        // URL・メールアドレス・電話番号をリンクとして表示する
        Linkify.addLinks(answerTextView, Linkify.ALL);

		// Linkify has already turned URLs, e-mail addresses and phone numbers in the answer into
		// links, whether or not the arguments filled the answer text.
		return view;
	}

    /**
     * フラグメントのアニメーションをpushならスライドインにします。
     * @return アニメーションを返します。
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    	// Opening slides the entering fragment in from the right and the leaving one out to the
    	// left; closing reverses both directions, and any other transit uses the default
    	// animation.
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
     * オブジェクト生成時(Activityに所属された際)に参照を保存します。
     */
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) activity;
    }
    
    /**
     * ボタンタップ時の処理を記述します
     */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
        // Darkens the touched ImageView with a translucent black filter while pressed and restores
        // the tint on release or cancel; returning false lets the click listener still receive the
        // tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
