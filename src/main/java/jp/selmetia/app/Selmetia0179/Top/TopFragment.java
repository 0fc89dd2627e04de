/*
 * Builds the home screen: a cover image that slides up to reveal a month calendar, a swipeable
 * strip of weeks, a seven-day list of upcoming events with category icons, a category legend and
 * the newest news headline. onCreateView scales every layout value from a 320-unit-wide design by
 * factor, loads legend entries and icons from the menu plist, and calls initialize0, which folds
 * the event plist into the calendars map of yyyyMM to day to comma-separated category IDs.
 * initialize must run afterwards to build the three recycled WeekView and CalendarView pages, the
 * gesture handling and the touch-layer visibility, all of which read that map. Invisible
 * HorizontalScrollView2 layers take the horizontal swipes and mirror their position onto the
 * visible scrollers, while the shared fields fling, scrollingFlg and locked coordinate gestures,
 * paging and navigation. News items come from the news plist plus vaccine and maternity reminders
 * worked out from each saved child's birthday.
 */
package jp.selmetia.app.Selmetia0179.Top;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Global.EventFragment;
import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.UI.HorizontalScrollView2;
import jp.selmetia.app.Selmetia0179.UI.ScrollView2;
import jp.selmetia.app.Selmetia0179.Util.ItemCondition;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

/**
 * Listens to gestures, to the vertical cover scroller and to both horizontal touch scrollers, and
 * acts as the touch listener that darkens toolbar icons while they are pressed.
 */
public class TopFragment extends Fragment implements GestureDetector.OnGestureListener,HorizontalScrollView2.HorizontalScrollViewListener,ScrollView2.ScrollViewListener,View.OnTouchListener {
    /**
     * Set in onAttach; onCreateView reads the container size, file names, tint colour and loading
     * spinner from it, so it must be attached first.
     */
    private MainActivity mainActivity;

    /**
     * Created in setPager and fed by the touch scrollers, the cover scroller and touchView; its
     * onFling callback writes the fling code that flingScroll acts on.
     */
    private GestureDetector gestureDetector;

    /**
     * Empty view inside coverScrollView whose height minus the scroller's height is the full
     * vertical scroll range, used as offset in the paging and scroll-tracking methods.
     */
    private View coverScrollViewSpace;
    private LinearLayout arrowsView;
    /**
     * Top margin of the visible week strip while the cover is down (scrollY 0); onScrollChanged
     * interpolates from this value toward the calendar position.
     */
    private int weekScrollViewOffsetY;
    private int coverScrollOffsetY;
    /**
     * Top margin that places the month grid so the row holding the displayed week lines up with
     * the week strip; set by setCalendarScopeOffset.
     */
    private int calendarScopeOffsetY = 0;


    /**
     * The visible week strip never scrolls by touch; it follows touchWeekScrollView, whose content
     * is three screens wide so page 1 (scrollX equal to width) is the resting centre.
     */
    private HorizontalScrollView weekScrollView;
    private LinearLayout weekScrollViewContent;
    private HorizontalScrollView2 touchWeekScrollView;

    /**
     * Invisible layer over the calendar that receives swipes; its content is three screens wide
     * and its scrollX is mirrored onto calendarScrollView.
     */
    private HorizontalScrollView2 touchCalendarScrollView;
    private HorizontalScrollView calendarScrollView;
    private LinearLayout calendarScrollViewContent;

    /**
     * Three recycled week pages: previous, displayed and next, relative to weekView1.week, where
     * week 0 is the current week.
     */
    private WeekView weekView0;
    private WeekView weekView1;
    private WeekView weekView2;

    /**
     * Three recycled month pages for the month before, the month shown and the month after;
     * setCalendarScrollOffset rotates them as the user pages.
     */
    private CalendarView calendarView0;
    private CalendarView calendarView1;
    private CalendarView calendarView2;

    private ScrollView2 coverScrollView;
    private FrameLayout toolbar;
    private FrameLayout topView;
    private FrameLayout touchView;
    private FrameLayout coverView;
    private FrameLayout calendarsView;
    private FrameLayout legendView;
    /**
     * Index i of each of these three lists belongs to the day today plus i, filled in onCreateView
     * and read by initializeCalendars.
     */
    private ArrayList<FrameLayout> daysTypesView;
    private ArrayList<WebView> daysTypesWebView;
    private ArrayList<TextView> daysLabel;
    private TextView weekLabel;
    private ImageView newImageView;
    private ScrollView recentDaysScrollView;
    private LinearLayout recentDaysContent;

    /**
     * Screen width divided by 320; every design size, margin and text size is multiplied by it,
     * and touch coordinates are divided by it.
     */
    private float factor;
    private int width;
    private int height;
    /**
     * 384 design units in pixels, the combined height of toolbar and cover scroller; e.g. a
     * 1080-px-wide container gives factor 3.375 and height2 1296.
     */
    private int height2;

    /**
     * Year and 1-based month of today, set in initializeCalendars and used to tell whether the
     * month grid still shows the current month.
     */
    private int yearNow = 0;
    private int monthNow = 0;
    /**
     * Maps "yyyyMM" to a map of day-of-month without leading zero to comma-separated category IDs;
     * months added only as neighbours map to null, which marks them as having no data.
     */
    private HashMap<String,Object> calendars = new HashMap<>();
    /**
     * Category code to icon bitmap; key "0" holds the default icon and is the fallback for unknown
     * codes.
     */
    private HashMap<String,Object> typeImages;
    /**
     * Legend rows: a fixed "0/" general entry followed by the menu entries whose code is digits
     * plus a slash and that pass the attribute check; icons are drawn only for categories listed
     * here.
     */
    private ArrayList<Object> legendArray;
    /**
     * Logical resource names such as "data:event" mapped to file names in the app's files
     * directory.
     */
    private HashMap<String, String> fileNames;
    private ArrayList<Object> eventArray = new ArrayList<>();
    public Date today = new Date();
    /**
     * Sorted keys of calendars; calendarIndex is the position of the month in calendarView1, or of
     * the edge month once paging stops at either end.
     */
    Object[] months;
    private int calendarIndex;

    /**
     * Gesture code from onFling: 0 none, 1 reveal calendar, 2 back to the week view, 3 and 4
     * previous and next month, 5 and 6 previous and next week; flingScroll acts on it on finger up
     * and the paging callbacks reset it to 0.
     */
    private int fling = 0;
    /**
     * What is scrolling now: 0 idle, 1 the vertical cover, 2 the calendar, 3 the week strip;
     * onFling uses it to keep a gesture on one axis.
     */
    private int scrollingFlg = 0;
    /**
     * When true, taps that open other screens are ignored; setLock clears it after 500 ms and
     * onCreateView clears it on each new view.
     */
    private boolean locked;
    /**
     * Parsed from the "category" preference; "category2" decides whether the home switch is shown.
     */
    private HashMap<String, String> categoryDictionary;
    private RadioGroup homeSwitch;
    private boolean isSmallDisplay;
    private ProgressBar loading;

    // 画面を表示
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sizes come from the activity's main container, so it must already be laid out when the
        // view is created.
        View view = inflater.inflate(R.layout.fragment_top, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width / 320;
        height2 = (int)(factor * 384);

        loading = mainActivity.loading;

        topView = (FrameLayout)view.findViewById(R.id.top_view);

        // Kept hidden until the first calendar layout pass fades it in from initializeCalendars.
        topView.setVisibility(View.INVISIBLE);

        toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        coverScrollView = (ScrollView2)view.findViewById(R.id.cover_scroll_view);
        recentDaysScrollView = (ScrollView)view.findViewById(R.id.recent_days_scroll_view);
        recentDaysScrollView.setVisibility(View.INVISIBLE);
        recentDaysContent = (LinearLayout)view.findViewById(R.id.recent_days_content);
        coverScrollViewSpace = view.findViewById(R.id.cover_scroll_view_space);
        LinearLayout touchCalendarScrollViewContent = (LinearLayout)view.findViewById(R.id.touch_calendar_scroll_view_content);
        LinearLayout touchWeekScrollViewContent = (LinearLayout)view.findViewById(R.id.touch_week_scroll_view_content);
        touchView = (FrameLayout)view.findViewById(R.id.touch_view);
        coverView = (FrameLayout)view.findViewById(R.id.cover_view);
        calendarsView = (FrameLayout)view.findViewById(R.id.calendars_view);
        calendarScrollView = (HorizontalScrollView)view.findViewById(R.id.calendar_scroll_view);
        touchCalendarScrollView = (HorizontalScrollView2)view.findViewById(R.id.touch_calendar_scroll_view);
        weekScrollView = (HorizontalScrollView)view.findViewById(R.id.week_scroll_view);
        weekScrollViewContent = (LinearLayout)view.findViewById(R.id.week_scroll_view_content);
        touchWeekScrollView = (HorizontalScrollView2)view.findViewById(R.id.touch_week_scroll_view);
        calendarScrollViewContent = (LinearLayout)view.findViewById(R.id.calendar_scroll_view_content);
        FrameLayout clippedCoverImageView = (FrameLayout)view.findViewById(R.id.clipped_cover_image_view);
        ImageView coverImageView = (ImageView)view.findViewById(R.id.cover_image_view);
        ImageView weekBgImageView = (ImageView)view.findViewById(R.id.week_bg_image_view);
        ImageView arrowImageView = (ImageView)view.findViewById(R.id.arrow_image_view);
        legendView = (FrameLayout)view.findViewById(R.id.legend_view);
        ImageView topNewsImageView = (ImageView)view.findViewById(R.id.top_news_image_view);
        newImageView = (ImageView)view.findViewById(R.id.new_image_view);
        TextView topNewsLabel = (TextView)view.findViewById(R.id.top_news_label);

        // Every view below takes its XML size and margins as 320-wide design units and gets new
        // params with each value multiplied by factor.
        FrameLayout.LayoutParams params;

        // toolbar
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        // cover scroll
        int coverScrollViewSpaceHeight = (int)(factor * 86);
        // 86 design units of cover stay on screen when the cover is slid up.
        coverScrollOffsetY = (int)(factor * 86);
        // The cover scroller fills the rest of height2 below the scaled toolbar.
        coverScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height2 - toolbar.getLayoutParams().height));
        // The recent-days list takes the screen height left below toolbar and cover, starting
        // right under them.
        params = new FrameLayout.LayoutParams(width, height - coverScrollView.getLayoutParams().height - toolbar.getLayoutParams().height);
        params.gravity = Gravity.TOP;
        params.setMargins(0, coverScrollView.getLayoutParams().height + toolbar.getLayoutParams().height, 0, 0);
        recentDaysScrollView.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(width, (int)(recentDaysContent.getLayoutParams().height * factor));
        recentDaysContent.setLayoutParams(params);
        Log.e("hoge", "height:" + recentDaysContent.getLayoutParams().height);
        // Spacer height is twice the cover height minus 86 units, so the scroll range is the cover
        // height minus 86 units; e.g. a 1000-px cover with factor 3.375 gives a 1710-px spacer and
        // a 710-px range.
        coverScrollViewSpace.setLayoutParams(new FrameLayout.LayoutParams(width, coverScrollView.getLayoutParams().height * 2 - coverScrollViewSpaceHeight));

        // calendar
        touchCalendarScrollViewContent.setLayoutParams(new FrameLayout.LayoutParams(width * 3, coverScrollView.getLayoutParams().height));
        // Blank child three screens wide gives the invisible calendar scroller something to scroll
        // over.
        View calendarScrollViewContentSpace = new View(mainActivity);
        calendarScrollViewContentSpace.setLayoutParams(new LinearLayout.LayoutParams(width * 3, coverScrollView.getLayoutParams().height));
        touchCalendarScrollViewContent.addView(calendarScrollViewContentSpace);
        // The calendar touch layer only receives input once the cover is fully up; setTouch turns
        // it on.
        touchCalendarScrollView.setVisibility(View.INVISIBLE);
        scrollingFlg = 0;

        // week
        touchWeekScrollViewContent.setLayoutParams(new FrameLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height));
        // Same three-screen blank child for the invisible week scroller.
        View weekScrollViewContentSpace = new View(mainActivity);
        weekScrollViewContentSpace.setLayoutParams(new LinearLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height));
        touchWeekScrollViewContent.addView(weekScrollViewContentSpace);

        // cover view
        params = new FrameLayout.LayoutParams(width, (int)(coverView.getLayoutParams().height * factor));
        // Pins the cover view to the bottom of the cover scroller: top margin is scroller height
        // minus the scaled cover height.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(0, coverScrollView.getLayoutParams().height - params.height, 0, 0);
        coverView.setLayoutParams(params);

        // touch week scroll view
        params = new FrameLayout.LayoutParams(width, (int)(touchWeekScrollView.getLayoutParams().height * factor));
        // The week touch layer sits on the bottom edge of the cover view, using the cover view's
        // already scaled height.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(0, coverView.getLayoutParams().height - params.height, 0, 0);
        touchWeekScrollView.setLayoutParams(params);

        // calendars view
        float calendarHeight;
        // Stretches the calendar area to fill the space below toolbar and scaled top margin when
        // that space is taller than the scaled design height; calendarHeight is kept in design
        // units so both branches are multiplied by factor once below.
        if (height2 - (toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin * factor) > calendarsView.getLayoutParams().height * factor) {
            calendarHeight = (height2 - (toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin * factor)) / factor;
        } else {
            calendarHeight = calendarsView.getLayoutParams().height;
        }
        params = new FrameLayout.LayoutParams(width, (int)(calendarHeight * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(0, (int) (((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin * factor), 0, 0);
        calendarsView.setLayoutParams(params);

        // week scroll view
        weekScrollView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(weekScrollView.getLayoutParams().height * factor)));

        // images
        clippedCoverImageView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(clippedCoverImageView.getLayoutParams().height * factor)));
        // Both cover image views keep full width and scale only their height.
        coverImageView.setLayoutParams(new FrameLayout.LayoutParams(width, (int)(coverImageView.getLayoutParams().height * factor)));

        params = new FrameLayout.LayoutParams(width, (int)(weekBgImageView.getLayoutParams().height * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        int marginTop = ((ViewGroup.MarginLayoutParams)weekBgImageView.getLayoutParams()).topMargin;
        params.setMargins(0, (int) (marginTop * factor), 0, 0);
        weekBgImageView.setLayoutParams(params);

        // Arrow image is centred horizontally and scaled in both directions.
        params = new FrameLayout.LayoutParams((int) (arrowImageView.getLayoutParams().width * factor), (int) (arrowImageView.getLayoutParams().height * factor));
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        marginTop = ((ViewGroup.MarginLayoutParams)arrowImageView.getLayoutParams()).topMargin;
        params.setMargins(0, (int)(marginTop * factor), 0, 0);
        arrowImageView.setLayoutParams(params);

        // week day label
        int[] weekDayLabelId = new int[]{
                R.id.week_day_label1,
                R.id.week_day_label2,
                R.id.week_day_label3,
                R.id.week_day_label4,
                R.id.week_day_label5,
                R.id.week_day_label6,
                R.id.week_day_label7
        };
        // Scales the seven weekday header labels; getTextSize returns pixels, so the new size is
        // set in pixel units to avoid a second density conversion.
        for (int i = 0; i < weekDayLabelId.length; i++) {
            TextView weekDayLabel = (TextView) view.findViewById(weekDayLabelId[i]);
            params = new FrameLayout.LayoutParams((int) (weekDayLabel.getLayoutParams().width * factor), (int) (weekDayLabel.getLayoutParams().height * factor));
            params.gravity = Gravity.TOP | Gravity.LEFT;

            marginTop = ((ViewGroup.MarginLayoutParams)weekDayLabel.getLayoutParams()).topMargin;
            int marginLeft = ((ViewGroup.MarginLayoutParams)weekDayLabel.getLayoutParams()).leftMargin;
            params.setMargins((int) (marginLeft * factor), (int) (marginTop * factor), 0, 0);

            weekDayLabel.setLayoutParams(params);
            weekDayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekDayLabel.getTextSize() * factor);
        }

        // The week title label is scaled the same way; its text is set later by setWeekLabelText.
        weekLabel = (TextView) view.findViewById(R.id.week_label);
        params = new FrameLayout.LayoutParams((int)(weekLabel.getLayoutParams().width * factor), (int)(weekLabel.getLayoutParams().height * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;

        marginTop = ((ViewGroup.MarginLayoutParams)weekLabel.getLayoutParams()).topMargin;
        int marginLeft = ((ViewGroup.MarginLayoutParams)weekLabel.getLayoutParams()).leftMargin;
        params.setMargins((int)(marginLeft * factor), (int)(marginTop * factor), 0, 0);

        weekLabel.setLayoutParams(params);
        weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekLabel.getTextSize() * factor);

        arrowsView = (LinearLayout)view.findViewById(R.id.arrows_view);
        params = new FrameLayout.LayoutParams(width, (int) (arrowsView.getLayoutParams().height * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The arrows sit at the same absolute height as the week touch layer; both margins were
        // already scaled, so they are not multiplied again.
        marginTop = ((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)coverView.getLayoutParams()).topMargin;
        params.setMargins(0, marginTop, 0, 0);
        arrowsView.setLayoutParams(params);

        // to top news
        LinearLayout toTopNewsView = (LinearLayout)view.findViewById(R.id.to_top_news_view);
        // Banner that opens the newest news article when tapped.
        params = new FrameLayout.LayoutParams(width, (int) (toTopNewsView.getLayoutParams().height * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        marginTop = ((ViewGroup.MarginLayoutParams)toTopNewsView.getLayoutParams()).topMargin;
        params.setMargins(0, (int)(marginTop * factor), 0, 0);
        toTopNewsView.setLayoutParams(params);
        toTopNewsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toTopNews();
            }
        });

        // Scales the NEW badge placed on the news banner; setNew decides whether it shows.
        params = new FrameLayout.LayoutParams((int)(newImageView.getLayoutParams().width * factor), (int)(newImageView.getLayoutParams().height * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;

        marginTop = ((ViewGroup.MarginLayoutParams)newImageView.getLayoutParams()).topMargin;
        marginLeft = ((ViewGroup.MarginLayoutParams)newImageView.getLayoutParams()).leftMargin;
        params.setMargins((int)(marginLeft * factor), (int)(marginTop * factor), 0, 0);

        newImageView.setLayoutParams(params);

        topNewsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, topNewsLabel.getTextSize() * factor);

        // Filled in day order 0 to 6 inside the loop below, matching the day offsets used in
        // initializeCalendars.
        daysLabel = new ArrayList<>();
        daysTypesView = new ArrayList<>();
        daysTypesWebView = new ArrayList<>();

        Resources res = getResources();
        for (int i = 0; i < 7; i++) {
            // Views are found by building ids such as day3_view from the loop index, so the layout
            // must define all seven sets.
            LinearLayout dayView = (LinearLayout) view.findViewById(res.getIdentifier("day" + i + "_view", "id", mainActivity.getPackageName()));
            TextView dayLabel0 = (TextView) view.findViewById(res.getIdentifier("day" + i + "_label0", "id", mainActivity.getPackageName()));
            TextView dayLabel = (TextView) view.findViewById(res.getIdentifier("day" + i + "_label", "id", mainActivity.getPackageName()));
            daysLabel.add(dayLabel);
            FrameLayout dayTypesView = (FrameLayout) view.findViewById(res.getIdentifier("day" + i + "_types_view", "id", mainActivity.getPackageName()));
            daysTypesView.add(dayTypesView);
            WebView dayTypesWebView = (WebView) view.findViewById(res.getIdentifier("day" + i + "_types_webview", "id", mainActivity.getPackageName()));
            daysTypesWebView.add(dayTypesWebView);

            // day view
            params = new FrameLayout.LayoutParams(width, (int)(dayView.getLayoutParams().height * factor));
            // Day rows hug the bottom of their frame after scaling the height.
            params.gravity = Gravity.BOTTOM;
            dayView.setLayoutParams(params);

            // day label
            params = (FrameLayout.LayoutParams)dayLabel.getLayoutParams();
            // Reuses the label's own params object, keeping its size and replacing gravity and
            // margins with scaled values.
            params.gravity = Gravity.TOP | Gravity.LEFT;

            marginTop = ((ViewGroup.MarginLayoutParams)dayLabel.getLayoutParams()).topMargin;
            marginLeft = ((ViewGroup.MarginLayoutParams)dayLabel.getLayoutParams()).leftMargin;
            params.setMargins((int)(marginLeft * factor), (int)(marginTop * factor), 0, 0);

            dayLabel.setLayoutParams(params);
            dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel.getTextSize() * factor);

            // day label 0
            params = (FrameLayout.LayoutParams)dayLabel0.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;

            marginTop = ((ViewGroup.MarginLayoutParams)dayLabel0.getLayoutParams()).topMargin;
            marginLeft = ((ViewGroup.MarginLayoutParams)dayLabel0.getLayoutParams()).leftMargin;
            params.setMargins((int)(marginLeft * factor), (int)(marginTop * factor), 0, 0);

            dayLabel0.setLayoutParams(params);
            dayLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel0.getTextSize() * factor);
        }

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // Icons are tinted with the activity colour; onTouch darkens them while pressed and
        // restores the tint on release.
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);

        // onTouch returns false, so this listener only changes the tint and the click listener
        // still fires.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });


        ImageButton newsButton = (ImageButton) view.findViewById(R.id.news_button);
        newsButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        params = new FrameLayout.LayoutParams((int) (newsButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        marginTop = ((ViewGroup.MarginLayoutParams)newsButton.getLayoutParams()).topMargin;
        marginLeft = ((ViewGroup.MarginLayoutParams)newsButton.getLayoutParams()).leftMargin;
        params.setMargins((int)(marginLeft * factor), (int)(marginTop * factor), 0, 0);

        newsButton.setLayoutParams(params);
        newsButton.setPadding((int)(newsButton.getPaddingLeft() * factor), 0, (int)(newsButton.getPaddingRight() * factor), 0);

        newsButton.setOnTouchListener(this);
        newsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets locked without the 500 ms release that setLock gives, so every guarded tap
                // stays ignored until onCreateView runs again and clears it.
                if (locked) {
                    return;
                }
                locked = true;
                mainActivity.changeMainFragment("news");
            }
        });


        ImageButton legendButton = (ImageButton) view.findViewById(R.id.legend_button);
        legendButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        params = new FrameLayout.LayoutParams((int) (legendButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        marginTop = ((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).topMargin;
        int marginRight = ((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).rightMargin;
        params.setMargins(0, (int) (marginTop * factor), (int) (marginRight * factor), 0);

        legendButton.setLayoutParams(params);
        legendButton.setPadding((int) (legendButton.getPaddingLeft() * factor), 0, (int) (legendButton.getPaddingRight() * factor), 0);

        // The legend button and the legend's close button both toggle the same overlay.
        legendButton.setOnTouchListener(this);
        legendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                toggleLegend();
            }
        });

        // Close button sits at the bottom centre of the legend with a scaled bottom margin.
        Button legendCloseButton = (Button) view.findViewById(R.id.legend_close_button);
        params = new FrameLayout.LayoutParams((int) (legendCloseButton.getLayoutParams().width * factor), (int) (legendCloseButton.getLayoutParams().height * factor));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        int marginBottom = ((ViewGroup.MarginLayoutParams)legendCloseButton.getLayoutParams()).bottomMargin;
        params.setMargins(0, 0, 0, (int) (marginBottom * factor));

        legendCloseButton.setLayoutParams(params);
        legendCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendCloseButton.getTextSize() * factor);
        legendCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                toggleLegend();
            }
        });

        // Scaled and wired like the other toolbar buttons, but hidden further down.
        ImageButton dictionaryButton = (ImageButton) view.findViewById(R.id.dictionary_button);
        dictionaryButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        params = new FrameLayout.LayoutParams((int) (dictionaryButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        marginTop = ((ViewGroup.MarginLayoutParams)dictionaryButton.getLayoutParams()).topMargin;
        marginRight = ((ViewGroup.MarginLayoutParams)dictionaryButton.getLayoutParams()).rightMargin;
        params.setMargins(0, (int) (marginTop * factor), (int) (marginRight * factor), 0);

        dictionaryButton.setLayoutParams(params);
        dictionaryButton.setPadding((int)(dictionaryButton.getPaddingLeft() * factor), 0, (int)(dictionaryButton.getPaddingRight() * factor), 0);

        dictionaryButton.setOnTouchListener(this);
        dictionaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                // Like the news button, this lock is only cleared by the next onCreateView.
                locked = true;
                mainActivity.changeMainFragment("1/dictionary");
            }
        });

        isSmallDisplay = toolbar.getLayoutParams().height + ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin + calendarsView.getLayoutParams().height > height - recentDaysScrollView.getLayoutParams().height;


        // 凡例
        legendArray = new ArrayList<>();

        // Inside the try, a missing plist file or a NullPointerException ends the rest of the
        // setup, but the view is still returned with locked cleared.
        fileNames = mainActivity.fileNames;
        try {



            // The home switch chooses between general events (left) and child-raising events
            // (right, category 2).
            homeSwitch = (RadioGroup) view.findViewById(R.id.home_switch);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)homeSwitch.getLayoutParams();
            params = new FrameLayout.LayoutParams((int)(layoutParams.width * factor), (int)(layoutParams.height * factor));
            params.gravity = Gravity.TOP|Gravity.RIGHT;
            params.setMargins((int)(layoutParams.leftMargin * factor), (int)(layoutParams.topMargin * factor), (int)(layoutParams.rightMargin * factor), (int)(layoutParams.bottomMargin * factor));
            homeSwitch.setLayoutParams(params);
            RadioButton homeSwitchLeft = (RadioButton)view.findViewById(R.id.home_switch_left);
            homeSwitchLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, homeSwitchLeft.getTextSize() * factor);
            RadioButton homeSwitchRight = (RadioButton)view.findViewById(R.id.home_switch_right);
            homeSwitchRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, homeSwitchRight.getTextSize() * factor);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            // Saved homeIndex 0 selects the left button, any other value the right one; with no
            // saved value the left one is chosen.
            homeSwitch.check(pref.getInt("homeIndex", 0) == 0 ? R.id.home_switch_left : R.id.home_switch_right);
            // A user change saves the new index and reloads the whole top screen so events, icons
            // and cover image are rebuilt for the new mode.
            homeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.e("hoge", homeSwitch.getVisibility() == View.VISIBLE ? "visible" : "hidden");
                    // The visibility test stops the forced change in the category2 branch below,
                    // which hides the group before checking left, from saving and reloading.
                    if (homeSwitch.getVisibility() == View.VISIBLE) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("homeIndex", checkedId == R.id.home_switch_left ? 0 : 1);
                        editor.commit();
                        mainActivity.menuCode = "";
                        mainActivity.changeMainFragment("top");
                    }
                }
            });

            categoryDictionary = new HashMap<String, String>();
            // The preference holds pairs like "category1=1&category2=0"; each part matching
            // categoryN=digits is stored, e.g. giving {category1: "1", category2: "0"}, and other
            // parts are dropped.
            String[] category = pref.getString("category", "").split("&");
            Pattern pattern = Pattern.compile("^(category[0-9]+)=([0-9]+)$");
            Matcher matcher;
            for (int i = 0; i < category.length; i++) {
                matcher = pattern.matcher(category[i]);
                if (matcher.find()) {
                    categoryDictionary.put(matcher.group(1), matcher.group(2));
                }
            }
            // When category2 is "0" the child mode is not offered; if it was selected, the left
            // mode is forced and saved as homeIndex 0.
            if (categoryDictionary.get("category2") != null && categoryDictionary.get("category2").equals("0")) {
                if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_right) {
                    homeSwitch.setVisibility(View.GONE);
                    homeSwitch.check(R.id.home_switch_left);

                    SharedPreferences prefHomeIndex = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                    SharedPreferences.Editor editor = prefHomeIndex.edit();
                    editor.putInt("homeIndex", 0);
                    editor.commit();
                }
            }
            if (categoryDictionary.get("category2") != null && categoryDictionary.get("category2").equals("0")) {
                homeSwitch.setVisibility(View.GONE);
            }
            // Hidden in every case, so the dictionary handler cannot be reached through this
            // button.
            dictionaryButton.setVisibility(View.INVISIBLE);

            typeImages = new HashMap<>();

            // Records which mode the home screen opened in.
            if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) {
                mainActivity.log("homeEvent");
            } else {
                mainActivity.log("homeChildEvent");
            }

            // Fixed legend row for general events, with the default icon stored under key "0" as
            // the fallback for every icon lookup.
            HashMap<String, Object> dict = new HashMap<>();
            dict.put("code", "0/");
            dict.put("name", "一般");
            legendArray.add(dict);
            Bitmap image = mainActivity.decodeFile("image:default_colored_icon");
            typeImages.put("0", image);

            ItemCondition itemCondition = new ItemCondition(mainActivity);
            PlistParser parser = new PlistParser();
            // The menu plist is a list of dictionaries, each with at least a "code" string.
            ArrayList<Object> list = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

            for (int i = 0; i < list.size(); i++) {
                // Only codes ending in a slash count; the slash is removed, so "12/" becomes "12".
                if (((String)((HashMap<String, Object>)list.get(i)).get("code")).endsWith("/")) {
                    String code = ((String)((HashMap<String, Object>)list.get(i)).get("code")).substring(0, ((String)((HashMap<String, Object>)list.get(i)).get("code")).length() - 1);
                    // Keeps all-digit codes except "0", which was added above; the legend row also
                    // needs the attribute check on date3, while the icon is loaded either way.
                    if (Pattern.compile("^[0-9]+$").matcher(code).find() && !code.equals("0")) {
                        if (itemCondition.checkAttribute("", code, (String)((HashMap<String, Object>)list.get(i)).get("date3"), "", "", "")) {
                            legendArray.add(list.get(i));
                        }

                        // Uses the category's own icon file when one is registered and the default
                        // icon otherwise.
                        String iconImageName = "image:" + code + "_colored_icon";
                        if (fileNames.get(iconImageName) == null) {
                            iconImageName = "image:default_colored_icon";
                        }
                        image = mainActivity.decodeFile(iconImageName);
                        typeImages.put(code, image);
                    }
                }

            }

            // Legend panel and list keep their XML params object and only get scaled margins.
            FrameLayout legendBackgroundView = (FrameLayout)view.findViewById(R.id.legend_background_view);
            params = (FrameLayout.LayoutParams)legendBackgroundView.getLayoutParams();
            params.setMargins((int)(params.leftMargin * factor), (int)(params.topMargin * factor), (int)(params.rightMargin * factor), (int)(params.bottomMargin * factor));
            legendBackgroundView.setLayoutParams(params);

            final ListView listView = (ListView) view.findViewById(R.id.legend_list_view);
            params = (FrameLayout.LayoutParams)listView.getLayoutParams();
            params.setMargins((int)(params.leftMargin * factor), (int)(params.topMargin * factor), (int)(params.rightMargin * factor), (int)(params.bottomMargin * factor));
            listView.setLayoutParams(params);
            // Resource id 0 is passed because getView inflates type_cell itself instead of using
            // the adapter's default view.
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(mainActivity, 0, legendArray){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    // Size and text scaling are applied only when a cell is first inflated;
                    // recycled cells already carry them, so text is not scaled again.
                    if (null == v) {
                        LayoutInflater inflater = mainActivity.getLayoutInflater();
                        v = inflater.inflate(R.layout.type_cell, null);
                        v.setLayoutParams(new AbsListView.LayoutParams((int)(240 * factor), (int)(36 * factor)));
                        TextView typeLabel = (TextView)v.findViewById(R.id.type_label);
                        typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
                    }
                    // Each item is a legend dictionary with "code" and "name".
                    HashMap<String, Object> item = (HashMap<String,Object>)getItem(position);
                    ImageView iconView = (ImageView)v.findViewById(R.id.icon_view);
                    String key;
                    // In general mode the icon key is the code without its trailing slash; in
                    // child mode it is the item's categoryID entry, and any key missing from
                    // typeImages falls back to "0".
                    if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) {
                        key = ((String)item.get("code")).substring(0, ((String)item.get("code")).length() - 1);
                    } else {
                        key = (String)item.get("categoryID");
                    }
                    Bitmap image = typeImages.containsKey(key) ? (Bitmap)typeImages.get(key) : (Bitmap)typeImages.get("0");
                    iconView.setImageBitmap(image);
                    TextView typeLabelView = (TextView)v.findViewById(R.id.type_label);
                    typeLabelView.setText((CharSequence)item.get("name"));
                    return v;
                }
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            listView.setAdapter(adapter);

            // Builds calendars and eventArray, which the week and month views read once initialize
            // runs.
            initialize0();
            mainActivity.onFragmentChanged();

            // Cover artwork depends on the selected mode.
            if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) {
                coverImageView.setImageBitmap(mainActivity.decodeFile("image:cover_event"));
            } else {
                coverImageView.setImageBitmap(mainActivity.decodeFile("image:cover_child"));
            }

            arrowImageView.setImageBitmap(mainActivity.decodeFile("image:arrow"));

            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
            legendButton.setImageBitmap(mainActivity.decodeFile("icon:legend@2x"));
            dictionaryButton.setImageBitmap(mainActivity.decodeFile("icon:dictionary@2x"));
            newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));

            newImageView.setImageBitmap(mainActivity.decodeFile("image:new"));
            weekBgImageView.setImageBitmap(mainActivity.decodeFile("image:week_bg"));
            topNewsImageView.setImageBitmap(mainActivity.decodeFile("image:top_news"));

            // top news
            ArrayList<Object> news = getAllNews();
            // Same attribute filter as toTopNews, so the headline shown here is the article the
            // banner opens.
            ArrayList<Object> _news = new ArrayList<>();
            for (int i = 0; i < news.size(); i++) {
                if (itemCondition.checkAttribute(
                        (String)((HashMap<String,Object>)news.get(i)).get("attribute"),
                        (String)((HashMap<String,Object>)news.get(i)).get("category"),
                        (String)((HashMap<String,Object>)news.get(i)).get("date3"),
                        (String)((HashMap<String,Object>)news.get(i)).get("birthday1"),
                        (String)((HashMap<String,Object>)news.get(i)).get("birthday2"),
                        (String)((HashMap<String,Object>)news.get(i)).get("area")
                )) {
                    _news.add(news.get(i));
                }
            }
            // getAllNews sorts newest first, so index 0 is the latest matching item; otherwise a
            // "no news" message is shown.
            if (_news.size() > 0) {
                topNewsLabel.setText((CharSequence)((HashMap<String,Object>)_news.get(0)).get("subject"));
                topNewsLabel.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                topNewsLabel.setText("ニュースがありません");
            }
            // Shows the NEW badge when a matching item is not yet in the read list.
            setNew();

        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {}

        // Clears any lock left from before this view was created, including the ones set by the
        // news and dictionary buttons.
        locked = false;
        return view;
    }

    /**
     * Open transitions slide the new fragment in from the right and the old one out to the left;
     * close transitions do the reverse; others use the default.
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

    /**
     * Rebuilds calendars from the event plist for the selected mode; it reads homeSwitch, so the
     * switch must already be checked.
     */
    @SuppressLint("SimpleDateFormat")
    private void initialize0() {

        // Captures the current time as today; every week, month and day offset elsewhere is
        // measured from this value.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getDefault());
        this.today = calendar.getTime();

        // A missing area or event file throws FileNotFoundException and skips all event
        // processing, leaving calendars empty or unchanged.
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);

            ArrayList<Object> list = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area")));
            for (int i = 0; i < list.size(); i++) {
                if (((String) ((HashMap<String, Object>) list.get(i)).get("areaID")).equals(pref.getString("areaID", ""))) {
                    String area = pref.getString("areaID", "");
                    break;
                }
            }

            // Starts from an empty map so events from a previous mode are not kept.
            this.calendars = new HashMap<>();
            ItemCondition ic = new ItemCondition(mainActivity);

            SimpleDateFormat sdfEvent = new SimpleDateFormat("yyyy.MM.dd");
            // The event plist is kept in eventArray because initializeCalendars scans it again for
            // the seven-day subjects.
            this.eventArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:event")));
            for (int i = 0; i < eventArray.size(); i++) {
                HashMap<String, Object> event = (HashMap<String, Object>) eventArray.get(i);

                // start
                Date startDate = new Date();
                // An unparsable "date" leaves the start date at the current time.
                try {
                    startDate = sdfEvent.parse((String) event.get("date"));
                } catch (ParseException e) {
                }
                // Category is normalised through parseInt, so "02" becomes "2"; a missing or empty
                // category means "0", and a non-numeric one throws NumberFormatException.
                String categoryID = "";
                if (event.get("category") != null && !((String) event.get("category")).equals("")) {
                    categoryID = "" + Integer.parseInt((String) event.get("category"));
                } else {
                    categoryID = "0";
                }
                // Category 2 belongs to child mode only and all others to general mode; an event
                // of the other mode or one failing the attribute check gets a blank ID but still
                // registers its days.
                if (
                        (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left && categoryID.equals("2")) ||
                                (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_right && !categoryID.equals("2")) ||
                                (!ic.checkAttribute(
                                        (String) event.get("attribute"),
                                        (String) event.get("category"),
                                        (String) event.get("date3"),
                                        (String) event.get("birthday1"),
                                        (String) event.get("birthday2"),
                                        (String) event.get("areaID")
                                ))) {
                    // With a blank ID the days are still written, so the month key exists and the
                    // month counts as having data without showing an icon there.
                    categoryID = "";
                }


                // end
                Date endDate = startDate;
                // date2, when present, is the last day of a multi-day event; otherwise the event
                // covers its start day only.
                if (event.get("date2") != null && !((String) event.get("date2")).equals("")) {
                    try {
                        endDate = sdfEvent.parse((String) event.get("date2"));
                    } catch (ParseException e) {
                    }
                }
                SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy.MM.dd");
                Date _date = startDate;
                // Compares formatted yyyy.MM.dd strings, which sort in date order, so the walk
                // includes the end day and skips events whose end is before their start.
                while (sdfDay.format(_date).compareTo(sdfDay.format(endDate)) <= 0) {
                    String[] ymd = sdfDay.format(_date).split("\\.");
                    String yyyy = ymd[0];
                    String mm = ymd[1];
                    String dd = ymd[2];
                    // Day keys drop a leading zero so they match Calendar.DAY_OF_MONTH lookups,
                    // e.g. "05" becomes "5".
                    if (dd.startsWith("0")) {
                        dd = dd.substring(1);
                    }
                    // Each month gets its own day map on first use, keyed by yyyy plus mm, e.g. a
                    // July day goes under yyyy07.
                    if (calendars.get(yyyy + mm) == null) {
                        calendars.put(yyyy + mm, new HashMap<String, Object>());
                    }
                    // A day that already has IDs gets ",id" appended when the new ID is not blank,
                    // e.g. categories 3 then 7 give "3,7"; an empty or missing entry is simply
                    // replaced, so a blank first entry can later become a real ID.
                    if (((HashMap<String, Object>) calendars.get(yyyy + mm)).get(dd) != null && !((String) ((HashMap<String, Object>) calendars.get(yyyy + mm)).get(dd)).equals("")) {
                        if (!categoryID.equals("")) {
                            ((HashMap<String, Object>) calendars.get(yyyy + mm)).put(dd, (String) ((HashMap<String, Object>) calendars.get(yyyy + mm)).get(dd) + "," + categoryID);
                        }
                    } else {
                        ((HashMap<String, Object>) calendars.get(yyyy + mm)).put(dd, categoryID);
                    }
                    // Steps one day as 86,400,000 ms, which still fits in an int before being
                    // added to the long time.
                    _date = new Date(_date.getTime() + 1000 * 60 * 60 * 24);
                }

            }
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Must run after onCreateView, since each step uses the scaled views, calendars and today set
     * there; the order builds weeks before months and the pager before setTouch.
     */
    public void initialize() {
        initializeWeeks();
        initializeCalendars();
        setPager();
        setTouch();

        // An itemID other than "0" is a news article to open on arrival; posting defers it to a
        // later pass of the main thread's message queue, and the field is reset so it opens only
        // once.
        if (!mainActivity.itemID.equals("0")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    TopFragment.this.toNews(mainActivity.itemID);
                    mainActivity.itemID = "0";
                }
            }, 0);
        }

    }

    /**
     * Rebuilds the week strip around the current week and puts both week scrollers on the centre
     * page.
     */
    private void initializeWeeks() {

        FrameLayout.LayoutParams params;

        // The week strip sits 62 design units above the bottom of the cover scroller, corrected by
        // the calendar area's top margin.
        weekScrollViewOffsetY = (int)(coverScrollView.getLayoutParams().height - 62 * factor - ((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin);
        params = (FrameLayout.LayoutParams)weekScrollView.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(0, weekScrollViewOffsetY, 0, 0);
        weekScrollView.setLayoutParams(params);

        // Label and calendar offset are set for week 0, the current week.
        setWeekLabelText(0);
        setCalendarScopeOffset(0);

        // The pages are not laid out yet, so this first scroll may be clamped; the posted runnable
        // below repeats it after layout.
        weekScrollView.scrollTo(width, 0);
        touchWeekScrollView.scrollTo(width, 0);

        // Clearing the references makes setWeeks construct three new pages with the current
        // calendars and icons instead of redrawing old ones.
        weekView0 = null;
        weekView1 = null;
        weekView2 = null;

        setWeeks(0);

        // The order of children is the page order, so weekView1 is at scrollX equal to width.
        weekScrollViewContent.removeAllViews();
        weekScrollViewContent.addView(weekView0);
        weekScrollViewContent.addView(weekView1);
        weekScrollViewContent.addView(weekView2);

        weekScrollView.post(new Runnable() {
            public void run() {
                weekScrollView.scrollTo(width, 0);
                touchWeekScrollView.scrollTo(width, 0);
            }
        });

    }

    /**
     * Works out calendarScopeOffsetY for the week w weeks from today; w 0 is this week.
     */
    private void setCalendarScopeOffset(int w) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        int index = calendar.get(Calendar.DAY_OF_WEEK);
        int offset = 0;
        // A later week is measured from its Sunday and an earlier week from its Saturday, the day
        // of that week closest to today; e.g. today a Wednesday (4) with w 2 gives 1 - 4 + 14 = 11
        // days, the Sunday two weeks on.
        if (w > 0) {
            offset = 1 - index;
        } else if (w < 0) {
            offset = 7 - index;
        }
        offset += w * 7;
        calendar.add(Calendar.DATE, offset);
        // The offset only changes for the current week or for weeks whose chosen day is in today's
        // month; for other weeks the grid keeps its last position.
        if (w == 0 || (yearNow == calendar.get(Calendar.YEAR) && monthNow == calendar.get(Calendar.MONTH) + 1)) {
            index = calendar.get(Calendar.WEEK_OF_MONTH);

            // WEEK_OF_MONTH picks the grid row, 62 design units each, measured up from 43 units
            // above the cover bottom; e.g. row 3 gives cover height minus 43 and 186 units,
            // scaled.
            calendarScopeOffsetY = (int)(coverScrollView.getLayoutParams().height - 43 * factor - 62 * factor * index);
        }
    }

    /**
     * Rebuilds the seven-day list and the three month pages around today's month, then fades the
     * screen in on the first pass.
     */
    private void initializeCalendars() {

        // Only runs while the cover is down at scrollY 0, so the month grid and day list never
        // change while the calendar is showing.
        if (coverScrollView.getScrollY() != 0) {
            return;
        }

        FrameLayout.LayoutParams params;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(today);
        // Month is stored 1-based, hence the + 1 on Calendar.MONTH.
        yearNow = calendar.get(Calendar.YEAR);
        monthNow = calendar.get(Calendar.MONTH) + 1;

        // Adds the previous month as a null entry when it has no events, so paging always has a
        // neighbour; e.g. for monthNow 1 this gives month (1 + 10) % 12 + 1 = 12 of the year
        // before.
        int year = yearNow - (monthNow == 1 ? 1 : 0);
        int month = (monthNow + 10) % 12 + 1;
        if (!calendars.containsKey(String.format("%04d%02d", year, month))) {
            calendars.put(String.format("%04d%02d", year, month), null);
        }
        if (!calendars.containsKey(String.format("%04d%02d", yearNow, monthNow))) {
            calendars.put(String.format("%04d%02d", yearNow, monthNow), null);
        }
        // Next month wraps the same way: monthNow 12 gives 12 % 12 + 1 = 1 of the following year.
        year = yearNow + (monthNow == 12 ? 1 : 0);
        month = monthNow % 12 + 1;
        if (!calendars.containsKey(String.format("%04d%02d", year, month))) {
            calendars.put(String.format("%04d%02d", year, month), null);
        }

        // Day labels read like "(4/9)", month and day without leading zeros.
        SimpleDateFormat sdfMonthDay = new SimpleDateFormat("(M/d)");
        ItemCondition itemCondition = new ItemCondition(mainActivity);
        // One pass per day from today to today plus 6.
        for (int i = 0; i < 7; i++) {
            FrameLayout dayTypesView = daysTypesView.get(i);
            WebView dayTypesWebView = daysTypesWebView.get(i);
            TextView dayLabel = daysLabel.get(i);

            // Resets to today before adding i so each day is counted from today, not from the
            // previous pass.
            calendar.setTime(today);
            calendar.add(Calendar.DATE, i);

            Date currentDay = calendar.getTime();

            dayLabel.setText(sdfMonthDay.format(calendar.getTime()));

            ArrayList<String> subject = new ArrayList<>();
            SimpleDateFormat sdfEvent = new SimpleDateFormat("yyyy.MM.dd");
            String day = sdfEvent.format(currentDay);
            // Gathers the subjects of every event of the selected mode that falls on this day,
            // either as its start day or within date to date2, and passes the attribute check.
            for (int j = 0; j < eventArray.size(); j++) {
                HashMap<String, Object> event = (HashMap<String, Object>) eventArray.get(j);
                String d = (String) event.get("date");
                String categoryID = "";
                if (event.get("category") != null && !((String) event.get("category")).equals("")) {
                    categoryID = "" + Integer.parseInt((String) event.get("category"));
                } else {
                    categoryID = "0";
                }
                // Skips events of the other mode: category 2 only in child mode, every other
                // category only in general mode.
                if (
                        (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left && categoryID.equals("2")) ||
                                (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_right && !categoryID.equals("2"))
                        ) {
                    continue;
                }
                // The range test compares yyyy.MM.dd strings, which order like the dates, and
                // includes both ends.
                if (
                        (
                                d.equals(day) || (event.get("date2") != null && !((String) event.get("date2")).equals("") && d.compareTo(day) <= 0 && day.compareTo((String) event.get("date2")) <= 0)
                        ) &&
                                itemCondition.checkAttribute(
                                        (String) event.get("attribute"),
                                        (String) event.get("category"),
                                        (String) event.get("date3"),
                                        (String) event.get("birthday1"),
                                        (String) event.get("birthday2"),
                                        (String) event.get("areaID")
                                )
                        ) {
                    subject.add((String) event.get("subject"));
                }
            }

            // A month without a day map has no events; continue here also skips the subject text
            // below, as do the empty-day checks that follow.
            HashMap<String, Object> monthCalendar = (HashMap<String, Object>)calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
            if (monthCalendar == null) continue;

            // A missing day becomes "", whose split yields one empty element; the equals("") test
            // below catches that case.
            String classes = (String) monthCalendar.get("" + calendar.get(Calendar.DAY_OF_MONTH));
            if (classes == null) {
                classes = "";
            }
            String[] categoryIDs = classes.split(",");

            // Icons are laid out in a grid with ceil(sqrt(n)) columns, e.g. 5 IDs give 3 columns.
            int count = (int)Math.ceil(Math.sqrt(categoryIDs.length));
            if (count <= 0 || classes.equals("")) {
                continue;
            }
            // Icon edge is the largest square that fits count columns in 60 units and numEdge rows
            // in 40 units with 1-unit gaps; e.g. 3 IDs give 2 columns, width limit floor(59 / 2) =
            // 29, 2 rows, height limit floor(39 / 2) = 19, so edge 19.
            int edgeLength = (int)Math.floor(((60 - (((float)count - 1) * 1)) / count));
            int numEdge = (int)Math.ceil(categoryIDs.length * 1f / count);
            int edgeLength2 = (int)Math.floor(((40 - (((float)numEdge - 1) * 1)) / numEdge));
            int edge = (edgeLength2 < edgeLength) ? edgeLength2 : edgeLength;
            if (edge == 0) {
                edge = 1;
            }
            // A single icon is always 36 units, which with the margins below sits at x 12 and y 2.
            if (categoryIDs.length == 1) {
                edge = 36;
            }
            float margin = 1;
            // Centres the grid in the 60 by 40 area; for 3 icons of edge 19, horMargin is (60 -
            // 39) / 2 = 10 and verMargin (40 - 39) / 2 = 0, so icons land at (10,0), (30,0) and
            // (10,20).
            int horMargin = (int)((60f - ((count * (edge + margin)) - margin)) / 2);
            int verMargin = (int)((40f - ((numEdge * (edge + margin)) - margin)) / 2);
            // The slot index j sets the position, so an ID with no legend row leaves its slot
            // empty instead of shifting the others.
            for (int j = 0; j < categoryIDs.length; j++) {
                float x = j % count * (edge + margin) + horMargin;
                float y = j / count * (edge + margin) + verMargin;

                for (int k = 0; k < legendArray.size(); k++) {

                    // Draws an icon only when the ID matches a legend code with its trailing slash
                    // removed.
                    if (!((String)((HashMap<String,Object>)legendArray.get(k)).get("code")).substring(0, ((String)((HashMap<String,Object>)legendArray.get(k)).get("code")).length() - 1).equals(categoryIDs[j])) {
                        continue;
                    }

                    // Each icon is a transparent, padding-free button sized and placed in scaled
                    // design units inside this day's frame.
                    final ImageButton imageButton = new ImageButton(mainActivity);
                    imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageButton.setImageBitmap((Bitmap)typeImages.get(categoryIDs[j]));
                    params = new FrameLayout.LayoutParams((int)(edge * factor), (int)(edge * factor));
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.setMargins((int)(x * factor), (int)(y * factor), 0, 0);
                    imageButton.setLayoutParams(params);
                    imageButton.setBackgroundColor(Color.TRANSPARENT);
                    imageButton.setPadding(0, 0, 0, 0);
                    dayTypesView.addView(imageButton);
                    final String typeID = categoryIDs[j];
                    // Tapping an icon opens the event list for this day's yyyy.MM.dd string.
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            toEvent(day);
                        }
                    });
                    // Darkens the icon while pressed and clears the filter on release or cancel;
                    // returning false lets the click through.
                    imageButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                ((ImageView) view).setColorFilter(null);
                            }
                            return false;
                        }
                    });
                    // Stops after the first matching legend row so one icon is added per ID.
                    break;
                }

            }

            // Subjects are joined with the Japanese comma.
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < subject.size(); j++) {
                if (j != 0) {
                    sb.append("、");
                }
                sb.append(subject.get(j));
            }
            // The initial zoom of 100 times factor percent makes the HTML scale like the rest of
            // the layout.
            dayTypesWebView.setInitialScale((int) (100 * factor));
            dayTypesWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The page has a fixed body width of (int)(320 * 0.72) = 230 CSS pixels and one link
            // whose href is the day string, so tapping anywhere in the text leads to that day.
            String html = String.format(
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                            "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                            "<style type=\"text/css\">\n" +
                            "body{width:%dpx;margin:0;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}\n" +
                            "td{font-size:12px;line-height:18px;}\n" +
                            "a:link,a:visited,a:hover,a:active{color:#000;text-decoration:none}\n" +
                            "</style>\n" +
                            "<head>\n" +
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "<table border=\"0\" cellpadding=\"0\" cellpadding=\"0\" height=\"40\"><tr><td>%s" +
                            "</td></tr></table></body></html>" ,
                    (int)(320 * 0.72) , "<a href=\"" + day + "\">" + sb.toString() + "</a>");

            // Loading with dataPath as base URL turns the relative link into dataPath followed by
            // the day.
            String dataPath = mainActivity.parameters.get("dataPath");
            dayTypesWebView.loadDataWithBaseURL(dataPath, html, "text/html", "UTF-8", null);
            // Link taps are caught here: the base prefix is removed to recover the day and toEvent
            // opens it, and returning true stops the WebView from navigating.
            dayTypesWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String _url) {
                    int index = _url.indexOf(dataPath);
                    String url = index == 0 ? _url.replace(dataPath, "") : _url;
                    toEvent(url);
                    return true;
                }
            });
        }


        // The "yyyyMM" keys sort in date order as strings, so the sorted array is the
        // chronological list of pageable months.
        String startYYYYMM = new SimpleDateFormat("yyyyMM").format(today);
        months = calendars.keySet().toArray();
        Arrays.sort(months);
        // Starts at 1 and is replaced by the position of today's month, which the code above
        // always adds.
        calendarIndex = 1;
        for (int index = 0; index < months.length; index++) {
            if (startYYYYMM.equals((String)months[index])) {
                calendarIndex = index;
                break;
            }
        }

        // The grid starts at the offset that lines its current week row up with the week strip.
        params = new FrameLayout.LayoutParams(width, calendarsView.getLayoutParams().height);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(0, calendarScopeOffsetY, 0, 0);
        calendarScrollView.setLayoutParams(params);

        calendarView0 = null;
        calendarView1 = null;
        calendarView2 = null;

        setCalendars(yearNow, monthNow);

        // Children are re-added in page order, with calendarView1 on page 1.
        calendarScrollViewContent.removeAllViews();
        calendarScrollViewContent.addView(calendarView0);
        calendarScrollViewContent.addView(calendarView1);
        calendarScrollViewContent.addView(calendarView2);
        // Adds one more screen width of content after the three months.
        View _view = new View(mainActivity);
        _view.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
        calendarScrollViewContent.addView(_view);

        // After layout, the first build fades topView and the recent-days list in over 500 ms;
        // every build then centres the grid on page 1.
        calendarScrollView.post(new Runnable() {
            public void run() {
                if (topView.getVisibility() == View.INVISIBLE) {
                    topView.setVisibility(View.VISIBLE);

                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(500);
                    animation.setFillAfter(true);
                    topView.startAnimation(animation);
                    recentDaysScrollView.startAnimation(animation);
                }
                calendarScrollView.scrollTo(width, 0);
            }
        });
        // The touch layer is centred after its own layout pass as well.
        touchCalendarScrollView.post(new Runnable() {
            public void run() {
                touchCalendarScrollView.scrollTo(width, 0);
            }
        });

    }

    /**
     * Carries out the gesture recorded by onFling when the finger lifts; fling 0 means no fling,
     * so everything snaps to its nearest page.
     */
    private void flingScroll() {
        if (fling == 0) {
            coverPaging();
            calendarPaging();
            weekPaging();
        } else if (fling == 1) {
            // Fling up scrolls the cover to its full range, revealing the calendar; fling down
            // returns it to 0.
            coverScrollView.smoothScrollTo(0, coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height);
            calendarPaging();
            weekPaging();
        } else if (fling == 2) {
            coverScrollView.smoothScrollTo(0, 0);
            calendarPaging();
            weekPaging();
        } else if (fling == 3) { // 前週・前月へ
            // Floor and ceil pick the page boundary in the fling direction instead of the nearest
            // one; e.g. with width 1080, a scrollX of 900 floors to page 0 (previous) and 1300
            // ceils to 2160 (next).
            touchCalendarScrollView.scrollTo((int)Math.floor(touchCalendarScrollView.getScrollX() * 1f / width) * width, 0);
            coverPaging();
            weekPaging();
        } else if (fling == 4) { // 次週・次月へ
            touchCalendarScrollView.scrollTo((int)Math.ceil(touchCalendarScrollView.getScrollX() * 1f / width) * width, 0);
            coverPaging();
            weekPaging();
        } else if (fling == 5) { // 前週・前月へ
            // The week flings use the same floor and ceil rule on the week touch layer.
            touchWeekScrollView.scrollTo((int)Math.floor(touchWeekScrollView.getScrollX() * 1f / width) * width, 0);
            coverPaging();
            weekPaging();

        } else if (fling == 6) { // 次週・次月へ
            touchWeekScrollView.scrollTo((int)Math.ceil(touchWeekScrollView.getScrollX() * 1f / width) * width, 0);
            coverPaging();
            weekPaging();
        }
    }

    /**
     * Wires every touch source to the shared gesture detector and decides which touches reach the
     * scrollers' own handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setPager() {

        // One detector serves every surface, so flings from any of them write the same fling
        // field.
        gestureDetector = new GestureDetector(mainActivity, this);

        // The visible calendar swallows all touches and only moves when mirrored from
        // touchCalendarScrollView.
        calendarScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        touchCalendarScrollView.setOnScrollViewListener(this);
        // Returning true on finger up keeps the scroller's own fling and settling from running;
        // flingScroll settles it instead and the cover may intercept touches again.
        touchCalendarScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean r = gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    flingScroll();
                    coverScrollView.requestDisallowInterceptTouchEvent(false);
                    return true;
                } else {
                    return r;
                }
            }
        });

        touchWeekScrollView.setOnScrollViewListener(this);
        touchWeekScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean r = gestureDetector.onTouchEvent(event);
                // A finger lift with no fling counts as a tap on the week strip, passed on in
                // design units.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (fling == 0) {
                        touchWeekView((int)(event.getX() / factor), (int)(event.getY() / factor));
                    }
                    flingScroll();
                    coverScrollView.requestDisallowInterceptTouchEvent(false);
                    return true;
                } else {
                    return r;
                }
            }
        });

        coverScrollView.setOnScrollViewListener(this);
        // On finger up the cover settles through flingScroll instead of its own scroll handling.
        coverScrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean r = gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    flingScroll();
                    return true;
                } else {
                    return r;
                }
            }
        });

        // Being clickable lets touchView receive the whole touch sequence after the first press;
        // returning false passes each event on, while the detector still sees it for taps and
        // flings.
        touchView.setClickable(true);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Maps a tap on the week strip to the day under it and opens that day's events; x is in design
     * units.
     */
    private void touchWeekView(int x, int y) {
        // Rounds the strip position to a page index minus one: scrollX equal to width gives
        // floor(1.5) - 1 = 0, weekView1.
        int w = (int)Math.floor(weekScrollView.getScrollX() * 1f / width + 0.5f) - 1;
        WeekView weekView;
        if (w == -1) {
            weekView = weekView0;
        } else if (w == 1) {
            weekView = weekView2;
        } else {
            weekView = weekView1;
        }
        // Checks only DayView children and opens the first clickable one whose span, in design
        // units, contains x.
        for (int i = 0; i < weekView.daysView.getChildCount(); i++) {
            if (weekView.daysView.getChildAt(i) instanceof DayView) {
                DayView dayView = (DayView) weekView.daysView.getChildAt(i);
                int x2 = (int) (dayView.getLeft() / factor);
                int width = (int) (dayView.getWidth() / factor);
                if (dayView.isClickable && x2 <= x && x <= x2 + width) {
                    toEvent(dayView.tag);
                    break;
                }
            }
        }
    }

    /**
     * Maps a tap on the calendar to the day under it, in design units measured from touchView.
     */
    private void touchCalendarView(int x, int y) {
        Log.e("hoge", x + "," + y);
        // Integer division assumes the grid has settled on a page boundary.
        int w = calendarScrollView.getScrollX() / width - 1;
        CalendarView calendarView;
        if (w == -1) {
            calendarView = calendarView0;
        } else if (w == 1) {
            calendarView = calendarView2;
        } else {
            calendarView = calendarView1;
        }
        for (int i = 0; i < calendarView.daysView.getChildCount(); i++) {
            if (calendarView.daysView.getChildAt(i) instanceof DayView) {
                DayView dayView = (DayView) calendarView.daysView.getChildAt(i);
                int x2 = (int) (dayView.getLeft() / factor);
                int width = (int) (dayView.getWidth() / factor);
                int y2 = (int) (dayView.getTop() / factor);
                int height = (int) (dayView.getHeight() / factor);

                // Converts day positions into touchView coordinates: the calendar frame's top
                // margin minus touchView's top margin plus the day grid's own top, all in design
                // units.
                int diff = (int)(((ViewGroup.MarginLayoutParams)calendarsView.getLayoutParams()).topMargin / factor)
                        - (int)(((ViewGroup.MarginLayoutParams)touchView.getLayoutParams()).topMargin / factor)
                        + (int)(calendarView.daysView.getTop() / factor)
                        ;
                // A day matches when its box, shifted by diff, contains the tap and the day is
                // clickable.
                if (dayView.isClickable && x2 <= x && x <= x2 + width && y2 + diff <= y && y <= y2 + height + diff) {
                    toEvent(dayView.tag);
                    break;
                }
            }
        }
    }

    /**
     * Opens the event list for one day string as a modal; ignored while locked.
     */
    private void toEvent(String date) {
        if (locked) {
            return;
        }
        // Locks for 500 ms so a second tap cannot open a second modal.
        setLock();

        // The view code tells the event screen which mode to show, general or child events.
        if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) {
            mainActivity.viewCode = "event";
        } else {
            mainActivity.viewCode = "2/childEvent";
        }
        Fragment fragment = new EventFragment();

        // Passes the day so the event screen knows which date to open, plus the pushed flag and
        // view code.
        Bundle args = new Bundle();
        args.putBoolean("pushed", true);
        args.putString("viewCode", mainActivity.viewCode);
        args.putSerializable("day", date);
        fragment.setArguments(args);

        mainActivity.addModal(fragment);
        if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) {
            mainActivity.log("event");
        } else {
            mainActivity.log("2/childEvent");
        }
    }

    /**
     * Snaps the cover instantly to whichever end is nearer; e.g. with a 710-px range, 400 goes to
     * 710 and 300 to 0.
     */
    private void coverPaging0() {
        int offset = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
        if (coverScrollView.getScrollY() > offset / 2) {
            coverScrollView.scrollTo(0, offset);
        } else {
            coverScrollView.scrollTo(0, 0);
        }
    }

    /**
     * Same half-way rule as coverPaging0 but with a smooth scroll, used when the finger lifts.
     */
    private void coverPaging() {
        int offset = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
        if (coverScrollView.getScrollY() > offset / 2) {
            coverScrollView.smoothScrollTo(0, offset);
        } else {
            coverScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Snaps the calendar touch layer to the nearest page; the visible grid follows through
     * onHorizontalScrollChanged.
     */
    private void calendarPaging() {
        int x = touchCalendarScrollView.getScrollX();
        // Adding 0.5 before floor rounds to the nearest page; with width 1080, 1600 gives 1 (1080)
        // and 1700 gives 2 (2160).
        int w = (int)Math.floor(x * 1f / width + 0.5f);
        touchCalendarScrollView.scrollTo(w * width, 0);
    }

    /**
     * Week strip uses the same nearest-page rounding.
     */
    private void weekPaging() {
        int x = touchWeekScrollView.getScrollX();
        int w = (int)Math.floor(x * 1f / width + 0.5f);
        touchWeekScrollView.scrollTo(w * width, 0);
    }

    /**
     * Only onFling and onSingleTapUp have effects; the other detector callbacks are empty.
     */
    public boolean onDown(MotionEvent event) {
        return false;
    }

    public void onLongPress(MotionEvent event) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Turns a fling into the fling code applied by flingScroll when the finger lifts.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A vertical fling needs more than 100 design units per second (e.g. 337.5 px/s at factor
        // 3.375), must outweigh the horizontal speed and is ignored while a horizontal page is
        // scrolling.
        if ((scrollingFlg == 1 || scrollingFlg == 0) && Math.abs(velocityY) > factor * 100 && Math.abs(velocityY) > Math.abs(velocityX)) {
            if (velocityY < 0) {
                fling = 1;
            } else {
                fling = 2;
            }
        } else if (scrollingFlg != 1 && Math.abs(velocityX) > factor * 100 && Math.abs(velocityY) < Math.abs(velocityX)) {
            // Horizontal flings are ignored while the cover is scrolling; a positive velocity, the
            // finger moving right, means the previous page.
            if (velocityX > 0) {
                // scrollingFlg 2 means the calendar is moving, so the fling pages months;
                // otherwise it pages weeks.
                if (scrollingFlg == 2) {
                    fling = 3;
                } else {
                    fling = 5;
                }
            } else {
                if (scrollingFlg == 2) {
                    fling = 4;
                } else {
                    fling = 6;
                }
            }
        }
        return true;
    }

    public void onShowPress(MotionEvent event) {
    }

    /**
     * Taps on the calendar are handled only while its touch layer is visible, that is with the
     * cover fully up.
     */
    public boolean onSingleTapUp(MotionEvent event) {
        if (touchCalendarScrollView.getVisibility() == View.VISIBLE) {
            touchCalendarView((int)(event.getX() / factor), (int)(event.getY() / factor));
        }
        return false;
    }

    /**
     * Stores the host as MainActivity; a host of another class fails the cast with
     * ClassCastException.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    /**
     * Runs on every vertical cover scroll and moves the week strip, grid, arrows and recent list
     * in step with the cover, then handles reaching either end.
     */
    public void onScrollChanged(ScrollView2 scrollView, int x, int y, int oldX, int oldY) {
        int scrollingFlg = this.scrollingFlg;

        // Marks a vertical scroll so onFling ignores horizontal flings meanwhile.
        this.scrollingFlg = 1;
        int offset = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
        // p is 1 with the cover down (y 0) and 0 with the calendar fully shown; e.g. a 710-px
        // range at y 355 gives 0.5.
        float p = (float) (offset - y) / offset;

        // Target week-strip margin with the calendar shown: 83 design units above the cover
        // bottom, corrected by the grid offset.
        float offsetWeekY = coverScrollView.getLayoutParams().height - 83 * factor - calendarScopeOffsetY;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)weekScrollView.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Moves the week strip linearly from weekScrollViewOffsetY at p 1 to offsetWeekY at p 0.
        params.setMargins(0, (int)((weekScrollViewOffsetY - offsetWeekY) * p + offsetWeekY), 0, 0);
        weekScrollView.setLayoutParams(params);
        // A zero-length alpha animation kept after it ends sets the strip and the switch to
        // opacity p, fading them as the cover rises.
        AlphaAnimation animation = new AlphaAnimation(p, p);
        animation.setDuration(0);
        animation.setFillAfter(true);
        weekScrollView.startAnimation(animation);
        homeSwitch.startAnimation(animation);

        params = (FrameLayout.LayoutParams)calendarScrollView.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The grid's top margin shrinks from calendarScopeOffsetY to 0, so the week row slides to
        // the top as the month opens.
        params.setMargins(0, (int)(calendarScopeOffsetY * p), 0, 0);
        calendarScrollView.setLayoutParams(params);

        // The arrows start at the week touch layer's height and move down by (1 - p) times the
        // cover height plus 79 units less that layer's margin.
        int marginTop = (int)(((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)coverView.getLayoutParams()).topMargin + (1 - p) * (coverScrollView.getLayoutParams().height + 79 * factor - ((ViewGroup.MarginLayoutParams)touchWeekScrollView.getLayoutParams()).topMargin));

        params = new FrameLayout.LayoutParams(width, arrowsView.getLayoutParams().height);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(0, marginTop, 0, 0);
        arrowsView.setLayoutParams(params);

        // Clamps p at 1, since y below 0 would push the list above its resting place.
        float p2 = p > 1 ? 1 : p;
        params = new FrameLayout.LayoutParams(width, recentDaysScrollView.getLayoutParams().height);
        params.gravity = Gravity.TOP;
        // The recent-days list slides down by the screen height left below the cover, scaled by 1
        // - p, so it is fully off screen when the calendar is showing.
        marginTop = (int)(coverScrollView.getLayoutParams().height + toolbar.getLayoutParams().height + (height - toolbar.getLayoutParams().height - coverScrollView.getLayoutParams().height) * (1-p2));

        params.setMargins(0, marginTop, 0, 0);
        recentDaysScrollView.setLayoutParams(params);

        // Back at the top: the week strip's opacity is reset to 1 when the grid still shows
        // today's month, otherwise the grid is rebuilt around today.
        if (y == 0) {
            if (yearNow == calendarView1.year && monthNow == calendarView1.month) {
                animation = new AlphaAnimation(1, 1);
                animation.setDuration(0);
                animation.setFillAfter(true);
                weekScrollView.startAnimation(animation);
            } else {
                // The cover is at scrollY 0 here, so the guard in initializeCalendars lets the
                // rebuild run.
                initializeCalendars();
                loading.setVisibility(View.INVISIBLE);
            }
            // The calendar touch layer returns to its centre page and both gesture flags reset.
            touchCalendarScrollView.scrollTo(width, 0);
            this.scrollingFlg = 0;
            fling = 0;
        } else if (y <= 5) {
            // Within 5 px of the top, jumps the rest of the way so the exact-end branch runs.
            coverPaging0();
        } else if ( y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) {
            // At the full range the calendar is fully showing; the flags reset and the week strip
            // moves back to this week.
            this.scrollingFlg = 0;
            fling = 0;
            clipCoverView();
        } else if (y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height >= -5) {
            // Within 5 px of the bottom end, the same instant snap finishes the scroll.
            coverPaging0();
        }
        // Visibility of the touch layers follows every scroll step.
        setTouch();
    }

    /**
     * Chooses which layers take input from the cover position: only the week touch layer at
     * scrollY 0, only the calendar touch layer at the full range, and neither in between.
     */
    private void setTouch() {
        // The visible week pages hide once the calendar is fully shown.
        weekScrollViewContent.setVisibility((coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) ? View.INVISIBLE : View.VISIBLE);
        // The week touch layer works only with the cover fully down.
        touchWeekScrollView.setVisibility((coverScrollView.getScrollY() == 0) ? View.VISIBLE : View.INVISIBLE);
        calendarScrollView.setVisibility((coverScrollView.getScrollY() == 0) ? View.INVISIBLE : View.VISIBLE);
        // The calendar touch layer works only with the cover fully up.
        touchCalendarScrollView.setVisibility((coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) ? View.VISIBLE : View.INVISIBLE);

        // The switch's visibility is only managed here when category2 is "1".
        if (categoryDictionary.get("category2") != null && categoryDictionary.get("category2").equals("1")) {

            Log.e("hoge", "aaaa");

            homeSwitch.setVisibility((coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) ? View.INVISIBLE : View.VISIBLE);
            for (int i = 0; i < homeSwitch.getChildCount(); i++) {
                // The switch buttons accept input only with the cover fully down, and each child
                // copies the group's visibility.
                homeSwitch.getChildAt(i).setEnabled(coverScrollView.getScrollY() == 0 ? true : false);
                homeSwitch.getChildAt(i).setVisibility(homeSwitch.getVisibility());
            }
        }



    }

    /**
     * Called when the cover reaches the calendar end; returns the hidden week strip to this week
     * so it is ready when the cover comes back down.
     */
    private void clipCoverView() {
        // Skipped at scrollY 0, where the week strip is in use.
        if (coverScrollView.getScrollY() != 0) {
            // A strip left on another week is rebuilt; one already on week 0 is just recentred.
            if (weekView1.week != 0) {
                initializeWeeks();
            } else {
                weekScrollView.scrollTo(width, 0);
                touchWeekScrollView.scrollTo(width, 0);
            }
        }
    }

    /**
     * True when the Sunday or Saturday of the given week falls in a month without a day map in
     * calendars.
     */
    private boolean weekHasNoData(int week) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(today);
        calendar.add(Calendar.DATE, week * 7);
        // Moves to the Sunday of that week; e.g. a Wednesday (4) gets 1 - 4 = -3 days, and the
        // Saturday is 6 days later.
        calendar.add(Calendar.DATE, (Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK)));

        Calendar calendar0 = (Calendar)calendar.clone();
        calendar.add(Calendar.DATE, 6);
        int year0 = calendar0.get(Calendar.YEAR);
        int year1 = calendar.get(Calendar.YEAR);

        int month0 = calendar0.get(Calendar.MONTH) + 1;
        int month1 = calendar.get(Calendar.MONTH) + 1;

        // A month key that is absent or added only as a null neighbour counts as no data, so a
        // week crossing into such a month has no data as a whole.
        return calendars.get(String.format("%04d%02d", year0, month0)) == null || calendars.get(String.format("%04d%02d", year1, month1)) == null;
    }

    /**
     * Makes the three week pages show center - 1, center and center + 1.
     */
    private void setWeeks(int center) {
        // Each page is built on first use and otherwise redrawn only when its week changed, so
        // pages already right are left alone.
        if (weekView0 == null) {
            weekView0 = new WeekView(mainActivity, center - 1, weekHasNoData(center - 1), today, calendars, typeImages, true);
        } else if (center - 1 != weekView0.week) {
            weekView0.redraw(center - 1, weekHasNoData(center - 1), today);
        }
        if (weekView1 == null) {
            weekView1 = new WeekView(mainActivity, center, weekHasNoData(center), today, calendars, typeImages, true);
        } else if (center != weekView1.week) {
            weekView1.redraw(center, weekHasNoData(center), today);
        }
        if (weekView2 == null) {
            weekView2 = new WeekView(mainActivity, center + 1, weekHasNoData(center + 1), today, calendars, typeImages, true);
        } else if (center + 1 != weekView2.week) {
            weekView2.redraw(center + 1, weekHasNoData(center + 1), today);
        }
    }

    /**
     * Applies a settled week page i (-1, 0 or 1): moves the label and grid offset, then rotates
     * the pages so the new week is in the middle.
     */
    private void setWeekScrollOffset(int i) {

        int currentWeek = weekView1.week;

        // Label and grid offset update even when i is 0 or the target page has no data.
        setWeekLabelText(currentWeek + i);
        setCalendarScopeOffset(currentWeek + i);

        // The grid margin is only set here with the cover down; with the cover up it is driven by
        // onScrollChanged.
        if (coverScrollView.getScrollY() == 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, calendarScrollView.getLayoutParams().height);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(0, calendarScopeOffsetY, 0, 0);
            calendarScrollView.setLayoutParams(params);
        }

        // Nothing moves when the strip is already centred or the target page has no data.
        if (i == 0) return;
        if (i == -1 && weekView0.noData) return;
        if (i == 1 && weekView2.noData) return;

        WeekView tmp;
        // Rotating references keeps the built pages; only the page leaving the edge gets redrawn
        // in setWeeks.
        if (i == 1) { // 右へスクロール
            tmp = weekView0;
            weekView0 = weekView1;
            weekView1 = weekView2;
            weekView2 = tmp;
            weekScrollViewContent.removeAllViews();
            weekScrollViewContent.addView(weekView0);
            weekScrollViewContent.addView(weekView1);
            weekScrollViewContent.addView(weekView2);

        } else if (i == -1) { // 左へスクロール
            tmp = weekView2;
            weekView2 = weekView1;
            weekView1 = weekView0;
            weekView0 = tmp;
            weekScrollViewContent.removeAllViews();
            weekScrollViewContent.addView(weekView0);
            weekScrollViewContent.addView(weekView1);
            weekScrollViewContent.addView(weekView2);
        }

        // Redraws only the page whose week no longer matches its new position.
        setWeeks(currentWeek + i);
        // Recentring the touch layer also recentres the visible strip through
        // onHorizontalScrollChanged.
        touchWeekScrollView.scrollTo(width, 0);
    }

    /**
     * Names the week relative to today, with the mode's word for events.
     */
    private void setWeekLabelText(int week) {
        String text = "イベント";
        if (homeSwitch.getCheckedRadioButtonId() == R.id.home_switch_left) {
            text = "イベント";
        } else {
            text = "子育てイベント";
        }
        // Weeks 1, 0 and -1 use next, this and last week; others give a count, e.g. -3 becomes
        // "3週前の" plus the event word.
        if (week == 1) {
            weekLabel.setText("来週の" + text);
        } else if (week == 0) {
            weekLabel.setText("今週の" + text);
        } else if (week == -1) {
            weekLabel.setText("先週の" + text);
        } else if (week > 0) {
            weekLabel.setText(String.format("%d週後の" + text ,week));
        } else {
            weekLabel.setText(String.format("%d週前の" + text ,-week));
        }
    }

    /**
     * Applies a settled month page offset to calendarIndex and rotates the three month pages so
     * the new month is in the middle.
     */
    private void setCalendarScrollOffset(int offset) {

        int oldIndex = calendarIndex;
        // At either end of months the shown month sits on an edge page, so the offset is measured
        // from there; the ±1 corrects it, e.g. with 5 months at index 4, a swipe back to page 1
        // (offset 0) gives (4 + 0 + 5 - 1) % 5 = 3.
        int newIndex = calendarIndex + offset + months.length + (calendarIndex == 0 ? 1 : (calendarIndex == months.length - 1 ? -1 : 0));
        // Adding months.length before the modulo keeps the index from going negative.
        newIndex = newIndex % months.length;
        calendarIndex = newIndex;

        // At the first or last month the index is stored but the pages stay, so paging stops at
        // the edge page.
        if (newIndex == oldIndex || newIndex == 0 || newIndex == months.length - 1) {
            return;
        }

        // The key parses as the number yyyyMM; % 100 gives the month and / 100 the year.
        String key = (String)months[newIndex];
        int year = Integer.parseInt(key, 10);
        int month = year % 100;
        year /= 100;
        // Offset 1 moves forward: the old previous page is reused as the new next page.
        if (offset == 1) { // 右へスクロール
            CalendarView tmp = calendarView0;
            calendarView0 = calendarView1;
            calendarView1 = calendarView2;
            calendarView2 = tmp;
            calendarScrollViewContent.removeAllViews();
            calendarScrollViewContent.addView(calendarView0);
            calendarScrollViewContent.addView(calendarView1);
            calendarScrollViewContent.addView(calendarView2);
            // The extra screen-wide spacer is re-added after the months, as in
            // initializeCalendars.
            View view = new View(mainActivity);
            view.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
            calendarScrollViewContent.addView(view);

        } else if (offset == -1) { // 左へスクロール
            CalendarView tmp = calendarView2;
            calendarView2 = calendarView1;
            calendarView1 = calendarView0;
            calendarView0 = tmp;
            calendarScrollViewContent.removeAllViews();
            calendarScrollViewContent.addView(calendarView0);
            calendarScrollViewContent.addView(calendarView1);
            calendarScrollViewContent.addView(calendarView2);
            View view = new View(mainActivity);
            view.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
            calendarScrollViewContent.addView(view);
        }

        // Redraws the reused page, recentres both scrollers and hides the spinner setCalendars
        // showed.
        setCalendars(year, month);
        calendarScrollView.scrollTo(width, 0);
        touchCalendarScrollView.scrollTo(width, 0);
        loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the three month pages show the month before, the centre month and the month after; a
     * month is flagged as no data when calendars has no day map for it.
     */
    private void setCalendars(int centerYear, int centerMonth) {

        // The spinner shown here is hidden by the caller once the pages are in place.
        loading.setVisibility(View.VISIBLE);

        // Previous month wraps into the year before: centre month 1 gives (1 + 10) % 12 + 1 = 12.
        int year = centerYear - (centerMonth == 1 ? 1 : 0);
        int month = (centerMonth + 10) % 12 + 1;
        if (calendarView0 == null) {
            calendarView0 = new CalendarView(mainActivity, year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today, calendars, typeImages, true);
        } else if (year != calendarView0.year || month != calendarView0.month) {
            calendarView0.redraw(year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today);
        }
        if (calendarView1 == null) {
            calendarView1 = new CalendarView(mainActivity, centerYear, centerMonth, calendars.get(String.format("%04d%02d", centerYear, centerMonth)) == null, today, calendars, typeImages, true);
        } else if (centerYear != calendarView1.year || centerMonth != calendarView1.month) {
            calendarView1.redraw(centerYear, centerMonth, calendars.get(String.format("%04d%02d", centerYear, centerMonth)) == null, today);
        }
        // Next month wraps into the next year: centre month 12 gives 1.
        year = centerYear + (centerMonth == 12 ? 1 : 0);
        month = centerMonth % 12 + 1;
        if (calendarView2 == null) {
            calendarView2 = new CalendarView(mainActivity, year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today, calendars, typeImages, true);
        } else if (year != calendarView2.year || month != calendarView2.month) {
            calendarView2.redraw(year, month, calendars.get(String.format("%04d%02d", year, month)) == null, today);
        }
    }

    /**
     * Shows the legend overlay when hidden and hides it when shown.
     */
    private void toggleLegend() {
        legendView.setVisibility(legendView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Mirrors each touch-layer scroll onto its visible scroller and applies the page change once a
     * page boundary is reached.
     */
    public void onHorizontalScrollChanged(HorizontalScrollView2 SV, int nx, int ny, int pastX, int pastY) {

        int scrollingFlg = this.scrollingFlg;

        // The resting position is the centre page, except at an edge: week pages without data, or
        // the first or last month, leave the strip resting on page 0 or page 2.
        int _width = width;
        if (SV == touchWeekScrollView) {
            if (weekView0.noData) {
                _width = 0;
            } else if (weekView2.noData) {
                _width = width * 2;
            }
        }
        if (SV == touchCalendarScrollView) {
            if (calendarIndex == 0) {
                _width = 0;
            } else if (calendarIndex == months.length - 1) {
                _width = width * 2;
            }
        }

        // After 20 design units of horizontal drag from rest, the cover scroller may no longer
        // intercept, so a sideways swipe is not taken over as a vertical one.
        if (Math.abs(nx - _width) > factor * 20) {
            coverScrollView.requestDisallowInterceptTouchEvent(true);
        }

        // The flag is read before being overwritten, so later code can tell whether this callback
        // ended a scroll that was already under way.
        int scrollingFlg2 = this.scrollingFlg;
        if (SV == touchCalendarScrollView) {
            this.scrollingFlg = 2;
            // The visible scroller follows smoothly to the same x.
            calendarScrollView.smoothScrollTo(nx, 0);
        }
        if (SV == touchWeekScrollView) {
            this.scrollingFlg = 3;
            weekScrollView.smoothScrollTo(nx, 0);
        }

        // Landing exactly on a page boundary settles the page; m is -1, 0 or 1 relative to the
        // centre.
        if (nx % width == 0) {
            final int m = nx / width - 1;
            if (SV == touchWeekScrollView) {
                // The page update is posted so it runs after this scroll callback; it recentres
                // the layer, which calls back here with m 0.
                SV.post(new Runnable() {
                    public void run() {
                        setWeekScrollOffset(m);
                    }
                });
            }
            if (SV == touchCalendarScrollView) {
                SV.post(new Runnable() {
                    public void run() {
                        setCalendarScrollOffset(m);
                    }
                });
            }
            // Settling clears both gesture flags.
            fling = 0;
            this.scrollingFlg = 0;
            // The cover may intercept touches again only when a scroll was under way before this
            // callback.
            if (scrollingFlg2 != this.scrollingFlg) {
                coverScrollView.requestDisallowInterceptTouchEvent(false);
            }
        }
    }


    // ロック
    private void setLock(){
        // Blocks navigation taps for 500 ms.
        locked = true;

        // The handler is created on the calling thread, the main thread for these taps, so the
        // release runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    // 種別個別ページへ
    private void toTypeDetail(String typeID) {
        if (locked) {
            return;
        }
        setLock();
        try {
            PlistParser parser = new PlistParser();

            ArrayList<Object> list = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/type")));
            for (int i = 0; i < list.size(); i++) {
                if (((String)((HashMap<String,Object>)list.get(i)).get("typeID")).equals(typeID)) {
                    Fragment fragment = new TypeDetailFragment();
                    Bundle args = new Bundle();

                    args.putSerializable("typeItem", (HashMap<String,Object>)list.get(i));
                    fragment.setArguments(args);

                    mainActivity.addModal(fragment);
                    mainActivity.log("1/type");

                    break;
                }
            }
        } catch (FileNotFoundException e) {
        }
    }

    // ニュースページへ
    private void toTopNews() {
        // Opens the newest news item that passes the attribute check, matching the headline on the
        // banner.
        if (locked) {
            return;
        }
        setLock();

        HashMap<String, Object> article = null;

        // getAllNews returns items sorted newest first, so index 0 below is the latest.
        ArrayList<Object> news = getAllNews();

        ArrayList<Object> _news = new ArrayList<Object>();
        ItemCondition ic = new ItemCondition(mainActivity);
        // Same filter as the headline in onCreateView and as setNew.
        for (int i = 0; i < news.size(); i++) {
            if (ic.checkAttribute(
                    (String)((HashMap<String,Object>)news.get(i)).get("attribute"),
                    (String)((HashMap<String,Object>)news.get(i)).get("category"),
                    (String)((HashMap<String,Object>)news.get(i)).get("date3"),
                    (String)((HashMap<String,Object>)news.get(i)).get("birthday1"),
                    (String)((HashMap<String,Object>)news.get(i)).get("birthday2"),
                    (String)((HashMap<String,Object>)news.get(i)).get("area")
            )) {
                _news.add(news.get(i));
            }
        }

        // With nothing to show, the lock is released at once instead of after 500 ms.
        if (_news.size() == 0) {
            locked = false;
            return;
        }
        mainActivity.viewCode = "news";
        // The article dictionary is passed to ArticleFragment along with the pushed flag and view
        // code.
        article = (HashMap<String,Object>)_news.get(0);

        Fragment fragment = new ArticleFragment();
        Bundle args = new Bundle();

        args.putBoolean("pushed", true);
        args.putString("viewCode", mainActivity.viewCode);
        args.putSerializable("article", article);

        fragment.setArguments(args);
        mainActivity.addModal(fragment);
        mainActivity.log("news");
    }

    // ニュースページへ
    private void toNews(String itemID) {
        // Opens the news item whose itemID matches, from the full unfiltered list.
        if (locked) {
            return;
        }
        setLock();

        HashMap<String, Object> article = null;

        ArrayList<Object> news = getAllNews();
        // Stops at the first match; the list is sorted newest first.
        for (int i = 0; i < news.size(); i++) {
            if (((String) ((HashMap<String, Object>) news.get(i)).get("itemID")).equals(itemID)) {
                article = (HashMap<String, Object>) news.get(i);
                break;
            }
        }
        // An unknown ID releases the lock at once and opens nothing.
        if (article == null) {
            locked = false;
            return;
        }
        mainActivity.viewCode = "news";

        Fragment fragment = new ArticleFragment();
        Bundle args = new Bundle();

        args.putBoolean("pushed", true);
        args.putString("viewCode", mainActivity.viewCode);
        args.putSerializable("article", article);


        fragment.setArguments(args);
        mainActivity.addModal(fragment);
        mainActivity.log("news");
    }

    /**
     * Shows the NEW badge when any news item passing the attribute check is missing from the read
     * list.
     */
    public void setNew() {
        try {

            ArrayList<Object> news = getAllNews();

            ArrayList<Object> _news = new ArrayList<Object>();
            ItemCondition ic = new ItemCondition(mainActivity);
            for (int i = 0; i < news.size(); i++) {
                if (ic.checkAttribute(
                        (String)((HashMap<String,Object>)news.get(i)).get("attribute"),
                        (String)((HashMap<String,Object>)news.get(i)).get("category"),
                        (String)((HashMap<String,Object>)news.get(i)).get("date3"),
                        (String)((HashMap<String,Object>)news.get(i)).get("birthday1"),
                        (String)((HashMap<String,Object>)news.get(i)).get("birthday2"),
                        (String)((HashMap<String,Object>)news.get(i)).get("area")
                )) {
                    _news.add(news.get(i));
                }
            }

            // With no matching news the badge is hidden.
            if (_news.size() == 0) {
                newImageView.setVisibility(View.INVISIBLE);
                return;
            }

            // read.plist in the app's private storage lists read items as "news:" plus itemID; if
            // the file does not exist, FileNotFoundException leaves the badge as it is.
            ArrayList<Object> readedItems = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));
            boolean isNew = false;
            for (int i = 0; i < _news.size(); i++) {
                // The first unread item shows the badge and ends the search.
                if (readedItems.contains("news:" + (String)((HashMap<String,Object>)_news.get(i)).get("itemID"))) {
                    continue;
                } else {
                    newImageView.setVisibility(View.VISIBLE);
                    isNew = true;
                    break;
                }
            }

            // Every item read, so the badge hides.
            if (!isNew) {
                newImageView.setVisibility(View.INVISIBLE);
            }

        } catch (FileNotFoundException e) {
        }
    }

    // ボタンのタッチ動作管理
    public boolean onTouch(View v, MotionEvent event) {
        // Darkens a toolbar icon while pressed and restores the tint colour on release or cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Returning false lets the button's click listener still run.
        return false;
    }


    // リソースの開放
    public void onDestroyView() {
        // Drops references to views, bitmaps and data so a retained fragment instance does not
        // hold them; onCreateView, initialize0 and initialize assign them again.
        super.onDestroyView();

        fileNames = null;

        topView.removeAllViews();
        topView = null;
        coverScrollView = null;
        recentDaysScrollView.removeAllViews();
        recentDaysScrollView.setBackgroundResource(0);
        recentDaysScrollView = null;
        coverView = null;
        calendarsView = null;
        calendarScrollView = null;
        touchCalendarScrollView = null;
        weekScrollView = null;
        touchWeekScrollView = null;
        calendarScrollViewContent = null;
        weekScrollViewContent = null;
        coverScrollViewSpace = null;
        arrowsView = null;
        legendView = null;
        daysTypesView = null;
        daysLabel = null;
        daysTypesWebView = null;
        weekLabel = null;
        newImageView = null;
        loading = null;
        calendars = null;
        typeImages = null;
        legendArray = null;
        today = null;
        months = null;
        gestureDetector = null;
        calendarView0 = null;
        calendarView1 = null;
        calendarView2 = null;
        weekView0 = null;
        weekView1 = null;
        weekView2 = null;
    }

    /**
     * Returns news plist items plus generated reminders for each saved child, sorted newest date
     * first.
     */
    private ArrayList<Object> getAllNews() {
        ArrayList<Object> allNews = new ArrayList<Object>();
        try {
            // A missing file or a NullPointerException stops the merging, keeping whatever was
            // added so far; the list is still sorted and returned.
            allNews = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:news")));
            ArrayList<Object> vaccineArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/vaccine")));
            ArrayList<Object> maternityArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/maternity2")));
            // childConfig.plist holds one dictionary per child with "sex" and "birthday".
            ArrayList<Object> childConfigArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));


            // 子ども設定ごとに処理
            for (int i = 0; i < childConfigArray.size(); i++) {

                // Each child adds its own vaccine and maternity reminders.
                HashMap<String, Object> childConfig = (HashMap<String, Object>) childConfigArray.get(i);

                // Sex defaults to 1 and becomes 2 only when stored as 2.
                int sex = 1;
                if (childConfig.get("sex") != null && ((int) childConfig.get("sex")) == 2) {
                    sex = 2;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                sdf.setTimeZone(TimeZone.getDefault());
                // The birthday is formatted as yyyy/MM/dd in the default time zone before being
                // split.
                String birthDay0 = sdf.format((Date) childConfig.get("birthday"));

                // The regex strips leading zeros from month and day.
                Matcher matcher = Pattern.compile("^([0-9]+)/0*([0-9]+)/0*([0-9]+)$").matcher(birthDay0);

                if (matcher.find()) {
                    // Stored like java.util.Date fields: year minus 1900 and a 0-based month.
                    int year = Integer.parseInt(matcher.group(1)) - 1900;
                    int month = Integer.parseInt(matcher.group(2)) - 1;
                    int date = Integer.parseInt(matcher.group(3));

                    // ワクチン情報
                    for (int j = 0; j < vaccineArray.size(); j++) {
                        HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray.get(j);
                        // A vaccine restricted to the other sex is skipped; "0" or no sex entry
                        // applies to all.
                        if (vaccine.get("sex") != null && !(vaccine.get("sex").equals("0") || Integer.parseInt((String) vaccine.get("sex")) == sex)) {
                            continue;
                        }
                        ArrayList<Object> periods = (ArrayList<Object>) vaccine.get("periods");
                        for (int k = 0; k < periods.size(); k++) {
                            HashMap<String, Object> vaccinePeriod = (HashMap<String, Object>) periods.get(k);
                            // Only periods with month3 and before set and push equal to "1"
                            // produce reminders.
                            if (vaccinePeriod.get("month3") == null || vaccinePeriod.get("before") == null || vaccinePeriod.get("push") == null || vaccinePeriod.get("month3").equals("") || vaccinePeriod.get("before").equals("") || !vaccinePeriod.get("push").equals("1")) {
                                continue;
                            }

                            // month3 is added to the birth month with years carried; e.g. month
                            // index 10 plus 5 gives 15, so one year more and month index 3.
                            int _month = month + Integer.parseInt((String) vaccinePeriod.get("month3"));
                            int _year = year;
                            if (_month >= 12) {
                                _year = year + _month / 12;
                                _month = _month % 12;
                            }

                            SimpleDateFormat sdfEvent = new SimpleDateFormat("yyyyMMdd");
                            sdfEvent.setTimeZone(TimeZone.getDefault());
                            Date startDate = new Date();
                            try {
                                // Starts on the 1st of the target month.
                                startDate = sdfEvent.parse(String.format("%04d%02d%02d", _year + 1900, _month + 1, 1));
                            } catch (ParseException e) {
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startDate);

                            // Moves to the birth day in that month minus before days; e.g. born on
                            // the 20th with before 7 gives the 1st plus 12 days, the 13th.
                            calendar.add(Calendar.DATE, date - 1 - Integer.parseInt((String) vaccinePeriod.get("before")));

                            Date _date = calendar.getTime();
                            Date currentDay = new Date();

                            // Difference from now in seconds.
                            long diff = (currentDay.getTime() - _date.getTime()) / 1000;

                            // A reminder counts as news from its date until 100 days later
                            // (8,640,000 seconds).
                            if (0 <= diff && diff < 60 * 60 * 24 * 100) {

                                HashMap<String, Object> d = new HashMap<String, Object>();
                                // itemID is the reminder date as yyyyMMdd plus six digits of
                                // vaccineID times 100 plus periodID; e.g. vaccine 12, period 3
                                // gives 001203.
                                d.put("itemID", String.format("%s%06d", sdfEvent.format(_date), Integer.parseInt((String) vaccine.get("vaccineID")) * 100 + Integer.parseInt((String) vaccinePeriod.get("periodID"))));
                                d.put("date", new SimpleDateFormat("yyyy.MM.dd").format(_date));
                                // Category "2" puts reminders in child mode.
                                d.put("category", "2");
                                d.put("attribute", "");
                                d.put("subject", vaccinePeriod.get("subject"));
                                d.put("text", vaccinePeriod.get("text"));
                                allNews.add(d);
                            }

                        }
                    }


                    // 母子健康手帳
                    for (int j = 0; j < maternityArray.size(); j++) {
                        HashMap<String, Object> maternity = (HashMap<String, Object>) maternityArray.get(j);
                        ArrayList<Object> periods = (ArrayList<Object>) maternity.get("periods");
                        for (int k = 0; k < periods.size(); k++) {
                            HashMap<String, Object> maternityPeriod = (HashMap<String, Object>) periods.get(k);

                            if (
                                    maternityPeriod.get("week3") == null ||
                                            maternityPeriod.get("before") == null ||
                                            maternityPeriod.get("push") == null ||
                                            maternityPeriod.get("week3").equals("") ||
                                            maternityPeriod.get("before").equals("") ||
                                            !maternityPeriod.get("push").equals("1")
                                    ) {
                                continue;
                            }

                            SimpleDateFormat sdfEvent = new SimpleDateFormat("yyyyMMdd");
                            sdfEvent.setTimeZone(TimeZone.getDefault());
                            Date startDate = new Date();
                            try {
                                // Maternity reminders count from the stored birthday itself, not
                                // from the 1st of a month.
                                startDate = sdfEvent.parse(String.format("%04d%02d%02d", year + 1900, month + 1, date));
                            } catch (ParseException e) {
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startDate);

                            // Adds week3 weeks minus 280 days and the before days; e.g. week3 12
                            // with before 0 gives 84 - 280 = 196 days before the birthday.
                            calendar.add(Calendar.DATE, Integer.parseInt((String) maternityPeriod.get("week3")) * 7 - 280 - Integer.parseInt((String) maternityPeriod.get("before")));

                            Date _date = calendar.getTime();
                            Date currentDay = new Date();

                            long diff = (currentDay.getTime() - _date.getTime()) / 1000;

                            // Same 100-day window as the vaccine reminders.
                            if (0 <= diff && diff < 60 * 60 * 24 * 100) {

                                HashMap<String, Object> d = new HashMap<String, Object>();

                                // Adding 500000 keeps these numbers clear of vaccine ones as long
                                // as vaccineID stays below 5000.
                                d.put("itemID", String.format("%s%06d", sdfEvent.format(_date), Integer.parseInt((String) maternity.get("maternityID")) * 100 + 500000 + Integer.parseInt((String) maternityPeriod.get("periodID"))));
                                d.put("date", new SimpleDateFormat("yyyy.MM.dd").format(_date));
                                d.put("category", "2");
                                d.put("attribute", "");
                                d.put("subject", maternityPeriod.get("subject"));
                                d.put("text", maternityPeriod.get("text"));
                                allNews.add(d);
                            }

                        }
                    }
                }
            }
        } catch(FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // Sorts by "date" descending; yyyy.MM.dd strings order like dates.
        Collections.sort(allNews, new Comparator<Object>() {
            public int compare(Object object1, Object object2) {
                HashMap<String, Object> o1 = (HashMap<String, Object>)object1;
                HashMap<String, Object> o2 = (HashMap<String, Object>)object2;
                if (o1.get("date") != null && o2.get("date") != null && ((String)o2.get("date")).compareTo((String)o1.get("date")) != 0) {
                    return ((String)o2.get("date")).compareTo((String)o1.get("date"));
                } else {
                    // Equal or missing dates fall back to itemID descending.
                    return ((String)o2.get("itemID")).compareTo((String)o1.get("itemID"));
                }
            }
        });

        return allNews;
    }

}
