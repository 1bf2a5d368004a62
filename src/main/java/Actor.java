/**
 * Holds the mutable state of one game entity as public fields: world and screen position, tile
 * cell, direction, health, lives, ammo, timers and animation counters. It has no methods, so code
 * using it reads and writes these fields directly.
 */
public class Actor
{
   public int state;
   public int frame;
   public int posX;
   public int posY;
   public int dir;
   public int kind;
   public int tileRow;
   public int tileCol;
   public int hp;
   public int width;
   public int height;
   public boolean canAct;
   public int speed;
   public int score;
   public int range;
   public int stepX;
   public int aiMode;
   public int frameCount;
   public int timer;
   public int energy;
   public int counter;
   public int screenX;
   public boolean hittable;
   public int screenY;
   public int weapon;
   public int threshold;
   public int blinkTimer;
   public int lives;
   public int extraSteps;
   public boolean dead;
   public int attackFrames;
   public int ammo;
   public int team;
   public int targetX;
   public int statF;
   public int statV;
   public int statQ;
}
