/*
 * Looks up, builds and shows game dialogs, and carries out the actions that dialog buttons send
 * back. A single DialogManager holds a registry of DialogView classes keyed by simple class name
 * and can build one by reflection from a dictionary's "dialogType". The showDialog variants pick a
 * message, redeem or crate view from an inline dictionary or from GameContext's appResources.
 * handleAction first offers an action string to an optional Delegate and then matches it by
 * prefix, usually staging values with CallCenter.set before calling AppBase.jumpToPage so the
 * target page can read them. The insufficient-cash dialogs build a favor-point offer whose button
 * action comes back through handleAction's "StormApi:buyCash:" branch.
 */
package com.belratix.dolphin.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserExpansion;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.RedeemDialogView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the MessageDialogView delegate, so message dialogs pass their button actions to
 * handleAction.
 */
public class DialogManager implements MessageDialogView.MessageDialogDelegate {
	
	// buy item delegate
	public interface DialogBuyItemDelegate {
		void buyItemDirect(int itemId);
	}
	/**
	 * When set, buyItem forwards to it instead of using a temporary MarketActivity instance.
	 */
	public DialogBuyItemDelegate buyItemDelegate;
	
	/**
	 * Checked first in handleAction; if it returns true, none of the built-in action handling
	 * runs.
	 */
	protected Delegate delegate;
	
	public static interface Delegate {
		boolean handleAction(String action);
	}
	
    /**
     * Created on the first call to instance() and reused after that; registerClass writes into
     * this same object.
     */
    private static DialogManager instance = null;

    /**
     * Keys are simple class names, matched against a dictionary's "dialogType" value in getView.
     */
    private HashMap<String, Class<? extends DialogView>> registeredClasses = new HashMap<String, Class <? extends DialogView>>();
    
    
    /**
     * Protected so subclasses can exist, but instance() only ever builds a plain DialogManager.
     */
    protected DialogManager() {
    }
    
    public static DialogManager instance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }
    
    /**
     * Keeps the text after the last dot, so com.belratix.dolphin.view.RedeemDialogView is stored
     * under "RedeemDialogView"; registering another class with the same simple name replaces the
     * earlier one.
     */
    public static void registerClass(Class<? extends DialogView> cls) {
		String[] names = cls.getName().split("\\.");
		Log.d("Storm8","register dialog " + names[names.length - 1]);
		instance().registeredClasses.put(names[names.length - 1], cls);
    }

    /**
     * Returns null for a key that was never registered.
     */
    public Class<? extends DialogView> getClassForKey(String key) {
        return registeredClasses.get(key);
    }
    
    /**
     * The class needs a public constructor taking only a Context. An unknown type, a missing
     * constructor or an exception from the constructor or init is logged and gives null.
     */
    public DialogView getView(Context context, StormHashMap dict) {
    	Class<? extends DialogView> cls = getClassForKey(dict.getString("dialogType"));
    	if (cls != null) {
    		try {
    			Constructor<? extends DialogView> ctor = cls.getConstructor(new Class<?>[] { Context.class });
    			if (ctor != null) {
    				DialogView ret = ctor.newInstance(new Object[] { context });
    				ret.init(dict);
    				return ret;
    			}
    		} catch (Exception e) {
    			Log.d("Storm8","creating dialog \"" + dict.getString("dialogType") + "\" error.");
    		}
    	}
    	return null;
    }
    
    @Override
    public boolean handleAction(Context context, String action) {
    	// A delegate returning false still lets the built-in handlers below run.
    	if (delegate != null && delegate.handleAction(action)) {
    		return true;
    	}
    	
    	// Branches are tested in order by prefix, so the first prefix that matches wins, even when
    	// the action carries extra text after it.
    	if (action.startsWith("navigateToViewController:")) {
    		// 25 is the length of "navigateToViewController:", so
    		// "navigateToViewController:MarketActivity" jumps to "MarketActivity".
    		String targetPage = action.substring(25); 
    		
    		AppBase.jumpToPage(targetPage,
    				R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideOutSound);
    	}
    	else if (action.startsWith("StormApi:buyItem:")) {
    		// While viewing a neighbor's board, switch back to the player's own board before
    		// buying.
    		if (GameContext.instance().isCurrentBoardForeign()) {
    			// first go to my farm
    			CallCenter.getGameActivity().gotoMyFarm(null);
    		}
    		
    		String itemIdString = action.substring("StormApi:buyItem:".length());
    		// A non-numeric id makes Integer.valueOf throw NumberFormatException, which escapes
    		// handleAction; an id of 0 is parsed but nothing is bought.
    		int itemId = Integer.valueOf(itemIdString);
    		if (itemId != 0) {
    			MarketActivity.buyItem(itemId);
    		}
    	}
    	else if (action.startsWith("StormApi:buyCrate:")) {
    		String itemIdString = action.substring("StormApi:buyCrate:".length());
    		int itemId = Integer.valueOf(itemIdString);
    		if (itemId != 0) {
    			MarketActivity.buyCrate(itemId);
    		}
    	}
    	else if (action.startsWith("showOffers")) {
    		MarketActivity.goToFPStore(null);
    	}
    	else if (action.startsWith("goToUrl:")) {
    		String url = action.substring("goToUrl:".length());
    		try {
    			// Any failure here, such as no app able to open the URL, is only logged, and the
    			// action still counts as handled.
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			context.startActivity(intent);
    		}
    		catch (Exception e) {
    			Log.d("Storm8", "loading URL=" + url + " error", e);
    		}
    	}
    	else if (action.startsWith("StormApi:buyCash:")) {
    		// The number is a favor-point count, as written into the offer action by
    		// showInsufficientCashDialogWithCashNeeded.
    		int favorsNeeded = Integer.valueOf(action.substring("StormApi:buyCash:".length()));
    		MarketActivity.buyCash(favorsNeeded);
    	}
    	else if (action.startsWith("navigateToMainMenuController")) {
    		AppBase.jumpToPage("MainMenuController",
    				R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    	}
    	else if (action.startsWith("buyAllParts:")) {
            // For "buyAllParts:17", components is ["buyAllParts", "17"]. Parts are bought only if
            // item 17 loads.
            String components[] = action.split(":");
            if (components.length > 1) {
            	int itemId = Integer.valueOf(components[1]);
            	Item item = Item.loadById(itemId);
    			
    			if (item != null) {
    				ConstructableActivity.buyAllParts(itemId);
    			}
            }

    	}
    	else if (action.startsWith("showMarket:") || action.startsWith("buyAnimal:showMarket:")) {
    		
    		if (GameContext.instance().isCurrentBoardForeign()) {
    			// first go to my farm
    			CallCenter.getGameActivity().gotoMyFarm(null);
    		}
    		
            // The "buyAnimal:" prefix is removed so the rest parses like a plain showMarket
            // action. For example, "buyAnimal:showMarket:3,1,i,250" gives category 3, subcategory
            // 1, type "i" and item 250.
            boolean buyAnimal = false;

            if(action.startsWith("buyAnimal:"))
            {
                buyAnimal=true;
                action= action.substring("buyAnimal:".length());
            }
            String showMarketString = action.substring("showMarket:".length());
            // An empty list after "showMarket:" still splits into one empty string, which
            // Integer.valueOf rejects below.
            String categoryParts[] =showMarketString.split(",");
            
            boolean switchToBreedingActivity = false;
            
            int category = 0, subcategory = 0;
            
            if (categoryParts.length > 0) {
            	category = Integer.valueOf(categoryParts[0]);
            }
            if (categoryParts.length > 1) {
            	subcategory = Integer.valueOf(categoryParts[1]);
            }
            
            // Breeding replaces the market only for buyAnimal actions with type "i", and only when
            // the first cell holding that item already has its maximum number of animals.
            if(buyAnimal &&  categoryParts.length>3)
            {
                String offsetType = categoryParts[2];
                if(offsetType.equals("i")){
                    int itemId = Integer.valueOf(categoryParts[3]);
                    Cell cell = GameContext.instance().board.firstCellWithItemId(itemId);
                    if(cell!=null && cell.hasMaxAnimals()){
                        CallCenter.set("BreedingActivity", "animalToBreed", itemId);
                        
                        AppBase.jumpToPage("BreedingActivity", R.anim.slide_up,
                        		R.anim.slide_down, AppBase.menuSlideOutSound);
                        
                        switchToBreedingActivity = true;
                    }
                }
            }
            
            if (switchToBreedingActivity == false) {
	            
	            // Category and subcategory are set even when the action gave none, in which case
	            // both are 0.
	            CallCenter.set("MarketActivity", "currentCategory", category);
	            CallCenter.set("MarketActivity", "currentSubcategory", subcategory);

	            if (categoryParts.length > 3) {
	                String offsetType = categoryParts[2];
	                // The callback list holds a method name followed by a (type, value) pair. "r"
	                // selects a page by item reward type and "i" by item id. Any other letter
	                // leaves the list empty, but it is still set.
	                List<Object> onStartArray = new ArrayList<Object>();
	                if(offsetType.equals("r")){
	                    int itemRewardType = Integer.valueOf(categoryParts[3]);
	                    onStartArray.add("goToPageForItemRewardType");
	                    onStartArray.add(new Pair<Class, Object>(int.class, Integer.valueOf(itemRewardType)));
	                }
	                else if(offsetType.equals("i")){
	                    int itemId = Integer.valueOf(categoryParts[3]);
	                    onStartArray.add("goToPageForItemId");
	                    onStartArray.add(new Pair<Class, Object>(int.class, Integer.valueOf(itemId)));
	                }
	                CallCenter.set("MarketActivity", "onCreateCallback", onStartArray);
	            }          	    
	            
	            AppBase.jumpToPage("MarketActivity", R.anim.slide_up,
	            		 R.anim.slide_down, AppBase.menuSlideOutSound);
            }
    	} else if (action.startsWith("setPlowMode")) {
    		if (GameContext.instance().isCurrentBoardForeign()) {
    			// first go to my farm
    			CallCenter.getGameActivity().gotoMyFarm(null);
    		}
    		// Jumps to the game view first so that plow mode is switched on for the board being
    		// shown.
    		AppBase.jumpToPage("GameViewController", R.anim.slide_up, 
   				R.anim.slide_down, AppBase.menuSlideOutSound);
   		
            CallCenter.getGameActivity().setPlowMode(null);
    	} else if (action.startsWith("visitNeighbor")) {
    		CallCenter.set("SocialActivity", "currentSection", "neighborList");
    		AppBase.jumpToPage("SocialActivity", R.anim.slide_up,
           		 R.anim.slide_down, AppBase.menuSlideOutSound);
    	} else if (action.startsWith("visitCommunity")) {
    		CallCenter.set("SocialActivity", "currentSection", "karmaBoard");
    		AppBase.jumpToPage("SocialActivity", R.anim.slide_up,
           		 R.anim.slide_down, AppBase.menuSlideOutSound);
    	} else if (action.startsWith("sendGift:")) {
    			String prefix = "sendGift:";
    			
    			// With no group members, the invite page is opened, but the code still goes on to
    			// the gift page jump below.
    			if (GameContext.instance().groupMembers == null || GameContext.instance().groupMembers.size()==0) {
	    			CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
	                AppBase.jumpToPage("SocialActivity", R.anim.slide_up,
	                		R.anim.slide_down, AppBase.menuSlideOutSound);
	            }
    			
    			// A blank suffix leaves itemId at 0 and opens the general gift page; a number
    			// opens the recipient picker for that item.
    			String suffix = action.substring(prefix.length()).trim();
    			
    			int itemId = 0;
    			if (suffix.length() != 0) {
    				itemId = Integer.valueOf(suffix);
    			}
                
                if (itemId == 0) {
                    // These close settings tell GiftActivity where to return and which animations
                    // to use, so they must be set before the jump.
                    CallCenter.set("GiftActivity", "onBackEnterAnimation", R.anim.flip_show);
                    CallCenter.set("GiftActivity", "onClosePageName", "GameActivity");
                    CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_up);
                    CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_down);

                    AppBase.jumpToPage("GiftActivity", R.anim.slide_up,
                    		 R.anim.slide_down, AppBase.menuSlideOutSound);
                }
                else {
                    CallCenter.set("GiftRecipientActivity", "itemId", itemId);
                    CallCenter.set("GiftRecipientActivity", "onClosePageName", "GameActivity");
                    CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", R.anim.slide_up);
                    CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", R.anim.slide_down);
                    
                    AppBase.jumpToPage("GiftRecipientActivity", R.anim.slide_up,
                    		 R.anim.slide_down, AppBase.menuSlideOutSound);
                }
    	} else if (action.startsWith("requestItem:")) {
    			// As with sendGift, an empty group opens the invite page first, then the part
    			// request page is still opened.
    			if (GameContext.instance().groupMembers == null || GameContext.instance().groupMembers.size()==0) {
    				CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
    				AppBase.jumpToPage("SocialActivity", R.anim.slide_up,
    						R.anim.slide_down, AppBase.menuSlideInSound);
    			}
    			
    			// A non-numeric id throws NumberFormatException out of handleAction before any
    			// page is staged.
    			int itemId = Integer.valueOf(action.substring("requestItem:".length()));
                CallCenter.set("PartRequestActivity", "itemId", itemId);
                CallCenter.set("PartRequestActivity", "onClosePageName", "GameActivity");
                CallCenter.set("PartRequestActivity", "onCloseEnterAnimation", R.anim.slide_up);
                CallCenter.set("PartRequestActivity", "onCloseExitAnimation", R.anim.slide_down);
                
                AppBase.jumpToPage("PartRequestActivity", R.anim.slide_up,
                        R.anim.slide_down, AppBase.menuSlideOutSound);
    	}
    	else if (action.startsWith("spendCash:")) {
    		String argString = action.substring("spendCash:".length());
    		// "spendCash:50:12:2" gives cost 50, quest 12 and task 2. Fewer than three parts does
    		// nothing but still returns true.
    		String args[] = argString.split(":");
    		
    		if (args.length > 2) {
    			int itemCost = Integer.valueOf(args[0]);
    			int questId = Integer.valueOf(args[1]);
    			int taskIndex = Integer.valueOf(args[2]);
    			QuestManager.instance().spendCash(itemCost, questId, taskIndex);
    		}
    	}
       	else if (action.startsWith("showExpansionDialog")) {
    		if (GameContext.instance().isCurrentBoardForeign()) {
    			// first go to my farm
    			CallCenter.getGameActivity().gotoMyFarm(null);
    		}
    		AppBase.jumpToPage("GameActivity", R.anim.slide_up,
    				R.anim.slide_down, AppBase.menuSlideOutSound);
 
    		// In block-expansion mode, an unfinished expansion has to be completed before a new
    		// one can be started.
    		if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
    			// finish a started expansion before starting a new one
    			UserExpansion itemRequiredForExpansion = GameContext.instance().board.incompleteUserExpansion();
    			if (itemRequiredForExpansion != null) {
    				OnBoardExpansion.instance().complete();
    			} else {
    				OnBoardExpansion.instance().expand();
    			}
    		} else {
    			OnBoardExpansion.instance().expand();
    		}
    	}
    	else if (action.startsWith("inviteNeighbor")) {
    		CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
             AppBase.jumpToPage("SocialActivity", R.anim.slide_up,
            		 R.anim.slide_down, AppBase.menuSlideInSound);
    	}
    	else {
    		// This is the only branch that reports an action as unhandled; every matched prefix
    		// returns true, even when its arguments led to nothing happening.
    		Log.d("Storm8", String.format(
    				Locale.ENGLISH, "Unrecognized dialog action: %s",
    				action));
    		return false;
    	}

        return true;
  	}
    
    public void buyItem(int itemId) {
		if (GameContext.instance().isCurrentBoardForeign()) {
			// first go to my farm
			CallCenter.getGameActivity().gotoMyFarm(null);
		}
		
		if (buyItemDelegate != null) {
			buyItemDelegate.buyItemDirect(itemId);
		} else {
			// Borrows a MarketActivity instance just for this purchase and hands it back right
			// after.
			MarketActivity m = S8ActivityBase.instance(MarketActivity.class);
			m.buyItemDirect(itemId);
			S8ActivityBase.releaseInstance(m);
		}
    }
    
    /**
     * Needs the key's resource entry to have a non-empty "dialogMessageDictionary"; otherwise
     * nothing is shown and false is returned. "dialogInsufficientNeighbors" is always shown as a
     * plain message dialog, whatever its dialogType.
     */
    public boolean showDialog(Context context, String key) {
		
        if(key == null || key.length() == 0) {
            return false;
        }
        
        boolean ret = false;
        
        StormHashMap dict = GameContext.instance().appResources;
		
        if (dict != null) {
            StormHashMap gotObjResource = dict.getDictionary(key);
            if(gotObjResource != null) {
                StormHashMap messageDictionary = gotObjResource.getDictionary("dialogMessageDictionary");
                if (messageDictionary != null && !messageDictionary.isEmpty()) {
                	if(key.equals("dialogInsufficientNeighbors")) {                	
                		MessageDialogView dialog = MessageDialogView.getView(context, messageDictionary);
                		dialog.show();
                	}
                	else {
		            	if (messageDictionary.getString("dialogType").equals("RedeemDialogView")) {
		        			RedeemDialogView view = RedeemDialogView.getView(context, messageDictionary);
		        			// Redeem dialogs opened by key are shown as overlays, not through
		        			// their own show method.
		        			ViewUtil.showOverlay(view);
		        		}
		        		else {
		                	MessageDialogView dialog = MessageDialogView.getView(context, messageDictionary);
		                	dialog.show();
		        		}
                	}
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
	/**
	 * Shows the inline message dictionary if there is one, even if it is empty. Without one, falls
	 * back to the key in "dialogMessageResourceKey", and the delegate is not passed to that call.
	 */
	public boolean showDialog(Context context, StormHashMap dictionary, DialogView.Delegate delegate) {
		if (dictionary == null) {
			return false;
		}
		
		StormHashMap messageDictionary = dictionary.getDictionary("dialogMessageDictionary");
		if (messageDictionary != null) {
			// The constant comes first in each comparison, so a missing dialogType or successType
			// falls through to the plain message dialog.
			if ("RedeemDialogView".equals(messageDictionary.getString("dialogType"))) {
    			RedeemDialogView view = RedeemDialogView.getView(context, messageDictionary);
    			view.show(delegate);
    		}
			else if ("CrateResultView".equals(messageDictionary.getString("dialogType"))) {
                CrateResultView view = CrateResultView.getView(context, messageDictionary);
    			view.show(delegate);
    			// Crate results always play this sound; message dialogs play it only when
    			// successType is "energyRefill".
    			AppBase.instance().playSound("fertilize_all");
			}
    		else {
    			if ("energyRefill".equals(messageDictionary.getString("successType"))) { 
    				AppBase.instance().playSound("fertilize_all");
    			}
    			
            	MessageDialogView dialog = MessageDialogView.getView(context, messageDictionary);
            	dialog.show(delegate);
    		}
            return true;
        } else {
        	return showDialog(context, dictionary.getString("dialogMessageResourceKey"));
        }
	}


	/**
	 * Same as the three-argument form with no delegate to receive dialog callbacks.
	 */
	public boolean showDialog(Context context, StormHashMap dictionary) {
    	return showDialog(context, dictionary, null);
	}

    public boolean showInsufficientCashDialogWithCashNeeded(Context context, int cashNeeded) {
        
        // Reads "dialogInsufficientCash" from appResources with no null check, so appResources
        // must already be loaded.
        StormHashMap noCashDict = GameContext.instance().appResources.getDictionary("dialogInsufficientCash");
        
        if(noCashDict == null) {
            return false;
        }
        
        StormHashMap dict = noCashDict.getDictionary("dialogMessageDictionary");
        
        if (dict == null) {
            return false;
        }
        
        // Offer fields are written into newDict, so the resource's own dictionary is only read.
        StormHashMap newDict = (StormHashMap) dict.clone();
        
        int cashPerFavorsBundle = dict.getInt("cashPerFavorsBundle");
        if(cashPerFavorsBundle <= 0) {
            return false;
        }

        // Integer ceiling division: needing 2500 cash with 1000 per bundle gives (2499/1000)+1 = 3
        // bundles. Needing 0 still gives 1 bundle.
        int favorBundlesNeeded = ((cashNeeded - 1) / cashPerFavorsBundle) + 1;
        
        int favorsPerBundle = dict.getInt("favorsPerBundle");
        if ( favorsPerBundle <= 0 )
        		return false;
        
        // With 5 favors per bundle, 3 bundles cost 15 favors. If maxFpSuggestion is 12, this drops
        // to 12/5 = 2 bundles and 10 favors, which may then buy less cash than is needed.
        int favorsNeeded = favorBundlesNeeded * favorsPerBundle;
        if (favorsNeeded > GameContext.instance().appConstants.maxFpSuggestion) {
        	favorBundlesNeeded = GameContext.instance().appConstants.maxFpSuggestion / favorsPerBundle;
        	favorsNeeded = favorBundlesNeeded * favorsPerBundle;
        }
        
        if(AppBase.RPG_STORY()) {
        }
        
        //Update offer title
        int cashToBePurchased = cashPerFavorsBundle * favorBundlesNeeded;
        String cashToBePurchasedString = StringUtil.stringWithAmount(cashToBePurchased);
        // RPG_STORY decides whether the currency is called "Cash" or "Coins".
        if(AppBase.RPG_STORY()) {
            newDict.put("offerTitle", cashToBePurchasedString + " Cash");
        }
        else {
            newDict.put("offerTitle", cashToBePurchasedString + " Coins");
        }
        
        //Update offer description
        String favorsNeededString = StringUtil.stringWithAmount(favorsNeeded);
        newDict.put("offerDescription", favorsNeededString + " " + context.getResources().getString(R.string.favor_points));
        
        //Update offer action
        String action = "StormApi:buyCash:" + favorsNeeded;
        // The redeem button sends this action back to handleAction, which passes the favor count
        // to MarketActivity.buyCash.
        newDict.put("action", action);
        
        //Show dialog
        RedeemDialogView view = RedeemDialogView.getView(context, newDict);
		ViewUtil.showOverlay(view);
        return true;
    }
    

    public boolean showInsufficientCashDialog(Context context, int itemId) {
        Item item = Item.loadById(itemId);
        if (item == null) {
            return false;
        }
        else {
            int itemCost = (int) item.cost;
            
            // Cost and current cash are both cut to int before subtracting: an item costing 1200
            // with 450 cash on hand gives 750 needed.
            int cashNeeded = itemCost - (int) GameContext.instance().userInfo.cash;
            return showInsufficientCashDialogWithCashNeeded(context, cashNeeded);
        }
    }
    
    /**
     * Replaces any earlier delegate; passing null turns the first-chance hook in handleAction off.
     */
    public void setDelegate(Delegate delegate) {
    	this.delegate = delegate;
    }

}
