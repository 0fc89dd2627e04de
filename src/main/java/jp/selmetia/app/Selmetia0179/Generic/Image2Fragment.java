/*
 * Shows one image file, whose path a caller puts in the public path field, full-screen in a
 * WebView inside a modal fragment with a close button. The path survives recreation through the
 * saved-state bundle. After the WebView's first layout pass, a one-time callback reads the WebView
 * height and the image's pixel size and picks a width on a 320-unit scale. It then loads a
 * generated 960px-wide HTML page that shows the image at three times that width. A 500 ms lock
 * keeps repeated close taps from asking the activity to remove the fragment more than once.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;

public class Image2Fragment extends Fragment {

    private MainActivity mainActivity;
    /**
     * Absolute file path of the image, set before the fragment is shown and restored from the
     * "path" key after recreation.
     */
    public String path;
    /**
     * True for 500 ms after a close tap; see setLock.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        // Restored here so the layout callback below reads the saved path.
        if (savedInstanceState != null) path = savedInstanceState.getString("path");

        final Image2Fragment that = this;
        Button closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.removeModal2(that);
            }
        });
        final WebView webView = (WebView) view.findViewById(R.id.web_view);
        Log.e("hoge",path);
        ViewTreeObserver observer = webView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself first, so the page is built only once, on the first
                // layout pass, when the WebView height is known.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                String url = path;

                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decoded only to read the image's width and height; it is recycled right after.
                Bitmap bmp = BitmapFactory.decodeFile(path, opt);

                // factor converts 320-unit sizes to screen pixels. Example: on a 1080-pixel-wide
                // display factor is 3.375. A 1500-pixel-tall WebView is then 1500/3.375 − 20 ≈
                // 424.4 units. An 800×1200 image at width 290 would be 1200*290/800 = 435 units
                // tall, which does not fit, so width becomes (int)(424.4*800/1200) = 282.
                float factor = mainActivity.getDisplaySize().x / 320.0f;
                // Image width is 290 unless the image would be too tall for the view
                int width = webView.getHeight() / factor - 20 < bmp.getHeight() * 290 / bmp.getWidth() ? (int)((webView.getHeight() / factor - 20) * bmp.getWidth() / bmp.getHeight()) : 290;
                bmp.recycle();

                String data = String.format(
                        "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                                "<head>\n" +
                                "<meta name=\"viewport\" content=\"width=960px, user-scalable=yes\">\n" +
                                "<style type=\"text/css\">\n" +
                                "body{width:960px;margin:0;padding:0;text-align:center;}\n" +
                                "img{width:%dpx;height:auto;margin:45px 30px}\n" +
                                "</style>\n" +
                                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                                "</head>\n" +
                                "<body>\n" +
                                "<img src=\"file://%s\" /></body></html>",
                        width * 3, url);
                // Overview mode with a wide viewport fits the 960px page to the screen width, and
                // built-in zoom lets the user enlarge the image.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            }
        });

        return view;
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides up when opened and down when closed; other transitions use the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter)
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter)
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        else
            return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the close handler and layout callback, so the host must be a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    /**
     * Sets the lock and clears it 500 ms later on the thread whose looper the Handler binds to,
     * here the UI thread that delivers the click.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

}
