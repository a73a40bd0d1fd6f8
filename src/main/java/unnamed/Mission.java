/*
 * Base mission whose hooks subclasses override; this default reads nothing, never changes and
 * always reports complete.
 */
package unnamed;

/**
 * Default mission: always complete, and update and read do nothing.
 */
public class Mission
{
    // Display label
    public String label;

    public boolean isComplete(BattleScreen battleScreen)
    {
        return true;
    }

    public void update()
    {
    }

    public void read(ByteReader reader)
    {
    }
}
