/*
 * Holds the UI sprite tables, a small stack of UI states, and the drawing and input code for a
 * pause menu, its help scroller, a health bar and panel layouts. reset must run before any frame
 * is drawn or looked up: it reads the sprite tables, clears the stack and builds frameMap, which
 * turns placeholder sprites into screen rectangles keyed by a packed group/state/frame id.
 * loadResources decodes the images once. pushState and popState choose the current state;
 * drawStack paints every stacked layer, and currentOption sends input to the current one.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Filled once by loadImages; slots the file does not list stay null.
     */
    private static Image[] images;
    public static short[][] spriteInfo;            // subImgID -> [imgIdx, imgX, imgY, w, h, extra]
    public static short[][][][] frameGroups;         // [id][state][frame] -> [subImgID, x, y, ...]
    /**
     * Maps the decimal string of (group << 16) | (state << 8) | frame to int[][] rectangles, each
     * {imgIdx, x, y, w, h}.
     */
    private static Hashtable frameMap;

    /**
     * Rectangles here use {unused, x, y, w, h}; this one covers the whole 240 by 320 screen.
     */
    public static final int[] screenRect = {0, 0, 0, 240, 320};

    private static int currentState;
    /**
     * Fixed capacity of 15 states; stackTop is the index of the top entry and -1 when the stack is
     * empty.
     */
    private static int[] stateStack = new int[15];
    private static int stackTop = -1;
    private static GameEntity owner;
    private static int[][] menuRects;
    /**
     * Reassigned to entries of menuRects while drawing, so it then refers to the arrays held in
     * frameMap.
     */
    private static int[] rect = new int[5];
    private static String[] menuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    private static boolean helpShowing;
    private static short scrollY;
    public static byte selectedIndex;
    /**
     * Packed frameMap keys: 65536 is group 1 state 0 frame 0, 65792 is state 1 and 66048 is state
     * 2, both frame 0.
     */
    private static int layoutOne = 65536;
    private static int layoutTwo = 65792;
    private static int layoutThree = 66048;

    /**
     * buildFrameMap reads spriteInfo and frameGroups, so it has to run after loadSpriteData.
     */
    public static final void reset() {
        loadSpriteData("ud");
        currentState = -1;
        for (int i = stateStack.length - 1; i >= 0; i--) {
            stateStack[i] = -1;
        }
        buildFrameMap();
    }

    public static final void loadResources() {
        loadImages("ur");
    }

    /**
     * Reads a count of sub-images, each a length-prefixed short array, then nested group, state
     * and frame counts where each frame is a length-prefixed short array. On any error it only
     * prints a message, leaving the tables partly filled and the stream open.
     */
    private static void loadSpriteData(String filename) {
        try {
            DataInputStream dis = Game.openStream(filename);
            int subImgCount = dis.readShort();
            spriteInfo = new short[subImgCount][];
            for (int i = 0; i < spriteInfo.length; i++) {
                int infoLen = dis.readShort();
                spriteInfo[i] = new short[infoLen];
                for (int j = 0; j < spriteInfo[i].length; j++) {
                    spriteInfo[i][j] = dis.readShort();
                }
            }
            int groupCount = dis.readShort();
            frameGroups = new short[groupCount][][][];
            for (int i = 0; i < frameGroups.length; i++) {
                int stateCount = dis.readShort();
                frameGroups[i] = new short[stateCount][][];
                for (int j = 0; j < frameGroups[i].length; j++) {
                    int frameCount = dis.readShort();
                    frameGroups[i][j] = new short[frameCount][];
                    for (int k = 0; k < frameGroups[i][j].length; k++) {
                        int dataLen = dis.readShort();
                        frameGroups[i][j][k] = new short[dataLen];
                        for (int l = 0; l < frameGroups[i][j][k].length; l++) {
                            frameGroups[i][j][k][l] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }
    }

    /**
     * The header gives the array size, then an entry count; each entry is an image index, a byte
     * length and the encoded image bytes, so entries can fill slots in any order.
     */
    private static void loadImages(String filename) {
        if (images != null) {
            return;
        }
        try {
            DataInputStream dis = Game.openStream(filename);
            int imgCount = dis.readShort();
            images = new Image[imgCount];
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                byte[] buffer;
                short imgIdx = dis.readShort();
                int bufferLen = dis.readInt();
                dis.readFully(buffer = new byte[bufferLen]);
                images[imgIdx] = Image.createImage(buffer, 0, buffer.length);
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    /**
     * Gives null for a key that has no placeholder rectangles.
     */
    public static final int[][] getFrameRects(int frameID) {
        return (int[][]) frameMap.get(String.valueOf(frameID));
    }

    /**
     * Turns sprite entries whose first value is negative into screen rectangles instead of drawn
     * images. Each frame is read as (subImgID, cx, cy) triples; for a placeholder, width and
     * height come from indices 4 and 5, and the centre offset becomes a top-left corner relative
     * to the screen centre (120, 160). Example: w 40, h 20, cx -10, cy 30 gives x = -10 - 20 + 120
     * = 90 and y = 30 - 10 + 160 = 180.
     */
    private static void buildFrameMap() {
        frameMap = new Hashtable();
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < spriteInfo.length; i++) {
            if (spriteInfo[i][0] < 0) {
                hashtable.put(String.valueOf(i), spriteInfo[i]);
            }
        }
        // Without placeholders no frame can yield a rectangle, so frameMap stays empty.
        if (hashtable.size() == 0) {
            return;
        }
        for (int i = 0; i < frameGroups.length; i++) {
            for (int j = 0; j < frameGroups[i].length; j++) {
                for (int k = 0; k < frameGroups[i][j].length; k++) {
                    Vector vector = new Vector();
                    int frameCount = frameGroups[i][j][k].length / 3;
                    if (frameCount == 0) {
                        frameCount = 1;
                    }
                    for (int l = 0; l < frameCount; l++) {
                        String subKey = String.valueOf(frameGroups[i][j][k][l * 3]);
                        if (hashtable.containsKey(subKey)) {
                            short[] spriteData = (short[]) hashtable.get(subKey);
                            short imgIdx = spriteData[0];
                            short w = spriteData[4];
                            short h = spriteData[5];
                            short cx = frameGroups[i][j][k][l * 3 + 1];
                            short cy = frameGroups[i][j][k][l * 3 + 2];
                            vector.addElement(new int[]{imgIdx, cx - (w >> 1) + 120, cy - (h >> 1) + 160, w, h});
                        }
                    }
                    // Frames with no placeholders get no key, so getFrameRects returns null for
                    // them.
                    if (vector.size() != 0) {
                        int[][] array = new int[vector.size()][5];
                        int j2 = 0;
                        int k2 = 0;
                        while (j2 < array.length) {
                            array[j2] = (int[]) vector.elementAt(k2);
                            j2++;
                            k2++;
                        }
                        // Group 2, state 0, frame 0 packs to 131072, the key drawMenu asks for.
                        frameMap.put(String.valueOf((i << 16) | (j << 8) | k), array);
                    }
                }
            }
        }
    }

    public static final void drawSprites(Graphics g, int sceneID, int cx, int cy) {
        // Unpacks the key layout that buildFrameMap uses, eight bits per field, so 196608 selects
        // group 3, state 0, frame 0.
        int id = (sceneID >> 16) & 0xFF;
        int state = (sceneID >> 8) & 0xFF;
        int frame = sceneID & 0xFF;
        short[] frameData = frameGroups[id][state][frame];
        int i = 0;
        while (i < frameData.length) {
            short subIdx = frameData[i++];
            short[] spriteData = spriteInfo[subIdx];
            // Placeholders only mark layout areas and are not drawn.
            if (spriteData[0] < 0) {
                i += 2; // skip the x/y offsets of a placeholder entry
                continue;
            }
            // A sixth sprite value, when present, is passed on as the rotation; shorter records
            // draw with 0.
            short rotation = spriteData.length > 5 ? spriteData[5] : 0;
            short offX = frameData[i++];
            short offY = frameData[i++];
            // A missing image is only reported; the draw call still runs with the null image.
            if (images[spriteData[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subIdx);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
            }
            // Indices 1 to 4 are passed before the destination, which is shifted back by half of
            // indices 3 and 4 so that (cx + offX, cy + offY) is the sprite centre.
            Game.drawImageRegion(g, images[spriteData[0]],
                    spriteData[1], spriteData[2], spriteData[3], spriteData[4],
                    cx + offX - (spriteData[3] >> 1),
                    cy + offY - (spriteData[4] >> 1),
                    20, rotation);
        }
    }

    public static final void drawSpriteAt(Graphics g, int sceneID, int[] rect) {
        // Centres the frame in the rectangle, so screenRect gives the point (120, 160).
        drawSprites(g, sceneID, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    /**
     * Turns a rectangle and a MIDP anchor combination into the point that anchor names. For
     * example, 17 (TOP | HCENTER) gives the middle of the top edge and 40 (BOTTOM | RIGHT) gives
     * the bottom-right corner. 65 (BASELINE | HCENTER) adds GameConfig.baselineOffset to the
     * vertical centre, and unknown values give (0, 0).
     */
    private static int[] computeAnchor(int[] rect, int alignment) {
        int[] result = new int[2];
        switch (alignment) {
            case 3:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2] + (rect[4] >> 1);
                break;
            case 6:
                result[0] = rect[1];
                result[1] = rect[2] + (rect[4] >> 1);
                break;
            case 10:
                result[0] = rect[1] + rect[3];
                result[1] = rect[2] + (rect[4] >> 1);
                break;
            case 17:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2];
                break;
            case 20:
                result[0] = rect[1];
                result[1] = rect[2];
                break;
            case 24:
                result[0] = rect[1] + rect[3];
                result[1] = rect[2];
                break;
            case 33:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2] + rect[4];
                break;
            case 36:
                result[0] = rect[1];
                result[1] = rect[2] + rect[4];
                break;
            case 40:
                result[0] = rect[1] + rect[3];
                result[1] = rect[2] + rect[4];
                break;
            case 65:
                result[0] = rect[1] + (rect[3] >> 1);
                result[1] = rect[2] + (rect[4] >> 1) + GameConfig.baselineOffset;
                break;
            default:
                break;
        }
        return result;
    }

    public static final void drawAnchoredText(Graphics g, String text, int[] rect, int alignment, int outlineColor) {
        if (text == null) return;
        int[] anchor = computeAnchor(rect, alignment);
        int drawAlign = alignment;
        // drawString does not accept VCENTER, so a centred request becomes TOP | HCENTER moved up
        // by half the font height.
        if (drawAlign == 3) {
            drawAlign = 17;
            anchor[1] -= g.getFont().getHeight() / 2;
        }
        // A negative outline colour draws plain text; zero or more draws outlined text in the
        // current colour.
        if (outlineColor < 0) {
            g.drawString(text, anchor[0], anchor[1], drawAlign);
        } else {
            GameUtil.drawOutlinedText(g, text, anchor[0], anchor[1], drawAlign, g.getColor(), outlineColor);
        }
    }

    public static final void setOwner(GameEntity entity) {
        owner = entity;
    }

    public static final int currentOption() {
        return getStateOption(currentState);
    }

    /**
     * Draws from the bottom of the stack up, so the top state paints last over the others.
     */
    public static final void drawStack(Graphics g) {
        for (int i = 0; i <= stackTop; i++) {
            drawStateLayer(g, stateStack[i]);
        }
    }

    /**
     * A state already on the stack becomes the top and every state above it is dropped; otherwise
     * it is pushed. Example: with the stack 3, 5, 7, pushState(5) leaves 3, 5. In both cases
     * onStateEnter runs for the new current state.
     */
    public static final void pushState(int state) {
        boolean alreadyInStack = false;
        int i = 0;
        while (i <= stackTop) {
            if (stateStack[i] == state) {
                alreadyInStack = true;
                stackTop = i;
                currentState = stateStack[stackTop];
                break;
            }
            i++;
        }
        if (!alreadyInStack) {
            currentState = state;
            stackTop++;
            stateStack[stackTop] = currentState;
        }
        onStateEnter(currentState);
    }

    public static final void popState() {
        // Popping an empty stack keeps stackTop at -1 and sets currentState to -1.
        stackTop--;
        if (stackTop >= 0) {
            currentState = stateStack[stackTop];
        } else {
            currentState = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
    }

    /**
     * Only state 5 has entry work, which puts the highlight back on the first item.
     */
    private static void onStateEnter(int state) {
        switch (state) {
            case -1:
                break;
            case 3:
                break;
            case 5:
                resetSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Only state 5 reads input; every other state reports -1.
     */
    private static int getStateOption(int state) {
        switch (state) {
            case 5:
                return handleMenuInput();
            default:
                return -1;
        }
    }

    private static void drawStateLayer(Graphics g, int state) {
        switch (state) {
            case -1:
                break;
            case 3:
                break;
            case 5:
                drawMenu(g);
                break;
            default:
                break;
        }
    }

    public static final void fillRectFromArray(Graphics g, int[] rect, int color) {
        fillRect(g, rect[1], rect[2], rect[3], rect[4], color);
    }

    /**
     * Fills w - 1 by h - 1 pixels, then restores the previous colour so the caller's colour is
     * unchanged.
     */
    public static final void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w - 1, h - 1);
        g.setColor(oldColor);
    }

    public static final void drawRectFromArray(Graphics g, int[] rect, int color) {
        drawRect(g, rect[1], rect[2], rect[3], rect[4], color);
    }

    public static final void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, w, h);
        g.setColor(oldColor);
    }

    public static final void resetSelection() {
        selectedIndex = 0;
    }

    /**
     * Checks keys in a fixed order, acts on the first match only and returns 0 in every case.
     * While help is shown every key except mask 40960 is ignored, and that key only closes help.
     * Up and down wrap around: from index 0, mask 1 moves to -1 and wraps to 2, the last item.
     */
    public static final int handleMenuInput() {
        if (helpShowing) {
            if (KeyState.wasPressed(40960)) {
                KeyState.reset();
                helpShowing = false;
                return 0;
            }
            return 0;
        }
        if (KeyState.wasPressed(1)) {
            KeyState.reset();
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (menuItems.length - 1);
                return 0;
            }
            return 0;
        }
        if (KeyState.wasPressed(2)) {
            KeyState.reset();
            selectedIndex++;
            if (selectedIndex >= menuItems.length) {
                selectedIndex = 0;
                return 0;
            }
            return 0;
        }
        // Acts like choosing item 0: the menu is popped and game state 4 is set.
        if (KeyState.wasPressed(40960)) {
            popState();
            Game.setGameState((byte) 4);
            return 0;
        }
        if (KeyState.wasPressed(20608)) {
            KeyState.reset();
            // Items 0 and 2 pop the menu before switching game state, to 4 and to 2; item 1 opens
            // the help scroller over the menu.
            switch (selectedIndex) {
                case 0:
                    popState();
                    Game.setGameState((byte) 4);
                    break;
                case 1:
                    showHelp();
                    break;
                case 2:
                    popState();
                    Game.setGameState((byte) 2);
                    break;
                default:
                    break;
            }
            return 0;
        }
        return 0;
    }

    public static final void drawMenu(Graphics g) {
        // Rectangles come from key 131072 and are indexed by item, so that frame needs at least
        // one placeholder for each menu item.
        menuRects = getFrameRects(131072);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(16777215);
            if (i == selectedIndex) {
                g.setColor(16711680);
            }
            // The selected item gets its own colour; text is anchored TOP | HCENTER with an
            // outline colour of 0.
            drawAnchoredText(g, menuItems[i], menuRects[i], 17, 0);
        }
        g.setColor(16776960);
        // Soft-key labels sit in the bottom corners, anchored BOTTOM | LEFT (36) and BOTTOM |
        // RIGHT (40).
        g.drawString("\u786e\u5b9a", 0, 320, 36);
        g.setColor(16776960);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
        // Help is drawn last so it covers the menu.
        if (helpShowing) {
            drawHelp(g);
        }
    }

    public static final void showHelp() {
        helpShowing = true;
        // Starting at 320 places the text just below the screen, so it scrolls in from the bottom.
        scrollY = 320;
    }

    public static final void drawHelp(Graphics g) {
        Game.renderMode = 2;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String helpText = "<\u4e3b\u83dc\u5355\u64cd\u4f5c>&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&<\u6e38\u620f\u64cd\u4f5c>&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\u56db\u65b9\u5411\u79fb\u52a8&5\u952e\u548c\u4e2d\u95f4\u952e\uff1a\u653b\u51fb\u548c\u5bf9\u8bdd&\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u6e38\u620f\u83dc\u5355&*\u952e\u5207\u6362\u76ee\u6807";
        int textHeight = GameUtil.drawWrappedText(g, helpText,
                scrollY, 5, 5, 230, 310, 17);
        g.setColor(16776960);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
        // Moves the text up 4 pixels on each draw and restarts once it has cleared the top with a
        // 10 pixel margin; with a text height of 200 the reset happens when scrollY drops below
        // -210.
        scrollY -= 4;
        if (scrollY < -textHeight - 10) {
            scrollY = 320;
        }
    }

    public static final void bindOwner() {
        owner = Game.player;
    }

    /**
     * On mask 4096 the key state is cleared even when the menu cannot open. The menu opens only
     * when no dialog, script or transition is active; it then pushes state 5 and returns 2, and
     * otherwise returns 0.
     */
    public static final int handleBackKey() {
        if (KeyState.wasPressed(4096)) {
            KeyState.reset();
            if (!Game.dialogShowing && !Game.scriptRunning) {
                if (!Game.transitionActive) {
                    pushState(5);
                    return 2;
                }
            }
        }
        return 0;
    }

    public static final void drawStatusBar(Graphics g) {
        // The group 3 frame is drawn centred on the screen, and its placeholders give the bar
        // rectangle at index 0 and the text rectangle at index 1.
        menuRects = getFrameRects(196608);
        drawSpriteAt(g, 196608, screenRect);
        rect = menuRects[0];
        fillRectFromArray(g, rect, 0);
        int hp = Game.player.params[4];
        int maxHp = Game.player.params[5];
        // Scales the filled width by the hp ratio: hp 30 of 120 on an 80 pixel bar gives 20. A
        // maxHp of 0 throws ArithmeticException.
        int barWidth = (hp * rect[3]) / maxHp;
        fillRect(g, rect[1], rect[2], barWidth, rect[4], 16711680);
        rect = menuRects[1];
        g.setColor(16776960);
        drawAnchoredText(g,
                Game.player.params[4] + "/" + Game.player.params[5],
                rect, 36, 0);
    }

    /**
     * Maps indices 0 to 2 onto the three packed keys; any other index gives null.
     */
    public static final int[][] getLayoutRects(byte layoutIndex) {
        switch (layoutIndex) {
            case 0:
                return getFrameRects(layoutOne);
            case 1:
                return getFrameRects(layoutTwo);
            case 2:
                return getFrameRects(layoutThree);
            default:
                return null;
        }
    }

    public static final void drawLayout(Graphics g, byte layoutIndex) {
        menuRects = getLayoutRects(layoutIndex);
        switch (layoutIndex) {
            case 0:
            case 1:
                // Each panel gets a fill, an outer outline and an inner outline inset by one pixel
                // and shrunk by 3.
                rect = menuRects[0];
                fillRectFromArray(g, rect, 3893109);
                drawRectFromArray(g, rect, 1523279);
                drawRect(g, rect[1] + 1, rect[2] + 1, rect[3] - 3, rect[4] - 3, 16777215);
                break;
            // Layout 2 draws the same panel style in two rectangles.
            case 2:
                rect = menuRects[0];
                fillRectFromArray(g, rect, 3893109);
                drawRectFromArray(g, rect, 1523279);
                drawRect(g, rect[1] + 1, rect[2] + 1, rect[3] - 3, rect[4] - 3, 16777215);
                rect = menuRects[1];
                fillRectFromArray(g, rect, 3893109);
                drawRectFromArray(g, rect, 1523279);
                drawRect(g, rect[1] + 1, rect[2] + 1, rect[3] - 3, rect[4] - 3, 16777215);
                break;
            default:
                break;
        }
    }
}
