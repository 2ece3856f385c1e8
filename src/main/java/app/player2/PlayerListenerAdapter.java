/*
 * Holds a kind selector and two untyped references whose meaning depends on it: for kind 0 a
 * VideoPlayerManager and an AssHandler, otherwise a view to show while paused and one to show
 * while playing. The references are cast only inside the two callbacks that act, so a wrong type
 * surfaces as a ClassCastException at the first matching event rather than at construction. All
 * other overrides have empty bodies and leave state untouched.
 */
package app.player2;

import android.view.View;

import io.github.peerless2012.ass.media.AssHandler;

import java.util.List;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

/**
 * Player listener with two variants: kind 0 refreshes the ASS handler on media item
 * transitions, any other kind swaps the visibility of two views when playback starts or stops.
 */
public final class PlayerListenerAdapter implements Player.Listener {
   /**
    * Checked on every event; any value other than 0, including negatives, takes the view-toggling
    * path.
    */
   public final int kind;
   /**
    * For kind 0 this is the VideoPlayerManager; otherwise it is the view shown while paused. It
    * may be null only on the view path.
    */
   public final Object first;
   /**
    * For kind 0 this is the AssHandler passed on each refresh; otherwise it is the view shown
    * while playing, and it may be null.
    */
   public final Object second;

   /**
    * Argument order is first, kind, second; swapping first and second on the view path inverts
    * which view appears while playing.
    */
   public PlayerListenerAdapter(Object first, int kind, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   // Unused no-op callbacks.

   private final void skipPlaybackSuppressionReasonChanged(int reason) {
   }

   /**
    * Each private helper takes the same parameters as a listener callback, but being private and
    * differently named it overrides nothing, so the player cannot dispatch to it.
    */
   private final void ignorePlaybackSuppressionReasonChanged(int reason) {
   }

   private final void skipPlayerError(PlaybackException error) {
   }

   private final void ignorePlayerError(PlaybackException error) {
   }

   private final void skipPlayerErrorChanged(PlaybackException error) {
   }

   private final void ignorePlayerErrorChanged(PlaybackException error) {
   }

   private final void skipPlayerStateChanged(int playbackState, boolean playWhenReady) {
   }

   private final void ignorePlayerStateChanged(int playbackState, boolean playWhenReady) {
   }

   private final void skipPositionDiscontinuity(int reason) {
   }

   private final void skipPositionChange(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
   }

   private final void ignorePositionDiscontinuity(int reason) {
   }

   private final void ignorePositionChange(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
   }

   private final void skipRenderedFirstFrame() {
   }

   private final void ignoreRenderedFirstFrame() {
   }

   private final void skipRepeatModeChanged(int repeatMode) {
   }

   private final void ignoreRepeatModeChanged(int repeatMode) {
   }

   private final void skipShuffleModeEnabledChanged(boolean enabled) {
   }

   private final void ignoreShuffleModeEnabledChanged(boolean enabled) {
   }

   private final void skipSkipSilenceEnabledChanged(boolean enabled) {
   }

   private final void ignoreSkipSilenceEnabledChanged(boolean enabled) {
   }

   private final void skipSurfaceSizeChanged(int width, int height) {
   }

   private final void ignoreSurfaceSizeChanged(int width, int height) {
   }

   private final void skipTimelineChanged(Timeline timeline, int reason) {
   }

   private final void ignoreTimelineChanged(Timeline timeline, int reason) {
   }

   private final void skipTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
   }

   private final void ignoreTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
   }

   private final void skipAudioSessionIdChanged(int audioSessionId) {
   }

   private final void skipTracksChanged(Tracks tracks) {
   }

   private final void ignoreAudioSessionIdChanged(int audioSessionId) {
   }

   private final void ignoreTracksChanged(Tracks tracks) {
   }

   private final void skipAvailableCommandsChanged(Player.Commands commands) {
   }

   private final void skipVideoSizeChanged(VideoSize videoSize) {
   }

   private final void ignoreAvailableCommandsChanged(Player.Commands commands) {
   }

   private final void ignoreVideoSizeChanged(VideoSize videoSize) {
   }

   private final void skipCues(List cues) {
   }

   private final void skipCueGroup(CueGroup cueGroup) {
   }

   private final void ignoreCues(List cues) {
   }

   private final void ignoreCueGroup(CueGroup cueGroup) {
   }

   private final void skipEvents(Player player, Player.Events events) {
   }

   private final void ignoreEvents(Player player, Player.Events events) {
   }

   private final void skipIsLoadingChanged(boolean isLoading) {
   }

   private final void ignoreIsLoadingChanged(boolean isLoading) {
   }

   private final void skipIsPlayingChanged(boolean isPlaying) {
   }

   private final void skipLoadingChanged(boolean isLoading) {
   }

   private final void ignoreLoadingChanged(boolean isLoading) {
   }

   private final void ignoreMediaItemTransition(MediaItem mediaItem, int reason) {
   }

   private final void skipMediaMetadataChanged(MediaMetadata mediaMetadata) {
   }

   private final void ignoreMediaMetadataChanged(MediaMetadata mediaMetadata) {
   }

   private final void skipMetadata(Metadata metadata) {
   }

   private final void ignoreMetadata(Metadata metadata) {
   }

   private final void skipPlayWhenReadyChanged(int reason, boolean playWhenReady) {
   }

   private final void ignorePlayWhenReadyChanged(int reason, boolean playWhenReady) {
   }

   private final void skipPlaybackParametersChanged(PlaybackParameters parameters) {
   }

   private final void ignorePlaybackParametersChanged(PlaybackParameters parameters) {
   }

   private final void skipPlaybackStateChanged(int playbackState) {
   }

   private final void ignorePlaybackStateChanged(int playbackState) {
   }

   /**
    * The empty overrides keep these events inert for both kinds; adding behaviour to one of them
    * must switch on kind, as the two active callbacks do.
    */
   @Override
   public final void onAudioSessionIdChanged(int audioSessionId) {
   }

   @Override
   public final void onAvailableCommandsChanged(Player.Commands commands) {
   }

   /**
    * Both cue overloads, this one and the CueGroup one below, are empty, so cues never reach the
    * fields.
    */
   @Override
   public final void onCues(List cues) {
   }

   @Override
   public final void onEvents(Player player, Player.Events events) {
   }

   @Override
   public final void onIsLoadingChanged(boolean isLoading) {
   }

   @Override
   public final void onIsPlayingChanged(boolean isPlaying) {
      // Kind 0 ignores play-state changes; its handler is refreshed only on item transitions.
      switch(this.kind) {
         case 0:
            break;
         default:
            // GONE (8) removes a view from layout and VISIBLE (0) shows it; each view is
            // null-checked, so a missing view still lets the other one toggle.
            View playingView = (View)this.second;
            View pausedView = (View)this.first;
            // While playing with both views set, first becomes GONE and second VISIBLE; pausing
            // reverses this.
            if(isPlaying) {
               if(pausedView != null) {
                  pausedView.setVisibility(8);
               }

               if(playingView != null) {
                  playingView.setVisibility(0);
               }
            } else {
               if(pausedView != null) {
                  pausedView.setVisibility(0);
               }

               if(playingView != null) {
                  playingView.setVisibility(8);
               }
            }
      }

   }

   @Override
   public final void onLoadingChanged(boolean isLoading) {
   }

   @Override
   public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
      // The reason and media item are ignored, so every transition, whether auto-advance, seek or
      // playlist change, triggers a refresh; a null first throws NullPointerException.
      switch(this.kind) {
         case 0:
            ((VideoPlayerManager)this.first).refreshAssHandler((AssHandler)this.second, "media item transition");
            return;
         default:
            return;
      }
   }

   @Override
   public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
   }

   @Override
   public final void onMetadata(Metadata metadata) {
   }

   @Override
   public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
   }

   @Override
   public final void onPlaybackParametersChanged(PlaybackParameters parameters) {
   }

   /**
    * Buffering, ready and ended states are not watched; only the isPlaying transition drives the
    * views.
    */
   @Override
   public final void onPlaybackStateChanged(int playbackState) {
   }

   @Override
   public final void onPlaybackSuppressionReasonChanged(int reason) {
   }

   /**
    * Errors are not handled here, so the views keep whatever state the last isPlaying change set.
    */
   @Override
   public final void onPlayerError(PlaybackException error) {
   }

   @Override
   public final void onPlayerErrorChanged(PlaybackException error) {
   }

   /**
    * Parameter order here is playWhenReady then playbackState, the reverse of the matching private
    * helpers.
    */
   @Override
   public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
   }

   /**
    * Neither position-discontinuity overload does anything, so for kind 0 a seek that stays within
    * the same item leaves the ASS handler as it is.
    */
   @Override
   public final void onPositionDiscontinuity(int reason) {
   }

   @Override
   public final void onRenderedFirstFrame() {
   }

   @Override
   public final void onRepeatModeChanged(int repeatMode) {
   }

   @Override
   public final void onShuffleModeEnabledChanged(boolean enabled) {
   }

   @Override
   public final void onSkipSilenceEnabledChanged(boolean enabled) {
   }

   @Override
   public final void onSurfaceSizeChanged(int width, int height) {
   }

   @Override
   public final void onTimelineChanged(Timeline timeline, int reason) {
   }

   @Override
   public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
   }

   @Override
   public final void onTracksChanged(Tracks tracks) {
   }

   @Override
   public final void onVideoSizeChanged(VideoSize videoSize) {
   }

   @Override
   public final void onCues(CueGroup cueGroup) {
   }

   /**
    * Like every override after onMediaItemTransition, this does nothing for any kind.
    */
   @Override
   public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
   }
}
