/*
 * Replaces Fresco's set-up with one that needs no native code, while keeping ApplicationContext's
 * managers unchanged.
 */
package com.wellaren.context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric, which uses this class in place of the manifest's
 * Application: Robolectric has no native libraries, so Fresco runs with Java memory chunks.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        // Comes before super.onCreate, so the Fresco.initialize call made there already finds
        // SoLoader in test mode.
        SoLoader.setInTestMode();
        super.onCreate();
        // Called after super.onCreate, so this buffer-memory set-up is the last initialization
        // made.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
