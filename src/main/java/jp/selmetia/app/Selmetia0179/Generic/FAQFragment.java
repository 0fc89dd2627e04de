/*
 * Lists the FAQ for one view code: a plist of categories is flattened into separator rows, each
 * followed by its question rows, and tapping a question pushes FAQDetailFragment through addModal
 * with that row's map. In pushed mode, where the arguments carry pushed=true, a view code and a
 * category anchor, the back button shows, the menu button hides and the list scrolls to the
 * anchored category. In root mode the view code comes from the activity, the back button hides and
 * the activity is notified through onFragmentChanged. The menu button, the back button and the
 * item taps share the `locked` flag, which setLock sets and clears after 500 ms so that rapid
 * repeated taps are ignored.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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

public class FAQFragment extends Fragment implements View.OnTouchListener {
	
    private MainActivity mainActivity;

    /**
     * True for 500 ms after any handled tap; the menu, back and item handlers all return early
     * while it is set.
     */
    private boolean locked = false;
    
    private String viewCode;

    private int width;
    private int height;
    /**
     * Ratio of the main container width to 320; the detail screen uses the display width instead.
     */
    private float factor;

    /**
     * Position in the flattened row list of the separator whose categoryID equals anchor; it stays
     * 0 when no category matches.
     */
    private int indexNumber = 0;
    /**
     * categoryID to scroll to, taken from the arguments in pushed mode and 0 otherwise.
     */
    private int anchor = 0;
    
    private HashMap<String, String> fileNames;
    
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
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        // 画面サイズ
        width = this.mainActivity.mainContainer.getWidth();
        // Both sizes are read from the activity's container view, so they reflect its measured
        // size at the moment this view is created.
        height = this.mainActivity.mainContainer.getHeight();
		
		// 画像サイズ変換のためのファクターを設定
		factor = width / (float) 320;

        // タイトル
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
			toolbar.getLayoutParams().width,
			(int) (toolbar.getLayoutParams().height * factor)
		));
		
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
            (int) (menuButton.getLayoutParams().width * factor),
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        menuButton.setPadding(
            (int) (menuButton.getPaddingLeft() * factor),
            0,
            (int) (menuButton.getPaddingRight() * factor),
            0
        );
        // Registers onTouch below for the pressed-state tint; ImageButton is an ImageView, so the
        // cast in onTouch holds.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early during the 500 ms lock, so a double tap does not open the menu
                // twice.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        // 戻るボタン
    	Button backButton = (Button)view.findViewById(R.id.back_button);

        Bitmap arrowBitmap = BitmapFactory.decodeResource(this.mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mtx = new Matrix();
        mtx.postRotate(180);
        arrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), mtx, true);

        Canvas g = new Canvas(arrowBitmap);
        g.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        
        Drawable d = new BitmapDrawable(this.mainActivity.getResources(), arrowBitmap);
        d.setBounds(0, 0, (int)(arrowBitmap.getWidth() * factor / 3), (int)(arrowBitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(d, null, null, null);
        
        backButton.setLayoutParams(new FrameLayout.LayoutParams(
            (int)(backButton.getLayoutParams().width * factor),
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        backButton.setPadding(
            (int)(backButton.getPaddingLeft() * factor),
            0,
            (int)(backButton.getPaddingRight() * factor),
            0
        );
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        final FAQFragment that = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(that);
            }
        });

        // ViewCode、FAQの各内容の設定を行う。
        // 辞書を生成
        fileNames = mainActivity.fileNames;

        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            // 表示対象となるViewCode
            viewCode = getArguments().getString("viewCode");

            // 表示対象となるインデックス番号
            anchor = getArguments().getInt("anchor", 0);

            // A pushed list is left through the back button, so the menu button is hidden but
            // keeps its space (INVISIBLE, not GONE).
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            // In root mode the activity's current view code decides which FAQ file is read.
            viewCode = this.mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        // A missing file or a null lookup abandons the rest of this block, which leaves the title
        // unset, the list without an adapter and the menu icon unset; the notification after the
        // block still runs.
        try {
            // メニューからタイトルを設定
            final ArrayList<Object> menuList = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(this.mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuList.size(); i++) {
                if (((HashMap<String, String>) menuList.get(i)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String, String>) menuList.get(i)).get("name"));
                }
            }

            // FAQのリストデータを生成
            ArrayList<Object> _rows = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(this.mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            // Flattens the categories into one list; for example, categories of 2 and 3 questions
            // give [sep, q, q, sep, q, q, q], and if the anchor matches the second category,
            // indexNumber becomes 3.
            final ArrayList<Object> rows = new ArrayList<Object>();
            for (int i = 0; i < _rows.size(); i++) {
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("subject", ((HashMap<String, String>) _rows.get(i)).get("category"));
                row.put("isCategory", "1");
                rows.add(row);
                
                // categoryID is stored as a string and parsed here, and a non-numeric value throws
                // NumberFormatException; if several categories match, the last one wins.
                if (Integer.parseInt(((HashMap<String, String>) _rows.get(i)).get("categoryID")) == anchor) {
                    indexNumber = rows.size() - 1;
                }
                
                // Question maps are added as they are, so their keys ("subject" or "question", and
                // so on) reach the detail screen unchanged.
                ArrayList<Object> _elements = (ArrayList<Object>) ((HashMap) _rows.get(i)).get("QandA");
                for (int j = 0; j < _elements.size(); j++) {
                    rows.add(_elements.get(j));
                }
            }
            
            ListView faqListView = (ListView)view.findViewById(R.id.faq_list_view);
            // The resource id is 0 because getView inflates its own layouts and never uses the
            // adapter's default view creation.
            ArrayAdapter<Object> faqListAdapter = new ArrayAdapter<Object>(this.mainActivity, 0, rows) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    HashMap<String, String> item = (HashMap<String, String>) this.getItem(position);
                    // Rows marked with "isCategory" use the separator layout; all other rows are
                    // question cells.
                    int resId = (item.get("isCategory") == null) ? R.layout.faq_cell : R.layout.separator;
                    View view = convertView;
                    
                    // A recycled view is reused only when its view id equals the chosen layout's
                    // resource id; otherwise a new view is inflated, so the scaling below is
                    // applied once to each new view and never again to a reused one.
                    if ((convertView == null) || (convertView.getId() != resId)) {
                        view = mainActivity.getLayoutInflater().inflate(resId, null);

                        TextView titleLabel = (TextView)view.findViewById(R.id.text_label);
                        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

                        // At base width, question cells are 320 by 44 units and separators 320 by
                        // 20; with factor 2.0 these become 640 by 88 and 640 by 40 pixels.
                        if (resId == R.layout.faq_cell) {
                            // セルのサイズ調整
                            view.setLayoutParams(new AbsListView.LayoutParams(
                                (int)(320 * factor),
                                (int)(44 * factor)
                            ));
                        } else {
                            // title separator
                            // セルのサイズ調整
                            view.setLayoutParams(new AbsListView.LayoutParams(
                                (int)(320 * factor),
                                (int)(20 * factor)
                            ));
                        }
                    }
                    
                    // Every question cell shows the same icon, keyed by the view code with the
                    // "_question" suffix, which is the same key the detail screen uses for its
                    // question image.
                    if (resId == R.layout.faq_cell) {
                        ((ImageView) view.findViewById(R.id.icon_view)).setImageBitmap(mainActivity.decodeFile(String.format("image%s", ":" + viewCode + "_question")));
                    }

                    TextView titleLabel = (TextView)view.findViewById(R.id.text_label);
                    // Separators and question rows both carry "subject", while some question rows
                    // use "question" instead, so the label falls back to that key.
                    titleLabel.setText((item.get("subject") != null) ? item.get("subject") : item.get("question"));
                    titleLabel.setEllipsize(TextUtils.TruncateAt.END);
                    
                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    HashMap<String, String> item = (HashMap<String, String>) this.getItem(position);
                    // Separator rows return false, so they cannot be tapped or selected.
                    return item.get("isCategory") == null;
                }
            };
            
            faqListView.setAdapter(faqListAdapter);
            faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The activity's own lock is checked too, so a tap is dropped while either
                    // lock is held.
                    if (locked || mainActivity.locked) return;
                    setLock();
                    HashMap<String, String> _row = (HashMap<String, String>) ((ListView) parent).getItemAtPosition(position);
                    
                    Fragment newFragment = new FAQDetailFragment();
                    
                    Bundle bundle = new Bundle();
                    // The row's HashMap is passed as Serializable under "faq", which is the key
                    // the detail screen reads back.
                    bundle.putSerializable("faq", _row);
                    bundle.putBoolean("pushed", true);
                    bundle.putString("viewCode", viewCode);
                    newFragment.setArguments(bundle);
                    
                    mainActivity.addModal(newFragment);
                }
            });
            
            // インデックス番号へ移動
            faqListView.setSelection(this.indexNumber);
            
            // アイコンの生成
            menuButton.setImageBitmap(this.mainActivity.decodeFile("icon" + ":menu" + "@2x"));
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
            
        }
        
        // Only the root list notifies the activity; a pushed list is shown as a modal above it.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            this.mainActivity.onFragmentChanged();
        }

		return view;
	}

    /**
     * フラグメントのアニメーションをpushならスライドインにします。
     * @return アニメーションを返します。
     */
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
		}

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // ********************************************************************************
    // Private Methods
    // ********************************************************************************
    
    /**
     * 連続タップ防止のため500ミリ秒間ロックします。
     */
    private void setLock() {
        // Each call schedules its own reset, and the delay is not cancelled; for example, calls at
        // 0 ms and 300 ms both lock, and the first reset unlocks at 500 ms.
        this.locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }
    
    /**
     * オブジェクト生成時(Activityに所属された際)に参照を保存します。
     */
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        this.mainActivity = (MainActivity) activity;
    }

    /**
     * ボタンタップ時の処理を記述します
     */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
        // On press, the menu icon is dimmed with translucent black; on release or cancel, the tint
        // is restored. Returning false lets the click listener still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
