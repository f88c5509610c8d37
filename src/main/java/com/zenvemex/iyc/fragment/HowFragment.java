/*
 * Shows one page of a "how" screen: an image and two texts read from the arguments Bundle, which
 * newInstance fills. The type argument adds extras: for 2 a steps layout is shown, with other
 * margins on normal-size screens, and for 3 a second layout is shown while four images pop in one
 * after another. Once setup is done, fixImageViewHeight adds a one-shot layout listener. It sets
 * the main image's height from its measured width so the drawable keeps its aspect ratio.
 * onCreateView needs the arguments in place, as newInstance sets them.
 */
package com.zenvemex.iyc.fragment;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.R;

public class HowFragment extends Fragment{

    /**
     * image is the picture sized by fixImageViewHeight; image1 to image4 are only animated, and
     * only when type is 3.
     */
    private ImageView image, image1, image2, image3, image4;
    private TextView text, text2;
	private String title, title2;
    /**
     * drawable holds a drawable resource id. type picks the variant: 2 or 3 add a layout, and any
     * other value shows only the image and the two texts.
     */
    private int drawable, type;
    /**
     * Kept in a field so a view inflated by an earlier onCreateView call can be taken out of its
     * old parent.
     */
    private View view;

    /**
     * Values go into the arguments Bundle, which the system keeps when it builds the fragment
     * anew. setRetainInstance(false) means a new instance is built each time the fragment is
     * created.
     */
    public static HowFragment newInstance(String title, String title2, int idDrawable, int type){
    	
    	HowFragment fragment = new HowFragment();
		fragment.setRetainInstance(false);
		
		Bundle args = new Bundle();
		args.putInt("drawable", idDrawable);
		args.putString("title", title);
        args.putString("title2", title2);
		args.putInt("type", type);
		fragment.setArguments(args);
		
		return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	 super.onCreateView(inflater, container, savedInstanceState);
         // Each key must match one written in newInstance; a missing int key reads as 0 and a
         // missing string as null.
         drawable = getArguments().getInt("drawable");
         title = getArguments().getString("title");
         title2 = getArguments().getString("title2");
         type = getArguments().getInt("type");

         // A view left from an earlier call is removed from its parent before the field is pointed
         // at a newly inflated view.
         if (this.view != null) {
             ViewGroup parent = (ViewGroup) this.view.getParent();
             if (parent != null)
                 parent.removeView(this.view);
         }
         // An InflateException is caught with no handling, so view keeps its earlier value (null
         // on the first call) and that is returned.
         try {
        	// Instantiate  view
 			view = inflater.inflate(R.layout.fragment_how, container, false);
 	    	
 	    	image = (ImageView) this.view.findViewById(R.id.image);
			text = (TextView) this.view.findViewById(R.id.text);
            text2 = (TextView) this.view.findViewById(R.id.text2);
            
            image1 = (ImageView) this.view.findViewById(R.id.imageView_how_1);
            image2 = (ImageView) this.view.findViewById(R.id.imageView_how_2);
            image3 = (ImageView) this.view.findViewById(R.id.imageView_how_3);
            image4 = (ImageView) this.view.findViewById(R.id.imageView_how_4);
			
			// Must run after every findViewById above, because setupView and its helpers use these
			// fields.
			setupView();
         }catch (InflateException e) {
         }
		return view;
    }
	
	
	/////////////////////////////////////////////////
	//
	// View Helpers
	//
	////////////////////////////////////////////////
	private void setupView(){
		
		image.setImageResource(drawable);
		text.setText(title);
        text2.setText(title2);

		if (type == 2) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.stepsLinearLayout);
            linearLayout.setVisibility(View.VISIBLE);
                // Masking screenLayout keeps only the size bits, so this compares the size class
                // alone.
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL){
                    LinearLayout linearLayoutContent = (LinearLayout) view.findViewById(R.id.linearLayout_how);
                    LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams) linearLayoutContent.getLayoutParams();
                    // setMargins takes raw pixels, not dp, so these margins look smaller on denser
                    // screens.
                    newLayoutParams.setMargins(16, 5, 16, 0);
                    linearLayoutContent.setLayoutParams(newLayoutParams);
                }
        }

		else if (type == 3) {
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.LinearLayout2);
            linearLayout.setVisibility(View.VISIBLE);

            // The offsets grow by 300 ms, so each image starts its pop-in 300 ms after the one
            // before.
            addAnimation(image1, 300);
            addAnimation(image2, 600);
            addAnimation(image3, 900);
            addAnimation(image4, 1200);
		}

        // Runs for every type, not only 2 and 3.
        fixImageViewHeight();
	}

    /**
     * Waits for a layout pass, when the measured width is known, then sets height = measured width
     * × intrinsic height ÷ intrinsic width; a 400×200 drawable shown 1080 px wide gets height 1080
     * × 0.5 = 540.
     */
    private void fixImageViewHeight() {
        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Read as floats so the ratio is not cut down by integer division.
                float drawableHeight = image.getDrawable().getIntrinsicHeight();
                float drawableWidth = image.getDrawable().getIntrinsicWidth();
                float heightToWidth = drawableHeight / drawableWidth;
                int actualWidth = image.getMeasuredWidth();
                // The cast drops the fraction: 1080 × 0.333 gives 359.64, which becomes 359.
                int height = (int) (actualWidth * heightToWidth);

                android.view.ViewGroup.LayoutParams params = image.getLayoutParams();
                params.height = height;
                // requestLayout starts another layout pass with the new height, which would fire
                // this listener again if it were left registered.
                image.requestLayout();
                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases
                // only have the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // the listener keeps being called until it is removed
                    image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Loads a new Animation on each call, so each image gets its own start offset; one shared
     * Animation would carry only the last offset set.
     */
    private void addAnimation(ImageView imageView, int delay){

        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pop_in);
        animation.setStartOffset(delay);
        imageView.startAnimation(animation);

    }
    
}
