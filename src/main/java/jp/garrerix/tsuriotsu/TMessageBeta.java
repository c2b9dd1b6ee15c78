/*
 * Draws script text into on-screen message windows one character at a time, with a speaker name
 * plate, ruby annotations, a frame-animated wait icon and tappable links that jump to script
 * labels. The constructor reads window types from the "meswin" text resource and creates window 0;
 * each Window then owns two MView layers (message and name) plus a WView icon, and each MView owns
 * an MMessage that draws straight into a bitmap shown by an ImageView. Callers feed text through
 * setText or addText, and each call to tick() turns elapsed wall-clock time into fade steps, typed
 * characters and icon frames, while flash() finishes typing at once. Bitmap pixels use the canvas
 * scale, view sizes the magnification and view positions both. Window state is saved as replayable
 * command lines and restored by setSaveData.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Container for every message window's views; the package-level methods act on the window chosen
 * by currentWindowId unless they loop over all windows in the SparseArray.
 */
class TMessageBeta extends FrameLayout {

    /**
     * Font settings for one text area: sizes are floats, colours are ARGB ints as Android Paint
     * expects, and style is a bit set tested with the flag constants below.
     */
    private class WTFont {
        /**
         * Bit flags in style: Shadow and Border are tested in drawChar and drawString and switched
         * on or off by the [font shadow=] and [font border=] tag attributes.
         */
        private static final int Shadow = 0x01;
        private static final int Border = 0x02;
        private static final int Italic = 0x04;

        private float size;
        private float rubySize;
        private int color;
        private int shadow;
        private int border;
        private int style;

        /**
         * Leaves every field zero; setMessage or setName fills the values later.
         */
        private WTFont() {
        }

        private WTFont(float size, float rubySize, int color,
                       int shadow, int border, int style) {
            this.size = size;
            this.rubySize = rubySize;
            this.color = color;
            this.shadow = shadow;
            this.border = border;
            this.style = style;
        }

        /**
         * Copying lets the per-message working font be edited by [font] tags without changing the
         * font held in the window's WTStatus, which TEXT.clear restores from.
         */
        private WTFont(WTFont f) {
            clone(f);
        }

        /**
         * Copies all six fields; TEXT.clear uses it to reset the working font before scaling the
         * sizes.
         */
        private void clone(WTFont f) {
            this.size = f.size;
            this.rubySize = f.rubySize;
            this.color = f.color;
            this.shadow = f.shadow;
            this.border = f.border;
            this.style = f.style;
        }
    }
    /**
     * Layout of one text part of a window (message body or name plate): background image, window
     * position, text area, glyph offsets, spacing and font, plus three settings that only setName
     * fills.
     */
    private class WTStatus {
        private static final int AlignCenter = 0;
        private static final int AlignLeft = 1;
        private static final int AlignRight = 2;

        private String file;
        private int x;
        private int y;
        /**
         * Text area relative to the background: origin offsets the text and link views, size gives
         * the bitmap dimensions before getS scaling.
         */
        private final TRect rect;
        /**
         * Offset added to every glyph position in drawChar and drawString and to each link
         * rectangle, so the cursor can start at 0,0.
         */
        private int basex;
        private int basey;
        /**
         * Extra horizontal gap after each glyph (or the column step in vertical mode) and the line
         * step; TEXT.setPitch stores them scaled by the canvas scale.
         */
        private int pitchx;
        private int pitchy;
        private final WTFont font;
        private boolean isName;
        /**
         * Only drawName reads align, to place the name left, right or centred within the name
         * bitmap.
         */
        private int align;
        /**
         * When true, Window.setText keeps the 【】 brackets around a leading name; when false it
         * strips them.
         */
        private boolean enabledBrackets;
        /**
         * When true, MView builds the name plate from three images so tickName can stretch the
         * middle piece to the name's width.
         */
        private boolean enabledTransform;

        private WTStatus() {
            rect = new TRect();
            font = new WTFont();
        }

        /**
         * Deep copy: rect and font get new objects, so changes on the copy cannot reach the
         * source.
         */
        private WTStatus(WTStatus c) {
            file = c.file;
            x = c.x;
            y = c.y;
            rect = new TRect(c.rect);
            basex = c.basex;
            basey = c.basey;
            pitchx = c.pitchx;
            pitchy = c.pitchy;
            isName = c.isName;
            align = c.align;
            enabledBrackets = c.enabledBrackets;
            enabledTransform = c.enabledTransform;
            font = new WTFont(c.font);
        }
    }
    /**
     * Wait icon settings: image strip file, offset, placement type, number of frames and
     * milliseconds per frame.
     */
    private class WTWait {
        private String file;
        private int x;
        private int y;
        /**
         * Type 1 makes setVisible move the icon next to the text cursor; any other value keeps the
         * fixed x,y position.
         */
        private int type;
        /**
         * Frame count; the strip width is divided by it, so it must not be zero.
         */
        private int cnt;
        /**
         * Milliseconds per frame; WView.tick divides by it, so it must not be zero.
         */
        private int time;

        private WTWait() {
        }

        /**
         * Field-by-field copy; the file name string is shared, which is fine since strings are
         * immutable.
         */
        private WTWait(WTWait c) {
            file = c.file;
            x = c.x;
            y = c.y;
            type = c.type;
            cnt = c.cnt;
            time = c.time;
        }
    }
    /**
     * One window style parsed from a ":N" section of "meswin": message settings, name settings,
     * wait icon settings and the id that save data writes as typeId.
     */
    private class WindowType {
        private final WTStatus mes;
        private final WTStatus name;
        private final WTWait wait;
        private final int typeId;

        private WindowType(int typeId) {
            mes = new WTStatus();
            name = new WTStatus();
            wait = new WTWait();
            this.typeId = typeId;
        }

        /**
         * Deep copy of all three parts through their copy constructors; typeId is kept.
         */
        private WindowType(WindowType c) {
            mes = new WTStatus(c.mes);
            name = new WTStatus(c.name);
            wait = new WTWait(c.wait);
            this.typeId = c.typeId;
        }

        /**
         * Parses the 17 comma-separated message fields in fixed order: x, y, file, rect x, rect y,
         * rect width, rect height, basex, basey, pitchx, pitchy, font size, ruby size, colour,
         * shadow colour, border colour, style. Fewer fields throw ArrayIndexOutOfBoundsException
         * and non-numbers throw NumberFormatException.
         */
        private void setMessage(String message) {
            String[] s = message.split(",");

            mes.x = Integer.parseInt(s[0].trim());
            mes.y = Integer.parseInt(s[1].trim());
            mes.file = s[2].trim();

            mes.rect.origin.x = Integer.parseInt(s[3].trim());
            mes.rect.origin.y = Integer.parseInt(s[4].trim());

            mes.rect.size.w = Integer.parseInt(s[5].trim());
            mes.rect.size.h = Integer.parseInt(s[6].trim());

            mes.basex = Integer.parseInt(s[7].trim());
            mes.basey = Integer.parseInt(s[8].trim());

            mes.pitchx = Integer.parseInt(s[9].trim());
            mes.pitchy = Integer.parseInt(s[10].trim());

            mes.font.size = Float.parseFloat(s[11].trim());
            mes.font.rubySize = Float.parseFloat(s[12].trim());

            // Long.decode accepts decimal, "0x" or "#" hex; going through long lets an opaque ARGB
            // value larger than Integer.MAX_VALUE wrap to Android's negative int, e.g. 0xffffffff
            // decodes to 4294967295 and intValue gives -1.
            mes.font.color = Long.decode(s[13].trim()).intValue();
            mes.font.shadow = Long.decode(s[14].trim()).intValue();
            mes.font.border = Long.decode(s[15].trim()).intValue();
            // Style is a plain integer holding the WTFont bit flags, e.g. 3 turns on both Shadow
            // and Border.
            mes.font.style = Integer.parseInt(s[16].trim());
            mes.isName = false;
        }
        /**
         * Same first 17 fields as setMessage, then three more: alignment word, brackets flag and
         * transform flag, so a name line needs 20 fields.
         */
        void setName(String val) {
            String[] s = val.split(",");

            name.x = Integer.parseInt(s[0].trim());
            name.y = Integer.parseInt(s[1].trim());
            name.file = s[2].trim();

            name.rect.origin.x = Integer.parseInt(s[3].trim());
            name.rect.origin.y = Integer.parseInt(s[4].trim());

            name.rect.size.w = Integer.parseInt(s[5].trim());
            name.rect.size.h = Integer.parseInt(s[6].trim());

            name.basex = Integer.parseInt(s[7].trim());
            name.basey = Integer.parseInt(s[8].trim());

            name.pitchx = Integer.parseInt(s[9].trim());
            name.pitchy = Integer.parseInt(s[10].trim());

            name.font.size = Float.parseFloat(s[11].trim());
            name.font.rubySize = Float.parseFloat(s[12].trim());

            name.font.color = Long.decode(s[13].trim()).intValue();
            name.font.shadow = Long.decode(s[14].trim()).intValue();
            name.font.border = Long.decode(s[15].trim()).intValue();
            name.font.style = Integer.parseInt(s[16].trim());
            // Only "left" and "right" are recognised; anything else, including a typo, centres the
            // name.
            if ("left".equals(s[17].trim()))
                name.align = WTStatus.AlignLeft;
            else if ("right".equals(s[17].trim()))
                name.align = WTStatus.AlignRight;
            else
                name.align = WTStatus.AlignCenter;
            // Any nonzero integer enables the flag, e.g. "1" or "2"; "0" disables it.
            name.enabledBrackets = Integer.parseInt(s[18].trim()) != 0;
            name.enabledTransform = Integer.parseInt(s[19].trim()) != 0;
            name.isName = true;
        }

        /**
         * Six fields in order: x, y, image file, type, frame count and frame time in milliseconds.
         */
        void setWait(String val) {
            String[] s = val.split(",");

            wait.x = Integer.parseInt(s[0].trim());
            wait.y = Integer.parseInt(s[1].trim());
            wait.file = s[2].trim();
            wait.type = Integer.parseInt(s[3].trim());
            wait.cnt = Integer.parseInt(s[4].trim());
            wait.time = Integer.parseInt(s[5].trim());
        }
    }

    /**
     * One live message window: three views added to the shared owner layout, a fade state machine
     * driven by tick, and a command history that save data replays.
     */
    private class Window {
        /**
         * ModeNone is hidden, ModeToShow fades in, ModeTick shows and types text, ModeToHide fades
         * out; tick switches on these.
         */
        private static final int ModeNone = 0;
        private static final int ModeToShow = 1;
        private static final int ModeTick = 2;
        private static final int ModeToHide = 3;

        private final FrameLayout owner;
        private final Avg avg;
        private final MView viewMes;
        private final MView viewName;
        private final WView viewWait;
        private WindowType windowType;
        /**
         * Entries are "text,<wait>,<text>", "locate,x,y", "locatex,x" or "locatey,y"; getSaveData
         * prefixes each with "data:" and setSaveData replays them.
         */
        private final List<String> commandHistory;
        private int mode;
        private boolean visible;
        /**
         * Fade length and time spent so far, both in milliseconds; tick compares them to compute
         * alpha.
         */
        private int modeTime;
        private int elapsedTime;

        /**
         * avg, owner and windowType must be set before the views are built, because the MView and
         * WView constructors read them through the enclosing Window; viewMes must also exist
         * before WView, which adds itself into viewMes and reads its background layout.
         */
        private Window(Context context, FrameLayout owner, WindowType windowType) {
            this.avg = (Avg) context;
            this.owner = owner;
            this.windowType = windowType;
            commandHistory = new ArrayList<>();
            mode = ModeNone;

            viewMes = new MView(avg, windowType.mes, 0, 0);
            // The name view is offset by the message window's x,y, so name coordinates in "meswin"
            // are relative to the message window.
            viewName = new MView(avg, windowType.name, windowType.mes.x, windowType.mes.y);
            viewWait = new WView(avg, windowType.wait);
            // The icon position is in canvas units from the message background's corner; setXY
            // then applies the magnification.
            viewWait.setXY(getS(windowType.wait.x), getS(windowType.wait.y));
            // The name plate stays hidden until tickName draws a non-null name.
            viewName.setVisibility(View.INVISIBLE);
            // Every layer starts transparent so show() can fade it in.
            setAlpha(0);
        }
        /**
         * Detaches the window's views from the owner layout; initialize calls this before dropping
         * all windows.
         */
        private void remove() {
            owner.removeView(viewMes);
            owner.removeView(viewName);
            owner.removeView(viewWait);
        }

        /**
         * Resets the window for reuse: optionally switches type, clears typed text and links, and
         * reloads backgrounds (ImageBuffer skips the load when the file name is unchanged).
         */
        private void init(WindowType windowType) {
            if (windowType != null)
                this.windowType = windowType;
            viewMes.init();
            viewMes.image.loadImage(this.windowType.mes.file);
            viewName.image.loadImage(this.windowType.name.file);
            viewName.init();
            setAlpha(0);
            commandHistory.clear();
        }

        /**
         * Returns true only when a timed fade-in starts (window hidden and modeTime above zero),
         * which tells the caller there is an animation to wait for. Example: show(250) on a hidden
         * window fades over 250 ms and returns true; on a visible window it switches to ModeTick
         * at full alpha and returns false.
         */
        private boolean show(int modeTime) {
            boolean ffs = false;
            if (modeTime == 0 || visible) {
                mode = ModeTick;
                setAlpha(255);
            } else {
                mode = ModeToShow;
                this.modeTime = modeTime;
                elapsedTime = 0;
                setAlpha(0);
                ffs = true;
            }
            visible = true;
            viewMes.setVisibility(View.VISIBLE);
            return ffs;
        }
        /**
         * Returns true only when a timed fade-out starts; a hidden window or a zero time drops
         * alpha to 0 at once and goes to ModeNone without waiting for tick.
         */
        private boolean hide(int modeTime) {
            boolean ffs = false;
            if (!visible || modeTime == 0) {
                setAlpha(0);
                mode = ModeNone;
            } else {
                ffs = true;
                mode = ModeToHide;
            }
            visible = false;
            this.modeTime = modeTime;
            elapsedTime = 0;
            return ffs;
        }
        /**
         * Backgrounds fade in proportion to their own opacity bgAlpha while text and icon use a
         * directly. Example: bgAlpha 192 and a 128 give 192*128/255 = 96 for the backgrounds, 128
         * for the text.
         */
        private void setAlpha(int a) {
            int ba = viewMes.bgAlpha * a / 255;
            viewMes.bgView.setAlpha(ba);
            viewMes.bgView.setAlpha(ba);
            viewMes.textView.setAlpha(a);
            viewName.bgView.setAlpha(ba);
            if (viewName.bg2View != null)
                viewName.bg2View.setAlpha(ba);
            if (viewName.bg3View != null)
                viewName.bg3View.setAlpha(ba);
            viewName.textView.setAlpha(a);

            viewWait.setAlpha(a);
        }

        /**
         * isBusy uses this to treat a fading window as busy.
         */
        private boolean isAnimation() {
            return mode == ModeToShow || mode == ModeToHide;
        }

        /**
         * dwTime is the milliseconds since the previous tick; a dwTime of 0 ends any fade at once,
         * which the skip path in TMessageBeta.tick relies on.
         */
        private void tick(int dwTime, int messageSpeed) {
            switch (mode) {
                case ModeToShow:
                    if (dwTime == 0) {
                        setAlpha(255);
                        mode = ModeTick;
                        break;
                    }
                    elapsedTime += dwTime;
                    // Integer fade math: with modeTime 250 and 100 ms elapsed, alpha is
                    // 100*255/250 = 102; once elapsed reaches modeTime the window is fully shown
                    // and starts typing.
                    if (elapsedTime >= modeTime) {
                        setAlpha(255);
                        mode = ModeTick;
                    } else
                        setAlpha(elapsedTime * 255 / modeTime);
                    break;
                case ModeTick:
                    // The name is handled first so it appears before the first message character;
                    // tickName does real work only once per new name.
                    viewName.mText.tickName(viewName);
                    viewMes.mText.tick(dwTime, messageSpeed);
                    viewWait.tick(dwTime);
                    break;
                case ModeToHide:
                    if (dwTime == 0) {
                        setAlpha(0);
                        viewMes.setVisibility(View.INVISIBLE);
                        mode = ModeNone;
                        break;
                    }
                    elapsedTime += dwTime;
                    // Fade-out mirrors fade-in: 200 of 250 ms gives 255 - 204 = 51; at the end the
                    // message view is made invisible.
                    if (elapsedTime >= modeTime) {
                        setAlpha(0);
                        viewMes.setVisibility(View.INVISIBLE);
                        mode = ModeNone;
                    } else
                        setAlpha(255 - elapsedTime * 255 / modeTime);
                    break;
            }
        }

        /**
         * Empty or null text clears both name and message, hides the name plate and drops the
         * history. Otherwise the command is recorded, and unless messageRemain is set the message
         * is cleared and a leading 【name】 is split off into the name plate.
         */
        private void setText(String texts, boolean waitMode, boolean messageRemain) {
            if (texts == null || texts.length() == 0) {
                viewName.mText.setText(null);
                viewMes.mText.setText(null);
                viewName.setVisibility(View.INVISIBLE);
                commandHistory.clear();
            } else {
                commandHistory.add("text," + waitMode + "," + texts);

                // n is how many characters to trim at each end of the bracketed name. Example:
                // "【Aki】\nHello" has endp 4; with n 1 substring(1, 4) is "Aki", with n 0
                // substring(0, 5) is "【Aki】".
                int n = viewName.mText.status.enabledBrackets ? 0 : 1;
                if (!messageRemain) {
                    viewMes.mText.clear();
                    // With no closing 】 endp is -1, substring(0) keeps the whole text, bracket
                    // included, and the name plate keeps its previous name.
                    if (texts.length() >= 2 && '【' == texts.charAt(0)) {
                        int endp = texts.indexOf('】');
                        if (endp >= 0) {
                            String name = texts.substring(n, endp - n  + 1);
                            viewName.mText.setName(name);
                            // A newline straight after 】 is skipped so the message does not start
                            // with an empty line; in the example above the typed text becomes
                            // "Hello".
                            if (endp + 1 < texts.length() && '\n' == texts.charAt(endp + 1))
                                endp++;
                        }
                        texts = texts.substring(endp + 1);
                    } else
                        viewName.mText.setName(null);
                }
                // For addText (messageRemain true) the bitmap and cursor are kept, so the new text
                // continues where the last one stopped.
                viewMes.mText.setText(texts, waitMode);
            }
        }
        /**
         * Rewrites recorded "text,true" entries to "text,false", so when setSaveData replays them
         * it passes false as waitMode for text already past its key wait.
         */
        private void clearWait() {
            for (int i = 0; i < commandHistory.size(); i++) {
                String c = commandHistory.get(i);
                // The length check keeps substring(0, 9) inside the string; "text,true" itself is
                // nine characters.
                if (c.length() > 9) {
                    String t = "text,true";
                    if (t.equals(c.substring(0, t.length()))) {
                        c = "text,false" + c.substring(t.length());
                        commandHistory.set(i, c);
                    }
                }
            }
        }
        /**
         * A size of 0 restores the window type's font size; other values are unscaled script sizes
         * that setFontSize scales.
         */
        private void setTextSize(int size) {
            viewMes.mText.text.setFontSize(size == 0 ? (int)viewMes.mText.status.font.size : size);
        }
        private void setRubyTextSize(int size) {
            viewMes.mText.text.setRubySize(size == 0 ? (int)viewMes.mText.status.font.rubySize : size);
        }
        /**
         * Returns the unscaled size last set, which is what getSaveData writes as fontSize.
         */
        private int getTextSize() {
            return viewMes.mText.text.getIntegerFontSize();
        }
        private int getRubyTextSize() {
            return viewMes.mText.text.getIntegerRubySize();
        }

        /**
         * One call either completes the text still being typed (drawing the pending name first)
         * or, if typing is done and the wait icon shows, hides the icon.
         */
        private void flash() {
            if (viewMes.mText.isBusy()) {
                viewName.mText.tickName(viewName);
                viewMes.mText.flash();
            } else if (viewWait.visible)
                viewWait.setVisible(false);
        }
        private void locate(float x, float y) {
            // Locale.US forces '.' as decimal point, so setSaveData can split on ',' and read both
            // numbers with Float.parseFloat; e.g. 12 and 30 are stored as
            // "locate,12.000000,30.000000".
            commandHistory.add(String.format(Locale.US, "locate,%f,%f", x, y));
            viewMes.mText.setxy(x, y);
        }
        /**
         * String concatenation uses Float.toString, which always writes '.', so no locale is
         * needed here.
         */
        private void locatex(float x) {
            commandHistory.add("locatex," +  x);
            viewMes.mText.setx(x);
        }
        private void locatey(float y) {
            commandHistory.add("locatey," +  y);
            viewMes.mText.sety(y);
        }
        /**
         * Unlike locate, a line break is not recorded in commandHistory.
         */
        private void cr() {
            viewMes.mText.cr();
        }

        /**
         * First value: every history command as a "data:" line. Second value: null when hidden,
         * otherwise the text typed so far, or the log's last message when nothing is pending, or
         * "" when both are empty.
         */
        private Pair<String, String> getSaveData() {
            String data = "";
            for (String command : commandHistory)
                data += "data:" + command + "\n";
            String history = "";
            if (visible) {
                String name = viewName.mText.text.text.text;
                String message;
                if (viewMes.mText.text.history.length() > 0)
                    message = viewMes.mText.text.history;
                else
                    message = avg.tlog.getLastMessage();
                if (message != null && message.length() > 0)
                    history = message;
            } else
                history = null;
            return new Pair<>(data, history);
        }

        /**
         * Wait icon view: the image is a strip of cnt equal frames side by side, and the current
         * frame is copied into this view's own bitmap.
         */
        private class WView extends ImageView {
            private WTWait wait;
            private ImageBuffer imageWait;
            /**
             * Index of the frame currently drawn, from 0 to cnt-1.
             */
            private int imageIndex;
            private Bitmap bitmap;
            private Canvas canvas;
            private int chipWidth;
            private int chipHeight;
            /**
             * Milliseconds carried towards the next frame; -1 marks that the bitmap has been
             * cleared since the icon was last shown.
             */
            private int remainTime;
            private boolean visible;

            /**
             * Frame width is the strip width divided by cnt, e.g. a 192-pixel strip with cnt 4
             * gives 48-pixel frames.
             */
            public WView(Context context, WTWait wait) {
                super(context);

                this.wait = wait;

                imageWait = new ImageBuffer(windowType.wait.file);
                imageIndex = 0;

                chipWidth = imageWait.bitmap.getWidth() / wait.cnt;
                chipHeight = imageWait.bitmap.getHeight();

                bitmap = Bitmap.createBitmap(chipWidth, chipHeight, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.TRANSPARENT);
                canvas = new Canvas(bitmap);
                setImageBitmap(bitmap);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getM(chipWidth), getM(chipHeight));
                params.leftMargin = 0;
                params.topMargin = 0;
                params.gravity = Gravity.NO_GRAVITY;
                this.setLayoutParams(params);
                // Added to viewMes rather than to owner, so the icon moves and is removed together
                // with the message view.
                viewMes.addView(this);

                remainTime = -1;
                visible = false;
            }

            /**
             * While visible, time is accumulated and the frame advances by whole multiples of
             * wait.time. Example: time 100, remainTime 30 and dwTime 250 give 280, so the index
             * moves on two frames (mod cnt) and 80 ms carry over. The bitmap is redrawn only when
             * the index changes; once hidden, it is erased a single time.
             */
            private void tick(int dwTime) {
                if (visible) {
                    int i = imageIndex;
                    remainTime += dwTime;
                    imageIndex = (imageIndex + (remainTime / wait.time)) % wait.cnt;
                    remainTime %= wait.time;
                    if (i != imageIndex) {
                        int x = chipWidth * imageIndex;
                        bitmap.eraseColor(Color.TRANSPARENT);
                        canvas.drawBitmap(imageWait.bitmap, new Rect(x, 0, x + chipWidth, chipHeight),
                                new Rect(0, 0, chipWidth, chipHeight), null);
                    }
                } else if (remainTime >= 0) {
                    bitmap.eraseColor(Color.TRANSPARENT);
                    remainTime = -1;
                }
            }

            /**
             * x,y are canvas units relative to the message background's margins; the magnification
             * is applied here.
             */
            private void setXY(float x, float y) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();

                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) Window.this.viewMes.bgView.getLayoutParams();
                params.leftMargin = params2.leftMargin + TMessageBeta.this.getM((int) x);
                params.topMargin = params2.topMargin + TMessageBeta.this.getM((int) y);
                params.gravity = Gravity.NO_GRAVITY;
                this.setLayoutParams(params);
            }
            /**
             * For type 1 the icon is placed at the text cursor plus the configured offset, i.e.
             * right after the last typed character.
             */
            private void setVisible(boolean b) {
                visible = b;
                if (visible && TMessageBeta.Window.this.windowType.wait.type == 1) {
                    TMessageBeta.Window.this.viewWait.setXY(
                            TMessageBeta.Window.this.viewMes.mText.text.x + TMessageBeta.Window.this.windowType.wait.x,
                            TMessageBeta.Window.this.viewMes.mText.text.y + TMessageBeta.Window.this.windowType.wait.y);
                }
            }
        }
        /**
         * One window part: background (optionally split into left, stretched middle and right
         * pieces), a text bitmap, and a half-transparent link-highlight bitmap on top, stacked in
         * the order they are added.
         */
        private class MView extends FrameLayout {
            ImageView bgView;
            private int bgAlpha;
            private ImageBuffer image;
            private Bitmap textBitmap;
            ImageView textView;
            private Canvas textCanvas;
            ImageView linkView;
            private Bitmap linkBitmap;
            private Canvas linkCanvas;
            private int linkWidth;
            private int linkHeight;
            private int linkLeft;
            private int linkTop;
            private MMessage.MessageLink messageLink;
            private boolean linkFocus;
            ImageView bg2View;
            private ImageBuffer image2;
            ImageView bg3View;
            private ImageBuffer image3;
            private MMessage mText;

            /**
             * left and top offset this part from its own x,y, as used for the name plate.
             */
            private MView(Context context, WTStatus wtstatus, int left, int top) {
                super(context);
                // The view adds itself to the Window's owner, so that field must be set before
                // construction.
                owner.addView(this);

                // Background opacity at full show, out of 255; Window.setAlpha scales it.
                bgAlpha = 192;
                image = new ImageBuffer(wtstatus.file);
                bgView = new ImageView(avg);
                bgView.setImageBitmap(image.bitmap);
                FrameLayout.LayoutParams params;
                params = new FrameLayout.LayoutParams(getM(image.bitmap.getWidth()), getM(image.bitmap.getHeight()));
                // Positions use getMS (canvas scale and magnification) plus the screen's left/top
                // offset.
                params.leftMargin = getMS(wtstatus.x + left) + avg.tScreenStatus.left;
                params.topMargin = getMS(wtstatus.y + top) + avg.tScreenStatus.top;
                params.gravity = Gravity.NO_GRAVITY;
                bgView.setLayoutParams(params);
                bgView.setAlpha(bgAlpha);
                this.addView(bgView);

                // The transform plate uses file+"c" as a middle piece scaled with FIT_XY and
                // file+"r" as the right end, each placed right after the previous piece.
                if (wtstatus.enabledTransform) {
                    image2 = new ImageBuffer(wtstatus.file + "c");
                    bg2View = new ImageView(avg);
                    bg2View.setImageBitmap(image2.bitmap);
                    bg2View.setScaleType(ImageView.ScaleType.FIT_XY);
                    FrameLayout.LayoutParams params1;
                    // The middle piece starts 64 image pixels wider than its bitmap; tickName
                    // later resets its width to the drawn name width.
                    params1 = new FrameLayout.LayoutParams(
                            getM(image2.bitmap.getWidth() + 64), getM(image2.bitmap.getHeight()));
                    params1.leftMargin = params.leftMargin + params.width;
                    params1.topMargin = params.topMargin;
                    params1.gravity = Gravity.NO_GRAVITY;
                    bg2View.setLayoutParams(params1);
                    bg2View.setAlpha(bgAlpha);
                    this.addView(bg2View);

                    image3 = new ImageBuffer(wtstatus.file + "r");
                    bg3View = new ImageView(avg);
                    bg3View.setImageBitmap(image3.bitmap);
                    bg3View.setScaleType(ImageView.ScaleType.FIT_XY);
                    FrameLayout.LayoutParams params2;
                    params2 = new FrameLayout.LayoutParams(getM(image3.bitmap.getWidth()), getM(image3.bitmap.getHeight()));
                    params2.leftMargin = params1.leftMargin + params1.width;
                    params2.topMargin = params.topMargin;
                    params2.gravity = Gravity.NO_GRAVITY;
                    bg3View.setLayoutParams(params2);
                    bg3View.setAlpha(bgAlpha);
                    this.addView(bg3View);
                }

                // The bitmap spans the text rect plus two line pitches of height, in canvas-scaled
                // pixels. If ARGB_8888 allocation throws OutOfMemoryError, it retries with
                // ARGB_4444, which uses half the memory per pixel.
                try {
                    textBitmap = Bitmap.createBitmap(
                            getS(wtstatus.rect.size.w),
                            getS(wtstatus.rect.size.h + wtstatus.pitchy * 2),
                            Bitmap.Config.ARGB_8888);
                } catch (java.lang.OutOfMemoryError e) {
                    textBitmap = Bitmap.createBitmap(
                            getS(wtstatus.rect.size.w),
                            getS(wtstatus.rect.size.h + wtstatus.pitchy * 2),
                            Bitmap.Config.ARGB_4444);
                }
                textBitmap.eraseColor(Color.TRANSPARENT);
                textCanvas = new Canvas(textBitmap);
                textView = new ImageView(avg);
                textView.setImageBitmap(textBitmap);
                FrameLayout.LayoutParams params3;
                params3 = new FrameLayout.LayoutParams(
                        getM(textBitmap.getWidth()), getM(textBitmap.getHeight()));
                // The text view sits at the rect origin inside the background.
                params3.leftMargin = getMS(wtstatus.rect.origin.x) + params.leftMargin;
                params3.topMargin = getMS(wtstatus.rect.origin.y) + params.topMargin;
                params3.gravity = Gravity.NO_GRAVITY;
                textView.setLayoutParams(params3);
                this.addView(textView);
                // MMessage draws through textCanvas straight into the bitmap this view displays.
                mText = new MMessage(wtstatus, textBitmap, textCanvas);

                // Link bitmap covers only the text rect, without the extra pitch rows, and uses
                // the same out-of-memory fallback.
                try {
                    linkBitmap = Bitmap.createBitmap(
                            getS(wtstatus.rect.size.w),
                            getS(wtstatus.rect.size.h),
                            Bitmap.Config.ARGB_8888);
                } catch (java.lang.OutOfMemoryError e) {
                    linkBitmap = Bitmap.createBitmap(
                            getS(wtstatus.rect.size.w),
                            getS(wtstatus.rect.size.h),
                            Bitmap.Config.ARGB_4444);
                }
                linkBitmap.eraseColor(Color.TRANSPARENT);
                linkCanvas = new Canvas(linkBitmap);
                linkView = new ImageView(avg);
                linkView.setImageBitmap(linkBitmap);
                linkWidth = getM(linkBitmap.getWidth());
                linkHeight = getM(linkBitmap.getHeight());
                FrameLayout.LayoutParams params4;
                params4 = new FrameLayout.LayoutParams(linkWidth, linkHeight);
                params4.leftMargin = getMS(wtstatus.rect.origin.x) + params.leftMargin;
                // linkLeft and linkTop are kept for converting touch coordinates to text-bitmap
                // coordinates in onTouchEvent.
                linkLeft = params4.leftMargin;
                params4.topMargin = getMS(wtstatus.rect.origin.y) + params.topMargin;
                linkTop = params4.topMargin;
                params4.gravity = Gravity.NO_GRAVITY;
                linkView.setLayoutParams(params4);
                // Alpha 128 makes the highlight half-transparent over the text.
                linkView.setAlpha(128);
                this.addView(linkView);

                messageLink = null;
                linkFocus = false;
            }

            /**
             * Clears typed text, links and the highlight; the background views are left as they
             * are.
             */
            private void init() {
                mText.clear();
                linkBitmap.eraseColor(Color.TRANSPARENT);
                messageLink = null;
                linkFocus = false;
            }
            /**
             * Sets this layer's margins in magnified units only, without canvas scaling.
             */
            private void setOffset(int x, int y) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
                params.leftMargin = getM(x);
                params.topMargin = getM(y);
                params.gravity = Gravity.NO_GRAVITY;
                this.setLayoutParams(params);
            }

            /**
             * Links react only when typing has finished and links exist, and only to pointer id 0.
             * Down selects and highlights the link under the finger, move toggles the highlight as
             * the finger leaves or re-enters it, and up inside the link clears the text, hides the
             * wait icon, releases the script's message wait and jumps to the link's target.
             */
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (!mText.isBusy() && mText.linkList.size() > 0) {
                    int action = event.getActionMasked();
                    int pid = event.getPointerId(event.getActionIndex());
                    if (pid == 0) {
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Screen coordinates become text-bitmap coordinates: e.g. touch x
                                // 300, linkLeft 100 and magnification 2 give dx 100.
                                int dx = (int) ((event.getX(pid) - linkLeft) / avg.tScreenStatus.magnification);
                                int dy = (int) ((event.getY(pid) - linkTop) / avg.tScreenStatus.magnification);
                                // Touches outside the link area fall through to the default
                                // handler.
                                if (dx < 0 || dx >= linkWidth || dy < 0 || dy >= linkHeight)
                                    return super.onTouchEvent(event);
                                for (MMessage.MessageLink link : mText.linkList) {
                                    if (isEnter(link, dx, dy)) {
                                        drawFocus(link);
                                        messageLink = link;
                                        linkFocus = true;
                                        return true;
                                    }
                                }
                                return super.onTouchEvent(event);
                            case MotionEvent.ACTION_MOVE:
                                dx = (int) ((event.getX(pid) - linkLeft) / avg.tScreenStatus.magnification);
                                dy = (int) ((event.getY(pid) - linkTop) / avg.tScreenStatus.magnification);
                                boolean linkEnter = isEnter(messageLink, dx, dy);
                                if (linkFocus != linkEnter) {
                                    if (linkEnter)
                                        drawFocus(messageLink);
                                    else
                                        linkBitmap.eraseColor(Color.TRANSPARENT);
                                    linkFocus = linkEnter;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                // A link selected on down fires only if the finger is still inside
                                // one of its rectangles on release; either way the selection and
                                // highlight are cleared.
                                if (messageLink != null) {
                                    dx = (int) ((event.getX(pid) - linkLeft) / avg.tScreenStatus.magnification);
                                    dy = (int) ((event.getY(pid) - linkTop) / avg.tScreenStatus.magnification);
                                    if (isEnter(messageLink, dx, dy)) {
                                        mText.clear();
                                        viewWait.setVisible(false);
                                        // tick(0) right after hiding erases the icon bitmap at
                                        // once instead of on the next frame.
                                        viewWait.tick(0);
                                        avg.tScript.mesWait = false;
                                        avg.tScript.gotoLabelorFile(messageLink.target);
                                    }
                                    messageLink = null;
                                    linkBitmap.eraseColor(Color.TRANSPARENT);
                                }
                                break;
                            default:
                                return super.onTouchEvent(event);
                        }
                        return true;
                    }
                }
                return super.onTouchEvent(event);
            }

            /**
             * True when the point falls in any of the link's rectangles (one per drawn character),
             * with right and bottom edges excluded.
             */
            private boolean isEnter(MMessage.MessageLink messageLink, int dx, int dy) {
                for (Rect r : messageLink.rectList) {
                    if (dx >= r.left && dx < r.right && dy >= r.top && dy < r.bottom)
                        return true;
                }
                return false;
            }
            /**
             * Fills each character rectangle of the link with an opaque yellow, made translucent
             * by the link view's alpha.
             */
            private void drawFocus(MMessage.MessageLink messageLink) {
                for (Rect r : messageLink.rectList) {
                    Paint p = new Paint();
                    p.setColor(Color.argb(255, 255, 255, 0));
                    linkCanvas.drawRect(r, p);
                }
            }

            /**
             * Typewriter engine for one text part: reads the main text and any embedded texts,
             * draws one character per step into the bitmap, interprets [tag] commands and tracks
             * ruby, links and the text to log.
             */
            private class MMessage {
                /**
                 * SpeedUser (-1) means the delay comes from the messageSpeed passed to tick rather
                 * than from a [delay] tag.
                 */
                private final static int SpeedUser = -1;

                /**
                 * One-character array reused for every drawText and measureText call.
                 */
                private final char[] charBuffer;
                /**
                 * The source being read in the current drawOne call: the top of the macro stack or
                 * the main text.
                 */
                private STR currentText;
                private final WTStatus status;
                private final TEXT text;
                private final PAINT paint;
                private final Bitmap bitmap;
                private final Canvas canvas;
                /**
                 * Milliseconds until the next step; -1 means idle, which isBusy reports as not
                 * busy.
                 */
                private int remainTime;
                /**
                 * Delay per character in milliseconds, 0 for [nowait], or SpeedUser.
                 */
                private int speed;
                /**
                 * When set, the wait icon is shown once the text is finished.
                 */
                private boolean keyWait;

                /**
                 * Pending base string with spread ruby from an [eruby] tag; drawOne types it
                 * before anything else.
                 */
                private ERuby eruby;

                /**
                 * Link currently being typed; every character drawn while it is set adds a
                 * rectangle to it.
                 */
                private MessageLink messageLink;
                private final List<MessageLink> linkList;

                private MMessage(WTStatus wtstatus, Bitmap bitmap, Canvas canvas) {
                    charBuffer = new char[1];
                    messageLink = null;
                    linkList = new ArrayList<>();

                    // Works on a copy of the status, so resets always come from the configured
                    // values.
                    status = new WTStatus(wtstatus);
                    text = new TEXT();
                    text.setPitch(wtstatus.pitchx, wtstatus.pitchy);
                    paint = new PAINT();
                    this.bitmap = bitmap;
                    this.canvas = canvas;
                    clear();
                }

                /**
                 * Full reset: cursor, working font, paint, speed, links, pending ruby and the
                 * bitmap; remainTime -1 makes the engine idle.
                 */
                private void clear() {
                    text.clear();
                    paint.clear();
                    eruby = null;
                    speed = SpeedUser;
                    remainTime = -1;
                    keyWait = false;
                    bitmap.eraseColor(Color.TRANSPARENT);
                    messageLink = null;
                    linkList.clear();
                }

                /**
                 * Counts down by dwTime and, once below zero, draws until a step returns a nonzero
                 * delay; tags return 0, so they are processed in the same tick. Example: speed 30,
                 * remainTime 10, dwTime 25 gives -15, a character is drawn and remainTime becomes
                 * 30, the 15 ms overshoot being dropped. With speed 0 the loop runs to the end of
                 * the text.
                 */
                private void tick(int dwTime, int messageSpeed) {
                    int deltaTime = dwTime;

                    if (remainTime < 0)
                        return;
                    remainTime -= deltaTime;
                    if (remainTime >= 0)
                        return;
                    do {
                        remainTime = drawOne(speed == SpeedUser ? messageSpeed : speed);
                    } while (remainTime == 0);
                    // -1 means the text is finished: the typed text is sent to the log and the
                    // wait icon is shown if requested.
                    if (remainTime < 0) {
                        text.clearHistory();
                        if (keyWait)
                            viewWait.setVisible(true);
                    }
                }
                /**
                 * Runs once per name: index 0 of the name source means not yet drawn, and it is
                 * set to 1 afterwards. A non-null name is logged, drawn and shown; a null name
                 * hides the plate.
                 */
                private void tickName(MView view) {
                    if (text.text.index == 0) {
                        if (text.text.text != null) {
                            // A name that already starts with 【 is logged as is, otherwise it is
                            // wrapped: "Aki" becomes "【Aki】\n".
                            String msg = (text.text.text.length() > 0 && text.text.text.charAt(0) == '【')
                                ? text.text.text + "\n" : "【" + text.text.text + "】" + "\n";
                            // With the $historydisabled flag nonzero the name only replaces the
                            // log's last message instead of being added.
                            if (avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
                                avg.tlog.add(msg);
                            else
                                avg.tlog.setLastMessage(msg);
                            int width = drawName(text.text.text);
                            view.setVisibility(View.VISIBLE);
                            // The stretched middle piece takes the drawn name width and the right
                            // end is moved to follow it, so the plate fits the name.
                            if (status.enabledTransform) {
                                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) view.bg2View.getLayoutParams();
                                params1.width = getM(width);
                                view.bg2View.setLayoutParams(params1);
                                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) view.bg3View.getLayoutParams();
                                params2.leftMargin = params1.leftMargin + params1.width;
                                view.bg3View.setLayoutParams(params2);
                            }
                        } else
                            view.setVisibility(View.INVISIBLE);
                        text.text.index = 1;
                    }
                }

                /**
                 * drawOne(0) is repeated until it returns -1, so every remaining character and tag
                 * is handled at once; then the same end-of-text steps as tick run and the engine
                 * goes idle.
                 */
                private void flash() {
                    while (drawOne(0) >= 0)
                        ;
                    if (keyWait)
                        viewWait.setVisible(true);
                    text.clearHistory();
                    remainTime = -1;
                }

                private void setText(String val) {
                    setText(val, false);
                }
                /**
                 * null clears everything. Otherwise the new source starts at index 0 while cursor
                 * and bitmap are kept, and remainTime 0 makes the next tick draw at once, since 0
                 * minus any positive dwTime is below zero.
                 */
                private void setText(String val, boolean wait) {
                    if (val == null)
                        clear();
                    else {
                        text.setText(val);
                        setWait(wait);
                        remainTime = 0;
                    }
                }
                /**
                 * Erases the name bitmap and stores val as the name source with index 0, which
                 * tickName takes as a name still to be drawn.
                 */
                private void setName(String val) {
                    if (text.text == null) {
                        if (val == null)
                            return;
                    } else if (text.text.equals(val))
                        return;
                    bitmap.eraseColor(Color.TRANSPARENT);
                    text.setText(val);
                }
                private void setWait(boolean b) {
                    keyWait = b;
                }
                /**
                 * Script coordinates are converted to canvas pixels with getS.
                 */
                private void setx(float x) {
                    text.x = getS(x);
                }
                private void sety(float y) {
                    text.y = getS(y);
                }
                private void setxy(float x, float y) {
                    text.x = getS(x);
                    text.y = getS(y);
                }
                /**
                 * Horizontal text returns to the left edge one line down; vertical text moves one
                 * column left and back to the top. The newline is added to the logged text.
                 */
                private void cr() {
                    if (!isVertical) {
                        text.x = 0f;
                        text.y += text.pitchy;
                    } else {
                        text.x -= text.pitchx;
                        text.y = 0f;
                    }
                    text.addHistory("\n");
                }

                /**
                 * Performs one step and returns the delay before the next: time after a drawn
                 * character, 0 after a consumed tag, -1 when every source is exhausted. An [eruby]
                 * base string has priority, then the top of the macro stack, then the main text.
                 */
                private int drawOne(int time) {
                    int time0 = time;
                    float textWidth;
                    if (eruby != null) {
                        char c = eruby.getString();
                        // getString returns (char) -1 once the base string is used up; the eruby
                        // is then dropped and normal reading continues in the same call.
                        if (c != (char) -1) {
                            checkNewLine(c, text.font);
                            textWidth = drawChar(c, text.x, text.y, text.font);
                            text.addHistory(c);
                            // Ruby pieces whose positions fall inside the character just drawn are
                            // released now and drawn centred at their offsets from its left edge.
                            List<ERuby.RS> stringList = eruby.drawRuby(textWidth);
                            for (ERuby.RS rs : stringList) {
                                text.ruby = rs.text;
                                drawRuby(text.x + rs.x);
                            }
                            if (!isVertical)
                                text.x += textWidth + text.pitchx;
                            else
                                text.y += text.pitchy;
                            return time0;
                        }
                        eruby = null;
                    }

                    // Exhausted embedded texts are popped; reading resumes in the next one down,
                    // or in the main text when the stack is empty.
                    while (text.macro.size() > 0) {
                        currentText = text.macro.get(text.macro.size() - 1);
                        if (currentText.index < currentText.text.length())
                            break;
                        text.macro.remove(text.macro.size() - 1);
                    }
                    if (text.macro.size() == 0)
                        currentText = text.text;

                    if (currentText.index < currentText.text.length()) {
                        char c = currentText.text.charAt(currentText.index);

                        // '[' starts a tag; the parse result supplies the index just past the tag,
                        // the tag name and its attribute map.
                        if (c == '[') {
                            // tag
                            Pair<Integer, Pair<String, Map<String, String>>> cmmnd =
                                    TF.parseCommand(currentText.text, ++currentText.index);
                            currentText.index = cmmnd.first;
                            String tag = cmmnd.second.first;
                            Map<String, String> attribute = cmmnd.second.second;

                            // [r] breaks the line exactly as cr() does.
                            if ("r".equals(tag)) {
                                if (!isVertical) {
                                    text.x = 0f;
                                    text.y += text.pitchy;
                                } else {
                                    text.x -= text.pitchx;
                                    text.y = 0f;
                                }
                                text.addHistory("\n");
                            } else if ("font".equals(tag)) {
                                String x;
                                x = attribute.get("size");
                                if (x != null)
                                    text.setFontSize(Integer.parseInt(x));
                                x = attribute.get("color");
                                if (x != null)
                                    text.font.color = text.getColor(x);
                                x = attribute.get("shadowcolor");
                                if (x != null)
                                    text.font.shadow = text.getColor(x);
                                x = attribute.get("bordercolor");
                                // bordercolor takes precedence; edgecolor is read only when
                                // bordercolor is absent.
                                if (x == null)
                                    x = attribute.get("edgecolor");
                                if (x != null)
                                    text.font.border = text.getColor(x);
                                // italic changes the paint skew rather than a style bit; values
                                // other than "true" or "false" are ignored, as for shadow and
                                // border.
                                x = attribute.get("italic");
                                if (x != null) {
                                    if ("true".equals(x))
                                        paint.setItalic(true);
                                    else if ("false".equals(x))
                                        paint.setItalic(false);
                                }
                                x = attribute.get("shadow");
                                if (x != null) {
                                    if ("true".equals(x))
                                        text.font.style |= WTFont.Shadow;
                                    else if ("false".equals(x))
                                        text.font.style &= ~WTFont.Shadow;
                                }
                                x = attribute.get("border");
                                if (x == null)
                                    x = attribute.get("edge");
                                if (x != null) {
                                    if ("true".equals(x))
                                        text.font.style |= WTFont.Border;
                                    else if ("false".equals(x))
                                        text.font.style &= ~WTFont.Border;
                                }
                                x = attribute.get("rubysize");
                                if (x != null)
                                    text.setRubySize(Integer.parseInt(x));
                                x = attribute.get("rubyoffset");
                                if (x != null)
                                    text.setRubyOffset(Integer.parseInt(x));
                            } else if ("ch".equals(tag)) {
                                String texts = attribute.get("text");
                                textWidth = drawString(texts, text.x, text.y, text.font);
                                text.addHistory(texts);
                                drawRuby(text.x + textWidth / 2.0f);
                                text.x += textWidth + text.pitchx;
                                return time0;
                            } else if ("ruby".equals(tag)) {
                                String texts = attribute.get("text");
                                if (texts != null)
                                    text.ruby = texts;
                            } else if ("eruby".equals(tag)) {
                                String ruby = attribute.get("text");
                                String str = attribute.get("str");
                                String align = attribute.get("align");
                                String cond = attribute.get("cond");
                                boolean draw = true;
                                if (cond != null && !avg.tScript.checkExpression('$' + cond))
                                    draw = false;
                                if (ruby != null && str != null)
                                    eruby = new ERuby(draw ? ruby : "", str, align);
                                else if (ruby != null)
                                    text.ruby = ruby;
                            } else if ("emb".equals(tag)) {
                                String val = attribute.get("exp");
                                if (val != null) {
                                    String text1 = avg.localdata.flags.getLocalFlag(val);
                                    if (text1 != null)
                                        text.macro.add(new STR(text1));
                                }
                            } else if ("locate".equals(tag)) {
                                String xs = attribute.get("x");
                                String ys = attribute.get("y");
                                Integer x = null;
                                Integer y = null;
                                if (xs != null)
                                    x = Integer.valueOf(xs.charAt(0) == '&' ? avg.localdata.flags.getLocalFlag("$" + xs.substring(1)) : xs);
                                if (ys != null)
                                    y = Integer.valueOf(ys.charAt(0) == '&' ? avg.localdata.flags.getLocalFlag("$" + ys.substring(1)) : ys);
                                if (x != null && y != null)
                                    setxy(x, y);
                                else if (x != null)
                                    setx(x);
                                else if (y != null)
                                    sety(y);
                            } else if ("nowait".equals(tag)) {
                                speed = 0;
                            } else if ("endnowait".equals(tag)) {
                                speed = SpeedUser;
                            } else if ("delay".equals(tag)) {
                                String val = attribute.get("speed");
                                if ("user".equals(val))
                                    speed = SpeedUser;
                                else
                                    speed = Integer.parseInt(val);
                            } else if ("klink".equals(tag)) {
                                String userdata = attribute.get("target");
                                if (userdata != null) {
                                    messageLink = new MessageLink(userdata.substring(1));
                                    linkList.add(messageLink);
                                }
                                text.font.color = 0xffff0000;
                                // In debug mode a target ending in "_ok" gets a different fixed
                                // colour.
                                if (avg.debugFlag && userdata != null && userdata.matches(".*_ok$"))
                                    text.font.color = 0xffff8000;
                            } else if ("kendlink".equals(tag)) {
                                messageLink = null;
                                text.font.color = 0xffffffff;
                            }
                        } else {
                            // A backslash escapes the next character, so "\[" prints '['; a
                            // backslash in the last position is drawn as it is.
                            if (c == '\\' && currentText.index < currentText.text.length() - 1)
                                c = currentText.text.charAt(++currentText.index);
                            // Wrapping is checked before drawing, so the glyph lands on the new
                            // line or column.
                            checkNewLine(c, text.font);
                            textWidth = drawChar(c, text.x, text.y, text.font);
                            text.addHistory(c);
                            drawRuby(text.x + textWidth / 2.0f);
                            if (!isVertical)
                                text.x += textWidth + text.pitchx;
                            else
                                text.y += text.pitchy;
                            // The index advances only after drawing, so an escape consumes both
                            // characters.
                            ++currentText.index;
                            return time0;
                        }
                        return 0;
                    }
                    return -1;
                }

                /**
                 * Draws the pending ruby once, centred on x and above the current base line, then
                 * clears it.
                 */
                private void drawRuby(float x) {
                    if (text.ruby != null) {
                        // The base size is set first to read the base font's ascent, then the ruby
                        // size for the ruby's metrics and width.
                        paint.text.setTextSize(text.font.size);
                        Paint.FontMetrics fontMetrics = paint.text.getFontMetrics();
                        WTFont f = new WTFont(text.font);
                        f.size = f.rubySize;
                        paint.text.setTextSize(f.size);
                        Paint.FontMetrics fontMetrics1 = paint.text.getFontMetrics();
                        x -= paint.text.measureText(text.ruby) / 2.0f;
                        // Ascent is negative, so the ruby baseline sits above the base glyph's top
                        // by the ruby's descent plus rubyOffset, shifted down by the fixed 4 here
                        // and 3 below.
                        float y = text.y + fontMetrics.ascent - fontMetrics1.descent - text.rubyOffset + 4.0f;
                        for (int i = 0; i < text.ruby.length(); i++)
                            x += drawChar(text.ruby.charAt(i), x, y + 3.0f, f);
                        text.ruby = null;
                    }
                }

                /**
                 * x and y are the cursor, with y as the text baseline as in Canvas.drawText; basex
                 * and basey are added before drawing. Shadow (one pixel down-right), border and
                 * main text are drawn in that order, and the advance width at the current paint
                 * size is returned.
                 */
                private float drawChar(char character, float x, float y, WTFont f) {
                    float textWidth;
                    boolean hankakuText = false;
                    charBuffer[0] = character;
                    float left = x;
                    float top = y;
                    x += status.basex;
                    y += status.basey;
                    // In vertical text these punctuation marks move right and up by half the font
                    // size to sit in the top-right of their cell.
                    if (isVertical && (character == '、' || character == '。' || character == '．')) {
                        x += text.font.size / 2.0f;
                        y -= text.font.size / 2.0f;
                    }
                    // In vertical text small kana move right by a tenth and up by an eighth of the
                    // font size.
                    if (isVertical && (character == 'ぁ' || character == 'ぃ'
                            || character == 'ぅ' || character == 'ぇ'
                            || character == 'ぉ' || character == 'っ'
                            || character == 'ゃ' || character == 'ゅ'
                            || character == 'ょ' || character == 'ァ'
                            || character == 'ィ' || character == 'ゥ'
                            || character == 'ェ' || character == 'ォ'
                            || character == 'ッ'
                            || character == 'ャ' || character == 'ュ'
                            || character == 'ョ' || character == 'ヶ')) {
                        x += text.font.size / 10f;
                        y -= text.font.size / 8f;
                    }
                    // On the normal typing paths checkNewLine has already set paint.text to
                    // f.size, so these metrics match the glyph.
                    Paint.FontMetrics fontMetrics = paint.text.getFontMetrics();
                    float baseline = fontMetrics.ascent + fontMetrics.descent / 2.0f;
                    float baseline90 = fontMetrics.descent / 2.0f;

                    // In vertical text these long marks and brackets are drawn rotated 90 degrees.
                    if (isVertical && (character == 'ー' || character == '―'
                            || character == '～' || character == '…'
                            || character == '（' || character == '）'
                            || character == '「' || character == '」'
                            || character == '『' || character == '』'
                            || character == '【' || character == '】'))
                        hankakuText = true;
                    if ((f.style & WTFont.Shadow) != 0) {
                        paint.shadow.setColor(f.shadow);
                        paint.shadow.setTextSize(f.size);
                        if (hankakuText) {
                            // Rotating back right after drawing restores the canvas, so later
                            // glyphs are not drawn rotated.
                            canvas.rotate(90.0f, x, y);
                            canvas.drawText(charBuffer, 0, 1, x + 1.0f + baseline,
                                    y + 1.0f - baseline90, paint.shadow);
                            canvas.rotate(-90.0f, x, y);
                        } else
                            canvas.drawText(charBuffer, 0, 1, x + 1.0f, y + 1.0f, paint.shadow);
                    }
                    if ((f.style & WTFont.Border) != 0) {
                        paint.border.setColor(f.border);
                        paint.border.setTextSize(f.size);
                        if (hankakuText) {
                            canvas.rotate(90.0f, x, y);
                            canvas.drawText(charBuffer, 0, 1, x + baseline, y - baseline90, paint.border);
                            canvas.rotate(-90.0f, x, y);
                        } else
                            canvas.drawText(charBuffer, 0, 1, x, y, paint.border);
                    }
                    paint.text.setColor(f.color);
                    paint.text.setTextSize(f.size);
                    // Link rectangles are in text-bitmap coordinates, from ascent to descent and
                    // one font size wide, matching the dx,dy computed in onTouchEvent.
                    if (messageLink != null) {
                        messageLink.rectList.add(new Rect((int) (status.basex + left), (int) (status.basey + top + fontMetrics.ascent),
                                (int) (status.basex + left + f.size), (int) (status.basey + top + fontMetrics.descent)));
                    }
                    if (hankakuText) {
                        canvas.rotate(90.0f, x, y);
                        canvas.drawText(charBuffer, 0, 1, x + baseline, y - baseline90, paint.text);
                        canvas.rotate(-90.0f, x, y);
                    } else
                        canvas.drawText(charBuffer, 0, 1, x, y, paint.text);
                    textWidth = paint.text.measureText(charBuffer, 0, 1);
                    return textWidth;
                }
                /**
                 * Three passes (shadow, border, text), each stepping by glyph width plus pitchx;
                 * the returned width leaves out the trailing pitch. Example: two 20-pixel glyphs
                 * with pitch 2 end at x+44 and return 42.
                 */
                private float drawString(String str, float x, float y, WTFont f) {
                    paint.shadow.setTextSize(f.size);
                    paint.shadow.setColor(f.shadow);
                    paint.border.setTextSize(f.size);
                    paint.border.setColor(f.border);
                    paint.text.setTextSize(f.size);
                    paint.text.setColor(f.color);

                    if ((f.style & WTFont.Shadow) != 0) {
                        float xx = x;
                        for (int i = 0; i < str.length(); i++) {
                            charBuffer[0] = str.charAt(i);
                            canvas.drawText(charBuffer, 0, 1, status.basex + xx + 1.0f, status.basey + y + 1.0f, paint.shadow);
                            xx += paint.text.measureText(charBuffer, 0, 1) + text.pitchx;
                        }
                    }
                    if ((f.style & WTFont.Border) != 0) {
                        float xx = x;
                        for (int i = 0; i < str.length(); i++) {
                            charBuffer[0] = str.charAt(i);
                            canvas.drawText(charBuffer, 0, 1, status.basex + xx, status.basey + y, paint.border);
                            xx += paint.text.measureText(charBuffer, 0, 1) + text.pitchx;
                        }
                    }
                    float xx = x;
                    for (int i = 0; i < str.length(); i++) {
                        charBuffer[0] = str.charAt(i);
                        canvas.drawText(charBuffer, 0, 1, status.basex + xx, status.basey + y, paint.text);
                        xx += paint.text.measureText(charBuffer, 0, 1) + text.pitchx;
                    }
                    return xx - text.pitchx - x;
                }

                /**
                 * Horizontal names are measured with the pitch gaps and aligned in the name
                 * bitmap, e.g. width 300 and name width 120 centre at x 90; the width is returned
                 * for the plate. Vertical names go down one pitch per character and return 0.
                 */
                private int drawName(String name) {
                    int width = 0;
                    if (!isVertical) {
                        float textWidth;
                        paint.text.setTextSize(text.font.size);
                        textWidth = paint.text.measureText(name) + text.pitchx * (name.length() - 1);
                        float x = 0.0f;
                        if (status.align == WTStatus.AlignRight)
                            x = canvas.getWidth() - textWidth;
                        else if (status.align == WTStatus.AlignCenter)
                            x = (canvas.getWidth() - textWidth) / 2.0f;
                        drawString(name, x, 0.0f, text.font);
                        width = (int) textWidth;
                    } else {
                        float y = 0;
                        for (int i = 0; i < name.length(); i++) {
                            drawChar(name.charAt(i), 0.0f, y, text.font);
                            y += text.pitchy;
                        }
                    }
                    return width;
                }

                /**
                 * Moves the cursor to a new line or column when the next glyph would not fit.
                 */
                private void checkNewLine(char c, WTFont f) {
                    charBuffer[0] = c;
                    paint.text.setTextSize(f.size);
                    if (!isVertical) {
                        float textWidth = paint.text.measureText(charBuffer, 0, 1);
                        // Example: canvas width 600, x 590, glyph width 24 gives 614, so x returns
                        // to 0 and y moves one line down.
                        if (text.x + textWidth >= canvas.getWidth()) {
                            text.x = 0;
                            text.y += text.pitchy;
                        }
                    } else {
                        if (text.y + text.pitchy >= getS(windowType.mes.rect.size.h)) {
                            // Near the bottom of a column, small kana and a few marks may hang
                            // below it once per column, while closing brackets, 、 and 。 may hang
                            // every time; any other character starts a new column.
                            if (c == 'ぁ' || c == 'ぃ'
                                    || c == 'ぅ' || c == 'ぇ'
                                    || c == 'ぉ' || c == 'っ'
                                    || c == 'ゃ' || c == 'ゅ'
                                    || c == 'ょ' || c == 'ァ'
                                    || c == 'ィ' || c == 'ゥ'
                                    || c == 'ェ' || c == 'ォ'
                                    || c == 'ッ'
                                    || c == 'ャ' || c == 'ュ'
                                    || c == 'ョ' || c == 'ヶ'
                                    || c == '々' || c == 'ー'
                                    || c == '！' || c == '？') {
                                // overCharacter limits the one-time hang to a single character
                                // until clearOver runs at the next column or text.
                                if (!text.overCharacter) {
                                    text.overCharacter = true;
                                    return;
                                }
                            } else if (c == '）' || c == '」' || c == '』'
                                    || c == '】' || c == '、' || c == '。')
                                return;
                            text.x -= text.pitchx;
                            text.y = 0;
                            text.clearOver();
                            text.addHistory("\n");
                        }
                    }
                }

                // history update disabled for backlog
                private void setHistoryDisabled(boolean b) {
                    // The flag holds "1" or "0"; clearHistory and tickName test it against 0.
                    avg.localdata.flags.setLocalFlag("$historydisabled", b ? "1" : "0");
                }

                /**
                 * Three paints sharing the typeface: text for the glyph, shadow drawn offset below
                 * it, and border as fill plus a 3-pixel stroke drawn under the text.
                 */
                private class PAINT {
                    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
                    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                    private float italic;

                    private PAINT() {
                        clear();
                    }

                    /**
                     * Resets colours from the configured font and turns italic off; sizes are set
                     * before each drawing call.
                     */
                    private void clear() {
                        setItalic(false);
                        text.setColor(status.font.color);
                        text.setTypeface(avg.typeface);
                        shadow.setColor(status.font.shadow);
                        shadow.setAntiAlias(true);
                        shadow.setStrokeWidth(1.5f);
                        shadow.setTypeface(avg.typeface);
                        shadow.setStyle(Paint.Style.FILL);
                        border.setColor(status.font.border);
                        border.setAntiAlias(true);
                        border.setStrokeWidth(3);
                        border.setTypeface(avg.typeface);
                        border.setStyle(Paint.Style.FILL_AND_STROKE);
                    }
                    private void setItalic(boolean b) {
                        // A negative skew slants glyph tops to the right; the same skew goes to
                        // all three paints so shadow and border stay aligned.
                        italic = b ? -0.25f : 0.0f;
                        text.setTextSkewX(italic);
                        shadow.setTextSkewX(italic);
                        border.setTextSkewX(italic);
                    }
                }
                /**
                 * Reading and cursor state: main text, embedded-text stack, pending ruby, the text
                 * typed since the last flush, working font, cursor, spacing and the unscaled sizes
                 * for save data.
                 */
                private class TEXT {
                    private final List<STR> macro = new ArrayList<>();
                    private final STR text = new STR();
                    private String ruby;
                    /**
                     * Text typed since the last flush; clearHistory sends it to the log.
                     */
                    private String history = "";
                    private String allText;

                    private final WTFont font = new WTFont();
                    /**
                     * Cursor in canvas pixels; y is the text baseline before basey.
                     */
                    private float x;
                    private float y;
                    private float rubyOffset;
                    private float pitchx;
                    private float pitchy;
                    /**
                     * Set once a character has hung below the column bottom; see checkNewLine.
                     */
                    private boolean overCharacter;
                    /**
                     * Unscaled script sizes kept next to the scaled font sizes, since save data
                     * stores these.
                     */
                    private int integerFontSize;
                    private int integerRubyFontSize;

                    /**
                     * Horizontal text starts at 0,0; vertical text starts at the rightmost column,
                     * two pitches in from the right, e.g. rect width 600 at scale 1 with pitchx 32
                     * gives x 536. The working font is copied from the status and scaled.
                     */
                    private void clear() {
                        macro.clear();
                        text.clear();
                        ruby = null;
                        clearHistory();
                        if (!isVertical) {
                            x = 0;
                            y = 0;
                            rubyOffset = 0;
                        } else {
                            x = getS(windowType.mes.rect.size.w) - pitchx * 2.0f;
                            y = 0;
                            rubyOffset = 0;
                        }
                        integerFontSize = (int) status.font.size;
                        integerRubyFontSize = (int) status.font.rubySize;
                        font.clone(status.font);
                        font.size = getS(font.size);
                        font.rubySize = getS(font.rubySize);
                        clearOver();
                    }
                    /**
                     * New source at index 0; pending ruby, embedded texts and the hang flag are
                     * reset, and earlier typed text is sent to the log first.
                     */
                    private void setText(String txt) {
                        text.set(txt);
                        ruby = null;
                        allText += text;
                        macro.clear();
                        clearHistory();
                        clearOver();
                    }
                    private void clearOver() {
                        overCharacter = false;
                    }

                    private void addHistory(char c) {
                        addHistory(String.valueOf(c));
                    }
                    private void addHistory(String str) {
                        history += str;
                    }
                    /**
                     * Does nothing when empty; otherwise the text is added to the log, or only set
                     * as its last message while $historydisabled is nonzero, and then emptied.
                     */
                    private void clearHistory() {
                        if (history.length() > 0) {
                            // history update disabled for backlog
                            if (avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
                                avg.tlog.add(history);
                            else
                                avg.tlog.setLastMessage(history);
                            history = "";
                        }
                    }

                    /**
                     * Pitches are stored scaled by the canvas scale, matching the cursor units.
                     */
                    private void setPitch(float px, float py) {
                        pitchx = getS(px);
                        pitchy = getS(py);
                    }
                    private void setFontSize(int size) {
                        font.size = getS((float) size);
                        integerFontSize = size;
                    }
                    private void setRubySize(int size) {
                        font.rubySize = getS((float) size);
                        integerRubyFontSize = size;
                    }
                    private void setRubyOffset(int offset) {
                        rubyOffset = getS((float) offset);
                    }

                    private int getIntegerFontSize() {
                        return integerFontSize;
                    }
                    private int getIntegerRubySize() {
                        return integerRubyFontSize;
                    }
                    /**
                     * Values below 0x01000000 get an alpha of ff. Example: "0xff0000" becomes
                     * 0xffff0000, while "0x80ff0000" is kept; even an explicit 0x00ff0000 is made
                     * opaque.
                     */
                    private int getColor(String color) {
                        long c = Long.decode(color);
                        if (c < 0x01000000)
                            c |= 0xffffffff_ff000000L;
                        return (int) c;
                    }
                }
                /**
                 * A string with a read index; for the name source the index serves as the drawn
                 * marker.
                 */
                private class STR {
                    String text;
                    int index;

                    private STR() {
                    }

                    private STR(String text) {
                        this.text = text;
                        index = 0;
                    }

                    private void set(String text) {
                        this.text = text;
                        index = 0;
                    }
                    private void clear() {
                        text = null;
                        index = 0;
                    }
                }
                /**
                 * Spreads ruby over a base string that drawOne types one character at a time; each
                 * ruby character becomes a piece whose x is the centre at which drawRuby will
                 * place it, measured from the start of the base string.
                 */
                private class ERuby {
                    private static final int AlignLeft = 0;
                    private static final int AlignCenter = 1;
                    private static final int AlignRight = 2;
                    private static final int AlignExpand = 3;

                    private final String string;
                    private int stringIndex;
                    private final List<RS> pieces;
                    /**
                     * During construction it is the running placement position; afterwards it is
                     * the base width already drawn.
                     */
                    private float startpos;
                    private float space;

                    /**
                     * width1 is the base width including pitch gaps, rubyWidth the ruby width at
                     * ruby size. Centre starts at half the difference, left at 0, right at the
                     * full difference. Expand (the default) applies only when the base is wider
                     * and the ruby has more than one character: with base 100 and three ruby
                     * characters, space is 25 and pieces sit at 25, 50 and 75.
                     */
                    private ERuby(String ruby, String string, String align) {
                        pieces = new ArrayList<>();
                        this.string = string;
                        stringIndex = 0;

                        int aligni = getAlign(align);

                        paint.text.setTextSize(text.font.size);
                        float width1 = paint.text.measureText(string) + text.pitchx * (string.length() - 1);

                        //ruby
                        paint.text.setTextSize(text.font.rubySize);
                        float rubyWidth = paint.text.measureText(ruby);
                        float diff = width1 - rubyWidth;
                        startpos = diff / 2.0f;
                        space = 0;

                        if (aligni == AlignLeft) {
                            startpos = 0;
                        } else if (aligni == AlignRight) {
                            startpos = diff;
                        } else if (aligni == AlignExpand && width1 > rubyWidth && ruby.length() > 1) {
                            space = width1 / (ruby.length() + 1);
                            startpos = space;
                        }
                        if (space > 0.0f) {
                            for (int i = 0; i < ruby.length(); i++) {
                                String temp = ruby.substring(i, i + 1);
                                float w = paint.text.measureText(temp);
                                pieces.add(new RS(temp, startpos));
                                startpos += space;
                            }
                        } else {
                            // Without expand, each piece is placed at the centre of its own
                            // character and the next one follows right after it.
                            for (int i = 0; i < ruby.length(); i++) {
                                String temp = ruby.substring(i, i + 1);
                                float w = paint.text.measureText(temp);
                                pieces.add(new RS(temp, startpos + w / 2.0f));
                                startpos += space + w;
                            }
                        }
                        // Reset so drawRuby can count the base width typed so far.
                        startpos = 0;
                    }
                    /**
                     * null or an unrecognised word selects expand; short forms l, c, r and e are
                     * accepted.
                     */
                    private int getAlign(String align) {
                        int aligni;
                        if (align == null)
                            aligni = AlignExpand;
                        else if (align.equals("l") || align.equals("left"))
                            aligni = AlignLeft;
                        else if (align.equals("c") || align.equals("center"))
                            aligni = AlignCenter;
                        else if (align.equals("r") || align.equals("right"))
                            aligni = AlignRight;
                        else if (align.equals("e") || align.equals("expand"))
                            aligni = AlignExpand;
                        else
                            aligni = AlignExpand;
                        return aligni;
                    }

                    private char getString() {
                        if (stringIndex < string.length())
                            return string.charAt(stringIndex++);
                        else
                            return (char)-1;
                    }

                    /**
                     * Returns the pieces whose centre lies inside the base width drawn so far,
                     * rebased to the left edge of the character just drawn, and removes them so
                     * each is drawn once; after the last base character every remaining piece is
                     * returned. Example: 30-pixel glyphs and pieces at 25, 50 and 75 give offsets
                     * 25, then 20, then 15.
                     */
                    private List<RS> drawRuby(float width) {
                        List<RS> stringList = new ArrayList<>();

                        for (RS s : pieces) {
                            if (stringIndex >= string.length() || s.x < startpos + width) {
                                s.x -= startpos;
                                stringList.add(s);
                            }
                        }
                        for (RS s : stringList)
                            pieces.remove(s);
                        startpos += width;
                        return stringList;
                    }

                    private class RS {
                        private String text;
                        private float x;

                        private RS(String str, float x) {
                            text = str;
                            this.x = x;
                        }
                    }
                }

                /**
                 * A link target and one rectangle per character drawn while the link was open.
                 */
                private class MessageLink {
                    private final List<Rect> rectList;
                    private final String target;

                    private MessageLink(String label) {
                        rectList = new ArrayList<>();
                        target = label;
                    }
                }

                /**
                 * True from setText (remainTime 0) until the text is finished (remainTime -1).
                 */
                private boolean isBusy() {
                    return remainTime >= 0;
                }
            }
        }
        /**
         * Holds one loaded bitmap and its file name; loading another name recycles the old bitmap
         * first, and loading the same name does nothing.
         */
        private class ImageBuffer {
            private Bitmap bitmap;
            private String filename;

            private ImageBuffer(String s) {
                loadImage(s);
            }

            private void loadImage(String filename) {
                if (this.filename == null || !this.filename.equals(filename)) {
                    if (bitmap != null)
                        bitmap.recycle();
                    TStorageBeta storage = avg.tStorageBeta;
                    this.filename = filename;
                    bitmap = storage.loadImage(filename);
                }
            }

        }
    }

    private Avg avg;
    /**
     * Chooses between horizontal rows and vertical columns in every layout, wrapping and drawing
     * step.
     */
    private boolean isVertical = false;
    /**
     * Live windows keyed by window id; window types keyed by the type id from "meswin".
     */
    private final SparseArray<Window> window;
    private final SparseArray<WindowType> windowType;
    /**
     * Window that the single-window methods act on.
     */
    private int currentWindowId;
    /**
     * Milliseconds spent waiting in auto mode, shared by all windows.
     */
    private long autoTime;
    /**
     * Time of the previous tick, from which dwTime is computed.
     */
    private long lastTime;
    private ImageView faceImageView = null;
    private FrameLayout faceLayout = null;

    /**
     * Reads "meswin" line by line: empty lines and lines starting with ';' are skipped, ":N"
     * starts type N, and "message:", "name:" and "wait:" lines fill the current type. A value is
     * cut at any further ':' by the split, and a key line before any header refers to type 0,
     * which exists only if declared.
     */
    TMessageBeta(Context context) {
        super(context);
        this.avg = (Avg) context;

        window = new SparseArray<>();
        windowType = new SparseArray<>();
        int typeId = 0;
        for (String line : avg.tStorageBeta.loadText("meswin")) {
            if (line.isEmpty() || line.charAt(0) == ';')
                continue;
            if (line.charAt(0) == ':') {
                typeId = Integer.parseInt(line.substring(1).trim());
                windowType.put(typeId, new WindowType(typeId));
                continue;
            }
            String[] s = line.split(":");
            String left = s[0].trim();
            if ("message".equals(left))
                windowType.get(typeId).setMessage(s[1]);
            else if ("name".equals(left))
                windowType.get(typeId).setName(s[1]);
            else if ("wait".equals(left))
                windowType.get(typeId).setWait(s[1]);
        }

        // Window 0 of type 0 is created and made current, so type 0 must be defined in "meswin".
        createWindow(0, 0);
        lastTime = System.currentTimeMillis();
    }

    /**
     * Adds this view full-size to the given parent, or to avg.frameLayout when null, and then adds
     * a face layer sized to the canvas above it; setUserHide uses that face layer, so this call
     * must come first.
     */
    public void setParentView(FrameLayout parentView) {
        if (parentView == null)
            parentView = avg.frameLayout;

        if (parentView != null) {
            parentView.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.NO_GRAVITY));

            faceLayout = new FrameLayout(avg);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    getM(avg.tScreenStatus.canvasWidth),
                    getM(avg.tScreenStatus.canvasHeight),
                    Gravity.NO_GRAVITY);
            params.leftMargin = avg.tScreenStatus.left;
            params.topMargin = avg.tScreenStatus.top;
            parentView.addView(faceLayout, params);
        }
    }

    /**
     * Detaches every window's views, forgets all windows and creates window 0 again as the current
     * window.
     */
    void initialize() {
        for (int i = 0; i < window.size(); i++)
            window.get(window.keyAt(i)).remove();
        window.clear();

        createWindow(0, 0);
    }

    Window createWindow(int windowId, int windowType) {
        return createWindow(windowId, windowType, true);
    }
    /**
     * Every window's typed text is sent to the log before a window is made or fetched. An existing
     * id is reused and its type argument ignored; setWindowId false leaves the current window
     * unchanged, as setSaveData needs.
     */
    Window createWindow(int windowId, int windowType, boolean setWindowId) {
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            w.viewMes.mText.text.clearHistory();
        }

        Window w;
        if (window.indexOfKey(windowId) < 0)
            window.put(windowId, w = new Window(avg, this, this.windowType.get(windowType)));
        else
            w = window.get(windowId);
        if (setWindowId)
            setCurrentWindowId(windowId);
        return w;
    }
    /**
     * Negative ids are ignored, keeping the previous current window.
     */
    void setCurrentWindowId(int windowId) {
        if (windowId >= 0)
            currentWindowId = windowId;
    }
    /**
     * True only when a fade-in started; a missing window gives false.
     */
    boolean showWindow(int milliSeconds) {
        Window window = this.window.get(currentWindowId);
        return window != null && window.show(milliSeconds);
    }
    boolean showWindow(int windowId, int milliSeconds) {
        setCurrentWindowId(windowId);
        return showWindow(milliSeconds);
    }
    boolean hideWindow(int milliSeconds) {
        Window window = this.window.get(currentWindowId);
        return window != null && window.hide(milliSeconds);
    }
    boolean hideWindow(int windowId, int milliSeconds) {
        setCurrentWindowId(windowId);
        return hideWindow(milliSeconds);
    }
    /**
     * Only visible windows are hidden, each with the same fade time.
     */
    void hideWindowAll(int milliSeconds) {
        for (int i = 0; i < window.size(); i++) {
            Window window = this.window.get(this.window.keyAt(i));
            if (window.visible)
                window.hide(milliSeconds);
        }
    }
    /**
     * Sets this view's margins in raw pixels, without scaling.
     */
    void setXY(int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        params.gravity = Gravity.NO_GRAVITY;
        this.setLayoutParams(params);
    }

    boolean isShow() {
        for (int i = 0; i < window.size(); i++) {
            Window window = this.window.get(this.window.keyAt(i));
            if (window.visible)
                return true;
        }
        return false;
    }
    /**
     * Hides or shows the message views and the face layer together.
     */
    void setUserHide(boolean b) {
        faceLayout.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        setVisibility(b ? View.INVISIBLE : View.VISIBLE);
    }
    void clearHistory() {
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            w.viewMes.mText.text.clearHistory();
        }
    }
    /**
     * Key waits recorded in every window are cleared before the new text is recorded, so only the
     * latest text can replay with a wait.
     */
    void setText(String texts, boolean wait) {
        Window window = this.window.get(currentWindowId);
        if (window != null) {
            clearWait();
            window.setText(texts, wait, false);
        }
    }
    void setText(int windowId, String texts, boolean wait) {
        setCurrentWindowId(windowId);
        setText(texts, wait);
    }
    /**
     * Appends to the current text without clearing it or the name, and without clearing recorded
     * waits.
     */
    void addText(String texts, boolean wait) {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.setText(texts, wait, true);
    }
    void addText(int windowId, String texts, boolean wait) {
        setCurrentWindowId(windowId);
        addText(texts, wait);
    }
    void clearWait() {
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            w.clearWait();
        }
    }
    void setTextSize(int size) {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.setTextSize(size);
    }
    void setRubyTextSize(int size) {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.setRubyTextSize(size);
    }
    void locate(int x, int y) {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.locate(x, y);
    }
    void locate(int windowId, int x, int y) {
        setCurrentWindowId(windowId);
        locate(x, y);
    }
    void locatex(int x) {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.locatex(x);
    }
    void locatex(int windowId, int x) {
        setCurrentWindowId(windowId);
        locatex(x);
    }
    void locatey(int y) {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.locatey(y);
    }
    void locatey(int windowId, int y) {
        setCurrentWindowId(windowId);
        locatey(y);
    }
    void cr() {
        Window window = this.window.get(currentWindowId);
        if (window != null)
            window.cr();
    }
    void cr(int windowId) {
        setCurrentWindowId(windowId);
        cr();
    }
    /**
     * While text is still being typed the wait icon is deferred until typing ends; otherwise it is
     * shown at once.
     */
    void setWait() {
        Window window = this.window.get(currentWindowId);
        if (window != null) {
            if (window.viewMes.mText.isBusy())
                window.viewMes.mText.setWait(true);
            else
                window.viewWait.setVisible(true);
        }
    }

    /**
     * dwTime comes from the wall clock. In skip mode busy windows finish fades and text at once,
     * the voice is cleared, the wait icon is hidden and the script's message wait is released;
     * otherwise windows advance normally. In auto mode a shown wait icon is dismissed once no
     * voice is playing and autoTime+dwTime reaches the auto speed times 30 ms, e.g. 50 gives 1500
     * ms.
     */
    void tick() {
        long t = System.currentTimeMillis();
        int dwTime =  (int)(t - lastTime);
        lastTime = t;
        boolean waitFlag = true;
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            if (avg.isSkip()) {
                if (w.viewMes.mText.isBusy()) {
                    w.tick(0, 0);
                    w.flash();
                    avg.localdata.script.setVoice(null);
                }
                w.viewWait.setVisible(false);
                avg.tScript.mesWait = false;
            } else
                w.tick(dwTime, avg.globaldata.environment.getMessageSpeed());
            if (avg.isAuto() && w.viewWait.visible && !avg.tmediaplayer.isPlayingVoice()) {
                if (autoTime + dwTime >= avg.globaldata.environment.getAutoSpeed() * 30) {
                    w.viewWait.setVisible(false);
                    avg.localdata.script.setVoice(null);
                } else
                    waitFlag = false;
            }
        }
        // The auto timer keeps counting only while some window is still waiting; otherwise it
        // restarts from 0.
        if (waitFlag)
            autoTime = 0;
        else
            autoTime += dwTime;
        if (avg.isSkip())
            avg.tScript.flashDelay();
    }

    /**
     * True if any visible window is fading, typing or showing its wait icon.
     */
    boolean isBusy() {
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            if (w.visible && (w.isAnimation() || w.viewMes.mText.isBusy() || w.viewWait.visible))
                return true;
        }
        return false;
    }
    /**
     * True if any visible window shows its wait icon.
     */
    boolean isWait() {
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            if (w.visible && w.viewWait.visible)
                return true;
        }
        return false;
    }

    /**
     * Calls Window.flash on every window, visible or not.
     */
    void flash() {
        for (int i = 0; i < window.size(); i++) {
            Window w = window.get(window.keyAt(i));
            w.flash();
        }
    }

    /**
     * Writes "currentWindowId" first and the current window last, so on load the other windows are
     * replayed before the current one; the second value comes from the current window. Example
     * block:
     * "windowId:1\ntypeId:2\nvisible:true\nfontSize:24\nrubySize:12\ndata:text,false,Hello\n".
     */
    Pair<String, String> getSaveData() {
        String data = "";
        data += "currentWindowId:" + currentWindowId + "\n";
        for (int i = 0; i < window.size(); i++) {
            int windowId = window.keyAt(i);
            if (windowId != currentWindowId) {
                Window w = window.get(windowId);
                Pair<String, String> windowData = w.getSaveData();
                data += "windowId:" + windowId + "\n";
                data += "typeId:" + w.windowType.typeId + "\n";
                data += "visible:" + w.visible + "\n";
                data += "fontSize:" + w.getTextSize() + "\n";
                data += "rubySize:" + w.getRubyTextSize() + "\n";
                data += windowData.first;
            }
        }
        Window w = window.get(currentWindowId);
        Pair<String, String> windowData = w.getSaveData();
        data += "windowId:" + currentWindowId + "\n";
        data += "typeId:" + w.windowType.typeId + "\n";
        data += "visible:" + w.visible + "\n";
        data += "fontSize:" + w.getTextSize() + "\n";
        data += "rubySize:" + w.getRubyTextSize() + "\n";
        data += windowData.first;
        return new Pair<>(data, windowData.second);
    }
    /**
     * Replays data from getSaveData with logging disabled, restoring the saved flag only on
     * reaching the current window's block, so only its text reaches the log normally.
     * "currentWindowId" must come first, and "typeId" must precede the other lines of a block
     * because they use the window it creates; "visible:true" fades the window in over 250 ms.
     */
    void setSaveData(String data) {
        Window w = null;
        int windowId = 0;
        int history = avg.localdata.flags.getLocalFlagInt("$historydisabled");
        avg.localdata.flags.setLocalFlag("$historydisabled", "1");
        String[] s = data.split("\n");
        for (String line : s) {
            // Only the first ':' splits, so a value may itself contain colons.
            int n = line.indexOf(':');
            if (n < 0)
                continue;
            String tag = line.substring(0, n);
            String value = line.substring(n + 1);
            if ("currentWindowId".equals(tag))
                currentWindowId = Integer.parseInt(value);
            else if ("windowId".equals(tag)) {
                windowId = Integer.parseInt(value);
                // Pending typed text of all windows goes to the log before the next window's block
                // is replayed.
                clearHistory();
                if (windowId == currentWindowId)
                    avg.localdata.flags.setLocalFlag("$historydisabled", String.valueOf(history));
            } else if ("typeId".equals(tag))
                w = createWindow(windowId, Integer.parseInt(value), false);
            else if ("visible".equals(tag)) {
                if ("true".equals(value) && w != null)
                    w.show(250);
            } else if ("fontSize".equals(tag))
                w.setTextSize(Integer.parseInt(value));
            else if ("rubySize".equals(tag))
                w.setRubyTextSize(Integer.parseInt(value));
            else if ("data".equals(tag)) {
                // Example: "text,true,Hello, world" gives command "text" and parameter
                // "true,Hello, world"; the second split gives wait "true" and text "Hello, world".
                n = value.indexOf(',');
                if (n >= 0) {
                    String command = value.substring(0, n);
                    String parm = value.substring(n + 1);
                    if ("text".equals(command)) {
                        if (w != null) {
                            n = parm.indexOf(',');
                            if (n >= 0) {
                                if (windowId != currentWindowId)
                                    avg.tlog.disabledLastMessage = true;
                                value = parm.substring(0, n);
                                w.setText(parm.substring(n + 1), "true".equals(value), false);
                                // Each restored text is drawn at once and its typed text flushed,
                                // so the window looks as it did when saved.
                                w.flash();
                                w.viewMes.mText.text.clearHistory();
                                avg.tlog.disabledLastMessage = false;
                            }
                        }
                    } else if ("locate".equals(command)) {
                        if (w != null) {
                            String[] xy = parm.split(",");
                            w.locate(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                        }
                    } else if ("locatex".equals(command)) {
                        if (w != null)
                            w.locatex(Float.parseFloat(parm));
                    } else if ("locatey".equals(command)) {
                        if (w != null)
                            w.locatey(Float.parseFloat(parm));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the drawing caches of the message views and the face layer and draws them scaled
     * onto mainCanvas, only while some window is visible. Turning the cache off and on discards
     * the old cache, so getDrawingCache renders the current state.
     */
    public void renderMessageView(Canvas mainCanvas) {
        if (isShow()) {
            this.setDrawingCacheEnabled(false);
            this.setDrawingCacheEnabled(true);
            Bitmap cacheBitmap = this.getDrawingCache();
            if (cacheBitmap != null) {
                // The $mesx flag shifts the windows horizontally: e.g. 10 at canvas scale 1 and
                // magnification 2 gives dx 20, so the source rect starts 20 pixels further left
                // and the windows appear 20 pixels to the right.
                int dx = (int)(avg.localdata.flags.getLocalFlagInt("$mesx") * avg.tScreenStatus.canvasScale * avg.tScreenStatus.magnification);
                mainCanvas.drawBitmap(cacheBitmap,
                        new Rect(avg.tScreenStatus.left - dx, avg.tScreenStatus.top,
                                avg.tScreenStatus.left - dx + avg.tScreenStatus.surfaceWidth,
                                avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
                        new Rect(0, 0, mainCanvas.getWidth(), mainCanvas.getHeight()),
                        null);
            }

            faceLayout.setDrawingCacheEnabled(false);
            faceLayout.setDrawingCacheEnabled(true);
            Bitmap faceBitmap = faceLayout.getDrawingCache();
            if (faceBitmap != null) {
                mainCanvas.drawBitmap(faceBitmap,
                        new Rect(0, 0, avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight),
                        new Rect(0, 0, mainCanvas.getWidth(), mainCanvas.getHeight()),
                        null);
                faceBitmap.recycle();
            }
        }
    }

    // scales by the screen magnification
    private int getM(int i) {
        // Truncates toward zero, e.g. 45 at magnification 1.5 gives 67.
        return (int)(i * avg.tScreenStatus.magnification);
    }
    // scales by the canvas scale
    private int getS(int i) {
        // Truncates toward zero, e.g. 45 at canvas scale 1.5 gives 67.
        return (int)(i * avg.tScreenStatus.canvasScale);
    }
    private float getS(float f) {
        // Keeps the fraction, used for cursor and font sizes.
        return f * avg.tScreenStatus.canvasScale;
    }
    // scales by both magnification and canvas scale
    private int getMS(int i) {
        // Multiplies both factors before truncating once: 45 at 1.5 and 1.5 gives 101, not 67 *
        // 1.5.
        return (int)(i * avg.tScreenStatus.magnification * avg.tScreenStatus.canvasScale);
    }

    /**
     * null removes the face. A file equal to the one already recorded changes nothing, not even
     * its position; otherwise the old face is removed, the new name and position are recorded, and
     * the image is loaded from "face" and added to the face layer.
     */
    void setFace(String file, int x, int y) {
        if (file == null)
            clearFace();
        else {
            if (!file.equals(avg.localdata.script.getFaceFileName())) {
                clearFace();
                avg.localdata.script.setFaceFileName(file);
                avg.localdata.script.setFaceX(x);
                avg.localdata.script.setFaceY(y);
                Bitmap bitmap = avg.tStorageBeta.loadImage("face", file);
                // When loading fails a short toast names the file and no view is added.
                if (bitmap == null) {
                    Toast.makeText(avg, "file not found: " + file, Toast.LENGTH_SHORT).show();
                    return;
                }
                faceImageView = new ImageView(avg);
                faceImageView.setImageBitmap(bitmap);
                int width = bitmap.getWidth();
                FrameLayout.LayoutParams params;
                params = new FrameLayout.LayoutParams(getM(bitmap.getWidth()), getM(bitmap.getHeight()));
                // The position is scaled by canvas scale and magnification, truncating after each
                // step.
                params.leftMargin = getM(getS(x));
                params.topMargin = getM(getS(y));
                params.gravity = Gravity.NO_GRAVITY;
                FrameLayout.LayoutParams paramsF = new FrameLayout.LayoutParams(
                        getM(avg.tScreenStatus.canvasWidth), getM(avg.tScreenStatus.canvasHeight), Gravity.NO_GRAVITY);
                paramsF.leftMargin = avg.tScreenStatus.left;
                paramsF.topMargin = avg.tScreenStatus.top;
                // Without a face layer (setParentView not yet called) the view is built but not
                // added.
                if (faceLayout != null) {
                    faceLayout.setLayoutParams(paramsF);
                    faceLayout.addView(faceImageView, params);
                    faceLayout.invalidate();
                }
            }
        }
    }
    /**
     * The recorded face name is always cleared; the view is removed and released only if one
     * exists.
     */
    void clearFace() {
        avg.localdata.script.setFaceFileName(null);
        if (faceImageView != null) {
            if (faceLayout != null)
                faceLayout.removeView(faceImageView);
            faceImageView.setImageBitmap(null);
            faceImageView = null;
            if (faceLayout != null)
                faceLayout.invalidate();
        }
    }
}
