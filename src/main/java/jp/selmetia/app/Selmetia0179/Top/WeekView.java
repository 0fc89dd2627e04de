/*
 * Draws one calendar week as seven DayView cells in a one-row GridLayout and places small notice
 * icons over each day. The constructor scales a 320x62 reference size by the display width over
 * 320, inflates week_view into itself and calls drawView. redraw takes a new week offset, noData
 * flag and today, clears the grid and draws again. drawView finds the week that lies week weeks
 * from today and fills the columns Sunday to Saturday. For each day it reads comma-separated
 * notice codes from calendars and lays out the matching bitmaps from typeImages in a near-square
 * grid.
 */
package jp.selmetia.app.Selmetia0179.Top;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;

public class WeekView extends FrameLayout {

    private Context context;

    public GridLayout daysView;

    public int week;
    public boolean noData;

    /**
     * Reference sizes for a 320-pixel-wide screen, multiplied by factor in place by the
     * constructor: a 720-pixel display gives factor 2.25 and 720x139, because the int compound
     * assignment truncates 139.5.
     */
    private int width = 320, height = 62;

    private float factor;

    private View layout;
    private Date today;
    private boolean isClickable;
    private HashMap<String, Object> calendars, typeImages;


    public WeekView(Context context) {
        super(context);
    }

    public WeekView(final Context context, final int week, final boolean noData, final Date today, final HashMap<String, Object> calendars, final HashMap<String, Object> typeImages, final boolean isClickable) {
        super(context);

        // The context must be a MainActivity or this cast throws.
        factor = (float)((MainActivity)context).getDisplaySize().x / 320;

        this.context = context;

        this.week = week;
        this.noData = noData;
        this.today = today;
        this.calendars = calendars;
        this.typeImages = typeImages;
        this.isClickable = isClickable;

        // 画面幅に合わせて調整
        width *= factor;
        height *= factor;

        this.setLayoutParams(new FrameLayout.LayoutParams(width, height));


        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root the inflated layout is attached to this view and the root is
        // returned, so layout is this WeekView itself.
        layout = inflater.inflate(R.layout.week_view, this);

        daysView = (GridLayout)layout.findViewById(R.id.days_view);


        // 画面幅に合わせて調整
        TextView noDataLabel = (TextView)layout.findViewById(R.id.no_data_label);
        noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);

        drawView();

    }

    public WeekView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void redraw(final int week, final boolean noData, final Date today) {
        this.week = week;
        this.noData = noData;
        this.today = today;

        // Without this clear, the new cells would be added over the old ones.
        daysView.removeAllViews();

        drawView();
    }

    private void drawView() {

        // データなし表示は常に隠す
        FrameLayout noDataView = (FrameLayout)layout.findViewById(R.id.no_data_view);

        noDataView.setVisibility(View.INVISIBLE);


        // 今日の日付文字列（yyyyMMddのみ）
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String todayStr = df.format(today);


        // 基準となる日付
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(today);

        // week is an offset in weeks from today: 0 draws the current week and -1 the week before.
        cal.add(Calendar.DATE, 7 * week);


        // 基準日が何曜日か
        int weekday = cal.get(Calendar.DAY_OF_WEEK);

        // 週の7日分
        for(int i = 0; i < 7; i++) {
            final DayView dayView;

            Calendar cal2 = (Calendar)cal.clone();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so column i is Sunday plus i:
            // for a Wednesday base (4), column 0 adds -3 and column 6 adds 3.
            cal2.add(Calendar.DATE, (i - weekday + 1));


            // このセルの日付と今日の日付を比較
            final String cal2Str = String.format("%04d%02d%02d", cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH) + 1, cal2.get(Calendar.DATE));


            // 初期化
            dayView = new DayView(context, cal2.get(Calendar.DATE), todayStr.equals(cal2Str), (i != 0 && i != 6), false, false);
            dayView.tag =  String.format("%04d.%02d.%02d", cal2.get(Calendar.YEAR), (cal2.get(Calendar.MONTH) + 1), cal2.get(Calendar.DATE));


            GridLayout.LayoutParams params = new GridLayout.LayoutParams();


            // 画面幅に合わせて調整
            params.width = dayView.getLayoutParams().width;
            params.height = dayView.getLayoutParams().height;


            // 列
            params.columnSpec = GridLayout.spec(i);

            // 行
            params.rowSpec = GridLayout.spec(0);

            daysView.addView(dayView, params);




            // 通知アイコン
            if(calendars.get(String.format("%04d%02d", cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH) + 1)) != null) {
                // calendars maps a yyyyMM key to a map keyed by the unpadded day of month, so the
                // fifth is looked up as "5"; the value is a comma-separated list of notice codes.
                String noticeTypeStr = (String)((HashMap)calendars.get(String.format("%04d%02d", cal2.get(Calendar.YEAR), (cal2.get(Calendar.MONTH) + 1)))).get("" + cal2.get(Calendar.DATE));

                if(noticeTypeStr != null) {
                    String[] noticeTypeArray = noticeTypeStr.split(",");
                    int columns = (int)Math.ceil(Math.sqrt(noticeTypeArray.length));


                    // An empty value still splits into one blank element and gives one column, so
                    // the equals check is what keeps it from drawing an icon.
                    if(columns > 0 && !noticeTypeStr.equals("")) {
                        // Icon side in reference pixels, sized so that columns icons with 1-pixel
                        // gaps fit in 40: five codes give 3 columns and floor(38 / 3) = 12.
                        int width = (int)Math.floor(((40 - 1f * (columns - 1)) / columns));

                        // 最小値は1
                        if(width == 0) width = 1;

                        int l = 1;
                        int t = 20;

                        // 1個のみの場合は中央寄せ（CSS同等）
                        if(noticeTypeArray.length == 1) {
                            // A lone icon is 24 wide and starts at 1 + 9 = 10, which centres it on
                            // 22, the middle of the 2-to-42 span the grid otherwise uses.
                            width = 24;
                            l = 9;
                        }

                        double rowCount = Math.ceil(1.0f * noticeTypeArray.length / columns);

                        // Centres the rows in 40 below the top offset of 20: five codes make 2
                        // rows of 12, a block 25 high, so t becomes 20 + 7 = 27.
                        t += (int)((40.0 - (rowCount * (width + 1.0) - 1.0)) / 2.0);


                        for(int j = 0; j < noticeTypeArray.length; j++) {
                            // Row-major placement: with 3 columns, side 12 and t 27, icon j = 4
                            // lands at x = 15, y = 40 before scaling by factor.
                            float x = (j % columns)     * (width + 1) + 1 + l;
                            float y = (j / columns)     * (width + 1) + t;


                            ImageView imageView = new ImageView(context);

                            if(typeImages.get(noticeTypeArray[j]) != null) imageView.setImageBitmap((Bitmap)typeImages.get(noticeTypeArray[j]));
                            else                                           imageView.setImageBitmap((Bitmap)typeImages.get("0"));


                            // 画面幅に合わせて調整
                            FrameLayout.LayoutParams params_ = new FrameLayout.LayoutParams((int)(factor * width), (int)(factor * width));


                            // 左上基準に配置
                            params_.gravity = Gravity.TOP | Gravity.LEFT;

                            // 画面幅に合わせて調整
                            params_.setMargins((int)(factor * x), (int)(factor * y), 0, 0);

                            imageView.setLayoutParams(params_);

                            dayView.addView(imageView);

                        }
                        // The isClickable flag is set only on days that received icons.
                        dayView.isClickable = isClickable;

                    }
                }

            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view's size is fixed to the scaled width and height, whatever the parent allows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 固定幅
        setMeasuredDimension(width, height);
    }

}
