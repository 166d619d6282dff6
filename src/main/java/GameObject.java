/*
 * Implements every game entity in one class: the integer objType selects per-type setup in
 * setType, per-frame behaviour in update and drawing in paint, while state holds the current step
 * of that type's state machine and the slots of vars carry type-specific meanings. Objects are
 * built by load, which reads boxes, position, sprite and optional vars and initParams from a level
 * stream and then calls setType, whose init routines consume the static initParams buffer.
 * Movement and contact all go through the static Collision index: the position and activity
 * setters re-register the object, and each check runs Collision.query, then drains Collision.next
 * while reading Collision.side and Collision.overlap. paint records onScreen, which update reads
 * on the following frame. Most cross-object state, such as the player, rope anchor, grabbed enemy,
 * score and checkpoint, lives in static fields of CarsGameScreen, Camera, ObjectManager and Input.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameObject implements Drawable {
	/**
	 * Pending tag/value words read by load for the object being built. The init code in setType
	 * walks them and sets this field back to null, and load throws if any remain. Because the
	 * field is static, only one object's parameters can be pending at a time.
	 */
	private static short[]	initParams;
	public int				objType;
	public int				variant;
	/**
	 * Hit points; applyDamage ignores every hit once this is zero or below. The player starts at
	 * 40 and health pickups cap it there, enemies start at 10 or 15, and the boss starts at 400.
	 */
	public short			health;
	/**
	 * Current step of the per-type state machine that update, paint and applyDamage switch on; the
	 * same number means different things for different objTypes.
	 */
	public int				state;
	public int				x;
	public int				y;
	/**
	 * Hit box edges as offsets from x and y, used by the getBound methods and by every
	 * Collision.query on the object's own area; both edges are inclusive.
	 */
	private int				hitLeft;
	private int				hitTop;
	private int				hitRight;
	private int				hitBottom;
	/**
	 * Attack box edges relative to x and y; paint culls against them, and several update paths use
	 * attackRight or attackTop to decide when an object has left the view.
	 */
	private int				attackLeft;
	private int				attackTop;
	private int				attackRight;
	private int				attackBottom;
	/**
	 * Kept in step with Collision membership by setActive; inactive objects are dropped from the
	 * index, so queries stop finding them.
	 */
	public boolean			active;
	/**
	 * handleOverlaps only pushes objects with this set on horizontal contacts, instead of
	 * resolving them as solid.
	 */
	private boolean			pendingRemoval;
	/**
	 * Non-solid flag: movement code passes through these objects and treats them as triggers,
	 * pickups, stompable enemies or hazards, not as ground or walls.
	 */
	private boolean			isEffect;
	/**
	 * Lets paint keep drawing after the attack box has left the view, as the particle burst (type
	 * 470) requires.
	 */
	private boolean			paintOffScreen;
	/**
	 * Set by remove, together with ObjectManager.needsCleanup.
	 */
	public boolean			removed;
	/**
	 * Per-type scratch slots; each type's init code fixes what the indices mean, and the meanings
	 * differ between types.
	 */
	public int[]			vars;
	/**
	 * 1 when load read a vars array from the stream; setType may still replace that array for
	 * types that allocate their own.
	 */
	public byte				hasVars;
	private Sprite			sprite;
	public byte				lane;
	/**
	 * These four fields and queryStamp are set to -1 and 0 by reset, and set the same way by
	 * scrollWorld before the object is added to Collision again.
	 */
	public int				firstCell;
	public int				lastCell;
	public int				timerA;
	public int				timerB;
	public int				queryStamp;
	/**
	 * Written by paint each frame and read by update on the next, so logic that waits for an
	 * object to enter or leave the view lags paint by one frame.
	 */
	public boolean			onScreen;
	private int				paletteIndex;
	/**
	 * Decides how a checkpoint snapshot holds this object: dirty objects are deep-copied with
	 * copy, and the rest are shared by reference.
	 */
	public boolean			dirty;
	public byte				kind;
	public int				id;

	/**
	 * Switches the object to a type and runs that type's setup, allocating vars and consuming
	 * initParams where the type takes them. Some branches rewrite objType again (304 becomes 300,
	 * 91, 92 and 95 become 90 through markEffect, and HUD types become 200), so update and paint
	 * dispatch on the rewritten value. At the end the object is re-added to Collision and dirty is
	 * recomputed.
	 */
	public final void setType(final int type) {
		objType = type;
		// The palette is taken from the sprite's default before the switch, so the type branches
		// below can override it.
		if (sprite != null) {
			paletteIndex = Sprite.defaultPalette(sprite.animId);
		}
		switch (type) {
		case 0:
			// Player slots used in this class: 0 horizontal speed, 1 vertical speed (positive is
			// down), 3 invulnerability countdown, 10 ram already hit, 14 previous vertical speed,
			// 19 and 20 camera scroll modes, 21 variant of the last stomped object, 22 frames
			// spent falling, 23 and 28 rope point and launch flag, 25 to 27 zipline offsets, 29
			// burn countdown, 30 poison countdown, 31 fire held since the jump, 32 speed cap, 33
			// boost countdown, 34 ram enabled, 35 cruise sprite, 36 and 37 grab offset.
			vars = new int[38];
			vars[0] = 0;
			vars[1] = 0;
			vars[3] = -1;
			variant = 0;
			paletteIndex = 0;
			vars[19] = 0;
			vars[20] = 1;
			// The object becomes the player and the camera target; the camera is centred on it,
			// and updateCamera sets its vertical target before Camera.snap is called.
			ObjectManager.cameraTarget = this;
			CarsGameScreen.player = this;
			Camera.x = x - CarsGameScreen.viewWidth / 2;
			Camera.y = y - CarsGameScreen.viewHeight / 2;
			updateCamera();
			Camera.snap();
			health = 40;
			vars[6] = 11;
			vars[8] = 7;
			vars[9] = 4;
			vars[18] = 5;
			vars[32] = 7;
			vars[34] = 1;
			vars[35] = 2060;
			// Parameters come as a tag followed by its value, except tag 22, which has none; an
			// unknown tag is logged and skips only its own word. Every init routine in this class
			// reads this layout the same way.
			if (initParams != null) {
				int i = 0;
				while (i < initParams.length) {
					switch (initParams[i++]) {
					case 13:
						state = initParams[i++];
						break;
					case 21: {
						final byte typeMask = (byte) initParams[i++];
						// The first tag 21 value goes to playerFlagA and any later one to
						// playerFlagB; takeOff grants the double jump when either of them equals
						// 1.
						if (CarsGameScreen.playerFlagA == 0) {
							CarsGameScreen.playerFlagA = typeMask;
						} else {
							CarsGameScreen.playerFlagB = typeMask;
						}
						break;
					}
					case 22:
						vars[34] = 0;
						break;
					default:
						System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
						break;
					}
				}
				initParams = null;
			}
			// idle followed by updateRunSprite picks the running sprite; updateRunSprite reads
			// sprite.animId, so the loaded record must have given the player a sprite.
			idle();
			updateRunSprite();
			break;
		case 30:
			setActive(false);
			break;
		case 31:
			setActive(false);
			vars = new int[1];
			// Keeps the loaded y in vars[0] and starts the object one view height lower.
			vars[0] = y;
			y += CarsGameScreen.viewHeight;
			break;
		case 62:
		case 590:
		case 630:
		case 640:
		case 690:
		case 730:
			isEffect = true;
			break;
		// Types 90, 91, 92 and 95 all become type 90 pickups. vars[0] keeps 91, 92 or 95 so that
		// handleOverlaps and collectPickups know which reward to give, and only gold (91) adds to
		// goldTotal.
		case 90:
			markEffect();
			break;
		case 91:
			markEffect();
			vars[0] = 91;
			state = 0;
			CarsGameScreen.goldTotal++;
			break;
		case 92:
			markEffect();
			vars[0] = 92;
			state = 0;
			break;
		case 95:
			markEffect();
			vars[0] = 95;
			state = 0;
			break;
		case 150:
			vars = new int[7];
			isEffect = true;
			break;
		case 201:
			initHudMessage();
			break;
		case 204:
			initHudButton();
			break;
		case 205:
			initHudText();
			break;
		case 280:
			initHudSprite();
			break;
		case 304:
			// Type 300 is the surface that applyMovement and applyEnemyGravity let objects land on
			// only from above.
			objType = 300;
			break;
		case 330:
			setActive(false);
			break;
		case 370:
			setActive(false);
			isEffect = true;
			break;
		case 371:
			initTimeLimit();
			break;
		case 372:
			initKillGoal();
			break;
		case 470:
			vars = new int[26];
			initParticles();
			paintOffScreen = true;
			setActive(false);
			break;
		case 601:
		case 602:
		case 603:
		case 604:
			initSwitch();
			break;
		case 610:
			initRope();
			break;
		case 611:
			initZipline();
			break;
		case 620:
			isEffect = true;
			health = 1;
			break;
		case 650:
			initEnemy();
			break;
		// Rescuer setup: it starts half its width beyond the right edge of the view, near the top.
		// vars[1] is the height it flies to: five player hit heights above the player, but never
		// less than one sprite height below the camera top. With Camera.y 0, player.y 100, hit
		// height 20 and sprite height 32, vars[1] comes out as 0 and is raised to 32.
		case 670: {
			setActive(false);
			setSprite(16);
			paletteIndex = 1;
			vars = new int[4];
			final int[] bounds = Sprite.animBounds(16);
			attackLeft = bounds[0];
			attackTop = bounds[1];
			attackRight = attackLeft + bounds[2];
			attackBottom = attackTop + bounds[3];
			x = Camera.x + CarsGameScreen.viewWidth + bounds[2] / 2;
			y = Camera.y + bounds[3] / 2;
			vars[1] = CarsGameScreen.player.y - CarsGameScreen.player.getBoundHeight() * 5;
			if (vars[1] - Camera.y < bounds[3]) {
				vars[1] = Camera.y + bounds[3];
			}
			// The sprite width and height are kept so updateRescuer can leave by half its width
			// and drop to the right depth.
			vars[2] = bounds[2];
			vars[3] = bounds[3];
			lane = 0;
			kind = 1;
			break;
		}
		case 680:
			initEnemy2();
			break;
		case 700:
			initBoss();
			break;
		case 701:
			isEffect = true;
			vars = new int[2];
			// Debris starts still; updateBoss writes the boss's speed into vars[0] after setType,
			// and fallAndLand moves it each frame.
			clearVars();
			setSprite(1025);
			sprite.oneShot = true;
			setHitBox(13);
			setAttackBox(13);
			break;
		case 710:
			setActive(false);
			vars = new int[1];
			vars[0] = x;
			break;
		case 720:
			setActive(false);
			break;
		case 740:
			initWave();
			break;
		default:
			break;
		}
		// The listed types are marked clean unless Sprite flag 1 is set, so a checkpoint snapshot
		// shares them instead of copying them.
		Collision.add(this);
		if (!Sprite.hasFlag(1) && (objType == 60 || objType == 61 || objType == 30 || objType == 330 || objType == 331
				|| objType == 370 || objType == 603 || objType == 601 || objType == 602 || objType == 604 || objType == 630
				|| objType == 640 || objType == 62 || objType == 610 || objType == 50)) {
			dirty = false;
		} else {
			dirty = true;
		}
	}

	/**
	 * Runs one frame of logic for the object, dispatching first on objType and, for the player,
	 * then on state. Most player states end with applyMovement and then handleOverlaps: ground and
	 * landing are settled first, and triggers, pickups and walls are then checked at the new
	 * position.
	 */
	public final void update() {
		switch (objType) {
		case 0:
			// Once the level is won, the player leaves Collision, a running player switches to the
			// skid state 30, and the keys are cleared every frame.
			if (CarsGameScreen.levelOutcome == 1) {
				if (active) {
					setActive(false);
				}
				if (state == 0) {
					state = 30;
				}
				Input.clearKeys();
			}
			// Invulnerability counts down to -1; applyDamage accepts hits only at zero or below,
			// and paint blinks the sprite while the count is positive.
			if (vars[3] > -1) {
				vars[3]--;
			}
			// A burn ticks on every 20th remaining frame through hitType 5, which lowers health
			// with no other reaction and no new invulnerability. Starting from the 25 set by a
			// burn hit, ticks land at 20 and at 0, so there are two ticks of 4 damage; each tick
			// sets a moving player's speed to 3.
			if (vars[29] > 0) {
				vars[29]--;
				if (vars[29] % 20 == 0) {
					applyDamage(5, 4);
					if (vars[0] > 0) {
						vars[0] = 3;
					}
				}
			}
			// When the boost from a type 95 pickup runs out, the speed cap returns to 7, and
			// updateSpeed then lowers the speed by one every other frame.
			if (vars[33] > 0) {
				vars[33]--;
				if (vars[33] == 0) {
					vars[32] = 7;
				}
			}
			switch (state) {
			case 0:
				updateSpeed();
				// Holding left brakes by one every other frame, never below 1.
				if (Input.left && CarsGameScreen.frameCount % 2 == 0 && vars[0] > 1) {
					vars[0]--;
				}
				// The labelled block lets a successful lane change skip the remaining input checks
				// this frame. Up moves to the next lane through canMove(1), and down moves to the
				// previous lane only when the level has more than one lane; a speed above 7 during
				// a boost picks the faster sprite.
				checkInput: {
					if (Input.up && vars[0] > 0) {
						Input.up = false;
						Input.holdTime = 0;
						if (canMove(1)) {
							if (vars[33] > 0 && vars[0] > 7) {
								setSprite(2088);
							} else {
								setSprite(2087);
							}
							sprite.oneShot = true;
							state = 15;
							break checkInput;
						}
					}
					if (Camera.laneCount > 1 && Input.down) {
						Input.down = false;
						Input.holdTime = 0;
						if (vars[0] > 0 && canMove(-1)) {
							if (vars[33] > 0 && vars[0] > 7) {
								setSprite(2085);
							} else {
								setSprite(2084);
							}
							sprite.oneShot = true;
							state = 15;
							break checkInput;
						}
					}
					// Fire starts the jump wind-up; takeOff launches once that one-shot animation
					// ends.
					if (Input.fire) {
						if (vars[33] > 0) {
							setSprite(2082);
						} else {
							setSprite(2081);
						}
						sprite.oneShot = true;
						state = 9;
						CarsGameScreen.playEventSound(12, 1);
					}
					// The ram (state 25) needs vars[34], which tag 22 clears. grabbed is emptied
					// and vars[10] reset so the ram's first action frame can catch one object.
					if (Input.keyB && vars[34] == 1) {
						Input.keyB = false;
						Input.holdTime = 0;
						setSprite(2078);
						sprite.oneShot = true;
						CarsGameScreen.grabbed = null;
						state = 25;
						vars[10] = 0;
					}
					if (state == 0) {
						updateRunSprite();
					}
				}
				applyMovement();
				handleOverlaps();
				return;
			// Airborne: up and down shift the lane directly by one lane height, without canMove's
			// blocking check, then play the state 31 landing animation.
			case 1:
				checkInput: {
					if (Input.up) {
						Input.up = false;
						Input.holdTime = 0;
						if (lane < Camera.laneCount - 1) {
							lane++;
							setY(y - Camera.laneHeight);
							setSprite(2052);
							sprite.oneShot = true;
							state = 31;
							break checkInput;
						}
					}
					if (Input.down) {
						Input.down = false;
						Input.holdTime = 0;
						if (lane > 0) {
							lane--;
							setY(y + Camera.laneHeight);
							setSprite(2051);
							sprite.oneShot = true;
							state = 31;
							break checkInput;
						}
					}
					// The double jump needs fire to have been released since the first jump
					// (vars[31] is 0) and airJump to be -1, which takeOff sets only when a player
					// flag is 1. airJump then becomes 1, so the double jump happens once per
					// flight.
					if (!Input.fire) {
						vars[31] = 0;
					} else if (vars[31] == 0 && CarsGameScreen.airJump == -1) {
						Input.fireTapped = false;
						Input.holdTime = 0;
						CarsGameScreen.airJump = 1;
						vars[1] = -18;
						setSprite(2092);
						sprite.oneShot = true;
						CarsGameScreen.playEventSound(7, 1);
					}
					// Apex: the previous vertical speed in vars[14] was upward or zero and the
					// current one is downward or zero, so the falling sprite starts and the fall
					// counter vars[22] restarts.
					if (vars[14] <= 0 && vars[1] >= 0) {
						setSprite(2050);
						sprite.oneShot = true;
						vars[22] = 0;
					}
					vars[14] = vars[1];
					// After more than 20 falling frames with no jump or ram input, the camera
					// switches to the scroll mode kept in vars[20].
					if (vars[1] > 0) {
						vars[22]++;
						if (vars[22] > 20 && !Input.up && !Input.fireTapped && !Input.keyB) {
							Camera.scrollMode = vars[20];
						}
					}
					if (Input.left && CarsGameScreen.frameCount % 2 == 0 && vars[0] > 2) {
						vars[0]--;
					}
				}
				applyMovement();
				handleOverlaps();
				return;
			case 2: {
				GameObject other;
				// Dying fall: landing on something at speed 8 or more hits it for 10. Once the
				// death animation ends or the player leaves the view, the rescuer is called,
				// unless levelOutcome is -1.
				if ((other = fallAndLand(true)) != null && vars[1] >= 8) {
					other.applyDamage(1, 10);
				}
				handleOverlaps();
				if (sprite.animating && onScreen || CarsGameScreen.levelOutcome == -1) {
					return;
				}
				callRescuer();
				return;
			}
			case 3:
				updateClimbUp();
				return;
			case 4:
				updateClimbDown();
				return;
			case 9:
				takeOff();
				return;
			case 10:
				if (!sprite.animating) {
					if (Input.fire) {
						takeOff();
					} else {
						idle();
					}
				}
				applyMovement();
				handleOverlaps();
				return;
			case 11: {
				// Knocked out: the player falls with gravity capped at 9 and is handed to
				// fallOffScreen once out of view. A contact on side -1, which these loops treat as
				// ground, ends the fall in the dying state 2; other solids only push.
				if (!onScreen) {
					fallOffScreen();
					return;
				}
				setY(y + vars[1]);
				if (vars[1] < 9) {
					vars[1] += 2;
				} else {
					vars[1] = 9;
				}
				Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
				GameObject other;
				while ((other = Collision.next()) != null) {
					if (!other.isEffect) {
						if (Collision.side == -1) {
							Collision.resolve(this, other, Collision.side, Collision.overlap);
							vars[1] = 0;
							setSprite(2049);
							sprite.oneShot = true;
							state = 2;
							return;
						} else if (!other.isEffect) {
							Collision.resolve(this, other, Collision.side, Collision.overlap);
						}
					}
				}
				return;
			}
			// Falls with no collision at all until it drops out of view.
			case 13:
				if (!onScreen) {
					fallOffScreen();
					return;
				}
				setY(y + vars[1]);
				if (vars[1] < 9) {
					vars[1] += 2;
				} else {
					vars[1] = 9;
				}
				return;
			case 15:
				if (!sprite.animating) {
					idle();
					updateRunSprite();
				}
				applyMovement();
				handleOverlaps();
				return;
			case 16:
				updateRopeSwing();
				return;
			case 17:
				updateZiplineRide();
				return;
			case 20:
				updateGravity();
				return;
			case 21:
				updateRail();
				return;
			case 22:
				// Rail lane change: the player keeps moving 8 right per frame and returns to
				// riding once the switch animation ends.
				setX(x + 8);
				if (!sprite.animating) {
					startRail();
				}
				collectPickups();
				checkHazards();
				return;
			case 23:
				updatePoisoned();
				return;
			case 24:
				if (!sprite.animating) {
					state = 23;
					updatePoisonSprite();
				}
				applyMovement();
				handleOverlaps();
				return;
			case 25:
				updateRam();
				return;
			case 26:
				finishClimbUp();
				return;
			case 27:
				finishClimbDown();
				return;
			case 28:
				updateDeathJump();
				return;
			case 29:
				return;
			case 30:
				updateSkid();
				return;
			case 31:
				updateLaneJumpLanding();
				return;
			default:
				return;
			}
		case 90:
			updateEffect();
			return;
		case 150:
			updateProjectile();
			return;
		case 200:
			updateHud();
			return;
		case 330:
		case 331:
			updateDeathZone();
			return;
		case 370:
			updateFinish();
			return;
		case 371:
			updateTimeLimit();
			return;
		case 372:
			updateKillGoal();
			return;
		case 470:
			updateWait();
			return;
		case 611:
			updateZipline();
			return;
		case 620:
			updateObstacle();
			return;
		case 650:
			updateAi();
			return;
		case 670:
			updateRescuer();
			return;
		case 680:
			updateAi2();
			return;
		case 690:
			// Thrown rocks are removed once their attack box lies wholly left of the camera.
			if (x + attackRight < Camera.x) {
				remove();
			}
			return;
		case 700:
			updateBoss();
			return;
		case 701:
			fallAndLand(false);
			return;
		case 710:
			scrollWorld();
			return;
		case 720:
			spawnPickup();
			return;
		case 740:
			spawnWave();
			return;
		default:
			return;
		}
	}

	/**
	 * Draws the object at its position minus the layer 1 camera offsets, first culling against the
	 * attack box and recording onScreen. Culled objects return early unless paintOffScreen is set.
	 */
	public final void paint(final Graphics g) {
		final int sx = Camera.offsetsX[1];
		final int sy = Camera.offsetsY[1];
		final int px = x - sx;
		final int py = y - sy;
		if (px + attackRight < 0 || px + attackLeft > CarsGameScreen.viewWidth || py + attackBottom < 0
				|| py + attackTop > CarsGameScreen.viewHeight) {
			onScreen = false;
			if (!paintOffScreen) {
				return;
			}
		} else {
			onScreen = true;
		}
		switch (objType) {
		case 0:
			// Blink while invulnerable: in game state 6, frames where the countdown is positive
			// and a multiple of 4 paint with sprite.visible cleared. Counting down from 75, that
			// hides the player at 72, 68 and so on down to 4.
			if (vars[3] > 0 && vars[3] % 4 != 0 || vars[3] <= 0 || CarsGameScreen.state != 6) {
				sprite.paint(g, px, py, paletteIndex);
				// The rope and zipline states draw a two-pixel line from the frame box point of
				// the player's sprite to the anchor, placing the anchor end with Camera.x and
				// Camera.y.
				if (state == 16 || state == 17) {
					// rope from the hand to the anchor
					final int[] rect = ObjectManager.getBox(Sprite.frameBox(sprite.animId, 0));
					g.setColor(0x638673);
					g.drawLine(px + rect[0], py + rect[1], CarsGameScreen.ropeAnchor.x - Camera.x,
							CarsGameScreen.ropeAnchor.y - Camera.y);
					g.drawLine(px + rect[0] + 1, py + rect[1], CarsGameScreen.ropeAnchor.x - Camera.x + 1,
							CarsGameScreen.ropeAnchor.y - Camera.y);
				}
			} else {
				sprite.visible = false;
				sprite.paint(g, px, py, paletteIndex);
				sprite.visible = true;
			}
			// The burn overlay is drawn on top while the burn countdown runs.
			if (vars[29] > 0) {
				CarsGameScreen.burnSprite.paint(g, px, py, 1);
			}
			return;
		case 200:
			switch (vars[0]) {
			case 205:
				// A tip text trigger draws only on frames where handleOverlaps set vars[2], so the
				// tip shows while the player stands inside the trigger.
				if (vars[2] != 0) {
					CarsGameScreen.textFont.drawString(g, CarsGameScreen.translate("TIP" + vars[1]), GameCanvas.screenWidth / 2,
							GameCanvas.screenHeight / 4, 17);
					vars[2] = 0;
				}
				break;
			case 280:
				// Type 280 draws while its countdown in vars[1] is running.
				if (vars[1] > 0) {
					sprite.paint(g, px, py, 0);
				}
				return;
			default:
				break;
			}
			return;
		case 470:
			paintParticles(g, px, py);
			return;
		case 670:
			// Once lowering starts, the cable is drawn as two one-pixel columns, vars[0] long,
			// below the rescuer.
			if (state != 0) {
				g.setColor(0xaaaaaa);
				g.fillRect(px, py, 1, vars[0]);
				g.setColor(0x777777);
				g.fillRect(px + 1, py, 1, vars[0]);
			}
			sprite.paint(g, px, py, paletteIndex);
			return;
		case 700:
			// The shield and fire overlays are skipped while the lane-change sprites 1033 and 1034
			// play.
			if (sprite.animId != 1034 && sprite.animId != 1033) {
				if (vars[11] == 1) {
					CarsGameScreen.shieldSprite.paint(g, px, py, paletteIndex);
				}
				if (vars[10] == 1) {
					CarsGameScreen.fireSprite.paint(g, px, py, paletteIndex);
				}
			}
			sprite.paint(g, px, py, paletteIndex);
			return;
		default:
			if (sprite != null) {
				sprite.paint(g, px, py, paletteIndex);
			}
			break;
		}
	}

	/**
	 * Applies a hit of the given hitType and damage to this object, choosing the reaction by
	 * objType and hitType. Objects at zero health or below ignore every hit, and types with no
	 * case here take nothing.
	 */
	private void applyDamage(final int hitType, final int damage) {
		if (health <= 0) {
			return;
		}
		switch (objType) {
		case 0:
			// The player takes damage only once invulnerability has run out, except for hitType 3,
			// which death zones and the death jump deal with 127 damage.
			if (vars[3] <= 0 || hitType == 3) {
				health -= damage;
				if (health <= 0) {
					health = 0;
					if (hitType == 3) {
						CarsGameScreen.playEventSound(9, 1);
					}
					// On death, the next state depends on what the player was doing. Airborne
					// states fall (13 for hitType 3, otherwise 11); climbing and rail states shake
					// and fall in state 11; the zipline ride releases the anchor and flings the
					// player; anything else plays the dying state 2.
					if (state != 1 && state != 31) {
						if (state != 3 && state != 4 && state != 26 && state != 27 && state != 21 && state != 22) {
							if (state == 17) {
								shakeOnHit();
								final GameObject anchor = CarsGameScreen.ropeAnchor;
								anchor.setActive(false);
								anchor.state = 2;
								// The anchor's state 2 is also what tells updateZiplineRide that
								// the ride is over.
								vars[0] = Tables.launchVelocities[0];
								vars[1] = Tables.launchVelocities[1];
								setSprite(2050);
								sprite.oneShot = true;
								ObjectManager.cameraTarget = null;
								state = 11;
								return;
							}
							setSprite(2049);
							sprite.oneShot = true;
							state = 2;
							return;
						}
						shakeOnHit();
						setSprite(2050);
						sprite.oneShot = true;
						ObjectManager.cameraTarget = null;
						state = 11;
						return;
					}
					if (hitType == 3) {
						ObjectManager.cameraTarget = null;
						state = 13;
						return;
					}
					ObjectManager.cameraTarget = null;
					state = 11;
					return;
				}
				// Surviving hits: 4 burns and caps speed at 3, 2 poisons for 30 frames with a
				// random speed, and 5 does nothing more. Of the rest, 7 and 6 push the player a
				// lane down or up through canMove, 9 shakes and drops speed to 1, 12 shakes and
				// caps speed at 3, and 13 shakes. Every type other than 2, 4 and 5 then starts 75
				// frames of invulnerability.
				if (hitType == 4) {
					vars[29] = 25;
					if (vars[0] > 3) {
						vars[0] = 3;
					}
					CarsGameScreen.playEventSound(9, 1);
					return;
				}
				if (hitType == 2) {
					setSprite(2056);
					vars[30] = 30;
					vars[0] = Random.range(1, 3);
					state = 23;
					CarsGameScreen.playEventSound(9, 1);
					return;
				}
				if (hitType != 5) {
					if (hitType == 7) {
						if (state != 23 && state != 24 && canMove(-1)) {
							setSprite(2084);
							sprite.oneShot = true;
							state = 15;
						}
					} else if (hitType == 6) {
						if (state != 23 && state != 24 && canMove(1)) {
							setSprite(2087);
							sprite.oneShot = true;
							state = 15;
						}
					} else if (hitType == 9) {
						shakeOnHit();
						vars[0] = 1;
					} else if (hitType == 12) {
						shakeOnHit();
						if (vars[0] > 3) {
							vars[0] = 3;
						}
					} else if (hitType == 13) {
						shakeOnHit();
					}
					vars[3] = 75;
				}
			}
			return;
		// Projectiles burst when their health runs out.
		case 150:
			health -= damage;
			if (health <= 0) {
				explodeProjectile();
			}
			return;
		// An obstacle breaks on any hit, whatever the damage; updateObstacle removes it when the
		// break animation ends.
		case 620:
			setActive(false);
			setSprite(4);
			sprite.oneShot = true;
			CarsGameScreen.playEventSound(9, 1);
			state = 1;
			break;
		case 650:
			health -= damage;
			if (health <= 0) {
				health = 0;
				onEnemyKilled();
				// A ram throw (hitType 8) sends the enemy up and back with speeds -7 and -10 into
				// the knocked-out state run by updateKnockedOut. Other killing hits play the death
				// animation and wait for the enemy to leave the view.
				if (hitType == 8) {
					vars[0] = -7;
					vars[1] = -10;
					state = 12;
					return;
				}
				setSprite(3079);
				sprite.oneShot = true;
				setActive(false);
				state = 9;
			}
			return;
		case 680:
			health -= damage;
			if (health <= 0) {
				health = 0;
				onEnemyKilled();
				if (hitType == 8) {
					vars[0] = -7;
					vars[1] = -10;
					state = 11;
					return;
				}
				setSprite(3094);
				sprite.oneShot = true;
				setActive(false);
				state = 7;
			}
			return;
		case 700:
			// The boss takes no damage while its shield (vars[11]) or fire (vars[10]) is on, or
			// while it is already flinching in state 10.
			if (vars[11] == 0 && vars[10] == 0 && state != 10) {
				health -= damage;
				// Boss defeat freezes the player in the skid state 30 and moves the boss to state
				// 5, whose animation throws debris and then completes the level.
				if (health <= 0) {
					health = 0;
					setSprite(1027);
					sprite.oneShot = true;
					kind = 1;
					vars[3] = 0;
					setActive(false);
					onEnemyKilled();
					CarsGameScreen.player.setActive(false);
					CarsGameScreen.player.state = 30;
					state = 5;
					return;
				}
				// Movement and attack states are interrupted by the flinch state 10; vars[9]
				// remembers where updateBossHit should resume.
				if (state == 1 || state == 0 || state == 2 || state == 9 || state == 8) {
					vars[9] = state;
					setSprite(1026);
					sprite.oneShot = true;
					state = 10;
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	public final int getBoundLeft() {
		return x + hitLeft;
	}

	public final int getBoundTop() {
		return y + hitTop;
	}

	/**
	 * Both edges are inclusive, so hitLeft -8 and hitRight 7 give a width of 16.
	 */
	public final int getBoundWidth() {
		return hitRight - hitLeft + 1;
	}

	public final int getBoundHeight() {
		return hitBottom - hitTop + 1;
	}

	public final int getBoundRight() {
		return x + hitRight;
	}

	public final int getBoundBottom() {
		return y + hitBottom;
	}

	/**
	 * Returns a pooled object to blank defaults before reuse. variant, dirty, kind and id are left
	 * as they were; setType recomputes dirty.
	 */
	public final void reset() {
		objType = -1;
		health = 0;
		state = 0;
		x = 0;
		y = 0;
		hitLeft = 0;
		hitTop = 0;
		hitRight = 0;
		hitBottom = 0;
		attackLeft = 0;
		attackTop = 0;
		attackRight = 0;
		attackBottom = 0;
		active = true;
		pendingRemoval = false;
		isEffect = false;
		vars = null;
		removed = false;
		hasVars = 0;
		sprite = null;
		lane = 0;
		firstCell = -1;
		lastCell = -1;
		timerA = -1;
		timerB = -1;
		queryStamp = 0;
		paletteIndex = 0;
		onScreen = true;
		paintOffScreen = false;
	}

	/**
	 * The object leaves Collision at once and is flagged, and needsCleanup is raised for
	 * ObjectManager. A camera that was following it stops.
	 */
	public final void remove() {
		Collision.remove(this);
		removed = true;
		ObjectManager.needsCleanup = true;
		if (ObjectManager.cameraTarget == this) {
			ObjectManager.cameraTarget = null;
		}
	}

	/**
	 * Reuses the existing Sprite and resets it only when the id changes, so calling this every
	 * frame with the same id lets the animation keep playing.
	 */
	private void setSprite(final int newSprite) {
		if (sprite == null) {
			sprite = new Sprite(newSprite);
		} else if (sprite.animId != newSprite) {
			sprite.animId = newSprite;
			sprite.reset();
		}
	}

	/**
	 * Reads one object record: eight shorts of hit and attack box, x and y as ints, a sprite id
	 * (-1 for none), lane and kind bytes, the type, and a hasVars byte with an optional short
	 * count and short values. Then come a short count and that many initParams shorts. setType
	 * runs last, so its init code sees the loaded position, boxes and parameters.
	 */
	public final void load(final DataInputStream is) {
		try {
			hitLeft = is.readShort();
			hitTop = is.readShort();
			hitRight = is.readShort();
			hitBottom = is.readShort();
			attackLeft = is.readShort();
			attackTop = is.readShort();
			attackRight = is.readShort();
			attackBottom = is.readShort();
			x = is.readInt();
			y = is.readInt();
			final short spriteIndex = is.readShort();
			if (spriteIndex > -1) {
				setSprite(spriteIndex);
			}
			lane = is.readByte();
			kind = is.readByte();
			// This local shadows the field; setType stores it.
			final short objType = is.readShort();
			hasVars = is.readByte();
			if (hasVars == 1) {
				final short len = is.readShort();
				vars = new int[len];
				for (int i = 0; i < len; i++) {
					vars[i] = is.readShort();
				}
			}
			// A failure while reading the parameters is only logged, and setType then runs with
			// whatever had been read.
			try {
				final short initSize = is.readShort();
				if (initSize > 0) {
					initParams = new short[initSize];
					for (int i = 0; i < initSize; i++) {
						initParams[i] = is.readShort();
					}
				}
			} catch (final Exception e) {
				System.out.println("type: " + objType);
				e.printStackTrace();
			}
			setType(objType);
			// Leftover parameters mean the type's init code never read them; this is raised as an
			// error rather than letting them leak into the next object.
			if (initParams != null) {
				throw new Exception("forgotten initParams, obj type: " + objType);
			}
		} catch (final Throwable t) {
			// Any failure, checked or not, leaves load unchecked through rethrow.
			throw rethrow(t);
		}
	}

	/**
	 * Position changes made through these setters re-register the object with Collision, so later
	 * queries find it at the new place.
	 */
	private void setX(final int newX) {
		x = newX;
		Collision.add(this);
	}

	private void setY(final int newY) {
		y = newY;
		Collision.add(this);
	}

	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
		Collision.add(this);
	}

	/**
	 * Activity and Collision membership change together.
	 */
	public final void setActive(final boolean active) {
		this.active = active;
		if (active) {
			Collision.add(this);
		} else {
			Collision.remove(this);
		}
	}

	/**
	 * Box table entries are x, y, width and height; the right and bottom edges are x plus width
	 * and y plus height, so with the inclusive getBoundWidth a table width of 16 yields 17.
	 */
	private void setHitBox(final int boxIndex) {
		final int[] rect = ObjectManager.getBox(boxIndex);
		hitLeft = rect[0];
		hitTop = rect[1];
		hitRight = rect[0] + rect[2];
		hitBottom = rect[1] + rect[3];
	}

	private void setAttackBox(final int boxIndex) {
		final int[] rect = ObjectManager.getBox(boxIndex);
		attackLeft = rect[0];
		attackTop = rect[1];
		attackRight = rect[0] + rect[2];
		attackBottom = rect[1] + rect[3];
	}

	private boolean isEnemy() {
		return objType == 650 || objType == 680 || objType == 700;
	}

	/**
	 * Each kill counts toward the kill goal, the boss conditions and the wave logic, and adds 100
	 * to the score.
	 */
	private static void onEnemyKilled() {
		CarsGameScreen.enemiesKilled++;
		CarsGameScreen.levelScore += 100;
	}

	/**
	 * Shared feedback for heavy hits: a camera shake of 12, a vibrate call of 80 and the hit
	 * sound.
	 */
	private static void shakeOnHit() {
		Camera.shake = 12;
		Sound.vibrate(80);
		CarsGameScreen.playEventSound(9, 1);
	}

	/**
	 * Copy used by checkpoint snapshots: vars gets a new array filled by arraycopy, and the sprite
	 * goes through Sprite.copy.
	 */
	public final GameObject copy() {
		final GameObject copy = new GameObject();
		copy.objType = objType;
		copy.variant = variant;
		copy.health = health;
		copy.state = state;
		copy.x = x;
		copy.y = y;
		copy.hitLeft = hitLeft;
		copy.hitTop = hitTop;
		copy.hitRight = hitRight;
		copy.hitBottom = hitBottom;
		copy.attackLeft = attackLeft;
		copy.attackTop = attackTop;
		copy.attackRight = attackRight;
		copy.attackBottom = attackBottom;
		copy.active = active;
		copy.pendingRemoval = pendingRemoval;
		copy.isEffect = isEffect;
		copy.paintOffScreen = paintOffScreen;
		copy.removed = removed;
		if (vars != null) {
			copy.vars = new int[vars.length];
			System.arraycopy(vars, 0, copy.vars, 0, vars.length);
		}
		copy.hasVars = hasVars;
		if (sprite != null) {
			copy.sprite = sprite.copy();
		}
		copy.lane = lane;
		copy.firstCell = firstCell;
		copy.lastCell = lastCell;
		copy.timerA = timerA;
		copy.timerB = timerB;
		copy.queryStamp = queryStamp;
		copy.onScreen = onScreen;
		copy.paletteIndex = paletteIndex;
		copy.dirty = dirty;
		copy.kind = kind;
		copy.id = id;
		return copy;
	}

	/**
	 * Waits for the wind-up animation, then launches at vertical speed -18 into the airborne
	 * state; vars[31] marks fire as held since the jump. Movement runs every frame, including
	 * during the wind-up.
	 */
	private void takeOff() {
		if (!sprite.animating) {
			vars[1] = -18;
			if (CarsGameScreen.playerFlagA == 1 || CarsGameScreen.playerFlagB == 1) {
				CarsGameScreen.airJump = -1;
			}
			vars[31] = 1;
			setSprite(2080);
			sprite.oneShot = true;
			state = 1;
		}
		applyMovement();
		handleOverlaps();
	}

	/**
	 * Running keeps a downward speed of 5, so applyMovement (adding 2, to 7) still finds the
	 * ground every frame; with no ground under it the player drops into the airborne state.
	 */
	public final void idle() {
		state = 0;
		vars[1] = 5;
	}

	/**
	 * Enters the airborne state 1 with zero vertical speed and the falling sprite.
	 */
	private void startWalk() {
		state = 1;
		vars[1] = 0;
		setSprite(2050);
	}

	/**
	 * Applies gravity (+2 a frame, capped at 9), moves by vars[0] and vars[1], then looks for the
	 * deepest ground contact. Type 300 counts only while falling and only when the overlap is at
	 * most half the hit height, so it is landed on from above and passed through from below; other
	 * solids count when Collision reports side -1.
	 */
	private void applyMovement() {
		vars[1] += 2;
		if (vars[1] > 9) {
			vars[1] = 9;
		}
		x += vars[0];
		y += vars[1];
		setPosition(x, y);
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject crash = null;
		int offset = 0;
		int type = 0;
		int collCount = 0;
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (!other.isEffect) {
				if (other.objType == 300) {
					int tmpOverlap;
					// For hit height 32, a bottom 10 below the platform top gives overlap 11 and
					// lands; a bottom 20 below gives 21, which is more than 16, so the platform is
					// ignored.
					if (vars[1] >= 0 && (tmpOverlap = getBoundBottom() - other.getBoundTop() + 1) <= getBoundHeight() / 2
							&& tmpOverlap > offset) {
						crash = other;
						collCount++;
						offset = tmpOverlap;
						type = 1;
					}
					continue;
				}
				if (Collision.side == -1 && Collision.overlap > offset) {
					crash = other;
					collCount++;
					offset = Collision.overlap;
					type = 0;
				}
			}
		}
		if (crash != null) {
			// Dropping onto the right end of a type 63 wall, as the only ground candidate, starts
			// the downward climb in state 4, snapped to the wall's right edge and top.
			if (crash.objType == 63 && collCount == 1 && x > crash.getBoundRight()) {
				setSprite(2062);
				setHitBox(5);
				Input.left = false;
				Camera.scrollMode = 5;
				Camera.anchorX = Camera.x;
				state = 4;
				setPosition(crash.getBoundRight() - hitLeft, crash.getBoundTop() - hitTop);
				return;
			}
			// Stomp: falling at 8 or more onto something with health bounces at -12 and deals 25,
			// but not twice in a row on objects whose variant matches vars[21].
			if (vars[1] >= 8 && crash.health > 0 && crash.variant != vars[21]) {
				vars[1] = -12;
				vars[21] = crash.variant;
				crash.applyDamage(1, 25);
				CarsGameScreen.playEventSound(9, 1);
			} else {
				// A landing from the air at speed 5 or more plays the one-shot landing in state 10
				// and resets airJump to 0; slower landings go straight to running. Setting
				// vars[21] to -1 allows the next stomp on any variant.
				if (state == 1) {
					if (vars[1] >= 5) {
						state = 10;
						vars[1] = 5;
						vars[21] = -1;
						setSprite(2081);
						sprite.oneShot = true;
						CarsGameScreen.airJump = 0;
					} else {
						idle();
					}
					updateCamera();
				}
				vars[1] = 5;
			}
			// A platform landing puts the bottom edge one pixel above the platform top: a bottom
			// at 110 on a top of 100 moves y up by 11.
			if (type != 0) {
				setY(y - (getBoundBottom() - crash.getBoundTop() + 1));
				return;
			}
			Collision.resolve(this, crash, -1, offset);
			return;
		}
		// A running player with nothing under it starts falling.
		if (state == 0) {
			startWalk();
		}
	}

	/**
	 * Handles everything the player touches at its current place. While the player is alive,
	 * non-solid objects act as pickups, HUD triggers, checkpoints, rope and zipline grabs,
	 * launchers, hazards and penalties, and can also be stomped. Solid objects are resolved and
	 * may stop or hurt the player.
	 */
	private void handleOverlaps() {
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.isEffect && health > 0) {
				if (other.objType == 90) {
					switch (other.vars[0]) {
					case 91:
						CarsGameScreen.goldCollected++;
						CarsGameScreen.levelScore += 15;
						// The result popup restarts unless sprite 34 is already mid-animation, so
						// a run of coins does not keep resetting it.
						if (CarsGameScreen.resultSprite.animId != 34 || !CarsGameScreen.resultSprite.animating) {
							CarsGameScreen.resultSprite.reset();
							CarsGameScreen.resultSprite.animId = 34;
							CarsGameScreen.resultSprite.oneShot = true;
						}
						// The pickup plays its collect animation and leaves Collision so it cannot
						// be taken twice; updateEffect removes it when state 1 ends.
						other.setSprite(10);
						other.sprite.oneShot = true;
						other.setActive(false);
						other.state = 1;
						CarsGameScreen.playEventSound(1, 1);
						break;
					case 92:
						health += 10;
						if (health > 40) {
							health = 40;
						}
						other.setSprite(14);
						other.sprite.oneShot = true;
						other.setActive(false);
						other.state = 1;
						CarsGameScreen.playEventSound(1, 1);
						break;
					case 95:
						vars[33] = 90;
						vars[32] = 10;
						other.setSprite(6);
						other.sprite.oneShot = true;
						other.setActive(false);
						other.state = 1;
						CarsGameScreen.playEventSound(16, 1);
						break;
					default:
						break;
					}
				} else if (other.objType == 200) {
					switch (other.vars[0]) {
					case 201:
						// Message trigger: opens the message box on tip number vars[3] for vars[2]
						// frames, then removes itself.
						CarsGameScreen.mainMenu.setup(CarsGameScreen.sideMargin, 0, CarsGameScreen.contentWidth,
								CarsGameScreen.viewHeight, CarsGameScreen.translate("TIP" + other.vars[3]), 1,
								CarsGameScreen.textFont, CarsGameScreen.textFont);
						CarsGameScreen.messageTimer = other.vars[2];
						other.remove();
						break;
					case 204:
						// A button trigger fires once: vars[1] starts at -1 and becomes the
						// display time that updateHud counts down.
						if (other.vars[1] == -1) {
							other.vars[1] = other.vars[2];
							CarsGameScreen.touchButtons[other.vars[3]] = true;
							CarsGameScreen.touchButtonsShown = true;
						}
						break;
					case 205:
						other.vars[2] = 1;
						break;
					case 280:
						// The sprite trigger starts a 162-frame display when idle; updateHud
						// counts it down.
						if (other.vars[1] == 0) {
							other.vars[1] = 162;
						}
						break;
					default:
						break;
					}
				} else if (other.objType == 590) {
					if (other.sprite != null) {
						CarsGameScreen.checkpointIcon.frame = 0;
						CarsGameScreen.checkpointIcon.animating = true;
						CarsGameScreen.playEventSound(2, 1);
					}
					other.setActive(false);
					// A checkpoint replaces the current one only if it lies further right. With
					// restoreCheckpoint on, it snapshots every object (dirty ones copied, the rest
					// shared), the counters, the time left, the camera bounds, the collision
					// offset and the camera regions.
					if (CarsGameScreen.checkpoint == null || other.x > CarsGameScreen.checkpoint.x) {
						CarsGameScreen.checkpoint = other;
						System.out.println("checkpoint: " + CarsGameScreen.checkpoint.variant);
						if (CarsGameScreen.restoreCheckpoint) {
							ObjectManager.savedObjects = new GameObject[ObjectManager.count];
							CarsGameScreen.checkpointGold = CarsGameScreen.goldCollected;
							CarsGameScreen.checkpointKills = CarsGameScreen.enemiesKilled;
							CarsGameScreen.checkpointScore = CarsGameScreen.levelScore;
							for (int i = 0; i < ObjectManager.count; i++) {
								if (ObjectManager.objects[i].dirty) {
									ObjectManager.savedObjects[i] = ObjectManager.objects[i].copy();
								} else {
									ObjectManager.savedObjects[i] = ObjectManager.objects[i];
								}
							}
							CarsGameScreen.checkpointTime = CarsGameScreen.timeLeft;
							CarsGameScreen.savedLeftBound = Camera.leftBound;
							CarsGameScreen.savedRightBound = Camera.rightBound;
							CarsGameScreen.savedCollisionOffset = Collision.offset;
							CarsGameScreen.savedRegions = new int[Camera.regions.length];
							for (int i = 0; i < CarsGameScreen.savedRegions.length; i++) {
								CarsGameScreen.savedRegions[i] = Camera.regions[i];
							}
						}
					}
				} else if (other.objType == 610) {
					CarsGameScreen.ropeAnchor = other;
					// Fire is cleared so that a press already held does not let go on the first
					// swing frame; path point 1 is the first target.
					Input.fire = false;
					Input.holdTime = 0;
					vars[23] = 1;
					vars[28] = 0;
					setSprite(2074);
					state = 16;
					CarsGameScreen.playEventSound(14, 1);
				} else if (other.objType == 611 && other.getBoundLeft() < x + hitLeft / 2) {
					final GameObject target = other;
					CarsGameScreen.ropeAnchor = target;
					target.state = 1;
					if (target.sprite.animId == 24) {
						target.setSprite(25);
					}
					setSprite(2079);
					if (y <= target.y) {
						setY(target.y + target.vars[4]);
					}
					if (x > target.x) {
						setX(target.x);
					}
					// vars[25] is the current hang depth, and vars[26] and vars[27] are the grab
					// offsets; updateZiplineRide uses them to keep the player on the same slanted
					// line. Grabbed 20 down and 10 across, a depth of 30 puts the player 15
					// across.
					vars[27] = vars[25] = y - target.y;
					vars[26] = x - target.x;
					state = 17;
				} else if (other.objType == 630) {
					// Launcher: speed 11 forward and -18 up, into the launched state 20.
					setSprite(2094);
					sprite.oneShot = true;
					vars[0] = 11;
					vars[1] = -18;
					state = 20;
				} else if (other.objType == 62) {
					applyDamage(9, 10);
				} else if (other.objType == 690) {
					applyDamage(12, 10);
				} else if (other.objType == 730) {
					// Penalty object: the score drops by 50 but not below 0, and the object leaves
					// Collision so it counts once.
					if ((CarsGameScreen.levelScore -= 50) < 0) {
						CarsGameScreen.levelScore = 0;
					}
					if (CarsGameScreen.resultSprite.animId != 33 || !CarsGameScreen.resultSprite.animating) {
						CarsGameScreen.resultSprite.reset();
						CarsGameScreen.resultSprite.animId = 33;
						CarsGameScreen.resultSprite.oneShot = true;
					}
					CarsGameScreen.penaltyIcon.frame = 0;
					CarsGameScreen.penaltyIcon.animating = true;
					CarsGameScreen.penalties++;
					other.setActive(false);
				}
				// Stomp on a non-solid target such as an enemy: the player is falling faster than
				// 8 and its bottom is less than half the hit height into the target's top.
				if (other.health > 0 && vars[1] > 8 && getBoundBottom() - other.getBoundTop() < getBoundHeight() / 2
						&& other.variant != vars[21]) {
					vars[1] = -12;
					vars[21] = other.variant;
					other.applyDamage(1, 25);
					CarsGameScreen.playEventSound(9, 1);
				}
				continue;
			}
			if (other.objType != 300) {
				if (!other.isEffect) {
					if (other.pendingRemoval) {
						if (Collision.side == -2 || Collision.side == 2) {
							Collision.push(other, Collision.side, Collision.overlap, false);
						}
					} else {
						Collision.resolve(this, other, Collision.side, Collision.overlap);
					}
				}
				// Side 1 stops horizontal movement and sets vertical speed to 1.
				if (Collision.side == 1) {
					vars[0] = 0;
					vars[1] = 1;
					continue;
				}
				// Side 2 is a head-on wall. A type 61 wall starts the upward climb in state 3 with
				// the player's right edge against it. Other walls stop the player and hurt it when
				// its speed was above half the cap: with the cap at 7, half is 3, so a speed of 4
				// or more crashes.
				if (Collision.side == 2) {
					if (other.objType == 61) {
						setSprite(2068);
						setHitBox(5);
						Input.left = false;
						Camera.scrollMode = 4;
						Camera.anchorX = Camera.x;
						state = 3;
						setX(other.getBoundLeft() - hitRight);
						continue;
					}
					if (vars[0] > vars[32] / 2) {
						applyDamage(9, 10);
					}
					vars[0] = 0;
				}
			}
		}
	}

	/**
	 * Moves the speed toward the cap vars[32] by one every other frame: up unless left is held,
	 * and down when it is above the cap after a boost. Falling from 10 to a cap of 7 takes six
	 * frames.
	 */
	private void updateSpeed() {
		if (vars[0] <= vars[32]) {
			if (!Input.left && CarsGameScreen.frameCount % 2 == 0 && vars[0] < vars[32]) {
				vars[0]++;
			}
		} else if (CarsGameScreen.frameCount % 2 == 0) {
			vars[0]--;
		}
	}

	/**
	 * Chooses the running sprite. While braking, the brake animation plays (with its sound on
	 * entry) and switches to the 2091 loop on its last frame. Otherwise the sprite follows speed:
	 * below 4, below 6, a boosted speed above 7, or the cruise sprite. The cruise sprite is
	 * rerolled between two ids every 25 frames and kept in vars[35], so it stays the same between
	 * rolls.
	 */
	private void updateRunSprite() {
		int newSprite;
		if (Input.left) {
			if (sprite.animId == 2091) {
				newSprite = 2091;
			} else {
				newSprite = 2083;
			}
			if (sprite.animId != 2083 && newSprite == 2083) {
				CarsGameScreen.playEventSound(6, 1);
			}
			if (sprite.animId == 2083 && sprite.frame == Sprite.frameCount(2083) - 1) {
				newSprite = 2091;
			}
		} else if (vars[0] < 4) {
			newSprite = 2058;
		} else if (vars[0] < 6) {
			newSprite = 2059;
		} else if (vars[0] > 7 && vars[33] > 0) {
			if (sprite.animId == 2053) {
				newSprite = 2053;
			} else {
				newSprite = 2057;
			}
			if (sprite.animId == 2057 && sprite.frame == Sprite.frameCount(2057) - 1) {
				newSprite = 2053;
			}
		} else {
			if (CarsGameScreen.frameCount % 25 == 0) {
				if (Random.range(0, 1) == 0) {
					vars[35] = 2060;
				} else {
					vars[35] = 2061;
				}
			}
			newSprite = vars[35];
		}
		setSprite(newSprite);
	}

	/**
	 * Climbs upward along a type 61 wall: the speed from updateSpeed moves the player up, and down
	 * brakes. The query is one pixel wider on the right so the wall beside the player is found.
	 * Spikes (type 62) hurt. Losing the wall makes the player jump off upward at -18, and a wall
	 * top below the middle of the hit box puts the player on top and back to running.
	 */
	private void updateClimbUp() {
		collectPickups();
		updateSpeed();
		setY(y - vars[0]);
		int newSprite;
		if (Input.down) {
			if (CarsGameScreen.frameCount % 2 == 0 && vars[0] > 1) {
				vars[0]--;
			}
			newSprite = 2073;
			if (sprite.animId != 2073) {
				CarsGameScreen.playEventSound(6, 1);
			}
		} else if (vars[0] < 4) {
			newSprite = 2068;
		} else if (vars[0] < 6) {
			newSprite = 2069;
		} else {
			newSprite = 2070;
		}
		setSprite(newSprite);
		GameObject wallR = null;
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth() + 1, getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 62) {
				applyDamage(9, 10);
				if (health == 0) {
					return;
				}
				continue;
			}
			if (other.objType == 61) {
				wallR = other;
			}
		}
		if (wallR == null) {
			startWalk();
			vars[0] = 0;
			vars[1] = -18;
			setHitBox(2);
			Camera.scrollMode = 0;
			return;
		}
		if (wallR.getBoundTop() > getBoundTop() + getBoundHeight() / 2) {
			setSprite(2058);
			setHitBox(2);
			setPosition(wallR.getBoundLeft(), wallR.getBoundTop());
			state = 0;
			Camera.scrollMode = 0;
			updateCamera();
			Input.down = false;
			return;
		}
		if (Input.down && CarsGameScreen.frameCount % 2 == 0 && vars[0] > 1) {
			vars[0]--;
		}
		// Left and right change the climbing lane sideways through moveHorizontal, playing a
		// one-shot in state 26.
		if (Input.left && moveHorizontal(1)) {
			Input.left = false;
			Input.holdTime = 0;
			setSprite(2072);
			sprite.oneShot = true;
			state = 26;
			return;
		}
		if (Input.right && moveHorizontal(-1)) {
			Input.right = false;
			Input.holdTime = 0;
			setSprite(2071);
			sprite.oneShot = true;
			state = 26;
		}
	}

	/**
	 * Keeps moving during the lane-change animation, then returns to the climbing state.
	 */
	private void finishClimbUp() {
		collectPickups();
		setY(y - vars[0]);
		if (!sprite.animating) {
			state = 3;
		}
	}

	private void finishClimbDown() {
		collectPickups();
		setY(y + vars[0]);
		if (!sprite.animating) {
			state = 4;
		}
	}

	/**
	 * Mirror of updateClimbUp for going down type 63 walls: the query reaches one pixel to the
	 * left, and once y passes the wall's bottom the player stands at the foot of the wall and runs
	 * on.
	 */
	private void updateClimbDown() {
		collectPickups();
		updateSpeed();
		setY(y + vars[0]);
		int newSprite;
		if (Input.up) {
			if (CarsGameScreen.frameCount % 2 == 0 && vars[0] > 1) {
				vars[0]--;
			}
			newSprite = 2067;
			if (sprite.animId != 2067) {
				CarsGameScreen.playEventSound(6, 1);
			}
		} else if (vars[0] < 4) {
			newSprite = 2062;
		} else if (vars[0] < 6) {
			newSprite = 2063;
		} else {
			newSprite = 2064;
		}
		setSprite(newSprite);
		GameObject wallL = null;
		Collision.query(this, getBoundLeft() - 1, getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 62) {
				applyDamage(9, 10);
				if (health == 0) {
					return;
				}
				continue;
			}
			if (other.objType == 63) {
				wallL = other;
			}
		}
		if (wallL == null) {
			startWalk();
			vars[0] = 0;
			vars[1] = -18;
			setHitBox(2);
			Camera.scrollMode = 0;
			return;
		}
		if (y > wallL.getBoundBottom()) {
			setSprite(2058);
			setHitBox(2);
			setPosition(wallL.getBoundRight() - hitLeft, wallL.getBoundBottom());
			state = 0;
			Camera.scrollMode = 0;
			updateCamera();
			Input.up = false;
			return;
		}
		if (Input.up && CarsGameScreen.frameCount % 2 == 0 && vars[0] > 1) {
			vars[0]--;
		}
		// Lane changes here use moveVertical; left is lane -1 and right is lane +1.
		if (Input.left && moveVertical(-1)) {
			Input.left = false;
			Input.holdTime = 0;
			setSprite(2065);
			sprite.oneShot = true;
			state = 27;
			return;
		}
		if (Input.right && moveVertical(1)) {
			Input.right = false;
			Input.holdTime = 0;
			setSprite(2066);
			sprite.oneShot = true;
			state = 27;
		}
	}

	/**
	 * Swings along the anchor's Camera.paths route, moving the hand point of the rope sprite from
	 * point to point. vars[23] is the target point, and start is the segment being travelled.
	 */
	private void updateRopeSwing() {
		collectPickups();
		final short[][] route = Camera.paths[CarsGameScreen.ropeAnchor.vars[0]];
		int start = vars[23] - 1;
		if (start < 0) {
			start = 0;
		}
		// Fire lets go early once the player is right of the anchor, launching with the
		// launchVelocities pair for the segment; on the last segment it only sets vars[28], so the
		// launch happens at the end. Segment 2 uses entries 4 and 5.
		if (Input.fire) {
			if (vars[23] < route.length - 1) {
				if (getBoundLeft() > CarsGameScreen.ropeAnchor.getBoundRight()) {
					startWalk();
					vars[0] = Tables.launchVelocities[start << 1];
					vars[1] = Tables.launchVelocities[(start << 1) + 1];
					if (Input.fire) {
						vars[31] = 1;
					} else {
						vars[31] = 0;
					}
					return;
				}
			} else {
				vars[28] = 1;
			}
		}
		final int[] rect = ObjectManager.getBox(Sprite.frameBox(2074, 0));
		final int toX = CarsGameScreen.ropeAnchor.x + route[vars[23]][0] - rect[0];
		final int toY = CarsGameScreen.ropeAnchor.y + route[vars[23]][1] - rect[1];
		// Speed comes per segment from ropeSpeeds, but the first segment keeps the run speed when
		// that is faster.
		int speed = Tables.ropeSpeeds[start];
		if (start == 0 && vars[0] > Tables.ropeSpeeds[0]) {
			speed = vars[0];
		}
		final int[] to = Random.moveTowards(x, y, toX, toY, speed);
		// A null from moveTowards is taken as arrival: the player snaps to the point and aims at
		// the next one. Past the last point the player leaves with the segment's launch, or
		// straight up at -18.
		if (to == null) {
			x = toX;
			y = toY;
			vars[23]++;
			if (vars[23] == route.length) {
				startWalk();
				if (vars[28] == 1) {
					vars[0] = Tables.launchVelocities[start << 1];
					vars[1] = Tables.launchVelocities[(start << 1) + 1];
				} else {
					vars[0] = 0;
					vars[1] = -18;
				}
				if (Input.fire) {
					vars[31] = 1;
				} else {
					vars[31] = 0;
				}
			}
		} else {
			x = to[0];
			y = to[1];
		}
		setPosition(x, y);
	}

	/**
	 * Rides the zipline. When the zipline has finished its route (state 2), the player is thrown
	 * off at 7, -13. Up and down change the hang depth by 3, within the zipline's vars[4] to
	 * vars[5], and x follows the proportional offset set when grabbing. Touching an obstacle on
	 * the way hurts both the player and the obstacle.
	 */
	private void updateZiplineRide() {
		if (CarsGameScreen.ropeAnchor.state == 2) {
			vars[0] = 7;
			vars[1] = -13;
			setSprite(2050);
			state = 1;
		} else {
			collectPickups();
			if (Input.up) {
				vars[25] -= 3;
				if (vars[25] < CarsGameScreen.ropeAnchor.vars[4]) {
					vars[25] = CarsGameScreen.ropeAnchor.vars[4];
				}
			}
			if (Input.down) {
				vars[25] += 3;
				if (vars[25] > CarsGameScreen.ropeAnchor.vars[5]) {
					vars[25] = CarsGameScreen.ropeAnchor.vars[5];
				}
			}
			x = CarsGameScreen.ropeAnchor.x + vars[25] * vars[26] / vars[27];
			y = CarsGameScreen.ropeAnchor.y + vars[25];
			setPosition(x, y);
		}
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 620) {
				applyDamage(13, 10);
				other.applyDamage(1, 25);
				break;
			}
		}
	}

	/**
	 * Reduced pickup handling for the climbing, rope, zipline and rail states: gold and health
	 * only, with the same effects as in handleOverlaps.
	 */
	private void collectPickups() {
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 90) {
				switch (other.vars[0]) {
				case 91:
					CarsGameScreen.goldCollected++;
					CarsGameScreen.levelScore += 15;
					if (CarsGameScreen.resultSprite.animId != 34 || !CarsGameScreen.resultSprite.animating) {
						CarsGameScreen.resultSprite.reset();
						CarsGameScreen.resultSprite.animId = 34;
						CarsGameScreen.resultSprite.oneShot = true;
					}
					other.setSprite(10);
					other.sprite.oneShot = true;
					other.setActive(false);
					other.state = 1;
					CarsGameScreen.playEventSound(1, 1);
					break;
				case 92:
					health += 10;
					if (health > 40) {
						health = 40;
					}
					other.setSprite(14);
					other.sprite.oneShot = true;
					other.setActive(false);
					other.state = 1;
					CarsGameScreen.playEventSound(1, 1);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Launched flight from a launcher: horizontal speed decays by one every 10 frames and gravity
	 * applies. Touching a rail (type 640) stops both speeds, sets y to the rail top plus half the
	 * rail height plus half the player's hit height, and starts riding.
	 */
	private void updateGravity() {
		if (state != 0 && CarsGameScreen.frameCount % 10 == 0) {
			if (vars[0] > 0) {
				vars[0]--;
			} else if (vars[0] < 0) {
				vars[0]++;
			}
		}
		if (vars[1] < 9) {
			vars[1] += 2;
		} else {
			vars[1] = 9;
		}
		x += vars[0];
		y += vars[1];
		setPosition(x, y);
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType != 640) {
				continue;
			}
			vars[0] = 0;
			vars[1] = 0;
			setY(other.getBoundTop() + other.getBoundHeight() / 2 + getBoundHeight() / 2);
			startRail();
			break;
		}
	}

	/**
	 * Rail riding at 8 per frame. With no rail under the player any more, it leaves in the air at
	 * 7, -13. Up or down looks one lane height above or below for another rail and jumps to it in
	 * state 22; if none is there, the press is spent and only hazards are checked.
	 */
	private void updateRail() {
		setX(x + 8);
		collectPickups();
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject rail;
		// The scan stops at the first rail or when the results run out.
		while ((rail = Collision.next()) != null && rail.objType != 640) {
		}
		if (rail == null) {
			setSprite(2050);
			vars[0] = 7;
			vars[1] = -13;
			state = 1;
			return;
		}
		if (Input.up) {
			Input.up = false;
			Input.holdTime = 0;
			Collision.query(this, getBoundLeft(), getBoundTop() - Camera.laneHeight, getBoundWidth(), getBoundHeight());
			GameObject other;
			do {
				if ((other = Collision.next()) == null) {
					checkHazards();
					return;
				}
			} while (other.objType != 640);
			setY(other.getBoundTop() + other.getBoundHeight() / 2 + getBoundHeight() / 2);
			setSprite(2096);
			sprite.oneShot = true;
			state = 22;
		} else if (Input.down) {
			Input.down = false;
			Input.holdTime = 0;
			Collision.query(this, getBoundLeft(), getBoundTop() + Camera.laneHeight, getBoundWidth(), getBoundHeight());
			GameObject other;
			do {
				if ((other = Collision.next()) == null) {
					checkHazards();
					return;
				}
			} while (other.objType != 640);
			setY(other.getBoundTop() + other.getBoundHeight() / 2 + getBoundHeight() / 2);
			setSprite(2095);
			sprite.oneShot = true;
			state = 22;
		}
		checkHazards();
	}

	private void startRail() {
		setSprite(2093);
		state = 21;
	}

	/**
	 * Spikes (type 62) hit with hitType 9 on each call that overlaps them; the invulnerability in
	 * applyDamage spaces the hits apart.
	 */
	private void checkHazards() {
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 62) {
				applyDamage(9, 10);
			}
		}
	}

	/**
	 * Rises and falls under gravity; as soon as it starts descending, the player takes lethal
	 * hitType 3 damage and drops through in state 13.
	 */
	private void updateDeathJump() {
		if (CarsGameScreen.frameCount % 10 == 0) {
			if (vars[0] > 0) {
				vars[0]--;
			} else if (vars[0] < 0) {
				vars[0]++;
			}
		}
		if (vars[1] < 9) {
			vars[1] += 2;
		} else {
			vars[1] = 9;
		}
		x += vars[0];
		y += vars[1];
		setPosition(x, y);
		if (vars[1] > 0) {
			applyDamage(3, 127);
			ObjectManager.cameraTarget = null;
			state = 13;
		}
	}

	/**
	 * Poison lasts vars[30] frames. Speed is rerolled between 1 and 3 every 8 frames, and in
	 * multi-lane levels every 15th frame has a one-in-two chance of a random lane hop. Here
	 * overlaps are handled before movement.
	 */
	private void updatePoisoned() {
		vars[30]--;
		if (vars[30] == 0) {
			idle();
		} else {
			if (CarsGameScreen.frameCount % 8 == 0) {
				vars[0] = Random.range(1, 3);
			}
			setX(x + vars[0]);
			if (Camera.laneCount > 1 && CarsGameScreen.frameCount % 15 == 0 && Random.range(0, 1) > 0) {
				if (Random.range(0, 1) == 0) {
					if (canMove(1)) {
						setSprite(2089);
						sprite.oneShot = true;
						state = 24;
						applyMovement();
						return;
					}
				} else if (canMove(-1)) {
					setSprite(2086);
					sprite.oneShot = true;
					state = 24;
					applyMovement();
					return;
				}
			}
			updatePoisonSprite();
		}
		handleOverlaps();
		applyMovement();
	}

	/**
	 * Picks one of three sprites from the remaining time in tens, capped at 2: 29 frames left
	 * gives 2056, 15 gives 2055 and 9 gives 2054.
	 */
	private void updatePoisonSprite() {
		int newSprite = vars[30] / 10;
		if (newSprite > 2) {
			newSprite = 2;
		}
		setSprite(newSprite + 2054);
	}

	/**
	 * Tries a lane change: 1 goes toward higher lanes, which sit one lane height higher on screen,
	 * and -1 toward lower lanes. It probes a box shifted by a lane height, one and a half hit
	 * heights tall, in the target lane. A type 60 object blocks the move, and a type 50 object
	 * whose span contains x gives a ledge for the player's bottom. On success the lane and y
	 * change here, so callers only choose the animation.
	 */
	private boolean canMove(final int dir) {
		if (dir == -1 && lane == 0) {
			return false;
		}
		if (dir == 1 && lane == Camera.laneCount - 1) {
			return false;
		}
		if (dir == -1) {
			Collision.query(this, getBoundLeft(), getBoundTop() + Camera.laneHeight, getBoundWidth(),
					getBoundHeight() * 3 / 2, lane - 1);
		} else {
			Collision.query(this, getBoundLeft(), getBoundTop() - Camera.laneHeight, getBoundWidth(),
					getBoundHeight() * 3 / 2, lane + 1);
		}
		int canMove = 1;
		GameObject slot = null;
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 50 && x >= other.getBoundLeft() && x <= other.getBoundRight()) {
				slot = other;
				continue;
			}
			if (other.objType == 60) {
				canMove = 0;
				break;
			}
		}
		if (canMove != 0) {
			if (dir == -1) {
				lane--;
				if (slot != null) {
					setY(slot.getBoundTop() - hitBottom);
				} else {
					setY(y + Camera.laneHeight);
				}
			} else {
				lane++;
				if (slot != null) {
					setY(slot.getBoundTop() - hitBottom);
				} else {
					setY(y - Camera.laneHeight);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Lane change while climbing upward: lanes map to x, and lane +1 steps a lane height left. A
	 * type 61 wall in the target lane spanning y gives the x to snap against; otherwise the step
	 * is a plain lane height. Only the lane range can refuse the move.
	 */
	private boolean moveHorizontal(final int dir) {
		if (dir == -1 && lane == 0) {
			return false;
		}
		if (dir == 1 && lane == Camera.laneCount - 1) {
			return false;
		}
		if (dir == -1) {
			Collision.query(this, getBoundLeft() + Camera.laneHeight, getBoundTop(), getBoundWidth() * 3 / 2,
					getBoundHeight(), lane - 1);
		} else {
			Collision.query(this, getBoundLeft() - Camera.laneHeight, getBoundTop(), getBoundWidth() * 3 / 2,
					getBoundHeight(), lane + 1);
		}
		GameObject slot = null;
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 61 && y >= other.getBoundTop() && y <= other.getBoundBottom()) {
				slot = other;
				break;
			}
		}
		if (dir == -1) {
			lane--;
			if (slot != null) {
				setX(slot.getBoundLeft() - hitRight);
			} else {
				setX(x + Camera.laneHeight);
			}
		} else {
			lane++;
			if (slot != null) {
				setX(slot.getBoundLeft() - hitRight);
			} else {
				setX(x - Camera.laneHeight);
			}
		}
		return true;
	}

	/**
	 * Same for the downward climb on type 63 walls: lane -1 steps left and lane +1 steps right,
	 * snapping to the wall's right edge.
	 */
	private boolean moveVertical(final int dir) {
		if (dir == -1 && lane == 0) {
			return false;
		}
		if (dir == 1 && lane == Camera.laneCount - 1) {
			return false;
		}
		if (dir == -1) {
			Collision.query(this, getBoundLeft() - Camera.laneHeight - getBoundWidth() / 2, getBoundTop(),
					getBoundWidth(), getBoundHeight(), lane - 1);
		} else {
			Collision.query(this, getBoundLeft() + Camera.laneHeight - getBoundWidth() / 2, getBoundTop(),
					getBoundWidth(), getBoundHeight(), lane + 1);
		}
		GameObject slot = null;
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 63 && y >= other.getBoundTop() && y <= other.getBoundBottom()) {
				slot = other;
				break;
			}
		}
		if (dir == -1) {
			lane--;
			if (slot != null) {
				setX(slot.getBoundRight() - hitLeft);
			} else {
				setX(x - Camera.laneHeight);
			}
		} else {
			lane++;
			if (slot != null) {
				setX(slot.getBoundRight() - hitLeft);
			} else {
				setX(x + Camera.laneHeight);
			}
		}
		return true;
	}

	/**
	 * Ram attack. On its first action frame with nothing held, it searches a box four times the
	 * action box's width and height, centred on the action box's corner, for the first object with
	 * health. The two regular enemy types are picked up and carried; anything else takes a hitType
	 * 8 hit of 15 and is still stored in grabbed, so the ram cannot hit again.
	 */
	private void updateRam() {
		if (!sprite.animating) {
			idle();
		}
		final int frame = sprite.actionBox();
		if (CarsGameScreen.grabbed == null) {
			if (frame != 4095 && vars[10] == 0) {
				vars[10] = 1;
				CarsGameScreen.playEventSound(9, 1);
				final int[] rect = ObjectManager.getBox(frame);
				Collision.query(this, x + rect[0] - (rect[2] << 1), y + rect[1] - (rect[3] << 1), rect[2] << 2,
						rect[3] << 2);
				GameObject other;
				do {
					if ((other = Collision.next()) == null) {
						applyMovement();
						handleOverlaps();
						return;
					}
				} while (other.health <= 0);
				if (other.objType == 650) {
					CarsGameScreen.grabbed = other;
					other.setActive(false);
					other.setSprite(3083);
					other.state = 11;
					vars[36] = other.x - (x + rect[0]);
					vars[37] = other.y - (y + rect[1]);
				} else if (other.objType == 680) {
					CarsGameScreen.grabbed = other;
					other.setActive(false);
					other.setSprite(3098);
					other.state = 10;
					vars[36] = other.x - (x + rect[0]);
					vars[37] = other.y - (y + rect[1]);
				} else {
					CarsGameScreen.grabbed = other;
					other.applyDamage(8, 15);
				}
			}
		} else if (CarsGameScreen.grabbed.objType != 700) {
			// A carried enemy follows the action box by its grab offset; when the action frames
			// stop, it is thrown with a lethal hitType 8 and knocked out.
			if (frame != 4095) {
				final int[] rect = ObjectManager.getBox(frame);
				CarsGameScreen.grabbed.x = x + rect[0] + vars[36];
				CarsGameScreen.grabbed.y = y + rect[1] + vars[37];
			} else {
				CarsGameScreen.grabbed.applyDamage(8, 127);
			}
		}
		applyMovement();
		handleOverlaps();
	}

	/**
	 * Sets the camera's vertical target so the player sits four fifths of the way down the view,
	 * adding a lane height per lane so the target does not move when the player changes lane. With
	 * viewHeight 200 and laneHeight 40, lane 0 at y 500 gives 340, and lane 1 at y 460 gives 460 +
	 * 40 - 160 = 340. Single-lane levels use the lane 1 formula.
	 */
	public final void updateCamera() {
		Camera.scrollMode = vars[19];
		if (Camera.laneCount == 1) {
			Camera.targetY = y + Camera.laneHeight - (CarsGameScreen.viewHeight << 2) / 5;
			return;
		}
		if (lane == 0) {
			Camera.targetY = y - (CarsGameScreen.viewHeight << 2) / 5;
			return;
		}
		if (lane == 1) {
			Camera.targetY = y + Camera.laneHeight - (CarsGameScreen.viewHeight << 2) / 5;
			return;
		}
		Camera.targetY = y + 2 * Camera.laneHeight - (CarsGameScreen.viewHeight << 2) / 5;
	}

	/**
	 * Hands the player to a new rescuer object: the camera stops following, and the player leaves
	 * Collision and waits in state 29 while updateRescuer moves it.
	 */
	private void callRescuer() {
		final GameObject rescuer = ObjectManager.create();
		rescuer.setType(670);
		ObjectManager.cameraTarget = null;
		setActive(false);
		state = 29;
	}

	/**
	 * Puts the player back inside the view horizontally, at the bottom edge, before the rescuer
	 * arrives.
	 */
	private void fallOffScreen() {
		if (x < Camera.x) {
			x = Camera.x;
		} else if (x > Camera.x + CarsGameScreen.viewWidth) {
			x = Camera.x + CarsGameScreen.viewWidth;
		}
		y = Camera.y + CarsGameScreen.viewHeight - attackTop;
		setSprite(2049);
		callRescuer();
	}

	/**
	 * End-of-level skid: speed drops by one a frame with the skid sprite, then a one-shot stop
	 * sprite plays once the speed reaches zero.
	 */
	private void updateSkid() {
		if (vars[0] > 0) {
			vars[0]--;
			if (sprite.animId != 2091) {
				CarsGameScreen.playEventSound(6, 1);
			}
			setSprite(2091);
		} else {
			setSprite(2090);
			sprite.oneShot = true;
		}
		applyMovement();
		handleOverlaps();
	}

	/**
	 * After the mid-air lane change animation, the player returns to the airborne state with the
	 * rising or falling sprite, chosen by vertical speed.
	 */
	private void updateLaneJumpLanding() {
		if (!sprite.animating) {
			if (vars[1] < 0) {
				setSprite(2080);
			} else {
				setSprite(2050);
			}
			sprite.oneShot = true;
			state = 1;
		}
		applyMovement();
		handleOverlaps();
	}

	private void clearVars() {
		vars[0] = 0;
		vars[1] = 0;
	}

	/**
	 * Gravity fall for the dying player and for boss debris, with horizontal speed decaying every
	 * 6 frames. Non-solid objects are passed through, except enemies when clearEnemies is set. The
	 * first contact the loop treats as ground stops the fall and is returned so the caller can
	 * hurt it; side contacts stop horizontal movement.
	 */
	private GameObject fallAndLand(final boolean clearEnemies) {
		if (CarsGameScreen.frameCount % 6 == 0) {
			if (vars[0] > 0) {
				vars[0]--;
			} else if (vars[0] < 0) {
				vars[0]++;
			}
		}
		vars[1] += 2;
		if (vars[1] > 9) {
			vars[1] = 9;
		}
		setPosition(x + vars[0], y + vars[1]);
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.isEffect && (!clearEnemies || !other.isEnemy())
					|| objType == 90 && (other.objType == 0 || other.isEnemy())) {
				continue;
			}
			if (Collision.side == -1) {
				if (!other.isEffect) {
					Collision.resolve(this, other, Collision.side, Collision.overlap);
				}
				vars[0] = 0;
				vars[1] = 5;
				return other;
			}
			if (Collision.side != -2 && Collision.side != 2 || other.isEffect) {
				continue;
			}
			Collision.resolve(this, other, Collision.side, Collision.overlap);
			vars[0] = 0;
		}
		return null;
	}

	/**
	 * Turns the object into a type 90 pickup; vars[0] holds the reward kind.
	 */
	private void markEffect() {
		objType = 90;
		vars = new int[1];
		isEffect = true;
		state = 0;
	}

	/**
	 * Pickups left behind the camera are removed, and a collected one (state 1) is removed when
	 * its animation ends or it leaves the view.
	 */
	private void updateEffect() {
		if (Camera.x > x + attackRight) {
			remove();
			return;
		}
		switch (state) {
		case 0:
			return;
		case 1:
			if (sprite.animating && onScreen) {
				break;
			}
			remove();
			break;
		default:
			break;
		}
	}

	/**
	 * Projectile slots: 0 and 1 hold a far aim offset, 2 the lifetime in frames, 3 the burst
	 * sprite, 4 the speed, and 5 and 6 the hitType and damage given to whatever it hits. Each
	 * frame it steps toward x + vars[0], y + vars[1], then hurts the first object that passes the
	 * filter below and bursts; a lifetime of 125 bursts it after 125 frames.
	 */
	private void updateProjectile() {
		switch (state) {
		case 0: {
			vars[2]--;
			if (vars[2] == 0) {
				explodeProjectile();
				break;
			}
			int[] to;
			if ((to = Random.moveTowards(x, y, x + vars[0], y + vars[1], vars[4])) != null) {
				x = to[0];
				y = to[1];
				setPosition(x, y);
			}
			Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
			GameObject other;
			while ((other = Collision.next()) != null) {
				// low sprite ids are shots fired at the player, the rest hit anything solid
				if (sprite.animId >> 10 == 0 ? other.objType != 0 && (!other.isEffect || other.isEnemy())
						: !other.isEffect) {
					other.applyDamage(vars[5], vars[6]);
					explodeProjectile();
					break;
				}
			}
			return;
		}
		case 1:
			if (sprite.animating && onScreen) {
				break;
			}
			remove();
			break;
		default:
			break;
		}
	}

	/**
	 * Bursting leaves Collision and plays the vars[3] sprite once; state 1 removes the projectile
	 * when that ends.
	 */
	private void explodeProjectile() {
		setActive(false);
		setSprite(vars[3]);
		sprite.oneShot = true;
		state = 1;
	}

	/**
	 * HUD triggers are non-solid type 200 objects told apart by vars[0].
	 */
	private void initHud() {
		isEffect = true;
		objType = 200;
	}

	/**
	 * Button hints (204) count their display down, then hide the button and remove the trigger at
	 * zero. Sprite displays (280) count down and are removed at zero only when tag 4 set vars[2];
	 * otherwise handleOverlaps can start them again.
	 */
	private void updateHud() {
		switch (vars[0]) {
		case 204:
			if (vars[1] > 0) {
				vars[1]--;
				if (vars[1] == 0) {
					CarsGameScreen.touchButtons[vars[3]] = false;
					CarsGameScreen.touchButtonsShown = false;
					remove();
				}
			}
			break;
		case 280:
			if (vars[1] > 0) {
				vars[1]--;
				if (vars[2] > 0 && vars[1] == 0) {
					remove();
				}
			}
			return;
		default:
			break;
		}
	}

	private void initHudSprite() {
		initHud();
		vars = new int[3];
		vars[0] = 280;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				// Tag 4 has no value and makes the display one-time.
				case 4:
					vars[2] = 1;
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	private void initHudMessage() {
		initHud();
		vars = new int[4];
		vars[0] = 201;
		vars[1] = -1;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				// Tag 5 sets the message time vars[2], which defaults to 162 when missing or zero,
				// and tag 14 sets the tip number vars[3].
				case 5:
					vars[2] = initParams[i++];
					break;
				case 14:
					vars[3] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
		if (vars[2] == 0) {
			vars[2] = 162;
		}
	}

	private void initHudText() {
		initHud();
		vars = new int[3];
		vars[0] = 205;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				// Tag 14 sets the tip number that paint looks up.
				case 14:
					vars[1] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	private void initHudButton() {
		initHud();
		vars = new int[4];
		vars[0] = 204;
		// vars[1] at -1 means the button has not been shown yet; tag 5 sets the display time
		// (default 162) and tag 19 the touchButtons index.
		vars[1] = -1;
		vars[2] = 162;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 5:
					vars[2] = initParams[i++];
					break;
				case 19:
					vars[3] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	/**
	 * Kills anything overlapping with hitType 3 and 127 damage, and type 331 probes one pixel
	 * higher. Pickups that fall in are removed and taken off the gold total for 91 or the crystal
	 * total otherwise.
	 */
	private void updateDeathZone() {
		int offsetY = getBoundTop();
		if (objType == 331) {
			--offsetY;
		}
		Collision.query(this, getBoundLeft(), offsetY, getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			other.applyDamage(3, 127);
			if (other.objType == 90) {
				if (other.vars[0] == 91) {
					CarsGameScreen.goldTotal--;
				} else {
					CarsGameScreen.crystalTotal--;
				}
				other.remove();
			}
		}
	}

	/**
	 * Completes the level the first time the player overlaps the finish while the outcome is still
	 * open.
	 */
	private void updateFinish() {
		if (CarsGameScreen.levelOutcome != 0) {
			return;
		}
		boolean complete = false;
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.objType == 0) {
				complete = true;
				break;
			}
		}
		if (complete) {
			CarsGameScreen.levelComplete();
		}
	}

	private void initTimeLimit() {
		setActive(false);
		isEffect = true;
		paintOffScreen = true;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 5:
					// Tag 5 sets CarsGameScreen.timeLeft in frames.
					CarsGameScreen.timeLeft = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	/**
	 * Time runs only while the player has health; reaching zero calls timeUp once, if the level is
	 * still undecided.
	 */
	private static void updateTimeLimit() {
		if (CarsGameScreen.timeLeft > 0 && CarsGameScreen.player.health > 0) {
			CarsGameScreen.timeLeft--;
			if (CarsGameScreen.timeLeft == 0) {
				if (CarsGameScreen.levelOutcome == 0) {
					CarsGameScreen.timeUp();
				}
			}
		}
	}

	private void initKillGoal() {
		setActive(false);
		isEffect = true;
		vars = new int[1];
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 23:
					vars[0] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	/**
	 * Completes the level when enemiesKilled equals the tag 23 goal exactly.
	 */
	private void updateKillGoal() {
		if (CarsGameScreen.levelOutcome != 0) {
			return;
		}
		if (CarsGameScreen.enemiesKilled == vars[0]) {
			CarsGameScreen.levelComplete();
		}
	}

	/**
	 * Counts vars[0] down and enables the particle burst (state 1); setType leaves vars[0] at 0,
	 * so the burst starts on the first update.
	 */
	private void updateWait() {
		if (state == 0) {
			vars[0]--;
			if (vars[0] <= 0) {
				state = 1;
			}
		}
	}

	/**
	 * Starts a burst of eight particles at a random point across the view, between messageY and
	 * half the view height; vars[1] is its 25-frame life. Each particle takes three slots from
	 * index 2: packed position, packed velocity and colour.
	 */
	private void initParticles() {
		vars[1] = 25;
		final int[] colors = {
				0xffffff, 0xff0000, 0x00ff00,
				0x0000ff, 0xffff00, 0x00ffff,
				0xff00ff };
		x = Random.range(Camera.x, Camera.x + CarsGameScreen.viewWidth);
		y = Random.range(Camera.y + CarsGameScreen.messageY, Camera.y + CarsGameScreen.viewHeight / 2);
		int offset = 2;
		for (int i = 0; i < 8; i++) {
			// position and velocity are packed as two 16-bit values offset by 32000
			vars[offset] = 32000 | 32000 << 16;
			final int velocityX = Random.range(-5, 5);
			final int velocityY = Random.range(-5, 5);
			// Biasing by 32000 keeps each value positive within its 16 bits: a velocity of -3 is
			// stored as 31997.
			vars[offset + 1] = velocityX + 32000 | velocityY + 32000 << 16;
			// colour
			vars[offset + 2] = colors[Random.range(0, colors.length - 1)];
			offset += 3;
		}
	}

	/**
	 * Advances the burst while painting in game state 6: each particle moves by its constant
	 * velocity and is drawn as a streak from its old to its new place, plus a 2 by 2 dot. After 25
	 * painted frames, a new burst starts at a new spot.
	 */
	private void paintParticles(final Graphics g, final int viewportX, final int viewportY) {
		if (state != 0 && CarsGameScreen.state == 6) {
			int offset = 2;
			for (int i = 0; i < 8; i++) {
				final short lastX = (short) ((vars[offset] & 0xffff) - 32000);
				final short lastY = (short) ((vars[offset] >> 16 & 0xffff) - 32000);
				final short velocityX = (short) ((vars[offset + 1] & 0xffff) - 32000);
				final short velocityY = (short) ((vars[offset + 1] >> 16 & 0xffff) - 32000);
				final int newX = lastX + velocityX;
				final int newY = lastY + velocityY;
				vars[offset] = newX + 32000 | newY + 32000 << 16;
				vars[offset + 1] = velocityX + 32000 | velocityY + 32000 << 16;
				g.setColor(vars[offset + 2]);
				g.drawLine(viewportX + newX, viewportY + newY, viewportX + lastX, viewportY + lastY);
				g.fillRect(viewportX + newX, viewportY + newY, 2, 2);
				offset += 3;
			}
			vars[1]--;
			if (vars[1] == 0) {
				initParticles();
			}
		}
	}

	private void initRope() {
		vars = new int[2];
		isEffect = true;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				// Tag 7 picks the Camera.paths route; tag 20 sets vars[1], and its value is
				// skipped.
				case 7:
					vars[0] = initParams[i++];
					break;
				case 20:
					vars[1] = 1;
					i++;
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	private void initZipline() {
		vars = new int[6];
		isEffect = true;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				// Tag 1 names a box whose top and bottom set the hang depth range vars[4] to
				// vars[5]; tag 7 picks the route.
				case 1: {
					final int[] rect = ObjectManager.getBox(initParams[i++]);
					vars[4] = rect[1];
					vars[5] = rect[1] + rect[3];
					break;
				}
				case 7:
					vars[0] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
		// The start position is kept so route points are offsets from it; vars[3] is the next
		// point.
		vars[1] = x;
		vars[2] = y;
	}

	/**
	 * Moves at 3 per step along the route once grabbed; after the last point it leaves Collision
	 * and enters state 2, which ends the rider's ride.
	 */
	private void updateZipline() {
		if (state != 1) {
			return;
		}
		final short[][] route = Camera.paths[vars[0]];
		final int toX = vars[1] + route[vars[3]][0];
		final int toY = vars[2] + route[vars[3]][1];
		final int[] to = Random.moveTowards(x, y, toX, toY, 3);
		if (to == null) {
			x = toX;
			y = toY;
			vars[3]++;
			if (vars[3] == route.length) {
				setActive(false);
				if (sprite.animId == 25) {
					setSprite(24);
				}
				state = 2;
			}
		} else {
			x = to[0];
			y = to[1];
		}
		setPosition(x, y);
	}

	/**
	 * Enemy counterpart of applyMovement: it moves by vertical speed first, eases the current
	 * speed vars[2] one step a frame toward the target vars[3], then finds the deepest ground,
	 * ignoring the player. Platform overlap here has no +1, so the bottom lands exactly on the
	 * platform top. Vertical speed resets to 5 on ground.
	 */
	private boolean applyEnemyGravity() {
		setY(y + vars[1]);
		if (vars[1] < 9) {
			vars[1] += 2;
		} else {
			vars[1] = 9;
		}
		if (vars[2] < vars[3]) {
			vars[2]++;
		} else if (vars[2] > vars[3]) {
			vars[2]--;
		}
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject ground = null;
		int offset = 0;
		boolean onPlatform = false;
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (!other.isEffect && other.objType != 0) {
				if (other.objType == 300) {
					int tmpOverlap;
					if (vars[1] >= 0 && (tmpOverlap = getBoundBottom() - other.getBoundTop()) <= getBoundHeight() / 2
							&& tmpOverlap > offset) {
						ground = other;
						offset = tmpOverlap;
						onPlatform = true;
					}
					continue;
				}
				if (Collision.side == -1 && Collision.overlap > offset) {
					ground = other;
					offset = Collision.overlap;
					onPlatform = false;
				}
			}
		}
		if (ground != null) {
			if (onPlatform) {
				setY(y - (getBoundBottom() - ground.getBoundTop()));
			} else {
				Collision.resolve(this, ground, -1, offset);
			}
			vars[1] = 5;
			return true;
		}
		return false;
	}

	/**
	 * vars[7] is the standing sprite, and vars[8] is the first of three run sprites chosen by the
	 * speed bands below 4, below 6, and 6 or more.
	 */
	private void updateEnemySprite() {
		final int base = vars[8];
		int newSprite;
		if (vars[2] == 0) {
			newSprite = vars[7];
		} else if (vars[2] < 4) {
			newSprite = base;
		} else if (vars[2] < 6) {
			newSprite = base + 1;
		} else {
			newSprite = base + 2;
		}
		setSprite(newSprite);
	}

	/**
	 * Keeps enemies near the view: behind the camera they chase at vars[6], and past the right
	 * edge they slow to vars[5], or to 1 when the player is no faster than that, so the player can
	 * catch up. With vars[5] at 3 and the player at speed 2, the enemy crawls at 1.
	 */
	private void limitEnemySpeed() {
		if (x < Camera.x) {
			vars[4] = vars[3] = vars[6];
			return;
		}
		if (getBoundRight() > Camera.x + CarsGameScreen.viewWidth) {
			vars[4] = vars[3] = vars[5];
			if (CarsGameScreen.player.vars[0] <= vars[5]) {
				vars[3] = 1;
				vars[4] = 1;
			}
		}
	}

	private void removeIfOffScreen() {
		if (!onScreen) {
			remove();
		}
	}

	/**
	 * Enemy slots: 2 current speed, 3 target speed, 4 normal target speed, 5 and 6 slow and fast
	 * limits, 7 and 8 sprites, 9 split latch, 11 cooldown. Tag 3 sets the variant that switches
	 * match, tag 13 the start state, and tag 24 the palette.
	 */
	private void initEnemy() {
		isEffect = true;
		paletteIndex = 1;
		vars = new int[12];
		clearVars();
		vars[7] = 3086;
		vars[8] = 3080;
		vars[5] = 3;
		vars[6] = 10;
		health = 10;
		setActive(false);
		state = 0;
		vars[4] = 3;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 3:
					variant = initParams[i++];
					break;
				case 13:
					state = initParams[i++];
					// Start state 1 waits with no sprite, so paint skips it until updateAi gives
					// it one, and it uses the fast speed to catch up.
					if (state == 1) {
						sprite = null;
						vars[4] = 10;
					}
					break;
				case 24:
					if (initParams[i++] > 0) {
						paletteIndex = 1;
					}
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
		vars[3] = vars[4];
		// Each enemy set up here adds one to enemyTotal.
		CarsGameScreen.enemyTotal++;
	}

	/**
	 * Reacts to switch objects whose vars[0] matches this enemy's variant or is 0: 603 stops it,
	 * 601 and 602 move it up or down a lane, and 604 may split it at random. Spikes and rocks hurt
	 * it.
	 */
	private void checkEnemyTriggers() {
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		boolean onSplit = false;
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (!other.isEffect) {
				continue;
			}
			if (other.objType == 603 && (variant == other.vars[0] || other.vars[0] == 0)) {
				vars[3] = 0;
				state = 4;
				break;
			}
			if (other.objType == 601 && lane < Camera.laneCount - 1 && (variant == other.vars[0] || other.vars[0] == 0)) {
				setY(y - Camera.laneHeight);
				lane++;
				setSprite(3085);
				sprite.oneShot = true;
				state = 10;
				continue;
			}
			if (other.objType == 602 && lane > 0 && (variant == other.vars[0] || other.vars[0] == 0)) {
				setY(y + Camera.laneHeight);
				lane--;
				setSprite(3084);
				sprite.oneShot = true;
				state = 10;
				continue;
			}
			if (other.objType == 604 && Camera.laneCount > 1 && (variant == other.vars[0] || other.vars[0] == 0)) {
				onSplit = true;
				// vars[9] latches while the enemy stays on a split, so the roll happens once per
				// visit, and it is cleared on the first frame off the switch. Lane 0 can only go
				// up, lane 1 goes either way, and higher lanes go down.
				if (vars[9] == 0) {
					vars[9] = 1;
					if (Random.range(0, 1) > 0) {
						int dir;
						if (lane == 0) {
							dir = 1;
						} else if (lane == 1) {
							if (Random.range(0, 1) == 0) {
								dir = 1;
							} else {
								dir = -1;
							}
						} else {
							dir = -1;
						}
						if (dir == 1) {
							setY(y - Camera.laneHeight);
							lane++;
							setSprite(3085);
							sprite.oneShot = true;
							state = 10;
							continue;
						}
						setY(y + Camera.laneHeight);
						lane--;
						setSprite(3084);
						sprite.oneShot = true;
						state = 10;
					}
				}
				continue;
			}
			if (other.objType != 62 && other.objType != 690) {
				continue;
			}
			applyDamage(9, 10);
		}
		if (!onSplit) {
			vars[9] = 0;
		}
	}

	/**
	 * Enemy of type 650. States: 0 waits until painted on screen, 1 waits until Camera.x reaches
	 * its right edge, 2 runs and picks attacks, 3 cooldown, 4 stopped by a switch, 5 and 6 shoot,
	 * 7 melee, 8 lane attack, 9 dead, 10 lane change, 11 carried by the player, 12 thrown.
	 */
	private void updateAi() {
		switch (state) {
		case 0:
			if (onScreen) {
				setActive(true);
				state = 2;
			}
			return;
		case 1:
			if (Camera.x >= getBoundRight()) {
				setSprite(3086);
				setActive(true);
				state = 2;
			}
			return;
		case 2: {
			final GameObject player = CarsGameScreen.player;
			setX(x + vars[2]);
			limitEnemySpeed();
			// Every 25th frame a coin flip decides whether to attack. Ahead of the player in the
			// same lane it fires back, close behind it lunges, and otherwise, when on screen, it
			// fires forward; from an adjacent lane within the player's width it strikes across.
			if (CarsGameScreen.frameCount % 25 == 0 && Random.range(1, 100) <= 50) {
				if (player.lane == lane) {
					if (onScreen && getBoundLeft() > player.getBoundRight()) {
						setSprite(3075);
						sprite.oneShot = true;
						state = 5;
						checkEnemyTriggers();
						applyEnemyGravity();
						CarsGameScreen.playEventSound(5, 1);
						return;
					}
					if (getBoundRight() > player.getBoundLeft() - getBoundWidth() && getBoundRight() < player.x) {
						setSprite(3076);
						sprite.oneShot = true;
						vars[3] = 8;
						state = 7;
						checkEnemyTriggers();
						applyEnemyGravity();
						return;
					}
					if (onScreen) {
						setSprite(3074);
						sprite.oneShot = true;
						state = 6;
						checkEnemyTriggers();
						applyEnemyGravity();
						CarsGameScreen.playEventSound(3, 1);
						return;
					}
				} else if (x > player.getBoundLeft() && x < player.getBoundRight()) {
					if (player.lane == lane + 1) {
						setSprite(3078);
						sprite.oneShot = true;
						state = 8;
						checkEnemyTriggers();
						applyEnemyGravity();
						return;
					}
					if (player.lane == lane - 1) {
						setSprite(3077);
						sprite.oneShot = true;
						state = 8;
						checkEnemyTriggers();
						applyEnemyGravity();
						return;
					}
				}
			}
			updateEnemySprite();
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		}
		case 3:
			setX(x + vars[2]);
			limitEnemySpeed();
			vars[11]--;
			if (vars[11] == 0) {
				state = 2;
			}
			updateEnemySprite();
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		case 4:
			setX(x + vars[2]);
			if (vars[2] == 0) {
				setSprite(3086);
			} else {
				updateEnemySprite();
			}
			applyEnemyGravity();
			return;
		case 5: {
			setX(x + vars[2]);
			limitEnemySpeed();
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				// Backward shot, spawned on each action frame: leftward at speed 4 with hitType 2,
				// so it poisons while dealing no damage.
				final GameObject shot = ObjectManager.create();
				final int[] rect = ObjectManager.getBox(frame);
				shot.x = x + rect[0];
				shot.y = y + rect[1];
				shot.setHitBox(3);
				shot.setAttackBox(3);
				shot.setSprite(3087);
				shot.setType(150);
				shot.paletteIndex = 1;
				shot.lane = lane;
				shot.kind = 1;
				shot.vars[0] = -50;
				shot.vars[1] = 0;
				shot.vars[3] = 3088;
				shot.vars[4] = 4;
				shot.vars[5] = 2;
				shot.vars[6] = 0;
				shot.vars[2] = 125;
			}
			if (!sprite.animating || !onScreen) {
				startEnemyCooldown();
			}
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		}
		case 6: {
			setX(x + vars[2]);
			limitEnemySpeed();
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				// Forward shot: rightward at speed 11 with hitType 4, so it burns, for 4 damage.
				final GameObject shot = ObjectManager.create();
				final int[] rect = ObjectManager.getBox(frame);
				shot.x = x + rect[0];
				shot.y = y + rect[1];
				shot.setHitBox(4);
				shot.setAttackBox(4);
				shot.setSprite(3072);
				shot.setType(150);
				shot.paletteIndex = 1;
				shot.lane = lane;
				shot.kind = 1;
				shot.vars[0] = 50;
				shot.vars[1] = 0;
				shot.vars[3] = 3072;
				shot.vars[4] = 11;
				shot.vars[5] = 4;
				shot.vars[6] = 4;
				shot.vars[2] = 125;
			}
			if (!sprite.animating || !onScreen) {
				startEnemyCooldown();
			}
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		}
		case 7: {
			setX(x + vars[2]);
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				final int[] rect = ObjectManager.getBox(frame);
				Collision.query(this, x + rect[0], y + rect[1], rect[2], rect[3]);
				GameObject other;
				while ((other = Collision.next()) != null) {
					// The melee hits the player for 6 and raises its speed by 7.
					if (other.objType == 0) {
						other.applyDamage(0, 6);
						other.vars[0] += 7;
						CarsGameScreen.playEventSound(9, 1);
						break;
					}
				}
			}
			if (!sprite.animating || !onScreen) {
				vars[3] = vars[4];
				startEnemyCooldown();
			}
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		}
		case 8: {
			setX(x + vars[2]);
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				final int[] rect = ObjectManager.getBox(frame);
				int targetLane;
				int hitType;
				// The animation gives the direction: 3078 aims a lane up with hitType 6 and the
				// other aims a lane down with hitType 7, which move the player in applyDamage.
				if (sprite.animId == 3078) {
					targetLane = lane + 1;
					hitType = 6;
				} else {
					targetLane = lane - 1;
					hitType = 7;
				}
				Collision.query(this, x + rect[0], y + rect[1], rect[2], rect[3], targetLane);
				GameObject other;
				while ((other = Collision.next()) != null) {
					if (other.objType == 0) {
						other.applyDamage(hitType, 6);
						CarsGameScreen.playEventSound(9, 1);
						break;
					}
				}
			}
			if (!sprite.animating || !onScreen) {
				startEnemyCooldown();
			}
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		}
		case 9:
			removeIfOffScreen();
			return;
		case 10:
			setX(x + vars[2]);
			if (!sprite.animating || !onScreen) {
				state = 2;
			}
			checkEnemyTriggers();
			applyEnemyGravity();
			return;
		case 11:
			// A carried enemy dies as soon as the player leaves the ram state.
			if (CarsGameScreen.player.state != 25) {
				applyDamage(8, 127);
			}
			return;
		case 12:
			updateKnockedOut();
			break;
		default:
			break;
		}
	}

	/**
	 * 75 frames of running before the next attack roll.
	 */
	private void startEnemyCooldown() {
		vars[11] = 75;
		setSprite(3080);
		state = 3;
	}

	/**
	 * Thrown enemy: it flies with decaying horizontal speed and gravity, with no collision checks,
	 * until it leaves the view.
	 */
	private void updateKnockedOut() {
		if (CarsGameScreen.frameCount % 6 == 0) {
			if (vars[0] > 0) {
				vars[0]--;
			} else if (vars[0] < 0) {
				vars[0]++;
			}
		}
		vars[1] += 2;
		if (vars[1] > 9) {
			vars[1] = 9;
		}
		x += vars[0];
		y += vars[1];
		if (!onScreen) {
			remove();
		}
	}

	/**
	 * Same slots and tags as initEnemy, with its own sprites, 15 health and palette 2.
	 */
	private void initEnemy2() {
		isEffect = true;
		paletteIndex = 2;
		vars = new int[12];
		clearVars();
		vars[7] = 3101;
		vars[8] = 3095;
		vars[5] = 3;
		vars[6] = 10;
		health = 15;
		setActive(false);
		state = 0;
		vars[4] = 3;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 3:
					variant = initParams[i++];
					break;
				case 13:
					state = initParams[i++];
					if (state == 1) {
						sprite = null;
						vars[4] = 10;
					}
					break;
				case 24:
					if (initParams[i++] > 0) {
						paletteIndex = 2;
					}
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
		vars[3] = vars[4];
		CarsGameScreen.enemyTotal++;
	}

	/**
	 * Like checkEnemyTriggers but with no split switch and no hazards; a stop switch ends the scan
	 * at once.
	 */
	private void checkEnemy2Triggers() {
		Collision.query(this, getBoundLeft(), getBoundTop(), getBoundWidth(), getBoundHeight());
		GameObject other;
		while ((other = Collision.next()) != null) {
			if (other.isEffect) {
				if (other.objType == 603 && (variant == other.vars[0] || other.vars[0] == 0)) {
					vars[3] = 0;
					state = 4;
					return;
				}
				if (other.objType == 601 && lane < Camera.laneCount - 1
						&& (variant == other.vars[0] || other.vars[0] == 0)) {
					setY(y - Camera.laneHeight);
					lane++;
					setSprite(3100);
					sprite.oneShot = true;
					state = 8;
					continue;
				}
				if (other.objType == 602 && lane > 0 && (variant == other.vars[0] || other.vars[0] == 0)) {
					setY(y + Camera.laneHeight);
					lane--;
					setSprite(3099);
					sprite.oneShot = true;
					state = 8;
				}
			}
		}
	}

	/**
	 * Enemy of type 680, with the same state pattern as updateAi and different numbers: 5 melee, 6
	 * lane attack, 7 dead, 8 lane change, 9 rock throw, 10 carried, 11 thrown.
	 */
	private void updateAi2() {
		switch (state) {
		case 0:
			if (onScreen) {
				setActive(true);
				state = 2;
			}
			return;
		case 1:
			if (Camera.x >= getBoundRight()) {
				setSprite(3101);
				setActive(true);
				state = 2;
			}
			return;
		case 2: {
			final GameObject player = CarsGameScreen.player;
			setX(x + vars[2]);
			limitEnemySpeed();
			if (CarsGameScreen.frameCount % 25 == 0 && Random.range(1, 100) <= 50) {
				if (player.lane == lane) {
					if (onScreen && getBoundLeft() > player.getBoundRight()) {
						setSprite(3090);
						sprite.oneShot = true;
						state = 9;
						checkEnemy2Triggers();
						applyEnemyGravity();
						CarsGameScreen.playEventSound(4, 1);
						return;
					}
					if (onScreen) {
						setSprite(3091);
						sprite.oneShot = true;
						vars[3] = 8;
						state = 5;
						checkEnemy2Triggers();
						applyEnemyGravity();
						return;
					}
				} else if (x > player.getBoundLeft() && x < player.getBoundRight()) {
					if (player.lane == lane + 1) {
						setSprite(3093);
						sprite.oneShot = true;
						state = 6;
						checkEnemy2Triggers();
						applyEnemyGravity();
						return;
					}
					if (player.lane == lane - 1) {
						setSprite(3092);
						sprite.oneShot = true;
						state = 6;
						checkEnemy2Triggers();
						applyEnemyGravity();
						return;
					}
				}
			}
			updateEnemySprite();
			checkEnemy2Triggers();
			applyEnemyGravity();
			return;
		}
		case 3:
			setX(x + vars[2]);
			limitEnemySpeed();
			vars[11]--;
			if (vars[11] == 0) {
				state = 2;
			}
			updateEnemySprite();
			checkEnemy2Triggers();
			applyEnemyGravity();
			return;
		case 4:
			setX(x + vars[2]);
			if (vars[2] == 0) {
				setSprite(3101);
			} else {
				updateEnemySprite();
			}
			applyEnemyGravity();
			return;
		case 5: {
			setX(x + vars[2]);
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				final int[] rect = ObjectManager.getBox(frame);
				Collision.query(this, x + rect[0], y + rect[1], rect[2], rect[3]);
				GameObject other;
				while ((other = Collision.next()) != null) {
					if (other.objType == 0) {
						// The melee hits the player for 8 and raises its speed by 7.
						other.applyDamage(0, 8);
						other.vars[0] += 7;
						CarsGameScreen.playEventSound(9, 1);
						break;
					}
				}
			}
			if (!sprite.animating || !onScreen) {
				vars[3] = vars[4];
				startEnemy2Cooldown();
			}
			checkEnemy2Triggers();
			applyEnemyGravity();
			return;
		}
		case 6: {
			setX(x + vars[2]);
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				final int[] rect = ObjectManager.getBox(frame);
				int targetLane;
				int hitType;
				if (sprite.animId == 3093) {
					targetLane = lane + 1;
					hitType = 6;
				} else {
					targetLane = lane - 1;
					hitType = 7;
				}
				Collision.query(this, x + rect[0], y + rect[1], rect[2], rect[3], targetLane);
				GameObject other;
				while ((other = Collision.next()) != null) {
					if (other.objType == 0) {
						other.applyDamage(hitType, 8);
						CarsGameScreen.playEventSound(9, 1);
						break;
					}
				}
			}
			if (!sprite.animating || !onScreen) {
				startEnemy2Cooldown();
			}
			checkEnemy2Triggers();
			applyEnemyGravity();
			return;
		}
		case 7:
			removeIfOffScreen();
			return;
		case 8:
			setX(x + vars[2]);
			if (!sprite.animating || !onScreen) {
				state = 2;
			}
			checkEnemy2Triggers();
			applyEnemyGravity();
			return;
		case 9: {
			setX(x + vars[2]);
			limitEnemySpeed();
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				// A rock (type 690) is dropped in place on each action frame; touching it hurts
				// the player with hitType 12, and it is removed once behind the camera.
				final GameObject rock = ObjectManager.create();
				final int[] rect = ObjectManager.getBox(frame);
				rock.x = x + rect[0];
				rock.y = y + rect[1];
				rock.setHitBox(6);
				rock.setAttackBox(6);
				rock.setSprite(3089);
				rock.setType(690);
				rock.paletteIndex = 2;
				rock.lane = lane;
				rock.kind = 2;
			}
			if (!sprite.animating || !onScreen) {
				startEnemy2Cooldown();
			}
			checkEnemy2Triggers();
			applyEnemyGravity();
			return;
		}
		case 10:
			if (CarsGameScreen.player.state != 25) {
				applyDamage(8, 127);
			}
			return;
		case 11:
			updateKnockedOut();
			break;
		default:
			break;
		}
	}

	/**
	 * 50 frames of running before the next attack roll.
	 */
	private void startEnemy2Cooldown() {
		vars[11] = 50;
		setSprite(3095);
		state = 3;
	}

	/**
	 * Rescue sequence: 0 flies at 11 to above the player; 1 lowers the cable 10 a frame until its
	 * end reaches a point set from the frame box of sprite 2049; 2 reels it in 10 a frame, lifting
	 * the player by the same amount; 3 flies out past the left edge carrying the player, then
	 * respawns it and removes itself. vars[0] is the cable length and vars[1] each step's target.
	 */
	private void updateRescuer() {
		switch (state) {
		case 0: {
			final int toX = CarsGameScreen.player.x;
			final int toY = vars[1];
			final int[] to;
			if ((to = Random.moveTowards(x, y, toX, toY, 11)) != null) {
				x = to[0];
				y = to[1];
				setPosition(x, y);
				break;
			}
			x = toX;
			y = toY;
			final int[] rect = ObjectManager.getBox(Sprite.frameBox(2049, 0));
			vars[1] = CarsGameScreen.player.y + rect[1];
			setSprite(15);
			state = 1;
			return;
		}
		case 1:
			vars[0] += 10;
			if (y + vars[0] >= vars[1]) {
				vars[0] = vars[1] - y;
				CarsGameScreen.player.setSprite(2048);
				// Reeling stops with the cable two player hit heights shorter, and not below zero:
				// a cable of 90 with hit height 20 reels in to 50.
				vars[1] = vars[0] - (CarsGameScreen.player.getBoundHeight() << 1);
				if (vars[1] < 0) {
					vars[1] = 0;
				}
				state = 2;
			}
			return;
		case 2: {
			final int previous = vars[0];
			vars[0] -= 10;
			if (vars[0] <= vars[1]) {
				vars[0] = vars[1];
				// vars[3] holds the sprite height, so the exit target y is that far below the
				// camera top.
				vars[1] = Camera.y + vars[3];
				setSprite(16);
				state = 3;
			}
			CarsGameScreen.player.setY(CarsGameScreen.player.y + (vars[0] - previous));
			return;
		}
		case 3: {
			final int toX = Camera.x - vars[2] / 2;
			final int toY = vars[1];
			final int[] to;
			if ((to = Random.moveTowards(x, y, toX, toY, 11)) != null) {
				final int oldX = x;
				final int oldY = y;
				x = to[0];
				y = to[1];
				setPosition(x, y);
				CarsGameScreen.player.setPosition(CarsGameScreen.player.x + (x - oldX),
						CarsGameScreen.player.y + (y - oldY));
				return;
			}
			x = toX;
			y = toY;
			CarsGameScreen.respawn();
			remove();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Tag 20 sets vars[0], the enemy variant the switch acts on; 0 means every variant.
	 */
	private void initSwitch() {
		isEffect = true;
		vars = new int[1];
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 20:
					vars[0] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
	}

	/**
	 * Tag 11 carries the boss script: a length, then that many words stored from vars[15] on.
	 * Slots 0 to 14 are working state, and vars[12] is the script position; runScript then picks
	 * the first action.
	 */
	private void initBoss() {
		isEffect = true;
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 11: {
					// script commands are stored after the first 15 slots
					final short length = initParams[i++];
					vars = new int[length + 15];
					for (int j = 0; j < length; j++) {
						vars[j + 15] = initParams[i++];
					}
					vars[12] = 15;
					break;
				}
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
		health = 400;
		vars[3] = 1;
		CarsGameScreen.boss = this;
		// The shield and fire overlays are shared through CarsGameScreen for paint to draw.
		CarsGameScreen.shieldSprite = new Sprite(1032);
		CarsGameScreen.fireSprite = new Sprite(1028);
		runScript();
		CarsGameScreen.enemyTotal++;
	}

	/**
	 * A condition registered by the script is tested every frame before the state logic: 30001 is
	 * health percent below vars[6], 30002 is at least vars[6] kills, and 30003 is vars[6] frames
	 * passing. When it holds, the script jumps to vars[7], the condition is cleared, and shield
	 * and fire switch off.
	 */
	private void updateBoss() {
		if (state != 5) {
			boolean conditionMet;
			switch (vars[5]) {
			case 30001:
				// With 150 health, 150 * 100 / 400 gives 37, so a threshold of 40 triggers.
				conditionMet = health * 100 / 400 < vars[6];
				break;
			case 30002:
				conditionMet = CarsGameScreen.enemiesKilled >= vars[6];
				break;
			case 30003:
				vars[6]--;
				conditionMet = vars[6] <= 0;
				break;
			default:
				conditionMet = false;
				break;
			}
			if (conditionMet) {
				vars[4] = vars[7];
				vars[12] = vars[4] + 15;
				vars[5] = -1;
				vars[10] = 0;
				vars[11] = 0;
				runScript();
				paintOffScreen = false;
			}
		}
		// While the fire is on, a player inside box 7 takes hitType 10 damage of 8.
		if (vars[10] != 0) {
			final int[] rect = ObjectManager.getBox(7);
			Collision.query(this, rect[0] + x, rect[1] + y, rect[2], rect[3]);
			GameObject other;
			while ((other = Collision.next()) != null) {
				if (other.objType == 0) {
					other.applyDamage(10, 8);
					break;
				}
			}
		}
		switch (state) {
		// States 0, 1 and 2 hold the boss at the right edge, at the left edge, or just ahead of
		// the player. Outside the window the target speed is 10 to catch up, or 1 or 0 to drop
		// back; inside it, the boss matches the player and counts vars[8] frames before the next
		// script step. For state 0 the window is within 11 pixels of the view's right edge.
		case 0: {
			setX(x + vars[2]);
			final int right = x + attackRight;
			final int screenRight = Camera.x + CarsGameScreen.viewWidth;
			if (right < Camera.x + CarsGameScreen.viewWidth - 10 - 1) {
				vars[3] = 10;
			} else if (right > screenRight) {
				if (CarsGameScreen.player.vars[0] > 1) {
					vars[3] = 1;
				} else {
					vars[3] = 0;
				}
			} else {
				vars[3] = CarsGameScreen.player.vars[0];
				vars[8]--;
				if (vars[8] <= 0) {
					vars[8] = 0;
					runScript();
					return;
				}
			}
			applyEnemyGravity();
			updateBossSprite();
			return;
		}
		case 1: {
			setX(x + vars[2]);
			final int left = x + attackLeft;
			final int screenLeft = Camera.x;
			final int limit = screenLeft + 10 + 1;
			if (left < screenLeft) {
				vars[3] = 10;
			} else if (left > limit) {
				if (CarsGameScreen.player.vars[0] > 1) {
					vars[3] = 1;
				} else {
					vars[3] = 0;
				}
			} else {
				vars[3] = CarsGameScreen.player.vars[0];
				vars[8]--;
				if (vars[8] <= 0) {
					vars[8] = 0;
					runScript();
					return;
				}
			}
			applyEnemyGravity();
			updateBossSprite();
			return;
		}
		case 2: {
			setX(x + vars[2]);
			final int targetX = CarsGameScreen.player.x + getBoundWidth() * 3 / 2;
			final int limit = targetX + 10 + 2;
			if (x < targetX) {
				vars[3] = 10;
			} else if (x > limit) {
				if (CarsGameScreen.player.vars[0] > 1) {
					vars[3] = 1;
				} else {
					vars[3] = 0;
				}
			} else {
				vars[3] = CarsGameScreen.player.vars[0];
				vars[8]--;
				if (vars[8] <= 0) {
					vars[8] = 0;
					runScript();
					return;
				}
			}
			applyEnemyGravity();
			updateBossSprite();
			return;
		}
		case 3: {
			// Summon: when the animation ends, vars[13] enemies are made, each in a random lane
			// other than the boss's, and either waiting behind the camera or placed past the right
			// edge.
			boolean spawnFirst = true;
			setX(x + vars[2]);
			if (!sprite.animating || !onScreen) {
				final int count = vars[13];
				int spawnLane = 0;
				for (int i = 0; i < count; i++) {
					final GameObject enemy = ObjectManager.create();
					if (Random.range(0, 1) > 0) {
						spawnFirst = false;
					}
					if (spawnFirst) {
						enemy.setType(650);
						enemy.setHitBox(11);
						enemy.setAttackBox(12);
						if (Random.range(0, 1) > 0) {
							enemy.paletteIndex = 1;
						}
					} else {
						enemy.setType(680);
						enemy.setHitBox(9);
						enemy.setAttackBox(10);
						if (Random.range(0, 1) > 0) {
							enemy.paletteIndex = 2;
						}
					}
					// With the boss in lane 2, a roll of 2 becomes 3 and wraps to 0.
					if (Camera.laneCount > 1 && (spawnLane = Random.range(0, 2)) == lane && ++spawnLane > 2) {
						spawnLane = 0;
					}
					enemy.lane = (byte) spawnLane;
					enemy.kind = 2;
					if (Random.range(0, 1) == 0) {
						enemy.x = Camera.x - enemy.hitRight - enemy.getBoundWidth() / 4 * Random.range(0, 1);
						enemy.sprite = null;
						enemy.vars[3] = 10;
						enemy.vars[4] = 10;
						enemy.state = 1;
					} else {
						enemy.x = Camera.x + CarsGameScreen.viewWidth + enemy.getBoundWidth()
								+ enemy.getBoundWidth() / 4 * Random.range(0, 2);
					}
					enemy.y = y - (spawnLane - lane) * Camera.laneHeight;
				}
				runScript();
			}
			applyEnemyGravity();
			return;
		}
		case 4:
			setX(x + vars[2]);
			if (!sprite.animating || !onScreen) {
				updateBossSprite();
				runScript();
			}
			applyEnemyGravity();
			return;
		case 5: {
			setX(x + vars[2]);
			applyEnemyGravity();
			// Dying: debris carrying the boss's speed is thrown on action frames, and the level
			// completes when the animation ends.
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				final GameObject debris = ObjectManager.create();
				final int[] rect = ObjectManager.getBox(frame);
				debris.setType(701);
				debris.setPosition(x + rect[0], y + rect[1]);
				debris.lane = lane;
				debris.kind = kind;
				debris.vars[0] = vars[2];
			}
			if ((!sprite.animating || !onScreen) && CarsGameScreen.levelOutcome == 0) {
				CarsGameScreen.levelComplete();
			}
			return;
		}
		case 6:
			// Steps one lane per animation toward the player's lane and continues the script once
			// the lanes match.
			setX(x + vars[2]);
			if (!sprite.animating || !onScreen) {
				if (lane == CarsGameScreen.player.lane) {
					updateBossSprite();
					runScript();
				} else {
					if (CarsGameScreen.player.lane > lane) {
						setY(y - Camera.laneHeight);
						lane++;
						setSprite(1034);
					} else {
						setY(y + Camera.laneHeight);
						lane--;
						setSprite(1033);
					}
					sprite.reset();
					sprite.oneShot = true;
				}
			}
			applyEnemyGravity();
			return;
		case 7: {
			vars[2] = CarsGameScreen.player.vars[0];
			setX(x + vars[2]);
			final int frame = sprite.actionBox();
			if (frame != 4095) {
				CarsGameScreen.playEventSound(5, 1);
				final int[] rect = ObjectManager.getBox(frame);
				int shotX = x + rect[0];
				final int shotY = y + rect[1];
				byte lastLane;
				byte firstLane;
				// A spread shot (vars[14]) fires in lanes 0 to 2, with each lane's shot moved a
				// lane height along x and against y relative to the boss lane. With the boss in
				// lane 1 and laneHeight 40, lanes 0, 1 and 2 get x offsets of -40, 0 and 40 and y
				// offsets of 40, 0 and -40.
				if (vars[14] != 0 && Camera.laneCount != 1) {
					firstLane = 0;
					lastLane = 2;
					shotX += (0 - lane) * Camera.laneHeight;
				} else {
					firstLane = lastLane = lane;
				}
				for (int l = firstLane; l <= lastLane; l++) {
					final GameObject shot = ObjectManager.create();
					shot.lane = (byte) l;
					shot.kind = 1;
					shot.x = shotX;
					shot.y = shotY;
					shot.y -= (l - lane) * Camera.laneHeight;
					shot.setHitBox(8);
					shot.setAttackBox(8);
					shot.setType(150);
					shot.paletteIndex = 0;
					shot.health = 1;
					// Shots head toward the player's side, leftward at speed 4 or rightward at
					// speed 11, with hitType 11 and 7 damage.
					if (CarsGameScreen.player.x < x) {
						shot.setSprite(1041);
						shot.vars[0] = -50;
						shot.vars[4] = 4;
					} else {
						shot.setSprite(1042);
						shot.vars[0] = 50;
						shot.vars[4] = 11;
					}
					shot.vars[1] = 0;
					shot.vars[3] = 1040;
					shot.vars[5] = 11;
					shot.vars[6] = 7;
					shot.vars[2] = 125;
					shotX += Camera.laneHeight;
				}
			}
			if (!sprite.animating) {
				runScript();
			}
			applyEnemyGravity();
			return;
		}
		case 8:
			// Follows at the player's speed until the lanes match.
			vars[2] = CarsGameScreen.player.vars[0];
			setX(x + vars[2]);
			updateBossSprite();
			if (lane == CarsGameScreen.player.lane) {
				runScript();
			}
			applyEnemyGravity();
			return;
		case 9:
			updateBossFollow();
			return;
		case 10:
			updateBossHit();
			break;
		default:
			break;
		}
	}

	/**
	 * Executes script words from vars[12] until one sets a new action state. Control words fall
	 * through to the next word: loop, goto, conditions, fire and shield switches, and summons or
	 * lane moves that are not needed. The position after the last word read is stored back in
	 * vars[12].
	 */
	private void runScript() {
		int pos = vars[12];
		boolean again;
		do {
			again = false;
			final int command = vars[pos++];
			switch (command) {
			// 30000 returns to the loop start vars[4], an offset within the script.
			case 30000:
				pos = vars[4] + 15;
				again = true;
				break;
			case 30001:
			case 30002:
			case 30003:
				// Conditions take a threshold and a jump target, and vars[4] advances over their
				// three words.
				vars[5] = command;
				vars[6] = vars[pos++];
				vars[7] = vars[pos++];
				vars[4] += 3;
				again = true;
				break;
			case 30004:
				// 30004 jumps to an offset and also makes it the loop start.
				vars[4] = vars[pos];
				pos = vars[4] + 15;
				again = true;
				break;
			case 30006:
				// Movement actions read a frame count into vars[8]; 30008 starts fast when the
				// boss is on the left half of the view and slow on the right.
				vars[8] = vars[pos++];
				vars[3] = 10;
				state = 0;
				break;
			case 30007:
				vars[8] = vars[pos++];
				vars[3] = 1;
				state = 1;
				break;
			case 30008:
				vars[8] = vars[pos++];
				if (x >= Camera.x + CarsGameScreen.viewWidth / 2) {
					vars[3] = 1;
				} else {
					vars[3] = 10;
				}
				state = 2;
				break;
			case 30009:
				CarsGameScreen.playEventSound(3, 1);
				vars[10] = 1;
				again = true;
				break;
			case 30010:
				vars[10] = 0;
				again = true;
				break;
			case 30011:
				vars[11] = 1;
				again = true;
				break;
			case 30012:
				vars[11] = 0;
				again = true;
				break;
			case 30013: {
				// Summons only as many as needed to bring enemies of the two regular types to two
				// in total.
				final int missing = 2 - (ObjectManager.countType(650) + ObjectManager.countType(680));
				if (missing > 0) {
					vars[13] = missing;
					setSprite(1024);
					sprite.oneShot = true;
					state = 3;
					break;
				}
				again = true;
				break;
			}
			case 30014: {
				if (Camera.laneCount == 1) {
					again = true;
					break;
				}
				// Lane move: from lane 0 or the top lane it moves one lane unless the player is in
				// lane 1; from lane 1 it moves away from the player's side, or randomly when the
				// player shares its lane.
				int dir = 0;
				if (lane == 0) {
					if (CarsGameScreen.player.lane != 1) {
						dir = 1;
					}
				} else if (lane == 1) {
					if (CarsGameScreen.player.lane == 0) {
						dir = 1;
					} else if (CarsGameScreen.player.lane == 2) {
						dir = -1;
					} else if (Random.range(0, 1) == 0) {
						dir = 1;
					} else {
						dir = -1;
					}
				} else if (CarsGameScreen.player.lane != 1) {
					dir = -1;
				}
				if (dir == 0) {
					again = true;
					break;
				}
				if (dir == 1) {
					setY(y - Camera.laneHeight);
					lane++;
					setSprite(1034);
				} else {
					setY(y + Camera.laneHeight);
					lane--;
					setSprite(1033);
				}
				sprite.oneShot = true;
				state = 4;
				break;
			}
			case 30015:
				if (Camera.laneCount != 1 && lane != CarsGameScreen.player.lane) {
					if (CarsGameScreen.player.lane > lane) {
						setY(y - Camera.laneHeight);
						lane++;
						setSprite(1034);
					} else {
						setY(y + Camera.laneHeight);
						lane--;
						setSprite(1033);
					}
					sprite.oneShot = true;
					state = 6;
					break;
				}
				again = true;
				break;
			case 30016:
			case 30017:
				// 30016 is the single-lane shot and 30017 the spread, each with a left- or
				// right-facing sprite chosen by the player's side.
				if (command == 30016) {
					vars[14] = 0;
					if (CarsGameScreen.player.x < x) {
						setSprite(1038);
					} else {
						setSprite(1039);
					}
				} else {
					vars[14] = 1;
					if (CarsGameScreen.player.x < x) {
						setSprite(1036);
					} else {
						setSprite(1037);
					}
				}
				sprite.oneShot = true;
				state = 7;
				break;
			case 30018:
				state = 8;
				break;
			case 30019:
				vars[8] = vars[pos++];
				state = 9;
				break;
			// An unknown word ends the run and leaves the state as it was.
			default:
				break;
			}
		} while (again);
		vars[12] = pos;
	}

	/**
	 * Run sprite from speed bands, as for the enemies, with 1035 when stopped.
	 */
	private void updateBossSprite() {
		int newSprite;
		if (vars[2] == 0) {
			newSprite = 1035;
		} else if (vars[2] < 4) {
			newSprite = 1029;
		} else if (vars[2] < 6) {
			newSprite = 1030;
		} else {
			newSprite = 1031;
		}
		setSprite(newSprite);
	}

	/**
	 * Follows at the player's speed for vars[8] frames.
	 */
	private void updateBossFollow() {
		vars[2] = CarsGameScreen.player.vars[0];
		setX(x + vars[2]);
		updateBossSprite();
		vars[8]--;
		if (vars[8] <= 0) {
			runScript();
		}
		applyEnemyGravity();
	}

	/**
	 * After the flinch animation, the boss returns to the state saved in vars[9].
	 */
	private void updateBossHit() {
		setX(x + vars[2]);
		if (!sprite.animating || !onScreen) {
			state = vars[9];
		}
		applyEnemyGravity();
	}

	/**
	 * Shifts the world once the camera reaches this marker. Camera bounds, the first and third
	 * values of each four-value region, Collision.offset, and objects of types 50, 601, 602, 604,
	 * 710 and 720 all move by vars[0], and the collision index is rebuilt from scratch. The marker
	 * moves with the shift, so it fires next when the camera reaches it again.
	 */
	private void scrollWorld() {
		if (Camera.x >= x) {
			final int shift = vars[0];
			Camera.leftBound += shift;
			Camera.rightBound += shift;
			for (int i = 0; i < Camera.regions.length; i += 4) {
				Camera.regions[i] += shift;
				Camera.regions[i + 2] += shift;
			}
			Collision.clear();
			Collision.offset += shift;
			for (int i = 0; i < ObjectManager.count; i++) {
				final GameObject obj = ObjectManager.objects[i];
				if (obj.objType == 50 || obj.objType == 710 || obj.objType == 604 || obj.objType == 602
						|| obj.objType == 601 || obj.objType == 720) {
					obj.x += shift;
				}
				// Pickup spawners are re-armed so they can roll again after the shift.
				if (obj.objType == 720) {
					obj.state = 0;
				}
				obj.timerB = -1;
				obj.timerA = -1;
				obj.lastCell = -1;
				obj.firstCell = -1;
				obj.queryStamp = 0;
				Collision.add(obj);
			}
		}
	}

	/**
	 * Rolls once per arming: below 30 gives a gold pickup, 30 to 39 a health pickup, and anything
	 * higher nothing.
	 */
	private void spawnPickup() {
		if (state == 0) {
			final int roll = Random.range(1, 100);
			if (roll < 30) {
				final GameObject pickup = ObjectManager.create();
				pickup.x = x;
				pickup.y = y;
				pickup.setHitBox(1);
				pickup.setAttackBox(0);
				pickup.setSprite(7);
				pickup.setType(91);
				pickup.lane = lane;
				pickup.kind = 2;
			} else if (roll < 40) {
				final GameObject pickup = ObjectManager.create();
				pickup.x = x;
				pickup.y = y;
				pickup.setHitBox(1);
				pickup.setAttackBox(0);
				pickup.setSprite(11);
				pickup.setType(92);
				pickup.lane = lane;
				pickup.kind = 2;
			}
			state = 1;
		}
	}

	/**
	 * Tag 5 sets the spawn interval vars[1] and tag 23 the enemy quota vars[0]; enemyTotal shows
	 * the quota.
	 */
	private void initWave() {
		setActive(false);
		isEffect = true;
		vars = new int[3];
		if (initParams != null) {
			int i = 0;
			while (i < initParams.length) {
				switch (initParams[i++]) {
				case 5:
					vars[1] = initParams[i++];
					break;
				case 23:
					vars[0] = initParams[i++];
					break;
				default:
					System.out.println("UNKNOWN INITPARAM: objType=" + objType + " param=" + initParams[i - 1]);
					break;
				}
			}
			initParams = null;
		}
		vars[2] = vars[1];
		CarsGameScreen.enemyTotal = vars[0];
		CarsGameScreen.showEnemyCount = true;
	}

	/**
	 * After each interval, it tops living enemies of the two regular types up to two and takes
	 * them off the quota. The enemy init code adds to enemyTotal, so each spawn lowers it again
	 * here to keep it at the quota. The spawner removes itself when the quota reaches zero: a
	 * quota of 4, spawned two at a time, ends after two top-ups.
	 */
	private void spawnWave() {
		if (vars[2] > 0) {
			vars[2]--;
			return;
		}
		final int missing = 2 - (ObjectManager.countType(650) + ObjectManager.countType(680));
		if (missing > 0) {
			for (int i = 0; i < missing; i++) {
				final GameObject enemy = ObjectManager.create();
				final boolean spawnFirst = Random.range(0, 1) > 0;
				if (spawnFirst) {
					enemy.setType(650);
					CarsGameScreen.enemyTotal--;
					enemy.setHitBox(11);
					enemy.setAttackBox(12);
					if (Random.range(0, 1) > 0) {
						enemy.paletteIndex = 1;
					}
				} else {
					enemy.setType(680);
					CarsGameScreen.enemyTotal--;
					enemy.setHitBox(9);
					enemy.setAttackBox(10);
					if (Random.range(0, 1) > 0) {
						enemy.paletteIndex = 2;
					}
				}
				int spawnLane;
				if (Camera.laneCount > 1) {
					spawnLane = Random.range(0, 2);
				} else {
					spawnLane = 0;
				}
				enemy.lane = (byte) spawnLane;
				enemy.kind = 2;
				if (Random.range(0, 1) == 0) {
					enemy.x = Camera.x - enemy.hitRight - enemy.getBoundWidth() / 4 * Random.range(0, 1);
					enemy.sprite = null;
					enemy.vars[3] = 10;
					enemy.vars[4] = 10;
					enemy.state = 1;
				} else {
					enemy.x = Camera.x + CarsGameScreen.viewWidth + enemy.getBoundWidth()
							+ enemy.getBoundWidth() / 4 * Random.range(0, 2);
				}
				enemy.y = y - (spawnLane - lane) * Camera.laneHeight;
			}
			vars[0] -= missing;
			if (vars[0] == 0) {
				remove();
			}
		}
		vars[2] = vars[1];
	}

	/**
	 * Broken obstacles are removed when the break animation ends or they leave the view.
	 */
	private void updateObstacle() {
		if (state == 1 && (!sprite.animating || !onScreen)) {
			remove();
		}
	}

	/**
	 * Throws any Throwable unchecked: the cast to the type variable is erased, so the compiler
	 * lets checked exceptions pass without a throws clause, and the return type lets callers write
	 * throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
