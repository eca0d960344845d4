/*
 * Drives a fixed pool of particles in two independent modes: falling weather drops moved by
 * stepParticles and drawn by drawParticles, and sparks seeded by spawnParticles, advanced by
 * stepSparks and drawn by drawSparkImages. Each mode reads and writes its own Particle fields.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem {
  public static Random random = new Random();
  Particle particles[];
  public byte mode = 0;

  public ParticleSystem(int particleCount) {
    particles = new Particle[particleCount];
    for (int i = 0; i < particleCount; i++) {
      particles[i] = new Particle();
    }
  }

  /**
   * Inactive particles are reseeded at the top edge with x 0..175, size 1..5, speedX -3..-5 and
   * speedY 5..12. Active ones drift left, wrap to the right edge, and go inactive once below the
   * screen, to be reseeded on the next step.
   */
  public void stepParticles() {
    for (int i = 0; i < particles.length; i++) {
      if (particles[i].active == false) {
        particles[i].x = java.lang.Math.abs(random.nextInt() % 176);
        particles[i].y = 0;
        particles[i].size = java.lang.Math.abs(random.nextInt() % 5) + 1;
        particles[i].speedX = -(java.lang.Math.abs(random.nextInt() % 3) + 3);
        particles[i].speedY = java.lang.Math.abs(random.nextInt() % 8) + 5;
        particles[i].active = true;
      }
      else {
        particles[i].x += particles[i].speedX;
        if (particles[i].x < 0) {
          particles[i].x = GameCore.screenWidth;
        }
        particles[i].y += particles[i].speedY;
        if (particles[i].y > GameCore.screenHeight) {
          particles[i].active = false;
        }
      }
    }
  }

  public void drawParticles(Graphics g, int type) {
    // One image index, 0 or 1, is picked per call, so every drop in a frame uses the same weather
    // image; type 1 draws white dots of diameter size and other types draw nothing.
    int index = java.lang.Math.abs(random.nextInt() % 2);
    for (int i = 0; i < particles.length; i++) {
      switch (type) {
        case 1:
          g.setColor(GameCore.colorWhite);

          g.fillArc(particles[i].x, particles[i].y, particles[i].size,
                    particles[i].size, 0, 359);
      }

      switch (type) {
        case 2:
          if (GameCore.weatherImages[index] != null) {
            g.drawImage(GameCore.weatherImages[index], particles[i].x, particles[i].y,
                        16 | 4);
          }
      }
    }
  }

  /**
   * Replaces every particle with a spark near (x, y): position offset -127..127 on each axis, each
   * speed (-9..9) * 200 + 1, life 1000 and decay a multiple of 5.
   */
  public void spawnParticles(int x, int y) {
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new Particle();
      particles[i].sparkX = random.nextInt() % 128 + x;
      particles[i].sparkY = random.nextInt() % 128 + y;
      particles[i].sparkSpeedX = (random.nextInt() % 10) * 200 + 1;
      particles[i].sparkSpeedY = (random.nextInt() % 10) * 200 + 1;
      particles[i].sparkAccel = 50;
      particles[i].life = 1000;
      particles[i].decay = 5 * (java.lang.Math.abs(random.nextInt()) % 25);
    }
  }

  public void stepSparks() {
    if ( (particles == null) || (particles.length <= 0)) {
      return;
    }
    for (int i = 0; i < particles.length; i++) {
      if (particles[i] == null) {
        continue;
      }
      else if (particles[i].life <= 0) {
        continue;
      }

      particles[i].sparkX +=
          (int) (particles[i].sparkSpeedX / 200);
      particles[i].sparkY +=
          (int) (particles[i].sparkSpeedY / 100);
      int time = (5 * (java.lang.Math.abs(random.nextInt()) + 1)) % 20;

      // Keeps the division by time below from throwing on zero.
      if (time == 0) {
        time = 1;
      }
      particles[i].sparkSpeedY +=
          (int) (particles[i].sparkAccel / time);

      // decay / 100 truncates, so a decay under 100 removes no life and that spark ends only when
      // it leaves the 0..128 box checked below.
      particles[i].life -=
          (int) (particles[i].decay / 100);

      if ( (particles[i].sparkX <= 0) || (particles[i].sparkX >= 128)) {
        particles[i].life = 0;
      }
      if ( (particles[i].sparkY <= 0) || (particles[i].sparkY >= 128)) {
        particles[i].life = 0;
      }

    }
  }

  public void drawSparkImages(Graphics g, Image image) {
    if (particles == null) {
      return;
    }
    for (int i = 0; i < particles.length; i++) {
      if (particles[i] == null) {
        continue;
      }
      else if (particles[i].life <= 0) {
        continue;
      }

      g.drawImage(image, particles[i].sparkX, particles[i].sparkY, 16 | 4);
    }
  }
}
