/*
 * Builds the detail screen for one entry handed in through the "typeItem" argument: its name,
 * example text, icon, and a "howto" text shown as HTML in a WebView. The "howto" text is
 * linkified. Each {text} placeholder in it is turned into an anchor, using the comma-separated
 * URLs in "links" in order. Link taps either route inside the app through
 * mainActivity.pushMainFragment or open an external viewer. Every size in the layout is multiplied
 * by factor, the container width divided by 320, and the back button closes the screen through
 * removeModal. onAttach must have stored mainActivity before onCreateView runs, which the fragment
 * lifecycle ensures.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Matcher;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;

public class TypeDetailFragment extends Fragment implements View.OnTouchListener {

    /**
     * Assigned in onAttach; onCreateView and the touch handler read its container, fileNames,
     * parameters and tintColor.
     */
    private MainActivity mainActivity;
    private HashMap<String,String> fileNames;
    private String viewCode;
    private HashMap<String, String> typeItem;
    private int width, height;
    /**
     * Scale from a 320-pixel-wide design to the real container, e.g. a 720-pixel-wide container
     * gives 2.25, so a 44-pixel toolbar height becomes 99.
     */
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_how_to_detail, container, false);

        // Read when the view is created, so the container must already be measured; a width of 0
        // here would make factor 0 and collapse every scaled size.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float)width/320f;

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Keeps the layout's own width and scales only the height taken from the XML layout
        // params.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        TextView mainLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the scaled value is set back in COMPLEX_UNIT_PX to keep
        // density from being applied a second time.
        mainLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainLabel.getTextSize() * factor);


        LinearLayout abstractsView = (LinearLayout)view.findViewById(R.id.abstracts_view);
        abstractsView.setLayoutParams(new LinearLayout.LayoutParams(width, (int)(abstractsView.getLayoutParams().height * factor)));

        TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);

        TextView exampleLabel0 = (TextView)view.findViewById(R.id.example_label0);
        exampleLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, exampleLabel0.getTextSize() * factor);

        TextView exampleTextView = (TextView)view.findViewById(R.id.example_text_view);
        exampleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, exampleTextView.getTextSize() * factor);

        TextView howtoLabel0 = (TextView)view.findViewById(R.id.howto_label0);
        howtoLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, howtoLabel0.getTextSize() * factor);


        fileNames = mainActivity.fileNames;
        viewCode = getArguments().getString("viewCode");
        // The map is read for the keys name, example, howto, links and typeID; a missing "links"
        // would make the split below throw.
        typeItem = (HashMap<String,String>)getArguments().getSerializable("typeItem");

        nameLabel.setText(typeItem.get("name"));
        exampleTextView.setText(typeItem.get("example"));

        final SpannableString s = new SpannableString(typeItem.get("howto"));
        final WebView webView = (WebView)view.findViewById(R.id.howto_web_view);

        // Linkify attaches URL spans so Html.toHtml emits anchors for plain web addresses, e-mail
        // addresses and phone numbers in the text.
        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // The value is a percentage, so factor 1.5 gives an initial scale of 150.
        webView.setInitialScale((int)(100.0f * factor));
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        String htmlText = Html.toHtml(s);
        String[] url = typeItem.get("links").split(",");
        // Replace each {text} placeholder with a link to the matching URL
        for(int i = 0; i < url.length; i++){
            // Only the first remaining {…} is replaced per pass, with the brace contents kept as
            // the link text through $1; quoteReplacement keeps any $ or \ in a URL literal. With
            // "see {A} or {B}" and links "u1,u2", A links to u1 on the first pass and B to u2 on
            // the second.
            String linkedHtmlText = htmlText.replaceFirst("\\{([^}]*)\\}", "<a href=\""+Matcher.quoteReplacement(url[i])+"\">$1</a>");
            // No placeholder was left, so any remaining URLs are ignored; with fewer URLs than
            // placeholders, the extra braces stay as plain text.
            if(linkedHtmlText.equals(htmlText)){
                break;
            }
            htmlText = linkedHtmlText;
        }

        // The fragment is wrapped in a full XHTML page whose body is 278 CSS pixels wide at 14px
        // text; the initial scale set above enlarges this with factor.
        htmlText = String.format(
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<style type=\"text/css\">\n" +
                "body{color:#333;width:%dpx;margin:2px 1px;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);font-size:14px;line-height:17px;}\n" +
                "p{margin:0}\n" +
                "a:link,a:visited,a:hover,a:active{color:#11A687;}\n" +
                "</style>\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "</head>\n" +
                "<body>\n" +
                "%s</body></html>", 278, htmlText);
        final String dataPath = mainActivity.parameters.get("dataPath");
        // Using dataPath as the base URL makes a relative href such as "abc-1-2" arrive below as
        // dataPath followed by "abc-1-2".
        webView.loadDataWithBaseURL(dataPath, htmlText, "text/html", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String localURL;
                // The base prefix is stripped only when the URL starts with it, so absolute
                // external links are left as they are.
                if(url.indexOf(dataPath) == 0){
                    localURL = url.replace(dataPath, "");
                }else{
                    localURL = url;
                }
                // Matches a hyphen-free name followed by two hyphen-separated digit runs. For
                // example, "abc-3-12" calls pushMainFragment("abc", 3, 12). A digit run beyond int
                // range would make parseInt throw.
                if(localURL.matches("^[^-]+-\\d+-\\d+$")){
                    String[] routes = localURL.split("-");
                    mainActivity.pushMainFragment(routes[0],Integer.parseInt(routes[1]),Integer.parseInt(routes[2]));
                    return true;
                }else{
                    // Uses the unstripped url. Both branches return true, so the WebView itself
                    // never navigates away from the loaded page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try{
                        startActivity(intent);
                    }catch(ActivityNotFoundException e){}
                    return true;
                }
            }
        });

        // The icon key comes from typeID and falls back to the default key when fileNames has no
        // file for it.
        String imageCode = "image:1/type" + typeItem.get("typeID");
        try{
            if(fileNames.get(imageCode) == null) imageCode = "image:1/type_default";
        }catch(Exception e){}
        ((ImageView)view.findViewById(R.id.icon_view)).setImageBitmap(mainActivity.decodeFile(imageCode));

        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap srcBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // Rotating the right-arrow resource by 180 degrees yields the back arrow.
        Bitmap rotated = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

        Canvas canvas = new Canvas(rotated);
        // SRC_IN keeps the arrow's alpha shape and replaces its colour with tintColor, drawing
        // straight into the rotated bitmap.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), rotated);
        // setCompoundDrawables uses the bounds as given, so the size is set here: a 60-pixel
        // bitmap with factor 2 becomes 40 pixels.
        d.setBounds(0, 0, (int)(rotated.getWidth() * factor / 3f), (int)(rotated.getHeight() * factor / 3f));
        backButton.setCompoundDrawables(d, null, null, null);

        // The width is scaled and the height fills the toolbar.
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        final Fragment fragment = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.removeModal(fragment);
            }
        });

        return view;
    }

    /**
     * An opening transaction slides the new screen in from the right and the old one out to the
     * left; closing reverses this, and any other transit gets the default.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Darkens the pressed image with black at alpha 100 of 255 and restores the tint on
        // release or cancel; returning false lets the click still be handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }

        return false;
    }


}
