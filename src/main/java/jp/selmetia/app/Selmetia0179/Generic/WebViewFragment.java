/*
 * Shows a web page in a modal screen with a navigation bar holding close, back and forward buttons
 * and a page title. onAttach stores the host MainActivity, which onCreateView then uses to scale
 * the bar by screen width, tint the buttons, load dialog strings from Parameters.plist, set up the
 * WebView and load the "url" argument. The WebViewClient and WebChromeClient callbacks show the
 * activity's loading indicator and disable the back and forward buttons while a page loads, and
 * setNavigation turns them back on once a title or finished page arrives. All three button
 * handlers share one 500 ms tap lock.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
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
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class WebViewFragment extends Fragment implements View.OnTouchListener {

    /*
     * プロパティ
     */
    public HashMap<String, String> parameters; // 設定値パラメータ
    /**
     * Screen width divided by 320, so a 1080 px wide display gives 3.375; it scales the bar height
     * and the title text size.
     */
    private float factor;                      // 拡大率
    /**
     * Set in onAttach, which runs before onCreateView, so every use below has it.
     */
    private MainActivity mainActivity;         // メインアクティビティのインスタンス
    private WebView webView;                   // ウェブビューのインスタンス
    /**
     * Both buttons are fields because the click handlers, the WebViewClient and setNavigation all
     * switch them on and off.
     */
    private ImageButton backButton;                 // 戻るボタンのインスタンス
    private ImageButton forwardButton;

    /**
     * 画面が表示される際に呼び出される
     *
     * @param inflater           レイアウトファイルを読み込むためのインスタンス
     * @param container          Fragment を含む ViewGroup
     * @param savedInstanceState 先に状態が保存されている場合に保存状態を復元する Bundle
     * @return Fragment のビューを表す View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inside the anonymous listener, this would be the listener, so removeModal needs the
        // fragment held here.
        final WebViewFragment fragment = this; // 自インスタンスの保持

        // レイアウトの設定
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        // 画面の拡大率を計算
        factor = mainActivity.getDisplaySize().x / 320f;

        // ナビゲーションバーのレイアウトを静的設定
        LinearLayout navigationView = (LinearLayout) view.findViewById(R.id.navigation_view);
        // Keeps the layout's width and multiplies only the height; a 44 px height at factor 3.375
        // gives 148.5, which the int cast truncates to 148.
        LinearLayout.LayoutParams navigationViewLayoutParams
                = new LinearLayout.LayoutParams(
                navigationView.getLayoutParams().width,
                (int) (navigationView.getLayoutParams().height * factor)
        );
        navigationView.setLayoutParams(navigationViewLayoutParams);

        // タイトルラベルのインスタンスを取得・設定
        final TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // applying screen density a second time.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // URLを取得
        String url = getArguments().getString("url");

        // 閉じるボタンのインスタンスを取得 / 各種設定
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setColorFilter(
                mainActivity.tintColor,
                PorterDuff.Mode.SRC_IN
        );
        // onTouch returns false, so the touch highlight does not stop the click listener below
        // from firing.
        closeButton.setOnTouchListener(this);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // 連打を防ぐため、ロック中は処理をキャンセルする
                        if (locked) return;
                        // Locks before acting, so a second tap within 500 ms returns at the check
                        // above.
                        setLock();

                        // 自ウェブビューをクローズする
                        mainActivity.removeModal(fragment);
                    }
                }
        );

        // 戻るボタンのインスタンスを取得 / 各種設定
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setColorFilter(
                mainActivity.tintColor,
                PorterDuff.Mode.SRC_IN
        );
        backButton.setOnTouchListener(this);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // 連打を防ぐため、ロック中は処理をキャンセルする
                        if (locked) return;
                        setLock();

                        // バックヒストリーが存在する場合は前画面に戻る
                        if (webView.canGoBack()) {
                            // Both buttons stay disabled until onPageFinished or onReceivedTitle
                            // calls setNavigation, so history cannot be stepped again mid-load.
                            backButton.setEnabled(false);
                            forwardButton.setEnabled(false);
                            webView.goBack();
                        }
                    }
                }
        );

        // 進むボタンのインスタンスを取得 / 各種設定
        forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
        forwardButton.setColorFilter(
                mainActivity.tintColor,
                PorterDuff.Mode.SRC_IN
        );
        forwardButton.setOnTouchListener(this);
        forwardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // 連打を防ぐため、ロック中は処理をキャンセルする
                        if (locked) return;
                        setLock();

                        // 進むヒストリーが存在する場合は次画面に進む
                        if (webView.canGoForward()) {
                            backButton.setEnabled(false);
                            forwardButton.setEnabled(false);
                            webView.goForward();
                        }
                    }
                }
        );

        // ボタンの表示状態を初期化する
        backButton.setVisibility(View.INVISIBLE);
        // Both stay hidden until setNavigation learns whether any back or forward history exists.
        forwardButton.setVisibility(View.INVISIBLE);

        // 設定パラメータを取得し、ウェブビューを設定する
        try {
            AssetManager assetManager = getResources().getAssets();
            InputStream inputStream = assetManager.open("plist/Parameters.plist");
            PlistParser plistParser = new PlistParser();
            // parameters supplies the network error dialog's title and retry label. An IOException
            // from opening the asset skips the rest of this block, including the WebView setup and
            // loadUrl.
            parameters = (HashMap<String, String>) plistParser.parse(inputStream);

            // ウェブビューの設定
            webView = (WebView) view.findViewById(R.id.web_view);
            webView.setWebViewClient(
                    new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            // mailto または tel の場合は、インテントでメーラーや電話アプリに遷移させる
                            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                                // mailto and tel links go to an external app through ACTION_VIEW,
                                // and returning true keeps the WebView from loading them. If no
                                // app handles the intent, the link is silently dropped.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try { startActivity(intent); } catch (ActivityNotFoundException e) { /* 無視 */ }
                                return true;
                            }

                            // WebView側で遷移、ローディング状態を開始、戻る・進むボタンを非活性
                            mainActivity.loading.setVisibility(View.VISIBLE);
                            // Returning false lets the WebView load the URL itself, with the
                            // spinner shown and navigation locked until the page reports back.
                            backButton.setEnabled(false);
                            forwardButton.setEnabled(false);
                            return false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            // 画面タイトルを設定、ローディング状態を解除、ナビゲーションの状態を更新
                            titleLabel.setText(webView.getTitle());
                            // Hiding the spinner and calling setNavigation here ends the loading
                            // state that shouldOverrideUrlLoading started.
                            mainActivity.loading.setVisibility(View.INVISIBLE);
                            setNavigation();
                        }

                        @Override
                        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                            // Hides the spinner and offers a retry that reloads failingUrl in the
                            // same WebView. The cancel button does nothing, so the failed page
                            // stays shown.
                            super.onReceivedError(view, errorCode, description, failingUrl);

                            // ローディング状態を解除
                            mainActivity.loading.setVisibility(View.INVISIBLE);

                            // ダイアログを表示
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(parameters.get("networkErrorTitle"))
                                    .setPositiveButton(parameters.get("retry"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            view.loadUrl(failingUrl);
                                        }
                                    })
                                    .setNegativeButton("中止", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            // 何もしない
                                        }
                                    })
                                    .show();
                        }
                    }
            );
            webView.setWebChromeClient(
                    new WebChromeClient() {

                        @Override
                        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

                            // 位置情報参照の可否をユーザーに確認
                            new AlertDialog.Builder(mainActivity)
                                    .setMessage(origin + " が位置情報の利用を求めています")
                                    .setPositiveButton("許可", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            // The third argument is false, so the choice is not
                                            // retained and the same origin is asked again on its
                                            // next request.
                                            callback.invoke(origin, true, false);
                                        }
                                    })
                                    .setNegativeButton("拒否", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            callback.invoke(origin, false, false);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        // Dismissing the dialog with back or an outside tap counts
                                        // as a denial, so the callback is always answered.
                                        public void onCancel(DialogInterface d) {
                                            callback.invoke(origin, false, false);
                                        }
                                    })
                                    .show();
                        }

                        // Does the same work as onPageFinished. Whichever of the two arrives first
                        // re-enables navigation, and the title usually arrives before the page
                        // finishes.
                        public void onReceivedTitle(WebView view, String title) {
                            super.onReceivedTitle(view, title);

                            // 画面タイトルを設定、ローディング状態を解除、ナビゲーションの状態を更新
                            titleLabel.setText(title);
                            mainActivity.loading.setVisibility(View.INVISIBLE);
                            setNavigation();
                        }
                    }
            );
            // Together with the wide viewport setting below, the page is zoomed out to fit the
            // screen width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // With these two settings off, script calls to window.open and target links do not
            // create extra windows.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(url);
        } catch (IOException e) { /* 無視 */ }

        return view;
    }

    /**
     * ナビゲーションの表示状態を設定する
     */
    private void setNavigation() {
        // Re-enables both buttons, then shows each one only if history exists in its direction.
        // For example, on the first page both stay hidden.
        backButton.setEnabled(true);
        forwardButton.setEnabled(true);
        backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
        forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * トランジションアニメーション動作時に呼び出される
     *
     * @param transit  フラグメント間の動作アニメーション種別
     * @param enter    新しい画面がはいってくる場合=true / 戻る時=false
     * @param nextAnim 動作アニメーションID
     * @return Animation動作
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only opening while entering slides up and only closing while leaving slides down; every
        // other transition uses the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * このインスタンスが関連付けられた MainActivity 属性を取得する
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    /**
     * ボタン操作を一時的に受け付けないロック状態
     */
    private boolean locked = false;

    /**
     * ロック状態を処理する
     */
    private void setLock() {
        // The Handler is created on the calling UI thread, so the reset runs there too. A tap at 0
        // ms blocks taps on all three buttons until 500 ms.
        locked = true;
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        locked = false;
                    }
                },
                500 // 500msec 経過後に解除する
        );
    }

    /**
     * 戻るを実行
     */
    public void goBack() {
        // Unlike the button handlers, this does not check or set the tap lock. When there is no
        // back history, it closes the modal instead of navigating.
        if (webView.canGoBack()) {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
            webView.goBack();
        } else {
            mainActivity.removeModal(this);
        }
    }

    /**
     * アイコンがクリックされた時にハイライトする
     */
    public boolean onTouch(View view, MotionEvent event) {
        // On press, the icon is darkened with a translucent black filter (alpha 100); on release
        // or cancel, the activity's tint is restored. Returning false leaves the click for the
        // button's OnClickListener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(
                    mainActivity.tintColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        return false;
    }
}
