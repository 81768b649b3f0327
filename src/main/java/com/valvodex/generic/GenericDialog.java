/*
 * Activity base that, on tablets, shows its window as a dimmed, dialog-sized panel below a title
 * action bar, resized again on every configuration change; Back, the Done menu item and the
 * title's up button all finish it.
 */
package com.valvodex.generic;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class GenericDialog extends GenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // window feature and "finish on touch outside" are set before calling super.onCreate()
        if(GenAppUtils.isDeviceTablet()) {
            this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            this.setFinishOnTouchOutside(false);
        }

        super.onCreate(savedInstanceState);

        this.setCustomActionBar(R.layout.activity_title_action_bar);

        this.resizeForTablet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputed on each change because the real-size axes swap on rotation, which selects the
        // other sizing branch.
        this.resizeForTablet();
        super.onConfigurationChanged(newConfig);
    }

    private void resizeForTablet() {

        if(GenAppUtils.isDeviceTablet()){

            Display display = this.getWindowManager().getDefaultDisplay();

            Point baseSize = new Point();

            display.getRealSize(baseSize);

            // Sizes follow the shorter real screen side: a 1200×1920 portrait screen gives w = 900
            // and h = 1280 plus the action bar height, while 1920×1200 landscape gives w = 1280
            // and h = 900 plus the bar.
            int baseValue = Math.min(baseSize.x, baseSize.y);

            // get ActionBar height
            int actionBarHeight = 50; // default action bar height value
            // Falls back to 50 pixels when the theme has no actionBarSize attribute.
            TypedValue tv = new TypedValue();
            if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

            int w,h;
            if(baseSize.y > baseSize.x) {
                w = (int)(baseValue * 0.75);
                h = (int)(baseValue * 1.067)+ actionBarHeight; // a bit more   4:3
            }
            else{
                w = (int)(baseValue * 1.067);   // a bit more   4:3
                h = (int)(baseValue * 0.75) + actionBarHeight;
            }

            // w,h = dialog size
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.height = h;
            lp.width  = w;
            lp.alpha = 1.0f;
            lp.dimAmount=0.5f; // dim
            this.getWindow().setAttributes(lp);
        }
    }

    /**
     * Requires an action bar whose custom view contains R.id.titleImage, as installed in onCreate.
     */
    protected void setCustomTitleDrawable(int drawable) {
        ActionBar actionBar = getActionBar();
        View customNav = actionBar.getCustomView();
        ImageView titleImg = customNav.findViewById(R.id.titleImage);
        titleImg.setImageResource(drawable);
    }

    @Override
    public void onBackPressed() {
        // Finishes without the slide-out animation that the Done item uses.
        finish();
    }

    // The Done button of the title bar (dlg_menu) closes the screen.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_done) {
            finish();
            overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The title bar's back button leaves as Back does.
    @Override
    public void onUpPressed(View view) {
        onBackPressed();
    }

}
