/*
 * Puts the device audio into call mode for a call and restores it afterwards. init saves the
 * current mode, speakerphone and mute state, then applies communication mode, an unmuted
 * microphone and the speakerphone; close writes the saved values back. The initialized flag makes
 * repeated calls of either one do nothing.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing for a call: communication mode, speakerphone and microphone mute, restored on close.
 */
public class AppRTCAudioManager {
  private final AudioManager audioManager;
  private final Runnable onStateChangeListener;
  /**
   * Set to true only in init and to false only in close.
   */
  private boolean initialized = false;
  private int savedAudioMode;
  private boolean savedIsSpeakerPhoneOn;
  private boolean savedIsMicrophoneMute;

  public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
    return new AppRTCAudioManager(context, deviceStateChangeListener);
  }

  private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    onStateChangeListener = deviceStateChangeListener;
  }

  public void init() {
    if (initialized) {
      return;
    }
    savedAudioMode = audioManager.getMode();
    savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
    savedIsMicrophoneMute = audioManager.isMicrophoneMute();

    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setMicrophoneMute(false);
    initialized = true;
    // The listener runs only if the speakerphone was off before the call started, because
    // setSpeakerphoneOn returns early when the state does not change.
    setSpeakerphoneOn(true);
  }

  public void close() {
    if (!initialized) {
      return;
    }
    // Restores the saved values whatever was changed during the call; the listener is not run
    // here.
    audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
    audioManager.setMicrophoneMute(savedIsMicrophoneMute);
    audioManager.setMode(savedAudioMode);
    initialized = false;
  }

  public void setSpeakerphoneOn(boolean on) {
    if (audioManager.isSpeakerphoneOn() == on) {
      return;
    }
    audioManager.setSpeakerphoneOn(on);
    if (onStateChangeListener != null) {
      onStateChangeListener.run();
    }
  }

  /**
   * This is not guarded by initialized and the state is not recorded; close still restores the
   * mute state saved in init.
   */
  public void setMicrophoneMute(boolean on) {
    audioManager.setMicrophoneMute(on);
  }
}
