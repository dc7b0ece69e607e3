/*
 * Models one restaurant wall of type x or z as a row of tiles, each holding an item id, a
 * decoration item id and an open-door flag. deserializeWall builds a Wall from a
 * semicolon-separated string, adding offsets from the game's app constants to each id, and setItem
 * fills tiles by index. Door changes are recorded in a per-tile toggled flag that doorsToggled
 * reports and resets. As a DriveModel, the wall supplies a WallDriveStar for itself.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.view.WallDriveStar;

import java.util.ArrayList;
import java.util.List;

public class Wall extends DriveModel {
    public static final int WALL_TYPE_X = 1;
    public static final int WALL_TYPE_Z = 2;

    protected int wallType;
    protected int width;
    protected List<RestaurantWallTile> tiles;

    /**
     * Fills every slot with a (0,0) tile so setItem and getItemId can index 0..width-1 right away.
     */
    public Wall(int wallType, int width) {
        this.wallType = wallType;
        this.width = width;
        tiles = new ArrayList<RestaurantWallTile>(width);

        for (int i = 0; i < width; i++) {
            tiles.add(RestaurantWallTile.getWallTile(0, 0));
        }
    }

	/**
	 * Only grows the wall: for width 4 and length 6, tiles 4 and 5 are appended as (0,0) and width
	 * becomes 6; a smaller or equal length changes nothing.
	 */
	public void addExpandedWalls (int expandedWallLength) {
		if (expandedWallLength > width) {
			for (int i = width; i < expandedWallLength; i++) {
	            tiles.add(RestaurantWallTile.getWallTile(0, 0));

			}
			
			width = expandedWallLength;
		}
	}

    public int getWallType() {
        return wallType;
    }

    public int getWidth() {
        return width;
    }

    public RestaurantWallTile getWallTile(int n) {
        return n < tiles.size() ? tiles.get(n) : null;
    }

    public int getItemId(int n) {
        return tiles.get(n).getItemId();
    }

    /**
     * Only a bounds check: true for any index within the tiles, even when that tile holds item 0.
     */
    public boolean hasItemAt(int n) {
        return n >= 0 && n < tiles.size();
    }

    public int getDecorationItemId(int n) {
        return n >= 0 && n < tiles.size() ? tiles.get(n).getDecorationItemId() : 0;
    }

    public void setItem(int itemId, int decorationItemId, int n) {
        RestaurantWallTile wallTile = tiles.get(n);
        wallTile.setItemId(itemId);
        wallTile.setDecorationItemId(decorationItemId);
    }

    /**
     * Reports whether any tile's door changed state since the last call and clears every flag, so
     * a second call with no new changes returns false.
     */
    public boolean doorsToggled() {
        boolean hasChanged = false;
        for (RestaurantWallTile tile : tiles) {
            if (tile.doorToggled) {
            	hasChanged = true;
            	tile.setDoorToggled( false );
            }
        }
        return hasChanged;
    }

	/**
	 * Returns the live list, so edits made through it change the wall directly.
	 */
	public List<RestaurantWallTile> getTiles() {
		return tiles;
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new WallDriveStar( this );
	}

    @Override
    public String toString() {
        return "Wall[" +
                "type=" + wallTypeToString(wallType) +
                ",width=" + width +
                ",tiles=" + tiles +
                ']';
    }

    protected static String wallTypeToString(int wallType) {
        String s;

        switch (wallType) {
            case WALL_TYPE_X:
                s = "x";
                break;
            case WALL_TYPE_Z:
                s = "z";
                break;
            default:
                s = "unknown";
        }

        return s;
    }

    /**
     * Describes a door found on a wall: indexOnWall is the tile position along the wall named by
     * wallType, and WallFeature fills isBlocked from the board.
     */
    public static class RestaurantDoor {
        public int itemId;
        public int wallType;
        public int indexOnWall;
        public boolean isBlocked;

        @Override
        public String toString() {
            return "RestaurantDoor[" +
                    "itemId=" + itemId +
                    ",wallType=" + wallTypeToString(wallType) +
                    ",indexOnWall=" + indexOnWall +
                    ",isBlocked=" + isBlocked +
                    ']';
        }
    }

    public static class RestaurantWallTile {
        protected int itemId;
        protected int decorationItemId;
        protected boolean openDoor;
        protected boolean doorToggled;

        public RestaurantWallTile(int itemId, int decorationItemId) {
            this.itemId = itemId;
            this.decorationItemId = decorationItemId;
        }

        /**
         * Marks the tile as toggled only when the open state actually changes, so repeated calls
         * with the same value leave doorToggled untouched.
         */
        public void setOpenDoor(boolean openDoor) {
        	if( openDoor != this.openDoor ) {
	            this.openDoor = openDoor;
	            doorToggled = true;
        	}
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }

        public int getItemId() {
            return itemId;
        }

        public void setDecorationItemId(int decorationItemId) {
            this.decorationItemId = decorationItemId;
        }

        public int getDecorationItemId() {
            return decorationItemId;
        }

        public boolean isOpenDoor() {
            return openDoor;
        }

        public void setDoorToggled(boolean toggled) {
            doorToggled = toggled;
        }

        public boolean isDoorToggled() {
            return doorToggled;
        }

        public static RestaurantWallTile getWallTile(int itemId, int decorationItemId) {
            return new RestaurantWallTile(itemId, decorationItemId);
        }

        @Override
        public String toString() {
            return "(" + itemId + "," + decorationItemId + ')';
        }
    }
    
    /**
     * Each semicolon-separated segment is one tile, "item" or "item,decoration", and the wall item
     * and wall decoration offsets are added to its ids. With offsets A and B, "3,5;7" gives a
     * width-2 wall with tiles (3+A,5+B) and (7+A,0). A null string yields a null wall.
     */
    public static Wall deserializeWall (String decodedValue, int wallType) {
    	Wall wall;
    	
		if( decodedValue == null ) {
			wall = null;
		} else {
			String wallStrings[] = decodedValue.split( ";" );
	    	wall = new Wall (wallType, wallStrings.length);
	    	int i = 0;
	    	for( String wallString : wallStrings ) {
	    		String components[] = wallString.split( "," );
	    		// A segment that splits into no parts, such as ",", is skipped without advancing
	    		// i, so the following tiles shift down and the last tile keeps (0,0).
	    		if( components.length > 0 ) {
	        		int itemId = Integer.valueOf( components[0] ) + GameContext.instance().appConstants.wallItemIdOffset;
	        		int decorationItemId = 0;
	        		if( components.length > 1 ) {
	        			decorationItemId = Integer.valueOf( components[1] ) + GameContext.instance().appConstants.wallDecorationItemIdOffset;
	        		}
	        		wall.setItem( itemId, decorationItemId, i );
	        		i += 1;
	        	}
	        }
        }
    	return wall;
    }

	public List<RestaurantWallTile> tiles () {
		return tiles;
	}
}
