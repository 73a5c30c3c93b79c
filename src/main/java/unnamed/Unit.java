package unnamed;

public final class Unit
{
	public byte kind;
	public int hitPoints;
	public int x, y, width, height, speedX, speedY, angle;
	public byte frame;
	public int targetX, targetY, dx, dy, err, stepX, stepY, cooldown, flags, value;
	/**
	 * Starts at 1 and holds a direction value.
	 */
	public byte direction=1;;
	public byte lane;
	public int score;
	public byte level = 1;
	public int timer;
	public byte alive;
	public byte visible;
	public byte owner = 0;
	public byte type;
	public boolean active=true;
	public byte health = 5;
	public int ammo;

	public boolean dirty = false;
	public short[] path = null;
	public byte mode;
	public byte phase;
	
	public Unit()
	{
		score = 0;
		// -1 means the unit has no lane assigned yet.
		lane = -1;
	}
}
