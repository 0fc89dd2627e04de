/*
 * Shows one article: subject, date range, place, address, linkified body text, an optional image
 * and a map link. Its layout values are rescaled to the container width against a 320-unit design.
 * The article comes from fragment arguments when it is pushed as a modal, or otherwise from a
 * plist file found through the activity's file-name map for the current view code. For event
 * articles, the date button writes an event and a 10-minute reminder to the first owned, visible
 * device calendar, asking for calendar permissions first where needed. Viewing an article records
 * it in read.plist, and a shared lock flag debounces taps on the menu, back, date, image and news
 * buttons.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Top.TopFragment;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

/**
 * Implements OnTouchListener so the menu and news buttons, which register this fragment, darken
 * while pressed and return to the activity tint when released.
 */
public class ArticleFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    /**
     * Set by setLock and cleared 500 ms later; click handlers return early while it is true, so a
     * second quick tap is dropped.
     */
    private boolean locked = false;
    /**
     * Pixel size of the activity's main container, read when the view is created.
     */
    private int width, height;
    /**
     * Container width divided by 320; every layout size, margin, padding and text size taken from
     * the XML is multiplied by it.
     */
    private float factor;
    /**
     * Chooses the article's data file, the menu title, the image key and the read-list entry;
     * "2/childEvent" is treated as "event" for the title and image lookups.
     */
    private String viewCode;
    /**
     * Keys read in this class include date, date2, time, time2, subject, place, address, lat, lng,
     * text and itemID; a missing key reads as null and is handled like an empty value.
     */
    private HashMap<String, String> article;
    /**
     * Shared with the activity; maps logical keys such as "data:menu" or "image:<code>/<id>" to
     * file names under the app's files directory.
     */
    private HashMap<String, String> fileNames;

    /**
     * Raises the lock and schedules its release 500 ms later, so actions tapped in that window are
     * ignored.
     */
    private void setLock() {
        locked = true;
        // The Handler is bound to the calling thread's looper, which is the UI thread for the
        // click handlers that call this.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {locked = false;}
        }, 500);
    }

    /**
     * Builds an event from the article's date and time fields and inserts it into the first
     * matching calendar, then inserts a reminder for it and reports success or failure in an alert
     * dialog.
     */
    private void addCalendar() {
        boolean error = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later both read and write calendar access must be granted; if
            // either one is missing the method asks for both and stops.
            if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {
                        android.Manifest.permission.READ_CALENDAR,
                        android.Manifest.permission.WRITE_CALENDAR
                };
                // Request code 1 is the case handled in onRequestPermissionsResult, which calls
                // this method again once access is granted.
                this.requestPermissions(permissions, 1);
                // Nothing is inserted on this call, and no dialog is shown until the permission
                // callback runs this method again.
                return;
            }
        }
        // カレンダーの情報を取得
        String[] projection = {
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Calendars._ID : "_id",
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Calendars.CALENDAR_DISPLAY_NAME : "displayName"
        };
        // Limits the query to calendars the user owns that are visible; older releases use the
        // legacy provider's column names and values.
        String selection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "calendar_access_level=? and visible=?" : "access_level=? and selected>=?";
        String[] selectionArgs = new String[]{
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER) : "700",
                "1"
        };
        ContentResolver contentResolver = mainActivity.getContentResolver();
        Uri calendarsUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Calendars.CONTENT_URI : Uri.parse("content://com.android.calendar/calendars");
        // The projection returns the row ID, used as the event's calendar_id, and the display
        // name, used in the success message.
        Cursor calendarsCursor = contentResolver.query(calendarsUri, projection, selection, selectionArgs, null);
        // Only the first matching calendar row is used; if no row matches, error stays true and
        // the failure dialog is shown.
        if (calendarsCursor.moveToFirst()) {
            int calendarIdIndex = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? calendarsCursor.getColumnIndex(CalendarContract.Calendars._ID) : calendarsCursor.getColumnIndex("_id");
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            // Dates in the article are read as Japan time, so the parsed Date values are instants
            // in Asia/Tokyo.
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            // Accepts "H:M" with one or two digits on each side and an optional leading zero, e.g.
            // "9:05" gives groups 9 and 5, which are then reformatted as "09:05".
            Pattern pattern = Pattern.compile("^0?([0-9]{1,2}):0?([0-9]{1,2})$");
            Matcher matcher;
            // Becomes true when the start has no usable time; a parsed end time later turns it
            // back to false, making the event a timed one.
            boolean allDay = false;
            Date start = null, end = null;
            try {
                // 開始日時
                if ((article.get("date") != null && !article.get("date").equals(""))) {
                    String startStr;
                    if (article.get("time") != null && !article.get("time").equals("")) {
                        matcher = pattern.matcher(article.get("time"));
                        // With time "18:30" the string becomes "<date> 18:30"; a time that does
                        // not match the pattern falls back to midnight and marks the event
                        // all-day.
                        if (matcher.find()) startStr = String.format("%s %02d:%02d", article.get("date"), Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                        else { startStr = String.format("%s 00:00", article.get("date")); allDay = true; }
                    } else { startStr = String.format("%s 00:00", article.get("date")); allDay = true; }
                    // A date that does not fit "yyyy.MM.dd" throws ParseException, which is caught
                    // below and turned into the failure dialog.
                    start = format.parse(startStr);
                }
                // 終了日時
                if (article.get("date2") != null && !article.get("date2").equals("")) {
                    String endStr;
                    if (article.get("time2") != null && !article.get("time2").equals("")) {
                        matcher = pattern.matcher(article.get("time2"));
                        // A parsable end time forces a timed event even if the start had no time,
                        // so the start stays at midnight Japan time.
                        if (matcher.find()) { endStr = String.format("%s %02d:%02d", article.get("date2"), Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))); allDay = false; }
                        else endStr = String.format("%s 23:59", article.get("date2"));
                    } else endStr = String.format("%s 23:59", article.get("date2"));
                    // Without an end time the end is 23:59 on date2, which the all-day rounding
                    // below turns into the following midnight.
                    end = format.parse(endStr);
                } else if (article.get("date") != null && !article.get("date").equals("")) {
                    // With no date2, the end falls on the start date: at time2 if it parses, else
                    // at midnight, which the all-day rounding turns into a one-day event.
                    String endStr;
                    if (article.get("time2") != null && !article.get("time2").equals("")) {
                        matcher = pattern.matcher(article.get("time2"));
                        if (matcher.find()) { endStr = String.format("%s %02d:%02d", article.get("date"), Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))); allDay = false; }
                        else endStr = String.format("%s 00:00", article.get("date"));
                    } else endStr = String.format("%s 00:00", article.get("date"));
                    end = format.parse(endStr);
                }
                // No start date means nothing to register, so the failure dialog is shown.
                if (start != null) {
                    // カレンダーに登録
                    ContentValues values = new ContentValues();
                    // Stored as 1 or 0 because the provider expects an integer flag.
                    values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.ALL_DAY : "allDay", allDay ? 1 : 0);
                    values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.CALENDAR_ID : "calendar_id", calendarsCursor.getInt(calendarIdIndex));
                    values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.TITLE : "title", article.get("subject"));
                    String eventLocation = null;
                    // The address is preferred as the location; place is used only when the
                    // address is empty, and the field is left out when both are empty.
                    if (article.get("address") != null && !article.get("address").equals("")) eventLocation = article.get("address");
                    else if (article.get("place") != null && !article.get("place").equals("")) eventLocation = article.get("place");
                    if (eventLocation != null) values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.EVENT_LOCATION : "eventLocation", eventLocation);
                    // All-day events are stored in UTC, so their start gets 32400000 ms (9 hours)
                    // added: midnight Japan time is 15:00 UTC on the day before, and adding 9
                    // hours gives 00:00 UTC on the article's date.
                    values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.EVENT_TIMEZONE : "eventTimezone", allDay ? "UTC" : "Asia/Tokyo");
                    // 終日イベントはUTCで登録するため日本時間との時差分をずらす
                    values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.DTSTART : "dtstart", allDay ? start.getTime() + 32400000 : start.getTime());
                    // For all-day events the end is shifted by 9 hours, cut down to a whole day
                    // (86400000 ms) and moved one more day: 23:59 Japan time on date2 becomes
                    // 23:59 UTC, is floored to 00:00 UTC on date2, then moves to 00:00 UTC on the
                    // next day, giving an end that is not included in the event.
                    if (end != null) values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.DTEND : "dtend", allDay ? (end.getTime() + 32400000) / 86400000 * 86400000 + 86400000 : end.getTime());
                    // Marks the event as having an alarm; the reminder row inserted below supplies
                    // the alert.
                    values.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.HAS_ALARM : "hasAlarm", 1);
                    Uri uri = contentResolver.insert((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.CONTENT_URI : Uri.parse("content://com.android.calendar/events"), values);
                    // The inserted event's ID is the last path segment of the returned URI and is
                    // used to link the reminder.
                    long eventId = Long.parseLong(uri.getLastPathSegment());
                    // 通知
                    ContentValues reminderValues = new ContentValues();
                    reminderValues.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Reminders.EVENT_ID : "event_id", eventId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    else reminderValues.put("method", 1);
                    // The reminder alerts 10 minutes before the event start.
                    reminderValues.put((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Reminders.MINUTES : "minutes", 10);
                    contentResolver.insert((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Reminders.CONTENT_URI : Uri.parse("content://com.android.calendar/reminders"), reminderValues);
                } else error = true;
            } catch (ParseException e) { error = true; }
        } else error = true;
        // The success message names the calendar used, read from the same cursor row that gave the
        // calendar ID.
        if (!error) {
            // The cursor is still on its first row here, because the error path is the only one
            // where moveToFirst failed.
            String message = "「" + calendarsCursor.getString(calendarsCursor.getColumnIndex((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Calendars.CALENDAR_DISPLAY_NAME : "displayName")) + "」にイベントを登録しました。";
            new AlertDialog.Builder(mainActivity)
                    .setTitle(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} })
                    .show();
        } else {
            new AlertDialog.Builder(mainActivity)
                    .setTitle("カレンダーへのイベント登録に失敗しました。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} })
                    .show();
        }
        // The cursor is closed only after the dialog text has been read from it.
        calendarsCursor.close();
    }
    /**
     * Receives the answer to the calendar permission request made in addCalendar.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result, READ_CALENDAR, is checked before retrying; a denial ends
                // the flow with no dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) addCalendar();
                break;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the article in from the right and closing slides it out to the right;
        // other transitions use the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter)
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter)
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, whose shared state (tint color, file names, view code,
        // containers) is used throughout.
        mainActivity = (MainActivity)activity;
    }
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing lays a translucent black filter (alpha 0x64) over the icon; release or cancel
        // restores the tint applied in SRC_IN mode.
        if (event.getAction() == MotionEvent.ACTION_DOWN) ((ImageView)v).setColorFilter(Color.argb(0x64, 0, 0, 0));
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        // Returning false leaves the event unconsumed, so the button's click listener still fires.
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is rescaled before the article is bound, because binding may later hide views
        // or replace the sizes set here.
        final View view = inflater.inflate(R.layout.fragment_article, container, false);
        // The container must already be laid out; a width of 0 would make the factor 0 and
        // collapse every scaled size.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // A 1080 px container gives 1080 / 320 = 3.375, so a layout height of 44 becomes (int)(44
        // * 3.375) = 148.
        factor = (float)width / (float)320;
        int measuredWidth, measuredHeight;
        // toolbar
        FrameLayout toolbarView = (FrameLayout)view.findViewById(R.id.toolbar);
        measuredWidth = toolbarView.getLayoutParams().width;
        // The toolbar width is kept as declared, possibly MATCH_PARENT, and only the height is
        // scaled.
        measuredHeight = (int)(toolbarView.getLayoutParams().height * factor);
        toolbarView.setLayoutParams(new LinearLayout.LayoutParams(measuredWidth, measuredHeight));
        // title_label
        TextView titleLabelView = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to avoid
        // converting it a second time.
        titleLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabelView.getTextSize() * factor);
        // date_button
        Button dateButtonView = (Button)view.findViewById(R.id.date_button);
        dateButtonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButtonView.getTextSize() * factor);
        // New params are built because the margins must be multiplied by the factor; the old
        // params are read for the values before they are replaced.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.setMargins(
                (int)(((ViewGroup.MarginLayoutParams)dateButtonView.getLayoutParams()).leftMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)dateButtonView.getLayoutParams()).topMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)dateButtonView.getLayoutParams()).rightMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)dateButtonView.getLayoutParams()).bottomMargin * factor)
        );
        dateButtonView.setLayoutParams(layoutParams);
        // subject_label
        TextView subjectLabelView = (TextView)view.findViewById(R.id.subject_label);
        subjectLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabelView.getTextSize() * factor);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.setMargins(
                (int)(((ViewGroup.MarginLayoutParams)subjectLabelView.getLayoutParams()).leftMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)subjectLabelView.getLayoutParams()).topMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)subjectLabelView.getLayoutParams()).rightMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)subjectLabelView.getLayoutParams()).bottomMargin * factor)
        );
        subjectLabelView.setLayoutParams(layoutParams);
        // location_view
        LinearLayout locationView = (LinearLayout)view.findViewById(R.id.location_view);
        // The location row gets a scaled fixed height here, which is switched to wrap content
        // below when there is no map link.
        measuredHeight = (int)(locationView.getLayoutParams().height * factor);
        locationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, measuredHeight));
        // place_label
        TextView placeLabelView = (TextView)view.findViewById(R.id.place_label);
        placeLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, placeLabelView.getTextSize() * factor);
        // address_label
        TextView addressLabelView = (TextView)view.findViewById(R.id.address_label);
        addressLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabelView.getTextSize() * factor);
        // text_view
        TextView textView = (TextView)view.findViewById(R.id.text_view);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * factor);
        // line_view
        FrameLayout lineView = (FrameLayout)view.findViewById(R.id.line_view);
        // The divider keeps full width and gets a scaled height and scaled margins.
        measuredHeight = (int)(lineView.getLayoutParams().height * factor);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measuredHeight);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.setMargins(
                (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).leftMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).topMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).rightMargin * factor),
                (int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).bottomMargin * factor)
        );
        lineView.setLayoutParams(layoutParams);
        // map_button
        final ImageButton mapButton = (ImageButton)view.findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The article is set later in onCreateView and may stay null if a data file failed
                // to load.
                if (article == null) return;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Builds a geo query at "lat,lng"; on Android 4.0 and later a non-empty place name
                // is URL-encoded in parentheses as the pin label.
                intent.setData(Uri.parse("geo:0,0?q=" + article.get("lat") + "," + article.get("lng") + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && article.get("place") != null && !article.get("place").equals("")) ? "(" + Uri.encode(article.get("place")) + ")" : "")));
                // If no app can handle the geo URI, the tap does nothing.
                try { startActivity(intent); } catch (ActivityNotFoundException e) {}
            }
        });
        // menu
        final ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // SRC_IN keeps the icon's shape and paints it in the app's tint color.
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        measuredWidth = (int)(menuButton.getLayoutParams().width * factor);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(measuredWidth, FrameLayout.LayoutParams.MATCH_PARENT));
        // Top and bottom padding is cleared so the icon fills the full toolbar height.
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropped while the lock is set; otherwise the lock is taken and the activity's
                // menu is opened.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });
        // 戻るボタン
        final ArticleFragment that = this;
        // The back arrow is made by rotating the right-arrow image 180 degrees and tinting it,
        // instead of loading a separate asset.
        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        // The half-turn about the origin becomes a left-facing arrow once createBitmap applies the
        // matrix.
        matrix.postRotate(180);
        Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        Canvas backCanvas = new Canvas(rotatedBmp);
        // SRC_IN paints the tint only where the arrow has pixels, keeping its transparent
        // background.
        backCanvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable backDrawable = new BitmapDrawable(mainActivity.getResources(), rotatedBmp);
        // The arrow is drawn at one third of its pixel size times the factor, e.g. a 60 px image
        // with factor 3 gives 60 px.
        backDrawable.setBounds(0, 0, (int)((rotatedBmp.getWidth() * factor) / 3), (int)((rotatedBmp.getHeight() * factor) / 3));
        backButton.setCompoundDrawables(backDrawable, null, null, null);
        measuredWidth = (int)(backButton.getLayoutParams().width * factor);
        backButton.setLayoutParams(new FrameLayout.LayoutParams(measuredWidth, FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (locked) return;
                setLock();
                // Asks the activity to remove this fragment as a modal; the captured outer
                // instance is passed because "this" here is the listener.
                mainActivity.removeModal(that);
            }
        });
        // 記事
        fileNames = mainActivity.fileNames;
        // If the article or menu file is missing, the rest of this block is skipped, leaving views
        // with their layout defaults and the image and read-list steps undone.
        try {
            // A pushed article comes from arguments with its own view code and hides the menu
            // button; otherwise the activity's view code picks a plist file and the back button is
            // hidden.
            if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
                viewCode = getArguments().getString("viewCode");
                menuButton.setVisibility(View.INVISIBLE);
                article = (HashMap<String, String>)getArguments().getSerializable("article");
            } else {
                viewCode = mainActivity.viewCode;
                backButton.setVisibility(View.INVISIBLE);
                PlistParser parser = new PlistParser();
                // The file name comes from the map under "data:<viewCode>"; the file holds one
                // dictionary for the article.
                article = (HashMap<String, String>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            }
            // title_label
            PlistParser parser = new PlistParser();
            // The menu plist is a list of dictionaries with "code" and "name"; the name of the
            // entry matching this view code becomes the title.
            ArrayList<HashMap<String, String>> menu = (ArrayList<HashMap<String, String>>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menu.size(); i ++) {
                // The scan does not stop at a match, so if several entries share a code the last
                // one sets the title.
                if (menu.get(i).get("code").equals(viewCode.equals("2/childEvent") ? "event" : viewCode)) titleLabelView.setText(menu.get(i).get("name"));
            }
            // date_button
            String dateStr = (article.get("date") != null ? article.get("date") : "") +
                    ((article.get("date2") != null && !article.get("date2").equals("")) ? "\u301c" + article.get("date2") : "") +
                    ((article.get("time") != null && !article.get("time").equals("")) || (article.get("time2") != null && !article.get("time2").equals("")) ? "\uff08" + ((article.get("time") != null && !article.get("time").equals("")) ? article.get("time") : "") + "\u301c" + ((article.get("time2") != null && !article.get("time2").equals("")) ? article.get("time2") : "") + "\uff09" : "");
            // Builds "<date>〜<date2>（<time>〜<time2>）", leaving out each empty part; date D with
            // only time 10:00 gives "D（10:00〜）", and the bracketed part appears when either time
            // is set.
            dateButtonView.setText(dateStr);
            // An article with no date and no time shows no date row at all.
            if (dateButtonView.getText().equals("")) {
                dateButtonView.setVisibility(View.GONE);
            } else {
                // Only event views ("event" or "2/childEvent") make the date tappable to add it to
                // the calendar.
                if (viewCode.equals("event") || viewCode.equals("2/childEvent")) {
                    dateButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locked) return;
                            setLock();
                            addCalendar();
                        }
                    });
                } else {
                    // On other views the button is disabled but given black text, so the date
                    // stays readable instead of looking greyed out.
                    dateButtonView.setEnabled(false);
                    dateButtonView.setTextColor(Color.BLACK);
                }
            }
            // subject_label
            if (article.get("subject") != null && !article.get("subject").equals("")) {
                subjectLabelView.setText(article.get("subject"));
            } else {
                subjectLabelView.setVisibility(View.GONE);
            }
            // The map link needs both coordinates; if either is missing the button and its spacer
            // are removed.
            if (article.get("lat") == null || article.get("lat").equals("") || article.get("lng") == null || article.get("lng").equals("")) {
                mapButton.setVisibility(View.GONE);
                view.findViewById(R.id.map_spacing).setVisibility(View.GONE);
                locationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Without the map button the fixed height no longer fits, so the row wraps its
                // labels and keeps a scaled 8-unit gap below.
                locationView.setPadding(0, 0, 0, (int)(8 * factor));
            }
            // place_label
            if (article.get("place") != null && !article.get("place").equals("")) {
                placeLabelView.setText(article.get("place"));
                placeLabelView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                placeLabelView.setVisibility(View.GONE);
            }
            // address_label
            if (article.get("address") != null && !article.get("address").equals("")) {
                addressLabelView.setText(article.get("address"));
                addressLabelView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                addressLabelView.setVisibility(View.GONE);
            }
            // text_view
            textView.setText(article.get("text"));
            // Turns web addresses, email addresses and phone numbers in the body into tappable
            // links.
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            // image_button
            final String imageKey = "image:" + (viewCode.equals("2/childEvent") ? "event" : viewCode) + "/" + article.get("itemID");
            // The image key joins the normalized view code and the article's itemID, e.g.
            // "image:event/12"; the image is shown only when the file map has that key.
            ImageButton imageButtonView = (ImageButton)view.findViewById(R.id.image_button);
            if (fileNames.get(imageKey) != null) {
                Bitmap bitmap = mainActivity.decodeFile(imageKey);
                int width = imageButtonView.getLayoutParams().width;
                int height = imageButtonView.getLayoutParams().height;
                // Fits the bitmap into the layout box: wider than 4:3 keeps the width and scales
                // the height, otherwise the height is kept; a 280x210 box with an 800x400 image
                // gives a height of 400*280/800 = 140.
                if (bitmap.getHeight() < bitmap.getWidth() * 0.75f) height = bitmap.getHeight() * width / bitmap.getWidth();
                else width = bitmap.getWidth() * height / bitmap.getHeight();
                imageButtonView.setImageBitmap(bitmap);
                measuredWidth = (int)(width * factor);
                measuredHeight = (int)(height * factor);
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(measuredWidth, measuredHeight);
                imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                imageLayoutParams.setMargins(
                        (int)(((ViewGroup.MarginLayoutParams)imageButtonView.getLayoutParams()).leftMargin * factor),
                        (int)(((ViewGroup.MarginLayoutParams)imageButtonView.getLayoutParams()).topMargin * factor),
                        (int)(((ViewGroup.MarginLayoutParams)imageButtonView.getLayoutParams()).rightMargin * factor),
                        (int)(((ViewGroup.MarginLayoutParams)imageButtonView.getLayoutParams()).bottomMargin * factor)
                );
                imageButtonView.setLayoutParams(imageLayoutParams);
                imageButtonView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (locked) return;
                        // Also respects the activity's own lock, so no image modal opens while the
                        // activity is busy.
                        if (mainActivity.locked) return;
                        setLock();
                        Bundle bundle = new Bundle();
                        Fragment fragment = new ImageFragment();
                        // The full-size view gets the same image key and the "pushed" flag, so it
                        // opens as a modal.
                        bundle.putSerializable("code", imageKey);
                        bundle.putBoolean("pushed", true);
                        fragment.setArguments(bundle);
                        mainActivity.addModal(fragment);
                    }
                });
            } else {
                imageButtonView.setVisibility(View.GONE);
            }
            // read
            PlistParser readParser = new PlistParser();
            // read.plist holds a flat array of "<viewCode>:<itemID>" strings; a missing file
            // throws FileNotFoundException and skips the rest of the block.
            ArrayList<String> readList = (ArrayList<String>) readParser.parse(mainActivity.openFileInput("read.plist"));
            // Nothing is written when the entry already exists, so reopening an article does not
            // add a duplicate.
            if (!readList.contains(viewCode + ":" + article.get("itemID"))) {
                readList.add(viewCode + ":" + article.get("itemID"));
                try {
                    FileOutputStream fos = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE);
                    StringBuffer entries = new StringBuffer();
                    // The whole list is written back each time, one <string> element per entry,
                    // replacing the old file.
                    for (int i = 0; i < readList.size(); i++) entries.append("<string>" + readList.get(i) + "</string>\n");
                    // Wraps the entries in the XML plist header and array element so the same
                    // parser can read the file next time.
                    String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<array>\n" + entries.toString() + "</array>\n</plist>";
                    fos.write(plist.getBytes());
                    fos.close();
                } catch (IOException e) {}
            }
        } catch (FileNotFoundException e) {}

        // 新着カウント
        final ImageButton newsButton = (ImageButton)view.findViewById(R.id.news_button);
        // The news shortcut appears only when the top menu is active and this article is a news
        // item; otherwise it stays invisible but keeps its place in the toolbar.
        if (mainActivity.menuCode.equals("top") && viewCode.equals("news")) {
            newsButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
            measuredWidth = (int)(newsButton.getLayoutParams().width * factor);
            FrameLayout.LayoutParams newsLayoutParams = new FrameLayout.LayoutParams(measuredWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            newsLayoutParams.gravity = Gravity.RIGHT;
            newsButton.setLayoutParams(newsLayoutParams);
            newsButton.setPadding((int)(newsButton.getPaddingLeft() * factor), 0, (int)(newsButton.getPaddingRight() * factor), 0);
            newsButton.setOnTouchListener(this);
            newsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (locked) return;
                    setLock();
                    mainActivity.changeMainFragment("news");
                }
            });
            // The fragment in the main container is assumed to be the top screen here; setNew is
            // asked to refresh its new-item state now that this item has been read.
            TopFragment topFragment = (TopFragment)mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
            topFragment.setNew();
        } else newsButton.setVisibility(View.INVISIBLE);

        // Icons are set even on hidden buttons, loaded through the activity's file map.
        newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        mapButton.setImageBitmap(mainActivity.decodeFile("image:to_map"));
        // Only the main, non-pushed article tells the activity that the main fragment changed;
        // modal articles skip this.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) mainActivity.onFragmentChanged();
        return view;
    }
}
