/*
 * Dialog for a factory cell whose contract is running or dead. It lets the player spend favor
 * points to finish or recover this cell, finish every eligible cell at once, cancel or clear the
 * contract, or close. The constructor builds all labels from the cell's state and captures the
 * list of cells to fertilize. The button handlers then act through BoardManager, PurchaseManager
 * and CallCenter and dismiss. The public caller field is set by whoever opens the dialog; it is
 * refreshed after successful actions and, under FASHION_STORY, becomes the catalog's item-selected
 * delegate.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FactoryActionsView extends DialogView {
	/**
	 * Assigned after construction by the opener and may be null. Where it is cast to Refreshable
	 * or ItemSelectedProtocol, it must implement that type or the cast throws.
	 */
	public Object caller;
	public Cell factoryCell;

	public RelativeLayout fertilizeAllView;
	public Button fertilizeAllButton;
    public TextView fertilizeAllCostLabel;
    public TextView fertilizeAllTextLabel;

	public TextView fertilizeCostLabel;
	public TextView fertilizeTextLabel;
	public TextView fertilizeCancelTextLabel;
	/**
	 * Captured once in the constructor. Both the fertilize-all cost and the count shown in its
	 * label come from this list, and completeAllContracts re-resolves it against the board before
	 * use.
	 */
	public List<Cell> arrayCellsToFertilize;

	public FactoryActionsView(Context context, final Cell c) {
		super(context);

		this.factoryCell = c;
		LayoutInflater li = S8LayoutInflater.getInflater(context);
		li.inflate(this.getLayout(), this, true);

		this.fertilizeAllView = (RelativeLayout) this
				.findViewById(ResourceHelper.getId("fertilize_all_view"));
		this.fertilizeAllCostLabel = (TextView) this
				.findViewById(ResourceHelper.getId("fertilize_all_cost_label"));
		this.fertilizeAllTextLabel = (TextView) this
				.findViewById(ResourceHelper.getId("fertilize_all_text_label"));

		this.fertilizeCostLabel = (TextView) this
				.findViewById(R.id.fertilize_cost_label);
		this.fertilizeTextLabel = (TextView) this
				.findViewById(ResourceHelper.getId("fertilize_text_label"));
		this.fertilizeCancelTextLabel = (TextView) this
				.findViewById(ResourceHelper.getId("fertilize_cancel_text_label"));

		this.fertilizeAllButton = (Button) this
				.findViewById(ResourceHelper.getId("finish_all_dishes_button"));
		// The fertilize-all widgets are looked up by name and null-checked, since a layout
		// supplied by an overriding getLayout may omit them. The finish, cancel and close buttons
		// are used unchecked and must exist.
		if (fertilizeAllButton != null) {
			this.fertilizeAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					completeAllContracts();
				}
			});
		}
		
		this.findViewById(R.id.finish_dish_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						completeContract();
					}
				});
		
		this.findViewById(R.id.cancel_dish_button)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancelContract();
			}
		});

		this.findViewById(R.id.close_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dismiss();
					}
				});

		// With a zero cost the label keeps its layout text.
		int fertilizeCost = c.getFertilizeCost();

		if (fertilizeCost > 0) {
			this.fertilizeCostLabel.setText(String.valueOf(fertilizeCost));
		}

		this.arrayCellsToFertilize = BoardManager.instance().cellsToFertilize(c.isDead(), c);

		if (this.fertilizeAllView != null) {
			// Fertilize-all appears only when there are two or more candidates and the board
			// supports it. Its cost is the sum of each cell's cost, e.g. 3 cells at 4 give 12.
			if (this.arrayCellsToFertilize.size() >= 2
					&& BoardManager.instance().isFertilizeAllSupported()) {
				this.fertilizeAllView.setVisibility(View.VISIBLE);
				int fertilizeAllCost = 0;

				for (Cell cell : this.arrayCellsToFertilize) {
					fertilizeAllCost += cell.getFertilizeCost();
				}

				if (fertilizeAllCost > 0 && this.fertilizeAllCostLabel != null) {
					this.fertilizeAllCostLabel.setText(String.valueOf(fertilizeAllCost));
				}
			} else {
				this.fertilizeAllView.setVisibility(View.GONE);
			}
		}
		
		// ResourceHelper.getString returns a string resource id looked up by name, and 0 leaves
		// the label's layout text in place. Dead cells get recover and clear wording, live ones
		// get finish and cancel wording, and the all-label format receives the candidate count.
		Resources resources = AppBase.instance().getBaseContext().getResources();

		if (c.isDead()) {
			// for recover
			if(this.fertilizeAllTextLabel != null) {
				int string_fertilize_recover_all_contract = ResourceHelper.getString("fertilize_recover_all_contract");
				if(string_fertilize_recover_all_contract != 0){
					String myFormat = resources.getString(string_fertilize_recover_all_contract);
					this.fertilizeAllTextLabel.setText(String.format(Locale.ENGLISH, myFormat,
							this.arrayCellsToFertilize.size()));
				}
				
			}
			
			if(this.fertilizeTextLabel != null) {
				int string_fertilize_recover_this_contract = ResourceHelper.getString("fertilize_recover_this_contract");
				if(string_fertilize_recover_this_contract != 0){
					String myFormat = resources.getString(string_fertilize_recover_this_contract);
					this.fertilizeTextLabel.setText(myFormat);
				}
			}
			
			if(this.fertilizeCancelTextLabel != null) {
				int string_fertilize_clear_this_contract = ResourceHelper.getString("fertilize_clear_this_contract");
				if(string_fertilize_clear_this_contract != 0){
					String myFormat = resources.getString(string_fertilize_clear_this_contract);
					this.fertilizeCancelTextLabel.setText(myFormat);
				}
			}
		} else {
			// for speedup
			if(this.fertilizeAllTextLabel != null) {
				int string_fertilize_finish_all_contract = ResourceHelper.getString("fertilize_finish_all_contract");
				if(string_fertilize_finish_all_contract != 0){
					String myFormat = resources.getString(string_fertilize_finish_all_contract);
					this.fertilizeAllTextLabel.setText(String.format(Locale.ENGLISH, myFormat,
							this.arrayCellsToFertilize.size()));
				}
			}
			
			if(this.fertilizeTextLabel != null) {
				int string_fertilize_finish_this_contract = ResourceHelper.getString("fertilize_finish_this_contract");
				if(string_fertilize_finish_this_contract != 0){
					String myFormat = resources.getString(string_fertilize_finish_this_contract);
					this.fertilizeTextLabel.setText(myFormat);
				}
			}
			
			if(this.fertilizeCancelTextLabel != null) {
				int string_fertilize_cancel_this_contract = ResourceHelper.getString("fertilize_cancel_this_contract");
				if(string_fertilize_cancel_this_contract != 0){
					String myFormat = resources.getString(string_fertilize_cancel_this_contract);
					this.fertilizeCancelTextLabel.setText(myFormat);
				}
			}
		}
	}

	/**
	 * Subclasses may override this to supply another layout, since the constructor inflates
	 * whatever it returns.
	 */
	protected int getLayout() {
		return R.layout.factory_actions_view;
	}

	/**
	 * The favor-point purchase is checked against the secondary item when the cell has one,
	 * otherwise against its main item. If the user cannot afford it, the dialog stays open; a zero
	 * cost just closes.
	 */
	protected void completeContract() {
		int fertilizeCost = this.factoryCell.getFertilizeCost();

		if (fertilizeCost > 0) {
			int itemId = (this.factoryCell.secondaryItemId != 0) ? this.factoryCell.secondaryItemId
					: this.factoryCell.itemId;

			if (PurchaseManager.instance().checkIfUserCanAfford(
					PurchaseManager.PurchaseType.COMPLETE_CONTRACT, fertilizeCost,
					PurchaseManager.CurrencyType.FAVORPOINTS, itemId)) {
				if (BoardManager.instance().fertilizeCell(this.factoryCell)) {
					SoundEffect.play("fertilize_all");

					// The caller is refreshed here only when fertilizeCell reports success and the
					// caller is Refreshable.
					if (caller!=null && caller instanceof Refreshable) {
						((Refreshable) caller).refresh();
					}
				}
				
				// Under FASHION_STORY the caller is refreshed whenever the purchase check passed,
				// whether or not fertilizing succeeded.
				if (AppBase.FASHION_STORY()&& caller!=null) {
					((Refreshable) caller).refresh();
				}
				
				dismiss();
			}
		} else {
			dismiss();
		}
	}

	protected void completeAllContracts() {
		// Looks up each captured cell on the current board by its point and item id, so
		// fertilizeAll receives the board's cells as they are now rather than those held since
		// construction.
		List<Cell> refreshedCellsToFertilize = new ArrayList<Cell>();

		for (Cell cell : this.arrayCellsToFertilize) {
			refreshedCellsToFertilize.add(GameContext.instance().board.getExactCell(cell.getPoint(),
					cell.itemId));
		}

		int result = BoardManager.instance().fertilizeAll(refreshedCellsToFertilize);

		// A result of 2 shows the insufficient-favor dialog and leaves this one open. A result of
		// 1 plays the success sound, and any other result just dismisses.
		if (result == 2) {
			DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
		} else {
			if (result == 1) {
				SoundEffect.play("fertilize_all");
				
				if (AppBase.FASHION_STORY()&& caller!=null) {
					((Refreshable) caller).refresh();
				}
			}			
			dismiss();
		}
	}

	/**
	 * Takes one of three paths. A dead cell under BAKERY_STORY is cleared in place, other builds
	 * without FASHION_STORY open ProductionActivity for the cell, and FASHION_STORY opens the
	 * catalog.
	 */
	public void cancelContract() {
		if (AppBase.BAKERY_STORY() && factoryCell.isDead()) {
			// The dialog is dismissed before clearing, so a failure message appears on its own
			// rather than over this dialog.
			dismiss();
			if (!BoardManager.instance().clearContractCell(factoryCell)) {
				StormHashMap dict = new StormHashMap();
				dict.put("headerImage", "header_failure.png");
				dict.put("description", "Can't clear contract");
				MessageDialogView.getView(this.getContext(), dict).show();
			} else {
				AppBase.instance().playSound("stove_clean");
				if (caller!=null) {
					((Refreshable) caller).refresh();
				}
			}
		} else if (!AppBase.FASHION_STORY()) {
			// CallCenter values are set before the intent starts, so the new activity can read the
			// cell and the page to return to on close.
			CallCenter.set("ProductionActivity", "factoryCell", factoryCell);
			dismiss();
			CallCenter.set("ProductionActivity", "onClosePageName", "GameActivity");
			Intent intent = CallCenter.getActivityIntent(CallCenter.getGameActivity(),
					"ProductionActivity");
			CallCenter.getGameActivity().startActivity(intent, R.anim.slide_up,
					AppBase.menuSlideOutSound);
		} else {
			dismiss();
			// The caller is passed as the catalog's selection delegate, and both close and back
			// return to OrderSlotActivity.
			CallCenter.set("CatalogActivity", "itemSelectedDelegate",
					((ItemSelectedProtocol) this.caller));
			CallCenter.set("CatalogActivity", "onClosePageName", "OrderSlotActivity");
			CallCenter.set("CatalogActivity", "onBackPageName", "OrderSlotActivity");
			AppBase.jumpToPage("CatalogViewController", R.anim.slide_up, R.anim.slide_down,
					AppBase.menuSlideInSound);
		}
	}
}
