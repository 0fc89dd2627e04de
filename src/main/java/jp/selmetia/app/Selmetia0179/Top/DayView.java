/*
 * Builds one calendar day cell: a number label over an optional today marker, sized 44x62 for a
 * 320-pixel-wide display and scaled by display width over 320. The constructor inflates the cell
 * layout, multiplies the XML sizes of the inner row, label text and marker by that factor, then
 * styles the cell as today or as a weekend day. CalendarView creates these cells and may add icons
 * and set isClickable afterwards.
 */
package jp.selmetia.app.Selmetia0179.Top;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;

public class DayView extends FrameLayout {

    private int width = 44;
    private int height = 62;

    /**
     * CalendarView sets this to the day's date as yyyy.MM.dd.
     */
    public String tag = "";
    public boolean isClickable;

    public DayView(Context context) {
        super(context);
    }

    public DayView(Context context, int day, boolean isToday, boolean isWeek,
                   boolean isTypeToday, boolean isClickable) {
        super(context);

        this.isClickable = isClickable;

        MainActivity mainActivity = (MainActivity)context;

        float factor = (float)(mainActivity.getDisplaySize().x) / 320;
        width *= factor;
        height *= factor;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.day_view, this);

        setLayoutParams(new LayoutParams(width, height));

        TextView dayLabel = (TextView)layout.findViewById(R.id.number_label);
        LinearLayout dayLinearLayout = (LinearLayout)layout.findViewById(R.id.day_view_linear_layout);
        ImageView todayView = (ImageView)layout.findViewById(R.id.today_view);

        // Keeps the XML height times factor and stretches the width to the cell.
        dayLinearLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, (int)(dayLinearLayout.getLayoutParams().height * factor)));

        dayLabel.setText(day + "");
        dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel.getTextSize() * factor);

        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                (int)(todayView.getLayoutParams().width * factor), (int)(todayView.getLayoutParams().height * factor));
        fparams.gravity = Gravity.CENTER;
        todayView.setLayoutParams(fparams);

        // Today takes precedence over weekend styling: it gets the marker image, white text and a
        // 14-unit scaled size. Weekend days turn light gray, and other weekdays keep the XML
        // colour.
        if (isToday) {
            todayView.setVisibility(VISIBLE);
            dayLabel.setTextColor(Color.WHITE);
            dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factor);
            todayView.setImageBitmap(mainActivity.decodeFile("image:today"));
        } else if (!isWeek) {
            dayLabel.setTextColor(Color.LTGRAY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always reports the scaled 44x62 size, ignoring the parent's measure specs.
        setMeasuredDimension(width, height);
    }
}
