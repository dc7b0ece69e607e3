package com.belratix.dolphin.model;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.MicroTappableBillboardPrimitive;
import com.belratix.dolphin.view.MicroTappableDriveStar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Micro-tappables: small pickups that appear on free tiles of the home board, one every
 * SPAWN_INTERVAL seconds of play (ticks of the game loop) and at most MAX_SHOWN at a time, while
 * they can be shown. Tapping one
 * collects it: the server gets an mtce event with its type and CollectMicrotappable quest tasks
 * advance.
 */
public class MicroTappableModel extends DriveModel {
    public static final int TYPE = 1;
    public static final int SPAWN_INTERVAL = 30;
    public static final int MAX_SHOWN = 3;

    /**
     * One model for the app, made on the first call to instance().
     */
    private static MicroTappableModel instance;

    /** The tiles that hold a micro-tappable. */
    private final List<Vertex> tiles = new ArrayList<Vertex>();
    private final Random random = new Random();
    /**
     * Counts down once per tick and goes back to SPAWN_INTERVAL after each spawn.
     */
    private int ticksToSpawn = SPAWN_INTERVAL;

    public static MicroTappableModel instance() {
        if (instance == null) {
            instance = new MicroTappableModel();
        }
        return instance;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new MicroTappableDriveStar(this);
    }

    /** The view, made if needed, with its shown state brought up to date. */
    public MicroTappableDriveStar microTappableDriveStar() {
        refreshView();
        return (MicroTappableDriveStar) associatedView();
    }

    /** Run by the game loop: updates the shown state and puts a new one on a free tile when due. */
    public void tick() {
        MicroTappableDriveStar star = microTappableDriveStar();
        Board board = Board.currentBoard();
        // The countdown runs even while nothing can be shown, so a spawn can be due at once when
        // showing resumes. It stops at 0.
        if (ticksToSpawn > 0) {
            ticksToSpawn--;
        }
        // MAX_SHOWN counts tiles still held, so each collected one frees a slot.
        if (tiles.size() >= MAX_SHOWN || ticksToSpawn > 0 || board == null || !canShow()) {
            return;
        }
        List<Vertex> free = new ArrayList<Vertex>();
        // Board sizes are in server pixels, 120 per tile. A board 1200 wide gives tiles x 0 to 9,
        // and a part tile at the edge is left out.
        for (int z = 0; z < board.height / 120; z++) {
            for (int x = 0; x < board.width / 120; x++) {
                Vertex tile = Vertex.make(x, 0, z);
                if (board.getCell(tile) == null && !tiles.contains(tile)) {
                    free.add(tile);
                }
            }
        }
        // With no free tile the countdown stays at 0, so the next tick tries again.
        if (!free.isEmpty()) {
            // Each free tile is equally likely.
            Vertex tile = free.get(random.nextInt(free.size()));
            star.addMicroTappableBillboard(TYPE, (int) tile.x, (int) tile.z);
            tiles.add(tile);
            ticksToSpawn = SPAWN_INTERVAL;
        }
    }

    /** Collects the shown micro-tappable nearest p (board view pixels); false when none is near. */
    public boolean collectAtScreenPoint(CGPoint p) {
        MicroTappableDriveStar star = microTappableDriveStar();
        BillboardPrimitive tappable = star.tapped(p);
        if (tappable == null) {
            return false;
        }
        star.collect(tappable);
        Vertex offset = tappable.getOffset();
        // The billboard offset may hold fractions. Flooring gives back the whole tile stored at
        // spawn, so 3.5 becomes 3.
        tiles.remove(Vertex.make((float) Math.floor(offset.x), 0, (float) Math.floor(offset.z)));
        // The server hears the type, not the tile.
        ChangeEvent.MicroTappable event = new ChangeEvent.MicroTappable();
        event.tappableId = ((MicroTappableBillboardPrimitive) tappable).type;
        GameContext.instance().addChangeEvent(event);
        QuestManager.instance().collectMicroTappable();
        return true;
    }

    /** The gate of MicroTappableDriveStar.canShowMicrotappables, so that every spawn is added. */
    private boolean canShow() {
        // If this and the view's gate disagree, a tile could be held with no billboard shown,
        // using up one of the MAX_SHOWN slots.
        return !TutorialParser.instance().isUserInTutorial()
                && !CallCenter.getGameActivity().inMovingEditingMode()
                && GameContext.instance().isCurrentBoardHome();
    }
}
