/*
 * Runs a line-based script engine for the game: tick executes one command per call from pauseTimer
 * at index bitCount while gameMode is 3, and executeCommand dispatches on the command's first
 * character to change fields, sprites or flags. Arguments come from comma-separated text after
 * that character, read through getArgString, getArgInt and getArgBool, which share getToken with
 * the script's own expression parsing. Named integer variables live in soundNames and
 * soundPlayCount and are read by name, so conditions, jumps and assignments all depend on them.
 * Jumps only move bitCount, and tick's increment then moves execution on to the line after the
 * target.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * 主游戏类
 */
public class GameCore extends GameCanvas implements Runnable {
	
	String[] menuItems;
	ItemGrid bank;
	/**
	 * Filled in parallel at index particleCount by the '7' and '{' commands, so at most 20 entries
	 * fit.
	 */
	byte[] buffer = new byte[1];
	byte currentStage = 0;
	byte[] byteBuf2 = new byte[2];
	String hintText;
	String currentName2;
	int[] sinTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966};
	public int[] actionCosts = new int[20];
	public int[] actionLevels = new int[20];
	public int[] particleAlpha = new int[20];
	public int particleCount = 0;
	static Image[] frameImages;
	ParticleSystem imageCache;

	// 游戏标志
	public boolean cacheEnabled;
	public boolean hasEvent;
	public int overlayMode = 1;
	public int score;
	boolean dirty3;
	
	public static int argbColor = ((GameCore)null).alpha * 16777216 + ((GameCore)null).colorRed2 * 65536 + ((GameCore)null).colorGreen * 256 + ((GameCore)null).blue; // ARGB颜色值

	static int[][] armPositions = {{82, 61, 103, 83}, {107, 79, 135, 108}};
	
	static byte gameSpeed = 10;
	static final String[] menuItems2 = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
	static final String[] yesNoLabels = {"\u662f", "\u5426"};
	
	private Thread gameThread;
	
	Image[][] armSprites = new Image[3][1];
	Image[][] enemyFrames = new Image[3][1];
	Image[][] faceFrames = new Image[3][1];
	
	static  ResourceArchive imageLoader;
	static  ResourceArchive resourceLoader;
	int bonusTimer;
	/**
	 * Sprite lookups that use the party offset treat the first partyList.getSize() - 1 slots of
	 * sprites as reserved, so a script index 2 with three party members resolves to slot 4.
	 */
	static Monster camera;
	static SlotTable sprites = new SlotTable(30);
	static SlotTable partyList = new SlotTable(3);

	String errorText = null;
	String descText;
	public static Random random = new Random();
	
	boolean animating;
	boolean blankBackground;
	int actionIndex;
	
	/**
	 * Index of the script line in pauseTimer that tick runs next; jumps and the end command only
	 * rewrite this value.
	 */
	private static int bitCount;
	private static SlotTable pauseTimer;
	public static int fpsLimit = 60;
	public static int gameMode;
	public int[] enemyTypes;
	public boolean enemyTurn = false;
	public String helpText = "";
	public String[] keyNames;
	public int[] keyValues;
	public String[] choiceTexts;
	public int[] charPositions;
	public int hpBarW;
	public int hpBarH;
	boolean isHoldingKey;
	
	public int frameCounter;
	public int lives;
	public int snowTimer;
	public Image[] digitImages;
	public int menuBtnX;
	public int eventsLeft;
	public boolean isMenuOpen;
	public int bonus = 0;
	public boolean isQuit;
	
	public final void executeCommand(String cmd) {
        // Lines ending in ':' are jump labels found by jumpToLabel, so running one does nothing.
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println("CID:" + (int) cmd.charAt(0) + "[" + cmd + "]");
        switch (cmd.charAt(0)) {
			case '0': {
				moveCameraTile(getArgInt(cmd, 1), getArgInt(cmd, 2));
				break;
			}
			case 'q': {
				lives = getArgInt(cmd, 1);
				if (lives > 0) {
					// One life loads the mg81/mg82 pair and any higher count loads the snow pair,
					// both with snowTimer reset to 30; zero or below keeps the current images.
					if (lives == 1) {
						digitImages = new Image[2];
						digitImages[0] = resourceLoader.getImage("/mg81.i");
						digitImages[1] = resourceLoader.getImage("/mg82.i");
						snowTimer = 30;
					} else {
						digitImages = new Image[2];
						digitImages[0] = resourceLoader.getImage("/snow1.i");
						digitImages[1] = resourceLoader.getImage("/snow2.i");
						snowTimer = 30;
					}
				}
				break;
			}
			case 'f': {
				boolean enabled = getArgBool(cmd, 1);
				menuBtnX = getArgInt(cmd, 2);
				eventsLeft = getArgInt(cmd, 3);
				if (enabled) {
					enemyTurn = true;
				} else {
					enemyTurn = false;
				}
				break;
			}
			case 'j': {
				getArgInt(cmd, 1);
				getArgInt(cmd, 1);
				getArgInt(cmd, 1);
				getArgInt(cmd, 1);
				break;
			}
			case 'b': {
				int count = getArgInt(cmd, 1);
				if (count > 0) {
					keyNames = new String[count];
					keyValues = new int[count];
					int offset = 0;
					// Pairs start at argument 2, so entry k reads its name from argument 2k+2 and
					// its value from 2k+3; "b2,a,5,b,7" gives a=5 and b=7.
					for (int k = 0; k < keyNames.length; k++) {
						keyNames[k] = getArgString(cmd, offset + 2);
						keyValues[k] = getArgInt(cmd, offset + 3);
						offset += 2;
					}
				}
				break;
			}
			case 'n': {
				hpBarW = getArgInt(cmd, 1);
				hpBarH = 0;
				isHoldingKey = true;
				break;
			}
			case '`': {
				int count = getArgInt(cmd, 1);
				choiceTexts = new String[count];
				charPositions = new int[count];
				// Choice k comes from argument k+2 because argument 1 is the count; charPositions
				// is only sized here.
				for (int k = 0; k < count; k++) {
					choiceTexts[k] = getArgString(cmd, k + 2);
				}
				break;
			}
			case 'r':
				helpText = getArgString(cmd, 1);
				break;
			case '1': {
				showMessage(getArgString(cmd,1),getArgString(cmd,2),getArgInt(cmd,3));
				break;
			}
			case '|': {
				showMessage(getArgString(cmd,1));
				break;
			}
			case '7':
				// Appends a triplet at particleCount with no bound check, so more than 20 such
				// commands in a row overflow the arrays.
				particleAlpha[particleCount] = getArgInt(cmd, 1);
				actionCosts[particleCount] = getArgInt(cmd, 2);
				actionLevels[particleCount] = getArgInt(cmd, 3);
				particleCount++;
				break;
			case '{':
				particleAlpha[particleCount] = getArgInt(cmd, 1);
				actionCosts[particleCount] = getArgInt(cmd, 2);
				actionLevels[particleCount] = getArgInt(cmd, 3);
				System.out.println("______dieNum = " + particleCount);
				particleCount++;
				break;
			case 'z': {
				bonus = getArgInt(cmd, 1);
				break;
			}
			case 'e': {
				int count = getArgInt(cmd, 1);
				enemyTypes = new int[count];
				for (int k = 0; k < count; k++) {
					enemyTypes[k] = getArgInt(cmd, k + 2);
				}
				break;
			}
			case 'y': {
				armSprites[0] = null;
				enemyFrames[0] = null;
				faceFrames[0] = null;
				System.gc();
				isMenuOpen = false;
				break;
			}
			case 't': {
				int index = getArgInt(cmd, 1);
				// Script indices are relative to the enemy area of sprites, after the party slots.
				int slot = partyList.getSize() - 1 + index;
				((Monster)sprites.get(slot)).animState = (byte)parseDirection(getArgString(cmd, 2).toLowerCase());
				((Monster)sprites.get(slot)).bonusX = getArgInt(cmd, 3);
				break;
			}
			case '9': {
				// A true condition jumps to the label; a false one with a label falls through to
				// the next line; a false one without a label skips ahead to the next "a" line.
				if (evalLogicExpr(getArgString(cmd, 1))) {
					jumpToLabel(getArgString(cmd, 2));
				} else if (getArgString(cmd, 2).length() > 0) {
				} else {
					// 条件不成立且未给出标签时，跳到下一个 "a" 行
					for (int pos = bitCount; pos<pauseTimer.getSize() && ((String)pauseTimer.get(pos)).compareTo("a") != 0; pos++, bitCount++) {
						;
					}
				}
				break;
			}
			case ':':
				jumpToLabel(getArgString(cmd, 1));
				break;
			case 's':
				animating = true;
				break;
			case 'H':
				loadScene(getArgString(cmd, 1));
				break;
			case 'D':
				loadBattle(getArgString(cmd, 1));
				break;
			case 'M':
				loadLevel(getArgString(cmd, 1));
				break;
			case '2': {
				changeState(getArgInt(cmd, 1));
				break;
			}

			case 'd':
				setUnitSelected(getArgInt(cmd, 1), getArgBool(cmd, 2));
				break;
			case '4': {
				int spriteIndex = getArgInt(cmd, 2);
				showText(getArgString(cmd, 1), spriteIndex);
				blankBackground = getArgBool(cmd, 3);
				break;
			}
			case '3': {
				// overlayMode only accepts 1 or 2; anything else, including a missing argument
				// parsed as 0, becomes 1.
				cacheEnabled = getArgBool(cmd, 3);
				overlayMode = getArgInt(cmd, 4);
				if (overlayMode <= 0 || overlayMode > 2) {
					overlayMode = 1;
				}
				loadStage(getArgString(cmd,1),getArgString(cmd,2));				
				break;
			}
			case 'U': {
				saveGame2();
				break;
			}
			case 'N': {
				learnSkill((byte) getArgInt(cmd, 1), (byte) getArgInt(cmd, 2), getArgBool(cmd, 3));
				break;
			}
			case 'V': {
				restoreMp(getArgInt(cmd, 1));
				break;
			}
			case 'S':
				clearItem(getArgInt(cmd, 1), getArgInt(cmd, 2));
				break;
			case 'O': {
				addItem((byte) getArgInt(cmd, 1), getArgBool(cmd, 2));
				break;
			}
			case '>':
				camera.setAnim(parseDirection(getArgString(cmd, 1).toLowerCase()));
				break;
			case 'I':
				finishLoad();
				break;
			case 'X':
				removeMonster(findIdByName(getArgString(cmd, 1)));
				break;
			case '@': {
				int index = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 2)) {
					index = partyList.getSize() - 1 + index;
				}
				removeMonster(index);
				break;
			}
			case 'C': {
				int index = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					index = partyList.getSize() - 1 + index;
				}
				getSpriteById(index).active = getArgBool(cmd, 2);
				break;
			}
			case '[': {
				String name = getArgString(cmd, 1);
				if (findVarIndex(name) == -1) {
					break;
				}
				// Stores a random value from 0 to n-1, where n is argument 2; names that are not
				// known variables are ignored.
				soundPlayCount[findVarIndex(name)] = Math.abs(random.nextInt() % getArgInt(cmd, 2));
				break;
			}
			case '8':
				String[] ops = {"+", "-", "*", "/", "%"}; // 计算符号
				// Assignment form after the command character, e.g. "8hp=hp+5": the name left of
				// '=' picks the target variable.
				String expr = cmd.substring(1, cmd.length());
				int varIndex = findVarIndex(getToken(expr, 1, "=").trim());
				int eqPos = expr.indexOf('=');
				int opPos = 0;
				int opIndex = -1;
				// Operators are tried in the order + - * / %, and the first one present anywhere
				// in the text wins.
				for (int k = 0; k < ops.length; k++) {
					opPos = expr.indexOf(ops[k]);
					if (opPos >= 0) {
						opIndex = k;
						break;
					}
				}
				if (opIndex >= 0) {
					String lhs = expr.substring(eqPos + 1, opPos).trim();
					String rhs = expr.substring(opPos + 1, expr.length()).trim();
					int pad1 = 0;
					int pad2 = 0;
					// An operand is read as a variable first and parsed as a literal only when
					// that gives 0, so with hp=10 the text "hp+5" yields 15.
					int leftValue = getVarValue(lhs);
					if (leftValue == 0) {
						leftValue = parseIntOrZero(lhs);
					}
					int rightValue = getVarValue(rhs);
					if (rightValue == 0) {
						rightValue = parseIntOrZero(rhs);
					}
					int result = 0;
					switch (opIndex) {
						case 0:
							result = leftValue + rightValue;
							break;
						case 1:
							result = leftValue - rightValue;
							break;
						case 2:
							result = leftValue * rightValue;
							break;
						case 3:
							if  (rightValue != 0) {
								result = leftValue / rightValue;
							} else {
								System.out.println("cmd error!");
							}
							break;
						case 4:
							result = leftValue % rightValue;
							break;
						default:
							break;
					}
					setFlag(soundNames[varIndex], result);
					break;
				}
				// With no operator the right side is either copied from a named variable or parsed
				// as a literal, which becomes 0 if it is not a number.
				String value = expr.substring(eqPos + 1, expr.length()).trim();
				if (findVarIndex(value) >= 0) {
					setFlag(soundNames[varIndex], getVarValue(value));
					break;
				}
				setFlag(soundNames[varIndex], parseIntOrZero(value));
				break;
			case 'K': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).spareE = getArgString(cmd, 2);
				break;
			}
			case 'T':
			case 'P':
			case '_':
			       break;
			case 'F':
				// Copies the pending enemyTurn flag into isQuit and clears it, so that flag is
				// consumed by one scroll.
				isQuit = enemyTurn;
				if (isQuit) {
					enemyTurn = false;
				}
				actionIndex = 0;
				scrollTo(parseDirection(getArgString(cmd, 1).toLowerCase()), getArgInt(cmd, 2));
				break;
			case 'Y':
				actionIndex = findIdByName(getArgString(cmd, 1));
				scrollTo(parseDirection(getArgString(cmd, 2).toLowerCase()), getArgInt(cmd, 3));
				break;
			case 'B': {
				actionIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 4)) {
					actionIndex = partyList.getSize() - 1 + actionIndex;
				}
				scrollTo(parseDirection(getArgString(cmd, 2).toLowerCase()), getArgInt(cmd, 3));
				break;
			}
			case 'L': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).spareD = getArgString(cmd, 2).trim();
				break;
			}
			case 'c': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).stepSize = getArgInt(cmd, 2);
				break;
			}
			case 'A': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).animState = (byte)parseDirection(getArgString(cmd, 2).toLowerCase());
				break;
			}
			case ';':
				gameMode = 5;
				// Moving bitCount to the script's length makes tick's increment leave it past the
				// end, and mode 5 stops tick from running further lines.
				bitCount = pauseTimer.getSize();
				break;
			case '=':
				startFight(getArgInt(cmd, 1), getArgInt(cmd, 2), getArgInt(cmd, 3));
				break;
			case 'E':
				handleEvent();
				break;
			case 'a':
				break;
			case '5':
				break;
			case '6': {
				descText = errorText;
				gameMode = 5;
				loadScript(imageLoader, getArgString(cmd, 1));
				bitCount = -1;
				break;
			}
			case 'W': {
				int duration = getArgInt(cmd, 1);
				// A non-positive or missing duration falls back to 1000.
				if (duration <= 0) {
					duration = 1000;
				}
				showText("", duration);
				break;
			}
			case '?':
				setTile(getArgInt(cmd, 1), getArgInt(cmd, 2), getArgInt(cmd, 3), getArgInt(cmd, 4));
				renderBackBuffer();
				break;
			case '<': {
				spawnMonster(getArgInt(cmd, 1), parseDirection(getArgString(cmd, 2).toLowerCase()),
					getArgInt(cmd, 3), getArgInt(cmd, 4), getArgBool(cmd, 5),
					getArgBool(cmd, 6), getArgString(cmd, 7), getArgString(cmd, 8));
				break;
			}
			case '^': {
				setUnitSprite(getArgInt(cmd, 1), getArgString(cmd, 2), getArgInt(cmd, 3),
				getArgInt(cmd, 4), getArgInt(cmd, 5), getArgInt(cmd, 6),
				getArgInt(cmd, 7));
				break;
			}
			case 'i':
			case '\\':
			case '}':
			case 'm':
				break;
			default:
				System.out.println("CER");
				break;
		}
	}
	
	public int parseDirection(String dir) {
		// Maps "u", "d", "l", "r" to 3, 1, 2, 4; any other text, including "d", gives 1.
		int result = 1;
		if (dir.compareTo("u") == 0) {
			result = 3;
		} else if (dir.compareTo("d") == 0) {
			result = 1;
		} else if (dir.compareTo("l") == 0) {
			result = 2;
		} else if (dir.compareTo("r") == 0) {
			result = 4;
		}
		return result;
	}
	
	// 进行逻辑比较测试(<, =, >, !, ], [)
	public final boolean evalCondition(String cond) {
		String prefix = "";
		int found = 0;
		String[] ops = {"<", "=", ">", "!", "]", "["};
		int opIndex = 0;
		int opPos = 0;
		// Operators are tried in array order and the first found splits the text, so "a<=b" is
		// split at '<'; "]" tests >= and "[" tests <=.
		for (int k = 0; k < ops.length; k++) {
			opPos = cond.indexOf(ops[k]);
			if (opPos >= 0) {
				opIndex = k;
				break;
			}
		}
		// opPos keeps the index of the last lookup, so it is negative here only when none of the
		// operators occurs.
		if (opPos < 0) {
			return false;
		}
		int leftValue = getVarValue(cond.substring(0, opPos));
		String rightText = cond.substring(opPos + 1, cond.length());
		// 右部优先找变量，找不到则为立即数
		int rightValue = getVarValue(rightText);
		// A right side that names a variable holding 0 reads as the literal, which also parses to
		// 0 unless it is numeric, so the result agrees either way.
		if (getVarValue(rightText) == 0) {
			rightValue = parseIntOrZero(cond.substring(opPos + 1, cond.length()));
		}
		switch (opIndex) {
			case 0:
				return leftValue < rightValue;
			case 1:
				return leftValue == rightValue;
			case 2:
				return leftValue > rightValue;
			case 3:
				return leftValue != rightValue;
			case 4:
				return leftValue >= rightValue;
			case 5:
				return leftValue <= rightValue;
			default:
				return true;
		}
	}
	
	// 逻辑表达式计算
	public final boolean evalLogicExpr(String expr) {
		int andPos = expr.indexOf("&&");
		int orPos = expr.indexOf("||");
		String left = "";
		String right = "";
		// Only one && or || is supported; && takes precedence when both occur, and a separator at
		// position 0 is ignored.
		if (andPos > 0 || orPos > 0) {
			int sepPos = andPos > 0 ? andPos : orPos;
			// The left part ends one character before the separator, so that character is dropped;
			// e.g. "a=1 && b=2" gives "a=1" and "b=2".
			left = expr.substring(0, sepPos - 1).trim();
			right = expr.substring(sepPos + 2, expr.length()).trim();
		}
		if (andPos > 0) {
			return evalCondition(left) && evalCondition(right);
		}
		if (orPos > 0) {
			return evalCondition(left) || evalCondition(right);
		}
		return evalCondition(expr);
	}
	
	// 跳转到指定的标签处
	public final void jumpToLabel(String label) {
		// Labels match case-insensitively with a trailing ':'; bitCount is left on the label line,
		// which runs as a no-op before the next line.
		for (int i = 0; i < pauseTimer.getSize(); i++) {
			String name = ((String)pauseTimer.get(i)).toLowerCase();
			label = label.toLowerCase();
			if (name.compareTo(label + ":") == 0) {
				bitCount = i;
				break;
			}
		}
	}
	
	// 通过变量名找到相应下标
	public final int findVarIndex(String name) {
		// Names are compared case-insensitively against the first fpsLimit entries of soundNames;
		// -1 means no such variable.
		for (int i = 0; i < fpsLimit; i++) {
			if (soundNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	// 通过变量名找到相应数值
	public final int getVarValue(String name) {
		// An unknown name returns 0, the same as a variable whose value is 0, so callers fall back
		// to literal parsing in both cases.
		for (int i = 0; i < fpsLimit; i++) {
			if (soundNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return soundPlayCount[i];
			}
		}
		return 0;
	}
	
	// 解析字符串参数:从第两个参数开始是有效字符
	public final String getArgString(String cmd, int index) {
		try {
			// Drops the command character and appends a trailing ',' so the last argument is
			// closed like the rest; "0 3,4" becomes "3,4," and index 2 yields "4".
			String token = new String(cmd.substring(1, cmd.length()).trim());
			if (token.length() <= 0) {
				return null;
			}
			return getToken(new StringBuffer().append(token).append(",").toString(), index, ",");
		} catch (Exception ex) {
			return null;
		}
	}
	
	// 解析布尔参数
	public final  boolean getArgBool(String cmd, int index) {
		try {
			// Only a case-insensitive "true" is true; missing arguments raise an exception that is
			// caught and read as false.
			if (getArgString(cmd, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	// 解析整型参数，如果参数是已定义变量名，则返回其值，否则为常量值
	public final int getArgInt(String cmd, int index) {
		try {
			// A token naming a variable yields its value; otherwise it is parsed, with missing or
			// non-numeric text giving 0.
			String token = getArgString(cmd, index).trim();
			if (findVarIndex(token) >= 0) {
				return getVarValue(token);
			}
			return parseIntOrZero(getArgString(cmd, index));
		} catch (Exception ex) {
			return 0;
		}
	}
	
	// 解析单条脚本
	/**
	 * 命令分解
	 */
	public final void tick() {
		// 3: 脚本执行中
		if (gameMode == 3) {
			// One line per call: execution happens before the increment, so jumps that set
			// bitCount land on the line after their target.
			if (bitCount < pauseTimer.getSize()) {
				executeCommand((String) pauseTimer.get(bitCount));
				bitCount++;
			} else {
				// 脚本执行完毕
				gameMode = 5;
				// Clears the script and frame counter once every line has run and returns the
				// engine to mode 5.
				pauseTimer.reset();
				frameCounter = 0;
				System.gc();
			}
		}
	}

	public void setGameState(int state) {
		gameMode = state;
	}

	// 找出第n个sep出来的参数的内容
	public static String getToken(String text, int n, String sep) {
		// Tokens are numbered from 1; getToken("a,b,c", 2, ",") spans from index 2 to 3 and
		// returns "b".
		int start = findTokenStart(text, n, sep);
		int end = findTokenEnd(text, n, sep);
		return new String(text.substring(start, end));
	}

	public static int findTokenStart(String text, int n, String sep) {
		// Returns the index just after the (n-1)th separator, or -1 when the text has fewer
		// separators, which makes the substring in getToken throw.
		if (n == 1) {
			return 0;
		}
		int pos = 0;
		int count = 1;
		do {
			int found = text.indexOf(sep, pos);
			count++;
			if (found == -1) {
				return -1;
			}
			pos = found + sep.length();
		} while (count != n);
		return pos;
	}
	
	public static int findTokenEnd(String text, int n, String sep) {
		int count = 0;
		int pos = 0;
		// Returns the index of the nth separator, or the text's length when there are fewer than n
		// separators.
		while (true) {
			int found = text.indexOf(sep, pos);
			count++;
			if (found == -1) {
				return text.length();
			}
			if (count == n) {
				return found;
			}
			pos = found + sep.length();
		}
	}
	
	public static int parseIntOrZero(String text) {
		try {
			// Any text that Integer.valueOf rejects, or a null, yields 0, so callers cannot tell a
			// literal 0 from a bad value.
			return Integer.valueOf(text);
		} catch (Exception ex) {
			return 0;
		}
	}
	
	// 将UTF-8字节解码为字符串（跳过第一个字符）
	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		// Each byte yields at most one char, so doubling the length leaves room for every decoded
		// character.
		char[] chars = new char[length * 2];
		int src = 0;
		int dst = 0;
		while (src < length) {
			try {
				char c;
				// A lead byte with the top bit set starts a multi-byte sequence: with 0x20 set it
				// takes three bytes, otherwise two; e.g. 0xC3 0xA9 gives (3 << 6) + 0x29 = 0xE9.
				if ((bytes[src + offset] & 0x80) != 0) {
					if ((bytes[src + offset] & 0x20) != 0) {
						c = (char) ((char) ((char) ((bytes[src + offset] & 0xf) << 12) + ((char) (bytes[src + 1 + offset] & 0x3f) << 6)) + (bytes[src + 2 + offset] & 0x3f));
						src += 3;
					} else {
						c = (char) ((char) ((bytes[src + offset] & 0x1f) << 6) + (bytes[src + 1 + offset] & 0x3f));
						src += 2;
					}
				} else {
					c = (char) bytes[src + offset];
					src++;
				}
				chars[dst++] = c;
			} catch (Exception ignored) {
			}
		}
		return new String(chars, 1, dst);
	}
	
	// 按大端序读取int
	public static int readInt(byte[] bytes) {
		// The first byte is the most significant; bytes 0, 0, 1, 2 give 258, and masking each with
		// 0xff stops sign extension of negative bytes.
		return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
	}
}
