/*
 * Models the single promotion ad shown as a billboard on the home board. A lazily created
 * singleton takes the first entry of the "billboard" ad list in the game context and decides
 * whether it may be shown. It answers taps by casting a camera ray at its view, and pops the ad
 * into a dialog. The constructor registers for "ads" data updates and dealloc unregisters; both
 * data updates and dialog closes refresh this view and the on-board expansion view. popAd
 * dereferences the cached ad, so ad() must have returned non-null before it is called, as
 * shouldShow checks.
 */
package com.belratix.dolphin.promotion.model;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.promotion.view.PromotionAdBillboardDriveStar;

import java.util.List;

public class PromotionAdBillboardModel extends DriveModel implements DialogView.Delegate, PostGameDataUpdateDelegate {
	
	private static PromotionAdBillboardModel instance = null;
	public static PromotionAdBillboardModel instance() {
		if (instance == null) {
			instance = new PromotionAdBillboardModel();
		}
		return instance;
	}
	
	/**
	 * Registration happens per construction, so any instance made outside instance() also receives
	 * "ads" updates until its dealloc.
	 */
	public PromotionAdBillboardModel() {
		GameController.instance().registerPostGameDataUpdateDelegate("ads", this);
	}
	
	@Override
	public void gameDataDidUpdate(String updatedDataName) {
		refreshView();
		OnBoardExpansion.instance().refreshView();		
	}
	
	@Override
	public void dealloc() {
		if (cachedAd != null) {
			cachedAd.dealloc();
		}
		cachedAd = null;
	
		GameController.instance().unregisterPostGameDataUpdateDelegate("ads", this);
	}	
	
	/**
	 * Holds the ad taken from the list until popAd or dealloc clears it; while set, ad() returns
	 * it without rereading the game context.
	 */
	private PromotionAdBillboard cachedAd;
	public boolean wasTapped(Point screenPoint_) {
		if (shouldShow() == true) {
			float scale = 1;
			Point screenPoint = new Point((int)(screenPoint_.x * scale), (int)(screenPoint_.y * scale));
			// Builds a ray from the camera through the tapped point; the tap counts only if that
			// ray hits the associated view.
			Line cameraRay = DriveEngine.currentScene.getCamera().getRay(screenPoint);
			Vertex intersectionPoint = Vertex.make();		
			if (associatedView().intersectsWithRay(cameraRay, intersectionPoint)) {
				return true;
			}
		}
		return false;		
	}	
	
	@Override
	public void dialogDidClose(View dialogView) {
		refreshView();	
		OnBoardExpansion.instance().refreshView();
	}

	public PromotionAdBillboard ad() {
		// Each missing level (ads, "billboard", a null or empty "ads" array) returns null, and any
		// exception is swallowed, so the cache stays empty and the next call tries again.
		if (cachedAd == null) {
			try {
				StormHashMap game = GameContext.instance().ads;
				if (game == null)
					return cachedAd;
				
				StormHashMap ads = game.getDictionary("billboard");
				if (ads == null)
					return cachedAd;
				
				List<?> adArray = ads.getArray("ads");
				if (adArray == null || adArray.isEmpty()) {
					return cachedAd;
				}
				
				// The first entry is cached only while the controller reports that a promotion ad
				// is needed; it is not removed from the list here, only in popAd.
				if (GameController.instance().needsPromotionAd()) {
					cachedAd = (PromotionAdBillboard)adArray.get(0);
				}				
			} catch (Exception e) {}
		}
		return cachedAd;
	}	
	
	/**
	 * Hidden in modes 10, 8, 6, 23 and 9, during the tutorial, or off the home board; ad() is
	 * checked last, so an ad is loaded only once every other condition allows it.
	 */
	public boolean shouldShow() {
		GameActivity gameActivity = CallCenter.getGameActivity();				
		if (gameActivity.mode == 10) {
			return false;
		} else if (gameActivity.mode == 8) {
			return false;
		} else if (gameActivity.mode == 6) {
			return false;
		} else if (gameActivity.mode == 23) {
			return false;
		} else if (gameActivity.mode == 9) {
			return false;
		} else if (TutorialParser.instance().isUserInTutorial()) {
			return false;
		} else if (!GameContext.instance().isCurrentBoardHome()) {
			return false;			
		} else if (ad() == null) {
			return false;
		} else {		
			return true;
		}
	}
	
	public PromotionAdDialogView popAd(Context context) {		
		// The dialog view is built before the cached ad is freed, since it comes from that ad.
		PromotionAdDialogView adView = cachedAd.adDialogView(context);
		
		// pop
		try {
			// Removing the first entry lets the next ad() call pick the following one; a failed
			// lookup is ignored so the cached ad is still cleared below.
			List<?> ads = GameContext.instance().ads.getDictionary("billboard").getArray("ads");
			ads.remove(0);
		} catch (Exception e) {}
		GameController.instance().sawPromotionAd();
		
		cachedAd.dealloc();
		// With two ads queued, clearing the cache makes the next ad() call cache the second,
		// provided needsPromotionAd is still true.
		cachedAd = null;
		
		refreshView();

		return adView;
	}	
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new PromotionAdBillboardDriveStar(this);
	}
	
}
