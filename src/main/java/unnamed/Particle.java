package unnamed;

/**
 * A point moving along a Bresenham line: shots, score popups, bonus drops and the landing flight.
 */
public final class Particle
{
	public int x, y, targetX, targetY, dx, dy, stepX, stepY, error, done, steps, value, frame, reload, targetIndex;
	public byte type;
}
