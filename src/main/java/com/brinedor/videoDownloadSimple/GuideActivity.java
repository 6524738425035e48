/*
 * Runs a three-page first-run guide in a ViewPager with dot indicators, and marks the app as used
 * in GlobalData as soon as the screen opens. GuideAdapter builds every page up front and adds or
 * removes the same View objects as the pager asks. The guide can be left in two ways: the start
 * button on the last page, or a drag on the last page. The drag is detected by combining the
 * dragging flag set in onPageScrollStateChanged with onPageScrolled. Both ways open WebActivity
 * and finish this screen.
 */
package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager = null;
    private GuideAdapter guideAdapter = null;
    private ViewGroup viewPagerIndicatorContainer = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, so it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_guide);

        viewPagerIndicatorContainer = findViewById(R.id.guide_view_pager_indicators);
        viewPager = findViewById(R.id.guide_view_pager);

        guideAdapter = new GuideAdapter(this);
        if (viewPager != null){
            viewPager.setAdapter(guideAdapter);
            viewPager.addOnPageChangeListener(this);
        }

        // The pager starts on page 0, so the first dot is set here before any page change arrives.
        setCurIndicotor(0);
        /// 引导页已经完成了
        GlobalData.setAppUsed(this, true);
    }

    /**
     * Enables only the dot whose index matches the page and disables the rest; for example, index
     * 1 with three dots enables only the middle one. If there are fewer dots than pages, no dot is
     * enabled for the extra pages.
     */
    private void setCurIndicotor(int index){
        if (viewPagerIndicatorContainer != null){
            int count = viewPagerIndicatorContainer.getChildCount();
            for (int i = 0; i < count; ++i){
                View child = viewPagerIndicatorContainer.getChildAt(i);
                if (i == index){
                    child.setEnabled(true);
                }
                else{
                    child.setEnabled(false);
                }
            }
        }
    }

    /**
     * Finishing after starting WebActivity keeps the guide out of the back stack, so Back does not
     * return to it.
     */
    private void gotoNextActivity(){
        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.hold);
        finish();
    }

    @Override
    public void onPageSelected(int position) {
        setCurIndicotor(position);
    }

    //// 成员变量
    private  boolean mIsDragging = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        System.out.println("onPageScrolled -- " + position + "," + positionOffset + "," + positionOffsetPixels);
        // mIsDragging is true only while the user is dragging. Dragging on the last page, where there
        // is no page to scroll to, therefore leaves the guide, once per drag.
        if(mIsDragging && position == guideAdapter.getCount() - 1) {
            mIsDragging = false;
            gotoNextActivity();
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

/*
SCROLL_STATE_IDLE = 0;
SCROLL_STATE_DRAGGING = 1;
SCROLL_STATE_SETTLING = 2;
*/
        System.out.println("onPageScrollStateChanged -- " + state);
        // Idle and settling both clear the flag.
        if(state == ViewPager.SCROLL_STATE_DRAGGING) {//拖动
            mIsDragging = true;
        } else {
            mIsDragging = false;
        }
    }

    /**
     * Serves the prebuilt pages and also acts as the click listener for the start button on the
     * last page.
     */
    class GuideAdapter extends PagerAdapter implements View.OnClickListener  {
        private List<View> views = null;

        public GuideAdapter(Context context){
            views = new ArrayList<>();
            // Images and texts are paired by index. The loop runs over the image array, so the
            // text array must be at least as long.
            int guideImages[] = new int[] {
                    R.drawable.guide_step1
                , R.drawable.guide_step2
                , R.drawable.guide_step3
            };

            int guideTextIDs[] = new int[] {
                    R.string.guide_tip_step1
                , R.string.guide_tip_step2
                , R.string.guide_tip_step3
            };

            for (int i = 0; i < guideImages.length; ++i){
                View cell = LayoutInflater.from(context).inflate(R.layout.guide_viewpage_cell, null);
                if (cell != null){
                    ImageView imageView = cell.findViewById(R.id.guide_cell_image);
                    imageView.setImageResource(guideImages[i]);

                    TextView textView = cell.findViewById(R.id.guide_cell_text);
                    textView.setText(guideTextIDs[i]);

                    Button btn = cell.findViewById(R.id.guide_cell_btn_start);
                    if (btn != null) {
                        // Only the last page shows the start button; the others remove it from the
                        // layout.
                        if (i == guideImages.length - 1) {
                            btn.setVisibility(View.VISIBLE);
                            btn.setOnClickListener(this);
                        }
                        else {
                            btn.setVisibility(View.GONE);
                        }
                    }
                    views.add(cell);
                }
            }
        }

        /**
         * Removes the same stored view that instantiateItem added. The view stays in the list, so
         * revisiting the page re-adds it instead of inflating it again.
         */
        @Override
        public void destroyItem(ViewGroup viewPager, int position, Object object) {
            viewPager.removeView(views.get(position));//删除页卡
        }

         @Override
         public void finishUpdate(ViewGroup container) {
             super.finishUpdate(container);
         }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Returns the page view itself as the key object, which is why isViewFromObject can
         * compare by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup viewPager, int position) {
            viewPager.addView(views.get(position), 0);//添加页卡
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onClick(View v) {
            gotoNextActivity();
        }
    }
}
