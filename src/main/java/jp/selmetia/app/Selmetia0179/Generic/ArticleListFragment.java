/*
 * Builds a list screen of articles grouped under category headers, read from plist files in the
 * app's files directory. onAttach stores the host MainActivity, and onCreateView then reads its
 * container size, tint color and file name map and calls it to navigate. Sizes and text are scaled
 * by a factor taken from a 320-unit-wide base design. Tapping a row opens a PDF, a web view, an
 * external app or an article screen, chosen by the row's type. A lock flag set by setLock and
 * cleared half a second later drops taps while a transition runs.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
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

/**
 * Also serves as the menu button's touch listener, which gives press feedback without consuming
 * the touch.
 */
public class ArticleListFragment extends Fragment implements View.OnTouchListener {

    /**
     * Maps logical keys such as "data:menu" or "image:<viewCode>/<itemID>_thumbnail" to file names
     * under the files directory.
     */
    private HashMap<String, String> fileNames;
    private int height;
    private int width;
    /**
     * Width divided by 320, so a 720-pixel container gives 2.25 and every size from the layouts is
     * multiplied by it.
     */
    private float factor;
    /**
     * True for 500 ms after setLock, during which button and row taps return early.
     */
    private boolean locked = false;
    private MainActivity mainActivity;
    /**
     * Selects the data file "data:" + viewCode and prefixes thumbnail keys and PDF paths.
     */
    private String viewCode;
    /**
     * List position of the header whose categoryID equals anchor; it stays 0 when none matches.
     */
    private int indexNumber = 0;
    /**
     * Category ID to scroll to, taken from the arguments only when the screen is pushed.
     */
    private int anchor = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_article_list, container, false);

        // Read from the activity's container, so onAttach must have set mainActivity before this
        // runs.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width / 320;

        final TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // Layout text sizes are scaled in pixels, e.g. 17 px times 2.25 becomes 38.25 px.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the toolbar height is scaled; its width is kept from the layout.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // The touch listener only shades the icon; the click listener below does the work.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps inside the 500 ms lock are ignored.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        final Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap arrowBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix arrowMatrix = new Matrix();
        arrowMatrix.postRotate(180);
        // Rotating the right arrow by 180 degrees makes it point left for the back button.
        arrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), arrowMatrix, true);
        Canvas arrowCanvas = new Canvas(arrowBitmap);
        // SRC_IN keeps the arrow's alpha and paints its visible pixels with the tint color.
        arrowCanvas.drawColor(mainActivity.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        Drawable drawable = new BitmapDrawable(mainActivity.getResources(), arrowBitmap);
        // setCompoundDrawables uses these bounds as given: one third of the bitmap times factor,
        // so 60 px with factor 2 becomes 40 px.
        drawable.setBounds(0, 0, (int)(arrowBitmap.getWidth() * factor / 3), (int)(arrowBitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        TextView noDataLabel = (TextView) view.findViewById(R.id.no_data_label);
        noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);
        // Captured so the inner listener can hand this fragment to removeModal.
        final ArticleListFragment that = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(that);
            }
        });

        fileNames = mainActivity.fileNames;

        // A pushed screen takes viewCode and anchor from its arguments and hides the menu button;
        // a root screen uses the activity's viewCode and hides the back button.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
            anchor = getArguments().getInt("anchor", 0);
        } else {
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        // A FileNotFoundException or NullPointerException anywhere below ends the block silently,
        // so the remaining steps are skipped and the view is returned partly filled.
        try {
            PlistParser parser = new PlistParser();
            // Each menu entry is a map with "code" and "name"; the title becomes the name whose
            // code equals viewCode, the last one if several match, and stays as in the layout if
            // none does.
            ArrayList menuList = (ArrayList)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i=0; i<menuList.size(); i++){
                String code = (String)((HashMap)menuList.get(i)).get("code");
                if (code.equals(viewCode)){
                    titleLabel.setText((CharSequence)((HashMap)menuList.get(i)).get("name"));
                }
            }
            // Each category entry holds "category", a numeric string "categoryID" and an
            // "articles" list.
            ArrayList categories = (ArrayList)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            final ArrayList articles = new ArrayList();
            // Flattens categories into one list of a header row followed by its articles:
            // categories A with two articles and B with one give A, a1, a2, B, b1, and an anchor
            // matching B sets indexNumber to 3.
            for (int i=0; i<categories.size(); i++) {
                HashMap category = new HashMap();
                category.put("subject", (String)((HashMap)categories.get(i)).get("category"));
                category.put("isCategory", "1");
                articles.add(category);
                if (Integer.parseInt((String)((HashMap)categories.get(i)).get("categoryID")) == anchor){
                    indexNumber = articles.size() - 1;
                }
                ArrayList articlesInCategory = (ArrayList)((HashMap)categories.get(i)).get("articles");
                for (int j=0; j<articlesInCategory.size(); j++) {
                    articles.add(articlesInCategory.get(j));
                }
            }

            FrameLayout noDataView = (FrameLayout) view.findViewById(R.id.no_data_view);
            // A category with no articles still adds a header row, so the empty view shows only
            // when there are no categories at all.
            noDataView.setVisibility( articles.size() > 0 ? View.GONE : View.VISIBLE );

            final ListView listView = (ListView)view.findViewById(R.id.article_list_view);
            // Resource id 0 is passed because getView inflates its own layouts.
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(mainActivity, 0, articles) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    HashMap item = (HashMap)getItem(position);

                    // Rows carrying "isCategory" are headers; all others are article cells.
                    int layoutId = ( item.get("isCategory") == null ? R.layout.article_cell : R.layout.separator );
                    // Text scaling and thumbnail setup happen only on a freshly inflated view, so
                    // a reused view is not scaled a second time.
                    if (view == null || view.getId() != layoutId) {
                        view = mainActivity.getLayoutInflater().inflate(layoutId, null);
                        TextView textLabel = (TextView)view.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                        if (layoutId == R.layout.article_cell) {
                            // E.g. viewCode "news" and itemID "12" give the key
                            // "image:news/12_thumbnail".
                            String key = "image:" + viewCode + "/" + item.get("itemID") + "_thumbnail";
                            LinearLayout attachedView = (LinearLayout)view.findViewById(R.id.attached_view);
                            LinearLayout labelsView = (LinearLayout)view.findViewById(R.id.labels_view);
                            if (fileNames.get(key) != null) {
                                attachedView.setVisibility(View.VISIBLE);
                                ImageView imageView = (ImageView)view.findViewById(R.id.attached_image_view);
                                imageView.setImageBitmap(mainActivity.decodeFile(key));
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
                                // The labels take weight 204 beside a visible thumbnail and 272
                                // when the thumbnail is gone.
                                params.weight = 204;
                                labelsView.setLayoutParams(params);
                            } else {
                                attachedView.setVisibility(View.GONE);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)labelsView.getLayoutParams();
                                params.weight = 272;
                                labelsView.setLayoutParams(params);
                            }
                            // Article rows are 44 base units tall and headers 20, both 320 wide,
                            // each multiplied by factor.
                            view.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(44 * factor)));
                        } else {
                            view.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(20 * factor)));
                        }
                    }

                    TextView textLabel = (TextView)view.findViewById(R.id.text_label);
                    // Set on every call because a reused view may have shown another position.
                    textLabel.setText((CharSequence)item.get("subject"));
                    textLabel.setEllipsize(TextUtils.TruncateAt.END);

                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    HashMap item = (HashMap)getItem(position);
                    if (item.get("isCategory") == null)
                        return true;
                    else
                        return false;
                }
            };
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Also honors the activity's own lock, so a tap during another screen's
                    // transition is dropped.
                    if (locked || mainActivity.locked) return;
                    setLock();
                    ListView listView = (ListView) parent;
                    HashMap item = (HashMap) listView.getItemAtPosition(position);
                    // Dispatches on "type": "PDF", "webview" and "external" are handled here, and
                    // any other value or none opens the article screen.
                    if (item.get("type") != null && ((String) item.get("type")).equals("PDF")) {
                        // The PDF is addressed as viewCode/itemID; return ends the handler at
                        // once.
                        mainActivity.toPDF(viewCode + "/" + item.get("itemID"));
                        Log.e("hoge", viewCode + "/" + item.get("itemID") + ".pdf");
                        return;
                    } else if (item.get("type") != null && ((String) item.get("type")).equals("webview")) {
                        String url = (String)item.get("url");
                        Bundle bundle = new Bundle();
                        WebViewFragment webViewFragment = new WebViewFragment();
                        bundle.putSerializable("url", url);
                        bundle.putBoolean("pushed", true);
                        webViewFragment.setArguments(bundle);
                        mainActivity.addModal(webViewFragment);
                    } else if (item.get("type") != null && ((String) item.get("type")).equals("external")) {
                        String url = (String)item.get("url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app can open the URL the tap does nothing, and the lock still
                        // clears after 500 ms.
                        try { startActivity(intent); } catch (ActivityNotFoundException e) {}
                    } else {
                        Fragment fragment = new ArticleFragment();
                        Bundle bundle = new Bundle();
                        // The whole item map is passed together with viewCode and the pushed flag.
                        bundle.putSerializable("article", item);
                        bundle.putBoolean("pushed", true);
                        bundle.putString("viewCode", viewCode);
                        fragment.setArguments(bundle);
                        mainActivity.addModal(fragment);
                    }
                }
            });

            // Scrolls to the anchor header, or to the top when unpushed or unmatched.
            listView.setSelection(indexNumber);

            // Set last inside the try, so the menu icon is skipped if any earlier step threw.
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // Only a root screen, not a pushed one, notifies the activity that the shown fragment
        // changed.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open transitions slide in from the right and out to the left; close transitions slide
        // the opposite way.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if(enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if(enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }

        // 他のfragmentの動作になっちゃうぞ！
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The Handler posts to the current thread's looper, so the flag clears 500 ms later on that
     * thread.
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing darkens the icon, and releasing or cancelling restores the tint; returning
        // false lets the click still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
