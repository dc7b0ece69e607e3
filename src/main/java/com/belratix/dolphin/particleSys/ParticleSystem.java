package com.belratix.dolphin.particleSys;

import com.belratix.dolphin.drive.GLView;

// Stand-in: no particles are simulated or drawn; only the global throttle is kept.
public class ParticleSystem {
    public static ParticleSystem instance = new ParticleSystem();

    private float globalParticleThrottle = 1f;

    /** Particle output is scaled down when the frame rate falls below 30. */
    public void updateGlobalParticleThrottle(float frameRate) {
        // Clamped to 0..1. Half the nominal rate gives 0.5, and any rate at or above it gives 1.
        globalParticleThrottle = Math.max(0f, Math.min(1f, frameRate / GLView.NOMINAL_FRAME_RATE));
    }
}
