/*
 * Draws a child's weight and height records as three time-based charts over two sheet images
 * chosen by the child's sex field. onCreateView first scales the toolbar, title, back button and
 * chart views by the container width over 320. It then reads the menu and childConfig plists from
 * app files and picks the child's "health" list by the childID argument. Last it calls showGraph,
 * which runs drawGraph once per chart. drawGraph reads records, child and graph1 to graph3, which
 * onCreateView sets first, so it must run after them.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

/**
 * Implements OnTouchListener so onTouch can give pressed feedback to image views it is set on.
 */
public class ChildHealthGraphFragment extends Fragment implements OnTouchListener {

    private MainActivity mainActivity;
    private String viewCode;
    private int childID;
    private HashMap<String, Object> child;
    /**
     * The whole parsed childConfig.plist list; child is its element at index childID.
     */
    private ArrayList<Object> childArray;
    /**
     * The child's "health" list; drawGraph expects each element to be a map with a Date under
     * "date" and string "weight" and/or "height" values.
     */
    private ArrayList<Object> records;
    private HashMap<String, String> fileNames;

    private ImageView graph1;
    private ImageView graph2;
    private ImageView graph3;
    private FrameLayout frame1;
    private FrameLayout frame2;
    private int width;
    private int height;
    /**
     * Container width divided by 320, applied to sizes, margins, paddings and text sizes laid out
     * for a 320-wide screen; a 1080 px container gives 3.375.
     */
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_child_health_graph, container, false);

        final ChildHealthGraphFragment fragment = this;

        // mainContainer must already be laid out, since a width of zero would make factor zero and
        // every scaled size zero.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width / 320.0f;

        // toolbar
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height is scaled and the XML width is kept; with factor 3.375 a 50 px height
        // becomes 168 after the int cast drops 0.75.
        toolbar.setLayoutParams(new LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        // タイトル
        TextView title_label = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the size is set back in px units to scale it once without
        // density being applied again.
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        // グラフ
        LinearLayout graph = (LinearLayout)view.findViewById(R.id.graph);
        graph.setLayoutParams(new FrameLayout.LayoutParams(graph.getLayoutParams().width, (int)(graph.getLayoutParams().height * factor)));

        // 戻るボタン
        Button back_button = (Button)view.findViewById(R.id.back_button);

        // 戻るボタンの矢印画像
        Bitmap chevron_bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);

        // 戻るボタンの矢印画像を180°回転させる
        Matrix matrix = new Matrix();
        matrix.postRotate(180.0f);
        // The rotation matrix makes createBitmap return a new bitmap with the right arrow turned
        // to point left; the last argument enables filtering.
        Bitmap rotated_chevron_bitmap = Bitmap.createBitmap(chevron_bitmap, 0, 0, chevron_bitmap.getWidth(), chevron_bitmap.getHeight(), matrix, true);

        // 戻るボタンの矢印画像を着色する
        Canvas canvas = new Canvas(rotated_chevron_bitmap);
        // SRC_IN keeps the arrow's alpha shape and replaces its colours with the tint colour.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable chevron = new BitmapDrawable(mainActivity.getResources(), rotated_chevron_bitmap);
        // setCompoundDrawables does not size the drawable, so bounds must be set first; a 90 px
        // arrow with factor 3.375 is drawn 101 px wide.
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

        fileNames = mainActivity.fileNames;

        // childID is used as an index into the childConfig.plist array below.
        childID = getArguments().getInt("childID");
        viewCode = getArguments().getString("viewCode");

        try {

            viewCode = mainActivity.viewCode;

            InputStream menuIS = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            PlistParser plistParser = new PlistParser();
            ArrayList<Object> menu = (ArrayList<Object>)plistParser.parse(menuIS);

            // Every entry whose code equals viewCode sets the title, so with duplicates the last
            // one wins; with no match the layout's text stays.
            for (int i = 0; i < menu.size(); ++i) {

                if (((HashMap<String, String>)menu.get(i)).get("code").equals(viewCode)) {

                    title_label.setText(((HashMap<String, String>)menu.get(i)).get("name"));
                }
            }

            InputStream parameterIS = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter"));
            plistParser = new PlistParser();
            HashMap<String, Object> parameter = (HashMap<String, Object>)plistParser.parse(parameterIS);

            InputStream childConfigIS = new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist");
            PlistParser childConfigParser = new PlistParser();
            childArray = (ArrayList<Object>)childConfigParser.parse(childConfigIS);
            child = (HashMap)childArray.get(childID);

            // A child with no records gets an empty list in the in-memory map, so records is never
            // null and drawGraph returns early; nothing here writes the plist back.
            if (child.get("health") == null) {

                child.put("health", new ArrayList<HashMap<String, String>>());
            }

            records = (ArrayList<Object>)child.get("health");

            String sex = "M";

            // Only an Integer sex of 2 selects "F"; a missing or other value keeps "M". The letter
            // is appended to the sheet image keys below.
            if (child.get("sex") != null) {

                if ((Integer)child.get("sex") == 2) {

                    sex = "F";
                }
            }

            frame1 = (FrameLayout)view.findViewById(R.id.frame1);
            frame2 = (FrameLayout)view.findViewById(R.id.frame2);

            ImageView sheet1 = (ImageView)view.findViewById(R.id.sheet1);
            // Sheets are 320 by 450 design units times factor, e.g. 1080 by 1518 px with factor
            // 3.375.
            sheet1.setLayoutParams(new FrameLayout.LayoutParams((int)(320.0f * factor), (int)(450.0f * factor)));
            sheet1.setImageBitmap(mainActivity.decodeFile("image:2/01" + sex));

            ImageView sheet2 = (ImageView)view.findViewById(R.id.sheet2);
            sheet2.setLayoutParams(new FrameLayout.LayoutParams((int)(320.0f * factor), (int)(450.0f * factor)));
            sheet2.setImageBitmap(mainActivity.decodeFile("image:2/02" + sex));

            graph1 = (ImageView)view.findViewById(R.id.graph1);
            // Each chart view keeps its XML size and margins times factor; drawGraph sizes its
            // bitmap from these new params, so this must come before showGraph.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(graph1.getLayoutParams().width * factor), (int)(graph1.getLayoutParams().height * factor));
            lp.setMargins((int)(((MarginLayoutParams)graph1.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams)graph1.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams)graph1.getLayoutParams()).rightMargin * factor), (int)(((MarginLayoutParams)graph1.getLayoutParams()).bottomMargin * factor));
            graph1.setLayoutParams(lp);

            graph2 = (ImageView)view.findViewById(R.id.graph2);
            lp = new FrameLayout.LayoutParams((int)(graph2.getLayoutParams().width * factor), (int)(graph2.getLayoutParams().height * factor));
            lp.setMargins((int)(((MarginLayoutParams)graph2.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams)graph2.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams)graph2.getLayoutParams()).rightMargin * factor), (int)(((MarginLayoutParams)graph2.getLayoutParams()).bottomMargin * factor));
            graph2.setLayoutParams(lp);

            graph3 = (ImageView)view.findViewById(R.id.graph3);
            lp = new FrameLayout.LayoutParams((int)(graph3.getLayoutParams().width * factor), (int)(graph3.getLayoutParams().height * factor));
            lp.setMargins((int)(((MarginLayoutParams)graph3.getLayoutParams()).leftMargin * factor), (int)(((MarginLayoutParams)graph3.getLayoutParams()).topMargin * factor), (int)(((MarginLayoutParams)graph3.getLayoutParams()).rightMargin * factor), (int)(((MarginLayoutParams)graph3.getLayoutParams()).bottomMargin * factor));
            graph3.setLayoutParams(lp);

            // On FileNotFoundException or NullPointerException above, this is skipped and the view
            // is returned with no charts drawn.
            showGraph();
        }
        catch (FileNotFoundException fe) {

        }
        catch (NullPointerException ne) {

        }

        return view;
    }

    private void showGraph() {

        drawGraph(1);
        drawGraph(2);
        drawGraph(3);
    }

    /**
     * Maps each record to a point. x is whole days since the birthday, placed linearly between min
     * and max. y is the value placed between the chart's lower and upper limits, inverted because
     * canvas y grows downward. At 365.25 days per year, graph 1 spans days 0 to 730.5, graph 2
     * spans 365.25 to 730.5 and graph 3 spans 730.5 to 2191.5.
     */
    private void drawGraph(int graphNum) {

        float min;
        float max;
        float minWeight = 0.0f;
        float maxWeight = 0.0f;
        float minHeight = 0.0f;
        float maxHeight = 0.0f;

        if (graphNum == 1) {

            min = 0;
            max = 365.25f * 2;
            minWeight = 2.0f;
            maxWeight = 14.0f;
            minHeight = 20.0f;
            maxHeight = 80.0f;
        }
        else {

            minWeight = 7.0f;
            maxWeight = 31.0f;
            minHeight = 5.0f;
            maxHeight = 125.0f;

            if (graphNum == 2) {

                min = 365.25f;
                max = 365.25f * 2;
            }
            else {

                min = 365.25f * 2;
                max = 365.25f * 6;
            }
        }

        ImageView graph = null;

        if (graphNum == 1) {

            graph = graph1;
        }
        else if (graphNum == 2) {

            graph = graph2;
        }
        else {

            graph = graph3;
        }

        // With no records, no bitmap is made and the view keeps its current image.
        if (records.size() == 0) {

            return;
        }

        // The bitmap matches the scaled layout size, so all coordinates below are in view pixels.
        Bitmap bitmap = Bitmap.createBitmap(graph.getLayoutParams().width, graph.getLayoutParams().height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 0, 0, 0));
        // The stroke width grows with factor so lines look alike across screen widths.
        paint.setStrokeWidth(factor);
        paint.setAntiAlias(true);

        ArrayList<HashMap<String, Object>> weightRecords = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> heightRecords = new ArrayList<HashMap<String, Object>>();

        // Splits records into separate weight and height series and skips null or empty strings; a
        // record holding both values appears in both series.
        for (int i = 0; i < records.size(); ++i) {

            HashMap<String, Object> record = (HashMap<String, Object>)records.get(i);

            if (record.get("weight") != null && !((String)record.get("weight")).equals("")) {

                HashMap<String, Object> record_ = new HashMap<String, Object>();

                record_.put("date", record.get("date"));
                record_.put("weight", record.get("weight"));

                weightRecords.add(record_);
            }

            if (record.get("height") != null && !((String)record.get("height")).equals("")) {

                HashMap<String, Object> record_ = new HashMap<String, Object>();

                record_.put("date", record.get("date"));
                record_.put("height", record.get("height"));

                heightRecords.add(record_);
            }
        }

        // Holds the previous point of each series for joining; it is unused for the first point
        // because lines are drawn only when i > 0.
        float xw_pr = 0;
        float yw_pr = 0;

        float xh_pr = 0;
        float yh_pr = 0;

        float graph_width = graph.getLayoutParams().width;
        float graph_height = graph.getLayoutParams().height;

        if (weightRecords.size() > 0) {

            // Points are joined in list order, not sorted by date, so a continuous line needs
            // records stored by date.
            for (int i = 0; i < weightRecords.size(); ++i) {

                HashMap<String, Object> record = weightRecords.get(i);

                Date date = (Date)record.get("date");
                long timeInMillis = date.getTime() - ((Date)child.get("birthday")).getTime();

                float x;
                float y;

                // 経過日数は整数の日数に切り捨てる
                x = ((float)(timeInMillis / (24 * 60 * 60 * 1000)) - min) / (max - min) * graph_width;
                // Weight strings must parse with Float.parseFloat. For graph 1, a record 365 days
                // after birth gives x = 365 / 730.5 * width, about half. A weight of 8 gives y =
                // (1 - 6 / 12) * height, the middle. Values past the limits fall outside the
                // bitmap and are clipped.
                y = (1.0f - (Float.parseFloat((String)record.get("weight")) - minWeight) / (maxWeight - minWeight)) * graph_height;

                paint.setStyle(Paint.Style.FILL);
                // The dot radius is a fixed 4 px and is not scaled by factor.
                canvas.drawCircle(x, y, 4.0f, paint);

                if (i > 0) {

                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(xw_pr, yw_pr, x, y, paint);
                }

                xw_pr = x;
                yw_pr = y;
            }
        }

        if (heightRecords.size() > 0) {

            for (int i = 0; i < heightRecords.size(); ++i) {

                HashMap<String, Object> record = heightRecords.get(i);

                Date date = (Date)record.get("date");
                long timeInMillis = date.getTime() - ((Date)child.get("birthday")).getTime();

                float x;
                float y;

                // The day count is integer division by 86,400,000 ms, so 1.9 days counts as day 1.
                x = ((float)(timeInMillis / (24 * 60 * 60 * 1000)) - min) / (max - min) * graph_width;
                // Height uses its own limits; on graph 1 a value of 50 gives y = (1 - 30 / 60) *
                // height, the middle.
                y = (1.0f - (Float.parseFloat((String)record.get("height")) - minHeight) / (maxHeight - minHeight)) * graph_height;

                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, 4.0f, paint);

                if (i > 0) {

                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(xh_pr, yh_pr, x, y, paint);
                }

                xh_pr = x;
                yh_pr = y;
            }
        }

        // Both series are drawn into this one bitmap, shown in the chart view.
        graph.setImageBitmap(bitmap);
    }

    /**
     * On open, this view slides in from the right while the old one slides out left; on close, the
     * directions reverse; other transits use the default.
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

        // onAttach runs before onCreateView, which reads mainActivity in its first lines.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Pressing darkens the image view with a translucent black filter; release or cancel
        // restores the tint colour.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            ImageView imageView = (ImageView)v;
            imageView.setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            ImageView imageView = (ImageView)v;
            imageView.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Returning false leaves the event unconsumed, so click handling on the view still runs.
        return false;
    }
}
