/*
 * Holds one creature's stats, sprite frames and screen state, used both at fixed battle positions
 * and while walking on a map. The constructor reads one row of GameCore.spriteTable as big-endian
 * shorts through readShort, scales hp, sp, attack and defense by power, variant and random values,
 * and loads frames from whichever archive lists the image path. draw renders the battle view with
 * shadow, effect overlays and bars, while tryMove, step, setDirection, setAnim and drawMoving
 * handle map movement. timer, counter, shake, iconTimer and bubbleTimer advance as side effects of
 * drawing, once per draw call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {

	/**
	 * Frame index used for the enemy-side idle sprite in draw.
	 */
	public int spareA = 0;

	public int inputDirection;

	/**
	 * Pair of directions (1 up, 2 right, 3 down, 4 left) set for the diagonal states 5 to 8.
	 */
	public byte[] moveDir = new byte[2];

	String name;

	int armor;

	int hp;

	int skill;

	int sp;

	int agility;

	int mp;

	int attack;

	int defense;

	int spriteId;

	String effectName;

	byte resId;

	int dataPos;

	boolean active;

	boolean hittable;

	int width;

	int height;

	int state;

	int subState;

	int stepSize;

	public boolean flag;

	String imagePath;

	String onActivate;

	String onDeath;

	/**
	 * Bounded offset that tryMove checks against its limits, while posX and posY are the drawn
	 * position moved by step.
	 */
	int accumX;

	int accumY;

	int trailX;

	int trailY;

	int posX;

	int posY;

	byte animState;

	Image[] frames;

	int offsetX;

	int offsetY;

	int hitWidth;

	int hitHeight;

	int timer;

	int counter;

	/**
	 * Position at the end of the last drawMoving call, compared with posX and posY to detect
	 * movement.
	 */
	int lastX;

	int lastY;

	/**
	 * Odd values flip sign inside draw and the magnitude drops by one per draw, so the sprite
	 * jitters left and right until it reaches zero.
	 */
	int shake;

	boolean effectActive;

	int effectTime;

	Image effectImage;

	// battle positions, laid out for a 128x116 screen and shifted by the actual size
	public static int enemyX = 25 + (GameCore.screenWidth - 128) / 10;

	public static int playerX = 80 + (GameCore.screenWidth - 128) / 2;

	public static int playerY = 70 + (GameCore.screenHeight - 116) / 2;

	public static int enemyY = 25 + (GameCore.screenHeight - 116) / 10;

	public boolean onPlayerSide;

	public boolean showIcon;

	public int iconTimer;

	public boolean selected;

	public int heightOffset;

	public boolean attacking;

	public byte bubbleTimer;

	public Image icon;

	public boolean mirrored;

	public int roamSteps;

	public int roamStep;

	public Monster(int resId, int spriteId, int power, int variant, Random rand)
	{
		this.onPlayerSide = false;
		this.showIcon = false;
		this.heightOffset = 0;
		this.spriteId = spriteId;
		this.resId = (byte) resId;
                // This reads spriteNames[13], so the table must hold at least 14 names.
                System.out.println("resid=========="+this.resId+"==="+GameCore.spriteNames[13]);
		// Ids past the name table are clamped to its last entry.
		if (this.resId >= GameCore.spriteNames.length)
		{
			this.resId = (byte) (GameCore.spriteNames.length - 1);
		}
		this.name = GameCore.spriteNames[this.resId];
		// Skips a 2-byte header, then each row spans spriteColumns * bytesPerCell bytes; the reads
		// below must follow the row's field order.
		this.dataPos = 2 + this.resId * (GameCore.spriteColumns * GameCore.bytesPerCell);
		// Skips the first field of the row.
		this.readShort();
		this.armor = this.readShort();
	        // power must be at least 1, because it divides the random term. Example: base 100,
	        // variant 1, power 2 gives 100 * 182 / 100 = 182, plus 0 to 19.
	        this.hp =this.readShort()*(150+variant*20+power*6)/100 + Math.abs(rand.nextInt()) % (power * 10);
		this.skill = this.readShort();
		this.sp = this.readShort()+variant + spriteId % 3 + Math.abs(rand
				.nextInt()) % 3;
		this.agility = this.readShort();
		this.mp = this.readShort();
		// Example: base 50 and power 2 give 50 * 158 / 100 = 79, plus 6, plus 0 to 5.
		this.attack = this.readShort()*(150+power*4)/100 + 30*power*10/100 + Math.abs(rand.nextInt()) % (power * 3);
		this.defense = this.readShort()*(90+power*3)/100 + 20*power*10/100 + Math.abs(rand.nextInt()) % (power * 2);
		this.width = this.readShort();
		this.height = this.readShort();
		this.state = this.readShort();
		this.subState = this.readShort();
		this.stepSize = this.readShort();
		this.offsetX = this.readShort();
		this.offsetY = this.readShort();
		this.hitWidth = this.readShort();
		this.hitHeight = this.readShort();
		this.imagePath = "/"
				+ GameCore.spriteSheets[this.resId];
                System.out.println("name :===="+this.name+"; hp :===="+this.hp+"; sp :===="+this.sp+"; attack :===="+this.attack+"; defend :===="+this.defense);
		ResourceArchive imageArchive;

		// Frames come from imageLoader when it lists the path, otherwise from resourceLoader.
		if(GameCore.imageLoader.indexOf(this.imagePath)>=0)
		{
                    imageArchive = GameCore.imageLoader;
		}
		else
		{
                    imageArchive = GameCore.resourceLoader;
		}
                
		this.frames = GameCore.loadCachedImages(imageArchive, this.imagePath, this
				.width, this.height);
		this.reset();
	}

	public void reset()
	{
		this.accumY = 0;
		this.accumX = 0;
		this.posY = 0;
		this.posX = 0;
		// State 7 matches no case in drawMoving, so frame 0 is drawn until setAnim or setDirection
		// picks a direction.
		this.animState = 7;
		this.hittable = true;
		this.active = true;
	}

	public void draw(Graphics g, int x, int y)
	{
		if (this.timer > 10000)
		{
			this.timer = 0;
		}
		this.timer = this.timer + GameCore.frameStep;
		if (this.counter > 1000)
		{
			this.counter = 0;
		}
		this.counter = this.counter + 1;
		g.setColor(0);
		// Example: shake 3 draws at -3 and ends at 2, then draws at +2 and ends at 1, then draws
		// at -1 and ends at 0.
		if (this.shake % 2 == 1)
		{
			this.shake = -this.shake;
		}
		if (this.onPlayerSide)
		{
			g.fillArc(playerX + x + shake + this.offsetX, playerY + y
							+ this.offsetY + 2 - this.heightOffset,
					this.hitWidth, this.hitHeight, 0, 360);
			// Alternates between frames 2 and 3 on each draw.
			int frameStep = this.counter % 2;
			GameCore.drawImageSafe(g, this.frames[2 + frameStep],
					playerX + x + this.shake, playerY + y);
			if (this.attacking)
			{
				Renderer.drawFrame(g, GameCore.selectionFrameA,
						playerX + x + this.shake, playerY + y, this.width,
						this.height, false);
			}
			if (this.timer < this.effectTime && this.effectActive)
			{
				switch (this.spriteId)
				{
				case 0 :
					GameCore.drawImageSafe(g, this.effectImage, playerX + x
							+ shake - this.effectImage.getWidth(), playerY + y);
					break;
				case 1 :
					GameCore.drawImageSafe(g, this.effectImage, playerX + x
									+ shake
									- this.effectImage.getWidth()
									/ 2, playerY + y
									- this.effectImage.getHeight()
									/ 2);
					break;
				case 2 :
					// Flickers between two layouts on the parity of timer / frameStep.
					if (this.timer / GameCore.frameStep % 2 == 1)
					{
						GameCore.drawSprite(g, this.effectImage, playerX + x
										+ shake
										- this.effectImage.getWidth(), playerY
										+ y, GameCore.effectColorA);
						GameCore
								.drawSprite(
										g,
										this.effectImage,
										playerX + x + shake,
										playerY + y
												- this.effectImage.getHeight()
												/ 2,
										GameCore.effectColorB);
					}
					else
					{
						GameCore
								.drawImageSafe(
										g,
										this.effectImage,
										playerX + x + shake
												- (this.effectImage.getWidth() - this.width)
												/ 2, playerY + y);
						GameCore
								.drawSprite(
										g,
										this.effectImage,
										playerX + x + shake
												- (this.effectImage.getWidth() - this.width)
												/ 2, playerY + y + this.height
												/ 2, GameCore.effectColorC);
					}
					break;
				}
			}
			GameCore.drawImageSafe(g, GameCore.hpImage,
					playerX + x
							+ (this.width - GameCore.hpImage.getWidth()) / 2,
					playerY + y - GameCore.hpImage.getHeight());
			// Each ratio maps the value to 0 to 18 pixels, and the rect covers the bar from that
			// point to its end. Example: hp 30 of 120 gives 4, so 14 pixels are covered. The max
			// and agility entries must be nonzero.
			int hpRatio = GameCore.currentHp[this.resId] * 18
					/ GameCore.maxHp[this.resId];
			int spRatio = GameCore.currentMp[this.resId] * 18
					/ GameCore.maxMp[this.resId];
			int attackRatio = GameCore.chargeProgress[this.resId] * 18
					/ GameCore.agility[this.resId];
			g.fillRect(playerX + x
					+ (this.width - GameCore.hpImage.getWidth()) / 2 + 1
					+ hpRatio, playerY + y - GameCore.hpImage.getHeight() + 1,
					18 - hpRatio, 2);
			g.fillRect(playerX + x
					+ (this.width - GameCore.hpImage.getWidth()) / 2 + 1
					+ spRatio, playerY + y - GameCore.hpImage.getHeight() + 4,
					18 - spRatio, 2);
			g
					.fillRect(playerX
							+ x
							+ (this.width - GameCore.hpImage.getWidth())
							/ 2 + 1 + attackRatio, playerY + y
							- GameCore.hpImage.getHeight() + 7, 18
							- attackRatio, 2);
			if (this.showIcon)
			{
				this.iconTimer = this.iconTimer + 1;
				if (this.iconTimer > 1000)
				{
					this.iconTimer = 0;
				}
				if (!GameCore.hideHud
						&& !GameCore.paused)
				{
					GameCore.drawImageSafe(g, GameCore.markerImage,
							playerX + x
									+ (this.width - GameCore.markerImage
											.getWidth()) / 2, playerY + y
									- GameCore.markerImage.getHeight()
									- GameCore.hpImage.getHeight() - 2 + 2
									* (this.iconTimer % 2));
				}
			}
		}
		else
		{
			g.fillArc(enemyX + x + shake + this.offsetX, enemyY + y
							+ this.offsetY + 2 - this.heightOffset,
					this.hitWidth, this.hitHeight - 2, 0, 360);
			if (this.attacking)
			{
				Renderer.drawFrame(g, GameCore.selectionFrameB,
						enemyX + x + this.shake, enemyY + y, this.width,
						this.height, false);
			}
			else
			{
				// idle bobbing by a random height
				int bobStep = this.counter / 4 % 2;
				int bobHeight = Math.abs(GameCore.random.nextInt() % 5) + 1;
				GameCore.drawImageSafe(g, this.frames[this.spareA], enemyX + x
						+ this.shake, enemyY + y - bobStep * bobHeight);
			}
			if (this.showIcon)
			{
				this.iconTimer = this.iconTimer + 1;
				if (this.iconTimer > 1000)
				{
					this.iconTimer = 0;
				}
				GameCore.drawImageSafe(g, GameCore.markerImage, enemyX + x
						+ (this.width - GameCore.markerImage.getWidth()) / 2,
						enemyY + y - GameCore.markerImage.getHeight() - 2
								+ 2 * (this.iconTimer % 2));
			}
		}
		if (Math.abs(this.shake) > 0)
		{
			this.shake = Math.abs(this.shake);
			this.shake = this.shake - 1;
		}
	}

	public void startShake(int x)
	{
		// A new shake is ignored while one is still running.
		if (this.shake <= 0)
		{
			this.shake = x;
		}
	}

	public void drawMoving(Graphics g, int x, int y)
	{
		if (this.timer > 9999)
		{
			this.timer = 0;
		}
		// Animation time advances only while the position changed since the last call.
		if (this.lastX != this.posX || this.lastY != this.posY)
		{
			this.timer = this.timer + GameCore.frameStep;
		}
		int shadowX = x + this.posX + this.offsetX;
		int shadowY = y + this.posY + this.offsetY;
		g.setColor(0);
		g.fillArc(shadowX, shadowY + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
		int lift;
		int walkStep;
		if (this.active && this.state == 4 && this.subState == 1
				&& GameCore.gameState == 11)
		{
			// Lifts the sprite on alternate ticks only for an active monster in state 4, sub state
			// 1, while gameState is 11.
			lift = this.timer % 2;
		}
		else
		{
			lift = 0;
		}
		// A running effect is drawn in place of the sprite; once it expires the effect is cleared.
		if (this.timer < this.effectTime && this.effectActive)
		{
			GameCore.drawImageSafe(g, this.effectImage, this.posX + x,
					this.posY + y - lift);
		}
		else
		{
			this.clearEffect();
			walkStep = 0;
			if (this.lastX != this.posX || this.lastY != this.posY)
			{
				walkStep = this.timer % 2;
			}
			int transform = 0;
			int frameIndex = 0;
			switch (this.animState)
			{
			case 1 :
				// States 1 to 4 pick the frame pairs 0/1, 2/3, 4/5 and 6/7; walkStep picks the
				// second frame only while moving.
				frameIndex = 0 + walkStep;
				transform = 0;
				break;
			case 2 :
				frameIndex = 2 + walkStep;
				break;
			case 3 :
				frameIndex = 4 + walkStep;
				break;
			case 4 :
				frameIndex = 6 + walkStep;
				transform = 0;
				break;
			}
			// Keeps the index inside sheets with fewer frames.
			if (frameIndex >= this.frames.length)
			{
				frameIndex = this.frames.length - 1;
			}
			if (!this.mirrored)
			{
				GameCore.drawSprite(g, this.frames[frameIndex], this.posX + x,
						this.posY + y - lift, transform);
			}
			// A positive bubbleTimer counts down once per draw, while -1 keeps the bubble shown
			// without counting.
			if (this.bubbleTimer > 0 || this.bubbleTimer == -1)
			{
				int bubbleWidth = GameCore.cursorImg.getWidth();
				int bubbleHeight = GameCore.cursorImg.getHeight();
				int bubbleX = this.posX + x + this.width / 2 - bubbleWidth / 2;
				int bubbleY = this.posY + y - lift - 2 - bubbleHeight;
				if (this.mirrored)
				{
					bubbleX = this.posX + x
							- (bubbleWidth) / 2;
					bubbleY = this.posY + y - lift + (bubbleHeight) / 2;
				}
				GameCore.drawSprite(g, GameCore.cursorImg, bubbleX, bubbleY, 0);
				if (this.bubbleTimer > 0)
				{
					this.bubbleTimer = (byte) (this.bubbleTimer - 1);
					if (this.bubbleTimer < 0)
					{
						this.bubbleTimer = 0;
					}
				}
			}
		}
		// Saved last, so the next call compares against this frame's position.
		this.lastX = this.posX;
		this.lastY = this.posY;
	}

	/**
	 * Directions are 1 up, 2 right, 3 down, 4 left. The bound is checked before stepping, so one
	 * step can pass it: stepSize 4, maxY 10 and accumY 8 give 12.
	 */
	public void tryMove(int dir, int minX, int minY, int maxX, int maxY)
	{
		switch (dir)
		{
		case 1 :
			if (this.accumY > minY)
			{
				this.accumY = this.accumY - this.stepSize;
				this.step(dir);
			}
			break;
		case 2 :
			if (this.accumX < maxX)
			{
				this.accumX = this.accumX + this.stepSize;
				this.step(dir);
			}
			break;
		case 3 :
			if (this.accumY < maxY)
			{
				this.accumY = this.accumY + this.stepSize;
				this.step(dir);
			}
			break;
		case 4 :
			if (this.accumX > minX)
			{
				this.accumX = this.accumX - this.stepSize;
				this.step(dir);
			}
			break;
		}
	}

	/**
	 * Moves the drawn position by one step without any bounds check.
	 */
	public void step(int dir)
	{
		switch (dir)
		{
		case 1 :
			this.posY = this.posY - this.stepSize;
			break;
		case 2 :
			this.posX = this.posX + this.stepSize;
			break;
		case 3 :
			this.posY = this.posY + this.stepSize;
			break;
		case 4 :
			this.posX = this.posX - this.stepSize;
			break;
		}
	}

	/**
	 * Inclusive hit box offset from the position; a monster that is not hittable never matches.
	 */
	public boolean contains(int x, int y)
	{
		if (this.hittable)
		{
			if (x >= this.posX + this.offsetX
					&& y >= this.posY + this.offsetY
					&& x <= this.posX + this.offsetX + this.hitWidth
					&& y <= this.posY + this.offsetY + this.hitHeight)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 1 to 4 set only the state; 5 to 8 also set the diagonal pair; other values change nothing.
	 */
	public void setAnim(int dir)
	{
		switch (dir)
		{
		case 1 :
			this.animState = 1;
			break;
		case 2 :
			this.animState = 2;
			break;
		case 3 :
			this.animState = 3;
			break;
		case 4 :
			this.animState = 4;
			break;
		case 5 :
			this.animState = 5;
			this.moveDir[0] = 1;
			this.moveDir[1] = 4;
			break;
		case 6 :
			this.animState = 6;
			this.moveDir[0] = 1;
			this.moveDir[1] = 2;
			break;
		case 7 :
			this.animState = 7;
			this.moveDir[0] = 3;
			this.moveDir[1] = 4;
			break;
		case 8 :
			this.animState = 8;
			this.moveDir[0] = 3;
			this.moveDir[1] = 2;
			break;
		}
	}

	/**
	 * Faces the opposite way: 1 maps to state 3, 2 to 4, and 5 to 8. The pair written after
	 * setAnim replaces the one it set, so dir 5 ends with 1 and 4.
	 */
	public void setDirection(int dir)
	{
		switch (dir)
		{
		case 1 :
			this.setAnim(3);
			break;
		case 2 :
			this.setAnim(4);
			break;
		case 3 :
			this.setAnim(1);
			break;
		case 4 :
			this.setAnim(2);
			break;
		case 5 :
			this.setAnim(8);
			this.moveDir[0] = 1;
			this.moveDir[1] = 4;
			break;
		case 6 :
			this.setAnim(7);
			this.moveDir[0] = 1;
			this.moveDir[1] = 2;
			break;
		case 7 :
			this.setAnim(6);
			this.moveDir[0] = 3;
			this.moveDir[1] = 4;
			break;
		case 8 :
			this.setAnim(5);
			this.moveDir[0] = 3;
			this.moveDir[1] = 2;
			break;
		}
	}

	public void clearEffect()
	{
		this.effectImage = null;
		this.effectActive = false;
	}

	public void startEffect(int type, int duration)
	{
		// Only type 0 loads an image and restarts timer, trying resourceLoader before imageLoader;
		// effectActive is set for every type.
		switch (type)
		{
		case 0 :
			this.effectImage = GameCore.resourceLoader
					.getImage(this.effectName);
			if (this.effectImage == null)
			{
				this.effectImage = GameCore.imageLoader
						.getImage(this.effectName);
			}
			this.effectTime = duration;
			this.timer = 0;
			break;
		}
		this.effectActive = true;
	}

	// reads a big-endian unsigned 16-bit value from the monster data table
	public int readShort()
	{
		// Example: bytes 0x01 and 0x2C give 300, and dataPos moves on by two.
		byte a = GameCore.spriteTable[this.dataPos];
		this.dataPos++;
		byte b = GameCore.spriteTable[this.dataPos];
		this.dataPos++;
		return (a & 0xFF) << 8 | (b & 0xFF);
	}
}
