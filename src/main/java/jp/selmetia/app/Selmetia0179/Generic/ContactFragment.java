/*
 * Builds a scrollable contact directory for one section of the app from plist files stored in the
 * app's files directory. onCreateView reads the section title from the menu plist, then flattens
 * the section's categories and their entries into one list in which category header rows and
 * contact rows alternate. An ArrayAdapter draws both row kinds, scales their sizes from a
 * 320-pixel-wide design, and wires phone, web, mail and map actions. The fragment is shown either
 * as a root view with a menu button or as a pushed page with a back button, chosen by the "pushed"
 * argument.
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
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
 * Fragment Class for the contact list
 */
public class ContactFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach, which runs before onCreateView, so every later use of it in this class
     * already has a value.
     */
    private MainActivity mainActivity;
    /**
     * Maps logical keys such as "data:menu" or "data:" plus a view code to file names inside the
     * activity's files directory.
     */
    private HashMap<String, String> fileNames;
    /**
     * True for 500 ms after a menu or back tap; both click handlers return at once while it is
     * set, so a fast second tap is ignored.
     */
    private boolean locked = false;
    /**
     * Section code; it selects the data file and picks the title from the menu list.
     */
    private String viewCode;
    /**
     * categoryID to scroll to on open; 0 unless the fragment was pushed with an "anchor" argument.
     */
    private int anchor = 0;
    /**
     * addressID within the anchor category; it only matters when the category also matches.
     */
    private int subAnchor = 0;
    /**
     * Position in the flattened list passed to setSelection.
     */
    private int indexNumber = 0;
    /**
     * Scale from the 320-pixel design width to the real container width, applied to text sizes,
     * margins, paddings and heights.
     */
    private float factor;
    private int width;
    private int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ContactFragment that = this;

        //Inflate Layout
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        // The container must already be laid out, since a width of 0 here gives a factor of 0 and
        // collapses every scaled size.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // For example, a 720-pixel-wide container gives 720 / 320 = 2.25, so a 44-pixel toolbar
        // becomes 99 pixels.
        factor = width / 320.0F;

        //Title
        final TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the size is set back in pixels to avoid scaling by
        // density twice.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //Toolbar
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int)(toolbar.getLayoutParams().height * factor))
        );

        //Menu Button
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // SRC_IN keeps the icon's alpha shape and fills it with the tint color.
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // The touch listener only changes the pressed tint and returns false, so this click
        // listener still receives the tap.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                mainActivity.showMenu();
            }
        });

        //Back Button
        Button backButton = (Button)view.findViewById(R.id.back_button);
        // The back icon reuses the right arrow: it is rotated 180 degrees to point left, then
        // recolored in place with SRC_IN.
        Bitmap original = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix m = new Matrix();
        m.postRotate(180);
        Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
        Canvas canvas = new Canvas(rotated);
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotated);
        // Bounds are set by hand because setCompoundDrawables uses them as given; a 60-pixel
        // bitmap with factor 1.5 is drawn 30 pixels wide.
        drawable.setBounds(0, 0, (int)(rotated.getWidth() * factor / 3), (int)(rotated.getHeight() * factor / 3));
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                // Passing this fragment lets the activity remove exactly this pushed page.
                mainActivity.removeModal(that);
            }
        });

        fileNames = mainActivity.fileNames;

        // A pushed page takes its view code and scroll anchors from the arguments and hides the
        // menu button; a root page uses the activity's current view code and hides the back
        // button.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
            anchor = getArguments().getInt("anchor", 0);
            subAnchor = getArguments().getInt("subAnchor", 0);
        } else {
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        try {
            PlistParser pp = new PlistParser();
            // Every menu entry is checked with no break, so if several entries share the code, the
            // last one sets the title.
            ArrayList<HashMap<String, Object>> menuList = (ArrayList) pp.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuList.size(); i++) {
                if ((menuList.get(i).get("code")).equals(viewCode)) {
                    titleLabel.setText((String) menuList.get(i).get("name"));
                }
            }

            pp = new PlistParser();
            // The section's data file is found through the key "data:" plus the view code.
            ArrayList<HashMap<String, Object>> data = (ArrayList) pp.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));

            // Header maps are marked with "isCategory" = "1"; entry maps are added exactly as
            // parsed, so the adapter tells the kinds apart only by that key.
            final ArrayList<HashMap> contactList = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                HashMap category = new HashMap();
                category.put("name", (String) data.get(i).get("category"));
                category.put("isCategory", "1");
                contactList.add(category);

                // The header position is kept when only the category matches, so a subAnchor that
                // matches no entry still scrolls to the category.
                if (Integer.parseInt((String) data.get(i).get("categoryID")) == anchor) indexNumber = contactList.size() - 1;

                ArrayList<HashMap> addresses;
                //Check field name and traverse
                if (data.get(i).get("contacts") != null)
                    addresses = (ArrayList) data.get(i).get("contacts");
                else
                    addresses = (ArrayList) data.get(i).get("addresses");
                // An entry that matches both anchor and subAnchor overwrites the header position.
                // For two categories of two entries each, rows are 0 header, 1–2, 3 header, 4–5;
                // anchoring on the second entry of the second category gives 5.
                for (int j = 0; j < addresses.size(); j++) {
                    contactList.add(addresses.get(j));
                    if (Integer.parseInt((String)data.get(i).get("categoryID")) == anchor && Integer.parseInt((String)addresses.get(j).get("addressID")) == subAnchor)
                        indexNumber = contactList.size() - 1;
                }
            }

            ListView contactListView = (ListView)view.findViewById(R.id.contact_list_view);
            // Resource id 0 is given because getView inflates its own layouts.
            ArrayAdapter<HashMap> contactListAdapter = new ArrayAdapter<HashMap>(mainActivity, 0, contactList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    HashMap item = getItem(position);

                    int layoutId;
                    if (item.get("isCategory") == null)
                        layoutId = R.layout.contact_cell;
                    else
                        layoutId = R.layout.separator;

                    // A recycled view is reused only when its id equals the needed layout id;
                    // otherwise a new one is inflated.
                    if (convertView == null || convertView.getId() != layoutId) {
                        // All scaling happens only on this inflation path, because scaling a
                        // reused view again on every bind would multiply its sizes by factor each
                        // time.
                        LayoutInflater inflater = mainActivity.getLayoutInflater();
                        convertView = inflater.inflate(layoutId, null);

                        //TextSize
                        TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                        if (layoutId == R.layout.contact_cell) {
                            //TextSize and margins
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textLabel.getLayoutParams();
                            // Only the top and bottom margins are scaled; left and right are set
                            // to 0.
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)textLabel.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)textLabel.getLayoutParams()).bottomMargin * factor));
                            textLabel.setLayoutParams(params);

                            TextView telLabel = (TextView)convertView.findViewById(R.id.tel_label);
                            telLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, telLabel.getTextSize() * factor);
                            params = (LinearLayout.LayoutParams)telLabel.getLayoutParams();
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)telLabel.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)telLabel.getLayoutParams()).bottomMargin * factor));
                            telLabel.setLayoutParams(params);

                            TextView faxLabel = (TextView)convertView.findViewById(R.id.fax_label);
                            faxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, faxLabel.getTextSize() * factor);
                            params = (LinearLayout.LayoutParams)faxLabel.getLayoutParams();
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)faxLabel.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)faxLabel.getLayoutParams()).bottomMargin * factor));
                            faxLabel.setLayoutParams(params);

                            TextView mailLabel = (TextView)convertView.findViewById(R.id.mail_label);
                            mailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mailLabel.getTextSize() * factor);
                            params = (LinearLayout.LayoutParams)mailLabel.getLayoutParams();
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)mailLabel.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)mailLabel.getLayoutParams()).bottomMargin * factor));
                            mailLabel.setLayoutParams(params);

                            TextView urlLabel = (TextView)convertView.findViewById(R.id.url_label);
                            urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, urlLabel.getTextSize() * factor);
                            params = (LinearLayout.LayoutParams)urlLabel.getLayoutParams();
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)urlLabel.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)urlLabel.getLayoutParams()).bottomMargin * factor));
                            urlLabel.setLayoutParams(params);

                            TextView commentLabel = (TextView)convertView.findViewById(R.id.comment_label);
                            commentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabel.getTextSize() * factor);
                            params = (LinearLayout.LayoutParams)commentLabel.getLayoutParams();
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)commentLabel.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)commentLabel.getLayoutParams()).bottomMargin * factor));
                            commentLabel.setLayoutParams(params);

                            Button addressButton = (Button)convertView.findViewById(R.id.address_button);
                            addressButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressButton.getTextSize() * factor);
                            params = (LinearLayout.LayoutParams)addressButton.getLayoutParams();
                            params.setMargins(0, (int)(((ViewGroup.MarginLayoutParams)addressButton.getLayoutParams()).topMargin * factor), 0, (int)(((ViewGroup.MarginLayoutParams)addressButton.getLayoutParams()).bottomMargin * factor));
                            addressButton.setLayoutParams(params);
                        } else {
                            // Header rows get a fixed size of 320 by 20 design units, for example
                            // 640 by 40 pixels at factor 2.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(factor * 320.0F), (int)(factor * 20.0F)));
                        }
                    }

                    TextView textLabel = (TextView)convertView.findViewById(R.id.text_label);
                    textLabel.setText((String)item.get("name"));

                    if (layoutId == R.layout.contact_cell) {
                        LinearLayout cell = (LinearLayout)convertView.findViewById(R.id.cell);
                        // Padding is set on every bind rather than scaled, so it stays 8 design
                        // units whatever the layout file holds.
                        cell.setPadding(0, (int)(factor * 8), 0, (int)(factor * 8));

                        Button addressButton = (Button) convertView.findViewById(R.id.address_button);
                        final TextView telLabel = (TextView) convertView.findViewById(R.id.tel_label);
                        final TextView faxLabel = (TextView) convertView.findViewById(R.id.fax_label);
                        final TextView mailLabel = (TextView) convertView.findViewById(R.id.mail_label);
                        final TextView urlLabel = (TextView) convertView.findViewById(R.id.url_label);
                        TextView commentLabel = (TextView) convertView.findViewById(R.id.comment_label);

                        //text
                        telLabel.setText("TEL:" + (String) item.get("tel"));
                        faxLabel.setText("FAX:" + (String) item.get("fax"));
                        mailLabel.setText("Mail:" + ((item.get("mail") != null) ? (String) item.get("mail") : ""));
                        urlLabel.setText("Web:" + (String) item.get("url"));
                        // Phone and web links are made only when "ad" is absent or "1"; mail is
                        // linked in every case.
                        if (item.get("ad") == null || ((String)item.get("ad")).equals("1")) {
                            Linkify.addLinks(telLabel, Linkify.PHONE_NUMBERS);
                            telLabel.setLinkTextColor(getResources().getColor(R.color.tint));
                            Linkify.addLinks(urlLabel, Linkify.WEB_URLS);
                            urlLabel.setLinkTextColor(getResources().getColor(R.color.tint));
                        }
                        commentLabel.setText((String) item.get("comment"));
                        Linkify.addLinks(mailLabel, Linkify.EMAIL_ADDRESSES);
                        mailLabel.setLinkTextColor(getResources().getColor(R.color.tint));

                        //hidden
                        addressButton.setVisibility(((String) item.get("address")).equals("") ? View.GONE : View.VISIBLE);
                        telLabel.setVisibility(((String) item.get("tel")).equals("") ? View.GONE : View.VISIBLE);
                        faxLabel.setVisibility(((String) item.get("fax")).equals("") ? View.GONE : View.VISIBLE);
                        mailLabel.setVisibility(item.get("mail") == null || ((String) item.get("mail")).equals("") ? View.GONE : View.VISIBLE);
                        urlLabel.setVisibility(((String) item.get("url")).equals("") ? View.GONE : View.VISIBLE);
                        commentLabel.setVisibility(((String) item.get("comment")).equals("") ? View.GONE : View.VISIBLE);

                        //address
                        addressButton.setText((String) item.get("address"));
                        // The underline is OR-ed into the existing paint flags so the other flags
                        // are kept.
                        addressButton.setPaintFlags(addressButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        // These are copied into finals so the listener keeps this row's values
                        // even after the view is recycled for another row.
                        final String name = (String) item.get("name");
                        final String lat = (String) item.get("lat");
                        final String lng = (String) item.get("lng");
                        addressButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // For lat "35.0", lng "139.0" and name "Office" this gives
                                // geo:0,0?q=35.0,139.0(Office); the name label is added only on
                                // Ice Cream Sandwich and later, and is URI-encoded.
                                intent.setData(Uri.parse("geo:0,0?q=" + lat + "," + lng + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "(" + Uri.encode(name) + ")" : "")));
                                // When no app can handle the geo URI, the exception is caught and
                                // the tap does nothing.
                                try { startActivity(intent); } catch (ActivityNotFoundException e) {}
                            }
                        });
                        addressButton.setEnabled(true);
                        addressButton.setTextColor(getResources().getColor(R.color.tint));
                    }

                    return convertView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Returning false makes no row selectable as a list item; the buttons and
                    // links inside a cell still get their own taps.
                    return false;
                }
            };
            contactListView.setAdapter(contactListAdapter);

            //選択しているindex番号に飛ぶ
            contactListView.setSelection(indexNumber);

            // This runs inside the try, so if a data file is missing or parsing ends with a
            // NullPointerException, the menu icon and the list are both left unset and the view is
            // still returned.
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        }catch(FileNotFoundException e){
        } catch (NullPointerException e) {
        }

        //Notify the activity when shown as a root view
        if ((getArguments() == null) || !getArguments().getBoolean("pushed", false))
            mainActivity.onFragmentChanged();

        // Only a root page calls onFragmentChanged on the activity; pushed pages skip it.
        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new page in from the right and pushes the old one out to the left;
        // closing plays the mirror. Other transitions use the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }} else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    // Disable double tapping
    private void setLock() {
        // The Handler is built on the thread that calls this, here the main thread from a click,
        // so the unlock runs there too.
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
        // The cast requires the host activity to be a MainActivity, since fields and methods of it
        // are read throughout.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The darkening filter replaces the tint while pressed; ACTION_CANCEL also restores the
        // tint, so a drag off the button does not leave it dark.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the button's own press and click
        // handling still runs.
        return false;
    }

}
