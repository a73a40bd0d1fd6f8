/*
 * A mission that completes after a fixed time. read loads interval and delay in seconds and stamps
 * lastReset from the clock. update refreshes startTime. isComplete compares the span between the
 * two, less pauseOffset, with delayMs plus 15 s.
 */
package unnamed;

public final class TimedMission extends Mission
{
    public int delayMs;
    public long startTime;
    public int intervalMs;
    public long lastReset;
    /**
     * read sets this to zero; this class never changes it otherwise.
     */
    public long pauseOffset = 0L;
    
    public final boolean isComplete(BattleScreen game)
    {
        // Ready once delayMs plus 15 s has passed from lastReset to the last update, less paused
        // time. A config delay of 4 gives 19000 ms.
        long elapsed = this.startTime - this.lastReset - this.pauseOffset;
        return elapsed >= this.delayMs + 15000L;
    }
    
    public final void update()
    {
        Clock.update();
        // startTime changes only here, so isComplete works from the time of the last update call.
        this.startTime = System.currentTimeMillis();
    }
    
    public final void read(ByteReader data)
    {
        // Config values are whole seconds, stored as milliseconds.
        this.intervalMs = (data.readUInt(1) * 1000);
        this.delayMs = (data.readUInt(4) * 1000);
        this.label = data.readString();
        this.pauseOffset = 0L;
        Clock.update();
        this.lastReset = System.currentTimeMillis();
    }
}
