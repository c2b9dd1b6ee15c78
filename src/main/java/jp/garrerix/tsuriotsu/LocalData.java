/*
 * Holds one save slot's runtime state for a script-driven scene and turns it into and back from a
 * line-based text format. Script holds the script position, a call stack, the message, sound,
 * face, frame and camera settings. Image holds seven picture slots, and Flags holds string-keyed
 * flags. saveBeta writes these together with message-window text, layer order and layers taken
 * from the Avg activity. loadBeta parses the text back into these objects and into the
 * messageWindow, layerOrder and layerMap fields. clone copies the three parts so that a snapshot
 * can change apart from the live data.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("HardCodedStringLiteral")
class LocalData extends TData implements Cloneable {

    /**
     * Script state that is saved and loaded field by field. initialize clears the position, the
     * stack and the camera, but leaves BGM, SE, voice and the message mode as they were.
     */
    class Script implements Cloneable {
        /**
         * The live name/counter record. The "Status" save line writes it and reads it back in
         * place.
         */
        private ScriptStatus status = new ScriptStatus();
        /**
         * Fixed eight-slot call stack. Every slot is filled at construction so that initialize and
         * loadBeta can write into the entries without null checks.
         */
        private ScriptStatus[] stack = new ScriptStatus[8];

        /**
         * Count of pushed entries, which is also the index of the next free slot. It is valid from
         * 0 to 8.
         */
        private int stackPointer;
        private String savetitle;
        private String message;
        private int messageMode;
        private boolean negative;

        private int cameraX;
        private int cameraY;
        private float cameraScale;

        private int cameraSV;
        private int cameraSH;
        private int cameraSVI;
        private int cameraSHI;
        private int cameraSTime;

        private int cameraQV;
        private int cameraQH;
        private int cameraQI;
        private int cameraQTime;

        private String bgm;
        private int bgmcount;

        private String se;
        private String se1;
        private String se2;
        private String se3;
        private int secount;
        private int secount1;
        private int secount2;
        private int secount3;

        private String voice;
        private String voice2;

        private boolean autoSave;
        private int fontSize;
        private int fontSizeDefault;

        private int frameImage;

        private String faceFileName;
        private int faceX;
        private int faceY;

        /**
         * The stack must be filled before initialize runs, because initialize writes name and
         * counter into each element. Here fontSizeDefault is still 0, so fontSize starts at 0
         * until setFontSizeDefault is called and initialize runs again.
         */
        Script() {
            for (int i = 0; i < stack.length; i++) {
                stack[i] = new ScriptStatus();
            }
            initialize();
        }

        void initialize() {
            LogUtil.log("---- Script#initialize ----");
            status.name = null;
            status.counter = 0;
            savetitle = null;
            message = null;

            autoSave = true;
            stackPointer = 0;
            // Takes the value from fontSizeDefault, so setFontSizeDefault must come before
            // initialize for the default to apply.
            fontSize = fontSizeDefault;
            faceFileName = "clear";
            faceX = 0;
            faceY = 0;
            frameImage = 0;

            // Clears the entries in place. Entries that pushStack put in are the caller's own
            // objects, so those objects are cleared as well.
            for (ScriptStatus scriptStatus : stack) {
                scriptStatus.name = null;
                scriptStatus.counter = 0;
            }

            negative = false;
            cameraX = 0;
            cameraY = 0;
            cameraScale = 1f;

            cameraSV = 0;
            cameraSH = 0;
            cameraSVI = 0;
            cameraSHI = 0;
            // Both timers reset to -1 rather than 0. saveBeta and loadBeta carry that value
            // through unchanged.
            cameraSTime = -1;

            cameraQV = 0;
            cameraQH = 0;
            cameraQI = 0;
            cameraQTime = -1;
        }

        /**
         * Returns the live object, not a copy, so callers change the script position directly.
         */
        ScriptStatus getStatus() {
            return status;
        }

        int getMessageMode() {
            return messageMode;
        }

        void setMessage(String message) {
            this.message = message;
        }

        void setSaveTitle(String savetitle) {
            this.savetitle = savetitle;
        }

        void setNegative(boolean negative) {
            this.negative = negative;
        }

        boolean getNegative() {
            return negative;
        }

        String getMessage() {
            return message;
        }

        String getSaveTitle() {
            return savetitle;
        }

        void setMessageMode(int messageMode) {
            this.messageMode = messageMode;
        }

        int getStackPointer() {
            return stackPointer;
        }

        /**
         * Returns the live array. loadBeta restores saved stack entries into these same objects.
         */
        ScriptStatus[] getStack() {
            return stack;
        }

        void setCameraX(int x) {
            cameraX = x;
        }

        void setCameraY(int y) {
            cameraY = y;
        }

        int getCameraX() {
            return cameraX;
        }

        int getCameraY() {
            return cameraY;
        }

        void setCameraScale(float scale) {
            cameraScale = scale;
        }

        float getCameraScale() {
            return cameraScale;
        }

        void setBGM(String file, int count) {
            bgm = file;
            bgmcount = count;
        }

        void setSE(String file, int count) {
            se = file;
            secount = count;
        }

        /**
         * Channel 0 is the same slot that the two-argument setSE writes. A channel other than 0 to
         * 3 changes nothing.
         */
        void setSE(int ch, String file, int count) {
            switch (ch) {
                case 0:
                    se = file;
                    secount = count;
                    break;
                case 1:
                    se1 = file;
                    secount1 = count;
                    break;
                case 2:
                    se2 = file;
                    secount2 = count;
                    break;
                case 3:
                    se3 = file;
                    secount3 = count;
                    break;
            }
        }

        void setVoice(String file) {
            voice = file;
        }

        void setVoice2(String file) {
            voice2 = file;
        }

        String getBGM() {
            return bgm;
        }

        int getBGMCount() {
            return bgmcount;
        }

        String getSE() {
            return se;
        }


        /**
         * A channel outside 0 to 3 falls back to channel 0's file rather than null.
         */
        String getSE(int ch) {
            switch (ch) {
                case 0:
                    return se;
                case 1:
                    return se1;
                case 2:
                    return se2;
                case 3:
                    return se3;
            }
            return se;
        }

        int getSECount() {
            return secount;
        }

        /**
         * Uses the same fallback as getSE(int). For example, getSECount(7) returns secount.
         */
        int getSECount(int ch) {
            switch (ch) {
                case 0:
                    return secount;
                case 1:
                    return secount1;
                case 2:
                    return secount2;
                case 3:
                    return secount3;
            }
            return secount;
        }

        String getVoice() {
            return voice;
        }

        String getVoice2() {
            return voice2;
        }

        void setAutoSave(boolean autoSave) {
            this.autoSave = autoSave;
        }

        boolean getAutoSave() {
            return autoSave;
        }

        void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        int getFontSize() {
            return fontSize;
        }

        void setFontSizeDefault(int fontSize) {
            this.fontSizeDefault = fontSize;
        }

        @SuppressWarnings("unused")
        int getFrameType() {
            return frameImage;
        }

        int getFrameImageInt() {
            return frameImage;
        }

        /**
         * Returns {window, name-plate} image names. For example, 0 gives "meswin" and
         * "meswinname", and 3 gives "img/meswin3" and "img/meswinname3".
         */
        String[] getFrameImage() {
            String[] s = new String[2];

            if (frameImage == 0) {
                s[0] = "meswin";
                s[1] = "meswinname";
            } else {
                s[0] = "img/meswin" + String.valueOf(frameImage);
                s[1] = "img/meswinname" + String.valueOf(frameImage);
            }
            return s;
        }

        void setFrameImage(int n) {
            frameImage = n;
        }

        void setFaceFileName(String fileName) {
            this.faceFileName = fileName;
        }

        void setFaceX(int x) {
            this.faceX = x;
        }

        void setFaceY(int y) {
            this.faceY = y;
        }

        String getFaceFileName() {
            return faceFileName;
        }

        int getFaceX() {
            return faceX;
        }

        int getFaceY() {
            return faceY;
        }

        /**
         * Sets all five shake values together. setCameraSTime changes only the timer afterwards.
         */
        void setCameraShake(int sv, int sh, int svi, int shi, int time) {
            cameraSV = sv;
            cameraSH = sh;
            cameraSVI = svi;
            cameraSHI = shi;
            cameraSTime = time;
        }

        void setCameraSTime(int i) {
            cameraSTime = i;
        }

        int getCameraSV() {
            return cameraSV;
        }

        int getCameraSH() {
            return cameraSH;
        }

        int getCameraSVI() {
            return cameraSVI;
        }

        int getCameraSHI() {
            return cameraSHI;
        }

        int getCameraSTime() {
            return cameraSTime;
        }

        void setCameraQuake(int qv, int qh, int qi, int time) {
            cameraQV = qv;
            cameraQH = qh;
            cameraQI = qi;
            cameraQTime = time;
        }

        void setCameraQTime(int i) {
            cameraQTime = i;
        }

        int getCameraQV() {
            return cameraQV;
        }

        int getCameraQH() {
            return cameraQH;
        }

        int getCameraQI() {
            return cameraQI;
        }

        int getCameraQTime() {
            return cameraQTime;
        }

        /**
         * Stores the given object itself, not a copy, so later changes to it show in the stack. At
         * most eight pushes fit before pop. A ninth push runs past the array and throws.
         */
        void pushStack(ScriptStatus scriptStatus) {
            LogUtil.log("---- Script#pushStack ----");
            LogUtil.log("stackPointer:" + stackPointer);
            LogUtil.log("data:" + scriptStatus.name);
            LogUtil.log("data:" + scriptStatus.counter);
            stack[stackPointer++] = scriptStatus;
        }

        /**
         * Callers must pop only when stackPointer is above zero. At zero the log line indexes -1
         * and throws before any state changes.
         */
        ScriptStatus popStack() {
            LogUtil.log("---- Script#popStack ----");
            LogUtil.log("stackPointer:" + (stackPointer - 1));
            LogUtil.log("data:" + stack[stackPointer - 1].name);
            LogUtil.log("data:" + stack[stackPointer - 1].counter);

            return stack[--stackPointer];
        }

        @Override
        public Script clone() {
            try {
                // super.clone copies the fields one for one, so status and stack would still point
                // at the original's objects until they are replaced just below.
                Script clone = (Script) super.clone();
                clone.status = copyStatus(status);
                clone.stack = new ScriptStatus[stack.length];
                for (int i = 0; i < stack.length; i++) {
                    clone.stack[i] = copyStatus(stack[i]);
                }
                return clone;
            } catch (CloneNotSupportedException e) {
                // ここにはあり得ない
                throw new InternalError(e.toString());
            }
        }

        // 複製がスクリプトの位置とスタックを元と共有しないように写す
        private ScriptStatus copyStatus(ScriptStatus scriptStatus) {
            ScriptStatus copy = new ScriptStatus();
            copy.name = scriptStatus.name;
            copy.name2 = scriptStatus.name2;
            copy.counter = scriptStatus.counter;
            return copy;
        }
    }

    /**
     * One picture slot. The constructor's index becomes its starting priority, so slot 0 starts
     * lowest and slot 6 highest when priorities are compared numerically.
     */
    class Image implements Cloneable {
        private String filename;
        private int color;
        private boolean visible;
        private boolean center;
        private int x;
        private int y;
        private int priority;
        private int alpha;
        private float scale;
        private int xcenter;
        private int ycenter;

        Image(int n) {
            initialize(n);
        }

        /**
         * Does not reset alpha, xcenter or ycenter. A new Image starts with those at 0, and a
         * reused one keeps its last values.
         */
        void initialize(int n) {
            filename = null;
            color = 0;
            visible = false;
            center = false;
            y = 0;
            x = 0;
            priority = n;
            scale = 1f;
        }

        void setFileName(String filename) {
            this.filename = filename;
        }

        String getFileName() {
            return filename;
        }

        void setX(int x) {
            this.x = x;
        }

        void addX(int d) {
            x += d;
        }

        void addY(int d) {
            y += d;
        }

        void setY(int y) {
            this.y = y;
        }

        void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }

        void addXY(int d, int e) {
            x += d;
            y += e;
        }

        int getX() {
            return x;
        }

        int getY() {
            return y;
        }

        void setPriority(int priority) {
            this.priority = priority;
        }

        int getPriority() {
            return priority;
        }

        /**
         * Clamps to 0..255. For example, 300 is stored as 255 and -5 as 0. loadBeta writes the
         * field directly and skips this clamp.
         */
        void setAlpha(int alpha) {
            if (alpha < 0)
                this.alpha = 0;
            else if (alpha > 255)
                this.alpha = 255;
            else
                this.alpha = alpha;
        }

        int getAlpha() {
            return alpha;
        }

        void setVisible(boolean b) {
            visible = b;
        }

        boolean getVisible() {
            return visible;
        }

        void setScale(float scale) {
            this.scale = scale;
        }

        float getScale() {
            return scale;
        }

        void setXcenter(int n) {
            xcenter = n;
        }

        void setYcenter(int n) {
            ycenter = n;
        }

        void setColor(int color) {
            this.color = color;
        }

        int getColor() {
            return color;
        }

        void setCenter(boolean b) {
            center = b;
        }

        boolean getCenter() {
            return center;
        }

        int getXcenter() {
            return xcenter;
        }

        int getYcenter() {
            return ycenter;
        }

        @Override
        public Image clone() {
            // shallow copyでよい
            try {
                return (Image) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }
    }

    /**
     * String flags keyed by name. Integer flags are kept as decimal text under keys "f" followed
     * by the number.
     */
    class Flags implements Cloneable {
        private Map<String, String> local = new HashMap<>();

        void initialize() {
            local.clear();
        }

        @Override
        public Flags clone() {
            try {
                Flags clone = (Flags) super.clone();
                // The map gets its own copy so that flag changes on a snapshot do not reach the
                // original. Keys and values are strings and are not copied further.
                clone.local = new HashMap<>(local);
                return clone;
            } catch (CloneNotSupportedException e) {
                // ここにはあり得ない
                throw new InternalError(e.toString());
            }
        }

        /**
         * For example, n = 3 reads key "f3". A missing key gives 0, and a stored value that is not
         * an integer makes Integer.parseInt throw NumberFormatException.
         */
        int getLocalFlag(int n) {

            String s = getLocalFlag("f" + n);
            if (s != null) {
                return Integer.parseInt(s);
            }
            return 0;
        }

        /**
         * For example, setLocalFlag(3, 7) stores "f3" mapped to "7", which getLocalFlag(3) then
         * reads back as 7.
         */
        void setLocalFlag(int n, int value) {
            setLocalFlag("f" + n, String.valueOf(value));
        }

        String getLocalFlag(String key) {
            if (local.containsKey(key)) {
                return local.get(key);
            }
            return null;
        }

        /**
         * Like getLocalFlag(int), but takes the full key. A missing key gives 0.
         */
        int getLocalFlagInt(String key) {
            if (local.containsKey(key)) {
                return Integer.parseInt(local.get(key));
            }
            return 0;
        }

        void setLocalFlag(String key, String value) {
            local.put(key, value);
        }

        /**
         * Returns a new array of the current keys. Because the map is a HashMap, the key order is
         * not fixed.
         */
        String[] getLocalKeys() {
            Set<String> set = local.keySet();
            return set.toArray(new String[0]);
        }

        int getLocalFlagCount() {
            return local.size();
        }

        void deleteFlag(String key) {
            local.remove(key);
        }

    }

    /**
     * Message-window text gathered by loadBeta, one saved line plus "\n" each. saveBeta does not
     * write from this field.
     */
    String messageWindow;
    /**
     * Raw "[order]" lines such as "Keys:a,b," as loadBeta reads them, with nothing parsed.
     * saveBeta writes order and layers from avg.tCanvasDelta instead.
     */
    List<String> layerOrder = new ArrayList<>();
    Map<String, String> layerMap = new HashMap<>();
    /**
     * The owning activity. saveBeta reads the message, movie and canvas state from it.
     */
    private Avg avg;
    private String id;
    /**
     * Seven picture slots, filled by loadBeta from the "[image]" blocks in the order they appear.
     */
    Image[] image;
    Script script;
    Flags flags;

    /**
     * The context must be an Avg, or the cast throws ClassCastException.
     */
    LocalData(Context context, String id) {
        this.avg = (Avg) context;
        this.id = id;
        image = new Image[7];
        for (int i = 0; i < image.length; i++) {
            image[i] = new Image(i);
        }
        script = new Script();
        flags = new Flags();
    }

    /**
     * Resets each part in place, so references held elsewhere to image, script or flags stay
     * valid.
     */
    void initialize() {
        for (int i = 0; i < image.length; i++) {
            image[i].initialize(i);
        }

        script.initialize();
        flags.initialize();
    }

    /**
     * Builds text sections in a fixed order: [script], then [message], then one [order] per layer
     * list, one [layer] per layer, then one [flag] line. The bytes are meant for loadBeta.
     */
    byte[] saveBeta() {
        StringBuilder saveText = new StringBuilder();
        // The pair's second item becomes script.message before it is written. The first item is
        // written raw under [message].
        Pair<String, String> messageAndText = avg.tMessageBeta.getSaveData();
        script.setMessage(messageAndText.second);


        saveText.append("[script]\n")
                .append(String.format("%s:%s\n", "Status", script.status.getSaveString()));
        for (int i = 0; i < script.stack.length; i++) {
            saveText.append(String.format("%s:%s\n", "Stack", script.stack[i].getSaveString()));
        }
        // Locale.US keeps the numbers in digits with a "." decimal point, so that Integer.parseInt
        // and Float.parseFloat can read them back on any device locale. For example, a scale of
        // 1.0 is written as "1.000000". Null strings are written as the text "null". In Message,
        // each newline becomes a backslash followed by n, so that the message stays on one line.
        saveText.append(String.format(Locale.US, "%s:%d\n", "StackPointer", script.stackPointer))
                .append(String.format("%s:%s\n", "SaveTitle", script.savetitle))
                .append(String.format("%s:%s\n", "Message", (script.message != null ? script.message.replaceAll("\n", "\\\\n") : null)))
                        .append(String.format(Locale.US, "%s:%d\n", "MessageMode", script.messageMode))

                .append(String.format("%s:%s\n", "BGM", script.bgm))
                .append(String.format(Locale.US, "%s:%d\n", "BGMCount", script.bgmcount))
                .append(String.format("%s:%s\n", "SE", script.se))
                .append(String.format("%s:%s\n", "SE1", script.se1))
                .append(String.format("%s:%s\n", "SE2", script.se2))
                .append(String.format("%s:%s\n", "SE3", script.se3))
                .append(String.format(Locale.US, "%s:%d\n", "SECount", script.secount))
                .append(String.format(Locale.US, "%s:%d\n", "SECount1", script.secount1))
                .append(String.format(Locale.US, "%s:%d\n", "SECount2", script.secount2))
                .append(String.format(Locale.US, "%s:%d\n", "SECount3", script.secount3))
                .append(String.format("%s:%s\n", "Voice", script.voice))
                .append(String.format("%s:%s\n", "Voice2", script.voice2))
                .append(String.format(Locale.US, "%s:%d\n", "AutoSave", script.autoSave ? 1 : 0))
                .append(String.format(Locale.US, "%s:%d\n", "FontSize", script.fontSize))
                .append(String.format(Locale.US, "%s:%d\n", "FontSizeDefault", script.fontSizeDefault))
                .append(String.format("%s:%s\n", "FaceFileName", script.faceFileName))
                .append(String.format(Locale.US, "%s:%d\n", "FaceX", script.faceX))
                .append(String.format(Locale.US, "%s:%d\n", "FaceY", script.faceY))
                .append(String.format(Locale.US, "%s:%d\n", "FrameImage", script.frameImage))
                .append(String.format(Locale.US, "%s:%d\n", "Negative", script.negative ? 1 : 0))

                .append(String.format(Locale.US, "%s:%d\n", "CameraX", script.cameraX))
                .append(String.format(Locale.US, "%s:%d\n", "CameraY", script.cameraY))
                .append(String.format(Locale.US, "%s:%f\n", "CameraScale", script.cameraScale))
                .append(String.format(Locale.US, "%s:%d\n", "CameraSV", script.cameraSV))
                .append(String.format(Locale.US, "%s:%d\n", "CameraSH", script.cameraSH))
                .append(String.format(Locale.US, "%s:%d\n", "CameraSVI", script.cameraSVI))
                .append(String.format(Locale.US, "%s:%d\n", "CameraSHI", script.cameraSHI))
                .append(String.format(Locale.US, "%s:%d\n", "CameraSTime", script.cameraSTime))
                .append(String.format(Locale.US, "%s:%d\n", "CameraQV", script.cameraQV))
                .append(String.format(Locale.US, "%s:%d\n", "CameraQH", script.cameraQH))
                .append(String.format(Locale.US, "%s:%d\n", "CameraQI", script.cameraQI))
                .append(String.format(Locale.US, "%s:%d\n", "CameraQTime", script.cameraQTime))
        ;
        // The Movie line is written only when a movie object exists. loadBeta restores it only if
        // one exists at load time too.
        if (avg.tmovie2 != null) {
            saveText.append(String.format("%s:%s\n", "Movie", avg.tmovie2.getSaveString()));
        }

        // The raw message-window text follows. loadBeta collects every line after this header
        // until the next line that starts with '['.
        saveText.append("[message]\n").append(messageAndText.first);
        // Each list becomes one "Keys:" line with a trailing comma after every key. For example,
        // [a, b] gives "Keys:a,b,".
        for (List<String> list : avg.tCanvasDelta.layerOrder) {
            saveText.append("[order]\n").append("Keys:");
            for (String s : list) {
                saveText.append(s).append(",");
            }
            saveText.append("\n");
        }
        // One "[layer]" header and one "key:param" line per layer, in HashMap key order.
        for (String key : avg.tCanvasDelta.layerMap.keySet()) {
            saveText.append("[layer]\n");
            saveText.append(key).append(":").append(avg.tCanvasDelta.layerMap.get(key).getParam()).append("\n");
        }
        saveText.append("[flag]\n");
        // All flags go on one line, each written as "key:value" followed by a tab. loadBeta splits
        // the line on tabs and then at the first colon.
        for (String key : flags.local.keySet()) {
            saveText.append(key).append(":").append(flags.local.get(key)).append("\t");
        }
        saveText.append("\n");
        // Uses the platform default charset. loadBeta decodes with new String(data), which uses
        // the same default.
        return saveText.toString().getBytes();
    }

    /**
     * Parses the text from saveBeta. Every line must be non-empty, because charAt(0) is read.
     * Every line that starts with '[' must be one of the seven headers below, because an unknown
     * header unboxes null into key. Lines before the first header have key -1 and are skipped.
     */
    void loadBeta(byte[] data) {

        Integer idKey = 0;
        Integer scriptKey = 1;
        Integer messageKey = 2;
        Integer imageKey = 3;
        Integer orderKey = 4;
        Integer layerKey = 5;
        Integer flagKey = 6;

        Map<String, Integer> keyMap = new HashMap<>();
        keyMap.put("[id]", idKey);
        keyMap.put("[script]", scriptKey);
        keyMap.put("[message]", messageKey);
        keyMap.put("[image]", imageKey);
        keyMap.put("[order]", orderKey);
        keyMap.put("[layer]", layerKey);
        keyMap.put("[flag]", flagKey);
        int key = -1;
        int sub;

        // Message text, layers and flags are cleared first, because the sections below only append
        // to them.
        messageWindow = "";

        layerOrder.clear();
        layerMap.clear();

        flags.local.clear();

        // Saved "Stack" lines are written into the existing stack objects, in order from slot 0.
        ScriptStatus[] stacks = script.getStack();
        int stackPointer = 0;
        sub = -1;
        // Lines are split on "\n". split drops trailing empty strings but keeps empty lines in
        // between.
        for (String line : new String(data).split("\n")) {
            if (line.charAt(0) == '[') {
                key = keyMap.get(line);
                // sub starts at -1, so the first "[image]" header moves it to 0 and each later
                // header moves it to the next slot.
                if (key == imageKey) {
                    sub++;
                    continue;
                }
                continue;
            }
            // The [id] section is recognised but its lines are ignored.
            if (key == idKey) {
                continue;
            }
            if (key == scriptKey) {
                // The line is split at the first colon only, so a value may itself contain colons.
                // A line with no colon gets a null value, and the text "null" also becomes null.
                String[] d = line.split(":", 2);

                if (d.length == 1) {
                    d = new String[]{d[0], null};
                } else {
                    if (d[1].equals("null")) {
                        d[1] = null;
                    }
                }
                if ("Status".equals(d[0])) {
                    script.getStatus().setSaveString(d[1]);
                    continue;
                }
                // Only the first eight Stack lines are used, and any more are dropped. The pointer
                // is restored separately from the StackPointer line.
                if ("Stack".equals(d[0])) {
                    if(stackPointer < stacks.length) {
                        stacks[stackPointer++].setSaveString(d[1]);
                    }
                    continue;
                }
                // Names with no branch below are ignored. A numeric name whose value is null or
                // not a number makes parseInt throw.
                if ("StackPointer".equals(d[0])) {
                    script.stackPointer = Integer.parseInt(d[1]);
                } else if ("SaveTitle".equals(d[0])) {
                    script.savetitle = d[1];
                } else if ("Message".equals(d[0])) {
                    // Turns each backslash-n pair back into a newline, which undoes the escaping
                    // in saveBeta. For example, "a\nb" with a literal backslash becomes two lines.
                    script.message = (d[1] != null ? d[1].replaceAll("\\\\n", "\n") : null);
                } else if ("MessageMode".equals(d[0])) {
                    script.messageMode = Integer.parseInt(d[1]);
                } else if ("BGM".equals(d[0])) {
                    script.bgm = d[1];
                } else if ("BGMCount".equals(d[0])) {
                    script.bgmcount = Integer.parseInt(d[1]);
                } else if ("SE".equals(d[0])) {
                    script.se = d[1];
                } else if ("SE1".equals(d[0])) {
                    script.se1 = d[1];
                } else if ("SE2".equals(d[0])) {
                    script.se2 = d[1];
                } else if ("SE3".equals(d[0])) {
                    script.se3 = d[1];
                } else if ("SECount".equals(d[0])) {
                    script.secount = Integer.parseInt(d[1]);
                } else if ("SECount1".equals(d[0])) {
                    script.secount1 = Integer.parseInt(d[1]);
                } else if ("SECount2".equals(d[0])) {
                    script.secount2 = Integer.parseInt(d[1]);
                } else if ("SECount3".equals(d[0])) {
                    script.secount3 = Integer.parseInt(d[1]);
                } else if ("Voice".equals(d[0])) {
                    script.voice = d[1];
                } else if ("Voice2".equals(d[0])) {
                    script.voice2 = d[1];
                } else if ("AutoSave".equals(d[0])) {
                    // Booleans are saved as 1 or 0. Any nonzero number reads back as true.
                    script.autoSave = (Integer.parseInt(d[1]) != 0);
                } else if ("FontSize".equals(d[0])) {
                    script.fontSize = Integer.parseInt(d[1]);
                } else if ("FaceFileName".equals(d[0])) {
                    script.faceFileName = d[1];
                } else if ("FaceX".equals(d[0])) {
                    script.faceX = Integer.parseInt(d[1]);
                } else if ("FaceY".equals(d[0])) {
                    script.faceY = Integer.parseInt(d[1]);
                } else if ("FrameImage".equals(d[0])) {
                    script.frameImage = Integer.parseInt(d[1]);
                } else if ("Negative".equals(d[0])) {
                    script.negative = (Integer.parseInt(d[1]) != 0);
                } else if ("CameraX".equals(d[0])) {
                    script.cameraX = Integer.parseInt(d[1]);
                } else if ("CameraY".equals(d[0])) {
                    script.cameraY = Integer.parseInt(d[1]);
                } else if ("CameraScale".equals(d[0])) {
                    // Reads the "%f" text that saveBeta wrote under Locale.US. For example,
                    // "1.000000" gives 1.0f.
                    script.cameraScale = Float.parseFloat(d[1]);
                } else if ("CameraSV".equals(d[0])) {
                    script.cameraSV = Integer.parseInt(d[1]);
                } else if ("CameraSH".equals(d[0])) {
                    script.cameraSH = Integer.parseInt(d[1]);
                } else if ("CameraSVI".equals(d[0])) {
                    script.cameraSVI = Integer.parseInt(d[1]);
                } else if ("CameraSHI".equals(d[0])) {
                    script.cameraSHI = Integer.parseInt(d[1]);
                } else if ("CameraSTime".equals(d[0])) {
                    script.cameraSTime = Integer.parseInt(d[1]);
                } else if ("CameraQV".equals(d[0])) {
                    script.cameraQV = Integer.parseInt(d[1]);
                } else if ("CameraQH".equals(d[0])) {
                    script.cameraQH = Integer.parseInt(d[1]);
                } else if ("CameraQI".equals(d[0])) {
                    script.cameraQI = Integer.parseInt(d[1]);
                } else if ("CameraQTime".equals(d[0])) {
                    script.cameraQTime = Integer.parseInt(d[1]);
                } else if ("Movie".equals(d[0])) {
                    if (avg.tmovie2 != null) {
                        avg.tmovie2.setSaveString(d[1]);
                    }
                }
                continue;
            }
            // Keeps the original line breaks by adding "\n" back after each line.
            if (key == messageKey) {
                messageWindow += line + "\n";
                continue;
            }
            // Blocks after the seventh "[image]" header are skipped. Unlike the script branch, a
            // line here is not padded, so it must contain a colon or d[1] throws.
            if (key == imageKey && sub < image.length) {
                String[] d = line.split(":", 2);
                if (d[1].equals("null")) {
                    d[1] = null;
                }
                if ("FileName".equals(d[0])) {
                    image[sub].setFileName(d[1]);
                } else if ("Color".equals(d[0])) {
                    image[sub].setColor(Integer.parseInt(d[1]));
                } else if ("Visible".equals(d[0])) {
                    image[sub].setVisible((Integer.parseInt(d[1]) != 0));
                } else if ("Center".equals(d[0])) {
                    image[sub].setCenter((Integer.parseInt(d[1]) != 0));
                } else if ("X".equals(d[0])) {
                    image[sub].setX(Integer.parseInt(d[1]));
                } else if ("Y".equals(d[0])) {
                    image[sub].setY(Integer.parseInt(d[1]));
                } else if ("Priority".equals(d[0])) {
                    image[sub].setPriority(Integer.parseInt(d[1]));
                } else if ("Alpha".equals(d[0])) {
                    // Sets the field directly, so a value outside 0..255 is kept as is, unlike
                    // setAlpha.
                    image[sub].alpha = Integer.parseInt(d[1]);
                } else if ("Scale".equals(d[0])) {
                    image[sub].setScale(Float.parseFloat(d[1]));
                } else if ("XCenter".equals(d[0])) {
                    image[sub].setXcenter(Integer.parseInt(d[1]));
                } else if ("YCenter".equals(d[0])) {
                    image[sub].setYcenter(Integer.parseInt(d[1]));
                }
                continue;
            }
            // Stores the whole line, "Keys:" prefix included.
            if (key == orderKey) {
                layerOrder.add(line);
                continue;
            }
            // A layer line is split at the first colon. A line without a colon is dropped.
            if (key == layerKey) {
                String[] s = line.split(":", 2);
                if (s.length == 2) {
                    layerMap.put(s[0], s[1]);
                }
                continue;
            }
            // Entries are split on tabs. Empty pieces and pieces whose first colon is missing or
            // at index 0 are skipped. Values may contain further colons.
            if (key == flagKey) {
                String[] d = line.split("\t");
                for (String s : d) {
                    if (s.length() > 0) {
                        int comma = s.indexOf(':');
                        if (comma > 0) {
                            String key1 = s.substring(0, comma);
                            String value = s.substring(comma + 1);
                            flags.local.put(key1, value);
                        }
                    }
                }
                continue;
            }
        }
    }

    /**
     * Replaces image, script and flags with copies so that changes to the clone do not reach the
     * original. messageWindow, layerOrder, layerMap, avg and id stay as super.clone leaves them.
     */
    @Override
    public LocalData clone() {
        try {
            // For the layer list and map, this copies only the references, so the clone and the
            // original share the same collections.
            LocalData clone = (LocalData) super.clone();
            // Seven matches the length of the original's array, so the loop below fills every
            // slot.
            clone.image = new Image[7];
            for (int i = 0; i < image.length; i++) {
                clone.image[i] = image[i].clone();
            }
            clone.script = script.clone();
            clone.flags = flags.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // ここにはあり得ない
            throw new InternalError(e.toString());
        }
    }

}
