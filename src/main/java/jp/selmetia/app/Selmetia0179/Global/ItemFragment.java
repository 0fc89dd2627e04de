/*
 * Shows a searchable list of items read from property-list files, either as the main screen or as
 * a pushed modal, and opens a detail screen for the item tapped. onCreateView scales the views by
 * screen width, reads the menu file to set the title and build category orders, and loads the
 * items (or builds news with getAllNews). It then filters them with ItemCondition, sorts them,
 * records their IDs in read.plist and stores a normalized subject for matching. loadData builds
 * the adapter from itemArray and the current keyword, and search reruns it only when the
 * normalized keyword changes. onAttach must run before onCreateView because mainActivity is read
 * there, and setLock makes taps ignored for 500 ms.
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.ItemCondition;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

/**
 * 項目一覧画面クラス
 *
 */
public class ItemFragment extends Fragment implements OnTouchListener {
	// 親となるアクティビティクラス
	private MainActivity mainActivity;

	// タッチ無効フラグ
	private boolean locked = false;

	// 画面幅
	private int width;
	// 画面高さ
	private int height;
	// 画面幅の係数
	private float factor;

	// View
	private EditText keywordSearchBar;
	/**
	 * Its only action is hiding the soft keyboard; it does not clear the search text.
	 */
	private Button cancelButton2;
	private FrameLayout noDataView;
	/**
	 * Stays null until onCreateView reaches its assignment after loading; search checks it so no
	 * list is built from missing data.
	 */
	private ListView itemListView;

	// 検索キーワード
	private String keyword;
	// 検索キーワード（一時保存用）
	private String tmpKeyword;

	// 画面コード
	private String viewCode;
	// ファイル名
	private HashMap<String, String> fileNames;

	// 項目一覧
	private ArrayList<Object> itemArray;
	// 項目一覧の表示順番号のディクショナリ
	private HashMap<String, Integer> orders;
	// リストビューに設定するアダプタ
	private ArrayAdapter<Object> adapter = null;

	/**
	 * The container's width and height are only non-zero once it has been laid out; with a width
	 * of 0 the factor is 0 and every scaled size collapses.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// レイアウトファイルからViewを生成する
		View v = inflater
				.inflate(R.layout.fragment_item, container, false);

		// 画面幅、画面高さを取得する
		this.width = mainActivity.mainContainer.getWidth();
		this.height = mainActivity.mainContainer.getHeight();
		// Sizes in the layout are for a 320-unit-wide design; on a 720 px container the factor is
		// 2.25, so a 44-unit row becomes 99 px.
		this.factor = this.width / 320.0f;

		// タイトルラベル
		TextView titleLabel = (TextView) v.findViewById(R.id.title_label);
		// getTextSize returns pixels, so scaling it and setting it back with COMPLEX_UNIT_PX keeps
		// the units the same.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				titleLabel.getTextSize() * this.factor);

		// ツールバー
		FrameLayout toolbar = (FrameLayout) v.findViewById(R.id.toolbar);
		// The new params keep the inflated width and scale only the height.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(
				toolbar.getLayoutParams().width,
				(int) (toolbar.getLayoutParams().height * this.factor)));

		// メニューボタン
		ImageButton menuButton = (ImageButton) v
				.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor,
				PorterDuff.Mode.SRC_IN);
		menuButton
				.setLayoutParams(new FrameLayout.LayoutParams(
						(int) (menuButton.getLayoutParams().width * this.factor),
						FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int) (menuButton.getPaddingLeft() * this.factor),
				0, (int) (menuButton.getPaddingRight() * this.factor), 0);
		// onTouch darkens the icon on press and restores the tint on release; it returns false, so
		// the click listener below still fires.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps inside the 500 ms window started by setLock, so a double tap cannot
				// open the menu twice.
				if (locked)
					return;
				setLock();

				// メインコンテナにメニュー画面を表示する
				mainActivity.showMenu();
			}
		});

		// 戻るボタン
		final Button backButton = (Button) v.findViewById(R.id.back_button);
		Bitmap arrow = BitmapFactory.decodeResource(this.mainActivity
				.getResources(), R.drawable.right_arrow);
		// Bitmap編集のためのオブジェクトを生成
		Matrix matrix = new Matrix();
		// 回転角をセットする
		matrix.postRotate(180);
		// Rotating right_arrow by 180 degrees yields a left-pointing arrow for the back button.
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow
				.getHeight(), matrix, true);
		// 画像の色味を変える
		Canvas canvas = new Canvas(arrow);
		// SRC_IN keeps the bitmap's alpha and replaces its colour, so only the arrow shape takes
		// the tint.
		canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		BitmapDrawable arrowDrawable = new BitmapDrawable(this.mainActivity
				.getResources(), arrow);
		// setCompoundDrawables draws with these bounds rather than the intrinsic size, so they
		// must be set first; a 60 px arrow at factor 1 becomes 20 px.
		arrowDrawable.setBounds(0, 0, (int) (arrow.getWidth() * this.factor / 3.0f),
		        (int) (arrow.getHeight() * this.factor / 3.0f));
		backButton.setCompoundDrawables(arrowDrawable, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (backButton.getLayoutParams().width * this.factor),
				FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding(
				(int) (backButton.getPaddingLeft() * this.factor), 0,
				(int) (backButton.getPaddingRight() * this.factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton
				.getTextSize()
				* this.factor);

		// データ無しラベル
		TextView noDataLabel = (TextView) v.findViewById(R.id.no_data_label);
		noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel
				.getTextSize()
				* this.factor);

		// 辞書アイコン
		ImageView dictionaryIcon = (ImageView) v.findViewById(R.id.dictionary_icon);
		dictionaryIcon.setColorFilter(mainActivity.tintColor,
				PorterDuff.Mode.SRC_IN);

		// キーワード検索バー
		this.keywordSearchBar = (EditText) v.findViewById(R.id.keyword_search_bar);
		this.cancelButton2 = (Button) v.findViewById(R.id.cancel_button2);
		// キャンセルボタン2
		this.cancelButton2.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				this.cancelButton2.getTextSize()
						* this.factor);
		this.cancelButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// キーボードを隠す
				InputMethodManager inputMethodManager = (InputMethodManager) mainActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		// 「完了」ボタンが押された場合
		this.keywordSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// Enter on a hardware keyboard arrives with an action other than DONE and is
					// matched through the key event; the empty catch absorbs any exception from
					// this block, including one from search.
					if ( actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
						search(v.getText().toString());

						// キーボードを隠す
						InputMethodManager inputMethodManager = (InputMethodManager) mainActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {}
				// Returns true for every action, so the editor action is always treated as
				// handled.
				return true;
			}
		});
		// テキスト検索バーの入力があった場合
		this.keywordSearchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit; search returns early when the normalized text has not
				// changed, so this and the editor action do not reload twice.
				search(s.toString());
			}
		});

		// 戻るボタンが押された場合
		final ItemFragment that = this;
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked)
					return;
				// The lock keeps a second tap from removing the modal again before the first
				// removal has finished.
				setLock();

				// メインコンテナのモーダル画面を除去する
				mainActivity.removeModal(that);
			}
		});

		// メニューボタンの画像を設定する
		menuButton.setImageBitmap(this.mainActivity.decodeFile("icon:menu@2x"));

		// ファイル名を保持する
		this.fileNames = mainActivity.fileNames;

		// A FileNotFoundException or NullPointerException anywhere below is swallowed; the view is
		// still returned, and itemListView stays null when the failure comes before its
		// assignment.
		try {
			// The "pushed" flag, set by the item click handler below, selects modal mode; only
			// then is viewCode taken from the arguments instead of the activity.
			if (this.getArguments() != null
					&& this.getArguments().getBoolean("pushed", false)) {
				// モーダル画面として表示された場合
				// 画面コードを取得する
				this.viewCode = this.getArguments().getString("viewCode");

				// メニューボタンを非表示にする
				menuButton.setVisibility(View.INVISIBLE);
			} else {
				// メイン画面として表示された場合
				// 画面コードを取得する
				this.viewCode = mainActivity.viewCode;

				// 戻るボタンを非表示にする
				backButton.setVisibility(View.INVISIBLE);
			}

			// 画面名として画面コードのメニュー情報を設定する
			PlistParser plist = new PlistParser();
			// fileNames maps logical keys such as "data:menu" to file names inside the app's files
			// directory.
			ArrayList<Object> menuList = (ArrayList<Object>) plist.parse(new FileInputStream(
					this.mainActivity.getFilesDir() + "/" + this.fileNames.get("data:menu")));

			// 並び順のディクショナリを作成する
			this.orders = new HashMap<String, Integer>();
			// Entries "" and "0" are seeded so empty and zero categories have ranks; menu codes
			// such as "3/" add their menu index below.
			this.orders.put("", -1);
			this.orders.put("0", 0);

			// タイトルの設定と、カテゴリーの並び順の登録を行う
			for (int i = 0; i < menuList.size(); i++) {
				// If several menu entries share viewCode, the last one's name is kept as the
				// title.
				if (((HashMap<String, String>) menuList.get(i)).get("code").equals(
						this.viewCode)) {
					titleLabel.setText(((HashMap<String, String>) menuList.get(i)).get("name"));
				}

				// 並び順のディクショナリを作成する
				Pattern p = Pattern.compile("^([0-9]+)/$");
				// A code like "12/" at menu index 4 yields orders "12" → 4, so the comparator
				// ranks category "12" by its menu position.
				Matcher m = p.matcher(((HashMap<String, String>) menuList.get(i)).get("code"));
				if (m.find()) {
					this.orders.put(m.group(1), i);
				}
			}

			ArrayList<Object> array;
			// 画面コードが「news」の場合は、すべてのお知らせを取得する
			if (this.viewCode.equals("news")) {
				Log.e("hoge", "getAllNews");
				// News is assembled from several files rather than read from one data file.
				array = this.getAllNews();
				Log.e("hoge", "count:" + array.size());
			} else {
				// plistから読み込み、項目一覧に設定する
				array = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir()
						+ "/" + this.fileNames.get("data:" + this.viewCode)));
			}
			// 項目一覧
			this.itemArray = new ArrayList<Object>();

			// 表示条件で絞り込む
			ItemCondition cond = new ItemCondition(mainActivity);
			// Only entries for which ItemCondition.checkAttribute returns true reach itemArray;
			// array itself is left unchanged.
			for (int i = 0; i < array.size(); i++) {
				if (cond.checkAttribute(((HashMap<String, String>) array.get(i)).get("attribute"),
						((HashMap<String, String>) array.get(i)).get("category"), ((HashMap<String, String>) array.get(i)).get("date3"), ((HashMap<String, String>) array.get(i)).get("birthday1"), ((HashMap<String, String>) array.get(i)).get("birthday2"), ((HashMap<String, String>) array.get(i)).get("area"))) {
					this.itemArray.add(array.get(i));
				}
			}

			// itemArrayをソート
			Collections.sort(this.itemArray, new Comparator<Object>() {
				// Orders by date descending, then by category rank ascending when both categories
				// are set, then by itemID descending.
				@Override
				public int compare(Object o0, Object o1) {
					// A missing date becomes "", the smallest string, so undated items sort after
					// dated ones.
					String date0 = "";
					String date1 = "";
					if (((HashMap<String, String>) o0).get("date") != null) {
						date0 = ((HashMap<String, String>) o0).get("date");
					}
					if (((HashMap<String, String>) o1).get("date") != null) {
						date1 = ((HashMap<String, String>) o1).get("date");
					}

					// The comparison is on strings, so dates sort in time order only when written
					// in one zero-padded format, such as the yyyy.MM.dd used by getAllNews.
					if (date1.compareTo(date0) != 0) {
						return date1.compareTo(date0);
					} else {
						if (((HashMap<String, String>) o0).get("category") != null
								&& !((HashMap<String, String>) o0).get("category")
										.equals("")
								&& ((HashMap<String, String>) o1).get("category") != null
								&& !((HashMap<String, String>) o1).get("category")
										.equals("")) {
							// Lower menu index first: category "3" ranked 4 comes before category
							// "5" ranked 7.
							if (orders.get(((HashMap<String, String>) o0)
									.get("category")).compareTo(orders
									.get(((HashMap<String, String>) o1).get("category"))) != 0) {
								return orders.get(((HashMap<String, String>) o0)
										.get("category"))
										.compareTo(orders
												.get(((HashMap<String, String>) o1)
														.get("category")));
							}
						}
						// itemIDs compare as strings, so in descending order "9" comes before
						// "10".
						return (((HashMap<String, String>) o1).get("itemID")).compareTo(((HashMap<String, String>) o0)
								.get("itemID"));
					}
				}
			});

			// 既読リストに項目IDを追加する
			ArrayList<Object> readList = (ArrayList<Object>) new PlistParser()
					.parse(mainActivity.openFileInput("read.plist"));
			// Set only when a new ID is added, so read.plist is rewritten only if something
			// changed.
			boolean saveFlg = false;
			for (int i = 0; i < this.itemArray.size(); i++) {
				// Keys combine screen and item, e.g. "mail:15", so the same itemID on two screens
				// is tracked separately; existing keys are not added twice.
				if (!readList.contains(this.viewCode + ":" + (String) ((HashMap<String, Object>) this.itemArray.get(i)).get("itemID"))) {
					readList.add(this.viewCode + ":" + (String) ((HashMap<String, Object>) this.itemArray.get(i)).get("itemID"));
					saveFlg = true;
				}
			}
			// 既読リストを保存する
			if (saveFlg) {
				// MODE_PRIVATE replaces the file's contents; an IOException is ignored and the new
				// read marks are then lost.
				try {
					FileOutputStream fos = mainActivity.openFileOutput("read.plist",
							Context.MODE_PRIVATE);
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < readList.size(); i++) {
						sb.append("<string>" + readList.get(i)
								+ "</string>\n");
					}
					// Writes the same property-list array of strings that is parsed from
					// read.plist above.
					String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
							+ "<plist version=\"1.0\">\n"
							+ "<array>\n"
							+ sb.toString() + "</array>\n" + "</plist>";
					fos.write(xmlStr.getBytes());
					fos.close();
				} catch (IOException e) {}
			}

			// Normalized once here so each keyword filter in loadData compares against a prepared
			// value instead of converting every subject again.
			for (int i=0; i<this.itemArray.size(); i++) {
				HashMap<String, Object> data = (HashMap<String, Object>) this.itemArray.get(i);
				// Same steps as search uses: "abcかな" becomes "ＡＢＣカナ" after uppercasing, hiragana
				// to katakana and half-width to full-width letters.
				data.put("name_reduced", h2z(h2k(((String) data.get("subject")).toUpperCase())));
			}

			// データ無しビュー
			this.noDataView = (FrameLayout) v.findViewById(R.id.no_data_view);

			// 項目リストビュー
			this.itemListView = (ListView) v.findViewById(R.id.item_list_view);

			// データを読み込む
			this.loadData();
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {
		}

		// Runs even if loading failed above; pushed modals skip it.
		if ((this.getArguments() == null)
				|| !this.getArguments().getBoolean("pushed", false)) {
			// メイン画面として表示された場合
			// 画面の切り替えを通知する
			this.mainActivity.onFragmentChanged();
		}

		return v;
	}

	/**
	 * Normalizes the typed text, compares it with the previous keyword in tmpKeyword, and calls
	 * loadData only on a change.
	 */
	private void search(String key) {
		// 一覧が作られていない場合は処理を中止する
		if (this.itemListView == null) {
			return;
		}

		// 全角英大文字・全角カタカナに統一する
		this.keyword = h2z(h2k(key.toUpperCase()));
		// An empty keyword is stored as null, which loadData treats as no filter.
		if (this.keyword.equals("")) {
			this.keyword = null;
		}

		// 状態が変化していない場合は処理を中止する
		if (((this.tmpKeyword == null && this.keyword == null)
			|| (this.tmpKeyword != null && this.keyword != null))
			&& (this.tmpKeyword == null || this.keyword == null
				|| this.keyword.equals(this.tmpKeyword))) {
			return;
		}

		// Stored before reloading, so the next call compares against this keyword.
		this.tmpKeyword = this.keyword;

		// データを読み込む
		this.loadData();
	}

	/**
	 * Each call builds a new adapter over a fresh list of the itemArray entries whose name_reduced
	 * contains the keyword, or all of them when the keyword is null.
	 */
	private void loadData() {
		// Clearing affects only the previous adapter's own list; itemArray keeps every item for
		// later searches.
		if (this.adapter != null) {
			// まず既存のアダプタを消去する
			this.adapter.clear();
		}

		ArrayList<Object> adapterItems = new ArrayList<Object>();
		for (int i=0; i<this.itemArray.size(); i++) {
			HashMap<String, Object> data = (HashMap<String, Object>) this.itemArray.get(i);
			String subject = (String) data.get("name_reduced");

			// A substring test: the keyword "ＣＤ" matches the subject "ＡＢＣＤ".
			if ((this.keyword == null) || (subject.indexOf(this.keyword) != -1)) {
				adapterItems.add(data);
			}
		}

		// アダプタを生成する
		this.adapter = new ArrayAdapter<Object>(
				this.mainActivity,
				0,
				adapterItems) {

			// Every row can be tapped, including ones without a date or icon.
			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			// Scaling is applied only when a row is first inflated, so a recycled row is not
			// enlarged a second time.
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					v = mainActivity.getLayoutInflater().inflate(
							R.layout.item_cell,
							null);
					// Each row is the full container width and 44 design units tall.
					v.setLayoutParams(new AbsListView.LayoutParams(width,
							(int) (44.0f * factor)));

					// 日付ラベル
					TextView dateLabel = (TextView) v.findViewById(R.id.date_label);
					dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							dateLabel.getTextSize() * factor);

					// 本文ラベル
					TextView textLabel = (TextView) v.findViewById(R.id.text_label);
					textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							textLabel.getTextSize() * factor);
				}

				// 項目を取得する
				HashMap<String, Object> item = (HashMap<String, Object>) this
						.getItem(position);

				// 日付ラベル
				TextView dateLabel = (TextView) v.findViewById(R.id.date_label);
				// GONE also removes the label's space, and the branch resets a recycled row that
				// had shown a date.
				if ((item.get("date") != null)
						&& !((String) item.get("date")).equals("")) {
					dateLabel.setVisibility(View.VISIBLE);
					dateLabel.setText((String) item.get("date"));
				} else {
					dateLabel.setVisibility(View.GONE);
				}

				// 本文ラベル
				TextView textLabel = (TextView) v.findViewById(R.id.text_label);
				textLabel.setText((String) item.get("subject"));
				textLabel.setEllipsize(TextUtils.TruncateAt.END);

				// アイコンイメージ
				String imageCode;
				// On the "mail" screen the icon comes from the item's code, elsewhere from its
				// category; category "3" gives "image:3_colored_icon", and a key missing from
				// fileNames falls back to the default icon.
				if (viewCode.equals("mail")) {
					// 画面コードが「mail」の場合は、メールごとのアイコン
					String category;
					if ((item.get("code") != null)
							&& !((String) item.get("code")).equals("")) {
						category = (String) item.get("code");
					} else {
						category = "default";
					}
					imageCode = "image:" + category + "_mail_icon";

					// ファイルが存在しない場合は、デフォルトのメールアイコンを利用する
					if (fileNames.get(imageCode) == null) {
						imageCode = "image:default_mail_icon";
					}
				} else {
					// 画面コードが「mail」以外の場合は、カテゴリーごとのアイコン
					String category;
					if ((item.get("category") != null)
							&& !((String) item.get("category")).equals("")) {
						category = (String) item.get("category");
					} else {
						category = "default";
					}
					imageCode = "image:" + category + "_colored_icon";

					// ファイルが存在しない場合は、デフォルトのカラー画像を利用する
					if (fileNames.get(imageCode) == null) {
						imageCode = "image:default_colored_icon";
					}
				}
				ImageView iconImageView = (ImageView) v.findViewById(R.id.icon_image_view);
				iconImageView.setImageBitmap(mainActivity.decodeFile(imageCode));

				// サムネイル画像
				String thumbnailCode = "image:" + viewCode + "/" + (String) item.get("itemID")
						+ "_thumbnail";
				LinearLayout attachedView = (LinearLayout) v.findViewById(R.id.attached_view);
				LinearLayout labelsView = (LinearLayout) v.findViewById(R.id.labels_view);
				if (fileNames.get(thumbnailCode) != null) {
					attachedView.setVisibility(View.VISIBLE);
					ImageView attachedImageView = (ImageView) v.findViewById(
							R.id.attached_image_view);
					attachedImageView.setImageBitmap(mainActivity.decodeFile(thumbnailCode));

					// The weight is reset on every bind because rows are recycled, so a row reused
					// after a thumbnail row would otherwise keep the narrower labels.
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)
							labelsView.getLayoutParams();
					llp.weight = 149.0f;
					labelsView.setLayoutParams(llp);
				} else {
					attachedView.setVisibility(View.GONE);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)
							labelsView.getLayoutParams();
					llp.weight = 217.0f;
					labelsView.setLayoutParams(llp);
				}

				return v;
			}
		};
		// A new adapter replaces the old one on every call, which refreshes the list.
		this.itemListView.setAdapter(this.adapter);

		// Set again on each loadData call, replacing the previous listener.
		this.itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Both this fragment's lock and the activity's lock must be clear before a detail
				// screen opens.
				if (locked)
					return;
				if( mainActivity.locked ) return;
				setLock();

				// 項目を取得する
				ListView listView = (ListView) parent;
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) listView
						.getItemAtPosition(position);

				// モーダル画面を作成する
				Fragment fragment;
				Bundle extras = new Bundle();
				// FAQ items go to FAQDetailFragment under "faq", others to ArticleFragment under
				// "article"; the item map is passed as a Serializable.
				if (viewCode.equals("globalFAQ")) {
					fragment = new FAQDetailFragment();
					extras.putSerializable("faq", item);
				} else {
					fragment = new ArticleFragment();
					extras.putSerializable("article", item);
				}
				// メインコンテナのモーダル画面から呼ばれたことを示す
				extras.putBoolean("pushed", true);
				// 画面コードを保持する
				extras.putString("viewCode", viewCode);
				// "pushed" and "viewCode" use the same keys this class reads when it is itself
				// shown as a modal.
				fragment.setArguments(extras);

				// アクティビティのモーダル画面を追加する
				mainActivity.addModal(fragment);
			}
		});

		// データビューの表示をセットする（データ件数が無い場合は「データ無し」を表示する）
		this.noDataView
				.setVisibility((adapterItems.size() > 0) ? View.GONE : View.VISIBLE);
	}

	/***
	 * ひらがなをカタカナに変換する
	 *
	 * @param str 変換元文字列
	 * @return 変換後文字列
	 */
	public static String h2k(String str) {
	    // Characters from 'ぁ' to 'ん' are shifted by the fixed distance between 'ぁ' and 'ァ', so 'か'
	    // becomes 'カ'; all other characters are left unchanged.
	    StringBuffer sb = new StringBuffer(str);
	    int start = (int)'ぁ';
	    int end = (int)'ん';
	    int diff = (int)'ぁ' - (int)'ァ';
	    for (int i=0; i<sb.length(); i++) {
	        int c = (int)sb.charAt(i);
	        if ((start <= c) && (c <= end)) {
	            sb.setCharAt(i,  (char)(c - diff));
	        }
	    }
	    return sb.toString();
	}

    /***
     * 半角英字を全角英字に変換する
     *
     * @param str 変換元文字列
     * @return 変換後文字列
     */
    public static String h2z(String str) {
      // Only ASCII letters are shifted to their full-width forms: "Ab1" becomes "Ａｂ1", and digits
      // stay as they are.
      StringBuffer sb = new StringBuffer(str);
      int la = (int)'a';
      int lz = (int)'z';
      int diffla = (int)'a' - (int)'ａ';
      int ua = (int)'A';
      int uz = (int)'Z';
      int diffua = (int)'A' - (int)'Ａ';

      // Reads from str and writes into sb at the same index; the conversion never changes the
      // length, so indexes stay aligned.
      for (int i=0; i<str.length(); i++) {
        int c = (int)str.charAt(i);

        if (la <= c && c <= lz) {
            sb.setCharAt(i, (char)(c - diffla));
        } else if (ua <= c && c <= uz) {
            sb.setCharAt(i, (char)(c - diffua));
        }
      }
      return sb.toString();
    }

	/**
	 * Opening slides the new screen in from the right and the old one out to the left; closing
	 * mirrors this, and other transits use the default.
	 */
	@Override
	public Animation onCreateAnimation(int curTransit, boolean enter,
			int nextAnim) {
		if (curTransit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}

		} else if (curTransit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			}
		}
		return super.onCreateAnimation(curTransit, enter, nextAnim);
	}

	/**
	 * The Handler posts to the calling thread's looper; each call queues its own unlock, so a
	 * second call within 500 ms is released by the first call's timer.
	 */
	private void setLock() {
		this.locked = true;

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	/**
	 * The cast fails with ClassCastException if the host activity is not MainActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.mainActivity = (MainActivity) activity;
	}

	/**
	 * Attached only to the menu button, so the cast to ImageView holds; a press adds a translucent
	 * black filter, and release or cancel restores the tint.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) v).setColorFilter(mainActivity.tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Returning false lets the click listener still receive the tap.
		return false;
	}

	/**
	 * すべてのお知らせを取得
	 *
	 * @return お知らせの配列
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Object> getAllNews() {
		// 配列を構成する
		ArrayList<Object> array = new ArrayList<Object>();

		// Returns the news list plus notices built for each child from vaccine and maternity
		// schedules whose notification day fell within the last 100 days.
		String subject;
		String detail;

		// A missing file or NullPointerException stops the build, and whatever was gathered so far
		// is still sorted and returned; if the news file itself is missing, the result is empty.
		try {
			PlistParser plist = new PlistParser();
			array = (ArrayList<Object>) plist.parse(new FileInputStream(
					mainActivity.getFilesDir() + "/" + fileNames.get("data:news")));

			// ワクチン情報を取得する
			ArrayList<Object> vaccines = (ArrayList<Object>) new PlistParser()
					.parse(new FileInputStream(mainActivity.getFilesDir() + "/"
							+ fileNames.get("data:2/vaccine")));

			// 妊娠・出産情報を取得する
			ArrayList<Object> maternities = (ArrayList<Object>) new PlistParser()
					.parse(new FileInputStream(mainActivity.getFilesDir() + "/"
							+ fileNames.get("data:2/maternity2")));

			// 子供設定情報を取得する
			ArrayList<Object> children = (ArrayList<Object>) new PlistParser()
					.parse(new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
			// A sex value of 2 is kept; a missing or any other value counts as 1.
			for (int i=0; i<children.size(); i++) {
				HashMap<String, Object> hash = (HashMap<String, Object>) children.get(i);

				int childSex;

				if ((hash.get("sex") != null)
						&& ((Integer) hash.get("sex")).intValue() == 2) {
					childSex = 2;
				} else {
					childSex = 1;
				}

				// 生年月日
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd");
				format1.setTimeZone(TimeZone.getDefault());
				// The birthday is formatted and split again, giving y as years since 1900, m2 as a
				// 0-based month and d as the day; a month field "03" gives m2 = 2.
				String strDate = format1.format((Date) hash.get("birthday"));
				Pattern p = Pattern.compile("^([0-9]+)/0*([0-9]+)/0*([0-9]+)$");
				Matcher m = p.matcher(strDate);
				if (m.find()) {
					int y = Integer.parseInt(m.group(1)) - 1900;
					int m2 = Integer.parseInt(m.group(2)) - 1;
					int d = Integer.parseInt(m.group(3));

					// ワクチン
					for (int j = 0; j < vaccines.size(); j++) {
						HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccines
								.get(j);

						// A vaccine applies when its sex is missing, "0", or equal to the child's.
						if ((vaccine.get("sex") == null)
								|| vaccine.get("sex").equals("0")
								|| (Integer.parseInt((String) vaccine.get("sex")) == childSex)) {
							ArrayList<Object> periods = (ArrayList<Object>) vaccine.get("periods");

							for (int k = 0; k < periods.size(); k++) {
								HashMap<String, Object> period = (HashMap<String, Object>) periods.get(k);

								// Only periods with month3 and before set and push equal to "1"
								// produce a notice.
								if ((period.get("month3") != null)
										&& (period.get("before") != null)
										&& (period.get("push") != null)
										&& !period.get("month3").equals("") && !period.get("before").equals("") && period.get("push").equals("1")) {
									// Months beyond 11 carry into the year: m2 = 10 plus month3 =
									// 5 gives 15, so y3 grows by 1 and m3 becomes 3.
									int m3 = Integer.parseInt((String) period.get("month3")) + m2;
									int y3 = y;
									if (m3 >= 12) {
										y3 += m3 / 12;
										m3 = m3 % 12;
									}

									SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");
									format2.setTimeZone(TimeZone.getDefault());
									Date detailDate = new Date();
									try {
										detailDate = format2.parse(String.format(
												"%04d%02d%02d",
												y3 + 1900,
												m3 + 1,
												1));
									} catch (ParseException e) {}

									Calendar calendar = Calendar.getInstance();
									calendar.setTime(detailDate);
									// Starting from the 1st of the target month, adding d - 1 -
									// before days gives the birth day minus "before" days; with d
									// = 7 and before = 3 the result is the 4th.
									calendar.add(Calendar.DATE, d - 1 - Integer.parseInt((String) period.get("before")));

									detailDate = calendar.getTime();
									// diff is in seconds; a notice counts only if its date is in
									// the past by less than 100 days (8,640,000 s), so future
									// dates are skipped.
									long diff = ((new Date().getTime()) - detailDate.getTime()) / 1000;
									// 通知日から100日以内のもののみ対象とする
									if (0 <= diff && diff < 100 * 24 * 60 * 60) {
										HashMap<String, Object> hash2 = new HashMap<String, Object>();

										SimpleDateFormat format3 = new SimpleDateFormat("yyyy.MM.dd");
										// The ID is the yyyyMMdd date followed by six digits:
										// vaccineID 12 with periodID 3 gives "001203".
										String detailID = String.format("%s%06d", format2
												.format(detailDate),
												Integer.parseInt((String) vaccine
														.get("vaccineID")) * 100 + Integer.parseInt((String) period.get("periodID")));
										String date = format3.format(detailDate);
										// Every generated notice gets category "2" and an empty
										// attribute, so onCreateView's filter and ordering treat
										// them the same way.
										String category = "2";
										String attribute = "";
										subject = (String) period.get("subject");
										detail = (String) period.get("text");

										hash2.put("itemID", detailID);
										hash2.put("date", date);
										hash2.put("category", category);
										hash2.put("attribute", attribute);
										hash2.put("subject", subject);
										hash2.put("text", detail);

										array.add(hash2);
									}
								}
							}
						}
					}

					// 妊娠・出産
					for (int j = 0; j < maternities.size(); j++) {
						HashMap<String, Object> maternity = (HashMap<String, Object>) maternities
								.get(j);

						ArrayList<Object> periods = (ArrayList<Object>) maternity.get("periods");

						for (int k = 0; k < periods.size(); k++) {
							HashMap<String, Object> period = (HashMap<String, Object>) periods
									.get(k);

							if ((period.get("week3") != null)
									&& (period.get("before") != null)
									&& (period.get("push") != null)
									&& !period.get("week3").equals("") && !period.get("before").equals("") && period.get("push").equals("1")) {

								SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");
								format2.setTimeZone(TimeZone.getDefault());
								Date detailDate = new Date();
								try {
									// The base day here is the child's recorded birthday itself,
									// not the first of a month.
									detailDate = format2.parse(String
											.format("%04d%02d%02d",
													y + 1900,
													m2 + 1,
													d));
								} catch (ParseException e) {
								}

								Calendar calendar = Calendar.getInstance();
								calendar.setTime(detailDate);
								// The offset is week3 × 7 − 280 − before days: week3 = 20 with
								// before = 3 moves 143 days back.
								calendar.add(
										Calendar.DATE,
										Integer.parseInt((String) period.get("week3")) * 7
												- 280
												- Integer.parseInt((String) period.get("before")));
								detailDate = calendar.getTime();
								long diff = ((new Date().getTime()) - detailDate.getTime()) / 1000;
								// 通知日から100日以内のもののみ対象とする
								if (0 <= diff && diff < 100 * 24 * 60 * 60) {
									HashMap<String, Object> hash2 = new HashMap<String, Object>();

									SimpleDateFormat format3 = new SimpleDateFormat("yyyy.MM.dd");
									String detailID = String.format(
											"%s%06d",
											format2.format(detailDate),
											Integer.parseInt((String) maternity.get("maternityID")) * 100 + 500000 + Integer.parseInt((String) period.get("periodID")));
									String date = format3.format(detailDate);
									String category = "2";
									String attribute = "";
									subject = (String) period.get("subject");
									detail = (String) period.get("text");

									hash2.put("itemID", detailID);
									hash2.put("date", date);
									hash2.put("category", category);
									hash2.put("attribute", attribute);
									hash2.put("subject", subject);
									hash2.put("text", detail);

									array.add(hash2);
								}
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (NullPointerException e) {}

		// arrayをソート
		Collections.sort(array, new Comparator<Object>() {
			@Override
			public int compare(Object o0, Object o1) {
				if ((((HashMap<String, Object>) o0).get("date") != null)
						&& (((HashMap<String, Object>) o1).get("date") != null)) {
					if (((String) ((HashMap<String, Object>) o1).get("date"))
							.compareTo(((String) ((HashMap<String, Object>) o0).get("date"))) != 0) {
						return ((String) ((HashMap<String, Object>) o1).get("date"))
								.compareTo(((String) ((HashMap<String, Object>) o0).get("date")));
					}
				}

				// For generated notices the itemID begins with the yyyyMMdd date, so this fallback
				// also orders them newest first.
				return ((String) ((HashMap<String, Object>) o1).get("itemID")).compareTo(((String) ((HashMap<String, Object>) o0).get("itemID")));
			}
		});

		return array;
	}
}
