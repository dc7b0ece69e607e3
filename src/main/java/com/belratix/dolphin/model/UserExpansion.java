/*
 * Holds one expansion's id and the game-clock time at which it matures, and answers the remaining
 * seconds and completion against GameContext.now(). Calling fertilize sets matureTime to 0, which
 * makes the expansion complete at once.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

public class UserExpansion
{
    protected int matureTime;
    protected int expansionId;
    
    public UserExpansion(int expansionId, int matureTime)
    {
        this.expansionId = expansionId;
        this.matureTime = matureTime;
    }
    
    public static UserExpansion userExpansion(int expansionId, int matureTime)
    {
        return new UserExpansion(expansionId, matureTime);
    }
    
    public int secondsToMaturity()
    {
        // Clamped at zero: matureTime 1000 with now 1200 gives 0, not -200.
        int result = matureTime - GameContext.instance().now();

        if (result < 0)
            result = 0;
        
        return result;
    }

    public boolean canFertilize()
    {
        return matureTime > 0;
    }
    
    public void fertilize()
    {
        matureTime = 0;
    }
    
    public boolean isComplete()
    {
        return matureTime <= 0 || GameContext.instance().now() >= matureTime;
    }
    
    public Expansion expansion()
    {
        if (GameContext.instance().expansions == null)
            return null;
        
        // Expansions are keyed by the id as a string, so id 7 looks up "7".
        return (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId));
    }
}
