package unnamed;

/**
 * Default command: always enabled, and both execute methods do nothing.
 */
public class Command
{
    // Display label
    public String label;

    public boolean isEnabled(BattleScreen battleScreen)
    {
        return true;
    }

    public void execute()
    {
        // Parameterless Command
    }

    public void executeWith(ByteReader parent)
    {
    }
}
