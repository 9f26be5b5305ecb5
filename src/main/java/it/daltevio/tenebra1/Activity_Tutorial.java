package it.daltevio.tenebra1;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.BitmapUtils;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

/**
 * Tutorial screen: a pager of image slides over a row of dots, one dot per page, kept in step with
 * the current page.
 */
public class Activity_Tutorial extends Activity {

    //ui

    //inflater widgets
    TutorialPagerAdapter adapter;
    ViewPager pager;
    /**
     * Static so the static fragment class can reach it; reset in onCreate, so the padding listener
     * is attached to the first slide created for each opening.
     */
    static ImageView firstSlide=null;
    ImageView[] dots;
    /**
     * Static for the same reason: fragments read it to set the dots padding and visibility.
     */
    static LinearLayout dotsLayout=null;

    /**
     * Both values are read from string resources in onCreate; combatPage is one-based.
     */
    int pageCount=0;
    int combatPage=0;

    //private data
    String homeTarget = null;

    /**********************
     * CALLBACK ACTIVITY  *
     **********************/

    @Override
    protected void attachBaseContext(Context base) {
        // The localized context must be attached before anything resolves resources, so titles and
        // slide names use the chosen locale.
        super.attachBaseContext(LocaleHelper.createLocalizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try
        {

        //init activity
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.title_activityTutorial);

        //recover state
        AppState.recoverState(this, true);

        //inflate layout in activity
        setContentView(R.layout.activity_tutorial);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        //get target
        Bundle extras=getIntent().getExtras();
        // "TUTORIAL_HOME" picks the up-navigation target and, when it is "COMBAT", the starting
        // page.
        homeTarget=extras.getString("TUTORIAL_HOME");

        //get pagecount
        pageCount=Integer.parseInt(getString(R.string.param_tutorialPages));
        //get combat page
        combatPage=Integer.parseInt(getString(R.string.param_tutorialCombatPage));

        //get dots layouts
        firstSlide=null;
        dotsLayout=findViewById(R.id.actTutorial_layDots);
        //init dots
        dots=new ImageView[pageCount];
        // The dots layout must hold at least pageCount children, each an ImageView whose drawable
        // reacts to levels.
        for (int i=0; i<pageCount; i++)
        {
            ImageView curDot = (ImageView)dotsLayout.getChildAt(i);
            //level 2 marks the selected dot, level 1 the others
            curDot.getDrawable().setLevel((i==0) ? 2 : 1);
            // The tag carries the page index read back by onPageSelected(View).
            curDot.setTag(i);
            dots[i] = curDot;
        }

        //init pagerAdapter
        adapter=new TutorialPagerAdapter(getFragmentManager());
        //get pager
        pager = findViewById(R.id.actTutorial_pgrTutorial);
        //set pager adapter
        pager.setAdapter(adapter);
        //add page change handler
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                highlightDot(i);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        //if target is combat
        if (homeTarget.equals("COMBAT"))
        {
            //change page
            pager.setCurrentItem(combatPage-1);
        }

        } catch (Exception e) {

            //report error
            it.daltevio.tenebra1.ui.ErrorReporter.sendErrorReport(getString(R.string.error_tutorial), it.daltevio.tenebra1.util.SystemUtils.getCallerName(), e, this);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //switch item id
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Any target other than "MAIN" leads to Activity_Navigator; CLEAR_TOP returns to
                // an existing instance and finishes the activities above it.
                Intent goToHome=new Intent(this,(homeTarget.equals("MAIN") ? Activity_MainMenu.class : Activity_Navigator.class));
                goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goToHome);
                return true;

        }

        //default
        return super.onOptionsItemSelected(item);
    }

    /*********************************
     * METODI DI UTILITA'            *
     *********************************/

    //actTutorial_onPageSelected
    public void onPageSelected (View view) {

        //show the page of the tapped dot
        int tag=(Integer) view.getTag();
        // Tapping a dot changes the page, which fires onPageSelected(int) and so highlightDot.
        pager.setCurrentItem(tag);

    }

    /**
     * Exactly one dot gets level 2; all others get level 1.
     */
    public void highlightDot(int position) {

        for (int i=0;i<pageCount;i++)
        {
            dots[i].getDrawable().setLevel((position==i) ? 2 : 1);
        }

    }

    /*********************************
     * PAGER METHODS                 *
     ********************************/

    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //page count
        @Override
        public int getCount() {
            return pageCount;
        }

        //fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // position is zero-based; the slide file name uses position+1.
            return TutorialFragment.newInstance(position);
        }

    }

    /*******************************
     * FRAGMENT METHODS            *
     *******************************/
    
    public static class TutorialFragment extends Fragment {

        /**
         * Counts constructor calls; a fragment built by the no-arg constructor takes the next
         * count as its page, and newInstance, or onCreateView for a recreated fragment, then
         * overwrites it from the arguments.
         */
        static int instanceCount=0;

        //private data
        int page=-1;

        public TutorialFragment()
        {

            page=instanceCount;
            instanceCount++;

        }

        public static TutorialFragment newInstance(int page)
        {

            TutorialFragment fragment = new TutorialFragment();
            fragment.page=page;
            Bundle args=new Bundle();
            args.putInt("page",page);
            fragment.setArguments(args);
            return fragment;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            //get context as activity
            final Activity activity=getActivity();

            //declare layout
            LinearLayout rootView=null;

            try
            {

            //page kept in the arguments, so a fragment recreated after a restart shows its slide
            page=getArguments().getInt("page");

            //inflate layout
            rootView = (LinearLayout) inflater.inflate(R.layout.fragment_tutorial,container,false);

            //get slide imageview
            final ImageView slide = rootView.findViewById(R.id.frgTutorial_imgSlide);

            //get display metrics
            DisplayMetrics metrics= SystemUtils.getDisplayMetrics(activity);

            //load image and scale to width
            slide.setImageBitmap(BitmapUtils.loadBitmap(activity,activity.getString(R.string.param_tutorialNameFormat,(page+1)),metrics.widthPixels, metrics.heightPixels));

            //if it's the first slide
            if (firstSlide==null)
            {

                //store first slide and dots layout in locals
                firstSlide=slide;
                // Local copy so the listener keeps the layout it started with.
                final LinearLayout localDotsLayout=dotsLayout;

                //on predraw layout
                slide.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    // Sized against a 700x1073 reference slide: the dots sit 100/1073 of the
                    // height above the bottom, e.g. height 1073 gives padding 100 and height 2146
                    // gives 200. In a view taller than that ratio the slide fills the width and is
                    // centred: the dots sit 100/1073 of its height above its bottom, plus the gap
                    // below it.
                    @Override
                    public boolean onPreDraw() {

                        //remove self from listeners
                        slide.getViewTreeObserver().removeOnPreDrawListener(this);
                        //calculate dots distance
                        int height=slide.getMeasuredHeight();
                        int width=slide.getMeasuredWidth();
                        //calculate ratio
                        float ratio=(float)height/width;
                        //default bottompadding
                        int bottomPadding=(int)Math.floor(height*100.0F/1073.0F);
                        //if ratio tall
                        if (ratio>(float)1073/700)
                        {
                            //measure from the shown slide's bottom
                            int slideHeight=(int)Math.floor(width*1073.0F/700.0F);
                            bottomPadding = (int)Math.floor(slideHeight*100.0F/1073.0F) + (height-slideHeight)/2;
                        }

                        //update dots positioning
                        localDotsLayout.setPadding(0,0,0,bottomPadding);

                        //proceed with drawing
                        return true;

                    }

                });

            }

            //show dots
            dotsLayout.setVisibility(View.VISIBLE);

            } catch (Exception e) {

                //report error
                it.daltevio.tenebra1.ui.ErrorReporter.sendErrorReport(getString(R.string.error_tutorial), it.daltevio.tenebra1.util.SystemUtils.getCallerName(), e, activity);

            }

            //return root view
            return rootView;

        }

    }

}
