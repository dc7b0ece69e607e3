/*
 * Drives the on-board expansion marker when block expansions are in use: it tracks the board's one
 * incomplete user expansion and how many user expansions exist, and sends a tap either to buying
 * the next block or to finishing the one under construction. reset takes a fresh snapshot and
 * refresh compares against it. While an expansion is incomplete, each of them arms a game-loop
 * timer that calls refresh again after the expansion's seconds to maturity, so the view updates
 * once it matures.
 */
package com.belratix.dolphin.model;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.OnBoardBlockExpansionDriveStar;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.view.BlockExpansionDialogView;
import com.belratix.dolphin.view.FertilizeBlockExpansionDialogView;
import com.belratix.dolphin.view.PermitExpansionConfirmDialogView;

public class OnBoardBlockExpansion extends OnBoardExpansion {
	
	/**
	 * Snapshot of the board's incomplete expansion, set by reset and refresh; null when none is
	 * under construction, and it decides between the construction and the arrow display.
	 */
	public UserExpansion incompleteUserExpansion;
	/**
	 * Count of user expansions at the last reset or refresh, compared there to spot a newly added
	 * expansion.
	 */
	protected int numberOfUserExpansions; 
	
	public OnBoardBlockExpansion() {
		
	}

	@Override
	public int[] nextExpansion() {
		// Wraps the board's next block expansion id in a one-element array so callers see an
		// expansion as available; null when the board has no next expansion.
		Expansion nextExpansion = Board.currentBoard().nextExpansion();
		if(nextExpansion == null) {
			return null;
		}
		int[] result = {nextExpansion.id};
		return result;
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new OnBoardBlockExpansionDriveStar(this);
	}
	
	@Override
	public boolean shouldShowConstruction() {
		return (incompleteUserExpansion != null);
	}
	
	@Override
	public boolean shouldShowArrow() {
		// Arrow and construction exclude each other, so while an expansion is in progress
		// expandIfNeeded sends taps to complete instead of expand.
		return super.shouldShowArrow() && (incompleteUserExpansion == null);
	}

	@Override
	public boolean complete() {
		boolean result = true;
		// Reads the board afresh rather than the field; the fertilize dialog is offered only on
		// the home board, otherwise false is returned.
		UserExpansion incompleteUserExpansion = GameContext.instance().board.incompleteUserExpansion();
		if(incompleteUserExpansion != null && GameContext.instance().isCurrentBoardHome())
		{
			FertilizeBlockExpansionDialogView fertilizeView = FertilizeBlockExpansionDialogView.getViewWithId(CallCenter.getGameActivity(), incompleteUserExpansion.expansionId, true); 
			fertilizeView.show();
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean expand() {
		boolean result = false;
		int[] nextExpansion = nextExpansion();
		if(nextExpansion != null) {
			// Expansions are keyed by the id as a string.
			Expansion exp = (Expansion)GameContext.instance().expansions.get(String.valueOf(nextExpansion[0]));
			if (exp != null) {
				// need to unlock 
				if (GameContext.instance().userInfo.getLevel() < exp.minLevel) {
					// The failure message is formatted with the required level.
					MessageDialogView view = MessageDialogView.getViewWithFailureMessage(
							CallCenter.getGameActivity(), 
							AppBase.instance().getBaseContext().getResources().getString(ResourceHelper.getString("unstore_habitat"), exp.minLevel)
							);
					view.show();
				}
				else {
					// A plain purchase dialog is used when the game has no permit item (id 0) or
					// this expansion needs no permits; otherwise the permit confirmation is shown.
					if (GameContext.instance().appConstants.expansionPermitId == 0 || exp.numPermits == 0) {
						BlockExpansionDialogView dialogView = BlockExpansionDialogView.getViewWithBlockExpansion(CallCenter.getGameActivity(), nextExpansion[0]);
						dialogView.show();
					}
					else {
						PermitExpansionConfirmDialogView permitConfirmView = PermitExpansionConfirmDialogView.getViewWithBlockExpansion(CallCenter.getGameActivity(), nextExpansion[0]);
						permitConfirmView.show();				
					}
				}
				// True whenever the expansion was found, even when only the level message was
				// shown.
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public void reset() {
		// Drops any timer from an earlier reset or refresh, so at most one pending refresh exists
		// per instance.
		GameController.instance().removeGameLoopTimerSelector(this.timerName());
		this.incompleteUserExpansion = Board.currentBoard().incompleteUserExpansion();
		this.numberOfUserExpansions = Board.currentBoard().userExpansions.size();
		if(this.incompleteUserExpansion != null) {
			// Fires refresh once the incomplete expansion matures; refresh then re-arms itself for
			// as long as one is still incomplete.
			Float delay = new Float(this.incompleteUserExpansion.secondsToMaturity());
			GameLoopTimerSelector timerSelector = new GameLoopTimerSelector(
					timerName(), 
					new Runnable() 
					{			
						@Override
						public void run() {
							OnBoardBlockExpansion.this.refresh();
						}			
					}, 
					delay.floatValue(), 
					0.0, 
					true
					);		
			GameController.instance().addGameLoopTimerSelector(timerSelector, true);		
		}
		// Unlike refresh, the view is redrawn here even when nothing changed.
		super.refreshView();
	}
	
	private String timerName() {
		// The hash code keeps timers of different instances apart, since timers are removed by
		// name.
		return "OnBoardBlockExpansion.refresh." + this.hashCode();
	}
	
	@Override
	public void refresh() {
		GameController.instance().removeGameLoopTimerSelector(this.timerName());
		boolean viewUpdated = false;
		Board board = Board.currentBoard();
		UserExpansion incompleteUserExpansion = board.incompleteUserExpansion();
		// Compared by reference, so a different object for the same expansion also counts as a
		// change.
		if(incompleteUserExpansion != this.incompleteUserExpansion) {
			viewUpdated = true;
			this.incompleteUserExpansion = incompleteUserExpansion;
		}
		int numberOfUserExpansions = board.userExpansions.size();
		if(numberOfUserExpansions != this.numberOfUserExpansions) {
			viewUpdated = true;
			this.numberOfUserExpansions = numberOfUserExpansions;
		}		
		// Re-armed on every call while incomplete, because the removal at the top cancelled the
		// previous timer.
		if(this.incompleteUserExpansion != null) {
			Float delay = new Float(this.incompleteUserExpansion.secondsToMaturity());
			GameLoopTimerSelector timerSelector = new GameLoopTimerSelector(
					timerName(), 
					new Runnable() 
					{			
						@Override
						public void run() {
							OnBoardBlockExpansion.this.refresh();
						}			
					}, 
					delay.floatValue(), 
					0.0, 
					true
					);		
			GameController.instance().addGameLoopTimerSelector(timerSelector, true);
		}
		// Only a change in the expansion or the count triggers the redraw, the controller notice
		// and marking the land's view dirty.
		if(viewUpdated) {
			super.refreshView();
			GameController.instance().expansionUpdated();	
			board.getLand().associatedViewDirty = true;
		}
	}
}
