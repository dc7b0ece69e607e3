/*
 * Game-specific controller built on GameControllerBase. It sets up the shared drive scene camera,
 * places one host avatar beside a host table, and then spawns customer avatars at a pace set by
 * the player's rating. Each frame it moves and animates those avatars, and it estimates the income
 * earned while the game was not running. At logout, flushPendingStateChanges queues the happiness
 * and loggedOffTime change events. The next processLoginResponse reads loggedOffTime back and runs
 * runFastSimulation over the gap. checkSimulationState repeats that catch-up on resume, using
 * lastSimulationTime.
 */
package com.belratix.app.controllers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.WelcomeBackView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.MicroTappableModel;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.List;

public class GameController extends GameControllerBase {

	/**
	 * Created lazily by instance(), so every caller shares this one controller and its avatar
	 * state.
	 */
	protected static GameController instance = null;
	/**
	 * Milliseconds per avatar step at 30 steps per second. Integer division gives 33, which
	 * runFastSimulation multiplies by avatarStepSize to get a walking speed.
	 */
	protected static final int AVATAR_STEP_FREQUENCY = 1000 / 30;

	/**
	 * Time of the last customer spawn in now() units, with -1 meaning none yet. The first spawn
	 * attempt only records the time, then returns because 0 elapsed is below any positive
	 * frequency. Being static, it outlives any single instance.
	 */
	private static int lastAvatarEntrance = -1;
	/**
	 * Happiness value last seen. At login it is clamped to baseRating..maxRating;
	 * flushPendingStateChanges compares against it to detect a change.
	 */
	protected int cachedUserRating;
	/**
	 * Cycles 0..3 in processAvatarAnimation so avatars eat on one frame in four.
	 */
	protected int frameCounter;

	public static GameController instance() {
		if (instance == null) {
			instance = new GameController();
		}
		return instance;
	}

	/**
	 * Runs on the first instance() call and configures the scene that is current at that moment.
	 */
	protected GameController() {
		DriveEngine.currentScene.setFovD(1);
		DriveEngine.currentScene.drawBorder = false;
		DriveEngine.currentScene.setZoom(DriveScene.DEFAULT_ZOOM);
		DriveEngine.currentScene.setAnimateToZoom(DriveScene.DEFAULT_ZOOM);
		DriveEngine.currentScene.setMaxBoundsModifier(11);
		DriveEngine.currentScene.setMinBoundsModifier(15);
	}

	@Override
	public void addBoardToWorld(Board newBoard) {
		super.addBoardToWorld(newBoard);
		// The land view is refreshed only after the base class has added the board.
		newBoard.getLand().refreshView();
	}

	@Override
	public void removeBoardFromWorld(Board board) {
		super.removeBoardFromWorld(board);
		// The land's view is detached after the base removal so it no longer points at the removed
		// board.
		board.getLand().clearAssociatedView();
	}

	@Override
	public void preUpdateGameData(StormHashMap newGameData) {
		// The reset happens before super so avatars from the old board never act on the new one.
		if (newGameData.get("board") != null) {
			// a new board is about to be loaded, reset the old avatars
			resetAvatars();
		}
		super.preUpdateGameData(newGameData);
	}

	@Override
	public void switchToNewBoard(Board newBoard, boolean saveCamera) {
		super.switchToNewBoard(newBoard, saveCamera);
		// Refreshed after the switch so avatars and lengthOfPath use the new board's walkable map.
		newBoard.refreshPathFindingInfo();
	}

	@Override
	public void processLoginResponse(StormHashMap callResult) {
		super.processLoginResponse(callResult);
		StormHashMap savedState = GameContext.instance().userInfo.savedState;
		// A missing savedState or a zero time skips catch-up entirely.
		int loggedOffTime = savedState == null ? 0 : savedState.getInt("loggedOffTime");

		if (loggedOffTime != 0) {
			// Example: loggedOffTime 1000 and now 1600 give runFastSimulation(600). A zero or
			// negative gap, such as after the clock moves back, is skipped.
			int timeElapsed = GameContext.instance().now() - loggedOffTime;
			if (timeElapsed > 0) {
				runFastSimulation(timeElapsed);
				GameContext.instance().lastSimulationTime = GameContext.instance().now();
			}
		}

		// Example: baseRating 10, maxRating 100 and happiness 5 cache 10. This clamped value
		// usually differs from raw happiness, so the next flush reports happiness.
		cachedUserRating = GameContext.instance().userInfo.happiness;
		if (cachedUserRating < GameContext.instance().appConstants.baseRating) {
			cachedUserRating = GameContext.instance().appConstants.baseRating;
		} else if (cachedUserRating > GameContext.instance().appConstants.maxRating) {
			cachedUserRating = GameContext.instance().appConstants.maxRating;
		}
	}

	@Override
	public void flushPendingStateChanges() {
		super.flushPendingStateChanges();
		// Counting events around the flush shows whether any cached counter quantities produced
		// change events.
		int oldCount = GameContext.instance().getNumberOfChangeEvents();
		BoardManager.instance().flushCachedQuantityChanges();
		int newCount = GameContext.instance().getNumberOfChangeEvents();
		// If counters changed or happiness moved, two events are queued. The second stores now()
		// as loggedOffTime, which the next login reads back.
		if ((oldCount != newCount) || (GameContext.instance().userInfo != null && GameContext.instance().userInfo.happiness != cachedUserRating)) {
			cachedUserRating = GameContext.instance().userInfo.happiness;
			// Need to update happiness and loggedOffTime
			ChangeEvent.UserInfo e = new ChangeEvent.UserInfo();
			e.setting = "happiness";
			e.value = String.valueOf(GameContext.instance().userInfo.happiness);
			GameContext.instance().addChangeEvent(e);
			e = new ChangeEvent.UserInfo();
			e.setting = "savedState.loggedOffTime";
			e.value = String.valueOf(GameContext.instance().now());
			GameContext.instance().addChangeEvent(e);
		}
	}

	@Override
	public void setupGameLoopTimer() {
		super.setupGameLoopTimer();
		// Registered after the base timers, so MicroTappableModel ticks on the game loop alongside
		// them.
		addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("MicroTappableModel.tick()", new Runnable() {
			public void run() {
				MicroTappableModel.instance().tick();
			}
		}, 1.0, 1.0f, true));
	}

	@Override
	public void addAvatarToWorld() {
		super.addAvatarToWorld();
		// Nothing spawns while the tutorial forbids avatars or the game activity is inactive.
		if (TutorialParser.instance().avatarsAllowed() && CallCenter.getGameActivity().isActive()) {
			if (!GameContext.instance().isCurrentBoardForeign() && !isGameStopped() && !isScreenOff()) {
				// Stamping the time on live ticks means checkSimulationState only finds a gap of
				// 30 or more once these ticks stop.
				GameContext.instance().lastSimulationTime = GameContext.instance().now();
			}

			// The first eligible call places the host. Every later call takes the customer branch.
			if (!hostAvatarAdded && !CallCenter.getGameActivity().isMarketTabMode()) {
				Board board = Board.currentBoard();
				WallFeature wallFeature = (WallFeature)board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
				Wall.RestaurantDoor door = wallFeature.findFirstUsableDoor();
				if (door != null) {
					Vertex doorLocation = wallFeature.locationForDoor(door);
					Cell hostTable = board.findClosestHostTable(doorLocation);
					if (hostTable != null) {
						Avatar hostAvatar = null;
						// An avatar in state Out is idle and is reused before a new one is
						// created.
						for (Avatar a : knownAvatars) {
							if (a.getState() == Avatar.AvatarState.Out) {
								hostAvatar = a;
								break;
							}
						}


						if (hostAvatar == null) {
							hostAvatar = new Avatar();
							knownAvatars.add(hostAvatar);
						}

						hostAvatar.setState(Avatar.AvatarState.IsHost);
						// place the host on the tile next to the host table, depending on its rotation
						switch (hostTable.getItem().getRotation()) {
						case 0:
							hostAvatar.setX(hostTable.x/120);

							hostAvatar.setZ(hostTable.z/120 + 1);
							hostAvatar.setOrientation(2);
							break;
						case 1:
							hostAvatar.setX(hostTable.x/120 + 1);

							hostAvatar.setZ(hostTable.z/120);
							hostAvatar.setOrientation(3);
							break;
						case 2:
							hostAvatar.setX(hostTable.x/120);

							hostAvatar.setZ(hostTable.z/120 - 1);
							hostAvatar.setOrientation(0);
							break;
						case 3:

							hostAvatar.setX(hostTable.x/120 - 1);

							hostAvatar.setZ(hostTable.z/120);
							hostAvatar.setOrientation(1);
							break;
						}

						Vertex point = Vertex.make(hostAvatar.getX(), 0, hostAvatar.getZ());
						// The host stays hidden unless its tile is on the board, off the left and
						// right edges, and has no cell.
						hostAvatar.setHide(true);
						if (board.isOnBoard(point, null)) {
							if (!board.isOnLeftEdgeOfBoard(point) && !board.isOnRightEdgeOfBoard(point)) {
								Cell cell = board.getCell(point);
								if (cell == null) {
									hostAvatar.setHide(false);
									// A reused or new host is already in knownAvatars.
									if (!knownAvatars.contains(hostAvatar)) {
										knownAvatars.add(hostAvatar);
									}
									// Marks the host's tile in the path finder, then refills table
									// chairs around the new obstacle.
									board.getPathFinder().setMap((int)hostAvatar.getX(), (int)hostAvatar.getZ(), true);
									board.fillTablesWithChairs();
								}
							}
						}
						hostAvatar.refreshView();
					}
				}
				// Set even when no door or host table was found, so host placement is tried only
				// once.
				hostAvatarAdded = true;

			} else {
				// Customers arrive only in modes 0, 3 and 12. avatarsCanSpawn reports only 0 and
				// 3.
				if (CallCenter.getGameActivity().mode == 0 || CallCenter.getGameActivity().mode == 3  || CallCenter.getGameActivity().mode == 12) {
					if (lastAvatarEntrance < 0) {
						lastAvatarEntrance = GameContext.instance().now();
					}
					AppConstants appConstants = GameContext.instance().appConstants;
					float baseAvatarFrequency = appConstants.avatarFrequency;
					float maxAvatarFrequency = appConstants.maxAvatarFrequency;
					float baseRating = appConstants.baseRating;
					float maxRating = appConstants.maxRating;
					float rating = baseRating;
					if (!TutorialParser.instance().isUserInTutorial()) {
						if (GameContext.instance().isCurrentBoardForeign()) {
							if (GameContext.instance().foreignProfileInfo != null) {
								rating = GameContext.instance().foreignProfileInfo.rating;
							}
						} else {
							rating = GameContext.instance().userInfo.happiness;
						}
					}
					int now = GameContext.instance().now();

					// simple linear interpolation to get avatar frequency
					if (maxRating == baseRating) {
						maxRating += 1;
					}
					// Example: frequency 60, max frequency 20, ratings 0..100 and rating 50 give
					// 60 - 40*50/100 = 40. The clamp keeps the result between max frequency and
					// frequency.
					float currentAvatarFrequency = baseAvatarFrequency - (baseAvatarFrequency - maxAvatarFrequency) * (rating - baseRating) / (maxRating - baseRating);
					if (currentAvatarFrequency < maxAvatarFrequency) {
						currentAvatarFrequency = maxAvatarFrequency;
					} else if (currentAvatarFrequency > baseAvatarFrequency) {
						currentAvatarFrequency = baseAvatarFrequency;
					}

					// Too soon since the last arrival, so nothing spawns this call.
					if (now - lastAvatarEntrance < currentAvatarFrequency) {
						return;
					}

					lastAvatarEntrance = now;

					Avatar nextCustomer = null;
					for (Avatar a : knownAvatars) {
						if (a.getState() == Avatar.AvatarState.Out) {
							nextCustomer = a;
							break;
						}
					}

					if (nextCustomer == null) {
						// With no idle avatar, new ones are created only below maxAvatars. They
						// start hidden.
						if (knownAvatars.size() >= appConstants.maxAvatars) {
							return;
						}
						nextCustomer = new Avatar();
						nextCustomer.setHide(true);
						knownAvatars.add(nextCustomer);
					}

					// A reused avatar gets a new type and restarts as Fresh.
					nextCustomer.randomizeType();
					nextCustomer.setState(Avatar.AvatarState.Fresh);
					nextCustomer.refreshView();
				}
			}
		}
	}

	@Override
	public boolean avatarsCanSpawn() {
		GameActivity ga = CallCenter.getGameActivity();
		return ga.mode == 0 || ga.mode == 3;
	}

	protected void processAvatarActions() {
		// Only non-idle avatars act, and the promoter is handled outside knownAvatars.
		if (!CallCenter.getGameActivity().isMarketTabMode() && CallCenter.getGameActivity().isActive()) {
			for (Avatar avatar : knownAvatars) {
				if (avatar.getState() != Avatar.AvatarState.Out) {
					avatar.act();
				}
			}
			if (promoterAvatar != null && promoterAvatar.getState() != Avatar.AvatarState.Out) {
				promoterAvatar.act();
			}
		}
	}

	protected void processAvatarAnimation() {
		if (!CallCenter.getGameActivity().isMarketTabMode() && CallCenter.getGameActivity().isActive()) {
			for (Avatar avatar : knownAvatars) {
				// Every avatar steps, including idle ones. Eating runs only when frameCounter is
				// 0, once per four calls.
				avatar.step();
				if (frameCounter == 0) {
					avatar.eat();
				}
			}
			if (promoterAvatar != null) {
				promoterAvatar.step();
			}

			// Avatar positions changed, so the billboard draw order must be re-sorted.
			DriveEngine.currentScene.dirtyBillboardSort();
			frameCounter = (frameCounter + 1) % 4;
		}
	}

	public int pendingAvatarCash() {
		int pendingCash = 0;
		for (Avatar avatar : knownAvatars) {
			if (avatar.getState() == Avatar.AvatarState.Eating) {
				// Each eating avatar counts the income per unit of the secondary item on its
				// table.
				pendingCash += avatar.getTable().getSecondaryItem().getIncomePerUnit();
			}
		}
		return pendingCash;
	}

	public void checkSimulationState() {
		// Catch-up needs a recorded simulation time and at least 30 elapsed. The header is
		// refreshed in every case.
		if (GameContext.instance().lastSimulationTime != 0 && GameContext.instance().now() - GameContext.instance().lastSimulationTime >= 30) {
			int timeElapsed = GameContext.instance().now() - GameContext.instance().lastSimulationTime;
			runFastSimulation(timeElapsed);
			GameContext.instance().lastSimulationTime = GameContext.instance().now();
		}

		CallCenter.getGameActivity().refreshHeader();
	}

	protected int lengthOfPath(Vertex point1, Vertex point2) {
		int length = 0;
		PathFinder pathfinder = Board.currentBoard().pathFinder();
		// Both endpoints are opened temporarily so occupied tiles such as tables do not block the
		// search. Their original values are restored afterward.
		boolean oldSolid1 = pathfinder.getMap((int)point1.x, (int)point1.z);
		boolean oldSolid2 = pathfinder.getMap((int)point2.x, (int)point2.z);
		pathfinder.setMap((int)point1.x, (int)point1.z, false);
		pathfinder.setMap((int)point2.x, (int)point2.z, false);
		PathFinder.Path path = new PathFinder.Path();
		if (pathfinder.findPath((int)point1.x, (int)point1.z, (int)point2.x, (int)point2.z, path)) {
			// The length is the number of path points, and 0 when no path exists.
			length = path.points.size();
		}
		pathfinder.setMap((int)point1.x, (int)point1.z, oldSolid1);
		pathfinder.setMap((int)point2.x, (int)point2.z, oldSolid2);
		return length;
	}

	public void runFastSimulation(int timeElapsed)  {
		AppConstants appConstants = GameContext.instance().appConstants;
		if (!appConstants.fastSimulationDisabled) {
			if (!TutorialParser.instance().isUserInTutorial()) {
				Board board = GameContext.instance().board;
				WallFeature wallFeature = (WallFeature)board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
				// With no doors known, pathfinding info is rebuilt so doors can be found below.
				if (wallFeature.doors() == null || wallFeature.doorCount() == 0) {
					// no doors known yet, refresh the path finding info
					board.refreshPathFindingInfo();
				}
				int availableChairsAndTables = Board.currentBoard().numberOfTablesWithChairs();
				List<Cell> counters = BoardManager.instance().nonEmptyCounters();

				int cashEarned = 0;
				// Without stocked counters, nothing is eaten and no cash is earned.
				if (counters.size() > 0) {
					float avgDistanceToTable = 0;
					int numTablesWithChairsForDoors = 0;
					List<Wall.RestaurantDoor> doors = wallFeature.doors();
					if (doors != null) {
						for (Wall.RestaurantDoor door : doors) {
							Vertex doorLocation = wallFeature.locationForDoor(door);
							Cell hostTable = board.findClosestHostTable(doorLocation);
							if (hostTable != null) {
								Vertex hostTableLocation = hostTable.getPoint();
								float distanceToHostTable 	= lengthOfPath(doorLocation, hostTableLocation);
								List<Cell[]> tablesWithChairsForDoor = board.tablesWithChairs(door);

								for (Cell[] cells : tablesWithChairsForDoor) {
									Cell table = cells[1];
									// Each table's distance is door-to-host plus host-to-table,
									// averaged over every table with chairs reachable from any
									// door.
									avgDistanceToTable += lengthOfPath(hostTableLocation, table.getPoint()) + distanceToHostTable;
									numTablesWithChairsForDoors++;
								}
							}
						}
					}
					if (numTablesWithChairsForDoors > 0) {

						avgDistanceToTable /= numTablesWithChairsForDoors;

						float baseAvatarFrequency = appConstants.avatarFrequency;
						float maxAvatarFrequency = appConstants.maxAvatarFrequency;
						float baseRating = appConstants.baseRating;
						float maxRating = appConstants.maxRating;
						float rating = GameContext.instance().userInfo.happiness;
						float maxAvatars = appConstants.maxAvatars;

						// simple linear interpolation to get avatar frequency
						if (maxRating == baseRating) {
							maxRating += 1;
						}
						// Uses the same interpolation as live spawning but without clamping.
						float avatarSpawnRate = baseAvatarFrequency - (baseAvatarFrequency - maxAvatarFrequency) * (rating - baseRating) / (maxRating - baseRating);
						int avatarEatingTime = appConstants.avatarEatingTime;
						int avatarWaitTime = appConstants.maxAvatarWaitTime;
						float avatarSpeed = appConstants.avatarStepSize * AVATAR_STEP_FREQUENCY;
						float avgTravelTime = avgDistanceToTable / avatarSpeed;

						// Time until the meal ends, and total time including the walk out, both
						// bound how often seats and avatars free up.
						float avatarAverageTimeInRestaurantUntilDoneEating = avatarWaitTime + avgTravelTime + avatarEatingTime;
						float avatarAverageTotalTimeInRestaurant = avatarWaitTime + 2*avgTravelTime + avatarEatingTime;

						// Non-positive times or rates are forced to 1 so the divisions below stay
						// positive.
						if (avatarAverageTimeInRestaurantUntilDoneEating <= 0) {
							avatarAverageTimeInRestaurantUntilDoneEating = 1;
						}

						if (avatarAverageTotalTimeInRestaurant <= 0) {
							avatarAverageTotalTimeInRestaurant = 1;
						}

						if (avatarSpawnRate <= 0) {
							avatarSpawnRate = 1;
						}

						// Served customers are the smallest of the spawn, seating and avatar-cap
						// limits. Example: elapsed 600, spawn rate 40 gives 15; 100 per meal with
						// 4 tables gives 24; 150 total with 3 avatars gives 12. So 12 are served,
						// and a multiplier of 0.5 leaves 6.
						int peopleServed = (int)Math.min(timeElapsed / avatarSpawnRate, (timeElapsed / avatarAverageTimeInRestaurantUntilDoneEating) * availableChairsAndTables);
						peopleServed = (int)Math.min(peopleServed, (timeElapsed / avatarAverageTotalTimeInRestaurant) * maxAvatars);
						peopleServed = (int)(peopleServed * appConstants.fastSimulationMultiplier);
						// Example: 7 people over 3 counters gives 2 each, and integer division
						// drops the remainder of 1.
						int amtEaten = peopleServed / counters.size();
						int carryOver = 0;
						for (Cell counter : counters) {
							int eaten = Math.min(amtEaten, counter.getState());
							// A counter that holds less than its share adds the shortfall to
							// carryOver.
							carryOver += amtEaten - eaten;
							cashEarned += eaten * counter.getSecondaryItem().getIncomePerUnit();
							BoardManager.instance().updateCounter(counter, counter.getState() - eaten);
						}
						for (Cell counter : counters) {
							// The second pass draws carried-over servings from counters in list
							// order, each limited by its state.
							int eaten = Math.min(carryOver, counter.getState());
							carryOver -= eaten;
							cashEarned += eaten * counter.getSecondaryItem().getIncomePerUnit();
							BoardManager.instance().updateCounter(counter, counter.getState() - eaten);
						}
					}
				}

				if (cashEarned > 0) {
					// Cash is added and the welcome-back view shown only when something was
					// earned. The flush below runs either way.
					GameContext.instance().userInfo.cash += cashEarned;
					new WelcomeBackView(AppBase.instance().currentActivity(), cashEarned, 0).show();
				}
				flushPendingStateChanges();
			}
		}
	}

	@Override
	protected void gameDidResume() {
		// Catch-up runs only after the app has loaded, and before the base resume logic.
		if (AppBase.hasLoaded) {
			checkSimulationState();
		}
		super.gameDidResume();
	}
}
