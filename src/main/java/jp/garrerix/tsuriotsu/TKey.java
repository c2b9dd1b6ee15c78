/*
 * Turns touch gestures into a polled input state: a status code, a key code and points converted
 * from screen pixels to canvas coordinates. The GestureDetector callbacks and onTouchEvent all
 * write the same fields (status, keycode, longPress and the three points). onDown resets the
 * per-gesture fields, and the other callbacks overwrite them as the touch goes on. After a long
 * press, later moves and the release go through onTouchEvent instead of the scroll and tap
 * callbacks. A fling becomes a DPAD direction key, or a center tap if it barely moved. Callers
 * read the result through the getters and reset it with clear() and clearKeyCode().
 */
package jp.garrerix.tsuriotsu;

import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

//***************************************************
//キー、タッチイベントを取得する。
//***************************************************
public class TKey extends GestureDetector.SimpleOnGestureListener {

  /**
   * Values held in status and returned by getStatus(). A held-then-released tap usually goes
   * S_Down, then S_ShowPress, then S_SingleTap. A long press goes S_LongPress, then S_LongMove
   * while dragging, then S_LongTap on release.
   */
  public static final int S_None       = 0;  /* 状態なし */
  public static final int S_Down       = 1;  /* 押している状態 */
  public static final int S_ShowPress  = 2;  /* 押したが放していない状態 */
  public static final int S_LongPress  = 3;  /* 長押している状態 */
  public static final int S_SingleTap  = 4;  /* シングルタップした状態 */
  public static final int S_DoubleTap  = 5;  /* ダブルタップした状態 */
  public static final int S_LongTap    = 6;  /* 長押ししたが放した状態 */
  public static final int S_Fling      = 7;  /* Fling or ボタン操作 */
  public static final int S_Move       = 8;  /* 押したまま移動状態 */
  public static final int S_LongMove   = 9;  /* 長押経由の押したまま移動状態 */

  /**
   * Shared screen geometry, read on every point conversion and fling threshold check. initialize()
   * reads it once to derive the bar and safe-area sizes.
   */
  private TScreenStatus tScreenStatus;

  private int status;      /* 状態 */
  /**
   * Holds a key code derived from the gesture: DPAD directions, DPAD_CENTER or ENTER. onDown does
   * not reset it, so it lasts across gestures until clearKeyCode() sets -1 or setKeyCode()
   * replaces it.
   */
  private int keycode;     /* ハードキーの場合そのキーコードを入れる。 */
  /**
   * Set only by onLongPress and cleared by onDown. While it is true, onTouchEvent handles both
   * moves and the release.
   */
  private boolean longPress;  /* ロングプレスか否か */

  /**
   * Width in pixels of the edge band tested by isSafeArea. It is the larger of statusBarSize and
   * naviBarSize, or 0 in multi-window mode.
   */
  private int safeAreaSize;    /* セーフエリアのサイズ By画面 */
  private int naviBarSize;     /* ナビゲーションバーのサイズ */
  private int statusBarSize;   /* ステータスバーのサイズ */

  private TPoint downPoint;  /* 押し始めた座標 */
  private TPoint currentPoint;  /* 現在の座標 */
  private TPoint upPoint;  /* 解放した座標 */

  /**
   * Highest pointer count seen by onTouchEvent since construction or the last clear().
   */
  private int maxcount;  /* touchできた最大数 */

  //**************************************************
  //タッチ座標をキャンバス座標に補正する。
  //**************************************************
  private TPoint screenToCanvasPoint( float x, float y )
  {
    // Subtracts the canvas offset and divides by magnification, and the int cast truncates toward
    // zero. For example, left=40, magnification=2 and x=240 give (240-40)/2 = 100. When
    // TCanvas.isKindle() is true, barSize is also taken off y.
    if ( TCanvas.isKindle() ) {
      ///////////////////////////////////////////////////
      //Kindleのみバーのサイズ分も補正する
      ///////////////////////////////////////////////////
      return new TPoint( ( int )( ( x - tScreenStatus.left ) / tScreenStatus.magnification ),
        ( int )( ( y - tScreenStatus.top - tScreenStatus.barSize ) / tScreenStatus.magnification ) );
    } else {
      ///////////////////////////////////////////////////
      //Kindle以外
      ///////////////////////////////////////////////////
      return new TPoint( ( int )( ( x - tScreenStatus.left ) / tScreenStatus.magnification ),
        ( int )( ( y - tScreenStatus.top ) / tScreenStatus.magnification ) );
    }
  }

  //******************************************
  //初期化
  //******************************************
  public TKey( TScreenStatus arg_tScreenStatus )
  { 
    // tScreenStatus must be assigned before initialize(), because initialize() reads its
    // multiWindow, density and smallestScreenWidthDp.
    tScreenStatus = arg_tScreenStatus;
    maxcount = 0;
    initialize();
  }

  //******************************************
  //MotionEventを受け取る。
  //SIMPLEなGestureや他を処理しきれない場合
  //******************************************
  public void onTouchEvent( MotionEvent e )
  {
    // Tracks how many fingers were down at once. A two-finger touch leaves maxcount at 2 until
    // clear().
    int c = e.getPointerCount();
    if ( maxcount < c ) {
        maxcount = c;
    }

    // After onLongPress, the tap and scroll callbacks are not used to finish the gesture. This
    // branch maps the release and any drags itself.
    if ( longPress ) {

      if ( e.getAction() == MotionEvent.ACTION_UP ) {
        ///////////////////////////////////////////////
        //Enter
        ///////////////////////////////////////////////
        upPoint = screenToCanvasPoint( e.getX(), e.getY() );
        // Releasing after a long press is reported as its own state, with ENTER rather than
        // DPAD_CENTER. upPoint is the release position here, replacing the press position that
        // onLongPress stored.
        status = S_LongTap;
        keycode = KeyEvent.KEYCODE_ENTER;
      }else if ( e.getAction() == MotionEvent.ACTION_MOVE ) {
        ///////////////////////////////////////////////
        //押したままスクロール or ボタン操作待ち
        ///////////////////////////////////////////////
        currentPoint = screenToCanvasPoint( e.getX(), e.getY() );
        // The first move after the long press turns S_LongPress into S_LongMove, and later moves
        // stay in S_LongMove. From any other status a move counts as a plain S_Move.
        if ( ( status == S_LongPress ) || ( status == S_LongMove ) ) {
          status = S_LongMove;
        } else {
          status = S_Move;
        }
      }

    } else {
      if ( e.getAction() == MotionEvent.ACTION_UP ) {
        // When status is S_Fling at release, the key and points are left as onFling set them. Any
        // other release, including the end of a scroll, is reported as a single tap with
        // DPAD_CENTER.
        if ( status == S_Fling ) {
          /* do nothing */
        } else {
          ///////////////////////////////////////////////
          //ACTION_UPは決定のみに使用する。
          ///////////////////////////////////////////////
          upPoint = screenToCanvasPoint( e.getX(), e.getY() );
          status = S_SingleTap;
          keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
      }
    } 
  }

  //****************************************************
  //GestureDetector.OnGestureListener;
  //****************************************************
  public boolean onDown( MotionEvent e )
  {
    // Each new gesture starts here. Both points are set to the press position, and upPoint and the
    // long-press flag are dropped. keycode is left as it was.
    downPoint = screenToCanvasPoint( e.getX(), e.getY() );
    currentPoint = screenToCanvasPoint( e.getX(), e.getY() );
    upPoint = null;  /* クリア */
    longPress = false;  /* クリア */
    status = S_Down;
    return super.onDown( e );
  }

  public void onShowPress( MotionEvent e )
  {
    // The press has been held without moving long enough for the detector to report it, but it is
    // not yet long enough for onLongPress.
    status = S_ShowPress;
    super.onShowPress( e );
  }

  public boolean onSingleTapUp( MotionEvent e )
  {
    upPoint = screenToCanvasPoint( e.getX(), e.getY() );
    // Status only moves up to S_SingleTap from S_ShowPress. A quick tap that never reached
    // S_ShowPress keeps its current status, but it still gets DPAD_CENTER and an upPoint.
    if ( status == S_ShowPress ) {
      status = S_SingleTap;
    }
    keycode = KeyEvent.KEYCODE_DPAD_CENTER;
    return super.onSingleTapUp( e );
  }

  //****************************************************
  //GestureDetector.OnDoubleTapListener;
  //****************************************************
  public boolean onSingleTapConfirmed( MotionEvent e )
  {
    return super.onSingleTapConfirmed( e );
  }

  public void onLongPress( MotionEvent e ) {
    // Stores the press position as upPoint even though the finger is still down. onTouchEvent
    // replaces it with the real release position.
    upPoint = screenToCanvasPoint( e.getX(), e.getY() );
    longPress = true;
    status = S_LongPress;
    super.onLongPress( e );
  }

  public boolean onDoubleTap( MotionEvent e )
  {
    return super.onDoubleTap( e );
  }

  public boolean onDoubleTapEvent( MotionEvent e )
  {
    // Only the release of the second tap is used. Earlier events in the double-tap sequence do not
    // change any fields.
    if ( e.getAction() == MotionEvent.ACTION_UP ) {
      upPoint = screenToCanvasPoint( e.getX(), e.getY() );
      status = S_DoubleTap;
      keycode = KeyEvent.KEYCODE_DPAD_CENTER;
    }
    return super.onDoubleTapEvent( e );
  }

  //****************************************************
  //GestureDetector.OnGestureListener;
  //****************************************************
  public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
  {
    // Only the latest position (e2) is kept. downPoint still holds where the drag started, so
    // callers can work out the total drag from the two.
    currentPoint = screenToCanvasPoint( e2.getX(), e2.getY() );
    status = S_Move;
    return super.onScroll( e1, e2, distanceX, distanceY );
  }

  public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
  {
    // S_Fling is set first. The branches below may lower it to S_Down when the fling turns out to
    // be a tap. mx and my are the absolute distances moved on each axis.
    status = S_Fling;
    float move;
    float nx1 = e1.getX();
    float ny1 = e1.getY();
    float nx2 = e2.getX();
    float ny2 = e2.getY();
    float mx;
    float my;
    if ( nx2 >= nx1 ) {
      mx = nx2 - nx1;
    } else {
      mx = nx1 - nx2;
    }
    if ( ny2 >= ny1 ) {
      my = ny2 - ny1;
    } else {
      my = ny1 - ny2;
    }
    // move is the larger axis distance, and it is compared against the 20dp tap threshold.
    if ( mx > my ) {
      move = mx;
    } else {
      move = my;
    }

    // Uses the raw screen coordinates of the start point, not canvas coordinates, because
    // isSafeArea compares against screenWidth and screenHeight. A longer fling that starts in the
    // band sets no direction key.
    if ( isSafeArea( (int) nx1, (int) ny1 ) ) {
      ///////////////////////////////////////////////
      //始点がセーフエリア内の場合
      //移動量が小さければタップとして扱う。
      ///////////////////////////////////////////////
      if ( move < ( 20.0f * tScreenStatus.density ) ) {
        // A start inside the band that moved under 20dp is treated as a tap. For example, at
        // density 2 any movement below 40px counts.
        status = S_Down;
        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        upPoint = screenToCanvasPoint( e2.getX(), e2.getY() );
      }
    } else if ( mx > my ) {
      // Horizontal swipe: it needs at least 48dp along x and less than 48dp along y. At density 2,
      // going from (100,300) to (300,320) gives mx=200 and my=20, which is DPAD_RIGHT when
      // velocityX >= 0. A diagonal that is 48dp or more on both axes gets no direction and keeps
      // S_Fling.
      if ( ( mx >= ( 48.0f * tScreenStatus.density ) ) && ( my < ( 48.0f * tScreenStatus.density ) ) ) {
        if ( velocityX < 0 ) {
          keycode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
          keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
      } else {
        if ( move < ( 20.0f * tScreenStatus.density ) ) {
          status = S_Down;
          keycode = KeyEvent.KEYCODE_DPAD_CENTER;
          upPoint = screenToCanvasPoint( e2.getX(), e2.getY() );
        }
      }
    } else {
      // Same rule on the vertical axis. A negative velocityY means upward movement, which maps to
      // DPAD_UP.
      if ( ( my >= ( 48.0f * tScreenStatus.density ) ) && ( mx < ( 48.0f * tScreenStatus.density ) ) ) {
        if ( velocityY < 0 ) {
          keycode = KeyEvent.KEYCODE_DPAD_UP;
        } else {
          keycode = KeyEvent.KEYCODE_DPAD_DOWN;
        }
      } else {
        if ( move < ( 20.0f * tScreenStatus.density ) ) {
          status = S_Down;
          keycode = KeyEvent.KEYCODE_DPAD_CENTER;
          upPoint = screenToCanvasPoint( e2.getX(), e2.getY() );
        }
      }
    }
    return super.onFling( e1, e2, velocityX, velocityY );
  }

  //****************************************************
  //セーフエリアか否か判断する。
  //****************************************************
  public boolean isSafeArea( int xs, int ys )
  {
      // The band only exists when navigationBarHide is true. Otherwise every point returns false.
      if ( tScreenStatus.navigationBarHide == false ) {
        ///////////////////////////////////////////////////////////
        //navigationBarHide=falseはセーフエリアなし
        ///////////////////////////////////////////////////////////
      } else {
        ///////////////////////////////////////////////////////////
        //navigationBarHide=trueの場合
        //画面端(ステータスバー、ナビゲーションバー)をセーフエリアとする。
        ///////////////////////////////////////////////////////////
        if ( xs <= safeAreaSize ) return true;  //左側
        // With safeAreaSize=126 and screenWidth=1080, x <= 126 or x >= 954 counts as an edge.
        if ( xs >= ( tScreenStatus.screenWidth - safeAreaSize ) ) return true;  //右側
        if ( ys <= statusBarSize ) return true;  //上側
        // The bottom band is tested only on devices that TCanvas.isTablet classifies as tablets.
        if ( TCanvas.isTablet( tScreenStatus.smallestScreenWidthDp ) ) {
          if ( ys >= ( tScreenStatus.screenHeight - safeAreaSize ) ) return true; //下側
        }
      }
    return false;
  }

  //****************************************************
  //イニシャライズ
  //****************************************************
  private void initialize()
  {
    // The sizes are reset first, so the multi-window early return leaves all three at 0 and
    // isSafeArea matches only x <= 0, x >= screenWidth or y <= 0.
    safeAreaSize = 0;
    naviBarSize = 0;
    statusBarSize = 0;
    if ( tScreenStatus.multiWindow )
    {
        ///////////////////////////////////////////////////////////
        //マルチウィンドウモードの場合、0固定とする。
        ///////////////////////////////////////////////////////////
        return;
    }
    // The dp constants are chosen by API level 23 and above, then by tablet or handheld for older
    // levels. Adding 0.5f before the int cast rounds to the nearest pixel: for example, 24dp at
    // density 2.625 gives 63.5, which becomes 63.
    if ( Build.VERSION.SDK_INT >= 23 ) {
      statusBarSize = ( int ) ( TCanvas.UI_SIZE_STATUSBAR * tScreenStatus.density + 0.5f );
      naviBarSize = ( int ) ( TCanvas.UI_SIZE_NAVIGATIONBAR * tScreenStatus.density + 0.5f );
    } else if ( TCanvas.isTablet( tScreenStatus.smallestScreenWidthDp ) ) {
      statusBarSize = ( int ) ( TCanvas.UI_SIZE_LEGACY_TABLET_STATUSBAR * tScreenStatus.density + 0.5f );
      naviBarSize = ( int ) ( TCanvas.UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR * tScreenStatus.density + 0.5f );
    } else {
      statusBarSize = ( int ) ( TCanvas.UI_SIZE_LEGACY_HANDHELD_STATUSBAR * tScreenStatus.density + 0.5f );
      naviBarSize = ( int ) ( TCanvas.UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR * tScreenStatus.density + 0.5f );
    }

    // The band uses the thicker of the two bars, so one width covers every edge.
    if ( statusBarSize < naviBarSize ) {
      safeAreaSize = naviBarSize;
    } else {
      safeAreaSize = statusBarSize;
    }
  }

  //****************************************************
  //クリア
  //****************************************************
  public void clear()
  {
    // Resets the status, the points and maxcount, but not keycode or longPress. keycode is reset
    // by clearKeyCode().
    status = S_None;
    downPoint = null;
    currentPoint = null;
    upPoint = null;
    maxcount = 0;
  }

  //****************************************************
  //クリアコード
  //****************************************************
  public void clearKeyCode()
  {
    // -1 is the "no key" value that callers see after the key has been consumed.
    keycode = -1;
  }

  //****************************************************
  //現在のポイントを得る。
  //****************************************************
  public TPoint getCurrentPoint()
  {
    // Null before the first onDown and after clear().
    return currentPoint;
  }

  //****************************************************
  //押し始めたポイントを得る。
  //****************************************************
  public TPoint getDownPoint()
  {
    return downPoint;
  }

  //****************************************************
  //キーコードを返す。
  //****************************************************
  public int getKeyCode()
  {
    return keycode;
  }

  //****************************************************
  //タッチマックス数を返す。
  //****************************************************
  public int getMaxCount()
  {
    return maxcount;
  }

  //****************************************************
  //ステータスを返す。
  //****************************************************
  public int getStatus()
  {
    return status;
  }

  //****************************************************
  //離したポイントを得る。
  //****************************************************
  public TPoint getUpPoint()
  {
    // Null from onDown until a tap, long press, double tap or release sets it, and again after
    // clear().
    return upPoint;
  }

  //****************************************************
  //キーコードをセットする。
  //****************************************************
  public void setKeyCode( int arg_keycode )
  {
    keycode = arg_keycode;
  }
}
