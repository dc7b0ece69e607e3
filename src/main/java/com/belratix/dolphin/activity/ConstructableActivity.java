/*
 * Shows the parts needed to build, or upgrade to, the item on a cell, how many of each are stored,
 * and lets the player buy one part, buy every missing part with favor, ask friends for a part, or
 * build once all are stored. onCreate calls refresh, which reads cell, so the screen fills in only
 * when cell is set before creation; the onClose fields choose where closing returns.
 * constructingItem picks the target item, and refresh redraws six part slots and the button states
 * from it. Each purchase records a change event, updates storage, favor and quest progress, and
 * then refreshes the screen.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.ConstructableItemView;

import java.util.ArrayList;
import java.util.Iterator;

public class ConstructableActivity extends S8Activity
{	
	public ImageButton closeButton;
	public TextView descriptionLabel;
	/**
	 * Six fixed slots from the layout; refresh shows at most the first six parts.
	 */
	public ConstructableItemView partViews[];
	public Button buyAllButton;	
	public View buildButton;
	
	public int onCloseEnterAnimation;
	public int onCloseExitAnimation;
	public String onClosePageName;
	public Cell cell;
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
		
		setContentView(R.layout.constructable_activity);
		
        closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                forceClose(view);
            }
        });
        
        descriptionLabel = (TextView) findViewById(R.id.description_label);
        
        partViews = new ConstructableItemView[6];
        
        partViews[0] = (ConstructableItemView) findViewById(R.id.part_view_1);
        partViews[1] = (ConstructableItemView) findViewById(R.id.part_view_2);
        partViews[2] = (ConstructableItemView) findViewById(R.id.part_view_3);
        partViews[3] = (ConstructableItemView) findViewById(R.id.part_view_4);
        partViews[4] = (ConstructableItemView) findViewById(R.id.part_view_5);
        partViews[5] = (ConstructableItemView) findViewById(R.id.part_view_6);

        buyAllButton = (Button) findViewById(R.id.buy_all_button);
        buyAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	confirmBuyAllParts(view);
            }
        });
        
        buildButton = findViewById(R.id.build_button);
    	// The build button gets its own drawable, or a mutated one, so the setAlpha in refresh
    	// does not dim other views that share the same background drawable.
    	if (buildButton instanceof S8ImageButton)
    	{
    		((S8ImageButton) buildButton).setUsePrivateDrawable(true);
    	}
    	else if (buildButton instanceof Button)
    	{
    		((Button) buildButton).getBackground().mutate();
    	}

        buildButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	build(view);
            }
        });

        refresh();
	}
	
	/**
	 * A cell under construction yields its own item; otherwise the target is the upgrade of its
	 * current item. A null or empty cell yields null, and refresh then changes nothing.
	 */
	protected Item constructingItem()
	{
		Item item = null;
		if (cell != null)
		{
			if (cell.isUnderConstruction())
			{
				item = cell.getItem();
			}
			else if (cell.getItem() != null)
			{
				item = cell.getItem().upgradedItem();
			}
		}
		return item;
	}
	
    @Override
    public void refresh()
    {
    	Item item = this.constructingItem();
    	if (item != null)
    	{
        	if (descriptionLabel != null)
        	{
        		descriptionLabel.setText(getResources().getString(R.string.constructable_description, item.name));
        	}
                                
            StormHashMap dicParts = item.parts();            
            // Slot i shows the part at key position i, in the map's key-set order.
            ArrayList<String> keys = new ArrayList<String>(dicParts.keySet());
            String key = "";
            
            int totalBuyAllFavor = 0;
            boolean anyPartMissing = false;
            for (int i = 0; i < 6; ++i)
            {
                if (i >= keys.size()) 
                {
                	partViews[i].setVisibility(View.GONE);
                }
                else 
                {
                    key = keys.get(i);
                    
                    Item part = Item.loadById(Integer.valueOf(key));
                    partViews[i].partLabel.setText(part.name);
                    
            		partViews[i].partImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(part.imagePath));
                    
                    // The required count comes from the part's "quantity" entry in the
                    // constructable's parts map.
                    int requiredQty = item.parts().getDictionary(key).getInt("quantity");                    
                    int storedQty = BoardManager.instance().numberOfItemsInStorage(Integer.valueOf(key));
                    
                    if (storedQty >= requiredQty)
                    {
                    	// Clamped so the label never exceeds the requirement: 5 stored of 3
                    	// required shows "3 / 3".
                    	storedQty = requiredQty;
                    	
                    	partViews[i].buyOneButton.setVisibility(View.GONE);
                    	partViews[i].askFriendsButton.setVisibility(View.GONE);
                    	partViews[i].completedImageView.setVisibility(View.VISIBLE);
                    }
                    else 
                    {
                    	int neededQty = requiredQty - storedQty;                    	
                    	// Only the shortfall is priced: 3 needed, 1 stored and a favorCost of 4
                    	// add 8.
                    	totalBuyAllFavor += neededQty * part.favorCost;
                    	
                    	// This flag is true when any part is still missing; it disables building
                    	// and shows the buy-all button.
                    	anyPartMissing = true;
                    	
                		partViews[i].askFriendsButton.setVisibility(View.VISIBLE);
                		partViews[i].askFriendsButton.setTag(part);
                    	// The listeners are replaced on every refresh; the part Item on the tag
                    	// tells the handlers which part was tapped.
                    	partViews[i].askFriendsButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								requestPart(v);
							}
                    	});
                    	
                    	partViews[i].buyOneButton.setVisibility(View.VISIBLE);
                    	partViews[i].buyOneButton.setText(String.valueOf(part.favorCost));
                    	partViews[i].buyOneButton.setTag(part);
                    	partViews[i].buyOneButton.setOnClickListener(new View.OnClickListener() {
                    		public void onClick(View v) {
								buyParts(v);
							}
                    	});

                    	partViews[i].completedImageView.setVisibility(View.GONE);
                    }
                    
                    partViews[i].quantityLabel.setText(storedQty + " / " + requiredQty);
                    partViews[i].setVisibility(View.VISIBLE);
                }
            }            
    
        	if (anyPartMissing)
        	{
        		// Dimmed and disabled until every part is in storage.
        		buildButton.getBackground().setAlpha(128);
        		buildButton.setEnabled(false);
        
    			// The buy-all total is kept as the button text, and confirmBuyAllParts parses it
    			// back from there.
    			buyAllButton.setText(String.valueOf(totalBuyAllFavor));
        		buyAllButton.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		buildButton.getBackground().setAlpha(255);
        		buildButton.setEnabled(true);
        
        		buyAllButton.setVisibility(View.GONE);
        	}
    	}
    }
    
    // action buttons
    public void confirmBuyAllParts(View sender)
    {
    	// The cost is read back from the text that refresh wrote.
    	int totalBuyAllFavor = Integer.valueOf((String) buyAllButton.getText());
		if (totalBuyAllFavor > GameContext.instance().userInfo.favorAmount)
		{
			DialogManager.instance().showDialog(this, "dialogInsufficientFP");
		}
		else
		{
            // A null argument can only match the View overload, so this calls the instance method,
            // not the static int one.
            buyAllParts(null);
		}
    }
    
    /**
     * Works on the constructable's id alone, so it can run whatever activity is on top. A first
     * pass totals favorCost times quantity over BoardManager's missing parts; the second pass,
     * which runs only if favor covers that total, records one change event and then stores each
     * part.
     */
    public static void buyAllParts(int itemId)
    {
    	StormHashMap missingPartsDict = BoardManager.instance().missingParts(itemId);

        int totalCost = 0;
        Iterator<String> iter = missingPartsDict.keySet().iterator();
        while (iter.hasNext())
        {
        	String key = iter.next();
    	    Item item = Item.loadById(Integer.valueOf(key));
    	    int quantity = missingPartsDict.getDictionary(key).getInt("quantity");
    	    totalCost += item.favorCost * quantity;
        }

        S8Activity top = (S8Activity) AppBase.instance().currentActivity();
		if  (GameContext.instance().userInfo.favorAmount < totalCost)
		{				
			DialogManager.instance().showDialog(top, "dialogInsufficientFP");
		}
		else
		{
            ChangeEvent.BuyAllConstructableParts op = new ChangeEvent.BuyAllConstructableParts();
            op.time = GameContext.instance().now();
            op.itemId = itemId;
            GameContext.instance().addChangeEvent(op);

            iter = missingPartsDict.keySet().iterator();
            while (iter.hasNext())
            {
            	String key = iter.next();
        	    Item item = Item.loadById(Integer.valueOf(key));
        	    int quantity = missingPartsDict.getDictionary(key).getInt("quantity");
                BoardManager.instance().storeItem(item.id, quantity);
                // totalCost is reused as the per-part cost; over the loop, the deductions add up
                // to the first pass's total, e.g. 2 parts at 3 favor subtract 6.
                totalCost = item.favorCost * quantity;
                GameContext.instance().userInfo.favorAmount -= totalCost;
                QuestManager.instance().gainItem(item, quantity);
                // Quest tracking gets the part's cash cost times quantity, truncated to int, not
                // the favor that was paid.
                QuestManager.instance().spendCash((int) (item.cost * quantity), item);

            }           

            // Only a ConstructableActivity on top is redrawn with the new stock.
            if (top instanceof ConstructableActivity)
            {
            	((ConstructableActivity)top).refresh();
            }
		}
    }
    
    public void buyAllParts(View sender)
    {
    	// Needs a non-null constructing item, since its id is read directly.
    	this.buyAllParts(constructingItem().id);
    }
                 
    public void buyParts(View sender)
    {
        // Buys exactly one unit of the part set on the tag by refresh; a null tag does nothing.
        Item part = (Item) sender.getTag();
        if (part != null)
        {
    		if (GameContext.instance().userInfo.favorAmount < part.favorCost)
    		{			
    			DialogManager.instance().showDialog(this, "dialogInsufficientFP");
    		}
    		else
    		{
                ChangeEvent.BuyPart op = new ChangeEvent.BuyPart();                
                op.time = GameContext.instance().now();
                op.itemId = part.id;
                op.quantity = 1;
                // The event ties the part to the item being constructed on this cell.
                op.constructableId = constructingItem().id;
                GameContext.instance().addChangeEvent(op);

                QuestManager.instance().gainItem(part, 1);                
                QuestManager.instance().spendCash((int)part.cost, part);
                
                BoardManager.instance().storeItem(part);                    
                GameContext.instance().userInfo.favorAmount -= part.favorCost;
                
    			refresh();
    		}            
        }
    }
     	            
	public void requestPart(View sender)
	{
		ArrayList<StormHashMap> groupMembers = GameContext.instance().groupMembers;
    	// Without group members there is nobody to ask, so the user is sent to invite friends
    	// instead.
    	if (groupMembers == null || groupMembers.isEmpty())
    	{
    		CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
    		AppBase.jumpToPage("SocialActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideInSound);    		
    		return;
    	}
    	else
    	{
    		int itemId = ((Item) sender.getTag()).id;
    		// An item id of 0 leaves the screen unchanged.
    		if (itemId != 0)
    		{
    			CallCenter.set("PartRequestActivity", "itemId", itemId);
    			CallCenter.set("PartRequestActivity", "onBackPageName", "ConstructableActivity");
    			// Back from the request shows this cell's parts again
    			CallCenter.set("ConstructableActivity", "cell", cell);
    			// The close target and animations are forwarded so closing the request screen ends
    			// where closing this one would.
    			CallCenter.set("PartRequestActivity", "onClosePageName", this.onClosePageName);
    			CallCenter.set("PartRequestActivity", "onCloseEnterAnimation", this.onCloseEnterAnimation);
    			CallCenter.set("PartRequestActivity", "onCloseExitAnimation", this.onCloseExitAnimation);
    		    AppBase.jumpToPage("PartRequestActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideOutSound);
    		}	    		
    	}    	
	}
    
    public void forceClose(View sender)
    {
    	// With no close page set, closing goes to GameActivity.
    	AppBase.jumpToPage(onClosePageName != null ? onClosePageName : "GameActivity", onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
    }
            
    public void build(View sender)
    {        
        // Nothing happens unless BoardManager accepts the build for this cell.
        if (BoardManager.instance().buildConstructable(cell))
        {
        	GameController.instance().setSelectedCell(null);
    		Cursor.instance().setAttachedCell(null);
    		// The confirm model's pending suggestion is removed only when its suggested mode is 4.
    		if (ConfirmModel.instance().getSuggestedMode() == 4)
    		{
    			ConfirmModel.instance().removeSuggestion();
    		}
    		ConfirmModel.instance().setAttachedCell(null);
    		 
            AppBase.instance().playSound("level_up");
            
            forceClose(sender);
            
            cell.clearAssociatedView();
            cell.refreshView();
		}
    }
	
}
