/*
 * Draws one game cell as a group of billboard primitives: the main image, a highlight halo,
 * construction overlays or scaffolding, a build progress bar, and particle emitters. refresh()
 * syncs the model state into these billboards in a fixed order: position, halo, construction,
 * build/progress, particles, and then the base refresh. selfRefresh() advances a looping frame
 * animation on the GL thread. The animation and the halo both read and update the same state:
 * showingAnimFrameId, showingFrameId and animationStartTime. Billboards are created lazily by
 * their accessor methods, freed with ownerRelease() plus dealloc(), and handed to the renderer
 * through billboardList().
 */
package com.belratix.dolphin.view;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ProgressDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.particleSys.ParticleEmittersBillboardPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Drive star for a Cell model; most methods read the cell field and assume it is set.
 */
public class FarmDriveStar extends SelfRefreshDriveStar 
{
	protected FarmBillboardPrimitive billboard;
	protected FarmBillboardPrimitive halo;
	protected List<BillboardPrimitive> constructableScaffolding;
	protected FarmBillboardPrimitive constructableStageBillboard;
	protected ProgressBarBillboardPrimitive progressBillboard;
	/**
	 * Index of the idle texture frame being shown; -1 means none, and haloTexture() treats it as
	 * frame 0.
	 */
	protected int showingFrameId = -1;
	/**
	 * Index of the current animation frame; any value of 0 or more means an animation is playing
	 * (see isInAnimation()).
	 */
	protected int showingAnimFrameId = -1;
	/**
	 * Added to animationStartTime when animationFrameId() measures elapsed time.
	 */
	private long animationDelay;
	/**
	 * Zero means the animation clock has not started yet.
	 */
	private long animationStartTime = 0;
	protected boolean showingHalo = false;
	/**
	 * Last construction state seen, so updateConstructableState() reacts only to transitions.
	 */
	private boolean underConstruction;
	/**
	 * Last being-added state seen, so updateBuildState() reacts only to transitions.
	 */
	private boolean beingAdded = false;
	/**
	 * Tracks whether particles are allowed to emit, so updateParticles() calls kill/revive only
	 * when the mode changes.
	 */
	private boolean showingParticle = false;
	protected ParticleEmittersBillboardPrimitive particleBillboard = null;
	protected ParticleEmittersBillboardPrimitive eventParticleBillboard = null;
	protected ArrayList<ParticleEmittersBillboardPrimitive> statusParticleBillBoards = null;
	
	protected Cell cell;

	public FarmDriveStar(DriveModel model_)
	{
		super(model_);
		
		showParticle(null);
		// A cell whose item has animation timings asks for self-refresh at frequency 15, which
		// drives selfRefresh() and the animation.
		if (model_ instanceof Cell)
		{
			this.cell = (Cell)model_;
			ArrayList<Number> animationTimings = (ArrayList) this.cell.getItem().animationTimings;
			if (animationTimings != null && animationTimings.size() > 0)
			{
				this.setRefreshFrequency(15);
			}
		}
	}

	/**
	 * Keeps the cell field consistent with the model; a model that is not a Cell clears cell.
	 */
	public void setModel(DriveModel model_) {
		this.model = model_;
		if (model instanceof Cell)
		{
			this.cell = (Cell)model;
		} 
		else
		{
			this.cell = null;
		}
	}

	/**
	 * Frees each owned billboard and nulls its field, then lets the superclass clean up; status
	 * particles go through removeStatusParticles().
	 */
	public void dealloc() {
		if (billboard != null) {
			billboard.ownerRelease();
			billboard.dealloc();
			billboard = null;
		}
		
		if ( halo != null )
		{
			halo.ownerRelease();
			halo.dealloc();
			halo = null;
		}
		
		if ( constructableScaffolding != null )
		{
			for ( BillboardPrimitive scaffold: constructableScaffolding ) {
				scaffold.dealloc();
			}
			constructableScaffolding = null;
		}
		
		if ( constructableStageBillboard != null )
		{
			constructableStageBillboard.ownerRelease();
			constructableStageBillboard.dealloc();
			constructableStageBillboard = null;
		}
		if ( progressBillboard != null )
		{
			progressBillboard.ownerRelease();
			progressBillboard.dealloc();
			progressBillboard = null;
		}
		if ( particleBillboard != null) 
		{
			particleBillboard.ownerRelease();
			particleBillboard.dealloc();
			particleBillboard = null;
		}
		if ( eventParticleBillboard != null)
		{
			eventParticleBillboard.ownerRelease();
			eventParticleBillboard.dealloc();
			eventParticleBillboard = null;
		}
		if ( statusParticleBillBoards != null )
		{
			removeStatusParticles();
			statusParticleBillBoards = null;
		}
		
		super.dealloc();
	}
	
	public final Cell cell()
	{
		return cell;
	}
	
	/**
	 * Calling animationFrameId() here also advances or resets the animation clock. Frame -1 gives
	 * "empty"; a frame past the end of animationHaloTextures gives null.
	 */
	public String animationHaloTexture()
	{
		int frameId = animationFrameId();
		String textureName = null;
		if ( frameId >= 0 )
		{
			StormHashMap itemView = itemView();
			List<?> textureNames = itemView.getArray( "animationHaloTextures" );
			if ( textureNames != null && frameId < textureNames.size() )
			{
				textureName = textureNames.get(frameId).toString();
			}
		}
		else
		{
			textureName = "empty";
		}
		return textureName;
	}
	
	/**
	 * Picks the halo texture in priority order: the build stage while being added, the
	 * construction stage while under construction, the idle frame texture, and otherwise the
	 * animation halo. Construction textures get the same name substitution that
	 * constructableStageHaloTexture() applies.
	 */
	public String haloTexture()
	{
		Cell cell = cell();
		if ( cell.isBeingAdded() )
		{
			StormHashMap constructionStageView = buildStageView();
			if ( constructionStageView != null && !constructionStageView.isEmpty() )
			{
				String textureName = constructionStageView.getString("texture");
				textureName = textureName.replaceAll("s8i", "s8h");
				return textureName;
			}
		}
		if ( cell.isUnderConstruction() )
		{
			StormHashMap constructableOverlayView = constructableStageView();
			if ( constructableOverlayView != null && !constructableOverlayView.isEmpty() )
			{
				String textureName = constructableOverlayView.getString("texture");
				textureName = textureName.replaceAll("s8i", "s8h");
				return textureName;
			}
		}
		
		if ( ! isInAnimation() )
		{
			StormHashMap itemView = itemView();
			// Example: showingFrameId -1 reads frame 0; showingFrameId 5 with 3 textures takes the
			// last one, at index 2.
			int frameId = showingFrameId < 0 ? 0 : showingFrameId;
			List<?> textures = null;
			
			// Cells in a preparation stage use preparationHaloTextures when present, and fall back
			// to haloTextures.
			int prepStage = cell().currentPreparationStage();
			if ( prepStage >= 0 )
			{
				textures = itemView.getArray("preparationHaloTextures");
			}
			if ( textures == null )
			{
				textures = itemView.getArray("haloTextures");
			}
			String halo = "empty";
			if ( textures != null && textures.size() != 0 )
			{
				if ( showingFrameId < textures.size() )
				{
					halo = textures.get(frameId).toString();
				}
				else
				{
					//fall back to the last frame
					halo = textures.get(textures.size()-1).toString();
				}
			}
			return halo;
		}
		else
		{
			return animationHaloTexture();
		}
	}
	
	public boolean useConstructableStage()
	{
		StormHashMap constructableStagesItemView = constructableStageView();
		return constructableStagesItemView != null && !constructableStagesItemView.isEmpty();
	}
	
	/**
	 * Returns null when the construction stage view has no texture key.
	 */
	public String constructableStageHaloTexture()
	{
		StormHashMap itemView = constructableStageView();
		String halo = null;
		String s = itemView.getString("texture");
		if ( s != null )
		{
			halo = s.replaceAll("s8i", "s8h");
		}
		return halo;
	}
	
	/**
	 * Created on first use; road and river items get layer 2, while every other billboard created
	 * in this class uses layer 100.
	 */
	public FarmBillboardPrimitive billboard() {
		if (billboard == null) {
			billboard = new FarmBillboardPrimitive(this);
			Item item = cell.getItem();
			if ( item.isRoad() || item.isRiver() )
			{
				billboard.setLayer( 2 );
			}
			else
			{
				billboard.setLayer( 100 );
			}
			billboard.priority = 1;
		}
		return billboard;
	}
	
	/**
	 * Sizes the emitter to the item footprint in grid units (pixel size divided by
	 * PIXELS_PER_GRID) and offsets it by particleOffsetX/Z from the item view.
	 */
	public ParticleEmittersBillboardPrimitive newParticle()
	{
		ParticleEmittersBillboardPrimitive particleBillboard = new ParticleEmittersBillboardPrimitive(this);
		
		if (cell != null &&  cell.getItem() !=null )
		{
			Item item = cell.getItem();
			float w = item.width / Vertex.PIXELS_PER_GRID;
			float h = item.height / Vertex.PIXELS_PER_GRID;
			
			particleBillboard.setCachedBaseSize(w,h);
			
		}
		StormHashMap itemView = itemView();
		float particleOffsetX = itemView.getFloat("particleOffsetX");
		float particleOffsetz = itemView.getFloat("particleOffsetZ");
		particleBillboard.setOffset(Vertex.make(particleOffsetX,0,particleOffsetz));

		return particleBillboard;
	}
	
	/**
	 * The main particle billboard starts hidden with priority 8; showParticle() reveals it.
	 */
	public ParticleEmittersBillboardPrimitive particleBillboard() {
		if (particleBillboard == null) {
			particleBillboard = newParticle();
			particleBillboard.setHidden(true);
			particleBillboard.setLayer( 100 );
			particleBillboard.priority = 8;
		}
		return particleBillboard;
	}
	
	/**
	 * Same as particleBillboard() but with priority 9, used for one-shot event effects.
	 */
	public ParticleEmittersBillboardPrimitive eventParticleBillboard() {
		if (eventParticleBillboard == null) {
			eventParticleBillboard = newParticle();
			eventParticleBillboard.setHidden(true);
			eventParticleBillboard.setLayer( 100 );
			eventParticleBillboard.priority = 9;
		}
		return eventParticleBillboard;
	}
	
	/**
	 * The bar width is the item view width, clamped to at least 2.3 and scaled by 0.6; the height
	 * is a quarter of that. Example: width 4 gives 2.4 by 0.6, and width 1 gives 1.38 by 0.345.
	 */
	public ProgressBarBillboardPrimitive progressBillboard()
	{
		if ( progressBillboard == null )
		{
			float w = itemView().getFloat("width");
			if ( w <= 2.3f )
			{
				w = 2.3f;
			}
			w = (float) (w * 0.6);
			float h = w * 0.25f;
			
			progressBillboard = new ProgressBarBillboardPrimitive(this, w, h);
			progressBillboard.setLayer( 100 );
			progressBillboard.priority = 100;
			progressBillboard.setOffset(Vertex.make(0, 1.25f, 0));
			ProgressDriveStar.setupProgressBar(progressBillboard);
			progressBillboard.selfUpdating = true;
		}
		return progressBillboard;
	}
	
	public void showParticle(String particleName_)
	{
		showParticle(particleName_, -1, 0f);
	}
	
	/**
	 * Does nothing during construction, while the cell is being added, or when isHighEndDevice()
	 * returns 0. A null name uses the item's particleScheme, and an empty scheme frees any
	 * existing emitter.
	 */
	public void showParticle( String particleName_, int cycles, float nextCycleDelay)
	{
		if (cell.isUnderConstruction() || cell.isBeingAdded() || GameContext.instance().isHighEndDevice() == 0 )
		{
			return;
		}
		
		if ( particleName_ == null )
		{
			StormHashMap view = itemView();
			String scheme = view.getString("particleScheme");
			if ( scheme.length() > 0 )
			{
				particleBillboard().setSchemeFile(scheme + ".sch",cycles,nextCycleDelay);
				particleBillboard.setHidden(false);
			}
			else if ( particleBillboard != null )
			{
				particleBillboard.ownerRelease();
				particleBillboard.dealloc();
				particleBillboard = null;
			}
		}
		else
		{
			particleBillboard().setSchemeFile(particleName_ + ".sch",cycles,nextCycleDelay);
			particleBillboard.setHidden(false);
		}
		// If the emitter was just freed, particleBillboard() rebuilds a hidden one, so
		// showingParticle ends up false.
		showingParticle = !particleBillboard().isHidden();
	}
	
	/**
	 * A non-null name plays the scheme once (1 cycle, no delay); null frees the event emitter.
	 */
	public void showEventParticle( String particleName_)
	{
		if ( particleName_ != null )
		{
			eventParticleBillboard().setSchemeFile(particleName_ + ".sch",1,0);
			eventParticleBillboard.setHidden(false);
		}
		else if ( eventParticleBillboard != null )
		{
			eventParticleBillboard.ownerRelease();
			eventParticleBillboard.dealloc();
			eventParticleBillboard = null;
		}
	}
	
	public ParticleEmittersBillboardPrimitive showStatusParticle( String particleName_)
	{
		return showStatusParticle(particleName_, true);
	}
	
	/**
	 * When wait is set and an event particle is still running, the new status particle is chained
	 * to wait on it. Status particles build up in the list until removeStatusParticles() runs.
	 */
	public ParticleEmittersBillboardPrimitive showStatusParticle( String particleName_, boolean wait)
	{
		ParticleEmittersBillboardPrimitive statusParticle = newParticle();
		statusParticle.setLayer( 100 );
		statusParticle.priority = 9;
		if (wait && eventParticleBillboard != null && !eventParticleBillboard.isEnded())
		{
			statusParticle.waitOnParticleBillboard = eventParticleBillboard;
		}
		statusParticle.setSchemeFile(particleName_ + ".sch");
		
		if (statusParticleBillBoards == null)
		{
			statusParticleBillBoards = new ArrayList<ParticleEmittersBillboardPrimitive>();
		}
		statusParticleBillBoards.add(statusParticle);
		statusParticle.setHidden(false);
		return statusParticle;
	}
	
	/**
	 * Frees every status particle but keeps the empty list for reuse.
	 */
	public void removeStatusParticles()
	{
		if (statusParticleBillBoards != null)
		{
			for (Iterator<ParticleEmittersBillboardPrimitive> i = statusParticleBillBoards.iterator(); i.hasNext();)
			{
				BillboardPrimitive bp = i.next();
				bp.ownerRelease();
				bp.dealloc();				
			}
			statusParticleBillBoards.clear();
		}
	}
	
	/**
	 * Run on each refresh: frees an event particle whose effect has ended, then stops or resumes
	 * emission based on the activity mode.
	 */
	public void updateParticles()
	{
		if (eventParticleBillboard != null && eventParticleBillboard.isEnded())
		{
			eventParticleBillboard.ownerRelease();
			eventParticleBillboard.dealloc();
			eventParticleBillboard = null;
		}
		
		GameActivity gameActivity = CallCenter.getGameActivity();
		
		// In these activity modes emission is switched off; showingParticle ensures the switch
		// happens once per change, not every refresh.
		if (gameActivity.mode == 10 ||
			gameActivity.mode == 8 ||
			gameActivity.mode == 6 ||
			gameActivity.mode == 9)
		{
			if (showingParticle)
			{
				showingParticle = false;
				killParticles();
			}
		}
		else if (!showingParticle)
		{
			showingParticle = true;
			reviveParticles();
		}
	}
	
	public void setParticleFile(String particleFile_)
	{
	}

	/**
	 * Size and offset come from the item view, or from the construction stage view while under
	 * construction. The halo is tinted with colour 255,215,0,255 and scaled by 1.08 in x and y.
	 */
	public FarmBillboardPrimitive halo() {
		if (halo == null) {
			halo = new FarmBillboardPrimitive(this);
			Cell cell = cell();
			if ( cell != null )
			{
				StormHashMap view = cell.getItem().itemView;
				if ( cell.isUnderConstruction() )
				{
					view = constructableStageView();
				}
				
				if ( view != null )
				{
					float offX = view.getFloat("offsetX");
					float offZ = view.getFloat("offsetZ");
					
					halo.width = view.getFloat("width");
					halo.height = view.getFloat("height");
					halo.setOffset(offX, 0, offZ);
				}
			}
			halo.color.set( 255, 215, 0, 255 );
			halo.setScale(Vertex.make(1.08f, 1.08f, 0));
			halo.setLayer( 100 );
			halo.priority = 2;
		}
		return halo;
	}
	
	/**
	 * The halo is wanted when the cell is selected, attached to the cursor, or highlighted by the
	 * tutorial. Its texture is reset only when that wish changes or the shown idle or animation
	 * frame differs.
	 */
	public void updateHaloState() 
	{
		Cell cell = cell();
		boolean shouldHaveHalo = GameController.instance().selectedCell == cell
			|| Cursor.instance().getAttachedCell() == cell
			|| TutorialParser.instance().shouldBeHighlighted(cell);
		
		int frameId = cell.frameId();
		// animationFrameId() has side effects on the animation clock even when its result goes
		// unused.
		int animFrameId = animationFrameId();
		
		if ( shouldHaveHalo != showingHalo  || //state changed
			 (!isInAnimation() && showingFrameId != frameId) || //idle state and frame changed
			 (isInAnimation() && showingAnimFrameId != animFrameId) //playing animation and frame changed
		) 
		{ 
			// A cell being built keeps an "empty" halo texture even while selected.
			if (shouldHaveHalo && !cell.isBeingBuilt() ) {
				String texture = haloTexture();
				halo().setTextureFile(texture);
			} else {
				halo().setTextureFile("empty");
			}
			showingHalo = shouldHaveHalo;
		}
	}
	
	/**
	 * Converts the cell's pixel coordinates to grid units. When the position changes and at least
	 * one billboard is visible, the scene's billboard sort is marked dirty once.
	 */
	public void updatePosition()
	{
		Cell cell = cell();
		float x = cell.x / Vertex.PIXELS_PER_GRID;
		float z = cell.z / Vertex.PIXELS_PER_GRID;
		if ( x != position.x || z != position.z )
		{
			Vertex pos = Vertex.make(position);
			pos.x = x;
			pos.z = z; 
			setPosition(pos);
			
			BillboardPrimitive[] list = billboardList();
			if(list == null || list.length <= 0)
				return;

			for (BillboardPrimitive bp : list) {
				if (bp == null || bp.isHidden())
					continue;
				DriveEngine.currentScene.dirtyBillboardSort();
				break;
			}
		}
	}
	
	/**
	 * Falls back to EMPTY_MAP so callers can read keys without null checks when there is no cell
	 * or no item view.
	 */
	public StormHashMap itemView() 
	{
		Cell cell = cell();
		StormHashMap itemView = StormHashMap.EMPTY_MAP;
		if ( cell != null && cell.getItem().itemView != null ) 
		{
			itemView = cell.getItem().itemView;
		}
		return itemView;
	}
	
	/**
	 * Looks up a shared view keyed by footprint, e.g. "constructableOverlay2x2"; EMPTY_MAP means
	 * no entry.
	 */
	public StormHashMap constructableOverlayView()
	{
		String itemViewKey = "constructableOverlay" + sizeString();
		return GameContext.instance().driveStarData.getDictionary(itemViewKey, StormHashMap.EMPTY_MAP);
	}
	
	/**
	 * On entering construction, prefers a separate overlay billboard, then the stage view on the
	 * main billboard, and otherwise scaffolding. These views are compared by identity with the
	 * EMPTY_MAP default passed to getDictionary.
	 */
	private void updateConstructableState() {
		Cell cell = cell();
		boolean currentlyConstructing = cell.isUnderConstruction();
		if (currentlyConstructing != underConstruction) {
			underConstruction = currentlyConstructing;
			if ( underConstruction )
			{
				StormHashMap overlayView = constructableOverlayView();
				StormHashMap stageView = constructableStageView();
				if ( overlayView != null && StormHashMap.EMPTY_MAP != overlayView )
				{
					constructableStageBillboard().setupWithView(overlayView);
				}
				else if ( stageView != null && stageView != StormHashMap.EMPTY_MAP ) 
				{
					billboard().setupWithView(stageView);
					billboard().setHidden(false);
				} 
				else
				{
					constructableScaffolding = new ArrayList<BillboardPrimitive>();
					buildScaffolding();
				}
			}
			else
			{
				// On leaving construction, frees the overlay or the scaffolding (only one branch
				// runs), then restarts the normal particles.
				if ( constructableStageBillboard != null )
				{
					constructableStageBillboard.ownerRelease();
					constructableStageBillboard.dealloc();
					constructableStageBillboard = null;
				}
				else if ( constructableScaffolding != null )
				{
					for ( BillboardPrimitive bbPrimitive: constructableScaffolding )
					{
						bbPrimitive.ownerRelease();
						bbPrimitive.dealloc();
					}
					constructableScaffolding = null;
				}
				
				showParticle(null);
			}
		}
	}
	
	/**
	 * Entering the being-added state shows the build stage view on the main billboard; leaving it
	 * restarts particles.
	 */
	public void updateBuildState() {
		boolean currentlyBeingAdded = cell.isBeingAdded();
		if ( currentlyBeingAdded != beingAdded )
		{	
			beingAdded = currentlyBeingAdded;
			if ( beingAdded )
			{
				billboard().setupWithView( buildStageView() );
				billboard().setHidden(false);
			}
			else
			{
				showParticle(null);
			}
		}
		// progressBillboard() creates the bar on first call. The bar shows only on the home board,
		// outside Design display state, and while the cell is being built.
		if ( progressBillboard() != null )
		{
			if ( GameContext.instance().isCurrentBoardHome() && CallCenter.getGameActivity().displayState() != GameActivityBase.GameDisplayState.Design)
			{
				if ( cell.isBeingBuilt() )
				{
					progressBillboard().setHidden( false );
				}
				else
				{
					progressBillboard().setHidden( true );
				}
			} 
			else
			{
				progressBillboard().setHidden( true );
			}
		}
	}
	
	/**
	 * Computes (buildMaturity - startTime + now) / buildMaturity. Example: maturity 100, start
	 * 1000, now 950 gives -900 + 950 = 50, so 0.5. Returns 1 when the cell is not being built or
	 * maturity is not positive.
	 */
	public float progress()
	{
		if ( cell.isBeingBuilt() )
		{
			int buildMaturity = cell.getItem().buildMaturity;
			if ( buildMaturity > 0 )
			{
				int timeInProgress = buildMaturity - cell.getStartTime();
				double percent = timeInProgress + GameContext.instance().nowAsDouble();
				return (float) percent / buildMaturity;
			}
			return 1;
		}
		return 1;
	}
	
	/**
	 * For the four listed apps, items larger than one 120-pixel unit on either side get a size
	 * suffix; e.g. 240x360 reads "constructableScaffolds2x3".
	 */
	public StormHashMap constructableScaffoldingItemView() {
		String itemViewKey = "constructableScaffolds";
		if ( AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY() || AppBase.ANIMAL_STORY() )
		{
			Item constructable = cell().getItem();
			int w = (constructable.width / 120);
			int h = (constructable.height / 120);
			if ( w > 1 || h > 1 )
			{
				itemViewKey += w + "x" + h;
			}
		}
		return GameContext.instance().driveStarData.getDictionary(itemViewKey, StormHashMap.EMPTY_MAP);
	}
	
	/**
	 * Needs constructableScaffolding to be allocated first, as updateConstructableState() does.
	 * Only the corner piece gets a width and height from the view.
	 */
	private void buildScaffolding() {
		Item constructable = cell().getItem();
		int w = (constructable.width / 120);
		int h = (constructable.height / 120);
		// The corner piece sits at offset (width-1, 0, height-1), reduced by one for width-2 items
		// in the listed apps.
		int xCoord = w;
		int zCoord = h;
		
		if ( AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY() || AppBase.ANIMAL_STORY() )
		{
			if ( w == 2 ) 
			{
				xCoord--;
				zCoord--;
			}
		}
		
		StormHashMap itemView = constructableScaffoldingItemView();
		if ( itemView != null ) {
			FarmBillboardPrimitive scafoldBillboard = new FarmBillboardPrimitive(this);
			scafoldBillboard.setOffset(xCoord - 1, 0, zCoord - 1);
			scafoldBillboard.setLayer( 100 );
			scafoldBillboard.priority = 2;
			scafoldBillboard.setTextureFile(itemView.getString("cornerScaffold"));
			scafoldBillboard.width = itemView.getInt("width");
			scafoldBillboard.height = itemView.getInt("height");
			constructableScaffolding.add(scafoldBillboard);
			
			if ( AppBase.FARM_STORY() )
			{
				// edge pieces run from just before the corner down to offset 0
				while (xCoord > 1) {
					scafoldBillboard = new FarmBillboardPrimitive(this);
					scafoldBillboard.setOffset(xCoord - 2, 0, h - 1);
					scafoldBillboard.setTextureFile(itemView.getString("xScaffold"));
					scafoldBillboard.setLayer( 100 );
					scafoldBillboard.priority = 3;
					constructableScaffolding.add(scafoldBillboard);
					xCoord--;
				}
				while (zCoord > 1) {
					scafoldBillboard = new FarmBillboardPrimitive(this);
					scafoldBillboard.setOffset(w - 1, 0, zCoord - 2);
					scafoldBillboard.setLayer( 100 );
					scafoldBillboard.priority = 3;
					scafoldBillboard.setTextureFile(itemView.getString("zScaffold"));
					constructableScaffolding.add(scafoldBillboard);
					zCoord--;
				}
			}
		}
	}
	
	/**
	 * Key pattern is "constructableStages" plus the footprint string, e.g.
	 * "constructableStages_5x1".
	 */
	public StormHashMap constructableStageView() {
		String itemViewKey = "constructableStages" + sizeString();
		return GameContext.instance().driveStarData.getDictionary(itemViewKey, StormHashMap.EMPTY_MAP);
	}
	
	public StormHashMap buildStageView() {
		String itemViewKey = "buildStage" + sizeString();
		return GameContext.instance().driveStarData.getDictionary(itemViewKey, StormHashMap.EMPTY_MAP);
	}
	
	/**
	 * Under construction, returns false only when a stage view drives the main billboard.
	 * Otherwise returns false while the cell is being added or animating.
	 */
	public boolean shouldUpdateBillboard() {
		boolean result = true;
		if ( cell.isUnderConstruction() ) {
			StormHashMap shm = constructableStageView();
			if ( (shm == null || StormHashMap.EMPTY_MAP == shm) ) {
				result = true;
			}
			else {
				result = false;
			}
		}
		else
		{
			return !(cell.isBeingAdded() || isInAnimation());
		}
		return result;
	}
	public FarmBillboardPrimitive constructableStageBillboard()
	{
		if ( constructableStageBillboard == null )
		{
			constructableStageBillboard = new FarmBillboardPrimitive(this);
			constructableStageBillboard.setLayer( 100 );
			constructableStageBillboard.priority = 10;
		}
		return constructableStageBillboard;
	}
	
	/**
	 * Always false, so the random-delay branch in animationFrameId() is never taken.
	 */
	private boolean shouldHaveRandomDelay()
	{
		return false;
	}
	
	/**
	 * Animation may start only when the item has timings, the cell is not a phantom or in
	 * preparation, and the idle frame is the last texture index. Example: with 4 textures,
	 * showingFrameId must be 3; with none, -1 matches.
	 */
	private boolean canStartAnimiation()
	{
		Cell cell = cell();
		StormHashMap itemView = itemView();
		List<Number> animationTimings;
		List<?> textures = itemView.getArray("textures", Collections.EMPTY_LIST);
		int maxFrameId = -1;
		
		animationTimings = (ArrayList) cell.getItem().animationTimings;
		if ( 	animationTimings == null || 
				animationTimings.size() <= 0 ||
				cell.phantom ||
				cell.isInPreparation() 
			)
		{
			return false;
		}
		maxFrameId = textures.size() - 1;
		if ( showingFrameId != maxFrameId )
		{
			return false;
		}
		return true;
	}
	
	public boolean isInAnimation()
	{
		return showingAnimFrameId >= 0;
	}

	/**
	 * Each sub-update reads the cell state fresh; the subclass state is brought up to date before
	 * the base refresh runs.
	 */
	public void refresh()
	{
		updatePosition();
		updateHaloState();
		updateConstructableState();
		updateBuildState();
		updateParticles();
		super.refresh();
	}

	/**
	 * Returns -1 and clears the clock when animation cannot start. Otherwise it steps forward from
	 * the current frame while elapsed time exceeds that frame's timing in seconds × 1000 ×
	 * frameRefreshMultiplier.
	 */
	private int animationFrameId()
	{
		int frameId  = -1;
		if ( !canStartAnimiation() )
		{
			animationStartTime = 0;
			return frameId;
		}
		
		// A start time of 0 marks "not started" (also after the animation stopped), so the first
		// call anchors the clock and begins at animation frame 0.
		if ( animationStartTime == 0 )
		{
			animationStartTime = System.currentTimeMillis();
			showingAnimFrameId = 0;
		}
		
		long currentTime = System.currentTimeMillis();
		long animTime = currentTime - ( animationStartTime + animationDelay );
		int maxFrameId = 0;
		int startFrameId = showingAnimFrameId;
		
		frameId = startFrameId;
		
		List<Number> animationTimings = (List) cell().getItem().animationTimings;
		if (animationTimings != null)
		{
			maxFrameId = animationTimings.size();
		}
		
		// Example: timings [0.5, 1.0, 1.5], multiplier 1, elapsed 1200 ms from frame 0 steps to
		// frame 2; at 1600 ms it reaches 3, wraps to 0, and restarts the clock.
		while( frameId < maxFrameId && animTime > animationTimings.get(frameId).doubleValue() * 1000 * cell().frameRefreshMultiplier())
		{
			frameId++;
		}
		
		if ( frameId == maxFrameId )
		{
			frameId = 0;
			animationStartTime = currentTime;
			if ( shouldHaveRandomDelay() ) // give a delay to animation frame
			{
				animationStartTime += (long)(Math.random() * (4));
				animationStartTime++; // at least 1 millisecond of delay
			}
		}
		return frameId;
	}
	
	/**
	 * Does the frame update on the GL thread. The billboard texture changes only when the frame
	 * index changes, and it is read from animationTextures.
	 */
	private void updateAnimation()
	{
		if ( !shouldAnimate() ) return;
		
		AppBase.runOnGLThread(new Runnable() {
			public void run() {
				int newFrameId = animationFrameId();
				if(billboard != null && newFrameId >= 0) {
					if ( newFrameId != showingAnimFrameId )
					{
						List<?> textures = itemView().getArray("animationTextures");
						String textureName = null;
						if (textures != null)
						{
							textureName = textures.get(newFrameId).toString();
						}
						billboard.setTextureFile(textureName);
					}
				}
				// Stored even when -1, which ends the animating state seen by isInAnimation().
				showingAnimFrameId = newFrameId;
			}
		});
	}
	
	public boolean shouldAnimate()
	{
		return true;
	}
	
	/**
	 * Animation is not advanced during construction, while the cell is being added, or in Design
	 * display state.
	 */
	public void selfRefresh()
	{
		if (!cell.isUnderConstruction() && !cell.isBeingAdded() && (CallCenter.getGameActivity().displayState() != GameActivityBase.GameDisplayState.Design) ){
			
			updateAnimation();
		}
	}
	
	/**
	 * particleBillboard() creates a hidden emitter if none exists, so this call can allocate one.
	 */
	public void killParticles()
	{
		particleBillboard().setAllowParticleGeneration(false);
		if ( statusParticleBillBoards != null )
		{
			for ( ParticleEmittersBillboardPrimitive particle :statusParticleBillBoards)
			{
				particle.setAllowParticleGeneration(false);
			}
		}
	}
	
	public void reviveParticles()
	{
		particleBillboard().setAllowParticleGeneration(true);
		if ( statusParticleBillBoards != null )
		{
			for ( ParticleEmittersBillboardPrimitive particle :statusParticleBillBoards)
			{						
				particle.setAllowParticleGeneration(true);
			}
		}
	}
	/**
	 * Footprint in 120-pixel units, with "_5" for sizes under one unit; e.g. 60x240 gives "_5x2".
	 */
	private String sizeString(){
		Item item = cell().getItem();
		int w = (item.width / 120);
		int h = (item.height / 120);
		String width = w < 1?"_5":String.valueOf(w);
		String height= h < 1?"_5":String.valueOf(h);
		return width + "x" + height;
	}
	
	/**
	 * Appends after the superclass entries, so the caller's array must have room for them. The
	 * construction overlay is listed even when hidden; the halo and particle billboards are not
	 * appended here.
	 */
	public int billboardList(BillboardPrimitive[] list) {
		int count = super.billboardList(list);
		
		if (billboard != null && !billboard.isHidden()) {
			list[count++] = billboard;
		}

		if (progressBillboard != null && !progressBillboard.isHidden()) {
			list[count++] = progressBillboard;
		}
		
		if ( constructableStageBillboard != null )
		{
			list[count++] = constructableStageBillboard;
		}
		
		if ( constructableScaffolding != null )
		{
			for (BillboardPrimitive scafoldBillboard : constructableScaffolding) {
				if ( ! scafoldBillboard.isHidden() ) {
					list[count++] = scafoldBillboard;
				}
			}
		}
		
		return count;
	}
}
