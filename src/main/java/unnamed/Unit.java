/*
 * Plain record of one unit's position, size, movement, path, gun frames and combat values, all
 * public for other code to read and write; a new unit starts with score 0 and lane -1.
 */
package unnamed;

public final class Unit
{
	public byte kind;
	public int x;
	public int y, width, height, speedX, speedY, angle;
	public byte frame;
	public int targetX, targetY, dx, dy, err, stepX, stepY, retargetDelay, flags, fireCooldown;
	/**
	 * Starts at 1 and holds the frame of a boss's left gun.
	 */
	public byte leftGunFrame=1;
	public byte lane;
	public int score;
	public byte speed = 1;
	public int hitPoints;
	public byte alive;
	public byte pathIndex;
	public byte hitFlash = 0;
	public byte type;
	public boolean moving=true;
	public byte health = 5;
	public int lastTargetX;

	public boolean boss = false;
	public short[] path = null;
	public byte arrived;
	public byte rightGunFrame;
	
	public Unit()
	{
		score = 0;
		lane = -1;
	}
}
