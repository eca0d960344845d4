package unnamed;

/**
 * One entry of ParticleSystem's array: a falling flake (x, y, size, speeds, active) or a spark
 * (spark position and speeds, acceleration, life and its decay).
 */
public class Particle {
  int x;
  int y;
  int size;
  int speedX;
  int speedY;
  boolean active;
  int sparkX;
  int sparkY;
  int sparkSpeedX;
  int sparkSpeedY;
  int sparkAccel;
  int life;
  int decay;
}
