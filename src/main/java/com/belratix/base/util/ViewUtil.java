package com.belratix.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.promotion.view.PromotionMenuView;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.ProcessingView;
import com.belratix.dolphin.AppBase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility methods related to View.
 */
public class ViewUtil {
	static private List<View> showingOverlays = new LinkedList<View>();
	static private List<View> showingOverlaysAlwaysOnTop = new LinkedList<View>();

	public static int dontShowDialogsUntil = 0;
	
	private static OnTopService onTopService = null;
	private static Context context()
	{
		return CallCenter.getGameActivity().getApplicationContext();
	}
	private static void initOnTopService(final Runnable callback)
	{
		if(onTopService == null)
		{
			Context context = context();
			context.bindService(new Intent(context, OnTopService.class), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The callback runs only after the bind completes and is posted to the UI
					// thread, because the service reference is null until then.
					onTopService = ((OnTopService.LocalBinder)service).getService();
					if(callback != null)
					{
						RootAppBase.runOnUiThread(callback);
					}
				}
				@Override public void onServiceDisconnected(ComponentName className) {
					onTopService = null;
				}
			}, Context.BIND_AUTO_CREATE); 
		}
	}
	
	//////////////////////////////////
	// get information about what is currently showing
	//////////////////////////////////
	
	/**
	 * @return YES if an error message is the top most overlay
	 */
	public static boolean isConnectionErrorShowing()
	{
		// The last element of showingOverlays is the top-most overlay.
		return showingOverlays.size() > 0
			&& (showingOverlays.get(showingOverlays.size()-1) instanceof ConnectionErrorDialogView); 
	}

	/**
	 * @return YES if the processing view is the top most overlay
	 */
	public static boolean isProcessingShowing()
	{
		return showingOverlays.size() > 0
			&& (showingOverlays.get(showingOverlays.size()-1) instanceof ProcessingView); 
	}

	/**
	 * Pop all overlays except those that are a non-dismissable "MandatoryDialogView"
	 * and those that belong to the game activity.
	 * 
	 * @see ViewUtil#changeOverlaysOwnerIfNeeded
	 */
	public synchronized static void popAllOverlays()
	{
		for(Iterator<View> i = showingOverlays.iterator(); i.hasNext();)
		{
			View o = i.next();
			// Keeps non-dismissable MandatoryDialogViews and any overlay whose context is the game
			// activity. This only removes entries from the list; the views are not detached from
			// their parents.
			if(!(o instanceof MandatoryDialogView && !((MandatoryDialogView) o).isDismissable())
				&& o.getContext() != CallCenter.getGameActivity())
				i.remove();
		}
	}
	
	/** Handle the back pressed by dismissing the top most dialog box.
	 * This is not a general back function -- it applies when a message box or choice
	 * box is showing or connection error is showing.
	 * A back button does not activating going back to a previous screen
	 * @return true if the back button is handled
	 */
	public static boolean handleBackPressed(){

		boolean consumed = false;
		if(showingOverlays.size() > 0)
		{
			int pos = showingOverlays.size();
			View o = showingOverlays.get(pos-1);
			
			// Any top overlay consumes the back press, including a ProcessingView, which otherwise
			// ignores it.
			consumed = true;
			
			if(o instanceof ProcessingView)
			{
				// ignore the back button to processing view
				consumed = true;
			}
			else if(o instanceof MandatoryDialogView)
			{
				if(((MandatoryDialogView) o).isDismissable())
				{
					((MandatoryDialogView) o).dismiss();
				}
				else
				{
					// A non-dismissable mandatory dialog cannot be closed, so back exits the game
					// instead.
					CallCenter.getGameActivity().exit();
				}
			}
			else if (o instanceof ConnectionErrorDialogView)
			{
				// Back on a connection error also exits rather than retrying; confirm retries.
				CallCenter.getGameActivity().exit();
			}
			else if (o instanceof DialogView)
			{
				// Cancel here is dismiss the dialog
				((DialogView) o).dismiss();
			}

			else if (o instanceof PromotionMenuView)
			{
				((PromotionMenuView) o).closeButtonPressed();
			}

			else
			{
				// all other views are just dismissed
				hideOverlay(o);
			}
		}
		return consumed;
	}

	/**
	 * handle the event when the user choose an alternative in the dialog, e.g., "ok"
	 * @return true if any overlay is showing
	 */
	public static boolean handleConfirmPressed()
	{
		boolean consumed = false;
		if(showingOverlays.size() > 0)
		{
			int pos = showingOverlays.size();
			View o = showingOverlays.get(pos-1);

			consumed = true;

			if(o instanceof MessageDialogView)
			{
				((MessageDialogView) o).mainButtonClicked();
			}
			else if(o instanceof MandatoryDialogView)
			{
				if(((MandatoryDialogView) o).isDismissable())
				{
					((MandatoryDialogView) o).dismiss();
				}
				else
				{
					CallCenter.getGameActivity().exit();
				}
			}
			else if (o instanceof ConnectionErrorDialogView)
			{
				((ConnectionErrorDialogView) o).tryAgain();
			}
		}
		return consumed;
	}

	//////////////////////////////////
	// show and hide overlay views
	//////////////////////////////////

	/**
	 * Add the overlay to the view stack.
	 * If the class name of the current activity is in {@link AppConfig#activitiesThatGrabDialogs},
	 * the overlay will be added to the current activity.
	 * Otherwise it is added to the activity of its own context.
	 */
	public synchronized static void showOverlay(View o)
	{
		showOverlay(o, false);
	}
	
	public synchronized static void showOverlay(View o, boolean alwaysOnTop) {
            if(alwaysOnTop)
            {
            	// The view is recorded before the service exists. When the service is not yet
            	// bound, showing is deferred to the bind callback.
            	showingOverlaysAlwaysOnTop.add(o);
            	if(onTopService == null)
            	{
            		final View dialog = o;
	            	initOnTopService(new Runnable() {
						@Override
						public void run() {
		            		onTopService.show(dialog);
						}
	            	});
            	}
            	else
            	{
            		onTopService.show(o);
            	}
            }
            else
            {
            	Activity owner = null;
            	// Relies on currentActivity having been set by changeOverlaysOwnerIfNeeded before
            	// any non-on-top overlay is shown.
            	if(shouldGrabDialog(currentActivity))
	    	        {
	    	   	        owner = currentActivity;
    	        }
	   	        else
	   	        {
	   	        	// Without grabbing, the view's own context must be an Activity for this cast
	   	        	// to hold.
	   	        	owner = (Activity)o.getContext();
	   	        }
            	showOverlay(o, owner);
            }
    }
	
	public synchronized static void showOverlay(View o, Activity activity)
	{
		activity.getWindow().addContentView(o, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showingOverlays.add(o);
	}

	/**
	 * Remove an overlay specified.
	 * It is a good practice to always hide an overlay when it is no longer used.
	 */
	public synchronized static void hideOverlay(View o) {
            if(showingOverlaysAlwaysOnTop.contains(o))
            {
            	showingOverlaysAlwaysOnTop.remove(o);
            	if(onTopService == null)
            	{
            		final View dialog = o;
	            	initOnTopService(new Runnable() {
						@Override
						public void run() {
		            		onTopService.hide(dialog);
						}
	            	});
            	}
            	else
            	{
            		onTopService.hide(o);
            	}
            }
            else
            {
				ViewParent parent = o.getParent();
				if(parent != null) {
					try {
						// Calls removeView(View) by reflection, so any parent type that exposes it
						// works, not only ViewGroup. A failure is logged, and the view is still
						// dropped from the list below.
						Method m = parent.getClass().getMethod("removeView", View.class); // for ViewManager
						m.invoke(parent, o);
					} catch(Exception e) {
						Log.d("Storm8", "can't remove view \"" + o.toString() + "\" from its parent", e);
					}
				}
				showingOverlays.remove(o);
            }
    }

	/**
	 * Set the view to be in processing status or not
	 * @param isProcessing
	 */
	public static void setProcessing(boolean isProcessing)
	{
		if (isProcessing)
		{
			RootAppBase.showProcessing();
		}
		else
		{
			RootAppBase.hideProcessing();
		}
	}
	
	/**
	 * @return true if there is a message shown
	 */
	public static boolean showingOverlay()
	{
		return !showingOverlays.isEmpty();
	}

	/**
	 *  Check if an overlay view of the specified type is showing
	 */
	public static boolean showingOverlay(Class<? extends Object> objClass)
	{
		for(View dlg : showingOverlays)
		{
			if(objClass.isInstance(dlg))
			{
				return true;
			}
		}
		return false;
	}



	/**
	 * Returns the live list, so callers see and can change the overlay stack directly.
	 */
	public static List<View> getShowingOverlays()
	{
		return showingOverlays;
	}

	/**
	 * Current activity which should own dialog box
	 */
	private static Activity currentActivity;

	private static boolean shouldGrabDialog(Activity activity)
	{
		boolean grab = false;
		// Compares only the simple class name, the text after the last dot, with
		// AppConfig.activitiesThatGrabDialogs.
		String[] components = activity.getClass().getName().split("\\.");
		grab = AppConfig.activitiesThatGrabDialogs.contains(components[components.length-1]);
		return grab;
	}
	
	/**
	 * Remove the view from its old activity and add it to the new activity.
	 * Called by Activity to handle overlays that belongs to it.
	 * The owner of an overlay is determined by its Context at creation.
	 * @see #showOverlay(View)
	 * @param activity
	 */
	public synchronized static void changeOverlaysOwnerIfNeeded(Activity activity)
	{
		currentActivity = activity;
		if(shouldGrabDialog(currentActivity))
		{
			// Copy first because hideOverlay removes from showingOverlays during the loop. Every
			// view is hidden before any is re-added, so the stacking order of the copy is kept in
			// the new activity.
			List<View> toModify = new ArrayList<View>(showingOverlays);
			
			if(toModify != null && toModify.size() > 0)
			{
				for(View o : toModify)
				{
					hideOverlay(o);
				}
				for(View o : toModify)
				{
					showOverlay(o, activity);
				}
			}
		}
	}
	
	public static void setAlpha(View view, int alpha) {
		if(view instanceof ImageView) {
			((ImageView)view).setAlpha(alpha);
			if(view.getBackground() != null)
				view.getBackground().setAlpha(alpha);
		}
		else if(view instanceof ViewGroup) {
			int numOfChildren = ((ViewGroup)view).getChildCount();
			for(int j=0; j<numOfChildren; j++) {
				View childView = ((ViewGroup)view).getChildAt(j);
				setAlpha(childView, alpha);
			}
		}
		else {
			if(view.getBackground() != null)
				view.getBackground().setAlpha(alpha);
			if(view instanceof TextView) {
				TextView tv = (TextView) view;
				// Replaces only the top byte of the ARGB colour and keeps RGB. For example,
				// 0xFF336699 with alpha 128 becomes 0x80336699. Alpha must be 0..255, or the shift
				// spills into sign bits.
				tv.setTextColor((tv.getCurrentTextColor() & 0x00FFFFFF) | ((alpha) << 24));
			}
		}
	}
	
	private static void setAlphaFeedback(View view, int alpha) {
		if(view instanceof ImageView) {
			// ImageView backgrounds are set here as well as inside setAlpha.
			Drawable drawable = ((ImageView)view).getBackground();
			if(drawable != null)
				drawable.setAlpha(alpha);
		}
		setAlpha(view, alpha);
	}
	
	public static void addTouchFeedback(View view) {
		if(view != null) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						RootAppBase.instance().playTapSound();
						// Drops to half alpha on touch down. Alpha is restored on up or cancel, or
						// after 2000 ms by the timer in case neither event arrives.
						setAlphaFeedback(v, 128);
						final Timer t = new Timer(false);
						t.schedule(new TimerTask() {
							View view;
							public void run() {
								// The TimerTask runs on a timer thread, so the restore is posted
								// back to the UI thread.
								RootAppBase.runOnUiThread(new Runnable() {
									View targetView;
									@Override
									public void run() {
										setAlphaFeedback(targetView, 255);
									}
									
									public Runnable init(View view) {
										targetView = view;
										return this;
									}
								}.init(view));
								// The timer's one task has run: its thread ends.
								t.cancel();
							}
							 public TimerTask init(View v)  {
								 view = v;
								 return this;
							 }
							}.init(v),
						2000);
					}
					else if(event.getActionMasked() == MotionEvent.ACTION_UP ||
							event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
						setAlphaFeedback(v, 255);
					}
					// Returning false lets the view's normal click handling still run.
					return false;
				}
			});
		}
	}

	/**
     * Clean all overlays.
     */
    public synchronized static void hideAllOverlays() {
        // iterate over copies, hideOverlay removes from the lists
        for(View o : new ArrayList<View>(showingOverlays)) {
            hideOverlay(o);
        }
        // Always-on-top overlays are kept in their own list and are hidden through the service.
        for(View o : new ArrayList<View>(showingOverlaysAlwaysOnTop)) {
            hideOverlay(o);
        } 
    }
    
    public static void showAlert(final StormHashMap param /* "title", "message" */)
     {
             AlertDialog.Builder builder = new AlertDialog.Builder(AppBase.instance().currentActivity());
             String tmp_title = param.getString("title");
             String tmp_mesg = param.getString("message");
             
             // An empty title falls back to "Alert", and an empty message shows as empty.
             builder.setTitle(tmp_title.length() >0 ? param.getString("title"): "Alert");
             builder.setMessage(tmp_mesg.length() >0 ? param.getString("message"): "");
             // Not cancelable, so the dialog closes only through the OK button.
             builder.setCancelable(false);
             builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                 }
             });
   
             AlertDialog alert = builder.create();
             alert.show();
     }
}
