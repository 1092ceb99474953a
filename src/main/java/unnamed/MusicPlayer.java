/*
 * Plays one MIDI track at a time through a single shared Player, with the track id held in
 * currentTrack (-1 means none). play loads a track through the instance's loadTrack and then
 * starts it, so a MusicPlayer must be constructed first. pause, resume, release and setVolume act
 * only while currentTrack is set.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
   public static byte MODE_LOOP = 8;
   public static byte MODE_ONCE = 0;
   public static byte MODE_STOP = 1;
   public static byte MODE_PAUSE = 2;
   public static byte MODE_FADE = 3;
   public static byte MODE_SILENT = 4;
   public static byte MODE_TRANSIT = 5;
   private static Player player;
   public static int currentTrack = -1;
   private static int currentLoops = -1;
   static int volume = 24;
   static boolean disabled;
   static MusicPlayer instance;

   public MusicPlayer() {
      instance = this;
   }

   /**
    * Reads /mid/<id>.mid, then realizes and prefetches the player before setting the loop count.
    * On failure the exception is printed and player is left as it was.
    */
   void loadTrack(int id, int loops) {
      InputStream stream = BattleState.loadResource(("").getClass(), "/mid/" + id + ".mid");

      try {
         player = Manager.createPlayer(stream, "audio/midi");
         player.realize();
         player.prefetch();
         player.setLoopCount(loops);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reaching 0 pauses playback and leaving 0 resumes it. The stored level is clamped to 0 to 100,
    * so 150 becomes 100 and -5 becomes 0.
    */
   public static void setVolume(int v) {
      if (v == 0) {
         pause();
      }

      if (volume == 0 && v > 0) {
         resume();
      }

      volume = v;
      volume = Math.max(0, volume);
      volume = Math.min(100, volume);
      if (currentTrack != -1) {
         VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
         control.setLevel(volume);
      }
   }

   public static void play(int trackId, int loopMode) {
      if (!disabled) {
         // Asking for the track that is already playing does nothing, so a running loop is not
         // restarted.
         if (trackId != -1 && trackId != currentTrack) {
            if (currentTrack != -1) {
               closePlayer();
            }

            currentTrack = trackId;
            currentLoops = loopMode;
            instance.loadTrack(trackId, loopMode);

            try {
               setVolume(volume);
               player.start();
            } catch (Exception e) {
               // Resetting currentTrack lets a later play of the same id try again.
               closePlayer();
               currentTrack = -1;
            }

         }
      }
   }

   private static void closePlayer() {
      try {
         player.close();
      } catch (Exception e) {
      }

   }

   public static void release() {
      if (currentTrack != -1) {
         try {
            player.close();
            currentTrack = -1;
         } catch (Exception e) {
         }

      }
   }

   public static void pause() {
      if (currentTrack != -1) {
         try {
            player.stop();
         } catch (Exception e) {
         }

      }
   }

   public static void resume() {
      if (currentTrack != -1) {
         try {
            player.start();
         } catch (Exception e) {
         }

      }
   }
}
