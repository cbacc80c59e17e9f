/*
 * Declares the operations a recorder exposes: querying, starting and stopping recording, passing
 * identify traits, applying view lists and server configuration, setting a sample rate, and
 * flushing.
 */
package com.bravemex.core;

import eventbatch.BatchResult;

import java.util.List;

public interface RecorderControl {

    boolean isRecording();

    void startRecording(boolean includeFrames, boolean includeTouches, String gesturesConfig);

    void stopRecording();

    void identify(String traits);

    void configure(List disabledViews, List includedViews, BatchResult.ServerResponse serverConfig);

    void setSampleRate(Integer percentage);

    void flush();

}
