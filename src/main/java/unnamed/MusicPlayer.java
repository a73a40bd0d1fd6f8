/*
 * Plays background MIDI tracks loaded from /mid/<name>.mid, plus one-shot sounds from any
 * resource, through one static Player that each method replaces or reuses. getInstance builds the
 * shared object with the current track. playTrack switches track, start and resume begin playback,
 * and pause and stopPlayer halt it. The playing and error flags decide whether resume does
 * anything. New Players are realized and set to volume level 10, and tracks are set to loop with
 * -1. Failures set error or go to MessageLog and log rather than throwing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
  implements PlayerListener
{
  private boolean error;
  /**
   * Shared by every method; null after stopPlayer has closed it.
   */
  private static Player player = null;
  private static MusicPlayer instance = null;
  /**
   * Track name reused by ensurePlayer whenever it must rebuild the player.
   */
  private static String currentTrack = "main";
  public boolean playing = false;
  /**
   * Becomes -1 after playTrack, which makes ensurePlayer loop rebuilt tracks.
   */
  private int loopCount = 1;
  private int volume = 10;
  public static String log = "";
  private String state;
  
  private MusicPlayer(String track)
  {
    try
    {
      this.error = false;
      player = Manager.createPlayer(
        getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(track).append(".mid").toString()),
        "audio/midi");
      player.realize();
      player.setLoopCount(-1);
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      vc.setLevel(this.volume);
    }
    catch (Exception e)
    {
      this.error = true;
      (new StringBuffer().append("音乐读取出错").append(e.toString())).toString();
    }
  }
  
  public final void playTrack(String track, int loop)
  {
    try
    {
      this.error = false;
      currentTrack = track;
      // The old player is closed first so only one Player exists; the new one is realized but not
      // started.
      stopPlayer();
      player = Manager.createPlayer(
        getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(currentTrack).append(".mid").toString()),
        "audio/midi");
      this.loopCount = -1;
      player.realize();
      player.setLoopCount(-1);
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      vc.setLevel(this.volume);
    }
    catch (Exception e)
    {
      this.error = true;
      (new StringBuffer().append("setPlayer音乐读取出错").append(e.toString())).toString();
    }
  }
  
  private Player ensurePlayer()
  {
    // After a successful stopPlayer the field is null, so a fresh Player for currentTrack is
    // built.
    stopPlayer();
    if (player == null) {
      try
      {
        player = Manager.createPlayer(
          getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(currentTrack).append(".mid").toString()),
          "audio/midi");
        player.realize();
        if (this.loopCount == -1) {
          player.setLoopCount(-1);
        }
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(this.volume);
      }
      catch (Exception e)
      {
        this.error = true;
        log = new StringBuffer().append(log).append("ge").toString();
        MessageLog.add(new StringBuffer().append("L122:").append(e.toString()).toString());
      }
    }
    return player;
  }
  
  public static MusicPlayer getInstance()
  {
    if (instance == null) {
      instance = new MusicPlayer(currentTrack);
    }
    return instance;
  }
  
  public final void resume()
  {
    // Does nothing after a load error or when playback has not been marked on, so a paused player
    // stays paused.
    if (this.error) {
      return;
    }
    if (!this.playing) {
      return;
    }
    // The player is closed and rebuilt rather than continued, so the track plays from its start.
    stopPlayer();
    if (player == null) {
      player = ensurePlayer();
    }
    try
    {
      // Realize, prefetch and start run in order with 200 ms pauses, blocking the calling thread
      // about 400 ms.
      player.realize();
      Thread.sleep(200L);
      player.prefetch();
      Thread.sleep(200L);
      player.start();
    }
    catch (Exception e)
    {
      (new StringBuffer().append("音乐播放出错").append(e.toString())).toString();
    }
  }
  
  public static void stopPlayer()
  {
    if (player != null) {
      try
      {
        player.stop();
        player.close();
        player = null;
      }
      catch (Exception e)
      {
        (new StringBuffer().append("音乐停止出错").append(e.toString())).toString();
      }
    }
  }
  
  public final void start()
  {
    if (this.error)
    {
      // With a load error, playing is still set; resume then returns early because of error.
      this.playing = true;
      log = new StringBuffer().append(log).append("tn").toString();
    }
    else
    {
      try
      {
        if (player != null)
        {
          player.start();
          this.playing = true;
        }
        else
        {
          log = new StringBuffer().append(log).append("nl").toString();
          // Only this path registers the listener, so playerUpdate reports events just for players
          // built here.
          player = ensurePlayer();
          player.realize();
          player.addPlayerListener(this);
          player.start();
          this.playing = true;
        }
      }
      catch (Exception e)
      {
        MessageLog.add(new StringBuffer().append("te").append(e.toString()).toString());
      }
    }
  }
  
  public final void pause()
  {
    if (player != null) {
      try
      {
        // stop keeps the Player open, so start can continue it.
        player.stop();
        this.playing = false;
      }
      catch (Exception localException) {}
    }
  }
  
  public final void playStream(String resource, String type)
  {
    try
    {
      // The stream takes over the shared player, so the current music track stops.
      stopPlayer();
      if (player == null)
      {
        player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
        MessageLog.add("pn");
        player.realize();
        // Played once, unlike tracks.
        player.setLoopCount(1);
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(this.volume);
      }
      player.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      MessageLog.add(new StringBuffer().append("pe").append(e.toString()).toString());
    }
  }
  
  public final void playerUpdate(Player p, String event, Object eventData)
  {
    System.out.println(new StringBuffer().append("Player state value:").append(event).toString());
    // Keeps the latest event name in state and mirrors it to MessageLog.
    this.state = event;
    MessageLog.add(new StringBuffer().append("音乐状态：").append(this.state).toString());
  }
}
