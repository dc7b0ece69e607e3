/*
 * Models one restaurant customer as a state machine that act() advances one step per call: it
 * enters through a wall door, waits at or walks toward the closest host table, is assigned a free
 * chair and table, orders through the Waiter, eats, rates the restaurant and pays, then walks back
 * to a door and goes Out. Timing compares GameContext.now() against the stored arrival, seating
 * and serving times, using the maxAvatarWaitTime and avatarEatingTime constants.
 * processActionAnimation() checks eating progress from the animation side, while game-loop timers
 * close the door and clean the table after a delay. getTextures() maps the current state and
 * orientation onto a texture-name table that createTextures() builds from a randomly chosen avatar
 * type.
 */
package com.belratix.app.model;

import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.view.AvatarDriveStar;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Avatar extends AvatarBase
{
    /**
     * Rating deltas are read from the live appConstants on every call rather than cached, so a
     * change to the constants takes effect on the next rating.
     */
    public final static int GOOD_RATING() { return GameContext.instance().appConstants.goodRating; };
    public final static int RESTAURANT_FULL_RATING() { return GameContext.instance().appConstants.restaurantFullRating; };
    public final static int NO_FOOD_RATING() { return GameContext.instance().appConstants.noFoodRating; };
    
    /**
     * Like the rating accessors, this reads the current avatarStepSize from appConstants each time
     * it is called.
     */
    public final static float STEP_SIZE(){ return GameContext.instance().appConstants.avatarStepSize; }

    /**
     * EAT, SIT and WALK index both ACTION_SUFFIXES and the first dimension of textures;
     * WAIT_FOR_TABLE is one past the suffix list and only indexes textures, where createTextures()
     * fills that extra slot.
     */
    protected final static int EAT                  = 0;
    protected final static int SIT                  = 1;
    protected final static int WALK                 = 2;
    protected final static int WAIT_FOR_TABLE       = 3;

    protected final static String ACTION_SUFFIXES[] =    { "eat", "sit", "walk" };
    protected final static String ORIENTATION_SUFFIXES[] = { "SW", "SE", "NE", "NW" };
    /**
     * Frame names per action, in the same order as ACTION_SUFFIXES: eat has three frames, sit one
     * and walk four, so each textures[action][orientation] array has that many entries.
     */
    protected final static String FRAMES[][] = { {"0000", "0001", "0002"}, {"0001"}, { "0000", "0001", "0002", "0003" } };

    public AvatarState state;

    protected Item    dishOrdered;        // the dish being served to this avatar
    
    protected Cell    table;              // table assigned to this avatar
    protected Cell    hostTable;          // table avatar is waiting at when waiting for a table
    protected Cell    chair;              // chair where avatar is sitting
    protected Wall.RestaurantDoor door;
    
    protected float stepSizeX;        // step size along x axis
    protected float stepSizeZ;        // step size along z axis
    
    protected int timeArrived;          // when avatar arrived at restaurant
    protected int timeSeated;           // when avatar was seated at the table
    protected int timeServed;           // when avatar got the food served
    
    /**
     * Set when the avatar turns unhappy in act() or leaveIfRestaurantFull(), and when eat()
     * finishes a meal; this class stores it but never reads it back.
     */
    protected int timeHappinessEstablished;
    /**
     * Set only when processActionAnimation() finishes a meal and marks the avatar Happy.
     */
    protected int timeEmotionStateEstablished;
    
    /**
     * Cycles 0..3 in processActionAnimation(), so the eating check runs on one call in four.
     */
    private int frameCounter;
    /**
     * True after openDoorToEnter() and cleared by setCloseDoorTimer(); leaveRestaurant() uses it
     * to decide whether a close-door timer is still needed.
     */
    private boolean isDoorOpen;
    protected Map<String, Map<String, List<String>>> texturesDictionary;
    protected Map<String, Map<String, List<String>>> walkingTexturesDictionary;
    /**
     * Indexed [action][orientation][frame]; action uses EAT, SIT, WALK or WAIT_FOR_TABLE and
     * orientation follows ORIENTATION_SUFFIXES (0 = SW through 3 = NW).
     */
    protected String    textures[][][];     // texture resource names

    /**
     * Passed as the delay to setCloseDoorTimer() after entering and when leaving with the door
     * still open.
     */
    private final static float CLOSE_DOOR_DELAY = 0.8f;
    
    /**
     * Picks one entry of the avatarTextures array uniformly, since Math.random() is in [0, 1) and
     * the product truncates to a valid index; the list must be non-empty, because an empty one
     * makes get(0) throw.
     */
    @Override
    public void randomizeType()
    {
        List<?> avatarTextures = GameContext.instance().driveStarData.getArray("avatarTextures");
        int whichAvatar = (int) (Math.random() * avatarTextures.size());
        String type = avatarTextures.get(whichAvatar).toString();
        createTextures(type);
    }

    /**
     * Builds every texture name as type_action_orientation_frame.s8i; for example type "t", action
     * walk, orientation SE and the third walk frame gives "t_walk_SE_0002.s8i".
     */
    protected void createTextures(String type)
    {
        // One slot more than there are action suffixes, for the WAIT_FOR_TABLE poses filled in
        // after the loop.
        textures = new String[ACTION_SUFFIXES.length + 1][][];

        for (int i = 0; i < ACTION_SUFFIXES.length; ++i)
        {
            String[][] actionTextures = new String[ORIENTATION_SUFFIXES.length][];

            textures[i] = actionTextures;
            for (int j = 0; j < ORIENTATION_SUFFIXES.length; ++j)
            {
                String[] orientationTextures = new String[FRAMES[i].length];

                actionTextures[j] = orientationTextures;
                for (int k = 0; k < FRAMES[i].length; ++k)
                {
                    String textureFileName = String.format(Locale.ENGLISH, "%s_%s_%s_%s.s8i", type, ACTION_SUFFIXES[i],
                                ORIENTATION_SUFFIXES[j], FRAMES[i][k]);
                    
                    orientationTextures[k] = textureFileName;
                }
            }
        }

        // waiting for a table uses the second walk frame of each orientation as a standing pose
        String[][] walkOrientationDict = textures[WALK];       
        String[][] waitTextures = new String[(ORIENTATION_SUFFIXES.length)][];
        for (int j = 0; j < ORIENTATION_SUFFIXES.length; ++j)
        {
            waitTextures[j] = new String[1];
            // Index 1 picks "0001", the second of the four walk frames, so each orientation's wait
            // set is a single frame.
            waitTextures[j][0] = walkOrientationDict[j][1];
        }    
        textures[WAIT_FOR_TABLE] = waitTextures;
    }

    /**
     * Only acts in the Fresh state. With no current board it returns and leaves the state Fresh,
     * so the next act() tries again; with no usable door it goes straight to Out without being
     * shown.
     */
    protected void enterRestaurant()
    {
        if (state != AvatarState.Fresh)
        {
            Log.d("Storm8", "Tried to enter restaurant from invalid state");
        }
        else
        {
            Board baseBoard = Board.currentBoard();
            if (baseBoard == null)
                return;
            
            timeArrived = GameContext.instance().now();
            
            WallFeature wallFeature = (WallFeature) baseBoard.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
            
            door = wallFeature.findARandomUsableDoor();
            
            if (door != null)
            {       
                Vertex doorLocation = wallFeature.locationForDoor(door);
                
                // Placing the avatar on the door's location before openDoorToEnter() matters,
                // because that method picks the wall and facing from the current x and z.
                emotionState = AvatarEmotionState.None;
                state = AvatarState.WaitingForTable;
                reachedDestination = false;
                
                x = doorLocation.x;
                z = doorLocation.z;
                
                openDoorToEnter(true);
                setHide(false);
                refreshView();
                // The door is closed again by a game-loop timer after CLOSE_DOOR_DELAY, not here.
                setCloseDoorTimer(CLOSE_DOOR_DELAY);
            }
            else
            {
                state = AvatarState.Out;
            }
        }
    }

    /**
     * Returns true only when a chair and table were assigned and a path to the chair was set.
     * Before maxAvatarWaitTime has passed since arrival it does not search for a table and returns
     * false, and after that it returns false whenever findFreeTable() finds none.
     */
    protected boolean seat()
    {
        boolean result = true;
        
        if (state != AvatarState.WaitingForTable)
        {
            Log.d("Storm8", "Tried to find seat for avatar from invalid state");
            result = false;
        }
        else
        {
            long timeToWait = GameContext.instance().now() - timeArrived;
            if (timeToWait > GameContext.instance().appConstants.maxAvatarWaitTime)
            {
                // The pair holds the chair at index 0 and its table at index 1; the door is passed
                // along to the search.
                Cell[] pair = BoardManager.instance().findFreeTable(door);
                if (pair != null)
                {
                    chair = pair[0];
                    table = pair[1];
                    
                    // The avatar is attached to the chair but kept hidden there while it walks;
                    // sitDown() un-hides it on arrival, and the table is marked reserved
                    // meanwhile.
                    chair.setHideAvatar(true);
                    chair.setAvatar(this);
                    table.setTableReserved(true);
                    
                    // find path to chair 
                    stepProgress = 0;
                    
                    Vertex start = Vertex.make(x, 0, z);
                    // Chair cell coordinates are divided by 120 before use as a path destination,
                    // the same scaling used for the host table and in getTextures().
                    Vertex destination =  Vertex.make(chair.x / 120, 0, chair.z / 120);
                   
                    setPath(start, destination, Board.currentBoard().pathFinder());
                    reachedDestination = false;
                    
                    state = AvatarState.WalkingToTable;
                    
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Requires the Leaving state. It reuses the door the avatar entered by and falls back to a
     * random usable door; if none exists it returns false and act() removes the avatar at once
     * with leaveRestaurant().
     */
    protected boolean walkOut()
    {
        boolean result = true;
        if (state != AvatarState.Leaving)
        {
            Log.d("Storm8", "Tried walking out from invalid state");
            result = false;
        }
        else
        {
            // find path to exit
            WallFeature wallFeature = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
            
            if (door == null) {
                door = wallFeature.findARandomUsableDoor();                
            }
            if (door != null)
            {
                Vertex doorLocation = wallFeature.locationForDoor(door);

                reachedDestination = false;
                setHide(false);
                Vertex start = Vertex.make(x, 0, z);
                Vertex destination = Vertex.make(doorLocation.x, 0, doorLocation.z);
                stepProgress = 0;
                setPath(start, destination, Board.currentBoard().pathFinder());
                
                // Frees the chair as soon as the walk out starts so another avatar can be seated
                // there.
                if (chair != null)
                {
                    chair.setAvatar(null);
                    chair.refreshView();
                    chair = null;   
                }
                state = AvatarState.WalkingOut;
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Called from act() once the walk to the chair is complete; moves the avatar to WaitingForFood
     * and records timeSeated, which drives the impatience check in act().
     */
    protected void sitDown()
    {
        if (state != AvatarState.WalkingToTable)
        {
            Log.d("Storm8", "Tried to sit avatar into chair from invalid state");
        }
        else
        {
            state = AvatarState.WaitingForFood;
            
            //Decide orientation in this case based on item rotation instead of table position
            if (chair.getItem().isRotatable())
            {                
                avatarOrientation = chair.getItem().getRotation();
            }
            else
            {
                turnToCell(table);
            }
            chair.setHideAvatar(false);
            chair.refreshView();           
            timeSeated = GameContext.instance().now();
            // The avatar's own view is hidden while the chair's avatar flag is cleared, the
            // reverse of the setup in seat().
            setHide(true);
            refreshView();   
        }
    }

    /**
     * Returns false and keeps the WaitingForFood state when the Waiter returns no dish, so act()
     * asks again on a later call; on success timeServed starts the eating timer.
     */
    protected boolean orderFood()
    {
        boolean foodOrdered = false;
        if (state != AvatarState.WaitingForFood)
        {
            Log.d("Storm8", "Tried to order food from invalid state");
        }
        else
        {
            dishOrdered = Waiter.instance().orderFood(table);
            if (dishOrdered != null)
            {
                timeServed = GameContext.instance().now();
                state = AvatarState.Eating;
                table.refreshView();
                chair.refreshView();
                foodOrdered = true;
            }
        }
        return foodOrdered;
    }

    /**
     * Ends the meal once avatarEatingTime has passed since timeServed: the avatar moves to
     * Leaving, rates with GOOD_RATING, collects the dish income and marks the table dirty. Unlike
     * processActionAnimation() it does not change emotionState.
     */
    public void eat()
    {
        if (state == AvatarState.Eating)
        {
            if (GameContext.instance().now() - timeServed >= GameContext.instance().appConstants.avatarEatingTime)
            {
                state = AvatarState.Leaving;
             
                rateRestaurant(GOOD_RATING());
                collectMoney();
                timeHappinessEstablished = GameContext.instance().now();
             
                table.flags |= ItemBase.CELL_FLAG_DIRTY;
                table.refreshView();
            }
            
            if(null != chair) 
            {
                chair.refreshView();
            }
        }
    }
    
    /**
     * Always returns false. When the meal is over it performs the same rating, payment and
     * dirty-table steps as eat() and also sets the Happy emotion; otherwise it only refreshes the
     * chair view.
     */
    @Override
    public boolean processActionAnimation() 
    {
        // check the eating progress once every four frames
        if (frameCounter == 0 && state == AvatarState.Eating)
        {
            if (GameContext.instance().now() - timeServed >= GameContext.instance().appConstants.avatarEatingTime)
            {
                emotionState = AvatarEmotionState.Happy;
                state = AvatarState.Leaving;
                
                rateRestaurant(GOOD_RATING());
                collectMoney();            
                timeEmotionStateEstablished = GameContext.instance().now();
                
                table.flags |= ItemBase.CELL_FLAG_DIRTY;
                table.refreshView();
            }
            else if(null != chair) 
            {
                chair.refreshView();
            }
        }
        frameCounter = (frameCounter+1)%4; 
        return false;
    }

    /**
     * Adds the delta to the user's happiness and clamps it to [baseRating, maxRating]; for
     * example, happiness 95 with a delta of 10 and a maxRating of 100 becomes 100. Nothing changes
     * while a foreign board is shown.
     */
    protected void rateRestaurant(int rating)
    {
        if (!GameContext.instance().isCurrentBoardForeign())
        {
            int newRating = GameContext.instance().userInfo.happiness + rating;
            AppConstants constants  = GameContext.instance().appConstants;
            if (newRating < constants.baseRating)
                GameContext.instance().userInfo.happiness = constants.baseRating;
            else if (newRating > constants.maxRating)
                GameContext.instance().userInfo.happiness = constants.maxRating;
            else 
                GameContext.instance().userInfo.happiness = newRating;
            
            CallCenter.getGameActivity().refreshRating();
        }
    }

    /**
     * Reads dishOrdered, so it needs a dish to have been served; reset() only calls it in the
     * Eating state, which orderFood() sets together with the dish.
     */
    protected void collectMoney()
    {
        // when we are done eating we get some money
        if (!GameContext.instance().isCurrentBoardForeign())
        {
            GameContext.instance().userInfo.cash += dishOrdered.getIncomePerUnit();
        }
    }
   
    /**
     * Mirrors the wall choice in openDoorToEnter() but runs from the timer, so it uses the
     * avatar's x and z at the moment the timer fires: wallx at x when z is 0 and that slot holds a
     * door item, otherwise wallz at z.
     */
    protected void closeDoor() 
    {             
        WallFeature wallFeature = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        Wall wallx = wallFeature.wallx();
        Wall wallz = wallFeature.wallz();  
        
        Item door = Item.loadById(wallx.getDecorationItemId((int) x)); 
        
        if (z == 0 && door != null && door.isDoor())
        {
            if (wallx.getWallTile((int) x) != null)
            {                        
                wallx.getWallTile((int) x).setOpenDoor(false);
                wallx.refreshView();
            }
        }
        else 
        {            
            if (wallz.getWallTile((int) z) != null)
            {
                wallz.getWallTile((int) z).setOpenDoor(false);
                wallz.refreshView();
            }
        }
    }

    /**
     * Opens the door tile and sets the facing: on wallx the avatar faces 0 (SW) entering and 2
     * (NE) leaving, on wallz it faces 1 (SE) entering and 3 (NW) leaving.
     */
    @Override
    public void openDoorToEnter(boolean enter) 
    {
        WallFeature wallFeature = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        Wall wallx = wallFeature.wallx();
        Wall wallz = wallFeature.wallz();
        
        Item item = Item.loadById(wallx.getDecorationItemId((int) x));
        if (z == 0 && item != null && item.isDoor())
        {
            avatarOrientation = (enter ? 0 : 2);            
            if (wallx.getWallTile((int) x) != null)
            {
                wallx.getWallTile((int) x).setOpenDoor(true);
                wallx.refreshView();
            }
        }
        else 
        {
            avatarOrientation = (enter ? 1 : 3);

            if (wallz.getWallTile((int) z) != null)
            {
                wallz.getWallTile((int) z).setOpenDoor(true);
                wallz.refreshView();
            }
        }        
        isDoorOpen = true;
    }

    /**
     * Final teardown shared by OnDoorToLeave, a failed walkOut() and reset(): it frees the chair
     * and table, hides the avatar, clears its view, informs the tutorial when one is running and
     * ends in Out with no emotion.
     */
    protected void leaveRestaurant()
    {
        if (chair != null)
        {
            chair.setAvatar(null);
            chair.refreshView();
            chair = null;
        }
        
        // A close-door timer is scheduled only if a door was opened since the last one was set.
        if (isDoorOpen)
        {
            setCloseDoorTimer(CLOSE_DOOR_DELAY);
            isDoorOpen = false;
        }
    
        cleanTable();
        
        setHide(true);

        refreshView();
        clearAssociatedView();
        
        if (TutorialParser.instance().isUserInTutorial())
            TutorialParser.instance().avatarDoneConsumming();
        
        state = AvatarState.Out;
        emotionState = AvatarEmotionState.None;
    }

    /**
     * Runs both directly from leaveRestaurant() and from the timer set in setCleanTableTimer(), so
     * it may be called after table has already been cleared.
     */
    protected void cleanTable()
    {
        Waiter.instance().cleanup(table);
        
        if (table != null)
        {
            table.setTableReserved(false);
            table = null;
        }
    }
    
    @Override
    public void reset()
    {
        // An avatar reset mid-meal is still treated as a finished meal: it rates GOOD_RATING and
        // pays out before leaving.
        if (state == AvatarState.Eating)
        {
            rateRestaurant(GOOD_RATING());
            collectMoney();
        }
        
        leaveRestaurant();
        
        chair = null;
        table = null;
        hostTable = null;
        
        super.reset();      // should be last thing we reset
    }

    @Override
    public boolean isActive()
    {
        return state != AvatarState.Out;
    }
    
    /**
     * Returns false only when the board has no host table. Otherwise it sets a path toward the
     * closest host table from the current position and moves to WalkingToTable, whose next act()
     * turns to the host table and returns to WaitingForTable.
     */
    protected boolean goToHostTable()
    {
        boolean foundValidPath = true;
        
        Board baseBoard = Board.currentBoard();
        // This local shadows the hostTable field, which is updated just below.
        Cell hostTable = baseBoard.findClosestHostTable(Vertex.make(x, 0, z));
        
        if (null != hostTable) 
        {
            if (this.hostTable != hostTable)
            {
                this.hostTable = hostTable;                
            }
                        
            Vertex start = Vertex.make(x, 0, z);
            Vertex destination = Vertex.make(hostTable.x / 120, 0, hostTable.z / 120);
           
            setPath(start, destination, baseBoard.pathFinder());
            
            if (path.points.size() == 0) 
            {    
                // An empty path means the avatar is already at the host table, so it counts as
                // arrived.
                reachedDestination = true;
                state = AvatarState.WalkingToTable;
            }
            else 
            {
                // Dropping the last point ends the walk one point short of the host table.
                path.points.remove(path.points.size() -1);
                
                // With a single point left, reachedDestination is not reset and the avatar only
                // turns toward the host table. South is checked first, then east, north and west;
                // for example a table at z 3 with the avatar at z 2 gives 0 (SW).
                if (path.points.size() == 1)
                {                       
                    if (hostTable.z / 120 > z) 
                    {
                        avatarOrientation = 0;
                    }
                    else if (hostTable.x / 120 > x) 
                    {
                        avatarOrientation = 1;
                    }
                    else if (hostTable.z / 120 < z) 
                    {
                        avatarOrientation = 2;
                    }
                    else if (hostTable.x / 120 < x) 
                    {
                        avatarOrientation = 3;
                    }   
                }  
                else 
                {                  
                    reachedDestination = false; 
                }
                state = AvatarState.WalkingToTable;
            }
        }
        else 
        {
            foundValidPath = false;
        }
        return foundValidPath;
    }
    
    /**
     * Returns true when this step changed the state.
     */
    @Override
    public boolean act()
    {
        boolean stateChanged = false;
        
        AvatarState oldState = state;
        
        switch (state)
        {
        case Fresh:
            enterRestaurant();
            break;
        case WaitingForTable:
            // Having reached the host table, the avatar tries to be seated and leaves unhappy if
            // the wait has run out; otherwise it walks, or keeps walking, toward the host table.
            if (reachedDestination)
            {
                emotionState = AvatarEmotionState.None;
                if (seat() == false)
                    leaveIfRestaurantFull();
            }
            else
            {
                if (goToHostTable() == false)
                {            
                    emotionState = AvatarEmotionState.Waiting;
                    leaveIfRestaurantFull();
                }
            }
            break;
        case WalkingToTable:
            if (reachedDestination)
            {
                // With no chair assigned, the walk was to the host table, so the avatar faces it
                // and waits there again.
                if (chair == null)
                {
                    turnToCell(hostTable);
                    state = AvatarState.WaitingForTable;    
                }
                else 
                {              
                    sitDown();
                }
            }
            break;
        case WaitingForFood:
            if (Waiter.instance().canServeCustomer())
                orderFood();
            else 
            {
                // Impatience for food is measured from timeSeated, not from arrival.
                long timeToWait = GameContext.instance().now() - timeSeated;
                if (timeToWait > GameContext.instance().appConstants.maxAvatarWaitTime)
                {
                    emotionState = AvatarEmotionState.Unhappy;
                    timeHappinessEstablished = GameContext.instance().now();
                    state = AvatarState.Leaving;
                    // leave unhappy
                    chair.refreshView();
                    
                    setHide(false);
                }                
            }
            break;
        // Eating progress is checked by processActionAnimation() and eat(), not here.
        case Eating:
            break;
        case WalkingOut:           
            if (reachedDestination)
            {
                openDoorToEnter(false);
                state = AvatarState.OnDoorToLeave;
            }
            break;
        case OnDoorToLeave:
            leaveRestaurant();
            break;
        case Leaving:
            // This runs once as the avatar enters Leaving. Non-unhappy avatars show a coin label
            // with the dish income, which needs dishOrdered. Unhappy ones that were seated are
            // rated with NO_FOOD_RATING instead.
            avatarRatingAnimation();
            setCleanTableTimer();
            reachedDestination = false;
            if (walkOut() == false)
            {
                leaveRestaurant();
            }
            break;
        case Out:
            //not need to do anything here
            break;
        case IsHost:
            break;
        default:
            break;
        }
        if (oldState != state)
            stateChanged = true;
        
        return stateChanged;
    }
    
    /**
     * Moves a waiting avatar to Leaving as Unhappy with RESTAURANT_FULL_RATING only once
     * maxAvatarWaitTime has passed since arrival; earlier calls change nothing.
     */
    protected void leaveIfRestaurantFull()
    {
        long timeToWait = GameContext.instance().now() - timeArrived;
        if (timeToWait > GameContext.instance().appConstants.maxAvatarWaitTime)
        {
            rateRestaurant(RESTAURANT_FULL_RATING());
            
            emotionState = AvatarEmotionState.Unhappy;
            timeHappinessEstablished = GameContext.instance().now();
            state = AvatarState.Leaving;
            // leave unhappy
            refreshView();
        }
    }
    
    /**
     * The label receives value and icon pairs as longs: the dish income followed by the coin
     * drawable id, drawn at the avatar's position.
     */
    protected void avatarRatingAnimation()
    {
        List<Long> valueIconPairs = new ArrayList<Long>();
        if (AvatarEmotionState.Unhappy != emotionState) {
            valueIconPairs.add(new Long(dishOrdered.getIncomePerUnit()));
            valueIconPairs.add(new Long(R.drawable.coin));
            CallCenter.getGameActivity().showAnimatedLabel(valueIconPairs, Vertex.make(x,0,z));
        }
        else if (chair != null)
        {
            // One turned away with no chair was rated in leaveIfRestaurantFull().
            rateRestaurant(NO_FOOD_RATING());
        }
    }
    
    protected void setCleanTableTimer() 
    {
        // The timer name includes hashCode() so each avatar schedules its own timer; 1.0 sits in
        // the same argument position where setCloseDoorTimer() passes its delay.
        GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector("Avatar.cleanTable()" + String.valueOf(hashCode()), new Runnable() {
            @Override
            public void run() {
                cleanTable();
            }}, 1.0, 0.0, true);
        GameController.instance().addGameLoopTimerSelector(timer, true);
    }
    
    /**
     * Clears isDoorOpen at scheduling time, so leaveRestaurant() will not schedule a second close
     * for the same opening.
     */
    protected void setCloseDoorTimer(float delay) 
    {
        isDoorOpen = false;
        GameLoopTimerSelector timer = GameLoopTimerSelector.timerSelector("Avatar.closeDoor()" + String.valueOf(hashCode()), new Runnable() {
            @Override
            public void run() {
                closeDoor();
            }}, delay, 0.0, true);
        GameController.instance().addGameLoopTimerSelector(timer, true);
    }
    
    /**
     * Builds the same name pattern as createTextures() for a single frame; action must be EAT, SIT
     * or WALK, since WAIT_FOR_TABLE is past the end of ACTION_SUFFIXES and FRAMES.
     */
    protected static String getTexture(String prefix, int action, int orientation, int frame)
    {
        return String.format(Locale.ENGLISH, "%s_%s_%s_%s.s8i", prefix, ACTION_SUFFIXES[action], ORIENTATION_SUFFIXES[orientation], FRAMES[action][frame]);
    }

    /**
     * Returns null only in the Out state. The host uses one chef texture, seated states use eat or
     * sit frames, waiting for a table uses the single standing frame and every other state uses
     * the walk frames.
     */
    @Override
    public List<String> getTextures()
    {
        List<String> textureList = null;
        String[][] dictionary = null;
        
        if (state == AvatarState.IsHost)
        {
            String avatarType = null;
            if (GameContext.instance().isCurrentBoardForeign() && GameContext.instance().foreignProfileInfo != null)
                avatarType = GameContext.instance().foreignProfileInfo.avatar;
            else if (GameContext.instance().userInfo != null)
                avatarType = GameContext.instance().userInfo.avatar;
            
            // Only that exact JSON gender string selects the "boy" textures; a missing or
            // different avatar string gives "girl".
            avatarType = avatarType != null && avatarType.equals("{\"gender\":\"male\"}") ? "boy" : "girl"; 
            // Facing 2 or 3 uses the NE pose and 0 or 1 uses the SE pose.
            String frameSuffix = (avatarOrientation == 2 || avatarOrientation == 3) ? "NE" : "SE";
            
            textureList = new ArrayList<String>(1);
            textureList.add(String.format(Locale.ENGLISH, "%s_chef_01_stand_%s_0001.s8i", avatarType, frameSuffix));
            
            return textureList;
        }
        
        if (state == AvatarState.WaitingForFood || state == AvatarState.Eating)
        {
            int rotOrient = 0;
            // recompute orientation
            if (chair.getItem().isRotatable())
            {
                rotOrient = chair.getItem().getRotation();
            }
            else
            {   
                // Faces the table from the chair, checking south, east, north and west in that
                // order; if the table and chair share a cell, rotOrient stays 0.
                if ((table.z / 120) > (chair.z / 120)) 
                    rotOrient = 0;  // south
                else if ((table.x / 120) > (chair.x / 120)) 
                    rotOrient = 1;  // east
                else if ((table.z / 120) < (chair.z / 120)) 
                    rotOrient = 2;  // north
                else if ((table.x / 120) < (chair.x / 120)) 
                    rotOrient = 3;  // west
            }           
            
            int indexOfAction = (state == AvatarState.Eating) ? EAT : SIT; 
            
            dictionary = this.textures[indexOfAction];
            // Writing the recomputed facing back to avatarOrientation means getTextures() also
            // updates the model's orientation.
            avatarOrientation = rotOrient; 
        }
        else if (state == AvatarState.WaitingForTable)
        {
            dictionary = this.textures[WAIT_FOR_TABLE];
        }
        else if (state != AvatarState.Out)
        {
            dictionary = this.textures[WALK];
        }
        
        if (dictionary == null)  // no textures for this state
            return null;
        
        
        // fix orientation: SW uses SE textures, NW uses NE textures
        int index = avatarOrientation;
        // Only SE and NE artwork is picked here, so orientation 0 (SW) maps to index 1 and 3 (NW)
        // to index 2; for example NW walking returns the four "walk_NE" frames.
        if (index == 0)
            index = 1;
        else if (index == 3)
            index = 2;        
        
        // Arrays.asList gives a fixed-size list backed by the texture array, so callers cannot add
        // or remove entries.
        textureList = Arrays.asList(dictionary[index]);
        
        return textureList;
    }

    public boolean isHidden()
    {
        return hide;
    }
    /* Orientation index: 0 = SW, 1 = SE, 2 = NE, 3 = NW
     */
    public void setOrientation(int orientation)
    {
        avatarOrientation = orientation;
    }
    
    public int getOrientation()
    {
        return avatarOrientation;
    }
    
    public void setState(AvatarState state)
    {
        this.state = state;
    }
    
    public AvatarState getState()
    {
        return state;
    }
    
    public void setX(float x)
    {
        this.x = x;
    }
    
    public float getX()
    {
        return x;
    }
    
    public void setZ(float z)
    {
        this.z = z;
    }
    
    public float getZ()
    {
        return z;
    }
    
    public Cell getTable()
    {
        return table;
    }
    
    /**
     * Drops the texture table and cell references but leaves state, door and position untouched.
     */
    @Override
    public void dealloc()
    {
        textures = null;
        table = null;
        hostTable = null;
        chair = null;
    }
    /**
     * Only WalkingToTable and WalkingOut count as walking; every other state returns false.
     */
    @Override
    public boolean walking() {
        
        boolean walking = false;
        
        switch (state)
        {   
            case WalkingToTable:
            case WalkingOut:
                walking = true;
               break;
            default:
                break;
        }
        
        
    return walking;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel()
    {
        // Each call creates a new view object bound to this avatar.
        return new AvatarDriveStar(this);
    }

    /**
     * act() moves an avatar through Fresh, WaitingForTable, WalkingToTable, WaitingForFood,
     * Eating, Leaving, WalkingOut, OnDoorToLeave and Out; WaitingForTable and WalkingToTable can
     * alternate while it heads for the host table.
     */
    public enum AvatarState
    {
        Out,
        Fresh,
        WaitingForTable,
        WalkingToTable,
        WaitingForFood,
        Eating,
        DoneEating,
        WalkingOut,
        Leaving,
        IsHost,
        OnDoorToLeave
    }
}
