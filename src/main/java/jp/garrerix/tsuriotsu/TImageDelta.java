/*
 * Keeps one drawable layer: its image, a resting state, and per-property queues of timed tweens
 * for position, extra relative moves, scale, rotation and opacity, plus shake, quake, a preset
 * transition, frame animation and a particle mode. Script-facing setters write the resting state
 * in TStatus and queue commands. tick(currentTime) advances every queue, rebuilds the drawn values
 * in TCurrent and reports through renewFlag whether anything changed. render(canvas) then loads
 * the bitmap on demand and draws it from TCurrent, clearing renewFlag, so tick is expected to run
 * before render each frame. getParam and setParam turn the resting state and looping queues into
 * one quoted comma-separated string and back.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Layer geometry is measured from the canvas centre: origin (0,0) draws the image centred on the
 * canvas unless topLeft is set.
 */
public class TImageDelta {
	private Avg avg;
	private String layerId;

	private Bitmap image;
	private BitmapDrawable drawable;
	private Bitmap maskimage;
	private BitmapDrawable maskdrawable;
	/**
	 * Sign of the mirroring applied to the loaded bitmap on each axis (1 or -1); checkImage
	 * compares it with the sign of the current scale and rebuilds the bitmap when they differ.
	 */
	private float matrixx;
	private float matrixy;
	/**
	 * Set whenever a value that affects drawing changes; tick returns it and render resets it to
	 * false.
	 */
	private boolean renewFlag;

	/**
	 * Half the canvas width and height, fixed at construction; every drawn bound is offset from
	 * this point.
	 */
	private final float centerX;
	private final float centerY;

	/**
	 * Resting values set by the script and saved by getParam; each tween queue falls back to these
	 * once it empties.
	 */
	private TStatus tStatus = new TStatus();
	/**
	 * Values actually drawn this frame, rebuilt by tick from TStatus plus whatever queues, shake,
	 * quake and transition are active.
	 */
	private TCurrent tCurrent = new TCurrent();
	private TAction<TPoint> tMove = new TAction<TPoint>();   // リアルタイム変化
	private final List<TAction<TPoint>> tActionMove = new ArrayList<TImageDelta.TAction<TPoint>>();   // アクション変化
	/**
	 * Scratch list so finished relative moves can be removed after the for-each over tActionMove,
	 * which would otherwise throw ConcurrentModificationException.
	 */
	private final List<TAction<TPoint>> tActionMoveRemoveList = new ArrayList<TImageDelta.TAction<TPoint>>();
	private TAction<TFPoint> tScale = new TAction<TFPoint>();
	private TAction<Integer> tRotate = new TAction<Integer>();
	private TAction<Integer> tOpacity = new TAction<Integer>();
	private TShake tShake = new TShake();
	private TQuake tQuake = new TQuake();
	private TAnim tAnim;
	private List<TSnow> snowList = new ArrayList<TImageDelta.TSnow>();
	/**
	 * When true, the layer's id is put on the canvas delete list as soon as its opacity queue
	 * empties with a resting opacity of 0.
	 */
	private boolean afterDelete;
	/**
	 * Active preset transition from setShow, or null; tick clears it once its end time passes.
	 */
	private TTrans tTrans;
	public TImageDelta(Context context, String layerId) {
		// The context must be the Avg activity or this cast throws; every storage, script and
		// canvas lookup below goes through it.
		this.avg = (Avg)context;
		this.layerId = layerId;
		initialize();

		centerX = avg.tScreenStatus.canvasWidth / 2;
		centerY = avg.tScreenStatus.canvasHeight / 2;
	}

	/**
	 * Returns the layer to defaults: bitmaps released, resting and drawn values reset to origin 0,
	 * scale 1, rotation 0, opacity 255, hidden, and the position, relative-move, scale, rotation,
	 * opacity, shake and quake queues emptied.
	 */
	private void initialize() {
		imageRecycle();
		tStatus.initialize();
		tCurrent.initialize();
		tMove.clear();
		tActionMove.clear();
		tScale.clear();
		tRotate.clear();
		tOpacity.clear();
		tShake.clear();
		tQuake.clear();
		afterDelete = false;
		renewFlag = false;
	}

	/**
	 * Only a real change of visibility marks the layer dirty.
	 */
	public void setVisible(boolean visible) {
		if (tStatus.visible != visible) {
			renewFlag = true;
		}
		tStatus.visible = visible;
	}
	public void setHide() {
		if (tStatus.visible == true) {
			renewFlag = true;
		}
		tStatus.visible = false;
	}
	/**
	 * Advances every timed effect to currentTime and rebuilds tCurrent in a fixed order: base
	 * move, relative moves, shake, quake, scale, rotation, opacity, camera, transition, frame
	 * animation and particles. Relative moves, shake, quake and transition offsets add onto the
	 * base position and transition scale multiplies the tweened scale, so each must run after the
	 * value it modifies. Returns true when the frame needs redrawing.
	 */
	public boolean tick(long currentTime) {
		// ----------- 時間とともに変化するパラメータの更新
		// X,Y座標位置
		while (tMove.isAction() == true) {
			TAction<TPoint>.Command command = tMove.get();
			// With loop on and segments A [0,1000] and B [1000,2000], at time 1500 next() moves A
			// behind B as [2000,3000], and the following pass interpolates B at halfway.
			if (currentTime >= command.endTime) {
				tMove.next();
				// If after wrapping the new head began more than 10000 ms before now, as after a
				// long gap between ticks, the whole queue is shifted so the head starts at
				// currentTime instead of replaying each missed segment in this loop.
				if (tMove.loop == true && tMove.get().startTime + 10000 < currentTime) {
					tMove.refresh(currentTime);
				}
				renewFlag = true;
			} else {
				float currentRate;
				float span = command.endTime - command.startTime;
				float point = currentTime - command.startTime;
				// accel 0 or 1 is linear; a positive accel raises the fraction to that power
				// (accel 2 at halfway gives 0.25, slow start); a negative one mirrors the curve
				// (accel -2 at halfway gives 1 - 0.25 = 0.75, fast start).
				if (command.accel == 1 || command.accel == 0) {
					currentRate = point / span;
				} else if (command.accel > 0) {
					currentRate = (float)Math.pow(point / span, command.accel);
				} else {
					currentRate = 1f - (float)Math.pow(1f - (point / span), Math.abs(command.accel));
				}

				// Rounded to whole pixels; start 0, end 100 and rate 0.25 give 25.
				tCurrent.origin.x = Math.round(command.start.x + (command.end.x - command.start.x) * currentRate);
				tCurrent.origin.y = Math.round(command.start.y + (command.end.y - command.start.y) * currentRate);
				renewFlag = true;
				break;
			}
		}
		// With no base move queued the drawn position snaps to the resting origin, so a move
		// queued without immediate ends back at that origin once its queue empties.
		if (tMove.isAction() == false) {
			tCurrent.origin.x = tStatus.origin.x;
			tCurrent.origin.y = tStatus.origin.y;
		}
		// Relative moves start at (0,0) (see setActionMove), so their interpolated values are
		// added to the position already computed above rather than replacing it.
		if (tActionMove.size() > 0) {
			tActionMoveRemoveList.clear();
			for (TAction<TPoint> actionMove : tActionMove) {
				while (actionMove.isAction() == true) {
					TAction<TPoint>.Command command = actionMove.get();
					if (currentTime >= command.endTime) {
						actionMove.next();
						if (actionMove.loop == true && actionMove.get().startTime + 10000 < currentTime) {
							actionMove.refresh(currentTime);
						}
						renewFlag = true;
					} else {
						float currentRate;
						float span = command.endTime - command.startTime;
						float point = currentTime - command.startTime;
						if (command.accel == 1 || command.accel == 0) {
							currentRate = point / span;
						} else if (command.accel > 0) {
							currentRate = (float)Math.pow(point / span, command.accel);
						} else {
							currentRate = 1f - (float)Math.pow(1f - (point / span), Math.abs(command.accel));
						}

						tCurrent.origin.x += Math.round(command.start.x + (command.end.x - command.start.x) * currentRate);
						tCurrent.origin.y += Math.round(command.start.y + (command.end.y - command.start.y) * currentRate);
						renewFlag = true;
						break;
					}
				}
				// A finished non-looping relative move is collected here and dropped after the
				// iteration.
				if (actionMove.isAction() == false) {
					tActionMoveRemoveList.add(actionMove);
				}
			}
			for (TAction<TPoint> removeAction : tActionMoveRemoveList) {
				tActionMove.remove(removeAction);
			}
			tActionMoveRemoveList.clear();
		}
		// A null offset means no shake contribution this tick; quake below works the same way and
		// stacks on top.
		TPoint shake = tShake.get(currentTime);
		if (shake != null) {
			tCurrent.origin.x += shake.x;
			tCurrent.origin.y += shake.y;
			renewFlag = true;
		}

		TPoint quake = tQuake.get(currentTime);
		if (quake != null) {
			tCurrent.origin.x += quake.x;
			tCurrent.origin.y += quake.y;
			renewFlag = true;
		}

		// サイズ
		while (tScale.isAction() == true) {
			TAction<TFPoint>.Command command = tScale.get();
			if (currentTime >= command.endTime) {
				tScale.next();
				if (tScale.loop == true && tScale.get().startTime + 10000 < currentTime) {
					tScale.refresh(currentTime);
				}
				renewFlag = true;
			} else {
				float currentRate;
				float span = command.endTime - command.startTime;
				float point = currentTime - command.startTime;
				if (command.accel == 1 || command.accel == 0) {
					currentRate = point / span;
				} else if (command.accel > 0) {
					currentRate = (float)Math.pow(point / span, command.accel);
				} else {
					currentRate = 1f - (float)Math.pow(1f - (point / span), Math.abs(command.accel));
				}

				tCurrent.scale.x = command.start.x + (command.end.x - command.start.x) * currentRate;
				tCurrent.scale.y = command.start.y + (command.end.y - command.start.y) * currentRate;
				renewFlag = true;
				break;
			}
		}
		if (tScale.isAction() == false) {
			tCurrent.scale.x = tStatus.scale.x;
			tCurrent.scale.y = tStatus.scale.y;
		}
		// 回転
		while (tRotate.isAction() == true) {
			TAction<Integer>.Command command = tRotate.get();
			if (currentTime >= command.endTime) {
				tRotate.next();
				if (tRotate.loop == true && tRotate.get().startTime + 10000 < currentTime) {
					tRotate.refresh(currentTime);
				}
				renewFlag = true;
			} else {
				float currentRate;
				float span = command.endTime - command.startTime;
				float point = currentTime - command.startTime;
				if (command.accel == 1 || command.accel == 0) {
					currentRate = point / span;
				} else if (command.accel > 0) {
					currentRate = (float)Math.pow(point / span, command.accel);
				} else {
					currentRate = 1f - (float)Math.pow(1f - (point / span), Math.abs(command.accel));
				}

				tCurrent.rotate = command.start + (command.end - command.start) * currentRate;
				renewFlag = true;
				break;
			}
		}
		if (tRotate.isAction() == false) {
			tCurrent.rotate = tStatus.rotate;
		}
		// 透明度
		while (tOpacity.isAction() == true) {
			TAction<Integer>.Command command = tOpacity.get();
			if (currentTime >= command.endTime) {
				tOpacity.next();
				if (tOpacity.loop == true && tOpacity.get().startTime + 10000 < currentTime) {
					tOpacity.refresh(currentTime);
				}
				renewFlag = true;
				// アクションがなくなり、消えた場合削除リストに追加
				if (afterDelete == true && tOpacity.isAction() == false && tStatus.opacity == 0) {
					avg.tCanvasDelta.deleteList.add(layerId);
				}
			} else {
				float currentRate;
				float span = command.endTime - command.startTime;
				float point = currentTime - command.startTime;
				if (command.accel == 1 || command.accel == 0) {
					currentRate = point / span;
				} else if (command.accel > 0) {
					currentRate = (float)Math.pow(point / span, command.accel);
				} else {
					currentRate = 1f - (float)Math.pow(1f - (point / span), Math.abs(command.accel));
				}

				tCurrent.opacity = Math.round(command.start + (command.end - command.start) * currentRate);
				renewFlag = true;
				break;
			}
		}
		if (tOpacity.isAction() == false) {
			tCurrent.opacity = tStatus.opacity;
		}
		// カメラ
		if (avg.tCanvasDelta.cameraOffsetX != 0 || avg.tCanvasDelta.cameraOffsetY != 0) {
			renewFlag = true;
		}
		// トランジション
		if (tTrans != null) {
			if (tTrans.isFinish(currentTime) == false) {
				if (tTrans.x != null) {
					tCurrent.origin.x += tTrans.x.get(currentTime);
				}
				if (tTrans.y != null) {
					tCurrent.origin.y += tTrans.y.get(currentTime);
				}
				if (tTrans.sx != null) {
					tCurrent.scale.x *= tTrans.sx.get(currentTime);
				}
				if (tTrans.sy != null) {
					tCurrent.scale.y *= tTrans.sy.get(currentTime);
				}
				if (tTrans.o != null) {
					tCurrent.opacity = Math.round(tTrans.o.get(currentTime));
				}
			} else {
				// transの終了時にopacityが変化する場合はそのまま外部へ
				if(tTrans.o != null && tTrans.o.end == 0) {
					avg.tCanvasDelta.hideLayer(layerId);
				}
				tTrans = null;
			}
			// Set on every tick while a transition exists, including the tick that removes it.
			renewFlag = true;
		}
		// A "-" result ends the animation for good; a frame name is applied unless anim-skip is
		// enabled and the game is skipping, in which case the frame is dropped and the current
		// image stays.
		if (tAnim != null) {
			String filename = tAnim.tick(currentTime);
			if ("-".equals(filename)) {
				tAnim = null;
			} else if (filename != null && (avg.globaldata.environment.getAnimOffSkipping() == false || avg.isSkip() == false)) {
				setFilename(filename);
			}
		}
		// Particle mode: each tick adds a particle with chance 1 in 10 (1 in 15 for mode 3), since
		// (int)(random*freq) equals 1 for one of freq equal buckets, capped at 50 live particles;
		// particles whose tick returns false are removed through the iterator.
		if (tStatus.snow > 0) {
			int freq = 10;
			if (tStatus.snow == 3) {
				freq = 15;
			}
			if ((int)(Math.random() * freq) == 1 && snowList.size() < 50) {
				// Particles keep their own clock on SystemClock.uptimeMillis rather than
				// currentTime.
				snowList.add(new TSnow(tStatus.snow, SystemClock.uptimeMillis()));
			}
			Iterator<TSnow> iter = snowList.iterator();
			while (iter.hasNext()) {
				if (iter.next().tick() == false) {
					iter.remove();
				}
			}
			renewFlag = true;
		}
		return renewFlag;
	}

	/**
	 * Draws the layer from tCurrent when visible, loading the bitmap on demand; when hidden it
	 * releases the bitmaps and empties the base move, scale, rotation, opacity, shake and quake
	 * queues, leaving relative moves untouched. Every path clears renewFlag except the early
	 * return when a mask cannot be loaded.
	 */
	public void render(Canvas canvas) {
		if (tStatus.visible == true) {
			loadImage();
			// A missing file leaves image null (loadImage then clears the filename), so nothing is
			// drawn until a new filename is set.
			if (image == null) {
				renewFlag = false;
				return;
			}
			// Size uses the magnitude of the scale; the sign is handled by checkImage, which
			// mirrors the bitmap.
			float scaleX = Math.abs(tCurrent.scale.x);
			float scaleY = Math.abs(tCurrent.scale.y);
			// Particle mode draws the one bitmap once per particle at the particle's own position,
			// size and alpha, ignoring the layer's origin, scale, rotation and opacity.
			if (tStatus.snow > 0) {
				int savedcount = canvas.getSaveCount();
				canvas.save();
				drawable.setAntiAlias(false);
				for (TSnow snow : snowList) {
					int width = (int)(image.getWidth() * snow.size);
					int height = (int)(image.getHeight() * snow.size);
					drawable.setAlpha(snow.alpha);
					drawable.setBounds(snow.x, snow.y, snow.x + width, snow.y + height);
					if (snow.mode == 3) {
						// Mode 3 particles spin about their own centre; the rotation is undone
						// after each draw so the next particle starts unrotated.
						canvas.rotate(snow.rotate, snow.x + width/2, snow.y + height/2);
						drawable.draw(canvas);
						canvas.rotate(-snow.rotate, snow.x + width/2, snow.y + height/2);
					} else {
						drawable.draw(canvas);
					}
				}
				canvas.restoreToCount(savedcount);
				renewFlag = false;
				return;
			}
			float offsetX = 0;
			float offsetY = 0;
			// A layer with a known owner is positioned relative to that owner's drawn origin; an
			// unknown owner id gives no offset.
			if (tStatus.ownerId != null && avg.tCanvasDelta.layerMap.containsKey(tStatus.ownerId)) {
				TImageDelta imageDelta = avg.tCanvasDelta.layerMap.get(tStatus.ownerId);
				offsetX = imageDelta.tCurrent.origin.x;
				offsetY = imageDelta.tCurrent.origin.y;
			}
			float centerx;
			float centery;
			float centerscaledwidth;
			float centerscaledheight;
			// In camera mode the position is taken relative to cameraX/cameraY and multiplied by
			// canvasScale times cameraScale, while the half-size is multiplied only by
			// cameraScale. Origin 100, camera at 40, canvasScale 1 and cameraScale 2 give centerx
			// (100 - 40) * 2 = 120.
			if (tStatus.camera == true) {	// カメラ座標指定時
				float scale = avg.tScreenStatus.canvasScale * avg.tCanvasDelta.cameraScale;
				centerx = (tCurrent.origin.x + offsetX - avg.tCanvasDelta.cameraX) * scale;
				centery = (tCurrent.origin.y + offsetY - avg.tCanvasDelta.cameraY) * scale;
				centerscaledwidth = image.getWidth() * scaleX * avg.tCanvasDelta.cameraScale / 2f;
				centerscaledheight = image.getHeight() * scaleY * avg.tCanvasDelta.cameraScale;
			} else {
				float scale = avg.tScreenStatus.canvasScale;
				centerx = (tCurrent.origin.x + offsetX) * scale;
				centery = (tCurrent.origin.y + offsetY) * scale;
				centerscaledwidth = image.getWidth() * scaleX / 2f;
				centerscaledheight = image.getHeight() * scaleY;
			}
			// Halves the height here for both branches; the width was halved inside each branch.
			centerscaledheight /= 2f;
			float top;
			float left;
			float right;
			float bottom;
			// shift adds the camera offset to all four edges; topLeft makes (centerx, centery) the
			// top-left corner, otherwise it is the middle. A 200-wide image at scale 1, centerx 0
			// and canvas centre 480 gives left 380 and right 580 centred, or 480 and 680 with
			// topLeft.
			if (tStatus.shift == true) {
				if (tStatus.topLeft == true) {
					left = centerX + centerx + avg.tCanvasDelta.cameraOffsetX;
					right = centerX + centerx + centerscaledwidth * 2 + avg.tCanvasDelta.cameraOffsetX;
					top = centerY + centery + avg.tCanvasDelta.cameraOffsetY;
					bottom = centerY + centery + centerscaledheight * 2 + avg.tCanvasDelta.cameraOffsetY;
				} else {
					left = centerX + centerx - centerscaledwidth + avg.tCanvasDelta.cameraOffsetX;
					right = centerX + centerx + centerscaledwidth + avg.tCanvasDelta.cameraOffsetX;
					top = centerY + centery - centerscaledheight + avg.tCanvasDelta.cameraOffsetY;
					bottom = centerY + centery + centerscaledheight + avg.tCanvasDelta.cameraOffsetY;
				}
			} else {
				if (tStatus.topLeft == true) {
					left = centerX + centerx;
					right = centerX + centerx + centerscaledwidth * 2;
					top = centerY + centery;
					bottom = centerY + centery + centerscaledheight * 2;
				} else {
					left = centerX + centerx - centerscaledwidth;
					right = centerX + centerx + centerscaledwidth;
					top = centerY + centery - centerscaledheight;
					bottom = centerY + centery + centerscaledheight;
				}
			}
			// 座標の中心補正
			float centerpointx = tStatus.center.x * scaleX - tStatus.center.x;
			float centerpointy = tStatus.center.y * scaleY - tStatus.center.y;
			left -= centerpointx;
			right -= centerpointx;
			top -= centerpointy;
			bottom -= centerpointy;

			// Called with the signed scale; may reload and mirror the bitmap before it is drawn.
			checkImage(tCurrent.scale.x, tCurrent.scale.y);

			// The masked image is composed once and cached in maskimage; later frames only redraw
			// the cache, at (0,0) and mask size, until imageRecycle drops it.
			if (tStatus.maskname != null && tStatus.maskname.equals("") == false) {
				// マスク上をマスク合成して画像を生成
				if (maskimage == null) {
					// A missing mask file clears maskname and skips drawing this frame; the next
					// frame draws unmasked.
					Bitmap mask = avg.tStorageBeta.loadImage(tStatus.maskname);
					if (mask == null) {
						tStatus.maskname = null;
						return;
					}
					// OutOfMemory対応
					Canvas tempcanvas = null;
					int width = mask.getWidth();
					int height = mask.getHeight();
					try {
						// Tries ARGB_8888 first and, after an out-of-memory error and a GC
						// request, ARGB_4444 at half the memory; if both fail maskimage stays null
						// and composition is skipped.
						maskimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						tempcanvas = new Canvas(maskimage);
						maskdrawable = new BitmapDrawable(avg.getResources(), maskimage);
					} catch (OutOfMemoryError e) {
						System.gc();
						try {
							maskimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
							tempcanvas = new Canvas(maskimage);
							maskdrawable = new BitmapDrawable(avg.getResources(), maskimage);
						} catch (OutOfMemoryError e2) {
						}
					}
					if (maskimage != null) {
						// The layer is first drawn into a mask-sized buffer at the same bounds it
						// would have on screen, without rotation.
						drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
						drawable.setAntiAlias(false);
						drawable.setAlpha(tCurrent.opacity);
						drawable.draw(tempcanvas);
						int[] pixels1 = new int[width];
						int[] pixels2 = new int[width];
						for (int y = 0; y < height; y++) {
							mask.getPixels(pixels1, 0, width, 0, y, width, 1);
							maskimage.getPixels(pixels2, 0, width, 0, y, width, 1);
							for (int x = 0; x < width; x++) {
								// Each pixel's alpha becomes the mask's low byte (its blue
								// channel) times the drawn alpha, divided by 256 through the shift
								// and byte mask: mask 255 and alpha 255 give 65025, whose bits 8
								// to 15 land in the alpha byte as 254. Colour bits are kept.
								pixels2[x] = ((pixels1[x]&0x000000ff) * (pixels2[x]>>>24) << 16) & 0xff000000 | (pixels2[x] & 0x00ffffff);
							}
							maskimage.setPixels(pixels2, 0, width, 0, y, width, 1);
						}
					}
					// The source mask bitmap is released once composed; only the composite is
					// kept.
					mask.recycle();
				}
				if (tCurrent.opacity != 0) {
					maskdrawable.setBounds(0, 0, maskimage.getWidth(), maskimage.getHeight());
					maskdrawable.setAntiAlias(false);
					maskdrawable.setAlpha(tCurrent.opacity);
					maskdrawable.draw(canvas);
				}
			} else {
				// Fully transparent layers skip drawing entirely.
				if (tCurrent.opacity != 0) {
					int savedcount = canvas.getSaveCount();
					canvas.save();
					drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
					drawable.setAntiAlias(false);
					drawable.setAlpha(tCurrent.opacity);
					// The pivot is the middle of the drawn bounds plus the center offset times the
					// signed scale.
					float rotatecenterx = tStatus.center.x * tCurrent.scale.x;
					float rotatecentery = tStatus.center.y * tCurrent.scale.y;
					float centermovex = (right - left) / 2f;
					float centermovey = (bottom - top) / 2f;
					canvas.rotate(tCurrent.rotate, left + centermovex + rotatecenterx, top + centermovey + rotatecentery);
					drawable.draw(canvas);
					// Restoring to the saved count undoes the rotation for later layers drawn on
					// the same canvas.
					canvas.restoreToCount(savedcount);
				}
			}
		} else {
			imageRecycle();
			tMove.clear();
			tScale.clear();
			tRotate.clear();
			tOpacity.clear();
			tShake.clear();
			tQuake.clear();
		}
		renewFlag = false;
	}

	/**
	 * Loads only when no bitmap is cached; resetting matrixx/matrixy to 1 records that the fresh
	 * bitmap is unmirrored, so checkImage mirrors it again if the scale is negative. A failed load
	 * clears filename so later frames stop retrying.
	 */
	private void loadImage() {
		if (image == null && tStatus.filename != null) {
			imageRecycle();
			image = avg.tStorageBeta.loadImage(tStatus.filename);
			matrixx = 1f;
			matrixy = 1f;
			if (image == null) {
				tStatus.filename = null;
				return;
			}
			drawable = new BitmapDrawable(avg.getResources(), image);
			renewFlag = true;
		}
	}
	/**
	 * Snapshots the canvas back image into this layer's own bitmap and resets the layer to origin
	 * 0, scale 1, no rotation and full opacity. Creation tries ARGB_8888, then ARGB_4444 after an
	 * out-of-memory error.
	 */
	public void capture() {
		imageRecycle();
		// OutOfMemory対応
		try {
			image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e2) {
			}
		}
		Canvas tempcanvas = new Canvas(image);
		tempcanvas.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);
		drawable = new BitmapDrawable(avg.getResources(), image);
		renewFlag = true;
		tStatus.filename = "capture";
		setXY(0, 0);
		setScale(1f);
		setRotate(0);
		setOpacity(255);
	}
	/**
	 * Mirrors the bitmap when the sign of either scale axis differs from the sign already applied,
	 * and returns early when all four checks leave matrixx and matrixy as they were. The flip
	 * reloads the file from storage and applies preScale(matrixx, matrixy), so an x scale of -1
	 * yields a horizontally mirrored copy; the unflipped source is recycled when createBitmap
	 * returned a new bitmap.
	 */
	private void checkImage(float x, float y) {
		boolean modify = false;
		if (x >= 0 && matrixx < 0) {
			matrixx = 1.0f;
			modify = true;
		}
		if (x < 0 && matrixx >= 0) {
			matrixx = -1.0f;
			modify = true;
		}
		if (y >= 0 && matrixy < 0) {
			matrixy = 1.0f;
			modify = true;
		}
		if (y < 0 && matrixy >= 0) {
			matrixy = -1.0f;
			modify = true;
		} else if (modify == false) {
			return;
		}
		if (tStatus.filename != null) {
			imageRecycle();
			Bitmap bitmap = avg.tStorageBeta.loadImage(tStatus.filename);
			if (bitmap == null) {
				tStatus.filename = null;
				return;
			}
			Matrix matrix = new Matrix();
			matrix.preScale(matrixx, matrixy);
			image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			if (bitmap != image) bitmap.recycle();
			drawable = new BitmapDrawable(avg.getResources(), image);
			renewFlag = true;
		}
	}

	/**
	 * Releases the bitmaps and resets the whole layer to its default state.
	 */
	public void destroyImage() {
		imageRecycle();
		initialize();
	}
	/**
	 * Frees the bitmaps and nulls the references, so the next render reloads the image and
	 * recomposes any mask.
	 */
	public void imageRecycle() {
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (drawable != null) {
			if (drawable.getBitmap() != null) {
				drawable.getBitmap().recycle();
			}
			drawable = null;
		}
		if (maskimage != null) {
			maskimage.recycle();
			maskimage = null;
		}
		if (maskdrawable != null) {
			if (maskdrawable.getBitmap() != null) {
				maskdrawable.getBitmap().recycle();
			}
			maskdrawable = null;
		}
	}

	/**
	 * Always drops the cached bitmap, even for the same name, so the file is reloaded on the next
	 * render; only a different name marks the layer dirty.
	 */
	public void setFilename(String filename) {
		if (filename.equals(tStatus.filename) == false) {
			renewFlag = true;
		}
		tStatus.setFilename(filename);
		imageRecycle();
	}
	public String getFilename () {
		return tStatus.filename;
	}
	/**
	 * Clearing the cache forces the mask composite to be rebuilt on the next render.
	 */
	public void setMask(String mask) {
		tStatus.maskname = mask;
		imageRecycle();
	}
	public void setOwnerId(String ownerId) {
		tStatus.ownerId = ownerId;
	}
	/**
	 * Starts the named transition preset if the script defines it; unknown names are ignored. For
	 * character layers whose filename is longer than three characters, the third character scales
	 * the preset's x and y offsets: '0' by 0.6, '2' by 1.5, anything else by 1. A negative time
	 * uses the preset's own duration.
	 */
	public void setShow(String transparams, int time, long startTime) {
		if (avg.tScript.tTransParams.containsKey(transparams)) {
			float mod = 1f;
			if (tStatus.ischaracter == true && tStatus.filename.length() > 3) {
				switch (tStatus.filename.charAt(2)) {
					case '0':
						mod = 0.6f; break;
					case '2':
						mod = 1.5f; break;
					default:
						mod = 1.0f; break;
				}
			}
			tTrans = new TTrans(avg.tScript.tTransParams.get(transparams), time, startTime, mod);
		}
	}
	/**
	 * Sets the position at once and cancels the base move queue; relative moves keep running on
	 * top.
	 */
	public void setXY(int x, int y) {
		if (tCurrent.origin.x != x || tCurrent.origin.y != y) {
			renewFlag = true;
		}
		tCurrent.origin.x = tStatus.origin.x = x;
		tCurrent.origin.y = tStatus.origin.y = y;
		tMove.clear();		// 位置が直接指定された場合アクションを終了させる
	}
	public TPoint getXY () {
		return tStatus.origin;
	}
	public void setScale(float scale) {
		setScale(scale, scale);
	}
	/**
	 * Writes both resting and drawn scale and cancels any scale tween.
	 */
	public void setScale(float x, float y) {
		if (tStatus.scale.x != x || tStatus.scale.y != y) {
			renewFlag = true;
		}
		tCurrent.scale.x = tStatus.scale.x = x;
		tCurrent.scale.y = tStatus.scale.y = y;
		tScale.clear();		// 倍率が直接指定された場合アクションを終了させる
	}
	public TFPoint getScale() {
		return tStatus.scale;
	}
	public void setRotate(int rotate) {
		if (tStatus.rotate != rotate) {
			renewFlag = true;
		}
		tCurrent.rotate = tStatus.rotate = rotate;
		tRotate.clear();	// 回転が直接指定された場合アクションを終了させる

	}
	public int getRotate() {
		return tStatus.rotate;
	}
	public void setOpacity(int opacity) {
		if (tStatus.opacity != opacity) {
			renewFlag = true;
		}
		tCurrent.opacity = tStatus.opacity = opacity;
		tOpacity.clear();	// 透明度が直接指定された場合アクションを終了させる
	}
	public int getOpacity() {
		return tStatus.opacity;
	}
	public void setCenter(int x, int y) {
		tStatus.center.x = x;
		tStatus.center.y = y;
	}

	public void setMove(int x, int y, int time, long currentTime, boolean immediate) {
		setMove(x, y, time, 1, currentTime, immediate);
	}
	/**
	 * Queues a move to (x, y) starting where the last queued segment ends, or from the resting
	 * origin if none is queued. With immediate true the resting origin becomes the target at once,
	 * so the layer stays there after the queue empties; the drawn position is also set now but
	 * tick overwrites it while the queue runs.
	 */
	public void setMove(int x, int y, int time, int accel, long currentTime, boolean immediate) {
		TAction<TPoint>.Command c = tMove.getLast();
		if (c == null) {
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(x, y), time, currentTime, accel);
		} else {
			tMove.add(c.end, new TPoint(x, y), time, currentTime, accel);
		}
		if (immediate == true) {
			tCurrent.origin.x = tStatus.origin.x = x;
			tCurrent.origin.y = tStatus.origin.y = y;
		}
	}
	public void setMoveOffset(int x, int y, int time, long currentTime, boolean immediate) {
		setMoveOffset(x, y, time, 1, currentTime, immediate);
	}
	/**
	 * Like setMove, but the target is relative to the last queued end point or the resting origin:
	 * a queued end of (100, 50) and offset (20, -10) queues (100, 50) to (120, 40). immediate
	 * moves only the resting origin by the offset.
	 */
	public void setMoveOffset(int x, int y, int time, int accel, long currentTime, boolean immediate) {
		TAction<TPoint>.Command c = tMove.getLast();
		if (c == null) {
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(tStatus.origin.x + x, tStatus.origin.y + y), time, currentTime, accel);
		} else {
			tMove.add(c.end, new TPoint(c.end.x + x, c.end.y + y), time, currentTime, accel);
		}
		if (immediate == true) {
			tStatus.origin.x += x;
			tStatus.origin.y += y;
		}
	}
	/**
	 * Adds an independent relative path: each entry is "x,y,time[,accel]" with every field
	 * evaluated as a script expression, entries with fewer than three fields become a zero-length
	 * step to (0, 0), and the first segment starts at (0, 0) so the path is an offset added to the
	 * base position by tick.
	 */
	public void setActionMove(List<String> moveList, boolean endless, long currentTime) {
		TAction<TPoint> action = new TAction<TPoint>();
		action.loop = endless;
		tActionMove.add(action);
		for (String line : moveList) {
			String[] params = line.split(",");
			int x = 0, y = 0, time = 0;
			int accel = 1;
			if (params.length >= 3) {
				x = avg.tScript.getExpression(params[0]);
				y = avg.tScript.getExpression(params[1]);
				time = avg.tScript.getExpression(params[2]);
				if (params.length >= 4) {
					accel = avg.tScript.getExpression(params[3]);
				}
			}
			TAction<TPoint>.Command c = action.getLast();
			if (c == null) {
				action.add(new TPoint(0, 0), new TPoint(x, y), time, currentTime, accel);
			} else {
				action.add(c.end, new TPoint(x, y), time, currentTime, accel);
			}
		}
	}
	public void setScale(float scale, int time, int accel, long currentTime, boolean immediate) {
		setScale(scale, scale, time, accel, currentTime, immediate);
	}
	/**
	 * Chains a scale tween from the last queued end or the resting scale; immediate sets only the
	 * resting scale to the target.
	 */
	public void setScale(float x, float y, int time, int accel, long currentTime, boolean immediate) {
		TAction<TFPoint>.Command c = tScale.getLast();
		if (c == null) {
			tScale.add(new TFPoint(tStatus.scale.x, tStatus.scale.y), new TFPoint(x, y), time, currentTime, accel);
		} else {
			tScale.add(c.end, new TFPoint(x, y), time, currentTime, accel);
		}
		if (immediate == true) {
			tStatus.scale.x = x;
			tStatus.scale.y = y;
		}
	}
	/**
	 * Rotation tween, chained the same way; angles are ints in degrees as later passed to
	 * Canvas.rotate.
	 */
	public void setRotate(int rotate, int time, int accel, long currentTime, boolean immediate) {
		TAction<Integer>.Command c = tRotate.getLast();
		if (c == null) {
			tRotate.add(tStatus.rotate, rotate, time, currentTime, accel);
		} else {
			tRotate.add(c.end, rotate, time, currentTime, accel);
		}
		if (immediate == true) {
			tStatus.rotate = rotate;
		}
	}
	/**
	 * Opacity tween chained from the last queued end; combined with setAfterDelete, fading to 0
	 * with immediate true removes the layer when the fade ends.
	 */
	public void setOpacity(int opacity, int time, int accel, long currentTime, boolean immediate) {
		TAction<Integer>.Command c = tOpacity.getLast();
		if (c == null) {
			tOpacity.add(tStatus.opacity, opacity, time, currentTime, accel);
		} else {
			tOpacity.add(c.end, opacity, time, currentTime, accel);
		}
		if (immediate == true) {
			tStatus.opacity = opacity;
		}
	}
	public void setShake(int vertical, int horizontal, int vinterval, int hinterval, int time, long currentTime) {
		tShake.set(vertical, horizontal, vinterval, hinterval, time, currentTime);
	}
	public void setQuake(int vertical, int horizontal, int interval, int time, long currentTime) {
		tQuake.set(vertical, horizontal, interval, time, currentTime);
	}

	/**
	 * Cancels the base move and every relative move. With immediate true the drawn position this
	 * frame, relative offsets included and truncated to ints, becomes the resting origin so the
	 * layer stays where it stopped instead of snapping back.
	 */
	public void stopMove(boolean immediate) {
		if (tMove.isAction() == true) {
			renewFlag = true;
		}
		tMove.clear();
		if (immediate == true) {
			setXY((int)tCurrent.origin.x, (int)tCurrent.origin.y);
		}
		for (TAction<TPoint> actionMove : tActionMove) {
			if (actionMove.isAction() == true) {
				renewFlag = true;
			}
		}
		tActionMove.clear();
	}
	public void stopScale(boolean immediate) {
		if (tScale.isAction() == true) {
			renewFlag = true;
		}
		tScale.clear();
		if (immediate == true) {
			setScale(tCurrent.scale.x, tCurrent.scale.y);
		}
	}
	public void stopRotate(boolean immediate) {
		if (tRotate.isAction() == true) {
			renewFlag = true;
		}
		tRotate.clear();
		if (immediate == true) {
			setRotate((int)tCurrent.rotate);
		}
	}
	public void stopOpacity(boolean immediate) {
		if (tOpacity.isAction() == true) {
			renewFlag = true;
		}
		tOpacity.clear();
		if (immediate == true) {
			setOpacity(tCurrent.opacity);
		}
	}
	/**
	 * Replaces any running frame animation; it starts on the following tick, since its first tick
	 * only records the time.
	 */
	public void setAnim(String file, int interval, String strings) {
		tAnim = new TAnim(file, interval, strings);
	}
	/**
	 * Shows the last numbered frame of the sequence, if any, before dropping the animation.
	 */
	public void stopAnim() {
		if (tAnim != null) {
			String filename = tAnim.stop();
			if (filename != null) {
				setFilename(filename);
			}
			tAnim = null;
		}
	}
	public void stopShake() {
		if (tShake.isAction() == true) {
			renewFlag = true;
		}
		tShake.clear();
	}
	public void stopQuake() {
		if (tQuake.isAction() == true) {
			renewFlag = true;
		}
		tQuake.clear();
	}
	/**
	 * Stops every queued effect and the frame animation; tTrans and particles are not touched
	 * here.
	 */
	public void stopAnimation(boolean immediate) {
		stopMove(immediate);
		stopScale(immediate);
		stopRotate(immediate);
		stopOpacity(immediate);
		stopAnim();
		stopShake();
		stopQuake();
	}
	/**
	 * Any call that clears the queue, such as setXY or stopMove, also turns looping off again.
	 */
	public void setMoveLoop(boolean endless) {
		tMove.loop = endless;
	}
	public void setScaleLoop(boolean endless) {
		tScale.loop = endless;
	}
	public void setRotateLoop(boolean endless) {
		tRotate.loop = endless;
	}
	public void setOpacityLoop(boolean endless) {
		tOpacity.loop = endless;
	}
	/**
	 * True while the base move or any relative move still has segments; looping queues never
	 * empty, so this stays true for them.
	 */
	public boolean isMove() {
		boolean b = false;
		for (TAction<TPoint> actionMove : tActionMove) {
			b |= actionMove.isAction();
		}
		return tMove.isAction() || b;
	}
	public boolean isScale() {
		return tScale.isAction();
	}
	public boolean isRotate() {
		return tRotate.isAction();
	}
	public boolean isOpacity() {
		return tOpacity.isAction();
	}
	/**
	 * Shake, quake, frame animation and particles are not counted here.
	 */
	public boolean isAnimation() {
		return isMove() || isScale() || isRotate() || isOpacity() || tTrans != null;
	}
	public void setLevel(int level) {
		if (tStatus.level != level) {
			renewFlag = true;
		}
		tStatus.level = level;
	}
	public int getLevel() {
		return tStatus.level;
	}
	public void setOrder(int order) {
		if (tStatus.order != order) {
			renewFlag = true;
		}
		tStatus.order = order;
	}
	public int getOrder() {
		return tStatus.order;
	}
	public void setIsCharacter(boolean ischaracter) {
		tStatus.ischaracter = ischaracter;
	}
	public boolean isCharacter() {
		return tStatus.ischaracter;
	}
	public void clearImage() {
		setVisible(false);
	}
	/**
	 * Inverted flags: setNocamera(true) turns camera coordinates off, setNoshift(true) turns the
	 * camera offset off.
	 */
	public void setNocamera(boolean camera) {
		tStatus.camera = !camera;
	}
	public void setNoshift(boolean noshift) {
		tStatus.shift = !noshift;
	}
	void setTopLeft(boolean topleft) {
		tStatus.topLeft = topleft;
	}
	/**
	 * For modes other than 3, seeds 30 particles with start clocks 9000 ms in the past staggered
	 * by 300 ms, so their first tick moves them between 9 s and 0.3 s along and the screen starts
	 * filled.
	 */
	void setSnow(int snow) {
		tStatus.snow = snow;
		if (tStatus.snow != 3) {
			// 既に雪が降っている状態を表現するため、時間をずらして30粒生成
			long baseTime = SystemClock.uptimeMillis() - 9000;
			for (int i=0; i<30; i++) {
				snowList.add(new TSnow(tStatus.snow, baseTime));
				baseTime += 300;
			}
		}
	}
	/**
	 * Restores the layer from a getParam string; returns false when fewer than nine fields are
	 * found. Queued effects in the string are added to whatever queues already exist.
	 */
	public boolean setParam(String text) {
		renewFlag = true;
		return tStatus.setParam(text);
	}
	public String getParam() {
		return tStatus.getParam();
	}

	public String getDebugString() {
		return "'" + tStatus.filename + "' (" + tStatus.origin.x + "," + tStatus.origin.y+ ") scale=(" + tStatus.scale.x + "," + tStatus.scale.y + ") rotate=" + tStatus.rotate + " alpha=" + tStatus.opacity + " level=" + tStatus.level + (tStatus.visible ? " visible" : "");
	}
	public void deleteTrans() {
		tTrans = null;
	}
	public void setAfterDelete() {
		afterDelete = true;
	}
	/**
	 * Per-frame drawn values, rebuilt by tick and read by render and by layers that name this one
	 * as owner.
	 */
	private class TCurrent {
		TFPoint origin = new TFPoint();
		TFPoint scale = new TFPoint();
		float rotate;
		int opacity;
		boolean visible;

		private void initialize() {
			origin.x = 0;
			origin.y = 0;
			scale.x = 1;
			scale.y = 1;
			rotate = 0;
			opacity = 255;
		}
	}
	/**
	 * Resting state that persists between tweens and is serialised by getParam.
	 */
	private class TStatus {
		String filename;
		String maskname;
		TPoint origin = new TPoint();
		TPoint center = new TPoint();
		TFPoint scale = new TFPoint();
		int rotate;
		int opacity;
		int level;
		int order;
		String ownerId;
		boolean ischaracter;
		boolean camera;
		boolean shift;
		boolean topLeft;
		int snow;
		boolean visible;

		private void initialize() {
			origin.x = 0;
			origin.y = 0;
			center.x = 0;
			center.y = 0;
			scale.x = 1;
			scale.y = 1;
			rotate = 0;
			opacity = 255;
			topLeft = false;
			snow = 0;
			visible = false;
		}

		private void setFilename(String filename) {
			this.filename = filename;
		}
		/**
		 * Splits on commas outside apostrophe-quoted runs and strips the quotes from a token that
		 * both starts and ends with one: "'a,b',1" gets a trailing comma and yields "a,b" and "1".
		 * Fields 0 to 18 are the fixed state in getParam order; each later field is one quoted
		 * action block.
		 */
		private boolean setParam(String text) {
			// 各セパレータで分割して読込
			if (text.charAt(text.length() - 1) != ',') {
				text = text + ",";
			}
			List<String> contents = new ArrayList<String>();
			int start = 0;
			boolean string = false;
			for (int i=0; i<text.length(); i++) {
				if (text.charAt(i) == '\'') {
					string = !string;
				} else if (string == false && text.charAt(i) == ',') {
					String content = text.substring(text.charAt(start) == '\'' && text.charAt(i - 1) == '\'' ? start + 1 : start, text.charAt(start) == '\'' && text.charAt(i - 1) == '\'' ? i - 1 : i);
					contents.add(content);
					start = i + 1;
				}
			}
			if (contents.size() >= 9) {
				setFilename(contents.get(0));
				// The literal "null" written by getParam for an absent mask or owner is read back
				// as null.
				maskname = "null".equals(contents.get(1)) ? null : contents.get(1);
				ownerId = "null".equals(contents.get(2)) ? null : contents.get(2);
				origin.x = Integer.parseInt(contents.get(3));
				origin.y = Integer.parseInt(contents.get(4));
				center.x = Integer.parseInt(contents.get(5));
				center.y = Integer.parseInt(contents.get(6));
				scale.x = Float.parseFloat(contents.get(7));
				scale.y = Float.parseFloat(contents.get(8));
				rotate = Integer.parseInt(contents.get(9));
				opacity = Integer.parseInt(contents.get(10));
				level = Integer.parseInt(contents.get(11));
				order = Integer.parseInt(contents.get(12));
				ischaracter = "true".equals(contents.get(13));
				camera = "true".equals(contents.get(14));
				shift = "true".equals(contents.get(15));
				topLeft = "true".equals(contents.get(16));
				snow = Integer.parseInt(contents.get(17));
				// Reseeds the 30 starting particles, as setSnow does when called by the script.
				if (snow > 0) {
					setSnow(snow);
				}
				visible = "true".equals(contents.get(18));
				// アクション表形式読み込み
				long currentTime = avg.currentTime;
				for (int i = 19; i < contents.size(); i++) {
					String action = contents.get(i);
					// An action block is its kind followed by ':'-separated segments, each a comma
					// list: start x, start y, end x, end y, duration, accel for moves and scale;
					// start, end, duration, accel for opacity and rotate.
					String[] actionContents = action.split(":");
					if ("move".equals(actionContents[0])) {
						for (int y=1; y<actionContents.length; y++) {
							String[] actionContent = actionContents[y].split(",");
							tMove.add(new TPoint(Integer.parseInt(actionContent[0]), Integer.parseInt(actionContent[1])), new TPoint(Integer.parseInt(actionContent[2]), Integer.parseInt(actionContent[3])), Integer.parseInt(actionContent[4]), currentTime, Integer.parseInt(actionContent[5]));
						}
						tMove.loop = true;
					} else if ("amove".equals(actionContents[0])) {
						TAction<TPoint> action2 = new TAction<TPoint>();
						for (int y=1; y<actionContents.length; y++) {
							String[] actionContent = actionContents[y].split(",");
							action2.add(new TPoint(Integer.parseInt(actionContent[0]), Integer.parseInt(actionContent[1])), new TPoint(Integer.parseInt(actionContent[2]), Integer.parseInt(actionContent[3])), Integer.parseInt(actionContent[4]), currentTime, Integer.parseInt(actionContent[5]));
						}
						action2.loop = true;
						tActionMove.add(action2);
					} else if ("scale".equals(actionContents[0])) {
						for (int y=1; y<actionContents.length; y++) {
							String[] actionContent = actionContents[y].split(",");
							tScale.add(new TFPoint(Float.parseFloat(actionContent[0]), Float.parseFloat(actionContent[1])), new TFPoint(Float.parseFloat(actionContent[2]), Float.parseFloat(actionContent[3])), Integer.parseInt(actionContent[4]), currentTime, Integer.parseInt(actionContent[5]));
						}
						tScale.loop = true;
					} else if ("opacity".equals(actionContents[0])) {
						for (int y=1; y<actionContents.length; y++) {
							String[] actionContent = actionContents[y].split(",");
							tOpacity.add(Integer.parseInt(actionContent[0]), Integer.parseInt(actionContent[1]), Integer.parseInt(actionContent[2]), currentTime, Integer.parseInt(actionContent[3]));
						}
						tOpacity.loop = true;
					} else if ("rotate".equals(actionContents[0])) {
						for (int y=1; y<actionContents.length; y++) {
							String[] actionContent = actionContents[y].split(",");
							tRotate.add(Integer.parseInt(actionContent[0]), Integer.parseInt(actionContent[1]), Integer.parseInt(actionContent[2]), currentTime, Integer.parseInt(actionContent[3]));
						}
						tRotate.loop = true;
					} else if ("anim".equals(actionContents[0])) {
						// The animation's command list contains commas, so the block is split once
						// after the kind and then into at most four fields: format, interval,
						// index and the untouched list.
						actionContents = contents.get(i).split(":", 2)[1].split(",", 4);
						tAnim = new TAnim(actionContents[0], Integer.parseInt(actionContents[1]), actionContents[3]);
						tAnim.restart(Integer.parseInt(actionContents[2]));
					} else if ("shake".equals(actionContents[0])) {	// 簡易実装（現在動作は保存しない）
						actionContents = actionContents[1].split(",");
						// Restored with time 0, matching getParam, which only writes shakes whose
						// start and end times are equal.
						tShake.set(Integer.parseInt(actionContents[0]), Integer.parseInt(actionContents[1]), Integer.parseInt(actionContents[2]), Integer.parseInt(actionContents[3]), 0, currentTime);
					} else if ("quake".equals(actionContents[0])) {	// 簡易実装（現在動作は保存しない）
						actionContents = actionContents[1].split(",");
						tQuake.set(Integer.parseInt(actionContents[0]), Integer.parseInt(actionContents[1]), Integer.parseInt(actionContents[2]), 0, currentTime);
					}
				}
				return true;
			} else {
				return false;
			}
		}
		/**
		 * Writes the fixed fields in the order setParam reads them, the filename quoted so commas
		 * in it survive, then one quoted block per active looping queue. Non-looping tweens are
		 * not saved, so restoring mid-tween drops them.
		 */
		private String getParam() {
			String text = "'" + filename + "'," + maskname + "," + ownerId + "," + origin.x + "," + origin.y + "," + center.x + "," + center.y + "," + scale.x + "," + scale.y + "," + rotate + "," + opacity + "," + level + "," + order + "," + ischaracter + "," + camera + "," + shift + "," + topLeft + "," + snow + "," + visible + ",";
			if (tMove.isAction() == true && tMove.loop == true) {
				text += "'move";
				for (TAction<TPoint>.Command command : tMove.command) {
					text += ":" + command.start.x + "," + command.start.y + "," + command.end.x + "," + command.end.y + "," + (command.endTime - command.startTime) + "," + command.accel;
				}
				text += "',";
			}
			for (TAction<TPoint> actionMove : tActionMove) {
				if (actionMove.isAction() == true && actionMove.loop == true) {
					text += "'amove";
					for (TAction<TPoint>.Command command : actionMove.command) {
						text += ":" + command.start.x + "," + command.start.y + "," + command.end.x + "," + command.end.y + "," + (command.endTime - command.startTime) + "," + command.accel;
					}
					text += "',";
				}
			}
			if (tScale.isAction() == true && tScale.loop == true) {
				text += "'scale";
				for (TAction<TFPoint>.Command command : tScale.command) {
					text += ":" + command.start.x + "," + command.start.y + "," + command.end.x + "," + command.end.y + "," + (command.endTime - command.startTime) + "," + command.accel;
				}
				text += "',";
			}
			if (tOpacity.isAction() == true && tOpacity.loop == true) {
				text += "'opacity";
				for (TAction<Integer>.Command command : tOpacity.command) {
					text += ":" + command.start + "," + command.end + "," + (command.endTime - command.startTime) + "," + command.accel;
				}
				text += "',";
			}
			if (tRotate.isAction() == true && tRotate.loop == true) {
				text += "'rotate";
				for (TAction<Integer>.Command command : tRotate.command) {
					text += ":" + command.start + "," + command.end + "," + (command.endTime - command.startTime) + "," + command.accel;
				}
				text += "',";
			}
			if (tAnim != null) {
				// params is the original comma list and index the position reached in it.
				text += "'anim:" + tAnim.fileformat + "," + tAnim.interval + "," + tAnim.index + "," + tAnim.params + "',";
				// lastTime, remainTimeは保存しない
			}
			if (tShake.isAction() == true && tShake.startTime == tShake.endTime) {
				text += "'shake:" + tShake.vertical + "," + tShake.horizontal + "," + tShake.vinterval + "," + tShake.hinterval + "',";
			}
			if (tQuake.isAction() == true && tQuake.startTime == tQuake.endTime) {
				text += "'quake:" + tQuake.vertical + "," + tQuake.horizontal + "," + tQuake.interval + "',";
			}
			return text;
		}
	}
	/**
	 * One preset transition: each property with different start and end values gets an Act over
	 * [startTime, endTime]; equal values leave it null.
	 */
	private class TTrans {
		Act x;
		Act y;
		Act sx;
		Act sy;
		Act o;
		long endTime;
		TTrans(TScript.TTransParams params, int time, long startTime, float mod) {
			// A negative time falls back to the preset's duration. Only the positional offsets are
			// scaled by mod.
			endTime = startTime + (time >= 0 ? time : params.time);
			if (params.startx != params.endx) {
				x = new Act(params.startx * mod, params.endx * mod, startTime, endTime, 0);
			}
			if (params.starty != params.endy) {
				y = new Act(params.starty * mod, params.endy * mod, startTime, endTime, 0);
			}
			if (params.startscalex != params.endscalex) {
				sx = new Act(params.startscalex, params.endscalex, startTime, endTime, 0);
			}
			if (params.startscaley != params.endscaley) {
				sy = new Act(params.startscaley, params.endscaley, startTime, endTime, 0);
			}
			if (params.startopacity != params.endopacity) {
				o = new Act(params.startopacity, params.endopacity, startTime, endTime, 0);
			}
		}
		private boolean isFinish(long currentTime) {
			if (currentTime >= endTime) {
				return true;
			}
			return false;
		}
		private class Act {
			float start;
			float end;
			long startTime;
			long endTime;
			int accel;
			Act(float start, float end, long startTime, long endTime, int accel) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
				this.accel = accel;
			}
			/**
			 * Past the end it returns the end value exactly. accel is 0 as built by TTrans, so the
			 * curve is linear: halfway between 0 and 200 gives 100.
			 */
			private float get(long currentTime) {
				if (currentTime < endTime) {
					float span = endTime - startTime;
					float point = currentTime - startTime;
					float currentRate;
					if (accel == 1 || accel == 0) {
						currentRate = point / span;
					} else if (accel > 0) {
						currentRate = (float)Math.pow(point / span, accel);
					} else {
						currentRate = 1f - (float)Math.pow(1f - (point / span), Math.abs(accel));
					}
					return start + (end - start) * currentRate;
				} else {
					return end;
				}
			}
		}
	}
	/**
	 * Ordered queue of timed segments for one property. The head is the running segment, and each
	 * new segment begins at the previous segment's end time, so segments play back to back.
	 */
	private class TAction<T> {
		private List<Command> command = new ArrayList<Command>();
		private boolean loop;

		private class Command {
			T start;
			T end;
			long startTime;
			long endTime;
			int accel;
			Command(T start, T end, long startTime, long endTime, int accel) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
				this.accel = accel;
			}
		}
		/**
		 * currentTime is used only for the first segment: adding 500 ms at time 1000 gives
		 * [1000,1500], and a following 300 ms segment gives [1500,1800] whatever time is passed.
		 */
		private void add(T start, T end, int time, long currentTime, int accel) {
			if (command.size() != 0) {
				currentTime = command.get(command.size() - 1).endTime;
			}
			command.add(new Command(start, end, currentTime, currentTime + time, accel));
		}
		private Command get() {
			if (command.size() == 0) {
				return null;
			}
			return command.get(0);
		}
		private Command getLast() {
			if (command.size() == 0) {
				return null;
			}
			return command.get(command.size() - 1);
		}
		/**
		 * Drops the head; with loop on it is re-timed to begin where the last remaining segment
		 * ends and appended, so the cycle repeats. A one-segment loop is pushed forward by its own
		 * length.
		 */
		private void next() {
			if (command.size() != 0) {
				Command c = command.get(0);
				command.remove(0);
				if (loop == true) {
					long offset;
					if (command.size() != 0) {
						offset = command.get(command.size() - 1).endTime - c.startTime;
					} else {
						offset = c.endTime - c.startTime;
					}
					c.startTime += offset;
					c.endTime += offset;
					command.add(c);
				}
			}
		}
		/**
		 * Shifts every segment by the same amount so the head starts at currentTime, keeping their
		 * spacing. Requires a non-empty queue.
		 */
		private void refresh(long currentTime) {
			long offset = currentTime - command.get(0).startTime;
			for (Command c : command) {
				c.startTime += offset;
				c.endTime += offset;
			}
			Command c = command.get(0);
		}

		/**
		 * Clearing also turns looping off.
		 */
		private void clear() {
			command.clear();
			loop = false;
		}
		private boolean isAction() {
			return command.size() != 0;
		}
	}
	/**
	 * Frame animation driven by a comma list of commands: a number selects a frame formatted into
	 * fileformat, '.' holds the current frame for one step, ':label' marks a jump target, '>label'
	 * jumps, '?flag`value`label' jumps when the local flag equals value, and '-' ends the
	 * animation.
	 */
	private class TAnim {
		String fileformat;
		int interval;
		String params;
		long lastTime;
		int remainTime;
		String[] coms;
		int index;
		TAnim(String file, int interval, String string) {
			this.fileformat = file;
			this.interval = interval;
			this.params = string;
			this.lastTime = -1;
			remainTime = 0;
			this.coms = string.split(",");
			index = 0;
		}
		/**
		 * Converts elapsed time into whole steps of interval, carrying the remainder to the next
		 * call: interval 100 and 250 ms elapsed give 2 steps with 50 ms carried. Only frames and
		 * '.' use a step; labels, jumps and conditions run without one. Returns the last frame
		 * name reached, null if none, or "-" at the end marker. The first call only records the
		 * time.
		 */
		String tick(long currentTime) {
			String filename = null;
			if (lastTime != -1) {
				int time = (int)(currentTime - lastTime);
				time += remainTime;
				int loop = time / interval;
				for (int i = 0; i < loop && index < coms.length; ) {
					String com = coms[index++];
					char c = com.charAt(0);
					if (c == '?') {
						String[] params = com.substring(1).split("`");
						if (avg.localdata.flags.getLocalFlag(TF.strToInt(params[0])) == TF.strToInt(params[1])) {
							jump(params[2]);
						}
					} else if (c == '.') {
						// 画像を変えずに1コマ進める
						i++;
					} else if (c == '>') {
						jump(com.substring(1));
					} else if (c == ':') {
						// 識別子は無視
					} else if (c == '-') {
						return "-";
					} else {
						filename = String.format(fileformat, TF.strToInt(com));
						i++;
					}
				}
				remainTime = time - loop * interval;
			}
			lastTime = currentTime;
			return filename;
		}

		/**
		 * Moves to the command after the matching ':' label; an unknown label leaves the index
		 * unchanged.
		 */
		void jump(String label) {
			for (int i=0; i<coms.length; i++) {
				if (':' == coms[i].charAt(0) && label.equals(coms[i].substring(1))) {
					index = i + 1;
					return;
				}
			}
		}
		String stop() {
			// 現時点で有効な画像があればそれを返し、なければnullを返す
			for (int i = (coms.length - 1); i >= 0; i--) {
				char c = coms[i].charAt(0);
				if (c >= '0' && c <= '9') {
					return String.format(fileformat, TF.strToInt(coms[i]));
				}
			}
			return null;
		}

		/**
		 * Used when restoring a saved animation; lastTime stays -1 so the first tick after restore
		 * only records the time.
		 */
		void restart(int index) {
			this.index = index;
		}
	}
	// 雪生成（雪、花、渦）
	private class TSnow {
		/**
		 * Each particle travels from (sx, sy) along angle by a length that grows from 0 to
		 * maxLength as currentTime counts down from maxTime.
		 */
		private int mode;
		private int sx;
		private int sy;
		private int maxLength;
		private int angle;

		/**
		 * lastTime, currentTime, liveTime and delayTime are all milliseconds on
		 * SystemClock.uptimeMillis.
		 */
		private long lastTime;
		private int currentLength;
		private int alpha;
		private int r;

		private int maxTime;
		private int currentTime;
		private int liveTime;
		private int delayTime;

		private int rotate;
		private int rotateDir;

		private int x;
		private int y;

		private float size;
		private float baseSize;

		/**
		 * Mode 1 starts above a random x and falls straight down over 10 to 18 s, lives 8 to 26 s,
		 * starts at alpha 192 with no fade-in, and is sized 1.5 minus fall time / 20000, so a 10 s
		 * fall draws at 1.0 and an 18 s fall at 0.6.
		 */
		TSnow(int mode, long lastTime) {
			this.mode = mode;
			this.lastTime = lastTime;
			// 雪
			if (mode == 1) {
				sx = (int)(Math.random() * avg.tScreenStatus.canvasWidth);
				sy = -50;
				angle = 90;
				maxLength = 600;

				alpha = 192;
				delayTime = 0;
				liveTime = ((int)(Math.random() * 10) + 4) * 2000;
				currentTime = ((int)(Math.random() * 5) + 5) * 2000;
				maxTime = currentTime;
				size = 1.0f - (float)currentTime / 20000 + 0.5f;
				// 蛇行用乱数
				r = (int) lastTime % 360;
			} else if (mode == 2) {
				// 花
				sx = 400;
				sy = 100;
				angle = (int)(Math.random() * 360);
				maxLength = 1500;

				alpha = 0;
				delayTime = (int)(Math.random() * 1000) + 1000;
				liveTime = ((int)(Math.random() * 10) + 4) * 1000;
				currentTime = ((int)(Math.random() * 5) + 10) * 2000;
				maxTime = currentTime;

				// Mode 2 starts at base size (flight time - 5000) / 20000, 0.75 for a 20000 ms
				// flight, and grows with distance in tick.
				baseSize = ((float)currentTime - 5000.0f) / 20000.0f;
				size = baseSize;
			} else if (mode == 3) {
				// 渦
				sx = 960;
				sy = 0;
				// Mode 3 heads down-left between 110 and 179 degrees from (960, 0) and turns one
				// degree per tick in a random direction, since rotateDir is -1 or 1.
				angle = (int)(Math.random() * 70) + 110;
				maxLength = 1500;

				alpha = 0;
				delayTime = (int)(Math.random() * 1000) + 1000;
				liveTime = 60000;	// 適当に大きめ
				currentTime = ((int)(Math.random() * 5) + 4) * 2000;
				maxTime = currentTime;
				size = 1.0f - (float)currentTime / 10000 + 0.5f;
				// 回転用乱数
				rotate = (int)(Math.random() * 360);
				rotateDir = ((int)(Math.random() * 2)) * 2 - 1;
			}
		}
		/**
		 * Advances all clocks by the real time since the last tick and returns false once the
		 * particle should be removed. For mode 1 with maxTime 10000, after 2500 ms currentLength
		 * is 600 * 2500 / 10000 = 150, so y = -50 + 150 = 100.
		 */
		boolean tick() {
			long time = SystemClock.uptimeMillis();
			int d = (int)(time - lastTime);
			lastTime = time;
			liveTime -= d;
			currentTime -= d;
			delayTime -= d;
			r += d / 10;
			// During the delay, alpha ramps from 0 to 128 over its last second: 300 ms left gives
			// 128 * 700 / 1000 = 89.
			if (delayTime > 0) {
				d = 1000 - delayTime;
				if (d > 0) {
					alpha = 128 * d / 1000;
				}
			}
			if (liveTime < 0) {
				alpha = 0;
				return false;
			} else if (liveTime < 1000) {
				alpha = 128 * liveTime / 1000;
			}

			currentLength = maxLength * (maxTime - currentTime) / maxTime;
			x = (int)(Math.cos(Math.toRadians(angle)) * currentLength) + sx;
			y = (int)(Math.sin(Math.toRadians(angle)) * currentLength) + sy;
			if (mode == 1) {
				if (y > avg.tScreenStatus.canvasHeight) {
					return false;
				}
				// Sideways wobble of at most 10 px, driven by r, which grows by a tenth of each
				// tick's elapsed milliseconds.
				x += (int)(Math.sin(Math.toRadians(r / 2)) * 10);
			} else if (mode == 2) {
				if (x < -30 || x > avg.tScreenStatus.canvasWidth || y < -30 || y > avg.tScreenStatus.canvasHeight) {
					return false;
				}
				// Mode 2 grows by up to 1.0 over its flight, from baseSize at the start to
				// baseSize + 1 at maxLength.
				size = baseSize + (float)currentLength / maxLength;
			} else if (mode == 3) {
				if (x < -30 || y > avg.tScreenStatus.canvasHeight) {
					return false;
				}
				size = baseSize + (float)currentLength / maxLength;
				rotate += rotateDir;
			}
			return true;
		}
	}
}
