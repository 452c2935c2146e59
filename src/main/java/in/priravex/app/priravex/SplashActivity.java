package in.priravex.app.priravex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import in.priravex.app.R;
import in.priravex.app.utils.BaseActionBarActivity;

/**
 * The launcher screen. It shows the title for a moment and then hands over to Intro, which decides
 * between the first-run setup and the Listen tab. endApplication and Settings start it again after
 * the preferences are cleared.
 */
public class SplashActivity extends BaseActionBarActivity {

    private TextView txtTitle;
    private int waitTime = 1000;
    private Handler handler = new Handler();
    private Runnable startIntro = new Runnable() {
        @Override
        public void run() {
            finish();
            startActivity(Intro.class);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        toolbar.setVisibility(View.GONE);
        viewDummy.setVisibility(View.GONE);
        actionBar.hide();
        handler.postDelayed(startIntro, waitTime);
    }

    /**
     * Leaving the splash before the wait is over (back press) must not open Intro afterwards.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(startIntro);
        super.onDestroy();
    }

    @Override
    protected void onLayout() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(gothic);
    }
}
