/*
 * Shows small tappable billboards on the board, each with an optional particle-effect billboard.
 * New billboards are added only while canShowMicrotappables() is true; the effect billboards go
 * into a second list alongside them. tapped() projects each billboard to screen space and returns
 * the nearest one within SELECTION_RADIUS. refresh() hides or shows both lists together whenever
 * the visibility condition changes. dealloc() releases both lists, and the star must not be used
 * afterwards.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.particleSys.ParticleEmittersBillboardPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Drive star responsible for rendering microtappables on the board, as tappable billboards with
 * optional particle effects.
 */
public class MicroTappableDriveStar extends DriveStar {

  public MicroTappableDriveStar(DriveModel driveModel) {
    super(driveModel);
    // Sits at the origin, so each billboard's position and offset place it on the board.
    this.setPosition(Vertex.make(0, 0, 0));
    this.billboards = new ArrayList<BillboardPrimitive>();
    this.particleBillboards = new ArrayList<ParticleEmittersBillboardPrimitive>();
    this.hideMicroTappables = false;
  }

  @Override
  public void dealloc() {
    // Plain billboards only give up ownership, while particle billboards are also deallocated.
    for (BillboardPrimitive billboard : billboards) {
      billboard.ownerRelease();
    }
    for (ParticleEmittersBillboardPrimitive billboard : particleBillboards) {
      billboard.ownerRelease();
      billboard.dealloc();
    }
    this.particleBillboards.clear();
    // Nulling the lists means any later add, collect, tapped or refresh call on this star would
    // dereference null.
    this.billboards = null;
    this.particleBillboards = null;
    super.dealloc();
  }

  protected List<BillboardPrimitive> billboards;
  protected List<ParticleEmittersBillboardPrimitive> particleBillboards;
  /**
   * True while the billboards are hidden; tapped() ignores taps while it is set.
   */
  protected boolean hideMicroTappables;
  public static final int SELECTION_RADIUS = 40;

  public void addMicroTappableBillboard(int type, int x, int y) {
    // Outside tutorials, move/edit mode and boards other than home, the request is dropped and no
    // billboard is created.
    if (canShowMicrotappables()) {
      BillboardPrimitive billboard = new MicroTappableBillboardPrimitive(this, type, x, y);
      this.billboards.add(billboard);

      StormHashMap particleEffects =
          GameContext.instance().driveStarData.getDictionary("eventParticles");
      if (particleEffects != null) {
        String schemeFileName = particleEffects.getString("microtappable");
        if (schemeFileName != null) {
          // The configured name has no extension, so ".sch" is appended to form the scheme file
          // name.
          schemeFileName += ".sch";
          ParticleEmittersBillboardPrimitive billboardPE =
              new ParticleEmittersBillboardPrimitive(this);
          billboardPE.setSchemeFile(schemeFileName, -1, 2.0f);
          billboardPE.setHidden(false);
          billboardPE.setLayer(1100);
          billboardPE.priority = 50;

          // Shares the tappable billboard's offset so the effect is drawn on the same spot.
          billboardPE.setOffset(billboard.getOffset());
          this.particleBillboards.add(billboardPE);
        }
      }

      // Re-evaluates visibility so that a billboard added while shown also leaves the star marked
      // visible and tappable.
      hideMicroTappables = !canShowMicrotappables();
    }
  }

  public void collect(BillboardPrimitive tappableBillboard) {
    int bbIndex = this.billboards.indexOf(tappableBillboard);
    if (-1 != bbIndex) {
      tappableBillboard.setOwner(null);
      this.billboards.remove(bbIndex);
      // Removes the particle billboard at the same index as the collected billboard, if the
      // particle list is long enough.
      if (bbIndex < this.particleBillboards.size()) {
        ParticleEmittersBillboardPrimitive p = this.particleBillboards.get(bbIndex);
        if (p != null) {
          p.setOwner(null);
          p.dealloc();
          this.particleBillboards.remove(bbIndex);
        }
      }
    }
  }

  public BillboardPrimitive tapped(CGPoint location) {
    // While hidden, no tap can select anything.
    if (hideMicroTappables) {
      return null;
    } else {
      BillboardPrimitive tappedMicroTappable = null;
      float closestDistance = Float.MAX_VALUE;
      int closestIndex = -1;
      int index = 0;
      for (BillboardPrimitive billboard : this.billboards) {
        // Screen distance is measured from the billboard's position plus its offset, projected
        // through the current scene.
        Vertex basePosition = billboard.getPosition().add(billboard.getOffset());
        CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(basePosition);
        float dx = screenPoint.x - location.x;
        float dy = screenPoint.y - location.y;
        float distance = (float) (Math.sqrt(dx * dx + dy * dy));
        // With an empty list, closestDistance stays at Float.MAX_VALUE and null is returned.
        if (distance < closestDistance) {
          closestDistance = distance;
          closestIndex = index;
        }
        index++;
      }
      // Example: billboard at (100,100), tap at (124,132) gives dx 24, dy 32 and distance 40,
      // which is within the radius, so it is selected.
      if (closestDistance <= SELECTION_RADIUS) {
        tappedMicroTappable = this.billboards.get(closestIndex);
      }
      return tappedMicroTappable;
    }
  }

  protected boolean canShowMicrotappables() {
    return !TutorialParser.instance().isUserInTutorial()
        && !CallCenter.getGameActivity().inMovingEditingMode()
        && GameContext.instance().isCurrentBoardHome();
  }

  @Override
  public void refresh() {
    // The two values are equal only when the stored flag is out of date, for example when showing
    // is allowed but the flag still says hidden, so work happens only on a change.
    if ((canShowMicrotappables()) == hideMicroTappables) {

      hideMicroTappables = !canShowMicrotappables();
      for (BillboardPrimitive billboard : this.billboards) {
        billboard.setHidden(hideMicroTappables);
      }
      for (ParticleEmittersBillboardPrimitive billboard : this.particleBillboards) {
        billboard.setHidden(hideMicroTappables);
      }
    }
  }
}
