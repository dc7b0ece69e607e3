/*
 * Draws a segmented quest progress bar. It rebuilds a row of bubble images inside bubblesView,
 * filled for completed parts and empty for the rest, with a glow over the first unfinished bubble.
 * It then sizes a separate progress image so it reaches the last reached bubble. The bubbles are
 * spaced evenly over 256 density-scaled units.
 */
package com.belratix.dolphin.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.dolphin.AppBase;

public class QuestHelper
{
	public static void setBarProgress(int numberOfParts, int completedParts, ImageView progressImageView, ViewGroup bubblesView )
	{
		setBarProgress(numberOfParts, completedParts, progressImageView, bubblesView, false);
	}

	public static void setBarProgress(int numberOfParts, int completedParts, ImageView progressImageView, ViewGroup bubblesView, boolean showAnimation )
	{
		float scale = AppBase.instance().getResources().getDisplayMetrics().density;
		
		int bubbleEmptyImage = ResourceHelper.getDrawable("progress_bubble_empty");
		int bubbleFillImage = ResourceHelper.getDrawable("progress_bubble_fill");
		int bubbleGlowImage = ResourceHelper.getDrawable("progress_bubble_glow");
		
		// The first and last bubbles sit 256 dp apart. For example, 5 parts at density 2 gives 512
		// / 4 = 128 pixels between bubbles.
		float bubbleDistance = 256*scale/(numberOfParts-1);
		
		// Old bubbles are removed first, so repeated calls don't stack rows.
		while(bubblesView.getChildCount() > 0){
			View subview = bubblesView.getChildAt(0);
			bubblesView.removeView(subview);
		}
		
		for ( int i=0; i < numberOfParts; ++i )
		{
			ImageView bubbleImageView = new ImageView(CallCenter.getGameActivity());
			if ( i < completedParts )
				S8Bitmap.setImageResource(bubbleImageView, bubbleFillImage);
			else
				S8Bitmap.setImageResource(bubbleImageView, bubbleEmptyImage);
			
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins((int) (i*bubbleDistance), 0, 0, 0);
			bubbleImageView.setLayoutParams(layout);
			bubblesView.addView(bubbleImageView);
			
			// The glow is added after the bubble at index completedParts, shifted 8 pixels left.
			// No glow is drawn once every part is complete.
			if ( i == completedParts )
			{
				ImageView glowImageView = new ImageView(CallCenter.getGameActivity());
				S8Bitmap.setImageResource(glowImageView, bubbleGlowImage);
				layout.setMargins((int) (i*bubbleDistance-8), 0, 0, 0);
				glowImageView.setLayoutParams(layout);
				bubblesView.addView(glowImageView);
			}
		}

		// The width spans progressParts bubble gaps. For example, with 5 parts and 128-pixel gaps,
		// 2 completed gives 256 pixels, and all 5 completed is capped at 4 gaps, 512 pixels, which
		// ends at the last bubble.
		int progressParts = 0;
		if ( completedParts < numberOfParts )
			progressParts = completedParts;
		else
			progressParts = completedParts-1;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressImageView.getLayoutParams();
		layoutParams.width = (int) (progressParts*bubbleDistance);
		progressImageView.setLayoutParams(layoutParams);
	}
}
