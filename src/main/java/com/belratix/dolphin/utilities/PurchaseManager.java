/*
 * Checks whether the player can pay for an action in favor points, cash or stored items. On a
 * shortfall it records a change event describing the failed purchase and shows a dialog that fits
 * the currency and purchase type. The affordability overloads lead either to one
 * balance-versus-cost comparison or to a scan of per-item requirements, and the multi-object check
 * sums its costs first. buyPack either passes a store product to StoreManager, with this object as
 * the delegate whose response callback clears the processing state, or pays for the pack in-game
 * and grants its contents. One shared instance is reached through instance().
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StormUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.RedeemDialogView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchaseManager implements StoreManager.Delegate
{
	public enum CurrencyType
	{
		CASH, FAVORPOINTS, ITEMS
	}
	
	public enum PurchaseType
	{
	    ADD_TO_QUEUE_ACTION(0),
	    BREED_ANIMAL(1),
	    BUY_ALL_CONSTRUCTABLE(2),
	    BUY_ALL_AVATAR(3),
	    BUY_ANIMAL(4), 
	    BUY_ANIMAL_MARKET(5), 
	    BUY_BLOCK_EXPANSION(6),
	    BUY_CASH(7),
	    BUY_CONSTRUCTABLE(8), 
	    BUY_EXPANSION(9), 
	    BUY_EXPANSION_PERMITS(10), 
	    BUY_HABITAT(11), 
	    BUY_MARKET_CASH(12),
	    BUY_MARKET_ITEM(13), 
	    BUY_MARKET_TAB_ITEM(14),  
	    BUY_MARKET_TAB_VIEW(15), 
	    BUY_MARKET_VIEW(16),
	    BUY_MISSION_EQUIPMENT(17),
	    BUY_ON_BOARD_EXPANSION(18),
	    BUY_ORDER_SLOT(19),
	    BUY_REWARD(20),
	    CHANGE_AVATAR(21),
	    COMPLETE_BUILDING(22),
	    COMPLETE_BREEDING_OR_RESTORE(23), 
	    COMPLETE_CONTRACT(24), 
	    COMPLETE_CROSS_BREEDING_OR_RESTORE(25), 
	    COMPLETE_EXPANSION(26), 
	    COMPLETE_QUEST_TASK(27), 
	    CONFIRM_BUY_ALL_CONSTRUCTABLE(28),
	    CROSS_BREED(29), 
	    FERTILIZE_ALL(30), 
	    GATHER(31), 
	    HOSPITAL_RESTORE(32), 
	    SKIP_TASK(33), 
	    UNLOCK_AREA(34),
	    UNLOCK_BREEDING_SLOT(35),
	    UPGRADE_BUILDING(36),
	    UNLOCK_CROSS_BREEDING_PEN(37), 
	    UNLOCK_ITEMS(38), 
	    UNLOCK_NEST_FOR_ANIMAL(39), 
	    UNLOCK_SLOT(40), 
	    UPGRADE_HABITAT(41),
	    COMPLETE_FACTORY_CONTRACT(42),
	    FINISH_EXPIRED_QUEST(43),
	    COMPLETE_EXPIRED_FACTORY_CONTRACT(44),
	    BUILD_BUILDING(45),
	    REMOVE_FOLIAGE(46);
	    
	    /**
	     * Each flag equals the constant's declaration position, from 0 to 46, and toString returns
	     * that number, so GATHER prints as "31".
	     */
	    private int flag;

	    public int flag() {
	        return flag;
	    }

	    @Override
	    public String toString() {
	        return String.valueOf(flag);
	    }

	    private PurchaseType(int flag) {
	        this.flag = flag;
	    }
	}
	
	
	private static PurchaseManager instance = null;
	/**
	 * Built on the first call and returned unchanged on every later call.
	 */
	public static PurchaseManager instance()
	{
		if ( instance == null)
			instance = new PurchaseManager();
		
		return instance;
	}
	
	/**
	 * Only favor points and cash have balances here; ITEMS matches no case, so its amount stays 0.
	 */
	protected long userCurrency(CurrencyType currency)
	{
		long amount = 0;
		
		switch (currency)
		{
			case FAVORPOINTS:
				amount = GameContext.instance().userInfo.favorAmount;
				break;
			case CASH:
				amount = GameContext.instance().userInfo.cash;
				break;
		}
		
		return amount;
	}
	
	/**
	 * Gives the short code stored in a failure event's currency field; each of the three
	 * currencies has its own code.
	 */
	protected String currencyTypeString(CurrencyType currency)
	{
		String currencyString = "";
		switch ( currency)
		{
			case FAVORPOINTS:
				currencyString = "fp";
				break;
			case CASH:
				currencyString = "ca";
				break;
			case ITEMS:
				currencyString = "it";
				break;
		}
		
		return currencyString;
	}
	
	/**
	 * Queues a CantAffordObject event stamped with the current game time, so the failed attempt is
	 * recorded alongside other changes.
	 */
	public void singlePurchaseFailed(PurchaseType type, long cost, CurrencyType currency, List<Integer> objectIds, int quantity)
	{
		ChangeEvent.CantAffordObject ce = new ChangeEvent.CantAffordObject();
		ce.time      = GameContext.instance().now();
		ce.objectIds = objectIds;
		ce.quantity  = quantity;
		ce.type      = type;
		ce.cost      = cost;
		ce.currency  = currencyTypeString(currency);
		
		GameContext.instance().addChangeEvent(ce);
	}
	
	/**
	 * Like singlePurchaseFailed, but it keeps per-object costs and quantities as parallel lists
	 * exactly as the caller passed them, instead of one total.
	 */
	public void multiplePurchaseFailed(PurchaseType type, List<Long> costs, CurrencyType currency, List<Integer> objectIds, List<Integer> quantities)
	{
		ChangeEvent.CantAffordMultipleObjects moce = new ChangeEvent.CantAffordMultipleObjects();
		moce.time = GameContext.instance().now();
		moce.objectIds = objectIds;
		moce.quantities = quantities;
		moce.type = type;
		moce.costs = costs;
		moce.currency = currencyTypeString(currency);
		
		GameContext.instance().addChangeEvent(moce);
	}
	
	/**
	 * Picks the shortfall dialog. Some purchase types stay silent: CONFIRM_BUY_ALL_CONSTRUCTABLE,
	 * FERTILIZE_ALL and GATHER for favor points, and FERTILIZE_ALL and HOSPITAL_RESTORE for cash.
	 * Listed cash types show how much cash is missing, and every other type gets a generic dialog.
	 * cashNeeded is used only for cash and itemIdNeeded only for items.
	 */
	protected void displayMessage(CurrencyType currency, PurchaseType type, long cashNeeded, int itemIdNeeded)
	{
        switch ( currency)
        {
            case FAVORPOINTS:
                switch ( type )
                {
                    case CONFIRM_BUY_ALL_CONSTRUCTABLE:
                    case FERTILIZE_ALL:
                    case GATHER:
                        break;
                    
                    default:
                        DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
                        break;
                }
                break;
                
            case CASH:
                switch ( type )
                {
                    case ADD_TO_QUEUE_ACTION:
                    case BREED_ANIMAL:
                    case BUILD_BUILDING:
                    case BUY_ALL_AVATAR:
                    case BUY_ANIMAL_MARKET:
                    case BUY_BLOCK_EXPANSION:
                    case BUY_EXPANSION:
                    case BUY_HABITAT:
                    case BUY_MARKET_ITEM:
                    case BUY_MARKET_TAB_ITEM:
                    case BUY_MARKET_TAB_VIEW:
                    case BUY_MARKET_VIEW:
                    case BUY_ON_BOARD_EXPANSION:
                    case BUY_REWARD:
                    case COMPLETE_QUEST_TASK:
                    case UPGRADE_BUILDING:
                    case UPGRADE_HABITAT:
                    case CROSS_BREED:
                    case REMOVE_FOLIAGE:
                        // The long shortfall is narrowed to int for the dialog.
                        DialogManager.instance().showInsufficientCashDialogWithCashNeeded(AppBase.instance().currentActivity(), (int) cashNeeded);
                        break;
                    case FERTILIZE_ALL:
                    case HOSPITAL_RESTORE:
                        break;
                    default:
                        DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientCash");
                        break;
                }
                break;
                
            case ITEMS:
                // itemIdNeeded must name a loadable item, because its plural name is read directly
                // to fill the message.
                Item item = Item.loadById(itemIdNeeded);
                StormHashMap msgDict = new StormHashMap();
                String itemName = item.namePlural.toLowerCase();
                
                // For the street-cred item, the dialog uses the localized "not_enough_items" text
                // and a button whose action leads to the arena. Other items get a plain OK dialog.
                if ( itemIdNeeded == GameContext.instance().appConstants.streetCredId )
                {
                    msgDict.put("buttonImage", "setTitleAndImage:FIGHT;dialog_button_medium_negative.png");
                    msgDict.put("description", String.format(Locale.ENGLISH, AppBase.instance().getResources().getString(ResourceHelper.getString("not_enough_items")), itemName));
                    msgDict.put("dialogType", "RedeemDialogView");
                    msgDict.put("action", "goToArena:");
                    msgDict.put("headerImage", "header_failure.png");
                }
                else
                {
                    msgDict.put("buttonImage", "setTitle:OK");
                    msgDict.put("description", "You don't have enough " + itemName);
                    msgDict.put("dialogType", "RedeemDialogView");
                    msgDict.put("headerImage", "header_failure.png");
                }
                
                RedeemDialogView view = new RedeemDialogView(AppBase.instance().currentActivity());
                view.init(msgDict);
                ViewUtil.showOverlay(view);
                
                break;
        }
	}

	/**
	 * Wraps the single id in a list and uses a quantity of 1.
	 */
	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, int objectId)
	{
		List<Integer> objectIds = new ArrayList<Integer>();
		objectIds.add(objectId);
		
		return checkIfUserCanAfford(type, cost, currency, objectIds, 1);
	}
	
	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, int objectId, int quantity)
	{
		List<Integer> objectIds = new ArrayList<Integer>();
		objectIds.add(objectId);
		
		return checkIfUserCanAfford(type, cost, currency, objectIds, quantity);
	}
	
	/**
	 * Uses a quantity of 1 for a list of objects that shares one cost.
	 */
	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, List<Integer> objectIds)
	{
		return checkIfUserCanAfford(type, cost, currency, objectIds, 1);
	}
	
	/**
	 * Checks only stored items, not currency. Each key is an item id as a string, and each value
	 * is the count needed per unit, multiplied by quantity. For example, {"12": 3} with quantity 2
	 * needs at least 6 of item 12, so a stored count of 5 fails. The first short or missing item
	 * records the failure and shows the message for that item id. Which item gets reported depends
	 * on the map's iteration order. Empty requirements always return true.
	 */
	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, int objectId, int quantity, StormHashMap requirements)
	{
		int itemId = 0;
		for ( String key : requirements.keySet() )
		{
			itemId = Integer.parseInt(key);
			UserItem spendingItem = (UserItem)GameContext.instance().storedItems().get(key);
			if ( spendingItem == null || spendingItem.count < requirements.getInt(key) * quantity )
			{
				List<Integer> objectIds = new ArrayList<Integer>();
				objectIds.add(objectId);
				singlePurchaseFailed(type, cost, currency, objectIds, quantity);
				
				displayMessage(currency, type, 0, itemId);
				return false;
			}

		}
		
		return true;
	}
	
	/**
	 * An equal balance passes. Otherwise the shortfall goes to the dialog; for example, 40 cash
	 * against a cost of 100 reports 60 needed.
	 */
	public boolean checkIfUserCanAfford(PurchaseType type, long cost, CurrencyType currency, List<Integer> objectIds, int quantity)
	{
		long userAmount = userCurrency(currency);
		if (userAmount < cost)
		{	
			singlePurchaseFailed(type, cost, currency, objectIds, quantity);
			displayMessage(currency, type, cost- userAmount, 0);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The costs are summed and the total is compared once. For example, costs [30, 50] against 70
	 * favor points give a total of 80 and a shortfall of 10. An empty list sums to 0.
	 */
	public boolean checkIfUserCanAffordMultipleObjects(PurchaseType type, List<Long> costs, CurrencyType currency, List<Integer> objectIds, List<Integer> quantities )
	{
		long userAmount = userCurrency(currency);
		long totalCost = 0;
		for (Long cost : costs)
		{
			totalCost += cost;
		}
		
		if ( userAmount < totalCost )
		{
			multiplePurchaseFailed(type, costs, currency, objectIds, quantities);
			displayMessage( currency, type, totalCost - userAmount, 0);
			return false;
		}
		
		return true;
	}
	
	public void buyPack(int itemId)
	{
		Item item = Item.loadById(itemId);
		if ( item != null )
		{
		    // A pack with a product id is bought through the platform store. The processing
		    // indicator stays on until processTransactionResponse turns it off.
		    if (item.productId() != null)
		    {
		    	ViewUtil.setProcessing(true);
		        StoreManager.instance().buyItem(item.productId(), 1, this);
		    }
		    else
		    {
				// Favor points are checked before cash, and && stops at the first failure, so at
				// most one shortfall is recorded and shown.
				if( checkIfUserCanAfford(PurchaseType.BUY_MARKET_ITEM, item.favorCost, CurrencyType.FAVORPOINTS, item.id) && checkIfUserCanAfford(PurchaseType.BUY_MARKET_ITEM, item.cost, CurrencyType.CASH, item.id ) )
				{
					if ( item.minLevel <= GameContext.instance().userInfo.getLevel() || item.isUnlocked() )
					{
						
						
						// The purchase event is queued before the balances change.
						ChangeEvent.BuyPack changeEvent = new ChangeEvent.BuyPack();
						changeEvent.time 	= GameContext.instance().now();
						changeEvent.packId 	= itemId;
						GameContext.instance().addChangeEvent(changeEvent);
						
						// Only one currency is charged: favor points when favorCost is positive,
						// otherwise cash, even though both balances were checked.
						if (item.favorCost > 0)
							GameContext.instance().userInfo.adjustFavorAmount(item.favorCost);
						else
							GameContext.instance().userInfo.adjustCashAmount(item.cost);
						
						// execute purchasing pack
						 
						if (item.info != null && item.info.getDictionary("pack") != null && item.info.getDictionary("pack").getInt("cash") != 0)
							GameContext.instance().userInfo.cash += item.info.getDictionary("pack").getInt("cash");
						
						// Pack cash and favor points are added straight onto the balance fields,
						// and a value of 0 is skipped.
						if (item.info != null && item.info.getDictionary("pack") != null && item.info.getDictionary("pack").getInt("favorAmount") != 0)
							GameContext.instance().userInfo.favorAmount += item.info.getDictionary("pack").getInt("favorAmount");
						
						if (item.info != null && item.info.getDictionary("pack") != null && item.info.getDictionary("pack").get("itemIds") != null)
						{
							// The list is cast without a type check, and each element is unboxed
							// to int in the loop.
							List<Integer> itemIds = (List)item.info.getDictionary("pack").get("itemIds");
							for (int i = 0; i < itemIds.size(); ++i)
							{
								int packItemId = itemIds.get(i);
								
								// Each listed id is stored and reported to quests once per
								// occurrence, so a repeated id grants that item more than once.
								BoardManager.instance().storeItem(packItemId);
								
				 				QuestManager.instance().gainItem(Item.loadById(packItemId), 1);
							}
						}
						
						SoundEffect.play("fertilize_all");

					} else 
						StormUtil.S8Assert(false, "This block should be unreachable");
				}
		    }
		}
	}

	@Override
	public void processTransaction()
	{
	}

	@Override
	public void transactionCanceled(boolean isUserCanceled)
	{
	}

	@Override
	public void processTransactionResponse(StormHashMap callResult)
	{
		// Turns off the processing indicator set in buyPack, then shows the store's result as a
		// dialog.
		ViewUtil.setProcessing(false);
		
		DialogManager.instance().showDialog(AppBase.instance().currentActivity(), callResult, null);
    }

}
