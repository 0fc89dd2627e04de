/*
 * Builds a screen that lists children read from a property-list file in app storage, sizes its
 * toolbar, labels and rows from a 320-pixel-wide baseline, and opens follow-up screens as modals
 * through the hosting activity. onAttach supplies mainActivity, and onCreateView then reads sizes,
 * colors, file-name mappings and the view code from it. onCreateView parses the parameter,
 * maternity and menu plists to fill its labels and title, then calls loadData to fill the list.
 * Row taps go to toDetail, and the header control opens a detail screen that receives the
 * maternity map. A shared locked flag, set for half a second by setLock, drops repeated taps while
 * a transition starts.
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

public class MaternityFragment extends Fragment implements View.OnTouchListener {
    /**
     * Assigned in onAttach; every other method dereferences it.
     */
    private MainActivity mainActivity;

    /**
     * Maps data keys such as "data:menu" to file names inside the app's files directory; it is the
     * activity's map, not a copy.
     */
    private HashMap<String, String> fileNames;

    private HashMap<String, Object> paramDict;
    private HashMap<String, Object> maternity;
    private ArrayList<Object> childArray;
    private ListView childListView;

    private String viewCode;

    private String childConfigPath;

    /**
     * width and height come from the activity's main container, and factor is width/320. For
     * example, a 720-pixel container gives 2.25, and every baseline size is multiplied by that.
     */
    private int height, width;
    private float factor;

    private LinearLayout noChildData;

    /**
     * True for 500 ms after setLock; click handlers and toDetail return early while it is set.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View rootView = inflater.inflate(R.layout.fragment_maternity, container, false);

        // The container must already be laid out. Before layout getWidth returns 0, which makes
        // factor 0 and every scaled size 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width/320f;

        TextView titleLabel = (TextView)rootView.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize()*factor);

        TextView leadLabel = (TextView)rootView.findViewById(R.id.lead_label);
        leadLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadLabel.getTextSize()*factor);


        noChildData = (LinearLayout)rootView.findViewById(R.id.no_child_data);

        TextView noChildLabel = (TextView)rootView.findViewById(R.id.no_child_label);
        noChildLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noChildLabel.getTextSize()*factor);

        FrameLayout toolbar = (FrameLayout)rootView.findViewById(R.id.toolbar);
        // Keeps the layout's width and scales only the height. A 44-pixel toolbar at factor 2.25
        // becomes 99 pixels.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height*factor)));

        ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
        // app theme tint color
        menuButton.setColorFilter(mainActivity.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
        // onTouch darkens the icon while pressed and returns false, so the click listener below
        // still fires.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                mainActivity.showMenu();
            }
        });


        Button backButton = (Button)rootView.findViewById(R.id.back_button);
        // Captured so the anonymous listener can pass this fragment to removeModal.
        final Fragment that = this;

        // The back arrow is right_arrow rotated 180 degrees and painted with the tint color in
        // SRC_IN mode, which keeps the icon's alpha shape and replaces its color. Its bounds are
        // one third of the bitmap size times factor, so a 60-pixel bitmap at factor 2 draws at 40
        // pixels.
        Bitmap icon = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
        Canvas c = new Canvas(rotatedBitmap);
        c.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        d.setBounds(0, 0, (int) (rotatedBitmap.getWidth() * factor / 3), (int) (rotatedBitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(d, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                mainActivity.removeModal(that);
            }
        });


        LinearLayout toDetailControl = (LinearLayout)rootView.findViewById(R.id.to_detail_control);
        toDetailControl.setLayoutParams(new LinearLayout.LayoutParams(toDetailControl.getLayoutParams().width, (int)(toDetailControl.getLayoutParams().height*factor)));
        // Opens MaternityDetailFragment with the whole maternity map serialized into its
        // arguments. If the plist load below failed, that map is null.
        toDetailControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                Fragment nextFragment = new MaternityDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("maternity", maternity);
                bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", viewCode);
                nextFragment.setArguments(bundle);

                mainActivity.addModal(nextFragment);
            }
        });



        childListView = (ListView)rootView.findViewById(R.id.child_list_view);

        fileNames = mainActivity.fileNames;

        // "pushed" marks an instance opened as a modal, which takes the caller's view code and
        // hides the menu button. A top-level instance takes the activity's view code and hides the
        // back button.
        if((getArguments() != null) && getArguments().getBoolean("pushed", false)){
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
        }
        else{
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }


        // Catching both exceptions means a missing file leaves the labels at their layout text and
        // skips loadData. A key missing from fileNames also ends up here, because the path then
        // ends in "null".
        try{
            paramDict = (HashMap<String, Object>)(new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter"))));

            maternity = (HashMap<String, Object>)(new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/maternity"))));


            ArrayList<Object> array = (ArrayList<Object>)(new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"))));

            // Scans every menu entry, so if codes repeat, the last match sets the title. An entry
            // without a code throws NullPointerException, which is caught below.
            for(int i=0; i<array.size(); i++){
                String code = ((HashMap<String, String>) array.get(i)).get("code");
                if(code.equals(viewCode)) titleLabel.setText(((HashMap<String, String>) array.get(i)).get("name"));
            }


            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));


            // A plain file name resolved against getFilesDir by loadData.
            childConfigPath = "childConfig.plist";


            noChildLabel.setText((String) paramDict.get("noChildData"));

            leadLabel.setText((String)maternity.get("subject"));


            loadData();

        }
        catch(FileNotFoundException e){
        }
        catch(NullPointerException e){
        }


        // Only the top-level instance notifies the activity; pushed modals do not.
        if((getArguments() == null) || (getArguments().getBoolean("pushed", false) == false)){
            mainActivity.onFragmentChanged();
        }

        return rootView;
    }


    /**
     * Re-reads the child config file and installs a new adapter on each call, so a repeated call
     * shows the file's current contents.
     */
    public void loadData(){
        try{
            childArray = (ArrayList<Object>)(new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath)));

            // The empty-state panel is visible only when the file holds no entries.
            noChildData.setVisibility((childArray.size() > 0)? View.INVISIBLE: View.VISIBLE);


            // Passing 0 as the layout resource works because getView inflates child_cell itself
            // and never calls the superclass version.
            childListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, childArray) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Only new rows are sized and have their text scaled. Scaling a recycled row
                    // again would multiply its text size by factor on every reuse. Rows are
                    // 44*factor high, for example 99 pixels at factor 2.25.
                    if(convertView == null) {
                        convertView = mainActivity.getLayoutInflater().inflate(R.layout.child_cell, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int)(44*factor)));

                        TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize()*factor);
                    }

                    // Each item must be a map with a "name" entry.
                    HashMap<String, String> child = (HashMap<String, String>)getItem(position);
                    TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
                    textLabel.setText(child.get("name"));

                    return convertView;
                }
            });

            childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list position becomes the childID handed to the next screen.
                    toDetail(position);
                }
            });

        }
        catch(FileNotFoundException e){
        }
        catch(NullPointerException e){
        }
    }


    /**
     * Also honours the activity's own lock flag. The position is passed unchanged as childID to
     * MaternityListFragment, together with the pushed flag and the view code.
     */
    private void toDetail(int childID){
        if(locked) return;
        if(mainActivity.locked) return;
        setLock();


        Fragment nextFragment = new MaternityListFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("childID", childID);
        bundle.putBoolean("pushed", true);
        bundle.putString("viewCode", viewCode);
        nextFragment.setArguments(bundle);

        mainActivity.addModal(nextFragment);
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When a screen opens, the new one slides in from the right and the old one out to the
        // left. Closing reverses both directions, and other transitions use the default animation.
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


    private void setLock(){
        locked = true;

        // The Handler binds to the calling thread's looper; every caller here runs on the UI
        // thread, so the reset happens there after 500 ms.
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

        mainActivity = (MainActivity)activity;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press darkens the view with black at alpha 100 of 255, and release or cancel restores
        // the tint. The view must be an ImageView.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            ((ImageView) v).setColorFilter(mainActivity.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        return false;
    }

}
