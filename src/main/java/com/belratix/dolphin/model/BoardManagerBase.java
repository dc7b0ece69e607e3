package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.utilities.DialogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BoardManagerBase implements InteractiveReward.Delegate {
    /**
     * Result codes returned by fertilizeAll, gather and the two gatherAll methods. Failed is also
     * what fertilizeAll returns when the total cost works out to zero, and what the gatherAll
     * methods return when the reflective method lookup throws.
     */
    public static final int BoardManagerResultFailed = 0;
    public static final int BoardManagerResultSuccess = 1;
    public static final int BoardManagerResultInsufficientFavor = 2;
    public static final int BoardManagerResultNoTarget = 3;

    /**
     * Registers this instance as InteractiveReward's delegate, so every reward queued with
     * addReward is credited through rewardCollected below; constructing a second instance would
     * replace the first as delegate.
     */
    protected BoardManagerBase() {
        InteractiveReward.instance().delegate = this;
    }
       
    /**
     * Clears the cursor, the confirm model and the controller selection if they point at this
     * cell, so none of them keeps a reference to a cell that is no longer on the board. Only then
     * is the cell removed and marked as removed. sellCell and storeCell call this before their own
     * bookkeeping.
     */
    protected void removeCellFromBoard(Cell cell) {
        if (Cursor.instance().getAttachedCell() == cell) {
            Cursor.instance().setAttachedCell(null);
        }
        
        if (ConfirmModel.instance().getAttachedCell() == cell) {
            ConfirmModel.instance().setAttachedCell(null);
        }
        
        if (GameController.instance().selectedCell == cell) {
            GameController.instance().setSelectedCell(null);
        }
        
        GameContext.instance().board.removeCell(cell);
        cell.setRemoved(true);
    }
                
    /**
     * Returns the board width the player may use right now. On the player's own board during the
     * tutorial, level 1 is capped at 240 and level 2 at 360; at any other level, or outside the
     * tutorial, the full width is returned. Example: level 1 with a board width of 600 gives 240,
     * while a board width of 200 stays 200. With no current board the result is 0.
     */
    public int allowedWidth() {        
        int width = 0, limit = 0;
        GameContext gcontext = GameContext.instance();

        if (TutorialParser.instance().isUserInTutorial() && !gcontext.isCurrentBoardForeign()) {
            // A missing userInfo is treated as level 0, which sets no cap.
            int userLevel = (gcontext.userInfo != null) ? gcontext.userInfo.getLevel() : 0;

            if (userLevel == 1) {
                limit = 240;
            } else if (userLevel == 2) {
                limit = 360;
            }
        }

        Board board = Board.currentBoard();
        
        if (board != null) {  
            width = board.width;   
        }
        
        // A limit of 0 means no cap, so only a positive limit smaller than the width can reduce
        // it.
        if (limit > 0 && width > limit) {
            width = limit;
        }
        
        return width;   
    }
    
    /**
     * Height counterpart of allowedWidth, with the same tutorial caps of 240 at level 1 and 360 at
     * level 2, and 0 when there is no current board. The level is read from userInfo without the
     * null fallback that allowedWidth uses.
     */
    public int allowedHeight() {
        int limit = 0;
        GameContext gcontext = GameContext.instance();

        if (TutorialParser.instance().isUserInTutorial() && !gcontext.isCurrentBoardForeign()) {
            if (gcontext.userInfo.getLevel() == 1) {
                limit = 240;
            } else if (gcontext.userInfo.getLevel() == 2) {
                limit = 360;
            }  
        }
        
        Board board = Board.currentBoard();
        int height = (board != null) ? board.height : 0;

        // Same capping rule as in allowedWidth: a board height of 500 at level 2 in the tutorial
        // yields 360, and with limit 0 the board height is returned unchanged.
        return limit > 0 && height > limit ? limit : height;
    }
    
    /**
     * Decides whether an item whose top-left grid corner is at point fits in the usable area. The
     * point is scaled to pixels, so grid (2, 1) becomes (2·PIXELS_PER_GRID, PIXELS_PER_GRID), and
     * the item's width and height are used as they are.
     */
    public boolean insideAllowedBoardWithItem(Item item, Vertex point) {        
        Rect itemRect = new Rect((point.x * Vertex.PIXELS_PER_GRID), (point.z * Vertex.PIXELS_PER_GRID), item.width, item.height);
        int bbWidth = allowedWidth();
        int bbHeight = allowedHeight();

        // When neither dimension is capped, the usable area is the whole board, so the board's own
        // isOnBoard test on the grid point decides. Under a tutorial cap, the whole item rectangle
        // must lie inside the capped rectangle that starts at the origin.
        if (bbWidth >= Board.currentBoard().width && bbHeight >= Board.currentBoard().height) {
            return Board.currentBoard().isOnBoard(point, item);
        } else {            
            return Board.rectContainsRect(new Rect(0, 0, bbWidth, bbHeight), itemRect);
        }
    }
    
    /**
     * Point-only variant used for a single grid position. It first tests the pixel point against
     * the possibly capped rectangle from the origin. If the point is outside, and block expansion
     * is enabled and no tutorial cap applies, the point is still accepted when it lies inside the
     * rectangle of a completed expansion the user owns.
     */
    public boolean insideAllowedBoard(Vertex point) {
        Vertex endPoint = Vertex.make(point.x * Vertex.PIXELS_PER_GRID, 0, point.z * Vertex.PIXELS_PER_GRID);
        int bbWidth = allowedWidth();
        int bbHeight = allowedHeight();
        
        boolean result = Board.rectContainsPoint(new Rect(0, 0, bbWidth, bbHeight), endPoint);

        if (!result) {
            if(ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
                if (bbWidth >= Board.currentBoard().width && bbHeight >= Board.currentBoard().height) {
                    result = false;

                    // Walks the expansion definitions held in GameContext and looks up the current
                    // board's user record for each one; expansions the user has not bought return
                    // null and are skipped.
                    for (String userExpansionId : GameContext.instance().expansions.keySet()) {
                        Expansion expansion = GameContext.instance().expansions.get(userExpansionId);
                        UserExpansion userExpansion = Board.currentBoard().userExpansion(expansion.id);

                        if (userExpansion != null && userExpansion.isComplete() && Board.rectContainsPoint(userExpansion.expansion().rect(), endPoint)) {
                            result = true;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the usable area as a rectangle. With no board, both allowed sizes are 0, so the
     * result is a zero-sized rectangle at the origin. With no cap, the board supplies its own
     * bounding box. Under a tutorial cap, it is the capped rectangle from the origin.
     */
    public Rect allowedBoundingBox() {        
        int bbWidth = allowedWidth(), bbHeight = allowedHeight();
        Board board = Board.currentBoard();

        if (board == null) {
            return new Rect(0, 0, bbWidth, bbHeight);
        } else if (bbWidth >= board.width && bbHeight >= board.height) {            
            return board.boundingBox();
        }
                
        return new Rect(0, 0, bbWidth, bbHeight);
    }
    
    /**
     * Computes the smallest box that encloses the base board and, when block expansion is enabled,
     * every expansion on the board, including incomplete ones. Example: a 600 by 600 board with an
     * expansion at x = -120 of width 120 gives xmin = -120 and leaves xmax at 600. The result is
     * built from the min and max corners, not from an origin and a size.
     */
    public Rect expansionBoundingBox() {        
        Board board = Board.currentBoard();
        
        int xmin = 0, ymin = 0;
        // The board is dereferenced without a null check, so this needs a current board.
        int xmax = board.width;
        int ymax = board.height;
                
        if(ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION") && board.userExpansions != null) {
            for (String expansionId : board.userExpansions.keySet()) {
                UserExpansion userExpansion = board.userExpansions.get(expansionId);
                Expansion expansion = userExpansion.expansion();

                xmin = Math.min(xmin, expansion.x);
                ymin = Math.min(ymin, expansion.z);
                xmax = Math.max(expansion.x + expansion.width, xmax);
                ymax = Math.max(expansion.z + expansion.height, ymax);
            }
            
            // On the home board, while no construction is being shown, the next expansion
            // available for purchase is included too, so the area around it is covered.
            if (GameContext.instance().isCurrentBoardHome() && !OnBoardBlockExpansion.instance().shouldShowConstruction()) {
                Expansion nextExpansion = board.nextExpansion();
                
                if(nextExpansion != null) {
                    xmin = Math.min(xmin, nextExpansion.x);
                    ymin = Math.min(ymin, nextExpansion.z);
                    xmax = Math.max(nextExpansion.x + nextExpansion.width, xmax);
                    ymax = Math.max(nextExpansion.z + nextExpansion.height, ymax);
                }
            }
        }
        
        return new Rect(xmin, ymin, xmax, ymax);
    }

    /**
     * Like insideAllowedBoard but with no tutorial cap: the pixel point is tested against the full
     * board size, and if it falls outside, against the completed expansions in the board's own
     * userExpansions map, which may be null.
     */
    public boolean insideCurrentBoard(Vertex point) {
        boolean result;
        Vertex point2 = Vertex.make(point.x * Vertex.PIXELS_PER_GRID, 0, point.z * Vertex.PIXELS_PER_GRID);
        result = Board.rectContainsPoint(new Rect(0, 0, Board.currentBoard().width, Board.currentBoard().height), point2);
        if (!result) {
            if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
                result = false;
                if (Board.currentBoard().userExpansions != null) {
                    for (String userExpansionId : Board.currentBoard().userExpansions.keySet()) {
                        UserExpansion userExpansion = Board.currentBoard().userExpansions.get(userExpansionId);
                        if (userExpansion != null && userExpansion.isComplete() && Board.rectContainsPoint(userExpansion.expansion().rect(), point2)) {
                            result= true;
                            break;
                        }
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Shrinks rect2 along its longer side by its shorter side at each end, then tests rect1
     * against what is left. Example: rect2 at (0, 0) with width 300 and height 60 gives
     * overlapableWidth 60, so the body spans x 60 to 240 and y 0 to 60. A tall rectangle is
     * trimmed at the top and bottom instead. RectF.intersects only reports the result and leaves
     * rect1 unchanged.
     */
    protected boolean rectIntersectsRect2Body(RectF rect1, RectF rect2) {        
        // We create a temporary rectangle that only includes the body of the second rectangle.
        int overlapableWidth = 0, overlapableHeight = 0;
        
        if (rect2.width() > rect2.height()) {
            overlapableWidth = (int)rect2.height();
        } else {
            overlapableHeight = (int)rect2.width();
        }
        
        int newX = (int)rect2.left + overlapableWidth;
        int newZ = (int)rect2.top + overlapableHeight;
        
        return rect1.intersects(newX, newZ, newX + rect2.width() - (overlapableWidth * 2), 
                                           newZ + rect2.height() - (overlapableHeight * 2));
    }
    
    /**
     * The base class permits no wall placement for any point, item or wall type.
     */
    public boolean canPlaceOnWall(Vertex point, int itemId, int wallType) {   
        return false;
    }
    
    /**
     * Tests whether item, placed with its corner at the grid point, would overlap the footprint of
     * an existing cell. The cell's coordinates are already in pixels, so only the point is scaled.
     */
    public boolean intersectsAtPoint(Cell cell, Vertex point, Item item) {
        Item cellItem = cell.getItem();
        
        int tempX = (int)(point.x * Vertex.PIXELS_PER_GRID), tempZ = (int)(point.z*Vertex.PIXELS_PER_GRID);        

        // Both rectangles are built from pixel corners plus the items' widths and heights.
        RectF cellRect = new RectF(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height);
        RectF newCellRect = new RectF(tempX, tempZ, tempX + item.width, tempZ + item.height);
        
        // RectF.intersects uses strict comparisons, so rectangles that only share an edge do not
        // count as overlapping. Example: a cell spanning x 0 to P and a new item starting at x = P
        // do not collide. Two fences conflict only when the body of one overlaps the other's full
        // rectangle, so their end pieces can overlap.
        if (RectF.intersects(cellRect, newCellRect)) {
            // If both items are fences, we will allow them to overlap non-body pixels
            return !item.isFence() || !cellItem.isFence()
                || rectIntersectsRect2Body(cellRect, newCellRect) || rectIntersectsRect2Body(newCellRect, cellRect);
        }
        
        return false;
    }
    
    /**
     * Core placement check shared by canAddCell, canUpdateCell, canMoveCell and canUnstore. An
     * unknown item fails at once. An item with a requirementItemId can only take the place of an
     * existing cell, which is how an upgrade reaches it through canUpdateCell. A non-virtual item
     * must lie on the board. Finally, the new footprint is compared against every other cell in a
     * linear scan.
     */
    public boolean canOccupyCell(Vertex point, int itemId, Cell replacedCell) {
        Item item = Item.loadById(itemId);
        if (item == null) {
            return false;
        }
        
        if (replacedCell == null && item.requirementItemId != 0) {
            return false;
        }
        
        if (!item.isVirtual() && !Board.currentBoard().isOnBoard(point, item)) {
            return false;
        }
        
        List<Cell> cells = Board.currentBoard().getCells();
        
        for (Cell cell : cells) {
            // Skipping the replaced cell lets a move or upgrade overlap the footprint the cell
            // occupies now.
            if (cell.equals(replacedCell)) {
                continue;
            }
            
            if (intersectsAtPoint(cell, point, item)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * The tutorial can forbid preparing a particular cell; otherwise the cell must still be in its
     * preparation phase.
     */
    public boolean canPrepareCell(Cell cell) {
        if (!TutorialParser.instance().prepareAllowedForCell(cell)) {
            return false;
        }
        return cell.isInPreparation();
    }
    
    /**
     * Advances a cell one preparation stage. The event is built from the cell's position and item
     * before anything changes. State is raised by one, and when currentPreparationStage() then
     * reports a negative value, preparation has finished: the 0x200 bit is cleared and state
     * returns to 0. Constructable items then go under construction and the game activity may show
     * its construction actions. Other items start their timer and grant their finish experience.
     * If preparation is not finished, the stage's preparation experience is queued instead.
     */
    public boolean prepareCell(Cell cell) {
        boolean result = false;
        
        if (canPrepareCell(cell)) {
            GameContext gcontext = GameContext.instance();
            ChangeEvent.PrepareCell event = new ChangeEvent.PrepareCell();
            event.time = gcontext.now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
                        
            gcontext.addChangeEvent(event);
            
            // The stage check below reads this incremented state, so the stage just completed is
            // the one being judged.
            cell.setState(cell.getState() + 1);
                        
            UserInfo userInfo = gcontext.userInfo;
              
            if (cell.currentPreparationStage() < 0) {
                // preparation finished
                cell.flags &= ~0x200;
                cell.setState(0);
                
                if (cell.getItem().isConstructable()) {
                    // now under construction
                    cell.flags |= 0x100;
                    
                    GameActivity gvc = CallCenter.getGameActivity();
                    gvc.showConstructableActionsIfNeeded(cell);
                } else {
                    cell.setStartTime(gcontext.now());

                    // netFinishExperience yields a list, and each entry is queued as its own
                    // experience reward for the cell.
                    List<Integer> exps = cell.getItem().netFinishExperience();

                    for (int exp : exps) {
                        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, exp, cell);
                    }                                            
                }
            } else {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, 
                                                   cell.getItem().preparationExperience(), cell);
            }
      
            // Planting mastery is granted for every stage, whether or not preparation finished,
            // and a rank-up dialog is shown if one results.
            UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(cell.itemId, gcontext.appConstants.masteryPointsForPlantingItem);
            showItemMasteryRankedUpDialog(masteryResult);
                        
            cell.refreshView();
            result = true;  
        }
        return result;
    }
    
    /**
     * An update must change the item id, be a transition the cell allows, and pass canAddCell with
     * the cell as the replaced one. The new item therefore has to fit while ignoring the old
     * footprint, and the user must either afford it or have one in storage.
     */
    public boolean canUpdateCell(Cell cell, int newItemId) {
        return cell != null 
                && cell.itemId != newItemId 
                && cell.canTransitionToItemId(newItemId) 
                && canAddCell(cell.getPoint(), newItemId, cell);
    }
    
    /**
     * Turns a cell into a different item in place, for example an upgrade. The event keeps the old
     * item id in itemId and the target in newItemId, because it is filled before setItemId. The
     * cell's flags are wiped, its timer restarts at now unless the new item has maturity 0, and it
     * goes under construction while any parts are missing. Cost and favor are taken directly from
     * userInfo, not through the reward queue.
     */
    public boolean updateCell(Cell cell, int newItemId) {
        boolean result = false;
        GameContext gcontext = GameContext.instance();
        int now = gcontext.now();
        
        if (canUpdateCell(cell, newItemId)) {
            Item newItem = Item.loadById(newItemId);
            if (newItem != null) {
                // Gives an overriding subclass the chance to flush cached quantity changes before
                // the cost is taken from cash; in this base class nothing is flushed.
                flushCachedQuantityChangesIfNecessary(newItem.cost);
        
                ChangeEvent.UpdateCell event = new ChangeEvent.UpdateCell();
                event.time = now;
                event.x = cell.x;
                event.z = cell.z;
                event.itemId = cell.itemId;
                event.newItemId = newItemId;
                
                GameContext.instance().addChangeEvent(event);

                cell.setItemId(newItemId);
                if (newItem.maturity == 0) {
                    cell.startTime = 0;
                } else {
                    cell.startTime = now;
                }
                // Resetting flags to 0 drops every earlier bit, such as watered, fertilized or in
                // preparation, before the construction bit is possibly set again.
                cell.flags = 0;

                if (!BoardManager.instance().missingParts(newItemId).isEmpty()) {
                    // under construction until all parts are available
                    cell.flags |= 0x100;                    
                }
               
                UserInfo userInfo = GameContext.instance().userInfo;
                userInfo.cash -= newItem.cost;
                userInfo.favorAmount -= newItem.favorCost;
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, newItem.experience, cell);                
                UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(newItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
                showItemMasteryRankedUpDialog(masteryResult);
                                
                // Only a change into the item that requires the old one is an upgrade.
                if (newItem.requirementItemId == event.itemId) {
                    QuestManager.instance().upgradeItem(newItem);
                }
                // A crop counts toward quests as a started contract; any other item counts as
                // gained and placed.
                if (newItem.isCrop()) {
                    QuestManager.instance().startContract(newItem);
                } else {
                    QuestManager.instance().gainItem(newItem, 1);
                    QuestManager.instance().placeItem(newItem);
                }
                QuestManager.instance().spendCash((int)newItem.cost, newItem);
                                
                // The spending totals are raised before the achievement checks, so any check that
                // reads them sees the new amounts.
                userInfo.totalSpentCash += newItem.cost;
                userInfo.totalSpentFavorPoints += newItem.favorCost;
                UserAchievement.increaseRankIfNeeded(70, true, true);
                UserAchievement.increaseRankIfNeeded(60, true, true);
                UserAchievement.increaseItemCountRankIfNeeded(true, true);                
                
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Convenience overload for a brand-new cell that replaces nothing.
     */
    public boolean canAddCell(Vertex point, int itemId) {
        return canAddCell(point, itemId, null);
    }
    
    /**
     * Placement plus affordability check for a new or replacing item. The cell must be free, and
     * the user must either meet cost, favor, group size and level (or have the item unlocked) or
     * hold at least one copy in storage. The group test adds one to the user's group size, so a
     * minGroupSize of 3 passes with a groupSize of 2. Example: cash 100 against a cost of 150
     * fails unless a stored copy exists.
     */
    public boolean canAddCell(Vertex point, int itemId, Cell replacedCell) {
        boolean result = false;
        
        if (canOccupyCell(point, itemId, replacedCell)) {
            Item item = Item.loadById(itemId);
            UserInfo userInfo = GameContext.instance().userInfo;
            int numberInStorage = BoardManager.instance().numberOfItemsInStorage(itemId);
            if ((userInfo.cash >= item.cost && 
                 userInfo.favorAmount >= item.favorCost && 
                 userInfo.groupSize + 1 >= item.minGroupSize && 
                (userInfo.getLevel() >= item.minLevel || item.isUnlocked())) || numberInStorage != 0) {
                result = true;

                // Factory limits differ by app flavour. With FASHION_STORY, reaching the limit
                // blocks only factories that cost no favor. Otherwise it blocks every factory that
                // is not a special factory.
                if (item.isFactory()) {
                    if (AppBase.FASHION_STORY()) {
                        if (hasMaxFactories() && item.favorCost == 0) {
                            result = false;
                        }
                    } else {
                        if (!item.isSpecialFactory() && hasMaxFactories()) {
                            result = false;
                        }
                    }
                }

                // Contract items can never be added through this path, and an item that has
                // reached its maxAllowed count on the board and in storage is refused.
                if (result && (item.isContract() || hasMaxItems(item))) {
                    result = false;
                }
            }
        }

        return result;
    }
        
    /**
     * Places a new cell and charges for it. Returns the new cell, or null when canAddCell fails.
     * The event and the cell both use pixel coordinates. The cell begins with state 0 and bit 8
     * set. Its start time depends on the first matching case: an item with preparation stages gets
     * 0x200 and start time 0; otherwise a constructable item gets 0x100 and start time 0;
     * otherwise a positive buildMaturity pushes the start time to now plus buildMaturity.
     */
    public Cell addCell(Vertex point, int itemId) {
        Cell cell = null;
        
        if (canAddCell(point, itemId)) {
            Item item = Item.loadById(itemId);
            if (item == null) {
                return null;
            }
                                    
            flushCachedQuantityChangesIfNecessary(item.cost);
            
            int now = GameContext.instance().now();
            ChangeEvent.AddCell event = new ChangeEvent.AddCell();
            event.time = now;
            event.x = (int)(point.x * Vertex.PIXELS_PER_GRID);
            event.z = (int)(point.z * Vertex.PIXELS_PER_GRID);
            event.itemId = itemId;
                                                
            GameContext.instance().addChangeEvent(event);

            // cell coordinates are stored multiplied by 120
            cell = new Cell((int)(point.x * Vertex.PIXELS_PER_GRID), (int)(point.z * Vertex.PIXELS_PER_GRID), itemId, now);
                                    
            cell.flags |= 8;
            cell.state = 0;
     
            // The experience bonus is read before the cell is added to the board and is queued
            // once the costs have been deducted.
            int expBonus = cell.getItem().addToWorldExperience();
                                
            // Preparation is checked first, so an item that has both preparation stages and
            // construction starts out in preparation only; prepareCell sets the construction bit
            // when the last stage finishes.
            if ((cell.getItem().preparationStages != null) && (!cell.getItem().preparationStages.isEmpty())) {
                // in preparation
                cell.flags |= 0x200;
                cell.startTime = 0;
            } else if (cell.getItem().isConstructable()) {
                // under construction
                cell.flags |= 0x100;
                cell.startTime = 0;
            } else if (cell.getItem().buildMaturity > 0) {
                cell.startTime = now + cell.getItem().buildMaturity;
            }
            
            Board.currentBoard().addCell(cell);

            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, expBonus, cell);
                    
            // A cell that is under construction is not yet counted as gained by quests;
            // buildConstructable reports it when construction completes.
            if (!cell.isUnderConstruction()) {
                QuestManager.instance().gainItem(item, 1);
            }
            QuestManager.instance().placeItem(item);
            QuestManager.instance().spendCash((int)item.cost, item);

            userInfo.totalSpentCash += item.cost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);
            UserAchievement.increaseItemCountRankIfNeeded(true, true);            
           
            // After a constructable item is placed, the activity is switched to mode 0 and the
            // Home display state.
            if (cell.getItem().isConstructable()) {
                GameActivity gvc = CallCenter.getGameActivity();
                gvc.setMode(0);
                gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
            }
            
            // The subclass hook receives the same timestamp the change event carries.
            cellAdded(cell, now);            
        }
        
        return cell;
    }
                
    /**
     * Watering is possible only on another player's board, only while that profile still has water
     * left, and only for a cell that accepts water.
     */
    public boolean canWaterCell(Cell cell) {
        return cell != null && cell.canWater() && GameContext.instance().isCurrentBoardForeign() && GameContext.instance().foreignProfileInfo.water > 0;
    }
    
    public boolean waterCell(Cell cell) {
        return waterCell(cell, true);
    }
    
    /**
     * Waters a cell and charges one unit of the visited profile's water. When sendChangeEvent is
     * false, the event and the quest notification are skipped, but the flag, the water count and
     * the rewards still change. Example: with water at 1, this call leaves 0, and a user below
     * level 10 sees the out-of-water message. Karma, cash and experience bonuses from the app
     * constants are queued on the cell.
     */
    public boolean waterCell(Cell cell, boolean sendChangeEvent) {
        boolean result = false;
        
        if (canWaterCell(cell)) {
            GameContext gcontext = GameContext.instance();
            int now = gcontext.now();
            
            if (sendChangeEvent) {
                ChangeEvent.WaterCell event = new ChangeEvent.WaterCell();
                event.time = now;
                event.x = cell.x;
                event.z = cell.z;
                event.itemId = cell.itemId;
                event.profileId = GameContext.instance().foreignProfileInfo.profileId;
                
                gcontext.addChangeEvent(event);
                
                QuestManager.instance().waterItem(Item.loadById(cell.itemId), GameContext.instance().foreignProfileInfo);            
            }
                   
            // watered
            cell.flags |= 1;
            
            gcontext.foreignProfileInfo.water = gcontext.foreignProfileInfo.water-1;
            if (gcontext.foreignProfileInfo.water == 0) {
                if (gcontext.userInfo.getLevel() < 10) {
                    CallCenter.getGameActivity().showInfoMessage(AppBase.instance().getBaseContext().getResources().getString(R.string.error_out_of_water), 0, 5);
                }
            }
            
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Karma, gcontext.appConstants.waterActionKarmaBonus, cell);
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, gcontext.appConstants.waterActionCashBonus, cell);
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, gcontext.appConstants.waterActionExpBonus, cell);
            
            gcontext.userInfo.totalWaterings++;
            UserAchievement.increaseRankIfNeeded(50, true, true);
            
            result = true;
        }
        
        return result;
    }
        
    /**
     * Reports whether the board already holds the allowed number of ordinary factories. The limit
     * is maxFactories() plus the slots unlocked through unlockSlot. Example: a base of 2 and 1
     * unlocked slot allow 3, so a third non-special factory makes this true. A limit of 0 or less
     * means no limit, and the count stops as soon as it reaches the limit.
     */
    public boolean hasMaxFactories() {           
        GameContext gcontext = GameContext.instance(); 
    
        int maxFactory = gcontext.userInfo.maxFactories() + gcontext.userInfo.slotsUnlocked;

        if (maxFactory > 0) {
            int currentFactoriesCount = 0;

            for (Cell cell : gcontext.board.cells) {
                Item item = cell.getItem();
                if (item != null && item.isFactory() && !item.isSpecialFactory()) {
                    currentFactoriesCount++;

                    if (currentFactoriesCount >= maxFactory) {
                        return true;
                    }
                }
            }
        }        
        return false;
    }

    /**
     * Counts copies of the item on the board and in storage, matching on the unrotated id so every
     * rotation of an item shares one count. A maxAllowed of 0 or less means unlimited. Example:
     * with a maxAllowed of 2, one copy on the board and one stored returns true.
     */
    public boolean hasMaxItems(ItemBase item) {
        if (item.maxAllowed <= 0) {
            return false;
        }
        
        int count = 0;
        int unrotatedItemId = item.getUnrotatedItemId();
        
        GameContext gcontext = GameContext.instance();
        for (Cell cell : gcontext.board.cells) {
            if (cell.getItem().getUnrotatedItemId() == unrotatedItemId) {
                count++;
            }            
        }
        
        if (count >= item.maxAllowed) {
            return true;
        }
        
        UserItem ui = gcontext.storedItems().get(String.valueOf(unrotatedItemId));
        if (ui != null) {
            count += ui.count;
        }
        
        if (count >= item.maxAllowed) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns the expansion definition if the user may buy it now, otherwise null. It refuses
     * while any expansion is still incomplete or this one is already owned. It then checks the
     * level and, when a permit item id is configured (non-zero), that enough permits are stored.
     * Paying with favor is judged against favorAmount only when the expansion has a positive favor
     * cost; otherwise the cash and group size rules apply.
     */
    public Expansion canAddExpansion(int expansionId, boolean withFavor) {
        GameContext gc = GameContext.instance();
        Board board = gc.board;

        if (board.incompleteUserExpansion() != null || board.userExpansion(expansionId) != null) {
            return null;
        }

        Expansion expansion = gc.expansions.get(String.valueOf(expansionId));
        if (expansion == null) {
            return null;
        }

        UserInfo userInfo = gc.userInfo;
        if (userInfo.getLevel() < expansion.minLevel) {
            return null;
        }

        if (gc.appConstants.expansionPermitId != 0) {
            if (gc.storedItems() == null) {
                return null;
            }

            UserItem permits = gc.storedItems().get(String.valueOf(gc.appConstants.expansionPermitId));
            if (expansion.numPermits > 0 && (permits == null || permits.count < expansion.numPermits)) {
                return null;
            }
        }

        // A favor purchase of an expansion whose favor cost is 0 falls through to the cash test
        // below.
        if (withFavor && expansion.favorCost > 0) {
            return (userInfo.favorAmount >= expansion.favorCost) ? expansion : null;
        }

        return (userInfo.cash >= expansion.cost && userInfo.groupSize >= expansion.groupSize) ? expansion : null;
    }

    /**
     * Buys an expansion. Its completion time is now plus the expansion's maturity. It is stored in
     * the board's map under its id as a string, and the map is flagged as changed. Payment follows
     * the same favor-or-cash choice canAddExpansion made, and the required permits are then taken
     * out of storage.
     */
    public UserExpansion addExpansion(int expansionId, boolean withFavor) {
        Expansion expansion = canAddExpansion(expansionId, withFavor);
        if (expansion == null) {
            return null;
        }

        GameContext gc = GameContext.instance();
        int now = gc.now();

        ChangeEvent.AddExpansion changeEvent = new ChangeEvent.AddExpansion();
        changeEvent.time = now;
        changeEvent.expansionId = expansionId;
        changeEvent.withFavor = withFavor;

        gc.addChangeEvent(changeEvent);

        UserExpansion userExpansion = UserExpansion.userExpansion(expansionId, expansion.maturity + now);
        gc.board.userExpansions.put(String.valueOf(expansionId), userExpansion);
        gc.board.userExpansionsChanged = true;

        UserInfo userInfo = gc.userInfo;
        if (withFavor && expansion.favorCost > 0) {
            userInfo.favorAmount -= expansion.favorCost;
            userInfo.totalSpentFavorPoints += expansion.favorCost;
            UserAchievement.increaseRankIfNeeded(60, true, true);
        } else {
            userInfo.cash -= (long)expansion.cost;
            userInfo.totalSpentCash += expansion.cost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
        }

        if (gc.appConstants.expansionPermitId != 0) {
            userInfo.unstoreItem(gc.appConstants.expansionPermitId, expansion.numPermits);
        }

        OnBoardExpansion.instance().refresh();

        return userExpansion;
    }

    /**
     * Asks the block expansion to complete and calls expand only when complete() reports false.
     */
    public void expandIfNeeded() {
        boolean completed = OnBoardBlockExpansion.instance().complete();
        if (!completed) {
            OnBoardBlockExpansion.instance().expand();
        }
    }

    /**
     * Fertilizing an expansion needs an owned, not yet complete expansion that allows fertilizing,
     * and enough favor to pay its fertilizeCost.
     */
    public boolean canFertilizeExpansion(int expansionId) {
        boolean result = false;

        UserExpansion userExpansion = GameContext.instance().board.userExpansion(expansionId);
        if (userExpansion != null && userExpansion.canFertilize()) {
            Expansion expansion = userExpansion.expansion();
            if (expansion != null && !userExpansion.isComplete()
                    && GameContext.instance().userInfo.favorAmount >= expansion.fertilizeCost) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Pays favor to fertilize an owned expansion, records the event, updates the favor totals and
     * achievements, marks the board's expansions as changed and refreshes the on-board expansion
     * display.
     */
    public boolean fertilizeExpansion(int expansionId) {
        if (!canFertilizeExpansion(expansionId)) {
            return false;
        }

        ChangeEvent.FertilizeExpansion changeEvent = new ChangeEvent.FertilizeExpansion();
        changeEvent.time = GameContext.instance().now();
        changeEvent.expansionId = expansionId;

        GameContext.instance().addChangeEvent(changeEvent);

        UserExpansion userExpansion = GameContext.instance().board.userExpansion(expansionId);
        userExpansion.fertilize();

        UserInfo userInfo = GameContext.instance().userInfo;
        userInfo.favorAmount -= userExpansion.expansion().fertilizeCost;
        userInfo.totalSpentFavorPoints += userExpansion.expansion().fertilizeCost;
        UserAchievement.increaseRankIfNeeded(70, true, true);
        UserAchievement.increaseRankIfNeeded(60, true, true);

        QuestManager.instance().fertilizeItem(Item.loadById(expansionId));

        Board.currentBoard().userExpansionsChanged = true;
        OnBoardExpansion.instance().refresh();

        return true;
    }

    /**
     * Stored counts are keyed by the unrotated item id as a string, so any rotation of an item
     * finds the same entry; an unknown item or one with no entry yields 0.
     */
    public int numberOfItemsInStorage(int itemId) {
        Item item = Item.loadById(itemId);
        if (item != null) {
            UserItem ui = GameContext.instance().storedItems().get(String.valueOf(item.getUnrotatedItemId()));
            if (ui != null) {
                return ui.count;
            }
        }
        return 0;
    }
    
    /**
     * A move must change either the position or the item id (0 keeps the item), and the cell must
     * be movable. A change of item is allowed only between items that share the same non-zero
     * group and subgroup. The target must then be free, ignoring the cell's own current footprint.
     */
    public boolean canMoveCell(Cell cell, Vertex newPoint, int newItemId) {
        boolean result = false;
        
        if (cell != null && 
            (!cell.getPoint().equals(newPoint) || (newItemId != 0 && cell.itemId != newItemId)) && 
            cell.canMove()) {
            
            if (newItemId > 0) {
                Item item = Item.loadById(cell.itemId);
                
                if (item.group == 0 || item.subgroup == 0) {
                    return result;
                }
                
                Item newItem = Item.loadById(newItemId);
                
                if (newItem == null || 
                    item.group != newItem.group || 
                    item.subgroup != newItem.subgroup) {
                    return result;
                }                
            }
            
            result = canOccupyCell(newPoint, (newItemId > 0 ? newItemId : cell.itemId), cell);
        }
        
        return result;
    }
    
    public boolean moveCell(Cell cell, Vertex newPoint, int newItemId) {
        return moveCell(cell, newPoint, newItemId, true);
    }
    
    /**
     * Moves a cell and optionally swaps its item. The event stores the old pixel position and item
     * alongside the new ones. When generateEvent is false, both the event and the cellMoved hook
     * are skipped, but the cell is still moved.
     */
    public boolean moveCell(Cell cell, Vertex newPoint, int newItemId, boolean generateEvent) {
        boolean result = false;
        
        if (canMoveCell(cell, newPoint, newItemId)) {
            int now = GameContext.instance().now();

            if (generateEvent) {
                ChangeEvent.MoveCell event = new ChangeEvent.MoveCell();
                event.time = now;
                event.x = cell.x;
                event.z = cell.z;
                event.itemId = cell.itemId;
                event.newX = (int)(newPoint.x * Vertex.PIXELS_PER_GRID);
                event.newZ = (int)(newPoint.z * Vertex.PIXELS_PER_GRID);
                event.newItemId = newItemId;

                GameContext.instance().addChangeEvent(event);
            }

            cell.x = (int)(newPoint.x * Vertex.PIXELS_PER_GRID);
            cell.z = (int)(newPoint.z * Vertex.PIXELS_PER_GRID);
            if (newItemId > 0) {
                cell.setItemId(newItemId);
            }
                    
            if (generateEvent) {
                cellMoved(cell, now);
            }
            result = true;
        } 
        
        return result;
    }
    
    /**
     * Placing an item from storage needs the same free space as a new item and at least one stored
     * copy; cost is not checked.
     */
    public boolean canUnstore(Vertex point, int itemId) {
        boolean result = false;
        
        if (canOccupyCell(point, itemId, null)) {
            Item item = Item.loadById(itemId);
            
            if (item != null) {                              
                result = hasStoredItemId(itemId);
            }
        }
        
        return result;
    }
    
    /**
     * Looks the item up by its unrotated id so any rotation matches the stored entry.
     */
    public boolean hasStoredItemId(int itemId) {
        int unRotatedItemId = Item.loadById(itemId).getUnrotatedItemId();
        UserItem ui = GameContext.instance().storedItems().get(String.valueOf(unRotatedItemId));
        return ui != null && ui.count > 0;
    }
    
    /**
     * A cell must be harvestable and the tutorial must allow harvesting it.
     */
    public boolean canHarvestCell(Cell cell) {
        return cell != null && cell.canHarvest() && TutorialParser.instance().harvestAllowedForCell(cell);
    }
    
    /**
     * Harvests with a change event and, on success, reports the harvest to the tutorial parser.
     */
    public boolean harvestCell(Cell cell) {      
        boolean result = true;
        
        if (harvestCell(cell, true)) {
            TutorialParser.instance().harvestCell(cell);
        } else {
            result = false;            
        }
        
        return result;
    }
    
    /**
     * Proceeds when the cell is watered or ready. A watered cell that is not ready only collects
     * the watering bonuses and loses its watered bit, with no harvest income. When generateEvent
     * is false, as in gather, the harvest count, achievement and quest contract updates are
     * skipped. Cash and experience are totalled locally and queued as two rewards at the end.
     */
    public boolean harvestCell(Cell cell, boolean generateEvent) {
        boolean result = false;
        
        if (cell.isWatered() || canHarvestCell(cell)) {
            GameContext gcontext = GameContext.instance();
            int now = gcontext.now();
            
            if (generateEvent) {
                ChangeEvent.HarvestCell event = new ChangeEvent.HarvestCell();
                event.time = now;
                event.x = cell.x;
                event.z = cell.z;
                event.itemId = cell.itemId;

                gcontext.addChangeEvent(event);
            }
            
            long cashBonus = 0;
            int expBonus = 0;
            // The item is loaded before any swap to harvestedItemId, so the maturity check below
            // uses the harvested item, not its replacement.
            Item item = Item.loadById(cell.itemId);

            // Read before the flags are reset below, so the watering bonus still applies after the
            // harvest clears bit 1.
            boolean wasWatered = ((cell.flags & 1) != 0);
                     
            UserInfo userInfo = gcontext.userInfo;
            
            // canHarvestCell is evaluated again here, before the cell is changed, to decide
            // whether real harvest income is paid.
            if (canHarvestCell(cell)) {
                cashBonus += cell.income();
                expBonus += cell.harvestExperience();

                UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(cell.itemId, gcontext.appConstants.masteryPointsForHarvestingItem);
                showItemMasteryRankedUpDialog(masteryResult);
                
                if (generateEvent && (item.isAnimal() || item.isTree() || item.isCrop() || item.isFactory() || item.isContract() || item.isHarvestable())){
                    userInfo.totalHarvestings++;
                    UserAchievement.increaseRankIfNeeded(10, true, true);
                    QuestManager.instance().harvestContract(item);
                }

                if (item.harvestedItemId > 0) {
                    cell.setItemId(item.harvestedItemId);
                }

                // keep only the 0x400 flag
                int showExtraFlag = cell.flags & 0x400;
                cell.flags = 0;
                cell.flags |= showExtraFlag;
                // A maturing item restarts its timer at now; an item with maturity 0 gets start
                // time 0.
                cell.setStartTime(item.maturity > 0 ? now : 0);
            }
            
            if (wasWatered) {
                // Karma goes straight to userInfo, while the watering cash and experience are
                // added to the queued rewards.
                gcontext.userInfo.karmaAmount += gcontext.appConstants.waterHarvestKarmaBonus;
                cashBonus = applyWateringBonusToCash(cashBonus, cell);
                expBonus += gcontext.appConstants.waterHarvestExperienceBonus;

                cell.flags &= ~1;
            }
            
            // The cash total is narrowed to int for the reward queue.
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int)cashBonus, cell);
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, expBonus, cell);
            result = true;
        } 
        
        return result;
    }

    // We need to allow override this method here if needed
    public long applyWateringBonusToCash(long currentCashHarvested, Cell cell) {
        // Base rule: a flat waterHarvestCashBonus from the app constants is added to whatever cash
        // the harvest produced.
        return currentCashHarvested + GameContext.instance().appConstants.waterHarvestCashBonus;
    }
        
    /**
     * Places one stored copy of an item on the board for free and returns the new cell, or null.
     * The stored entry is found by the unrotated id, but the new cell keeps the itemId passed in,
     * so a rotation chosen by the caller is kept. A count of 1 removes the entry; a larger count
     * is lowered by one.
     */
    public Cell unstore(Vertex point, int itemId) {
        Cell cell = null;     
        int unRotatedItemId = Item.loadById(itemId).getUnrotatedItemId();
        
        if (canUnstore(point, itemId)) {            
            GameContext gcontext = GameContext.instance(); 
            UserItem ui = gcontext.storedItems().get(String.valueOf(unRotatedItemId));
            
            if (ui != null && ui.count > 0) {                
                if (ui.count == 1) {
                    gcontext.storedItems().remove(String.valueOf(unRotatedItemId));
                } else {
                    ui.count--;
                }
                
                int now = gcontext.now();
                
                ChangeEvent.UnstoreCell event = new ChangeEvent.UnstoreCell();
                event.time = now;
                event.x = (int)(point.x * Vertex.PIXELS_PER_GRID);
                event.z = (int)(point.z * Vertex.PIXELS_PER_GRID);
                event.itemId = itemId;
                
                GameContext.instance().addChangeEvent(event);
                
                Item item = Item.loadById(itemId);

                // Items that mature start their timer now; others start at 0.
                cell = new Cell((int)(point.x * Vertex.PIXELS_PER_GRID), (int)(point.z * Vertex.PIXELS_PER_GRID), itemId,  (item.maturity > 0) ? now : 0);                    
                
                gcontext.board.addCell(cell);
                
                cellUnstored(cell, now);
            }
        }
        
        return cell;
    }
    
    /**
     * Sells a cell and returns false only for null. The selling price is queued as a cash reward
     * when the app has walls and ground, and added to cash directly otherwise. The event is
     * recorded before the cell leaves the board, and the cellSold hook runs after it has been
     * removed.
     */
    public boolean sellCell(Cell cell) {
        boolean result = true;
        
        if (cell == null) {
            result = false;
        } else {
            Item item = Item.loadById(cell.itemId);

            if (AppBase.HAS_WALLS_AND_GROUND()) {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int)item.sellingPrice, cell);
            } else {
                GameContext.instance().userInfo.cash += item.sellingPrice;
            }

            if (!cell.isUnderConstruction()) {
                // a cell under construction contributes no happiness or population
                GameContext.instance().userInfo.happiness -= item.happiness;
                GameContext.instance().userInfo.population -= item.population;                
            }
                        
            int now = GameContext.instance().now();        
            ChangeEvent.SellCell event = new ChangeEvent.SellCell();
            event.time = now;
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;

            GameContext.instance().addChangeEvent(event);

            removeCellFromBoard(cell);
            cellSold(cell, now);

            // Quests are told the item is gone from the board only when the cell was complete; the
            // lost item is reported in every case.
            if (!cell.isUnderConstruction() && !cell.isBeingBuilt()) {
                // only complete items count as being on board
                QuestManager.instance().haveOnBoardCompleteItem(item);
            }   
            QuestManager.instance().loseItem(cell.getItem(), 1);  
            QuestManager.instance().updateCitizensAlreadyOnBoard();
        }       
        
        return result;
    }
    
    /**
     * Moves a placed cell into storage. The cell must not be in preparation, under construction or
     * still being built at now, and its item must exist, be storable and not be a contract.
     * storeItem stores the cell's item id under its unrotated id, so rotations stack together.
     */
    public boolean storeCell(Cell cell) {
        boolean result = false;

        if (cell != null) {
            int now = GameContext.instance().now();    

            // We don't allow cells in preparation to be stored
            if (!cell.isInPreparation() && !cell.isUnderConstruction() && !cell.isBeingBuilt(now) && cell.getItem() != null && cell.getItem().isStorable() && !cell.getItem().isContract()) {    
                ChangeEvent.StoreCell event = new ChangeEvent.StoreCell();
                event.time = now;
                event.x = cell.x;
                event.z = cell.z;
                event.itemId = cell.itemId;

                GameContext.instance().addChangeEvent(event);

                removeCellFromBoard(cell);           
                storeItem(cell.itemId, 1);      
                cellStored(cell, now);     

                QuestManager.instance().haveOnBoardCompleteItem(cell.getItem());
                result = true;
            }
        }                
        
        return result;
    }
                
    /**
     * Needs a cell, enough favor for that cell's fertilize cost, and a cell that can be
     * fertilized.
     */
    public boolean canFertilizeCell(Cell cell) {        
        if (cell != null && GameContext.instance().userInfo.favorAmount >= cell.getFertilizeCost()) {
            return cell.canFertilize();
        } else {
            return false;
        }
    }
    
    /**
     * Fertilizes one cell for favor and sets bit 2. The event carries the cost only when prorated
     * fertilize costs are enabled and 0 otherwise, but favor is deducted by the cell's current
     * cost in both cases. Quest credit is given only when the cell is not dead, and it goes to the
     * contract item if one is running, otherwise to the cell's own item.
     */
    public boolean fertilizeCell(Cell cell) {
        boolean result = true;
        
        if (cell != null && canFertilizeCell(cell)) {
            GameContext gcontext = GameContext.instance();
            int now = gcontext.now();
            
            ChangeEvent.FertilizeCell event = new ChangeEvent.FertilizeCell();
            event.time = now;
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;

            if (GameContext.instance().appConstants.isProratedFertilizeCost) {
                event.fertilizeCost = cell.getFertilizeCost();
            } else {
                event.fertilizeCost = 0;
            }

            GameContext.instance().addChangeEvent(event);
            
            int fertilizeCost = cell.getFertilizeCost();
            
            gcontext.userInfo.favorAmount -= fertilizeCost;
            
            // fertilized
            cell.flags |= 2;
            
            boolean isInstantCompletion = !cell.isDead();

            gcontext.userInfo.totalSpentFavorPoints += fertilizeCost;
            if (isInstantCompletion) {              
                Item fertilizeItem;
                if (cell.secondaryItemId > 0) {
                    fertilizeItem = Item.loadById(cell.secondaryItemId);
                } else {
                    fertilizeItem = Item.loadById(cell.itemId);
                }
                QuestManager.instance().fertilizeItem(fertilizeItem);
            }

        } else {
            result = false;
        }
        
        return result;
    }

    /**
     * Checks the building against the given time, so the cost compared with favorAmount is the one
     * at that moment.
     */
    public boolean canFertilizeBuilding(Cell cell, int time) {
        return cell != null && cell.canFertilizeBuilding(time) && GameContext.instance().userInfo.favorAmount >= cell.fertilizeBuildingCost(time);
    }

    /**
     * Speeds up a building for favor: the cost is computed at now and passed to adjustFavorAmount,
     * as in fertilizeAll and unlockSlot, and the cell's start time is reset to now before its view
     * is refreshed.
     */
    public boolean fertilizeBuilding(Cell cell) {
        boolean result = false;
        GameContext gcontext = GameContext.instance();
        int now = gcontext.now();

        if (canFertilizeBuilding(cell, now)) {
            ChangeEvent.FertilizeBuilding event = new ChangeEvent.FertilizeBuilding();
            event.time = now;
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
            gcontext.addChangeEvent(event);

            gcontext.userInfo.adjustFavorAmount(cell.fertilizeBuildingCost(now));
            cell.startTime = now;
            cell.refreshView();

            QuestManager.instance().fertilizeItem(Item.loadById(cell.itemId));
            result = true;
        }

        return result;

    }

    /**
     * Delegates entirely to the cell's own rule.
     */
    public boolean canHarvestContractCell(Cell cell) {
        return cell.canHarvestContract();
    }
    
    /**
     * Collects a finished contract. The income comes from the contract's secondary item, scaled by
     * the user's mastery multiplier for that item and truncated to int. Example: an income of 50
     * with a multiplier of 1.2 gives 60 cash. Watering bonuses are added when the cell is watered.
     * Afterwards the contract fields and flags are cleared, leaving the cell ready for a new
     * contract.
     */
    public boolean harvestContractCell(Cell cell) {
        boolean result = false;
        
        if (canHarvestContractCell(cell)) {
            GameContext gcontext = GameContext.instance();

            ChangeEvent.HarvestContractCell event = new ChangeEvent.HarvestContractCell();
            event.time = gcontext.now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;

            gcontext.addChangeEvent(event);

            int cashBonus = 0;
            int experienceBonus = 0;

            UserInfo userInfo = gcontext.userInfo;
            Item secondaryItem = Item.loadById(cell.secondaryItemId);

            if (cell.isWatered()) {
                cashBonus += gcontext.appConstants.waterHarvestCashBonus;
                experienceBonus += gcontext.appConstants.waterHarvestExperienceBonus;
                userInfo.karmaAmount += gcontext.appConstants.waterHarvestKarmaBonus;
            }

            cashBonus += (int)(secondaryItem.income * UserItemMastery.incomeMultiplier(secondaryItem.id));
            experienceBonus += secondaryItem.harvestExperience;

            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, cashBonus, cell);
            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, experienceBonus, cell);

            UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(cell.secondaryItemId, gcontext.appConstants.masteryPointsForHarvestingItem);
            showItemMasteryRankedUpDialog(masteryResult);
                                    
            TutorialParser.instance().harvestContract(secondaryItem.id);
            QuestManager.instance().harvestContract(secondaryItem);
                        
            cell.secondaryItemId = 0;
            cell.state = 0;
            cell.startTime = 0;
            cell.flags = 0;
                      
            // Unlike bulk gathering, a contract harvest always counts toward the harvest total.
            userInfo.totalHarvestings++;
            UserAchievement.increaseRankIfNeeded(10, true, true);
            
            result = true;
        }
        
        return result;
    }
    
    /**
     * Scans every cell and stops at the first one that can be fertilized.
     */
    public boolean existsSomethingToFertilize() {            
        List<Cell> cells = GameContext.instance().board.getCells();

        for (Cell cell : cells) {
            if (cell.canFertilize()) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Builds the list a fertilize-all dialog works on. The optional first cell goes first without
     * any checks and is excluded from the scan by matching x, z and itemId, so it never appears
     * twice. Only fertilizable factories that are not make-up stations are collected. With
     * retrieveDeadCells, only dead cells are kept; otherwise only living cells whose progress lies
     * strictly between 0 and 1.
     */
    public List<Cell> cellsToFertilize(boolean retrieveDeadCells, Cell optionalFirstCell) {        
        List<Cell> arrayCellsToFertilize = new ArrayList<Cell>();
        
        if (optionalFirstCell != null) {
            arrayCellsToFertilize.add(optionalFirstCell);
        }
        
        List<Cell> cells = GameContext.instance().board.getCells();
        
        for (Cell cell : cells) {
            if (cell != null && cell.getItem().isFactory() && !cell.getItem().isMakeUpStation() && cell.canFertilize() && (optionalFirstCell == null || optionalFirstCell.x != cell.x || optionalFirstCell.z != cell.z || optionalFirstCell.itemId != cell.itemId)) {
                if (retrieveDeadCells) {
                    if (cell.isDead()) {
                        arrayCellsToFertilize.add(cell);
                    }
                } else if (!cell.isDead() && cell.percentCompleted() < 1.0f && cell.percentCompleted() > 0.0f) {
                    arrayCellsToFertilize.add(cell);
                }
            }
        }
        
        return arrayCellsToFertilize;
    }

    public boolean isFertilizeAllSupported() {
        return true;
    }

    public int fertilizeAll() {
        return fertilizeAll(null);
    }

    /**
     * With no list, the fixed price of the configured fertilize-all item covers the whole board.
     * With a list, the cost is the sum of each listed cell's fertilize cost, computed before any
     * cell is checked, so it includes cells that canFertilize later skips. A total of 0 returns
     * Failed, a shortfall returns InsufficientFavor, and a pass that fertilizes nothing returns
     * NoTarget without charging.
     */
    public int fertilizeAll(List<Cell> cellsToFertilize) {
        int result = BoardManagerResultFailed;
        int totalFertilizeCost = 0;
        boolean useFixedCost;

        if (cellsToFertilize == null) {
            // fixed cost: the fertilize-all item's price covers every cell on the board
            useFixedCost = true;
            totalFertilizeCost = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId).favorCost;
            cellsToFertilize = GameContext.instance().board.cells;
        } else {
            // if it is a dynamic cost amount we calculate it first based on the arraylist passed in
            useFixedCost = false;
            for (Cell cell : cellsToFertilize) {
                totalFertilizeCost += cell.getFertilizeCost();
            }
        }

        if (totalFertilizeCost > 0) {
            if (GameContext.instance().userInfo.favorAmount < totalFertilizeCost) {
                result = BoardManagerResultInsufficientFavor;
            } else {
                boolean fertilizedSomething = false;
                // Quest notifications are collected here and sent only after the event is recorded
                // and the favor charged.
                List<Item> questItems = new ArrayList<Item>();

                for (Cell cell : cellsToFertilize) {
                    if (cell.canFertilize()) {

                        boolean isInstantCompletion = !cell.isDead();
                        fertilizedSomething = true;
                        // fertilized
                        cell.flags |= 2;

                        if (isInstantCompletion) {
                            Item fertilizeItem;
                            if (cell.secondaryItemId > 0) {
                                fertilizeItem = Item.loadById(cell.secondaryItemId);
                            } else {
                                fertilizeItem = Item.loadById(cell.itemId);
                            }

                            questItems.add(fertilizeItem);
                        }
                    }
                }

                if (fertilizedSomething) {
                    ChangeEvent event;
                    if (useFixedCost) {
                        event = new ChangeEvent.FertilizeAll();
                    } else {
                        event = new ChangeEvent.FertilizeAllWithVariableCost();
                        ((ChangeEvent.FertilizeAllWithVariableCost) event).cellsFertilized = cellsToFertilize;
                        ((ChangeEvent.FertilizeAllWithVariableCost) event).fertilizeCost = totalFertilizeCost;
                    }

                    GameContext.instance().addChangeEvent(event);
                    GameContext.instance().userInfo.adjustFavorAmount(totalFertilizeCost);

                    for (Item fertilizeItem : questItems) {
                        QuestManager.instance().fertilizeItem(fertilizeItem);
                    }
                    result = BoardManagerResultSuccess;
                } else {
                    result = BoardManagerResultNoTarget;
                }
            }
        }
        return result;
    }

    /**
     * Upper bound used to thin out floating harvest labels during bulk gathering.
     */
    protected static final int MAX_ANIMATED_LABELS_TO_SHOW = 10;
    
    /**
     * Harvests every cell the reflective cellSelector accepts and records one aggregate event
     * instead of one per cell. A reflection error on a cell is swallowed, and that cell is treated
     * as not selected. Favor for the gather item is taken only when something was gathered. It
     * returns Success, NoTarget or InsufficientFavor.
     */
    protected int gather(int itemId, ChangeEvent event, Method cellSelector) {
        Item gatherItem = Item.loadById(itemId);
        int result = BoardManagerResultFailed;
        if (GameContext.instance().userInfo.favorAmount < gatherItem.favorCost) {
            result = BoardManagerResultInsufficientFavor;
        } else {
            int numberOfCanGatheredCells = 0;
            List<Cell> cells = GameContext.instance().board.getCells();
            for (Cell cell : cells) {
                try {
                    if ((Boolean)cellSelector.invoke(cell)) {
                        numberOfCanGatheredCells++;
                    }
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
            
            int everyNthLabelToShow;           
            // The division is integer, so 35 selected cells give 3 and a label appears on board
            // indices divisible by 3. Fewer than 10 cells give 0, which is raised to 1, so every
            // harvested cell gets a label. Because the modulo uses the board index, not the count
            // of harvested cells, the number of labels shown can differ from 10.
            everyNthLabelToShow = (int)Math.max(Math.floor(numberOfCanGatheredCells / MAX_ANIMATED_LABELS_TO_SHOW), 1);
            
            int gatheredSomething = 0;
            int userLevel = GameContext.instance().userInfo.getLevel();
            int experience = GameContext.instance().userInfo.experience;
            for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
                Cell cell = cells.get(cellIndex);
                // Cash and experience are sampled before each harvest, so the label shows this
                // cell's change in those values across the harvestCell call.
                long oldCoins = GameContext.instance().userInfo.cash;
                int oldExperience = GameContext.instance().userInfo.experience;
                try {
                    if ((Boolean)cellSelector.invoke(cell)) {
                        gatheredSomething++;
                        // Harvesting without an event keeps per-cell events out of the log; the
                        // aggregate event below stands for them.
                        if (!harvestCell(cell, false)) {
                            Log.d("Storm8", "How can we failed to harvest [" + cell + "] that is ready to be harvested??");
                        } else {
                            if ((everyNthLabelToShow == 1) || (cellIndex % everyNthLabelToShow == 0)) {
                                List<Long> animationData = BoardManager.setupHarvestAnimationData(cell.itemId, GameContext.instance().userInfo.cash - oldCoins, GameContext.instance().userInfo.experience - oldExperience, userLevel, GameContext.instance().appConstants.masteryPointsForHarvestingItem);
                                CallCenter.getGameActivity().addNewAnimatedLabel(animationData, cell.getPoint());
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
            CallCenter.getGameActivity().showDynamicAnimatedLabels();
            if (gatheredSomething > 0) {
                event.time = GameContext.instance().now();
                GameContext.instance().addChangeEvent(event);
                GameContext.instance().userInfo.favorAmount -= gatherItem.favorCost;
            }
            result = (gatheredSomething > 0) ? BoardManagerResultSuccess : BoardManagerResultNoTarget;
        }
        return result;
    }
        
    /**
     * Gathers every cell whose no-argument canGather method returns true, using the configured
     * gather item's favor price. A failed method lookup leaves the result at Failed.
     */
    public int gatherAllAnimalsTrees() {
        int result = BoardManagerResultFailed;
        try {
           Method canGather = Cell.class.getMethod("canGather", (Class[])null);
           result = gather(GameContext.instance().appConstants.gatherAllAnimalsTreesItemId, new ChangeEvent.GatherAllAnimalsTrees(), canGather);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        return result;
    }
    
    /**
     * Same as gatherAllAnimalsTrees but selects cells by canGatherWateredBuildings and uses the
     * watered-building gather item.
     */
    public int gatherAllWateredBuildings() {
        int result = BoardManagerResultFailed;
        try {
           Method canGather = Cell.class.getMethod("canGatherWateredBuildings", (Class[])null);
           result = gather(GameContext.instance().appConstants.gatherAllWateredBuildingItemId, new ChangeEvent.GatherAllWateredBuildings(), canGather);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        return result;
    }

    /**
     * No cached quantity changes exist in the base class, so there is nothing to flush.
     */
    public void flushCachedQuantityChanges() {
    }

    /**
     * The base class caches no cash changes, so the delta is 0.
     */
    public int cachedCashDelta() {
        return 0;
    }

    /**
     * Flushes only when the cost exceeds cash minus the cached delta. Example: cash 100, cached
     * delta 30 and cost 80 gives 80 > 70, so a flush happens; with a cost of 70 it does not.
     */
    public void flushCachedQuantityChangesIfNecessary(long cost) {
        if (cost > (GameContext.instance().userInfo.cash - cachedCashDelta())) {
            flushCachedQuantityChanges();
        }
    }
    
    /**
     * Accepts any object and forwards only GainMasteryResult instances; anything else, null
     * included, is ignored.
     */
    public static void showItemMasteryRankedUpDialog(Object result) {
        if (result instanceof UserInfo.GainMasteryResult) {
            BoardManagerBase.showItemMasteryRankedUpDialog((UserInfo.GainMasteryResult)result);
        }
    }
    
    /**
     * Shows the mastery dialog only when gaining mastery succeeded and raised the rank. The
     * mastery definitions per item are a list starting at index 0 while levels start at 1, so
     * mastery level 2 reads entry 1.
     */
    public static void showItemMasteryRankedUpDialog(UserInfo.GainMasteryResult result) {
        if (result == null) {
            return;
        }
        if (result.success && result.rankedUp) {
            String itemIdString = String.valueOf(result.itemId);
            UserItemMastery userItemMastery = GameContext.instance().userItemMastery.get(itemIdString);
            ItemMastery itemMastery = GameContext.instance().itemMastery.get(itemIdString).get(userItemMastery.masteryLevel - 1);
            ItemMasteryDialogView itemMasteryDialogView = new ItemMasteryDialogView(CallCenter.getGameActivity(), userItemMastery, itemMastery);
            ViewUtil.showOverlay(itemMasteryDialogView);
        }
    }
            
    /**
     * Resetting only refreshes the on-board expansion view.
     */
    public void reset() {
        OnBoardExpansion.instance().refreshView();
    }

    /**
     * Returns the cells whose item matches the category and subcategory. A cell under construction
     * or still being built is judged by its base item, so it is grouped with what it will become.
     * Null cells and cells without an item are skipped.
     */
    public List<Cell> getCells(int category, int subcategory) {
        ArrayList<Cell> matchingCells = new ArrayList<Cell>();
        List<Cell> cells = Board.currentBoard().getCells();
        for (Cell cell : cells) {
            if (cell != null) {
                Item cellItem = cell.getItem();
                if (cellItem != null) {
                    if (cell.isUnderConstruction() || cell.isBeingBuilt())   {
                        cellItem = cellItem.baseItem();
                    }
                    if (cellItem != null && cellItem.category == category && cellItem.subcategory == subcategory) {
                        matchingCells.add(cell);
                    }
                }
            }
        }
        return matchingCells;
    }
    
    public static List<Long> setupHarvestAnimationData(int itemId, long cash, long experience, int userLevel, int masteryProgressBonus) {
        Item item = Item.loadById(itemId);
        LinkedList<Long> data = new LinkedList<Long>();

        // each value is followed by the drawable resource id of its icon
        data.add(new Long(cash));            
        // The list is four entries, or six when the mastery pair is added; the mastery pair
        // appears only at or above the minimum level for item mastery and for items that have
        // mastery.
        data.add(new Long(2130837562L));
        data.add(new Long(experience));  
        data.add(new Long(2130837775L));
        if (userLevel >= GameContext.instance().appConstants.minimumLevelForItemMastery && item.hasItemMastery()) {
            data.add(new Long(masteryProgressBonus));            
            data.add(new Long(2130837935L));
        }
        return data;
    }

    /**
     * Wall types are numbered from 1 and rotations from 0, so rotation 0 maps to wall type 1;
     * getItemRotationForWallType reverses this.
     */
    public int wallTypeForItemRotation(int rotation) {
        return rotation + 1;
    }
    
    /**
     * Stores the items and then stamps the sender's name on the stored entry, found by the
     * unrotated id. It returns false only when the underlying storeItem fails.
     */
    public boolean storeItem(int itemId, int quantity, String senderName) {
        boolean result;
        
        if (storeItem(itemId, quantity)) {
            if (itemId > 0) {
                Item item = Item.loadById(itemId);
                HashMap<String, UserItem> userItems = GameContext.instance().storedItems();
                int unrotatedItemId = item.getUnrotatedItemId();
                if (item != null) {                    
                    UserItem ui = userItems.get(String.valueOf(unrotatedItemId));
                    if (ui != null) { 
                        ui.giftName = senderName;
                    }
                }
            }
            result = true;
        } else {
            result = false;
        }
        
        return result;
    }
    
    public boolean storeItem(Item item) {
        return storeItem(item.id, 1);
    }
    
    /**
     * Adds quantity to the stored entry for the item's unrotated id, creating the entry with an
     * empty gift name if none exists, and records the store time in both cases. Non-positive ids,
     * unknown items and non-storable items return false and change nothing.
     */
    public boolean storeItem(int itemId, int quantity) {
        boolean result = true;
    
        if (itemId > 0) {
            Item item = Item.loadById(itemId);
            if (item != null && item.isStorable()) {                                
                HashMap<String, UserItem> userItems = GameContext.instance().storedItems();
                int unrotatedItemId = item.getUnrotatedItemId();

                UserItem ui = userItems.get(String.valueOf(unrotatedItemId));
                if (ui != null) {                    
                    ui.count += quantity;   
                    ui.lastStoredTime = GameContext.instance().now(); 
                } else {
                    ui = new UserItem();
                    ui.itemId = unrotatedItemId;
                    ui.count = quantity;
                    ui.giftName = "";
                    ui.lastStoredTime = GameContext.instance().now();
                    userItems.put(String.valueOf(unrotatedItemId), ui);
                }
                
                UserAchievement.increaseItemCountRankIfNeeded(true, true);
            } else {
                result = false;
            }
        } else {
            result = false;
        }   
        
        return result;
    }
    
    public boolean storeItem(int itemId) {
        return storeItem(itemId, 1);
    }
    
    /**
     * Same affordability rules as canAddCell, applied to the contract item, except that a stored
     * copy does not help and the group size is compared without adding one.
     */
    public boolean canStartContractCell(Cell cell, int secondaryItemId) {
        boolean result = false;
        
        if (cell.canStartContractWithSecondaryItemId(secondaryItemId)) {
            UserInfo userInfo = GameContext.instance().userInfo;
            Item secondaryItem = Item.loadById(secondaryItemId);
            if (userInfo.cash >= secondaryItem.cost &&
                userInfo.favorAmount >= secondaryItem.favorCost && 
                userInfo.groupSize >= secondaryItem.minGroupSize &&
                (userInfo.getLevel() >= secondaryItem.minLevel || secondaryItem.isUnlocked())) {
                result = true;
            }            
        }
        
        return result;
    }
    
    /**
     * Starts a contract on a cell and charges for it. A contract without preparation stages grants
     * its experience and planting mastery at once. An easy item with stages skips straight to the
     * final stage and starts its timer, granting the same rewards. Otherwise the timer starts now
     * only when there are no preprocessing stages, and prepareContractCell starts it later.
     */
    public boolean startContractCell(Cell cell, int secondaryItemId) {
        boolean result = false;
        
        if (canStartContractCell(cell, secondaryItemId)) {
            Item secondaryItem = Item.loadById(secondaryItemId);
            
            flushCachedQuantityChangesIfNecessary(secondaryItem.cost);
            
            ChangeEvent.StartContractCell event = new ChangeEvent.StartContractCell();
            event.time = GameContext.instance().now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
            event.secondaryItemId = secondaryItemId;
                    
            GameContext.instance().addChangeEvent(event);
            
            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash -= secondaryItem.cost;
            userInfo.favorAmount -= secondaryItem.favorCost;
            
            int expBonus = 0;
            // The stage check here and the easy-item branch below cannot both grant experience,
            // because the easy branch needs at least one stage.
            if (secondaryItem.preparationStages == null || (secondaryItem.preparationStages.size() == 0)) {
                expBonus = secondaryItem.experience;
                UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
                showItemMasteryRankedUpDialog(masteryResult);
            }   
            
            QuestManager.instance().startContract(secondaryItem);
            QuestManager.instance().spendCash((int)secondaryItem.cost, secondaryItem);
                        
            cell.secondaryItemId = secondaryItemId;
            cell.setState(0);
            cell.setStartTime(0);
            
            int stages = (secondaryItem.preparationStages == null) ? 0 : secondaryItem.preparationStages.size();            
            if (cell.getItem().isEasy() && stages > 0) {
                cell.setState(stages);
                cell.setStartTime(GameContext.instance().now());

                expBonus = secondaryItem.experience;
                UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
                showItemMasteryRankedUpDialog(masteryResult);
            } else if (secondaryItem.getPreprocessingStageCount() <= 0) {
                cell.setStartTime(GameContext.instance().now());
            }

            Item cellItem = cell.getItem();
            // For a virtual cell in the FASHION_STORY flavour, experience is added to userInfo
            // directly instead of being queued.
            if (!cellItem.isVirtual()) {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, expBonus, cell);
            } else if (AppBase.FASHION_STORY()) {
                userInfo.setExperience(userInfo.experience + expBonus);
            } else {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, expBonus, cell);
            }
            
            userInfo.totalSpentCash += secondaryItem.cost;
            userInfo.totalSpentFavorPoints += secondaryItem.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);
                        
            result = true;
        }
        
        return result;
    }

    public void refreshAllCells() {
        GameContext.instance().board.refreshAll();
    }
    
    public boolean canClearContractCell(Cell cell) {
        return cell.canClearContract();
    }
    
    /**
     * Clears a contract without any refund, resetting the secondary item, state, start time and
     * flags.
     */
    public boolean clearContractCell(Cell cell) {
        boolean result = false;
        
        if (canClearContractCell(cell)) {           
            ChangeEvent.ClearContractCell event = new ChangeEvent.ClearContractCell();
            event.time = GameContext.instance().now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
            
            GameContext.instance().addChangeEvent(event);   
            
            cell.secondaryItemId = 0;
            cell.setState(0);
            cell.setStartTime(0);
            cell.flags = 0;
                        
            result = true;
        }
        
        return result;
    }

    public int getItemRotationForWallType(int wallType) {
        return wallType - 1;
    }
    
    public boolean canCancelContract(Cell cell) {
        return cell.canCancelContract();
    }
    
    /**
     * Cancels a running contract and refunds a percentage of the contract item's cost. Example: a
     * cost of 200 with a 50 percent refund returns 100 cash; the result is truncated to int. The
     * cell's contract fields and flags are then cleared.
     */
    public boolean cancelContract(Cell cell) {
        boolean result = false;
        
        if (canCancelContract(cell)) {
            ChangeEvent.CancelContractCell event = new ChangeEvent.CancelContractCell();
            event.time = GameContext.instance().now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
            
            GameContext.instance().addChangeEvent(event);
            
            Item secondaryItem = Item.loadById(cell.secondaryItemId);
            
            UserInfo userInfo = GameContext.instance().userInfo;
            AppConstants appConstants = GameContext.instance().appConstants;
            userInfo.cash += (int)(secondaryItem.cost * (appConstants.cancelFactoryContractRefundPercentage) / 100);
            
            cell.secondaryItemId = 0;
            cell.state = 0;
            cell.startTime = 0;
            cell.flags = 0;
            
            result = true;
        }
        
        return result;
    }
    
    /**
     * A cell can advance a contract preparation step when the tutorial allows it, the factory has
     * a live contract, stages remain, and the item is not easy. A step that has started and is
     * still maturing blocks the next one unless bit 2 (fertilized) is set. Example: a start time
     * of 1000, maturity 60 and multiplier 2 block it until 1120.
     */
    boolean canPrepareContractCell(Cell cell) {
        boolean result = false;
        
        if (TutorialParser.instance().prepareAllowedForCell(cell)) {
            // if cell has a contract, it's time did not run out, has prep stages, and is not an easycooking style contract
            if (cell.isFactoryWithContract() && !cell.isDead()) {
                List<StormHashMap> stages = cell.getSecondaryItem().preparationStages;
            
                if (stages != null && cell.state < stages.size() && !cell.getItem().isEasy()) {
                    // check if the cell's step has been created but not finished
                    if ((cell.startTime > 0) && (GameContext.instance().now() < (cell.startTime + (cell.getSecondaryItem().maturity * cell.getItem().getMaturityMultiplier()))) && ((cell.flags & 2) == 0)) {
                        return result;
                    } 
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Advances a contract preparation stage. When state reaches the preprocessing stage count, the
     * contract's timer starts now. Each step grants an even share of the contract's experience
     * using integer division, so 100 experience over 3 stages gives 33 per step. Planting mastery
     * is granted and the tutorial is told of the step.
     */
    public boolean prepareContractCell(Cell cell) {
        boolean result;
        
        if (!canPrepareContractCell(cell)) {
            result = false;
        } else {
            ChangeEvent.PrepareContractCell event = new ChangeEvent.PrepareContractCell();
            event.time = GameContext.instance().now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;

            GameContext.instance().addChangeEvent(event);

            cell.state++;
            
            if (cell.state == cell.getSecondaryItem().getPreprocessingStageCount()) {
                cell.startTime = GameContext.instance().now();
            }

            InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience,
                                                   cell.getSecondaryItem().experience / cell.getSecondaryItem().preparationStages.size(), cell);
                                                   
            UserInfo userInfo = GameContext.instance().userInfo;
            UserInfo.GainMasteryResult masteryResult = userInfo.gainMastery(cell.secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
            showItemMasteryRankedUpDialog(masteryResult);
            
            TutorialParser.instance().advancePreparationOnCell(cell);

            cell.refreshView();

            result = true;
        }
        
        return result;
    }

    /**
     * Building needs every part to be in storage and the cell to be under construction.
     */
    public boolean canBuildConstructable(Cell cell) {
        return (missingParts(cell.itemId).isEmpty() && cell.isUnderConstruction());
    }

    /**
     * Finishes construction: it clears the construction bit and starts the timer (at now plus
     * buildMaturity when that is positive). It then reports the item as gained, which addCell
     * deferred, and removes each part's required quantity from storage before queuing the finish
     * experience.
     */
    public boolean buildConstructable(Cell cell) {
        boolean result = true;
        
        if (!canBuildConstructable(cell)) {
            result = false;
        } else {
            ChangeEvent.BuildConstructable event = new ChangeEvent.BuildConstructable();
            event.time = GameContext.instance().now();
            event.x = cell.x;
            event.z = cell.z;
            event.itemId = cell.itemId;
            
            GameContext.instance().addChangeEvent(event);     
            
            // no longer under construction
            cell.flags &= ~0x100;
            if ((cell.getItem() != null) && (cell.getItem().buildMaturity > 0)) {
                cell.startTime = event.time + cell.getItem().buildMaturity; 
            } else {
                cell.startTime = event.time;
            }
            
            QuestManager.instance().gainItem(cell.getItem(), 1);

            UserInfo userInfo = GameContext.instance().userInfo;
            
            Item item = cell.getItem();
            
            for(String part_item_id: cell.getItem().parts().keySet()){
                int quantity = item.parts().getDictionary(part_item_id).getInt("quantity");
                
                // Take materials out of store                
                userInfo.unstoreItem(Integer.valueOf(part_item_id), quantity);
            }
                        
            UserAchievement.increaseItemCountRankIfNeeded(true, true);
                   
            List<Integer> exps = item.netFinishExperience();            
            for (int exp : exps) {
                InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, exp, cell);
            }               
        }
        
        return result;
    }
                
    /**
     * Called by InteractiveReward when a queued reward is collected. Experience raises the
     * displayed experience value, not the experience field. Food moves from pending into the food
     * total. Karma also refreshes the karma bar. Other reward types are ignored.
     */
    @Override
    public void rewardCollected(InteractiveReward.RewardType type, int value) {
        GameContext gcontext = GameContext.instance();
        
        switch (type) {
            case Experience:
                int newExperience = gcontext.userInfo.displayExperience + value;
                gcontext.userInfo.setDisplayExperience(newExperience);      
                break;
                
            case Cash:
                gcontext.userInfo.cash += value;
                break;
                
            case Food:
                gcontext.userInfo.food += value;                
                gcontext.userInfo.pendingFood -= value;
                break;

            case Karma:
                gcontext.userInfo.karmaAmount += value;  
                CallCenter.getGameActivity().updateKarmaBar();               
                break;                
        }
    }
    
    /**
     * Returns a map of the parts still needed, keyed by part id, each with its shortfall and name.
     * Example: needing 5 of a part with 2 stored gives a quantity of 3; parts already covered are
     * left out. An item without parts gives an empty map, which canBuildConstructable and
     * updateCell read as nothing missing.
     */
    public StormHashMap missingParts(int item_id){     
        Item item = Item.loadById(item_id);
        StormHashMap missingParts;
        if(item.parts() == null){
            missingParts = new StormHashMap();
        }
        else{
            StormHashMap parts = item.parts();
            missingParts = new StormHashMap();

            for(String part_item_id: parts.keySet()){
                int quantity = parts.getDictionary(part_item_id).getInt("quantity");

                int numberOfItemsInStorage = numberOfItemsInStorage(Integer.valueOf(part_item_id));

                int difference = quantity - numberOfItemsInStorage;
                if(difference > 0){
                    StormHashMap tmpDict = new StormHashMap();
                    tmpDict.put("quantity", difference);
                    tmpDict.put("name", Item.loadById(Integer.valueOf(part_item_id)).name);
                    missingParts.put(part_item_id, tmpDict);
                }
            }
        }

        return missingParts;
    }

    ////////////////////////////////// MUSIC PLAYER

    public DjSet getCurrentDjSet() {
        return null;
    }

    ////////////////////////////////// STORE

    public HashMap<Integer, HashMap<Integer, Integer>> itemCountByCategory() {        
        // Counts items per category and subcategory in a fixed 10 by 6 grid, ignoring items
        // outside it. Board cells count only when complete; stored copies add their full count.
        // The returned map holds only non-zero counts, so a category with nothing in it has no
        // entry at all.
        final int NUM_CATEGORIES = 10;
        final int NUM_SUBCATEGORIES = 6;
        
        int[][] counts = new int[NUM_CATEGORIES][NUM_SUBCATEGORIES];

        for (Cell cell : GameContext.instance().board.cells) {
            if (cell.getItem() == null) {
                continue;
            }
            
            int category = cell.getItem().category;
            int subcategory = cell.getItem().subcategory;
            
            if (category >= 0 && subcategory >= 0 && category < NUM_CATEGORIES && subcategory < NUM_SUBCATEGORIES && !cell.isUnderConstruction() && !cell.isBeingBuilt()) {
                counts[category][subcategory]++;
            }
        }        
        
        for (UserItem userItem : GameContext.instance().storedItems().values()) {
            if (userItem == null) {
                continue;
            }
            
            int count = userItem.count;
            if (count > 0) {
                Item item = Item.loadById(userItem.itemId);            
                int category = item.category;
                int subcategory = item.subcategory;
                if (category >= 0 && subcategory >= 0 && category < NUM_CATEGORIES && subcategory < NUM_SUBCATEGORIES) {
                    counts[category][subcategory] += count;
                }
            }
        }     
        
        HashMap<Integer,HashMap<Integer,Integer>> countBySubcategoryByCategory = new HashMap<Integer,HashMap<Integer,Integer>>();
        
        for (int categoryIndex = 0; categoryIndex < NUM_CATEGORIES; categoryIndex++) {
            Integer categoryInteger = new Integer(categoryIndex);
            
            for (int subcategoryIndex = 0; subcategoryIndex < NUM_SUBCATEGORIES; subcategoryIndex++) {                
                if (counts[categoryIndex][subcategoryIndex] > 0) {                    
                    HashMap<Integer,Integer> countBySubcategory = countBySubcategoryByCategory.get(categoryInteger);
                    
                    if (countBySubcategory == null) {
                        countBySubcategory = new HashMap<Integer,Integer>();  
                        countBySubcategoryByCategory.put(categoryInteger, countBySubcategory);
                    }
                    
                    Integer subcategoryInteger = new Integer(subcategoryIndex);
                    countBySubcategory.put(subcategoryInteger, new Integer(counts[categoryIndex][subcategoryIndex]));
                }
            }
        }                   
        
        return countBySubcategoryByCategory;
    }

    /**
     * Unlocks one more factory slot for favor, which raises the limit hasMaxFactories checks. If
     * favor is short, the insufficient-favor dialog is shown and nothing changes.
     */
    public boolean unlockSlot(int cost) {
        boolean result;
        if (cost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(CallCenter.getGameActivity(), "dialogInsufficientFP");
            result = false;
        } else {
            ChangeEvent.UnlockSlot event = new ChangeEvent.UnlockSlot();
            event.time = GameContext.instance().now();
            GameContext.instance().addChangeEvent(event);
            
            GameContext.instance().userInfo.slotsUnlocked++;
            GameContext.instance().userInfo.adjustFavorAmount(cost);
            result = true;                        
        }
        
        return result;
    }
    
    //////////////////////////// STUBS
    
    public void cellMoved(Cell cell, int now) {
    }
    
    /**
     * Hook run at the end of addCell with the event's timestamp; empty here. The hooks below work
     * the same way for unstore, store and sell.
     */
    public void cellAdded(Cell cell, int now) {
    }
    
    public void cellUnstored(Cell cell, int now) {
    }
    
    public void cellStored(Cell cell, int now) {
    }
    
    /**
     * Runs after the cell has already been removed from the board.
     */
    public void cellSold(Cell cell, int now) {
    }          

    /**
     * Adds every non-zero stored count into the map, keyed by the stored item id as an Integer,
     * summing with any count already present.
     */
    private void addOffBoardItemCountsToDictionary(HashMap<Integer, Integer> itemCounts) {
        for (UserItem userItem : GameContext.instance().storedItems().values()) {
            if (userItem.count != 0) {
                int count = userItem.count;
                if (itemCounts.containsKey(userItem.itemId)) {
                    count += itemCounts.get(userItem.itemId);
                }
                itemCounts.put(userItem.itemId, count);
            }
        }
    }

    public HashMap<Integer, Integer> offBoardItemCounts() {
        HashMap<Integer, Integer> itemCounts = new HashMap<Integer, Integer>();
        addOffBoardItemCountsToDictionary(itemCounts);
        return itemCounts;
    }

    /**
     * Starts from the board's own counts and adds the stored ones on top of them.
     */
    public HashMap<Integer, Integer> onAndOffBoardItemCounts() {
        HashMap<Integer, Integer> itemCounts = GameContext.instance().board.itemCounts();
        addOffBoardItemCountsToDictionary(itemCounts);
        return itemCounts;
    }
    
    public HashMap<String, Integer> numberOfCitizensForEachCitizenType() {
        return null;
    }
    
    /**
     * A stored copy makes the answer true whatever it costs; otherwise cost, favor, group size and
     * level (or unlock) must all pass. The storage lookup uses the id as given, not the unrotated
     * one.
     */
    public boolean canUnstoreOrBuyItemId(int itemId) {
        boolean result = true;
        UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(itemId));
        if (userItem == null || userItem.count <= 0) {
            UserInfo userInfo = GameContext.instance().userInfo;
            Item item = Item.loadById(itemId);

            if (userInfo.cash < item.cost) {
                result = false;
            } else if (userInfo.favorAmount < item.favorCost) {
                result = false;
            } else if (userInfo.groupSize < item.minGroupSize) {
                result = false;
            } else if (userInfo.getLevel() < item.minLevel && !item.isUnlocked()) {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * The return value says whether the item was paid for: a stored copy is used up and returns
     * false, and a purchase charges cash and favor and returns true. Using a stored copy lowers
     * its count without removing the entry, refreshes the market tab mode when bit 4 of the item's
     * flags is set, and always updates the market tab view.
     */
    public boolean unstoreOrBuyItemId(int itemId) {
        boolean result = true;
        UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(itemId));
        if (userItem != null && userItem.count > 0) {
            userItem.count -= 1;
            Item item = Item.loadById(userItem.itemId);            
            if ((item.flags & 4) != 0) {
                CallCenter.getGameActivity().refreshMarketTabMode();
            }
            CallCenter.getGameActivity().updateMarketTabView();
            result = false;            
        } else {
            UserInfo userInfo = GameContext.instance().userInfo;
            Item item = Item.loadById(itemId);

            flushCachedQuantityChangesIfNecessary(item.cost);
            
            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;
            
            userInfo.totalSpentCash += item.cost;
            userInfo.totalSpentFavorPoints += item.favorCost;
            UserAchievement.increaseRankIfNeeded(70, true, true);
            UserAchievement.increaseRankIfNeeded(60, true, true);            
        }
        
        return result;
    }
    
    public boolean isItemOnBoard(int itemId) {
        return false;
    }
    
    /**
     * Turns a rotatable chair toward a dining table next to it. Neighbours are probed in the order
     * z+1, x+1, z-1, x-1, and the first one holding a dining table returns the unrotated id plus
     * 0, 100, 200 or 300. Example: a table only at z-1 is the third probe and gives unrotated id +
     * 200. With no table, or for an item that is not a rotatable chair, the id comes back
     * unchanged.
     */
    public int alignChairWithTable(Vertex point, int itemId) {
        Item item = Item.loadById(itemId);        
    
        if (item != null) {
            if (!item.isChair() || !item.isRotatable()) {
                return itemId;
            }
            
            int unrotatedItemId = item.getUnrotatedItemId();
            // The chair position is truncated to whole grid units before the neighbours are
            // computed.
            int chairX = (int)point.x;
            int chairZ = (int)point.z;
            
            Vertex pt = Vertex.make(point);
            int rotatedAmount = 0;            
            
            Board board = Board.currentBoard();  
                        
            for (int x = 1; x >= -1; x -= 2) {
                pt.z = chairZ + x;
                pt.x = chairX;
                
                Cell cell = board.getCell(pt);
                
                if (cell != null && cell.getItem().isDiningTable()) {
                    return unrotatedItemId + rotatedAmount;
                }
                
                rotatedAmount += 100;
                
                pt.z = chairZ;
                pt.x = chairX + x;
                
                cell = board.getCell(pt);
                
                if (cell != null && cell.getItem().isDiningTable()) {
                    return unrotatedItemId + rotatedAmount;
                }
                
                rotatedAmount += 100;
            }
        }

        return itemId;
    }

    /**
     * Prorated cost with a one-unit interval and the current game time.
     */
    public static int proratedFertilizeCostWithMaturityCostStart(int maturity,
                                                                 int baseFertilizeCost,
                                                                 int startTime) {
        return BoardManagerBase.proratedFertilizeCostWithMaturityCostStartInterval(maturity,
                                                                                   baseFertilizeCost,
                                                                                   startTime,
                                                                                   1);
    }

    /**
     * Prorated cost with a one-unit interval at a caller-supplied time.
     */
    public static int proratedFertilizeCostWithMaturityCostStartNow(int maturity,
                                                                    int baseFertilizeCost,
                                                                    int startTime,
                                                                    int now) {
        return BoardManagerBase.proratedFertilizeCostWithMaturityCostStartNowInterval(maturity,
                                                                                      baseFertilizeCost,
                                                                                      startTime,
                                                                                      now,
                                                                                      1);
    }

    /**
     * Prorated cost with a custom interval, evaluated at GameContext.now().
     */
    public static int proratedFertilizeCostWithMaturityCostStartInterval(int maturity,
                                                                         int baseFertilizeCost,
                                                                         int startTime,
                                                                         int timeInterval) {
        return BoardManagerBase.proratedFertilizeCostWithMaturityCostStartNowInterval(maturity,
                                                                               baseFertilizeCost,
                                                                               startTime,
                                                                               GameContext.instance().now(),
                                                                               timeInterval);
    }

    /**
     * Charges for the time still remaining, at the base cost spread over the maturity measured in
     * intervals. Example: maturity 100, base cost 20, interval 10 and elapsed 40 give 10 units at
     * 2.0 each; 60 remaining is 6 intervals, so the cost is 12. Elapsed time past maturity makes
     * the remainder negative and the result 0, and a maturity of 0 also returns 0.
     */
    public static int proratedFertilizeCostWithMaturityCostStartNowInterval(int maturity,
                                                                    int baseFertilizeCost,
                                                                    int startTime,
                                                                    int now,
                                                                    int timeInterval) {
        double timeElapsed = now - startTime;
        // A start time in the future is treated as no time elapsed, so the full cost is charged.
        if (timeElapsed < 0.0 ) {
            timeElapsed = 0.0;  
        }
        double timeRemaining = maturity - timeElapsed;
        int maturityUnit = (int)Math.ceil(maturity / (double)timeInterval);
        if (maturityUnit == 0) {
            return 0;
        }
        
        double rate = baseFertilizeCost / (double)maturityUnit;
        double proratedCompleteCost = rate * (timeRemaining / (double)timeInterval);
        // Rounding up means any part of a remaining interval is charged as a whole one.
        return Math.max(0, (int)Math.ceil(proratedCompleteCost));
    }
}
