/*
 * Draws one month as a grid of DayView cells over a background image, and adds small type icons to
 * days listed in the calendars map. The constructor stores the month, today's date and the data
 * maps, scales its base 320x395 size and label text by display width over 320, then calls
 * drawView. redraw swaps in a new month and date, empties the grid and draws again. calendars is
 * keyed by year and month as yyyyMM, and each value maps an unpadded day number to a
 * comma-separated list of type codes looked up in typeImages.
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

public class CalendarView extends FrameLayout {

    /**
     * Base size at 320 pixels wide; the compound multiply truncates to int, e.g. a factor of 1.125
     * gives 360 by 444.
     */
    private int width = 320;
    private int height = 395;

    public int year;
    public int month;
    public boolean noData;
    public GridLayout daysView;
    private View layout;
    private TextView monthLabel;
    private Context context;
    private Date today;
    private HashMap<String, Object> calendars;
    private HashMap<String, Object> typeImages;
    /**
     * Copied onto each day that receives icons; other days keep the false passed to DayView.
     */
    private boolean isClickable;
    private float factor;


    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarView(Context context, int year, int month, boolean noData, Date today,
                        HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean isClickable) {
        super(context);

        this.context = context;
        this.year = year;
        this.month = month;
        this.noData = noData;
        this.today = today;
        this.calendars = calendars;
        this.typeImages = typeImages;
        this.isClickable = isClickable;

        MainActivity mainActivity = (MainActivity)context;
        factor = (float)(mainActivity.getDisplaySize().x) / 320;
        width *= factor;
        height *= factor;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layout = layoutInflater.inflate(R.layout.calendar_view, this);
        setLayoutParams(new LayoutParams(width, height));

        monthLabel = (TextView)layout.findViewById(R.id.month_label);
        TextView noDataLabel = (TextView)layout.findViewById(R.id.no_data_label);

        ImageView calendarImageView = (ImageView)layout.findViewById(R.id.calendar_image_view);
        daysView = (GridLayout)layout.findViewById(R.id.days_view);

        monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthLabel.getTextSize() * factor);
        noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noDataLabel.getTextSize() * factor);

        calendarImageView.setImageBitmap(mainActivity.decodeFile("image:calendar"));
        drawView();
    }

    public void redraw(int year, int month, boolean noData, Date today) {
        this.year = year;
        this.month = month;
        this.noData = noData;
        this.today = today;
        // The old cells are removed first; otherwise the new ones would be added to the same grid
        // on top of them.
        daysView.removeAllViews();
        drawView();
    }

    private void drawView() {
        FrameLayout noDataView = (FrameLayout)layout.findViewById(R.id.no_data_view);
        noDataView.setVisibility(noData ? VISIBLE : INVISIBLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getDefault());

        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so the month field is expected as 1 to 12.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);

        monthLabel.setText(year + "年" + month + "月");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String todayString = dateFormat.format(today);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so startWeek - 1 is the number of
        // empty cells before day 1.
        int startWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int daysOfMonth = calendar.getActualMaximum(Calendar.DATE);

        GridLayout.LayoutParams params;

        for (int i = 0; i < daysOfMonth; i++) {
            int offset = startWeek - 1 + i;
            // Example: a month starting on Wednesday (4) puts day 1 at offset 3, column 3, row 0,
            // and day 5 at offset 7, column 0, row 1.
            int columnIndex = offset % 7;
            int rowIndex = offset / 7;

            DayView dayView = new DayView(context, i + 1, todayString.equals(String.format("%04d%02d%02d", year, month, i + 1)),
                    columnIndex != 0 && columnIndex != 6, false, false);
            dayView.tag = String.format("%04d.%02d.%02d", year, month, i + 1);

            params = new GridLayout.LayoutParams();
            params.width = dayView.getLayoutParams().width;
            params.height = dayView.getLayoutParams().height;
            params.columnSpec = GridLayout.spec(columnIndex);
            params.rowSpec = GridLayout.spec(rowIndex);

            daysView.addView(dayView, params);

            if (calendars.get(String.format("%04d%02d", year, month)) != null) {
                String types = ((HashMap<String, String>) calendars.get(String.format("%04d%02d", year, month)))
                        .get("" + (i + 1));
                if (types != null) {
                    String[] typesList = types.split(",");
                    // Icons fill a near-square grid inside a 40-unit box with 1-unit gaps. Five
                    // types give 3 columns of 12-unit images (floor of 38/3) in two rows that are
                    // 25 units tall, so baseTop is 7.
                    int col = (int) Math.ceil(Math.sqrt(typesList.length));
                    // An empty string splits to one element, so the equals check keeps a blank
                    // entry from drawing a fallback icon.
                    if (col > 0 && !types.equals("")) {
                        final int maxlen = 40;
                        int imageLen = (int)Math.floor(((float)maxlen-(col-1)*1) / col);
                        if (imageLen == 0) {
                            imageLen = 1;
                        }
                        int baseLeft = 1;
                        // A single icon is drawn at 24 units and centred: baseLeft is 9 and
                        // baseTop is 8, so it sits at 10, 28 before scaling.
                        if (typesList.length == 1) {
                            imageLen = 24;
                            baseLeft = (maxlen - imageLen) / 2 + 1;
                        }
                        int baseTop = (int)((maxlen - (Math.ceil(typesList.length * 1F / col) * (imageLen + 1) - 1) ) / 2);
                        for (int j=0; j<typesList.length; j++) {
                            float left = 1 + baseLeft + j%col*(imageLen + 1);
                            // Icons start 20 units down in the cell; positions are in 320-wide
                            // units and are scaled by factor when margins are set.
                            float top = 20 + baseTop + j/col*(imageLen + 1);
                            ImageView typeImage = new ImageView(context);
                            if (typeImages.get(typesList[j]) != null) {
                                typeImage.setImageBitmap((Bitmap)typeImages.get(typesList[j]));
                            } else {
                                // Codes without their own bitmap use the image stored under "0".
                                typeImage.setImageBitmap((Bitmap)typeImages.get("0"));
                            }
                            FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                                    (int)(imageLen * factor), (int)(imageLen * factor));
                            fparams.gravity = Gravity.TOP | Gravity.LEFT;
                            fparams.setMargins((int)(left * factor), (int)(top * factor), 0, 0);
                            typeImage.setLayoutParams(fparams);
                            dayView.addView(typeImage);
                        }
                        dayView.isClickable = isClickable;
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the scaled fixed size whatever the parent's measure specs allow.
        setMeasuredDimension(width, height);
    }
}
