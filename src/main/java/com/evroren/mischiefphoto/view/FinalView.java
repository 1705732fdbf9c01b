/*
 * Lets the user lay out a picture made of a background bitmap and up to three overlay bitmaps
 * (nose, hair and beard slots), each with its own centre, scale, angle and Matrix. Touches move,
 * pinch-scale or rotate whichever layer currentState selects. Each gesture step updates that
 * layer's fields, and handleMatrix rebuilds its Matrix and maps its corners into
 * rotateBitmapPoints, which onDraw uses to outline the layer and place the rotate handle. The
 * states array holds the overlay stacking order, and changeHandleState brings the newly selected
 * overlay to the top. initView creates the matrices and paints the other methods use, and
 * getBitmapForSave renders the same layout into an offscreen bitmap 1.5 times the view size.
 */
package com.evroren.mischiefphoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evroren.mischiefphoto.R;

public class FinalView extends View {
	/**
	 * 操作类型
	 */
	private final static int ROTATE = 22;
	private final static int SCALE = 23;
	private final static int TRANSLATE = 24;
	/**
	 * NONE means no gesture is active; onDraw draws the selection frame and rotate handle only in
	 * this state, so they disappear while a gesture runs.
	 */
	private final static int NONE = 25;
	/**
	 * SCALEUP and SCALEDOWN are never stored in currentAction; they only tell doScale whether to
	 * grow or shrink.
	 */
	private final static int SCALEUP = 26;
	private final static int SCALEDOWN = 27;
	/**
	 * 操作对象
	 */
	private final static int CHOICESONE = 38;
	/**
	 * Layer selectors: CHOICESONE is the background, CHOICESTWO the nose layer, CHOICESTHREE the
	 * hair layer and CHOICESFOUR the beard layer; any other value falls into the background branch
	 * of most methods.
	 */
	private final static int CHOICESTWO = 39;
	private final static int CHOICESTHREE = 40;
	private final static int CHOICESFOUR = 41;

	private Matrix currentMatrix = null;
	private Bitmap currentBitmap = null;

	/**
	 * 旋转图片
	 */
	private Bitmap rotateBitmap = null;
	private float currentBitmapWidth = 0;
	private float currentBitmapHeight = 0;
	/**
	 * Pixel size of the rotate handle image; it is used both to centre the image on the frame's
	 * first corner and as the size of the handle's touch hit box.
	 */
	private int rotateBitmapWidth = 0;
	private int rotateBitmapHeight = 0;
	/**
	 * 当前所要操作的middle点
	 */
	private float currentMiddleX = 0;
	private float currentMiddleY = 0;
	/**
	 * 上一次触点位置
	 */
	private float lastX = 0;
	/**
	 * Pointer position at the last ACTION_DOWN, advanced by each translate step; the rotate path
	 * reads it as the press origin for its 5-pixel start threshold.
	 */
	private float lastY = 0;

	/**
	 * 当前操作图片的角度
	 */
	private float currentAngle = 0;
	/**
	 * 两手指之间距离
	 */
	private float beforeLength = 0;
	/**
	 * Finger spacing in pixels at the last applied scale step (beforeLength) and at the current
	 * move (afterLength).
	 */
	private float afterLength = 0;
	/**
	 * 两手指距离差值
	 */
	private float gapLength = 0;
	/**
	 * 当前操作类型
	 */
	private int currentAction = NONE;
	/**
	 * 当前操作对象
	 */
	private int currentState = CHOICESONE;
	/**
	 * 图片状态保留
	 */
	private int[] states = new int[3];

	/**
	 * View size from onSizeChanged; it starts at 1, so getBitmapForSave called before layout makes
	 * a 1x1 bitmap ((int)(1 * 1.5) = 1).
	 */
	private int parentWidth = 1;
	private int parentHeight = 1;

	/**
	 * 上一次滑动的角度
	 */
	private float lastAngle = 0;
	/**
	 * 画笔
	 */
	private Paint paint;
	private Paint paintLines;

	private Context context;

	/**
	 * 背景图片
	 */
	private Bitmap bgBitmap;
	private float bgBitmapWidth;
	private float bgBitmapHeight;
	/**
	 * 鼻子图片
	 */
	private Bitmap noseBitmap;
	private float noseBitmapWidth;
	private float noseBitmapHeight;
	/**
	 * 头发图片
	 */
	private Bitmap hairBitmap;
	private float hairBitmapWidth;
	private float hairBitmapHeight;
	/**
	 * 胡子图片
	 */
	private Bitmap beardBitmap;
	private float beardBitmapWidth;
	private float beardBitmapHeight;

	/**
	 * 背景图片矩阵
	 */
	private Matrix bgMatrix;
	private float bgMiddleX;
	private float bgMiddleY;
	/**
	 * bgPoints and the other *Points arrays hold ten floats in bitmap coordinates: the top-left,
	 * top-right, bottom-right and bottom-left corners, then the centre, as x,y pairs.
	 */
	private float[] bgPoints;
	private float[] srcPoints;
	private float bgAngle;
	private float bgScaleSize;
	/**
	 * 鼻子图片矩阵
	 */
	private Matrix noseMatrix;
	private float noseMiddleX;
	private float noseMiddleY;
	private float[] nosePoints;
	private float noseAngle;
	private float noseScaleSize;
	/**
	 * 头发图片矩阵
	 */
	private Matrix hairMatrix;
	private float hairMiddleX;
	private float hairMiddleY;
	private float[] hairPoints;
	private float hairAngle;
	private float hairScaleSize;
	/**
	 * 胡子图片矩阵
	 */
	private Matrix beardMatrix;
	private float beardMiddleX;
	private float beardMiddleY;
	private float[] beardPoints;
	private float beardAngle;
	private float beardScaleSize;

	/**
	 * The selected layer's reference points after mapping through its Matrix, in view coordinates;
	 * pair 0-1 (top-left corner) positions the rotate handle and pairs 0-7 outline the frame. It
	 * needs ten floats to receive a full mapPoints result.
	 */
	private float[] rotateBitmapPoints;

	/**
	 * 防止图片未保存而返回退出
	 */
	private boolean isBitmapSaved = true;

	/**
	 * Used for layout inflation; bitmaps, matrices and paints stay null until initView runs.
	 */
	public FinalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初始化工作
	 */
	public void initView(Context context, Bitmap bgBitmap) {
		// Makes the background the selected layer at natural size with an identity matrix, loads
		// the rotate handle image, empties the three overlay slots and sets the stacking order.
		bgMatrix = new Matrix();
		this.bgBitmap = bgBitmap;
		rotateBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_rotate);
		rotateBitmapHeight = rotateBitmap.getHeight();
		rotateBitmapWidth = rotateBitmap.getWidth();
		bgBitmapWidth = bgBitmap.getWidth();
		bgBitmapHeight = bgBitmap.getHeight();
		bgMiddleX = bgBitmapWidth / 2;
		bgMiddleY = bgBitmapHeight / 2;
		bgPoints = new float[] { 0, 0, bgBitmapWidth, 0, bgBitmapWidth,
				bgBitmapHeight, 0, bgBitmapHeight, bgBitmapWidth / 2,
				bgBitmapHeight / 2 };
		// A copy, so mapping into rotateBitmapPoints later never overwrites the background's
		// reference corners.
		rotateBitmapPoints = bgPoints.clone();
		bgScaleSize = 1;
		paint = new Paint();
		paintLines = new Paint();
		paintLines.setColor(Color.GREEN);
		paintLines.setAntiAlias(true);
		// Overlay slots start empty with new identity matrices; setBitmap fills a slot later.
		noseBitmap = null;
		hairBitmap = null;
		beardBitmap = null;
		noseMatrix = new Matrix();
		hairMatrix = new Matrix();
		beardMatrix = new Matrix();
		currentState = CHOICESONE;
		// onDraw draws states[0] last, so this order stacks the nose over the hair over the beard.
		states[0] = CHOICESTWO;
		states[1] = CHOICESTHREE;
		states[2] = CHOICESFOUR;
		// A freshly initialised layout counts as unsaved.
		isBitmapSaved = false;
	}

	/**
	 * Paints the background first, then overlays from states[2] down to states[0], so states[0]
	 * ends on top; the frame and handle come last and only when no gesture is active.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, bgMatrix, paint);
		}
		for (int i = states.length - 1; i >= 0; i--) {
			if (states[i] == CHOICESTWO) {
				if (noseBitmap != null) {
					canvas.drawBitmap(noseBitmap, noseMatrix, paint);
				}
			} else if (states[i] == CHOICESTHREE) {
				if (hairBitmap != null) {
					canvas.drawBitmap(hairBitmap, hairMatrix, paint);
				}
			} else if (states[i] == CHOICESFOUR) {
				if (beardBitmap != null) {
					canvas.drawBitmap(beardBitmap, beardMatrix, paint);
				}
			}
		}
		if (currentAction == NONE) {
			drawLines(canvas);
			drawRotateBitmap(canvas);
		}
	}

	/**
	 * Turns the pointer stream into one gesture per press: a press on the rotate handle starts
	 * ROTATE, any other press starts TRANSLATE, and a second finger turns TRANSLATE into SCALE.
	 * Any touch, even one that changes nothing, marks the layout unsaved. Returning true keeps the
	 * view receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		isBitmapSaved = false;
		// Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			if (isRotateBitmapSelected((int) event.getX(), (int) event.getY())) {
				currentAction = ROTATE;
				// Seeds lastAngle so the first rotate step turns by the finger's change in angle,
				// not by its absolute angle.
				handleLastAngle(event);
			} else {
				currentAction = TRANSLATE;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Baseline spacing for the pinch; ROTATE keeps its mode, so a second finger during a
			// rotation switches doRotate to two-finger absolute angles.
			beforeLength = spacing(event);
			if (currentAction == TRANSLATE) {
				currentAction = SCALE;
			} else if (currentAction == ROTATE) {
				currentAction = ROTATE;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of several fingers ends a plain drag (TRANSLATE becomes NONE, so later
			// moves do nothing) but leaves ROTATE and SCALE running.
			if (currentAction == ROTATE) {
				currentAction = ROTATE;
			} else if (currentAction == SCALE) {
				currentAction = SCALE;
			} else {
				currentAction = NONE;
			}
			// Redraws so the frame and handle reappear when the mode has fallen to NONE.
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Last finger up: back to NONE and redraw, so the frame and handle show at the layer's
			// new position.
			currentAction = NONE;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			Log.e("mytest", "MMMMMMMMMMMMMMMMMMM");
			if (currentAction == TRANSLATE) {
				doTranslate(event);
			} else if (currentAction == ROTATE) {
				// Rotation starts only once the finger is more than 5 pixels from where it
				// pressed, because lastX/lastY are not advanced in rotate mode; a press at
				// (100,100) moving to (103,104) is exactly 5 and is ignored.
				float spaceRotate = spacingRotate(new Point((int) lastX,
						(int) lastY), new Point((int) event.getX(),
						(int) event.getY()));
				if (spaceRotate > 5) {
					doRotate(event);
				}
			} else if (currentAction == SCALE && event.getPointerCount() > 1) {
				// Pinch steps have a fixed size: any spacing change above 5 pixels multiplies by
				// 1.03 or 0.97, however large the change. beforeLength moves only when a step is
				// applied, so small drifts add up: 200 to 203 does nothing, then 207 gives a gap
				// of 7 and one 1.03 step, and 207 becomes the new baseline.
				afterLength = spacing(event);
				gapLength = afterLength - beforeLength;
				if (gapLength == 0) {
				} else if (Math.abs(gapLength) > 5f) {
					if (gapLength > 0) {
						doScale(event, SCALEUP);
					} else {
						doScale(event, SCALEDOWN);
					}
					beforeLength = afterLength;
				}
			}
			break;
		}
		return true;
	}

	/**
	 * 处理初始角度值
	 */
	private void handleLastAngle(MotionEvent event) {
		// Records the angle of the first pointer around the selected layer's centre, in
		// computeDegree's clockwise-from-up degrees; for the background the value stays unchanged
		// while two fingers are down.
		if (currentState == CHOICESTWO) {
			lastAngle = computeDegree(new Point((int) event.getX(),
					(int) event.getY()), new Point((int) noseMiddleX,
					(int) noseMiddleY));
		} else if (currentState == CHOICESTHREE) {
			lastAngle = computeDegree(new Point((int) event.getX(),
					(int) event.getY()), new Point((int) hairMiddleX,
					(int) hairMiddleY));
		} else if (currentState == CHOICESFOUR) {
			lastAngle = computeDegree(new Point((int) event.getX(),
					(int) event.getY()), new Point((int) beardMiddleX,
					(int) beardMiddleY));
		} else {
			if (event.getPointerCount() != 2) {
				lastAngle = computeDegree(new Point((int) event.getX(),
						(int) event.getY()), new Point((int) bgMiddleX,
						(int) bgMiddleY));
			}
		}
	}

	/**
	 * 平移
	 */
	private void doTranslate(MotionEvent event) {
		Log.e("mytest", "movemovemovemovemovemove");
		if (currentState == CHOICESTWO) {
			// Moves the selected layer's centre by the finger's movement since the previous event;
			// handleMatrix then rebuilds the matrix around the new centre.
			noseMiddleX += event.getX() - lastX;
			noseMiddleY += event.getY() - lastY;
		} else if (currentState == CHOICESTHREE) {
			hairMiddleX += event.getX() - lastX;
			hairMiddleY += event.getY() - lastY;
		} else if (currentState == CHOICESFOUR) {
			beardMiddleX += event.getX() - lastX;
			beardMiddleY += event.getY() - lastY;
		} else {
			bgMiddleX += event.getX() - lastX;
			bgMiddleY += event.getY() - lastY;
		}
		// Advancing the reference point makes each move relative; without it each event would add
		// the whole distance from the press point again.
		lastX = event.getX();
		lastY = event.getY();
		handleMatrix(TRANSLATE);
	}

	/**
	 * 旋转
	 */
	private void doRotate(MotionEvent event) {
		Log.e("mytest", "rotaterotaterotaterotaterotate");
		// One finger turns the layer by the change in the finger's angle about the layer's centre
		// since the last step. Two fingers replace the angle with the direction from the second
		// finger to the first, so the layer follows the line between them absolutely.
		if (currentState == CHOICESTWO) {
			if (event.getPointerCount() == 1) {
				noseAngle += computeDegree(new Point((int) event.getX(),
						(int) event.getY()), new Point((int) noseMiddleX,
						(int) noseMiddleY)) - lastAngle;
			} else if (event.getPointerCount() == 2) {
				noseAngle = computeDegree(new Point((int) event.getX(0),
						(int) event.getY(0)), new Point((int) event.getX(1),
						(int) event.getY(1)));
			}
		} else if (currentState == CHOICESTHREE) {
			if (event.getPointerCount() == 1) {
				hairAngle += computeDegree(new Point((int) event.getX(),
						(int) event.getY()), new Point((int) hairMiddleX,
						(int) hairMiddleY)) - lastAngle;
			} else if (event.getPointerCount() == 2) {
				hairAngle = computeDegree(new Point((int) event.getX(0),
						(int) event.getY(0)), new Point((int) event.getX(1),
						(int) event.getY(1)));
			}
		} else if (currentState == CHOICESFOUR) {
			if (event.getPointerCount() == 1) {
				beardAngle += computeDegree(new Point((int) event.getX(),
						(int) event.getY()), new Point((int) beardMiddleX,
						(int) beardMiddleY)) - lastAngle;
			} else if (event.getPointerCount() == 2) {
				beardAngle = computeDegree(new Point((int) event.getX(0),
						(int) event.getY(0)), new Point((int) event.getX(1),
						(int) event.getY(1)));
			}
		} else {
			if (event.getPointerCount() == 1) {
				bgAngle += computeDegree(new Point((int) event.getX(),
						(int) event.getY()), new Point((int) bgMiddleX,
						(int) bgMiddleY)) - lastAngle;
			} else if (event.getPointerCount() == 2) {
				bgAngle = computeDegree(new Point((int) event.getX(0),
						(int) event.getY(0)), new Point((int) event.getX(1),
						(int) event.getY(1)));
			}
		}
		// lastAngle is refreshed after the delta is applied, so the next step measures only new
		// motion.
		handleLastAngle(event);
		handleMatrix(ROTATE);
	}

	/**
	 * 缩放
	 */
	private void doScale(MotionEvent event, int state) {
		Log.e("mytest",
				"scalescalescalescalescalescalescalescale");
		// Each call scales the selected layer by a fixed factor; ten growing steps give 1.03^10 ≈
		// 1.344 and ten shrinking steps give 0.97^10 ≈ 0.737.
		float scale = 1;
		if (state == SCALEUP) {
			scale = 1.03f;
		} else {
			scale = 0.97f;
		}
		if (currentState == CHOICESTWO) {
			noseScaleSize *= scale;
		} else if (currentState == CHOICESTHREE) {
			hairScaleSize *= scale;
		} else if (currentState == CHOICESFOUR) {
			beardScaleSize *= scale;
		} else {
			bgScaleSize *= scale;
		}
		handleMatrix(SCALE);
	}

	/**
	 * 判断旋转按钮是否点中
	 */
	private boolean isRotateBitmapSelected(int evx, int evy) {
		// Builds a handle-sized box centred on the touch and tests whether the handle's centre
		// (the frame's top-left corner) lies in it, which is the same as the touch landing within
		// half the handle's width and height of that corner. Rect.contains includes the left and
		// top edges but not the right and bottom ones.
		Rect rect = new Rect(evx - rotateBitmapWidth / 2, evy
				- rotateBitmapHeight / 2, rotateBitmapWidth / 2 + evx,
				rotateBitmapHeight / 2 + evy);
		if (rotateBitmapPoints != null
				&& rect.contains((int) rotateBitmapPoints[0],
						(int) rotateBitmapPoints[1])) {
			return true;
		}
		return false;
	}

	/**
	 * 计算角度
	 */
	public float computeDegree(Point p1, Point p2) {
		// Returns the direction from p2 to p1 in degrees clockwise from straight up on screen (y
		// grows downward), from -180 to 180. asin gives -90..90 from the x share of the distance,
		// and the lower two quadrants are mirrored to reach beyond 90. p1 10 px right of p2 gives
		// 90, 10 px left gives -90, 10 px right and 10 px below gives 135, and 10 px straight
		// below gives -180 through the third branch.
		float tran_x = p1.x - p2.x;
		float tran_y = p1.y - p2.y;
		float degree = 0;
		float angle = (float) (Math.asin(tran_x
				/ Math.sqrt(tran_x * tran_x + tran_y * tran_y)) * 180 / Math.PI);
		// Identical points give 0/0, so asin yields NaN and the method returns 0.
		if (!Float.isNaN(angle)) {
			if (tran_x >= 0 && tran_y <= 0) { // 第一象限
				degree = angle;
			} else if (tran_x <= 0 && tran_y <= 0) { // 第二象限
				degree = angle;
			} else if (tran_x <= 0 && tran_y >= 0) { // 第三象限
				degree = -180 - angle;
			} else if (tran_x >= 0 && tran_y >= 0) { // 第四象限
				degree = 180 - angle;
			}
		}
		return degree;
	}

	/**
	 * 计算两触点之间的距离
	 */
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers; 0 when fewer than two are down.
		float result = 0;
		if (event.getPointerCount() <= 1) {

		} else {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			result = FloatMath.sqrt(x * x + y * y);
		}
		return result;
	}

	/**
	 * Straight-line distance between two integer points, used for the rotate start threshold.
	 */
	private float spacingRotate(Point point1, Point point2) {
		float x = point1.x - point2.x;
		float y = point1.y - point2.y;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 矩阵参数处理
	 */
	public void handleMatrix(int action) {
		// Rebuilds only the selected layer's Matrix from its centre, scale and angle, then maps
		// that layer's reference points into rotateBitmapPoints for the frame and handle. A layer
		// without a bitmap skips the rebuild but still has its points mapped.
		isBitmapSaved = false;
		if (currentState == CHOICESTWO) {
			if (noseBitmap != null) {
				// The steps run in this order: translate so the bitmap's centre lands on the
				// stored centre, then scale and rotate about that centre, which keeps the centre
				// fixed. A 100x60 nose with centre (300,400) and scale 2 is moved by (250,370) and
				// then spans 200..400 by 340..460 before rotation.
				noseMatrix.reset();
				noseMatrix
						.postTranslate(noseMiddleX - noseBitmapWidth / 2,
								noseMiddleY - noseBitmapHeight / 2);
				noseMatrix.postScale(noseScaleSize, noseScaleSize, noseMiddleX,
						noseMiddleY);
				noseMatrix.postRotate(noseAngle, noseMiddleX, noseMiddleY);
			}
			if (nosePoints != null) {
				noseMatrix.mapPoints(rotateBitmapPoints, nosePoints);
			}
		} else if (currentState == CHOICESTHREE) {
			if (hairBitmap != null) {
				hairMatrix.reset();
				hairMatrix
						.postTranslate(hairMiddleX - hairBitmapWidth / 2,
								hairMiddleY - hairBitmapHeight / 2);
				hairMatrix.postScale(hairScaleSize, hairScaleSize, hairMiddleX,
						hairMiddleY);
				hairMatrix.postRotate(hairAngle, hairMiddleX, hairMiddleY);
			}
			if (hairPoints != null) {
				hairMatrix.mapPoints(rotateBitmapPoints, hairPoints);
			}
		} else if (currentState == CHOICESFOUR) {
			if (beardBitmap != null) {
				beardMatrix.reset();
				beardMatrix.postTranslate(beardMiddleX - beardBitmapWidth / 2,
						beardMiddleY - beardBitmapHeight / 2);
				beardMatrix.postScale(beardScaleSize, beardScaleSize,
						beardMiddleX, beardMiddleY);
				beardMatrix.postRotate(beardAngle, beardMiddleX, beardMiddleY);
			}
			if (beardPoints != null) {
				beardMatrix.mapPoints(rotateBitmapPoints, beardPoints);
			}
		} else {
			if (bgBitmap != null) {
				bgMatrix.reset();
				bgMatrix.postTranslate(bgMiddleX - bgBitmapWidth / 2, bgMiddleY
						- bgBitmapHeight / 2);
				bgMatrix.postScale(bgScaleSize, bgScaleSize, bgMiddleX,
						bgMiddleY);
				bgMatrix.postRotate(bgAngle, bgMiddleX, bgMiddleY);
			}
			if (bgPoints != null) {
				bgMatrix.mapPoints(rotateBitmapPoints, bgPoints);
			}
		}
		invalidate();
	}

	/**
	 * 绘制矩形框
	 */
	private void drawLines(Canvas canvas) {
		// Draws the four edges between the mapped corners, only when the selected layer has a
		// bitmap; the centre pair at indices 8-9 is not used here.
		float[] points = rotateBitmapPoints;
		if (points != null
				&& ((currentState == CHOICESTWO && noseBitmap != null)
						|| (currentState == CHOICESTHREE && hairBitmap != null)
						|| (currentState == CHOICESFOUR && beardBitmap != null)
						|| (currentState == CHOICESONE && bgBitmap != null))) {
			canvas.drawLine(points[0], points[1], points[2], points[3], paintLines);
			canvas.drawLine(points[2], points[3], points[4], points[5], paintLines);
			canvas.drawLine(points[4], points[5], points[6], points[7], paintLines);
			canvas.drawLine(points[0], points[1], points[6], points[7], paintLines);
		}
	}

	/**
	 * 绘制旋转按钮
	 */
	private void drawRotateBitmap(Canvas canvas) {
		// Centres the handle image on the first mapped corner, the same point
		// isRotateBitmapSelected tests, and only when the selected layer has a bitmap.
		if (currentState == CHOICESTWO) {
			if (noseBitmap != null) {
				canvas.drawBitmap(rotateBitmap, rotateBitmapPoints[0]
						- rotateBitmapWidth / 2, rotateBitmapPoints[1]
						- rotateBitmapHeight / 2, paint);
			}
		} else if (currentState == CHOICESTHREE) {
			if (hairBitmap != null) {
				canvas.drawBitmap(rotateBitmap, rotateBitmapPoints[0]
						- rotateBitmapWidth / 2, rotateBitmapPoints[1]
						- rotateBitmapHeight / 2, paint);
			}
		} else if (currentState == CHOICESFOUR) {
			if (beardBitmap != null) {
				canvas.drawBitmap(rotateBitmap, rotateBitmapPoints[0]
						- rotateBitmapWidth / 2, rotateBitmapPoints[1]
						- rotateBitmapHeight / 2, paint);
			}
		} else {
			if (bgBitmap != null) {
				canvas.drawBitmap(rotateBitmap, rotateBitmapPoints[0]
						- rotateBitmapWidth / 2, rotateBitmapPoints[1]
						- rotateBitmapHeight / 2, paint);
			}
		}
	}

	/**
	 * 切换操作按钮
	 * 
	 * @param state
	 *            操作对象
	 */
	public void changeHandleState(int state) {
		// Raises the chosen layer in the stacking order and records it. The frame is then
		// re-derived from that layer's own matrix before the redraw, because rotateBitmapPoints
		// still holds the previous layer's corners.
		popState(state);
		currentState = state;
		changeRotateBitmapPosition(state);
		invalidate();
	}

	/**
	 * 绘制Bitmap
	 */
	public void setBitmap(Bitmap bitmap, int state) {
		// Replaces the bitmap in one slot and recycles the bitmap that slot held, then resets that
		// layer to natural size at the view's top-left. The bitmap must be non-null because
		// changeDatas reads its size. The view takes over the passed bitmap: a later setBitmap,
		// setBitmapToNull or destroyView recycles it.
		if (state == CHOICESTWO) {
			if (noseBitmap != null && !noseBitmap.isRecycled()) {
				noseBitmap.recycle();
			}
			noseBitmap = null;
			noseBitmap = bitmap;
		} else if (state == CHOICESTHREE) {
			if (hairBitmap != null && !hairBitmap.isRecycled()) {
				hairBitmap.recycle();
			}
			hairBitmap = null;
			hairBitmap = bitmap;
		} else if (state == CHOICESFOUR) {
			if (beardBitmap != null && !beardBitmap.isRecycled()) {
				beardBitmap.recycle();
			}
			beardBitmap = null;
			beardBitmap = bitmap;
		} else {
			if (bgBitmap != null && !bgBitmap.isRecycled()) {
				bgBitmap.recycle();
			}
			bgBitmap = null;
			bgBitmap = bitmap;
		}
		changeDatas(bitmap, state);
		invalidate();
	}

	/**
	 * 更换成原始的数据
	 */
	private void changeDatas(Bitmap bitmap, int state) {
		// Puts the layer's centre at its bitmap's own centre with scale 1 and angle 0, the same
		// transform an identity Matrix gives, so resetting the matrix keeps it in step with the
		// fields without calling handleMatrix. A 120x80 bitmap gets centre (60,40), and
		// handleMatrix would translate it by 60-60 = 0.
		if (state == CHOICESTWO) {
			noseAngle = 0;
			noseBitmapWidth = bitmap.getWidth();
			noseBitmapHeight = bitmap.getHeight();
			noseMiddleX = noseBitmapWidth / 2;
			noseMiddleY = noseBitmapHeight / 2;
			noseScaleSize = 1;
			nosePoints = new float[] { 0, 0, noseBitmapWidth, 0,
					noseBitmapWidth, noseBitmapHeight, 0, noseBitmapHeight,
					noseBitmapWidth / 2, noseBitmapHeight / 2 };
			rotateBitmapPoints = nosePoints.clone();
			if (noseMatrix != null) {
				noseMatrix.reset();
			}
		} else if (state == CHOICESTHREE) {
			hairAngle = 0;
			hairBitmapWidth = bitmap.getWidth();
			hairBitmapHeight = bitmap.getHeight();
			hairMiddleX = hairBitmapWidth / 2;
			hairMiddleY = hairBitmapHeight / 2;
			hairScaleSize = 1;
			hairPoints = new float[] { 0, 0, hairBitmapWidth, 0,
					hairBitmapWidth, hairBitmapHeight, 0, hairBitmapHeight,
					hairBitmapWidth / 2, hairBitmapHeight / 2 };
			rotateBitmapPoints = hairPoints.clone();
			if (hairMatrix != null) {
				hairMatrix.reset();
			}
		} else if (state == CHOICESFOUR) {
			beardAngle = 0;
			beardBitmapWidth = bitmap.getWidth();
			beardBitmapHeight = bitmap.getHeight();
			beardMiddleX = beardBitmapWidth / 2;
			beardMiddleY = beardBitmapHeight / 2;
			beardScaleSize = 1;
			beardPoints = new float[] { 0, 0, beardBitmapWidth, 0,
					beardBitmapWidth, beardBitmapHeight, 0, beardBitmapHeight,
					beardBitmapWidth / 2, beardBitmapHeight / 2 };
			rotateBitmapPoints = beardPoints.clone();
			if (beardMatrix != null) {
				beardMatrix.reset();
			}
		} else {
			bgAngle = 0;
			bgBitmapWidth = bitmap.getWidth();
			bgBitmapHeight = bitmap.getHeight();
			bgMiddleX = bgBitmapWidth / 2;
			bgMiddleY = bgBitmapHeight / 2;
			bgScaleSize = 1;
			bgPoints = new float[] { 0, 0, bgBitmapWidth, 0, bgBitmapWidth,
					bgBitmapHeight, 0, bgBitmapHeight, bgBitmapWidth / 2,
					bgBitmapHeight / 2 };
			rotateBitmapPoints = bgPoints.clone();
			if (bgMatrix != null) {
				bgMatrix.reset();
			}
		}
	}

	/**
	 * Maps the chosen layer's reference points through its current matrix into rotateBitmapPoints.
	 * If rotateBitmapPoints is null, it first gets a copy to map into. If the layer has no
	 * reference points because no bitmap was ever set, it becomes null, which drawLines and
	 * isRotateBitmapSelected check for.
	 */
	private void changeRotateBitmapPosition(int state) {
		if (state == CHOICESTWO) {
			if (noseMatrix != null && nosePoints != null
					&& rotateBitmapPoints != null) {
				noseMatrix.mapPoints(rotateBitmapPoints, nosePoints);
			} else if (nosePoints == null) {
				rotateBitmapPoints = null;
			} else if (nosePoints != null) {
				rotateBitmapPoints = nosePoints.clone();
				noseMatrix.mapPoints(rotateBitmapPoints, nosePoints);
			}
		} else if (state == CHOICESTHREE) {
			if (hairMatrix != null && hairPoints != null
					&& rotateBitmapPoints != null) {
				hairMatrix.mapPoints(rotateBitmapPoints, hairPoints);
			} else if (hairPoints == null) {
				rotateBitmapPoints = null;
			} else if (hairPoints != null) {
				rotateBitmapPoints = hairPoints.clone();
				hairMatrix.mapPoints(rotateBitmapPoints, hairPoints);
			}
		} else if (state == CHOICESFOUR) {
			if (beardMatrix != null && beardPoints != null
					&& rotateBitmapPoints != null) {
				beardMatrix.mapPoints(rotateBitmapPoints, beardPoints);
			} else if (beardPoints == null) {
				rotateBitmapPoints = null;
			} else if (beardPoints != null) {
				rotateBitmapPoints = beardPoints.clone();
				beardMatrix.mapPoints(rotateBitmapPoints, beardPoints);
			}
		} else {
			if (bgMatrix != null && bgPoints != null
					&& rotateBitmapPoints != null) {
				bgMatrix.mapPoints(rotateBitmapPoints, bgPoints);
			} else if (bgPoints == null) {
				rotateBitmapPoints = null;
			} else if (bgPoints != null) {
				rotateBitmapPoints = bgPoints.clone();
				bgMatrix.mapPoints(rotateBitmapPoints, bgPoints);
			}
		}
	}

	/**
	 * 将当前操作对象置于数组首位（最后绘制，显示在最上层）
	 */
	private void popState(int state) {
		// Rebuilds the order with the chosen layer at index 0 and the others packed from the end
		// in their previous relative order: [TWO, THREE, FOUR] with THREE gives [THREE, TWO,
		// FOUR]. A value not in the array, such as CHOICESONE, copies every entry to its own index
		// and leaves the order unchanged.
		int[] datas = new int[3];
		int temp = datas.length - 1;
		for (int i = states.length - 1; i >= 0; i--) {
			if (states[i] != state) {
				datas[temp] = states[i];
				temp--;
			} else {
				datas[0] = states[i];
			}
		}
		states = datas;
	}

	/**
	 * 保留的view尺寸改变时
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stored size is the base for the saved image in getBitmapForSave.
		parentWidth = w;
		parentHeight = h;
		Log.e("mytest", "sizechange");
	}

	/**
	 * 获取绘制后的bitmap
	 */
	public Bitmap getBitmapForSave() {
		// Draws the same stack as onDraw, without frame or handle, onto a new ARGB_8888 bitmap 1.5
		// times the view size, so a 720x1280 view gives 1080x1920. Each layer's centre and scale
		// are multiplied by 1.5, so the layout keeps its proportions, and the angles carry over
		// unchanged.
		float scaleFinal = 1.5f;
		Bitmap newBitmap = Bitmap.createBitmap(
				(int) (parentWidth * scaleFinal),
				(int) (parentHeight * scaleFinal), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		if (bgBitmap != null) {
			// Local matrices shadow the fields, so saving leaves the on-screen matrices untouched.
			Matrix bgMatrix = new Matrix();
			bgMatrix.postTranslate(bgMiddleX * scaleFinal - bgBitmapWidth / 2,
					bgMiddleY * scaleFinal - bgBitmapHeight / 2);
			bgMatrix.postScale(bgScaleSize * scaleFinal, bgScaleSize
					* scaleFinal, bgMiddleX * scaleFinal, bgMiddleY
					* scaleFinal);
			bgMatrix.postRotate(bgAngle, bgMiddleX * scaleFinal, bgMiddleY
					* scaleFinal);
			canvas.drawBitmap(bgBitmap, bgMatrix, paint);
		}
		// Same back-to-front order as onDraw, so states[0] again ends on top.
		for (int i = states.length - 1; i >= 0; i--) {
			if (states[i] == CHOICESTWO) {
				if (noseBitmap != null) {
					Matrix noseMatrix = new Matrix();
					noseMatrix.postTranslate(noseMiddleX * scaleFinal
							- noseBitmapWidth / 2, noseMiddleY * scaleFinal
							- noseBitmapHeight / 2);
					noseMatrix.postScale(noseScaleSize * scaleFinal,
							noseScaleSize * scaleFinal,
							noseMiddleX * scaleFinal, noseMiddleY * scaleFinal);
					noseMatrix.postRotate(noseAngle, noseMiddleX * scaleFinal,
							noseMiddleY * scaleFinal);
					canvas.drawBitmap(noseBitmap, noseMatrix, paint);
				}
			} else if (states[i] == CHOICESTHREE) {
				if (hairBitmap != null) {
					Matrix hairMatrix = new Matrix();
					hairMatrix.postTranslate(hairMiddleX * scaleFinal
							- hairBitmapWidth / 2, hairMiddleY * scaleFinal
							- hairBitmapHeight / 2);
					hairMatrix.postScale(hairScaleSize * scaleFinal,
							hairScaleSize * scaleFinal,
							hairMiddleX * scaleFinal, hairMiddleY * scaleFinal);
					hairMatrix.postRotate(hairAngle, hairMiddleX * scaleFinal,
							hairMiddleY * scaleFinal);
					canvas.drawBitmap(hairBitmap, hairMatrix, paint);
				}
			} else if (states[i] == CHOICESFOUR) {
				if (beardBitmap != null) {
					Matrix beardMatrix = new Matrix();
					beardMatrix.postTranslate(beardMiddleX * scaleFinal
							- beardBitmapWidth / 2, beardMiddleY * scaleFinal
							- beardBitmapHeight / 2);
					beardMatrix.postScale(beardScaleSize * scaleFinal,
							beardScaleSize * scaleFinal, beardMiddleX
									* scaleFinal, beardMiddleY * scaleFinal);
					beardMatrix.postRotate(beardAngle, beardMiddleX
							* scaleFinal, beardMiddleY * scaleFinal);
					canvas.drawBitmap(beardBitmap, beardMatrix, paint);
				}
			}
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return newBitmap;
	}

	/**
	 * Recycles and drops the four layer bitmaps; afterwards onDraw paints no layers, because each
	 * draw checks for null.
	 */
	public void destroyView() {
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
		}
		bgBitmap = null;
		if (noseBitmap != null && !noseBitmap.isRecycled()) {
			noseBitmap.recycle();
		}
		noseBitmap = null;
		if (hairBitmap != null && !hairBitmap.isRecycled()) {
			hairBitmap.recycle();
		}
		hairBitmap = null;
		if (beardBitmap != null && !beardBitmap.isRecycled()) {
			beardBitmap.recycle();
		}
		beardBitmap = null;
	}

	/**
	 * 将某个部位清空
	 * 
	 * @param state
	 *            操作对象
	 */
	public void setBitmapToNull(int state) {
		// Empties one overlay slot; the background and unknown values recycle nothing. The layer's
		// centre, scale and points stay, and drawLines and drawRotateBitmap hide the frame while
		// the slot is empty.
		isBitmapSaved = false;
		if (state == CHOICESFOUR) {
			if (beardBitmap != null && !beardBitmap.isRecycled()) {
				beardBitmap.recycle();
			}
			beardBitmap = null;
		} else if (state == CHOICESTWO) {
			if (noseBitmap != null && !noseBitmap.isRecycled()) {
				noseBitmap.recycle();
			}
			noseBitmap = null;
		} else if (state == CHOICESTHREE) {
			if (hairBitmap != null && !hairBitmap.isRecycled()) {
				hairBitmap.recycle();
			}
			hairBitmap = null;
		}
		invalidate();
	}

	/**
	 * isBitmapSaved goes false on every touch, matrix rebuild, slot clear and initView; apart from
	 * its initial value, this setter is the only way to make it true.
	 */
	public void setIsBitmapSaved(boolean isBitmapSaved) {
		this.isBitmapSaved = isBitmapSaved;
	}

	public boolean getIsBitmapSaved() {
		return isBitmapSaved;
	}

	/**
	 * Steps the background angle by 3 degrees; a negative step turns it counter-clockwise on
	 * screen.
	 */
	public void rotateLeft() {
		bgAngle += -3f;
		handleMatrix(CHOICESONE);
	}

	public void rotateRight() {
		bgAngle += 3f;
		handleMatrix(CHOICESONE);
	}

	/**
	 * Button steps are coarser than pinch steps: 1.15 up and 0.9 down, so one of each leaves
	 * 1.035, not 1.
	 */
	public void scaleUp() {
		float scale = 1.15f;
		bgScaleSize *= scale;
		handleMatrix(CHOICESONE);
	}

	public void scaleDown() {
		float scale = 0.9f;
		bgScaleSize *= scale;
		handleMatrix(CHOICESONE);
	}

	/**
	 * Clears all three overlays and returns the background to natural size at the top-left with no
	 * rotation; the background must be non-null because changeDatas reads its size. The redraw
	 * requested by setBitmapToNull runs later, so it shows the reset values.
	 */
	public void reset() {
		setBitmapToNull(CHOICESTWO);
		setBitmapToNull(CHOICESTHREE);
		setBitmapToNull(CHOICESFOUR);
		changeDatas(bgBitmap, CHOICESONE);
	}
}
