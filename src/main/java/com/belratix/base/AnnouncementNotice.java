/*
 * Decides whether an announcement may be shown and what text it displays, using the user's favor
 * balance, the store's readiness and the market product list. readyToShow first checks the favor
 * cost of each listed item; for a buy-pack action it also requires the pack's product to appear in
 * the market product infos, then defers to the base class. text swaps the placeholder
 * "$localizedPrice" for the pack's regular market price. Both methods read the item id from the
 * action in the same way.
 */
package com.belratix.base;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;

public class AnnouncementNotice extends AnnouncementNoticeBase {
	
	@Override
	public boolean readyToShow(){
		
		// Favor counts as enough unless a listed item with a positive favor cost costs more than
		// the balance. Items that fail to load, or cost nothing, are skipped. With a balance of 5
		// and costs 3 and 8, the second item sets this to false.
		boolean enoughFavor = true;
		for(String itemIdStr : items){
			Item item = Item.loadById(Integer.valueOf(itemIdStr));
			if(item != null && item.favorCost>0){
				if(GameContext.instance().userInfo.favorAmount<item.favorCost){
					enoughFavor = false;
					break;
				}
			}
		}

		// Without enough favor, the notice can still be shown when the store reports it is ready
		// for a transaction.
		if(enoughFavor || StoreManager.instance().readyForTransaction()){
			if(action != null && action.startsWith("StormApi:buyPack:")){
				final int buyApiPrefixLen = "StormApi:buyPack:".length();
				// The text after the prefix is read as an integer item id, so an action ending in
				// ":12" gives 12. A non-numeric suffix throws NumberFormatException out of this
				// method.
				int diamondId = Integer.valueOf(action.substring(buyApiPrefixLen));
				// An id of 0 skips the product check entirely.
				if(diamondId != 0){
					String productId = null;
					Item item = Item.loadById(diamondId);
					if(item != null){
						productId = item.productId();
					}
					
					if(productId != null){
						ProductInfo tempProduct = null;
						for(final ProductInfo product : GameContext.instance().androidMarketProductInfos){
				 			if(product.id.equals(productId)){
				 				tempProduct = product;
				 				break;
				 			}
						}
						// A pack whose product id is missing from the market's product infos keeps
						// the notice hidden. An item with no product id is not checked.
						if(tempProduct==null){
							return false;
						}
					}
				}
			}

			return super.readyToShow();
		}
		
		return false;
	}
	
	public String text(){
		String txt = text;
		// Only the exact placeholder is replaced. If no market product matches, the placeholder
		// text itself is returned.
		if(txt.equals("$localizedPrice")){
			if(action != null && action.startsWith("StormApi:buyPack:")){
				final int buyApiPrefixLen = "StormApi:buyPack:".length();
				int diamondId = Integer.valueOf(action.substring(buyApiPrefixLen));
				if(diamondId != 0){
					String productId = null;
					Item item = Item.loadById(diamondId);
					if(item != null){
						productId = item.productId();
					}
					
					if(productId != null){
						ProductInfo tempProduct = null;
						for(final ProductInfo product : GameContext.instance().androidMarketProductInfos){
				 			if(product.id.equals(productId)){
				 				tempProduct = product;
				 				break;
				 			}
						}
						if(tempProduct != null){
							txt = tempProduct.getRegularPrice();
						}
					}
				}
			}
		}
		return txt;
	}
}
