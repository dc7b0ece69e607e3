package com.belratix.dolphin.model;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * A quest step: what it requires (criteria, value), how it is shown, and whether it has been
 * consumed; progress and completion come from QuestManager.
 */
public class QuestTask 
{
    //
    // Identity and Metadata
    //
    
    public int taskIndex;
    public QuestTaskType  taskType;
    public int questId;
    
    public String image;             // custom image
    
    public String engagementUrl;

    //
    // Requirements
    //
    
    public ArrayList<StormHashMap> criteria;
        
    public int value;
    
    public int skipCost;
    
    //
    // Completed / Track Progress
    //
    
    // defaults to false
    public boolean  consumed;           
    
    //
    // Display
    //
    
    public String text;
    public String hint;

    public String appHandler;

    public String actionButtonText;
    
    public String action;               
    
    public int delta;

    //
    // Social
    //
        
    public boolean canAskFriends;
    
    
    //
    // Methods
    //
    
	public Quest quest()
    {
        return Quest.loadById(questId);
    }
	

    public void setTaskType(String numTaskType)
    {
        // The type arrives as a decimal string such as "100", which gives SpendCoins; an unknown
        // number leaves taskType null, and text that is not a number throws NumberFormatException.
        taskType = QuestTaskType.valueOf(Integer.valueOf(numTaskType));
    }
    

    public int displayProgress()
    {
        return QuestManager.instance().progressForTask(this);
    }
    
    /**
     * Target count shown to the player; SpendCoins is fixed at 1 whatever QuestManager would
     * report.
     */
    public int displayTarget()
    {
        // spend coins tasks always show a single target
        if (taskType == QuestTaskType.SpendCoins) {
            return 1;
        }
        return QuestManager.instance().targetForTask(this);
    }

    public boolean displayComplete()
    {
        return QuestManager.instance().isCompleteTask(this);
    }
    
    /**
     * An item matches when any one criterion matches it, either by item id (rotations compare
     * equal) or by a category wildcard; a null item never matches, and null or empty criteria
     * match every item.
     */
    public boolean criteriaMatchesItem(Item item, boolean checkForUpgrades)
    {
        // no item never matches
        if (item==null) {
            return false;
        }

        // no criteria = any item
        if (criteria==null || criteria.isEmpty()) { // empty criteria means apply to any item
            return true;
        }

        // check the criteria against the item
        for (StormHashMap itemCriteria : criteria) {
        	// A criterion whose item cannot be loaded skips the id checks but still goes through
        	// the category check below.
        	Item criteriaItem = Item.loadById(itemCriteria.getInt("itemId"));
            if (criteriaItem != null && item.getUnrotatedItemId() ==  criteriaItem.getUnrotatedItemId()) {
                return true;
            }
            // if matching an upgradable, also match presence of upgrades 
            if (checkForUpgrades && criteriaItem != null) {
                Item upgradedItem = criteriaItem.upgradedItem();
                // Walks the whole upgrade chain, so with upgrades on, a criterion for the base
                // item also matches each later tier.
                while (upgradedItem != null)
                {
                    if (item.getUnrotatedItemId() == upgradedItem.getUnrotatedItemId()) 
                        return true;
                    upgradedItem = upgradedItem.upgradedItem();
                }
            }
            // check category and subcategory wildcards
            if (itemCriteria.getInt("category") > 0) // > 0 indicates criteria filtered on category
            {
                if (item.category == itemCriteria.getInt("category")) // the item's category matches!
                {
                    if (itemCriteria.getInt("subcategory") <= 0) // <= 0 indicates subcategory unconstrained
                    {
                        return true; // no subcategory constraint and the cat matched, return true
                    }
                    if (item.subcategory == itemCriteria.getInt("subcategory")) // the item category and subcategory match!
                    {
                        return true; // cat and subcat constraints both match, return true
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Mission ids are compared against the criterion "itemId" key directly, with no item lookup.
     */
    public boolean criteriaMatchesMissionId(int missionId)
    {
        // empty criteria means apply to any item
        if (criteria==null || criteria.isEmpty())
            return true;
        // check the criteria against the mission id
        for (StormHashMap itemCriteria : criteria) {
            if (missionId == itemCriteria.getInt("itemId")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching as the other overload but without upgrade chains; criteria whose "level" is
     * above the given level are ignored, so a criterion with level 5 applies from level 5 on.
     */
    public boolean criteriaMatchesItem(Item item, int level)
    {
        // no item never matches
        if (item==null)
            return false;
        
        // no criteria = any item
        if (criteria==null || criteria.isEmpty())
            return true;
        
        // check the criteria against the item
        for (StormHashMap itemCriteria : criteria) {
            // only criteria whose level has been reached apply
            if (level >= itemCriteria.getInt("level")) {
            	Item criteriaItem = Item.loadById(itemCriteria.getInt("itemId"));
                if (criteriaItem != null && item.getUnrotatedItemId() ==  criteriaItem.getUnrotatedItemId() ) {
                    return true;
                }
                
                // check category and subcategory wildcards
                if (itemCriteria.getInt("category") > 0) // > 0 indicates criteria filtered on category
                {
                    if (item.category == itemCriteria.getInt("category")) // the item's category matches!
                    {
                        if (itemCriteria.getInt("subcategory") <= 0) // <= 0 indicates subcategory unconstrained
                        {
                            return true; // no subcategory constraint and the cat matched, return true
                        }
                        if (item.subcategory == itemCriteria.getInt("subcategory")) // the item category and subcategory match!
                        {
                            return true; // cat and subcat constraints both match, return true
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * The explicit image wins; otherwise it uses the image path of the first criterion with a
     * positive, loadable item id, and returns null when there is none.
     */
    public String image()
    {
        if (image != null) {
            return image;
        }
        if (criteria != null)
        {
            for (StormHashMap itemCriteria : criteria) 
            {
                int itemId = itemCriteria.getInt("itemId");
                if (itemId > 0)
                {
                	Item item = Item.loadById(itemId);
                    if (item != null)
                    {
                        return item.imagePath;
                    }
                }
            }
        }

        return null;
    }
}
