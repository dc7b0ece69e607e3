package com.belratix.dolphin.particleSys;

// Stand-in: keeps the emitter's scheme and settings; no particle is simulated or drawn.
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

/**
 * An emitter running a particle scheme file. cycles -1 loops for ever; since nothing is
 * simulated, a scheme with a finite number of cycles counts as ended at once.
 */
public class ParticleEmittersBillboardPrimitive extends BillboardPrimitive {
    /** An emitter that must end before this one starts. */
    public ParticleEmittersBillboardPrimitive waitOnParticleBillboard;

    private String schemeFile;
    /**
     * -1 loops for ever, and setSchemeFile(file) keeps that.
     */
    private int cycles = -1;
    private float nextCycleDelay;
    private boolean allowParticleGeneration = true;
    private float cachedBaseWidth;
    private float cachedBaseHeight;

    public ParticleEmittersBillboardPrimitive(DriveStar owner) {
        super(owner);
    }

    /** The size in tiles of the thing the particles come from. */
    public void setCachedBaseSize(float w, float h) {
        cachedBaseWidth = w;
        cachedBaseHeight = h;
    }

    public void setSchemeFile(String file) {
        setSchemeFile(file, -1, 0f);
    }

    /**
     * Any negative cycle count runs for ever in isEnded, not just -1.
     */
    public void setSchemeFile(String file, int cycles, float nextCycleDelay) {
        schemeFile = file;
        this.cycles = cycles;
        this.nextCycleDelay = nextCycleDelay;
    }

    public boolean isEnded() {
        // Without a scheme nothing runs, so the emitter counts as ended.
        return schemeFile == null || cycles >= 0;
    }

    public void setAllowParticleGeneration(boolean allow) {
        allowParticleGeneration = allow;
    }
}
