/*
 * Shows reward billboards that fly out of a collision area and are then collected into on-screen
 * counters, and reports each collected amount to the InteractiveReward model's delegate.
 * showReward creates billboards, splitting cash into growing piles, and stores them in one list
 * per reward type. Each billboard calls back animationEnded, which either starts its collect
 * animation or reports its value. Billboards leave the lists through removeCollectedRewards,
 * instantlyCollectAll or cancelAll; the first two report values and cancelAll reports nothing. The
 * static helpers give per-type textures, landing points, sizes, screen targets and durations, and
 * rewardTargetPoint reads the target and block windows from the InteractiveReward instance's drive
 * star.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward.RewardType;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds every live reward billboard and is the animation delegate of each billboard it creates, so
 * every reward animation ending arrives at animationEnded here.
 */
public class InteractiveRewardDriveStar extends SelfRefreshDriveStar implements AnimatedBillboardPrimitive.Delegate {

    /**
     * Largest screen distance at which selectRewardAtScreenPoint still returns the nearest
     * collectible billboard.
     */
    private static final int REWARD_SELECTION_RADIUS = 40; // pixels
    /** Maps reward type name to billboards */
    public StormHashMap         rewardBillboards = new StormHashMap();
    /** The screen window in which rewards can land */
    public Rect                 rewardTargetWindow = ScreenMetrics.orientedRect();
    /** A screen window in which rewards are not allowed to land */
    public Rect                 rewardBlockWindow = new Rect();
    
    public InteractiveRewardDriveStar(InteractiveReward controller) {
        super(controller, 15);
    }
    
    /**
     * Marks the current scene dirty on each self-refresh tick.
     */
    @Override
    public void selfRefresh() {
        DriveEngine.currentScene.dirtyScene();
    }
    
    /**
     * Creates and starts billboards for one reward near collisionRect. The list for the type is
     * created on first use, so it exists afterwards even if no billboard is added.
     */
    public void showReward(RewardType rewardType, int value, Rect collisionRect) {
        List billboards = getBillboards(rewardType);
        if (billboards == null) {
            billboards = new ArrayList();
            rewardBillboards.put(rewardType.toString(), billboards);
        }
        if (rewardType == RewardType.Cash) {
            // Break up the reward into piles for display and collection
            int piece = InteractiveReward.cashRewardPileAmount();
            // A negative pile amount means no splitting: the whole value becomes one pile.
            if (piece < 0) {
                piece = value;
            }
            // Each pile is the smaller of the remaining value and piece, and piece doubles after
            // each pile. With value 70 and piece 10 the piles are 10, 20 and 40. With value 25
            // they are 10 and 15, because the second pile takes the 15 that is left. A value of
            // zero or less adds no cash billboard.
            while (value > 0) {
                RewardBillboardPrimitive billboard = new RewardBillboardPrimitive(this, rewardType, value < piece ? value : piece, collisionRect);
                billboard.constantSize = true;
                // The delegate is set before the animation starts, so the end of the animation
                // reaches animationEnded on this object.
                billboard.delegate = this;
                billboards.add(billboard);
                billboard.startRewardAnimation();
                value -= piece;
                piece *= 2;
            }
        } else {
            RewardBillboardPrimitive billboard;
            // Collection rewards use their own billboard subclass; every other non-cash type uses
            // the plain billboard with its value.
            if (rewardType == RewardType.Collection) {
                billboard = new CollectionRewardBillboardPrimitive(this, value, collisionRect);
            } else {
                billboard = new RewardBillboardPrimitive(this, rewardType, value, collisionRect);
            }
            billboard.constantSize = true;
            billboard.delegate = this;
            billboards.add(billboard);
            billboard.startRewardAnimation();
        }
    }
    
    /**
     * Removes only billboards whose canRemove returns true.
     */
    public void removeCollectedRewards() {
        removeCollectedRewards(false);
    }
    
    /**
     * Flags every billboard of every type as sent to the server; nothing is removed or reported.
     */
    public void markAsSentToServer() {
    	Iterator<String> rewardKeyIter = rewardBillboards.keySet().iterator();
        while (rewardKeyIter.hasNext()) {
            String key = rewardKeyIter.next();
            List<RewardBillboardPrimitive> billboards = (List<RewardBillboardPrimitive>)rewardBillboards.getArray(key);
            Iterator<RewardBillboardPrimitive> billboardIter = billboards.iterator();
            while (billboardIter.hasNext()) {
                (billboardIter.next()).sentToServer = true;
            }
        }
    }
    
    /**
     * With force set, every billboard is reported and removed whatever canRemove says.
     */
    public void removeCollectedRewards(boolean force) {
    	// This runs in two passes: first gather the billboards to remove, then report and dealloc
    	// them. Removing from billboards while iterating it would throw
    	// ConcurrentModificationException.
    	Iterator<String> rewardKeyIter = rewardBillboards.keySet().iterator();
        while (rewardKeyIter.hasNext()) {
            String key = rewardKeyIter.next();
            List<RewardBillboardPrimitive> billboards = (List<RewardBillboardPrimitive>)rewardBillboards.getArray(key);
            List<RewardBillboardPrimitive> collectedBBs = new ArrayList<RewardBillboardPrimitive>();
            Iterator<RewardBillboardPrimitive> iter = billboards.iterator();
            while (iter.hasNext()) {
                RewardBillboardPrimitive billboard = iter.next();
                if (!billboard.canRemove() && !force) {
                    continue;
                }
                collectedBBs.add(billboard);
            }
            iter = collectedBBs.iterator();
            while (iter.hasNext()) {
                RewardBillboardPrimitive billboard = iter.next();
                // animationEnded zeroes a value once it has reported it, so this check keeps a
                // reward from being reported twice.
                if (billboard.value > 0) {
                    ((InteractiveReward)model).delegate.rewardCollected(billboard.rewardType, billboard.value);
                }
                billboard.dealloc();
            }
            // Remove the billboards we tracked in collectedBBs
            billboards.removeAll(collectedBBs);
        }
    }
    
    /**
     * Nothing needs doing when an animation starts.
     */
    public void animationStarted(AnimatedBillboardPrimitive billboard) {
    }
    
    /**
     * The work is posted to the UI thread, so the report made here runs on that thread. A
     * billboard that ends while marked rewarded goes straight into its collect animation. One that
     * ends as collected has its value reported.
     */
    public void animationEnded(final AnimatedBillboardPrimitive billboard) {
        AppBase.runOnUiThread(new Runnable() {
            public void run() {
                RewardBillboardPrimitive rewardBB = (RewardBillboardPrimitive)billboard;
                if (rewardBB.collected) {
                    List billboards = getBillboards(rewardBB.rewardType);
                    // The contains check skips billboards already dropped by cancelAll,
                    // instantlyCollectAll or removeCollectedRewards. Zeroing the value afterwards
                    // stops removeCollectedRewards from reporting the same amount again.
                    if (billboards.contains(billboard) && rewardBB.value > 0) {
                        ((InteractiveReward)model).delegate.rewardCollected(rewardBB.rewardType, rewardBB.value);
                        rewardBB.value = 0;
                    }
                } else if (rewardBB.rewarded) {
                    rewardBB.startCollectAnimation();
                }
            }
        });
    }
    
    /**
     * Only starts collect animations. The values are reported later, as each animation ends in
     * animationEnded, and the billboards stay in the list until removeCollectedRewards drops them.
     */
    public void collectAll(RewardType rewardType) {
        List billboards = getBillboards(rewardType);
        if (billboards != null) {
        	Iterator iter = billboards.iterator();
        	while(iter.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)iter.next();
                billboard.startCollectAnimation();
        	}
        }
    }
    
    /**
     * Reports each billboard's current value at once, without animating, then deallocates the
     * billboards and empties the type's list. A null list, for a type never shown, is skipped.
     */
    public void instantlyCollectAll(RewardType rewardType) {
        List billboards = getBillboards(rewardType);
        if (billboards != null) {
        	Iterator iter = billboards.iterator();
        	while(iter.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)iter.next();
                ((InteractiveReward)model).delegate.rewardCollected(rewardType, billboard.value);
                billboard.dealloc();
        	}
        	billboards.clear();
        }
    }
    
    /**
     * Discards the type's billboards without reporting any value to the delegate.
     */
    public void cancelAll(RewardType rewardType) {
        List billboards = getBillboards(rewardType);
        if (billboards != null) {
        	Iterator iter = billboards.iterator();
        	while (iter.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)iter.next();
                billboard.dealloc();
        	}
        	billboards.clear();
        }
    }
    
    /**
     * Hides or shows every billboard of every type; the lists themselves are left as they are.
     */
    public void setVisible(boolean v) {
    	Iterator rewardIter = rewardBillboards.values().iterator();
        while(rewardIter.hasNext()) {
            List billboards = (List)rewardIter.next();
            Iterator billboardIter = billboards.iterator();
            while (billboardIter.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)billboardIter.next();
                billboard.setHidden(!v);
            }
        }
    }
    
    /**
     * Picks the visible, collectible billboard whose screen position, taken from its position plus
     * offset, is nearest pickPt. That billboard is kept only if it lies within
     * REWARD_SELECTION_RADIUS. With candidates at 30 and 50 pixels the 30 pixel one is returned;
     * with only a 50 pixel one, null is returned. On equal distances the first one found stays
     * selected.
     */
    public RewardBillboardPrimitive selectRewardAtScreenPoint(CGPoint pickPt) {
        RewardBillboardPrimitive selectedBB = null;
        float minRadius = Float.MAX_VALUE;
        Iterator rewardIter = rewardBillboards.values().iterator();
        while (rewardIter.hasNext()) {
            List<RewardBillboardPrimitive> billboards = (List<RewardBillboardPrimitive>)rewardIter.next();
            Iterator billboardIter = billboards.iterator();
            while (billboardIter.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)billboardIter.next();
                if (billboard.visible && billboard.canCollect()) {
                    Vertex position = billboard.getPosition();
                    position = position.add(billboard.getOffset());
                    CGPoint screenPos = DriveEngine.currentScene.screenCoordinatesForVertex(position);
                    float dx = screenPos.x - pickPt.x;
                    float dy = screenPos.y - pickPt.y;
                    float dist = (float)Math.sqrt(dx * dx + dy * dy);
                    if (dist < minRadius) {
                        selectedBB = billboard;
                        minRadius = dist;
                    }
                }
            }
        }
        // With no candidate, minRadius is still Float.MAX_VALUE, so this test also yields null.
        if (!(minRadius <= REWARD_SELECTION_RADIUS)) {
            selectedBB = null;
        }
        return selectedBB; 
    }
    
    /**
     * Uses the same screen-distance test as selectRewardAtScreenPoint but returns every candidate
     * strictly closer than withinRadius. The result is an empty list when none qualify.
     */
    public List<RewardBillboardPrimitive> selectRewardsNearScreenPoint(CGPoint pickPt, int withinRadius) {
        List<RewardBillboardPrimitive> selectedRewards = new ArrayList<RewardBillboardPrimitive>();
        Iterator rewardIter = rewardBillboards.values().iterator();
        while (rewardIter.hasNext()) {
            List billboards = (List)rewardIter.next();
            Iterator billboardIter = billboards.iterator();
            while (billboardIter.hasNext()) {
                RewardBillboardPrimitive billboard = (RewardBillboardPrimitive)billboardIter.next();
                if (billboard.visible && billboard.canCollect()) {
                    Vertex position = billboard.getPosition();
                    position = position.add(billboard.getOffset());
                    CGPoint screenPos = DriveEngine.currentScene.screenCoordinatesForVertex(position);
                    float dx = screenPos.x - pickPt.x;
                    float dy = screenPos.y - pickPt.y;
                    float dist = (float)Math.sqrt(dx * dx + dy * dy);
                    if (dist < withinRadius) {
                        selectedRewards.add(billboard);
                    }
                }
            }
        }
        return selectedRewards;
    }
    
    /**
     * Forwards to every billboard so each one recomputes its own collection target.
     */
    public void updateCollectionTarget() {
        Iterator rewardIter = rewardBillboards.values().iterator();
        while (rewardIter.hasNext()) {
            List bb = (List)rewardIter.next();
            Iterator billboardIter = bb.iterator();
            while (billboardIter.hasNext()) {
                ((RewardBillboardPrimitive)billboardIter.next()).updateCollectionTarget();
            }
        }
    }
    
    /**
     * Tests against a copy moved one pixel right and down, leaving the field unchanged. For
     * example, a window at (0,0) sized 100x100 is tested as if it started at (1,1). An empty
     * target window accepts every point, which also makes rewardTargetPoint skip its clamping.
     */
    public boolean isPointInTargetWindow(CGPoint p) {
        Rect tmpRect = new Rect(rewardTargetWindow);
        tmpRect.x += 1f; // Shift the window origin by one pixel
        tmpRect.y += 1f;
        return tmpRect.isEmpty() || tmpRect.contains(p);
    }
    
    /**
     * An empty block window blocks nothing. Otherwise the copy grows one pixel in width and
     * height, so a window at (10,10) sized 20x20 is tested as 21x21 from the same origin.
     */
    public boolean isPointInBlockWindow(CGPoint p) {
        Rect tmpRect = new Rect(rewardBlockWindow);
        if (tmpRect.isEmpty()) {
            return false;
        }
        tmpRect.width += 1f;
        tmpRect.height += 1f;
        return tmpRect.contains(p);
    }
    
    /**
     * Lists are keyed by the type's toString, the same key showReward stores under; the result is
     * null for a type never shown.
     */
    private List<RewardBillboardPrimitive> getBillboards(RewardType rewardType) {
        return (List<RewardBillboardPrimitive>)rewardBillboards.getArray(rewardType.toString());
    }
    
    /**
     * Return a texture file name to represent a reward with rewardType and value.
     * @return a texture file name to represent a reward with rewardType and value.
     */
    public static String texture(RewardType rewardType, int value) {
        // Cash, experience, karma and food use fixed small textures. For Item and Collection,
        // value is read as an item id and the first entry of the item's "textures" array is used.
        // The treasure box texture is the fallback when the item or its textures are missing.
        // Other types get "empty".
        String result;
        switch (rewardType) {
            case Cash:
                result = "coins_small.s8i";
                break;
            case Experience:
                result = "exp_small.s8i";
                break;
            case Karma:
                result = "karma_small.s8i";
                break;
            case Food:
                result = "food_small.s8i";
                break;
            case Item:
            case Collection:
                result = null;
                Item item = Item.loadById(value);
                if (item != null) {
                    List<?> textures = item.itemView.getArray("textures");
                    if (textures != null && !textures.isEmpty()) {
                        result = textures.get(0).toString();
                    }
                }
                if (result == null) {
                    result = "treasure_box_small.s8i";
                }
                break;
            default:
                result = "empty";
        }
        return result;
    }
    
    /**
     * Return a random point near collisionRect for rewardType, kept inside the target window
     * and outside the block window.
     * @return Vertex
     */
    public static Vertex rewardTargetPoint(RewardType rewardType, Rect collisionRect) {
        Vertex result;
        // Both fractions fall in [0, 0.5), so on each axis the spread is at most half the rect's
        // size. The rect's x and y map to the vertex's x and z, with the vertex's y at 0.
        float xRand = (float)(Math.random() * 0.5);
        float yRand = (float)(Math.random() * 0.5);
        switch (rewardType) {
            // Cash lands with x between the rect's middle and its right edge and y in its first
            // half. For example, a rect at x 100 with width 40 gives x in [120, 140).
            case Cash:
                result = Vertex.make(collisionRect.x + collisionRect.width / 2f + collisionRect.width * xRand,
                                     0f,
                                     collisionRect.y + collisionRect.height * yRand);
                break;
            // Experience, like karma below, uses the first half in x and the second half in y.
            case Experience:
                result = Vertex.make(collisionRect.x + collisionRect.width * xRand,
                                     0f,
                                     collisionRect.y + collisionRect.height / 2f + collisionRect.height * yRand);
                break;
            // Collection lands just beyond the rect's far corner, within a quarter of its size: x
            // in [x + width, x + 1.25 width).
            case Collection:
                result = Vertex.make(collisionRect.x + collisionRect.width + collisionRect.width * xRand / 2f,
                                     0f,
                                     collisionRect.y + collisionRect.height + collisionRect.height * yRand / 2f);
                break;
            case Item:
            case Food:
                // Item and food land left of the rect, with x in [x - width/2, x).
                result = Vertex.make(collisionRect.x - collisionRect.width / 2f + collisionRect.width * xRand,
                                     0f,
                                     collisionRect.y + collisionRect.height * yRand);
                break;
            case Karma:
                result = Vertex.make(collisionRect.x + collisionRect.width * xRand,
                                     0f,
                                     collisionRect.y + collisionRect.height / 2f + collisionRect.height * yRand);
                break;
            default:
                // Unknown types target (0, -1, 0) before the window adjustments.
                result = Vertex.make(0f, -1f, 0f);
        }
        // Adjust target to be within the target window
        InteractiveRewardDriveStar rd = InteractiveReward.instance().interactiveRewardDriveStar();
        Rect tw = rd.rewardTargetWindow;
        CGPoint targetPt = DriveEngine.currentScene.screenCoordinatesForVertex(result);
        // Whenever targetPt is moved, this flag is cleared so the point is mapped back to world
        // space.
        boolean unchanged = true;
        // Each axis is clamped separately to the edges of the unshifted target window, so a point
        // that is outside only in x keeps its y.
        if (!rd.isPointInTargetWindow(targetPt)) {
            // Ensure the point is inside the reward target window
            if (targetPt.x > tw.x + tw.width) {
                targetPt.x = tw.x + tw.width;
                unchanged = false;
            } else if (targetPt.x < tw.x) {
                targetPt.x = tw.x;
                unchanged = false;
            }
            if (targetPt.y > tw.y + tw.height) {
                targetPt.y = tw.y + tw.height;
                unchanged = false;
            } else if (targetPt.y < tw.y) {
                targetPt.y = tw.y;
                unchanged = false;
            }
        }
        // Now ensure the target point is outside of the block window area
        Rect bw = rd.rewardBlockWindow;
        if (rd.isPointInBlockWindow(targetPt)) {
            // Move the point out of the block window along the axis that needs the smaller shift,
            // as long as it stays inside the target window
            float pad = 1f;
            // Example: with a block window at x 100 of width 50 and a target at x 110, xNearEdge
            // is 99 - 110 = -11 and xFarEdge is 151 - 110 = 41. So -11 is kept, provided x 99 is
            // still in the target window. The y shifts are worked out the same way.
            float xNearEdge = (bw.x - pad) - targetPt.x;
            float xFarEdge  = (bw.x + bw.width + pad) - targetPt.x;
            float readjustX = Float.MAX_VALUE;
            // Just to be sure it is still in the target window check xNearEdge
            if (rd.isPointInTargetWindow(new CGPoint(targetPt.x + xNearEdge, targetPt.y))) {
                readjustX = xNearEdge;
            }
            // If the distance to the far side is the shorter, check to see if this is a valid readjustment
            if (Math.abs(xNearEdge) > Math.abs(xFarEdge)) {
                if (rd.isPointInTargetWindow(new CGPoint(targetPt.x + xFarEdge, targetPt.y))) {
                    readjustX = xFarEdge;
                }
            }
            
            float yNearEdge = (bw.y - pad) - targetPt.y;
            float yFarEdge = (bw.y + bw.height + pad) - targetPt.y;
            float readjustY = Float.MAX_VALUE;
            // Just to be sure it is still in the target window check yNearEdge
            if (rd.isPointInTargetWindow(new CGPoint(targetPt.x, targetPt.y + yNearEdge))) {
                readjustY = yNearEdge;
            }
            // If the distance to the far side is the shorter, check to see if this is a valid readjustment
            if (Math.abs(yNearEdge) > Math.abs(yFarEdge)) {
                if (rd.isPointInTargetWindow(new CGPoint(targetPt.x, targetPt.y + yFarEdge))) {
                    readjustY = yFarEdge;
                }
            }
            
            // Check if we should adjust x or y
            if (Math.abs(readjustX) < Math.abs(readjustY)) {
                targetPt.x += readjustX;
                unchanged = false;
            } else if (readjustY != Float.MAX_VALUE) {
                targetPt.y += readjustY;
                unchanged = false;
            }
        }
        // Only a moved point is converted back to world space; otherwise the computed vertex is
        // returned as is.
        if (!unchanged) {
            // Set new result if targetPt was adjusted
            result = DriveEngine.currentScene.worldPointFromScreenPoint(targetPt);
        }
        
        return result;
    }
    
    /**
     * Return size of the rectangular region in which a reward of type rewardType will translate in.
     * @return Size
     */
    public static Size rewardTargetSize(RewardType rewardType) {
        // Sizes come from the game activity for each known type; unknown types get (-1, -1).
        Size result;
        switch (rewardType) {
            case Cash:
                result = CallCenter.getGameActivity().cashRewardSize();
                break;
            case Experience:
                result = CallCenter.getGameActivity().expRewardSize();
                break;
            case Karma:
                result = CallCenter.getGameActivity().karmaRewardSize();
                break;
            case Food:
                result = CallCenter.getGameActivity().foodRewardSize();
                break;
            case Collection:
                result = CallCenter.getGameActivity().collectionRewardSize();
                break;
            case Item:
                result = CallCenter.getGameActivity().itemRewardSize();
                break;
            default:
                result = new Size(-1f, -1f);
        }
        return result;
    }
    
    /**
     * Return the duration to translate a reward of type rewardType, in milliseconds.
     * @return long
     */
    public static long rewardAnimationDuration(RewardType rewardType) {
        long ret = 0L;
        // The extra 0 to 99 ms varies each billboard's duration, so every known type takes 900 to
        // 999 ms and unknown types take 0.
        long extra = (long)(Math.random() * 100.0); // in millisec
        switch (rewardType) {
            case Cash:
                ret = 900 + extra;
                break;
            case Experience:
                ret = 900 + extra;
                break;
            case Karma:
                ret = 900 + extra;
                break;
            case Food:
                ret = 900 + extra;
                break;
            case Collection:
                ret = 900 + extra;
                break;
            case Item:
                ret = 900 + extra;
                break;
            default:
                ret = 0L;
        }
        return ret;
    }
    
    /**
     * Return the screen position to which a reward of type rewardType is collected.
     * @return CGPoint
     */
    public static CGPoint collectTargetPoint(RewardType rewardType) {
        // Screen positions come from the game activity; unknown types get (-1, -1).
        CGPoint result;
        switch (rewardType) {
            case Cash:
                result = CallCenter.getGameActivity().cashRewardPosition();
                break;
            case Experience:
                result = CallCenter.getGameActivity().expRewardPosition();
                break;
            case Karma:
                result = CallCenter.getGameActivity().karmaRewardPosition();
                break;
            case Food:
                result = CallCenter.getGameActivity().foodRewardPosition();
                break;
            case Collection:
                result = CallCenter.getGameActivity().collectionRewardPosition();
                break;
            case Item:
                result = CallCenter.getGameActivity().itemRewardPosition();
                break;
            default:
                result = new CGPoint(-1f, -1f);
        }
        return result;
    }
    
    /**
     * Return the size of the rectangular region in which a reward of type rewardType will translate in.
     * @return Size
     */
    public static Size collectTargetSize(RewardType rewardType) {
        // Uses the same per-type sizes from the game activity as rewardTargetSize; unknown types
        // get (-1, -1).
        Size result;
        switch(rewardType) {
            case Cash:
                result = CallCenter.getGameActivity().cashRewardSize();
                break;
            case Experience:
                result = CallCenter.getGameActivity().expRewardSize();
                break;
            case Karma:
                result = CallCenter.getGameActivity().karmaRewardSize();
                break;
            case Food:
                result = CallCenter.getGameActivity().foodRewardSize();
                break;
            case Collection:
                result = CallCenter.getGameActivity().collectionRewardSize();
                break;
            case Item:
                result = CallCenter.getGameActivity().itemRewardSize();
                break;
            default:
                result = new Size(-1f, -1f);
        }
        return result;
    }
    
    /**
     * Return the duration (in milliseconds) it takes to translate a reward to its collected state.
     * @return long
     */
    public static long collectAnimationDuration(RewardType rewardType) {
        // The value is in milliseconds as the doc states: 300 ms for every known type.
        long duration = 0L;
        switch (rewardType) {
            case Cash:
            case Experience:
            case Karma:
            case Food:
            case Collection:
            case Item:
                duration = 300L;
                break;
            default:
                duration = 0L;
        }
        return duration;
    }
    
}
