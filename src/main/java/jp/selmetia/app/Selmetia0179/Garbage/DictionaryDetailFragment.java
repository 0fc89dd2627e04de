/*
 * Shows the detail screen for one dictionary entry, which arrives in the fragment arguments
 * together with a view code. onCreateView scales the toolbar, labels and back button by factor,
 * fills in the name and comment, and reads the menu plist to set the title. It then reads the type
 * plist to find the entry's type, showing its name and icon and keeping the row for the type
 * control. The back button removes this modal, and the type control pushes a TypeDetailFragment.
 * Both share a short tap lock, and onAttach must run before onCreateView because layout reads
 * mainActivity.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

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

public class DictionaryDetailFragment extends Fragment implements View.OnTouchListener {
    /**
     * Entry read from the "dictionary" argument; only its "name", "comment" and "typeID" values
     * are read.
     */
    private HashMap<String, String> dictionary;
    /**
     * Type row whose typeID equals the entry's. It is reset to null on each onCreateView and stays
     * null when no row matches or reading fails, so the type control then opens nothing.
     */
    private HashMap<String, String> typeItem;
    /**
     * Maps data keys such as "data:menu" to file names under the app's files directory; taken from
     * mainActivity.
     */
    private HashMap<String, String> fileNames;
    private String viewCode;

    private MainActivity mainActivity;
    /**
     * Set by setLock and cleared 500 ms later; both click listeners return early while it is true.
     */
    private boolean locked = false;
    /**
     * Width divided by 320. A 640 px container gives 2.0, so a 44 px toolbar height becomes 88 px.
     */
    private float factor;
    private int width;
    private int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dictionary_detail, container, false);

        // getWidth returns 0 for a container that has not been measured yet, which would make
        // factor 0 and collapse every scaled size below.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float) width / 320;

        // toolbarの設定
        FrameLayout toolbar = (FrameLayout) rootView.findViewById(R.id.toolbar);
        // Only the height from the layout XML is scaled; the width is carried over unchanged.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));
        TextView titleLabel = (TextView) rootView.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the scaled size is set in COMPLEX_UNIT_PX to avoid
        // applying density scaling a second time.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // abstracts viewの領域を確保
        LinearLayout abstractsView = (LinearLayout) rootView.findViewById(R.id.abstracts_view);
        abstractsView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (abstractsView.getLayoutParams().height * factor)));
        TextView nameLabel0 = (TextView) rootView.findViewById(R.id.name_label0);
        nameLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel0.getTextSize() * factor);
        TextView nameLabel = (TextView) rootView.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
        TextView typeLabel0 = (TextView) rootView.findViewById(R.id.type_label0);
        typeLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel0.getTextSize() * factor);
        TextView typeLabel = (TextView) rootView.findViewById(R.id.type_label);
        typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
        TextView commentLabel0 = (TextView) rootView.findViewById(R.id.comment_label0);
        commentLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabel0.getTextSize() * factor);
        final TextView commentTextView = (TextView) rootView.findViewById(R.id.comment_text_view);
        commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentTextView.getTextSize() * factor);

        // typeItemを初期化
        typeItem = null;
        fileNames = mainActivity.fileNames;
        viewCode = getArguments().getString("viewCode");
        dictionary = (HashMap<String, String>) getArguments().getSerializable("dictionary");

        // 辞書表示
        nameLabel.setText(dictionary.get("name"));
        commentTextView.setText(dictionary.get("comment"));
        // Turns web links, email addresses and phone numbers in the comment text into tappable
        // links.
        Linkify.addLinks(commentTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        // 品目情報を表示
        try {
            // menuListの読み込み
            PlistParser menuParser = new PlistParser();
            // The path is the files directory, a slash and the mapped name. A missing file throws
            // FileNotFoundException and skips everything left in the try block.
            ArrayList<HashMap<String, String>> menuList = (ArrayList<HashMap<String, String>>)
                    menuParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

            // titleLabelにmenuListのnameを表示
            for (int i = 0; i < menuList.size(); i++) {
                // There is no break, so when several menu rows share the code the last one sets
                // the title. With no match the title keeps its layout text.
                if (menuList.get(i).get("code").equals(viewCode)) {
                    titleLabel.setText(menuList.get(i).get("name"));
                }
            }

            // typeListの読み込み
            PlistParser typeParser = new PlistParser();
            ArrayList<HashMap<String, String>> typeList = (ArrayList<HashMap<String, String>>)
                    typeParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/type")));

            // typeIDが一致する要素を抽出
            for (int i = 0; i < typeList.size(); i++) {
                // A type row without "typeID" throws NullPointerException here, which ends the
                // search with typeItem still null.
                if (typeList.get(i).get("typeID").equals(dictionary.get("typeID"))) {
                    typeItem = typeList.get(i);

                    typeLabel.setText(typeItem.get("name"));

                    // Builds an image key such as "image:1/type3" for typeID "3", then falls back
                    // to the default key when fileNames has no such entry.
                    String imagePath = "image:1/type" + typeItem.get("typeID");
                    if (fileNames.get(imagePath) == null) {
                        imagePath = "image:1/type_default";
                    }

                    ImageView iconImageView = (ImageView) rootView.findViewById(R.id.icon_view);
                    iconImageView.setImageBitmap(mainActivity.decodeFile(imagePath));

                    break;
                }
            }
        } catch (FileNotFoundException | NullPointerException e) {}

        // backButtonのimage設定
        final Button backButton = (Button) rootView.findViewById(R.id.back_button);

        Bitmap origin = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mat = new Matrix();
        mat.postRotate(180);
        // Rotating the right-arrow resource by 180 degrees gives a left-pointing back arrow.
        Bitmap image = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), mat, true);

        // アイコン色で塗りつぶす
        Canvas canvas = new Canvas(image);
        // SRC_IN keeps the arrow's alpha shape and replaces its colors with tintColor.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);

        Drawable imageDrawable = new BitmapDrawable(mainActivity.getResources(), image);
        // setCompoundDrawables uses the bounds as given, so they must be set here. The arrow is a
        // third of its bitmap size times factor, for example 60 px at factor 2 gives 40 px.
        imageDrawable.setBounds(0, 0, (int) (image.getWidth() * factor / 3), (int) (image.getHeight() * factor / 3));
        backButton.setCompoundDrawables(imageDrawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        // backButtonを押下した時の処理
        final DictionaryDetailFragment that = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps a quick double tap from asking mainActivity to remove this fragment twice.
                if (locked) return;
                setLock();

                mainActivity.removeModal(that);
            }
        });

        // toTypeDetailControlを押下した時の処理
        final LinearLayout toTypeDetailControl = (LinearLayout) rootView.findViewById(R.id.to_type_detail_control);
        toTypeDetailControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                // The lock is taken even when typeItem is null, so the control is briefly dead
                // without opening anything.
                setLock();

                if (typeItem != null) {
                    Fragment detailFragment = new TypeDetailFragment();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("typeItem", typeItem);
                    bundle.putBoolean("pushed", true);
                    // "1/type" is the same type data the type list and icons above are read from.
                    bundle.putString("viewCode", "1/type");
                    detailFragment.setArguments(bundle);

                    // 画面遷移
                    mainActivity.addModal(detailFragment);
                }
            }
        });

        return rootView;
    }

    private void setLock() {
        // 連続でボタンを押下できないようにする
        this.locked = true;
        // 0.5秒後にロックを解除する
        Handler handler = new Handler();
        // The Handler is created on the calling thread, the UI thread for click listeners, so the
        // unlock runs on that same thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open transitions slide the new screen in from the right and the old one out to the left.
        // Close transitions do the reverse, and any other transit falls back to the default.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here means an activity other than MainActivity throws ClassCastException when
        // attaching.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Darkens an ImageView with a translucent black filter while it is pressed and restores
        // the tint on release or cancel. Returning false lets the view's own click handling still
        // run.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
