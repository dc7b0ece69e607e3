/*
 * Pairs one ImageView with the URL and filename of the image requested for it, and with the URL
 * recorded alongside the last image set into it. setFullUrl derives the filename from the URL.
 * Both setImage overloads put the drawable in the view and record the URL passed with it, even
 * when the drawable is null.
 */
package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ViewHolder {

	protected ImageView view;
	private String loadedImageFullUrl;
	protected String fullURL = "";
	protected String filename = "";
	protected View activityIndicatorView = null;
	protected ProgressBar activityIndicator = null;
	
	/**
	 * When true, setImage wraps the bitmap in a fresh BitmapDrawable for this view, so views given
	 * the same BitmapDrawable do not share its drawing state while still sharing the bitmap.
	 */
	private boolean usePrivateDrawable = false;

	
	
	public ViewHolder(ImageView view){
		this.view = view;
	}
	
	public View getView() {
		return view;
	}
	
	public void setFullUrl(String fullUrl) {
        this.fullURL = fullUrl;

        // Extract filename, dropping any query string
        Uri parsedUri = Uri.parse(fullURL);
        String path = parsedUri.getLastPathSegment();
        // A URL with no path, such as a bare host, has no last segment, and then the whole URL
        // becomes the filename.
        if(path != null){
        	int lastQuestionMark = path.indexOf('?');
        	// A segment that still holds '?', e.g. "a.png?v=2", keeps only "a.png".
        	if(lastQuestionMark >=0)
        		this.filename = path.substring(0, lastQuestionMark);
        	else
        		this.filename = path;
        }
        else
        	this.filename = fullUrl;
        	
	}
	
	public String getFullUrl() {
		return fullURL;
	}
	
	public void setLoadedImageFullUrl(String loadedImageFullUrl) {
		this.loadedImageFullUrl = loadedImageFullUrl;
	}
	
	public String getLoadedImageFullUrl() {
		return this.loadedImageFullUrl;
	}

	public void setFileName(String filename) {
        this.filename = filename;
    }
	
	public String getFileName() {
        return this.filename;
    }
	
	public void setShowActivity(boolean show) {
    }
    
	public void setImage(BitmapDrawable imageData, String loadedImageFullUrl) {
		if(usePrivateDrawable && imageData != null){
			
			// The view's Resources give the new drawable that context's display density.
			Drawable newDrawable = new BitmapDrawable(view.getContext().getResources(), imageData.getBitmap());
			view.setImageDrawable(newDrawable);
			
			this.loadedImageFullUrl = loadedImageFullUrl;
	        
		}else{
		
			view.setImageDrawable(imageData);
	    	
			this.loadedImageFullUrl = loadedImageFullUrl;
		}
    }
	
	/**
	 * Works like the two-argument form, but the flag comes from the caller and the field is left
	 * unchanged.
	 */
	public void setImage(BitmapDrawable imageData, String loadedImageFullUrl, boolean usePrivateDrawable) {		
		if(usePrivateDrawable && imageData != null){
			Drawable newDrawable = new BitmapDrawable(view.getContext().getResources(), imageData.getBitmap());
	        
			view.setImageDrawable(newDrawable);
			
			this.loadedImageFullUrl = loadedImageFullUrl;
		}else{
		
			view.setImageDrawable(imageData);
	    	
			this.loadedImageFullUrl = loadedImageFullUrl;
		}
    }

	public void clearImageNow() {
        // A null drawable takes the else branch, emptying the view, and the loaded URL becomes "".
        this.setImage((BitmapDrawable)null, "");
    }
	
	public final void setUsePrivateDrawable(boolean v)
    {
        this.usePrivateDrawable = v;
    }
    
    public final boolean usePrivateDrawable()
    {
        return this.usePrivateDrawable;
    }
}
