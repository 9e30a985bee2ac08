package com.velrora.ranzhiweb.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.utils.AppJsInteration;
import com.velrora.ranzhiweb.utils.FileHelper;
import com.velrora.ranzhiweb.utils.WebClient;
import com.velrora.ranzhiweb.utils.WebEntry;

import java.io.File;
import java.util.Date;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends AppCompatActivity
{
    private App app;

    private Toolbar toolbar;
    private int toolbarAnimateDuration = 200;
    private Interpolator toolbarAnimateInterpolator = new DecelerateInterpolator();
    private Interpolator progressAnimateInterpolator = new LinearInterpolator();
    private ProgressBar progressBar;
    public static final int PROGRESS_HIDE = 100;

    private ValueCallback<Uri> uploadMessage;
    private XWalkView webView;
    private WebClient webClient;
    private AppJsInteration jsInteration;

    private RelativeLayout messageContainer;
    private TextView messageTitle;
    private TextView messageContent;
    private Button refreshButton;
    private Button backButton;

    private boolean isLoading = false;

    private ClipboardManager clipboard;

    private long lastPressBack = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getApplicationContext();

        setContentView(R.layout.activity_main);

        setupMessage();
        setupMenu();
        setupWebView();
        // Must run after setupWebView, because it uses webClient and webView.
        checkEntry();
    }

    /**
     * Returns true only when there was a history step to go back to. Any current load is stopped
     * first.
     */
    public boolean webGoBack()
    {
        boolean goBack = true;
        if (webView.getNavigationHistory().canGoBack()) {
            webView.stopLoading();
            webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        } else {
            goBack = false;
        }

        return goBack;
    }

    /**
     * The close icon marks a load in progress; a navigation click then stops it instead of going
     * back.
     */
    public void onPageStarted()
    {
        isLoading = true;
        toolbar.setNavigationIcon(R.drawable.mdi_close);
        setProgressBar(0);
    }

    /**
     * Shows a back arrow only when history allows going back, otherwise no icon.
     */
    public void onPageFinished()
    {
        isLoading = false;
        if (webView.getNavigationHistory().canGoBack()) {
            toolbar.setNavigationIcon(R.drawable.mdi_left_arrow);
        } else {
            toolbar.setNavigationIcon(null);
        }

        setProgressBar(PROGRESS_HIDE);
    }

    /**
     * Progress 0 shows an indeterminate bar. PROGRESS_HIDE fills it to 100 and then fades it out
     * over 300 ms after a 500 ms delay. The bar is looked up and tinted only on first use.
     */
    public void setProgressBar(int progress)
    {
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            if (Build.VERSION.SDK_INT >= 21) {
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.LTGRAY));
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.LTGRAY));
            } else {
                progressBar.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
        }

        // A pending fade-out is cancelled and alpha reset on every call, so the bar shows again.
        progressBar.animate().cancel();
        progressBar.setAlpha(0.7f);
        progressBar.setIndeterminate(false);
        if (progress == PROGRESS_HIDE) {
            // setProgress(int, boolean) with animation exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(100, true);
            } else {
                progressBar.setProgress(100);
            }

            progressBar.animate()
                .alpha(0f)
                .setInterpolator(progressAnimateInterpolator)
                .setDuration(300)
                .setStartDelay(500)
                .start();
        } else {
            if (progress == 0) {
                progressBar.setIndeterminate(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
        }
    }

    private void setupMessage()
    {
        messageContainer = (RelativeLayout) findViewById(R.id.container_message);
        messageTitle = (TextView) findViewById(R.id.text_title);
        messageContent = (TextView) findViewById(R.id.text_message);
        refreshButton = (Button) findViewById(R.id.button_refresh);
        backButton = (Button) findViewById(R.id.button_back);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload(0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webGoBack();
                // The back button hides itself once no history is left.
                backButton.setVisibility(webView.getNavigationHistory().canGoBack() ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void showMessage(String title, String content)
    {
        Logger.d("Show message: %s, %s", title, content);

        messageTitle.setText(title);
        messageContent.setText(content);
        messageContainer.setVisibility(View.VISIBLE);
    }

    public void showErrorMessage(String message)
    {
        showMessage(getString(R.string.text_has_error), message);
    }

    public void hideMessage()
    {
        messageContainer.setVisibility(View.GONE);
    }

    private void setupMenu()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.menu_main);
        }

        // The toolbar hides itself 2 seconds after start.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideToolbar();
            }
        }, 2000);

        toolbar.setOnMenuItemClickListener(onMenuClick);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    webView.stopLoading();
                } else {
                    webGoBack();
                }
            }
        });
    }

    private Toolbar.OnMenuItemClickListener onMenuClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean handled = true;
            switch (menuItem.getItemId()) {
                case R.id.action_refresh:
                    webView.reload(0);
                    hideToolbar();
                    break;

                case R.id.action_share:
                    String url = webView.getUrl();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(
                        shareIntent,
                        getString(R.string.text_choose_app_to_share)
                    ));

                    hideToolbar();
                    break;

                case R.id.action_open_in_browser:
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.text_no_application_to_open_url),
                            Toast.LENGTH_LONG
                        ).show();

                        e.printStackTrace();
                    }
                    break;

                case R.id.action_copy_url:
                    if (clipboard == null) {
                        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    }

                    ClipData clip = ClipData.newPlainText(
                        getString(R.string.text_copied),
                        webView.getUrl()
                    );
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.text_copied),
                        Toast.LENGTH_SHORT
                    ).show();

                    hideToolbar();
                    break;

                // The page reloads from the saved entry 2 seconds after the data is cleared.
                case R.id.action_clear_cache:
                    clearAllData();
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.text_data_clearing),
                        Toast.LENGTH_LONG
                    ).show();

                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadWeb(app.getEntry());
                            Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.text_data_cleared),
                                Toast.LENGTH_SHORT
                            ).show();
                        }
                    }, 2000);

                    break;

                case R.id.action_change_entry:
                    openEntryActivity();
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    };

    /**
     * Drops a trailing " - suffix" from page titles: "Inbox - Site" becomes "Inbox". If there is
     * no " - ", the last "-" is used, so "a-b-c" becomes "a-b". dashPos > 0 keeps a title that
     * starts with a dash from becoming empty. A null or empty title shows the app name.
     */
    @Override
    public void setTitle(CharSequence title) {
        String titleText = title != null ? title.toString() : null;
        if (!TextUtils.isEmpty(titleText)) {
            int dashPos = titleText.lastIndexOf(" - ");
            if (dashPos < 0) {
                dashPos = titleText.lastIndexOf("-");
            }

            if (dashPos > 0) {
                titleText = titleText.substring(0, dashPos);
            }
        } else {
            titleText = getString(R.string.app_name);
        }

        super.setTitle(titleText);
        toolbar.setTitle(titleText);
    }

    /**
     * Status bar colouring needs API 21. A missing setStatusBarColor is ignored, so only the
     * toolbar colour changes.
     */
    public void setAccentColor(int color)
    {
        toolbar.setBackgroundColor(color);

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            try {
                window.setStatusBarColor(color);
            } catch (NoSuchMethodError e) {
            }
        }
    }

    /**
     * resumeTimers and onShow here pair with onHide in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
    }

    /**
     * With no saved entry the entry screen opens. A result with EntryActivity.REQUEST_CODE runs
     * this method again.
     */
    private void checkEntry()
    {
        WebEntry entry = app.getEntry();
        if (entry == null) {
            app.openEntryActivity(this);
        } else {
            webClient.setEntry(entry);
            loadWeb(entry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;
        switch(requestCode) {
            // Request 1 answers the file chooser. uploadMessage must get exactly one value, null
            // when cancelled, and is then cleared. A content URI becomes a file URI when
            // FileHelper can resolve a path; otherwise it is passed on unchanged.
            case 1:
                if (null == uploadMessage) return;

                uri = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                if (uri != null && uri.getScheme().equals("content")) {
                    String filePath = FileHelper.getPath(this, uri);
                    if (filePath != null) {
                        uri = Uri.fromFile(new File(filePath));
                    }
                }

                uploadMessage.onReceiveValue(uri);
                uploadMessage = null;
                break;

            case EntryActivity.REQUEST_CODE:
                checkEntry();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupWebView()
    {
        webView = (XWalkView) findViewById(R.id.webView);
        webClient = new WebClient(this, webView);
        webView.setResourceClient(webClient);
        webView.setUIClient(new UIClient(webView));
        webView.setOnTouchListener(onTouchWebView);

        jsInteration = new AppJsInteration(this);
        // Exposed to page scripts under the name "App".
        webView.addJavascriptInterface(jsInteration, "App");
    }

    class UIClient extends XWalkUIClient {
        public UIClient(XWalkView view) {
            super(view);
        }

        @Override
        public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            super.openFileChooser(view, uploadFile, acceptType, capture);
            // Held until onActivityResult with request code 1 delivers the chosen file.
            uploadMessage = uploadFile;
        }
    }

    private void loadWeb(WebEntry entry)
    {
        loadWeb(entry.getAddress().toString());
    }

    private void loadWeb(String address)
    {
        webView.load(address, null);
    }

    /**
     * Returns false so the web view still gets every event and scrolls normally. A downward drag
     * longer than twice the toolbar height, with the page at the top, shows the toolbar; any
     * upward drag hides it. With a 56px toolbar, a drag of more than 112px is needed.
     */
    private View.OnTouchListener onTouchWebView = new View.OnTouchListener() {
        private float startEventY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK removes the pointer index bits, so multi-touch events still match the
            // cases below.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startEventY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float y = event.getY();
                    float offset = y - startEventY;

                    if (offset > (toolbar.getMeasuredHeight() * 2) && webView.getScrollY() < 1) {
                        showToolbar();
                    } else if (offset < 0 && offset < (toolbar.getMeasuredHeight() * 2)) {
                        hideToolbar();
                    }

                    break;
            }

            return false;
        }
    };

    /**
     * The web view is pushed down by the toolbar height so the shown toolbar does not cover the
     * page; hideToolbar moves it back to 0. Layout is requested again once the animation duration
     * has passed.
     */
    private void showToolbar()
    {
        webView.clearAnimation();
        webView.animate()
            .translationY(toolbar.getMeasuredHeight())
            .setDuration(toolbarAnimateDuration)
            .setInterpolator(toolbarAnimateInterpolator)
            .start();

        toolbar.clearAnimation();
        toolbar.requestLayout();
        toolbar.animate()
            .translationY(0)
            .setDuration(toolbarAnimateDuration)
            .setInterpolator(toolbarAnimateInterpolator)
            .start();
        toolbar.requestLayout();
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.requestLayout();
            }
        }, toolbarAnimateDuration);
    }

    private void hideToolbar()
    {
        webView.clearAnimation();
        webView.animate()
            .translationY(0)
            .setDuration(toolbarAnimateDuration)
            .setInterpolator(toolbarAnimateInterpolator)
            .start();

        toolbar.clearAnimation();
        toolbar.animate()
            .translationY(-toolbar.getMeasuredHeight())
            .setDuration(toolbarAnimateDuration)
            .setInterpolator(toolbarAnimateInterpolator)
            .start();
    }

    /**
     * Back first walks the web history. When there is none, the first press only shows a toast and
     * is consumed. A second press within 1500 ms falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!webGoBack()) {
                long now = new Date().getTime();
                if (now - lastPressBack > 1500) {
                    lastPressBack = now;
                    Toast
                        .makeText(this, getString(R.string.text_press_double_to_exit), Toast.LENGTH_SHORT)
                        .show();

                    return true;
                }
            } else {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void openEntryActivity()
    {
        app.openEntryActivity(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (webView != null) {
            webView.onHide();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (webView != null) {
            webView.onDestroy();
        }
    }

    private void clearCookie()
    {
        // The pages run in the web runtime, which keeps its cookies apart from the system web view.
        XWalkCookieManager cookieManager = new XWalkCookieManager();
        cookieManager.removeAllCookie();

        cookieManager.flushCookieStore();
    }

    private void clearAllData()
    {
        webView.clearCache(true);
        webView.getNavigationHistory().clear();
        webView.clearFormData();

        clearCookie();
    }
}
