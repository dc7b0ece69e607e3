/*
 * Draws the promotion billboard as two billboard primitives at one position: a frame with priority
 * 1 and the ad image with priority 2. Both are created lazily from the model's ad and sized to it.
 * refresh hides or shows both according to shouldShow, then moves them just past the far edge of
 * the board or its expansions. billboardList adds only primitives that exist and are visible, and
 * dealloc releases each one before the base class is freed.
 */
package com.belratix.dolphin.promotion.view;

import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

public class PromotionAdBillboardDriveStar extends DriveStar {
		
	/**
	 * Created only once, on the first access while an ad exists; after that it keeps that ad's
	 * size and texture.
	 */
	private FarmBillboardPrimitive billboard;
	private FarmBillboardPrimitive adBillboard;
	
	public PromotionAdBillboardDriveStar(DriveModel model_) {
		super(model_);
	}
	
	public PromotionAdBillboard ad() {
		return ((PromotionAdBillboardModel)model).ad();
	}
	
	@Override
	public void dealloc() {
		// ownerRelease is called before dealloc for each primitive that was created.
		if (billboard != null) {
			billboard.ownerRelease();
			billboard.dealloc();
		}
		
		if (adBillboard != null) {
			adBillboard.ownerRelease();
			adBillboard.dealloc();
		}
		
		super.dealloc();
	}	
	
	@Override
	public void refresh() {
		PromotionAdBillboardModel model = (PromotionAdBillboardModel)this.model;
		
		if (billboard() != null) {
			// Calling the getters here is what first builds the primitives once the model has an
			// ad.
			billboard().setHidden(!model.shouldShow());
		}
		if (adBillboard() != null) {
			adBillboard().setHidden(!model.shouldShow());
		}

		updatePosition();
	}
	
	/**
	 * The depth used is the largest far edge (y + height) among the board bounding box, the
	 * incomplete user expansion and the next expansion; a missing expansion contributes a default
	 * Rect.
	 */
	private void updatePosition() {
		Rect boardBox = GameContext.instance().currentBoard().boundingBox();
		Board board = Board.currentBoard();
		float y = boardBox.y + boardBox.height;
		{
			Rect rect;
			if (board.incompleteUserExpansion() != null) {
				rect = board.incompleteUserExpansion().expansion().rect();
			} else {
				rect = new Rect();
			}
			// For example, a box at y 0 with height 640 and a next expansion at y 640 with height
			// 320 gives y = 960.
			y = Math.max(y, rect.y + rect.height);
		}
		
		{
			Rect rect;
			if(board.nextExpansion() != null) {
				rect = board.nextExpansion().rect();
			} else {
				rect = new Rect();
			}
			y = Math.max(y, rect.y + rect.height);
		
		}
		// Takes half of the box's right edge, e.g. x 0 and width 800 give 400 pixels, which is
		// then converted to grid units and shifted by the ad's offsetX.
		float x = (boardBox.x + boardBox.width) / 2.0f;
		x = x / Vertex.PIXELS_PER_GRID;
		x += (ad() == null ? 0 : ad().offsetX);
		
		// Place the billboard just beyond the furthest board or expansion edge
		float z = 1.5f + y / Vertex.PIXELS_PER_GRID;
		z += (ad() == null ? 0 : ad().offsetZ);
		if (billboard() != null) {
			billboard().setPosition(Vertex.make(x, 0, z));
		}
		if (adBillboard() != null) {
			adBillboard().setPosition(Vertex.make(x, 0, z));
		}		
	}
	
	private FarmBillboardPrimitive billboard() {
		if (billboard == null) {
			if (ad() != null) {
				billboard = new FarmBillboardPrimitive(this);
				billboard.width = ad().width;
				billboard.height = ad().height;
				billboard.layer = 100;
				billboard.priority = 1;
				billboard.setTextureFile(ad().billboardFrameTexture);
			}
		}
		return billboard;
	}
	
	private FarmBillboardPrimitive adBillboard() {
		if (adBillboard == null) {
			if (ad() != null) {
				adBillboard = new FarmBillboardPrimitive(this);
				adBillboard.width = ad().width;
				adBillboard.height = ad().height;
				adBillboard.setTextureFile(ad().billboardAdTexture);
				adBillboard.layer = 100;	
				adBillboard.priority = 2;
			}
		}
		return adBillboard;
	}	
		
	@Override
	public int billboardList(BillboardPrimitive []result) {
		int count = super.billboardList(result);
		
		if (billboard != null && !billboard.isHidden()) {
			result[count++] = billboard;
		}
		
		if (adBillboard != null && !adBillboard.isHidden()) {
			result[count++] = adBillboard;
		}
		
		return count;
	}	
	
}
