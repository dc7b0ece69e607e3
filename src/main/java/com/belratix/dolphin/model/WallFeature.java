/*
 * Holds the restaurant's x and z walls as serialized strings and turns them into Wall objects
 * lazily. The setters store a string and clear isReady; wallx() and wallz() call prepare(), which
 * re-parses both strings while isReady is false. refreshDoorsInfo scans both walls for decoration
 * items that are doors, recording each door's position and whether the board cell there is
 * occupied. The find methods then pick an unblocked door from that list. View refresh and clearing
 * are forwarded to whichever walls exist.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.Wall.RestaurantDoor;

import java.util.ArrayList;
import java.util.List;

public class WallFeature implements BoardFeature {
    private Wall wallx;
    private Wall wallz;
    private List<RestaurantDoor> doors;
    private String serializedWallx;
    private String serializedWallz;
    /**
     * True only once both strings have parsed to non-null walls; until then every wallx() or
     * wallz() call deserializes again, replacing earlier Wall objects.
     */
    private boolean isReady;

    public WallFeature() {
        doors = new ArrayList<RestaurantDoor>();
    }

    /**
     * A point is on a wall if it lies on the x = 0 edge with z under board height / 120, or on the
     * z = 0 edge with x under board width / 120.
     */
    public boolean isValidWallPoint(Vertex vertex) {
        return vertex.x == 0.0f && vertex.z < GameContext.instance().board.height / 120 ||
                vertex.z == 0.0f && vertex.x < GameContext.instance().board.width / 120;
    }

    /**
     * The width checks run first for either wall type, so a point past the end of the z wall or
     * the x wall is rejected even when the other wall is being tested. Otherwise the point must
     * lie on the requested wall (z == 0 for x, x == 0 for z), and that tile's decoration id must
     * load as an Item.
     */
    public boolean isWallDecorationAtPoint(Vertex vertex, int wallType) {
        boolean isWallDecorationAtPoint = true;

        // Coordinates beyond either wall's width never hold a decoration. A missing wall is left
        // to the checks below.
        if (wallz() != null && vertex.z >= wallz.getWidth()) {
            isWallDecorationAtPoint = false;
        } else if (wallx() != null && vertex.x >= wallx.getWidth()) {
            isWallDecorationAtPoint = false;
        } else if (wallType == Wall.WALL_TYPE_X) {
            if (wallx() == null ||
            		Item.loadById(wallx().getDecorationItemId((int) vertex.x)) == null ||
                    vertex.z != 0.0f) {
                isWallDecorationAtPoint = false;
            }
        } else if (wallType == Wall.WALL_TYPE_Z) {
            if (wallz() == null ||
            		Item.loadById(wallz().getDecorationItemId((int) vertex.z)) == null ||
                    vertex.x != 0.0f) {
                isWallDecorationAtPoint = false;
            }
        } else {
            isWallDecorationAtPoint = false;
        }

        return isWallDecorationAtPoint;
    }

    /**
     * Changing either string forces the next prepare() to rebuild both walls.
     */
    public void setSerializedWallx(String serializedWallx) {
        this.serializedWallx = serializedWallx;
        isReady = false;
    }

    public void setSerializedWallz(String serializedWallz) {
        this.serializedWallz = serializedWallz;
        isReady = false;
    }

	@Override
	public void prepare() {
        if (!isReady) {
            wallx = Wall.deserializeWall (serializedWallx, Wall.WALL_TYPE_X);
            wallz = Wall.deserializeWall (serializedWallz, Wall.WALL_TYPE_Z);
            if (wallx != null && wallz != null) {
                isReady = true;
            }
        }
	}

	/**
	 * Maps a door back to the same board vertex refreshDoorsInfo used: (index, 0, 0) on the x
	 * wall, (0, 0, index) on the z wall.
	 */
	public Vertex locationForDoor(RestaurantDoor door) {
	    return door.wallType == Wall.WALL_TYPE_X ?
	            Vertex.make(door.indexOnWall, 0, 0):
	            Vertex.make(0, 0, door.indexOnWall);
	}

    /**
     * Returns the earliest unblocked door in list order, with x-wall doors before z-wall doors
     * after refreshDoorsInfo. Returns null if no door is free or the list is empty.
     */
    public RestaurantDoor findFirstUsableDoor() {
        int size;
        if (doors == null) {
            size = 0;
        } else {
            size = doors.size();
        }

        RestaurantDoor returnValue;

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                RestaurantDoor door = doors.get(i);

                if (!door.isBlocked) {
                    returnValue = door;
                    return returnValue;
                }
            }

            returnValue = null;
        } else {
            returnValue = null;
        }

        return returnValue;
    }
    
    /**
     * Starts at a random index and wraps around, so every door is tried once: with 4 doors and
     * baseIndex 2 the order is 2, 3, 0, 1. Returns null when all are blocked.
     */
    public RestaurantDoor findARandomUsableDoor() {
        int size;
        if (doors == null) {
            size = 0;
        } else {
            size = doors.size();
        }

        RestaurantDoor returnValue;

        if (size > 0) {
            int baseIndex = (int)(Math.random() * size);

            for (int i = 0; i < size; i++) {
                RestaurantDoor door = doors.get((baseIndex + i) % size);

                if (!door.isBlocked) {
                    returnValue = door;
                    return returnValue;
                }
            }

            returnValue = null;
        } else {
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Rebuilds the list from scratch, so doors removed from the walls disappear and blocking
     * reflects the current board.
     */
    public void refreshDoorsInfo() {
        doors.clear();
        
        if( wallx() != null ) {
	        for (int i = 0; i < wallx().getWidth(); i++) {
	            int decorationItemId =  wallx().getDecorationItemId(i);
		            
	            if (decorationItemId > 0) {
	                Item decorationItem = Item.loadById(decorationItemId);
	
	                if (decorationItem != null && decorationItem.isDoor()) {
	                    RestaurantDoor door = new RestaurantDoor();
	                    door.itemId = decorationItemId;
	                    door.wallType = Wall.WALL_TYPE_X;
	                    door.indexOnWall = i;
	                    Vertex loc = Vertex.make(i, 0, 0);
	
	                    // A door is blocked when its cell exists and holds anything other than
	                    // ITEM_ID_CLEARED; a missing cell counts as free.
	                    Cell cell = GameContext.instance().currentBoard().getCell(loc);
	                    door.isBlocked = cell != null && cell.itemId != ItemBase.ITEM_ID_CLEARED;
	                    doors.add(door);
	                }
	            }
	        }
		}

        if( wallz() != null ) {
	        for (int i = 0; i < wallz().getWidth(); i++) {
	            int decorationItemId =  wallz().getDecorationItemId(i);
	            
	            if (decorationItemId > 0) {
	                Item decorationItem = Item.loadById(decorationItemId);
	
	                if (decorationItem != null && decorationItem.isDoor()) {
	                    RestaurantDoor door = new RestaurantDoor();
	                    door.itemId = decorationItemId;
	                    door.wallType = Wall.WALL_TYPE_Z;
	                    door.indexOnWall = i;
	                    Vertex loc = Vertex.make(0, 0, i);
	
	                    Cell cell = GameContext.instance().currentBoard().getCell(loc);
	                    door.isBlocked = cell != null && cell.itemId != ItemBase.ITEM_ID_CLEARED;
	                    doors.add(door);
	                }
	            }
	        }
		}
    }

	/**
	 * Applies the same door test as refreshDoorsInfo but only counts, ignoring blocking and
	 * leaving the doors list unchanged.
	 */
	public int doorCount () {
		int count = 0;
		for (int i = 0; i < wallx().getWidth(); i++) {
            int decorationItemId =  wallx().getDecorationItemId(i);
            
            if (decorationItemId > 0) {
                Item decorationItem = Item.loadById(decorationItemId);
                if (decorationItem != null && decorationItem.isDoor()) {
                	count += 1;
                }
            }
		}
		
		for (int i = 0; i < wallz().getWidth(); i++) {
            int decorationItemId =  wallz().getDecorationItemId(i);
            
            if (decorationItemId > 0) {
                Item decorationItem = Item.loadById(decorationItemId);
                if (decorationItem != null && decorationItem.isDoor()) {
                	count += 1;
                }
            }
		}
		
		return count;
	}

	/**
	 * Both accessors run prepare() first, so they return the current deserialization of the stored
	 * string, or null if that string is null.
	 */
	public Wall wallx () {
		prepare();
		return wallx;
	}

	public Wall wallz () {
		prepare();
		return wallz;
	}
	
	@Override
	public void refreshView () {
	   if (wallx() != null) {
		   wallx().refreshView();
	   }
	   if (wallz() != null) {
		   wallz().refreshView();
	   }
	}
	
	@Override
	public void clearAssociatedView () {
	   if (wallx() != null) {
		   wallx().clearAssociatedView();
	   }
	   if (wallz() != null) {
		   wallz().clearAssociatedView();
	   }
	}
	
	public List<RestaurantDoor> doors () {
		return doors;
	}
}
