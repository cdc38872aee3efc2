/*
 * Draws and runs the game's menus, dialogs, shop, status pages and battle HUD on a 320x240 screen,
 * using only static methods and static state. Most interactive screens are blocking loops: each
 * pass calls KeyInput.updateKeys, acts on confirm, cancel or direction bits, calls
 * KeyInput.clearKeys, redraws through drawBox, drawIconAt and the image-strip helpers, then
 * flushes through renderer and waits a frame or sleeps. The per-character text drawers share
 * textColor, remainingWidth and remainingHeight with handleControlChar. Pause pages need party
 * from loadPlayerList, HUD screens need loadTitleAssets, and particles run from startParticles
 * until clearParticles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuUi {
    /**
     * Colour used by the per-character text drawers; a '#RRGGBB' sequence met by handleControlChar
     * replaces it, and the new value stays for later calls until a drawer resets it (showMessage
     * and displayText set a fixed colour first).
     */
    public static int textColor = 0x000000;
    public static int outlineColor = 0xFFFFFF;
    /**
     * Space left on the current line (width) and page (height) while displayText or
     * drawTypewriterText lay out glyphs; handleControlChar sets one of them to one less than the
     * cell size on '|', so in drawTypewriterText the next glyph starts a new row or column.
     */
    public static int remainingWidth = 0;
    public static int remainingHeight = 0;
    /**
     * Wait passed to Platform.waitForKey at each page end of displayText, which sets it to speed *
     * 70 before drawing.
     */
    public static int delayMs = 10000;
    /**
     * Shared drawing target: image regions and strings go through its drawRegion and drawString,
     * and flush shows the finished frame.
     */
    public static KeyInput renderer = Platform.canvas;
    /**
     * Sprite shown near the bottom-right corner by drawLoadingBar; each call advances its
     * animation by one update.
     */
    private static Sprite arrowSprite = new Sprite("a_arrow", 0, true);
    /**
     * Subtracted from, while scrollBaseY is added to, the y of several text draws; with both at
     * zero the text sits at its nominal position.
     */
    public static int scrollOffsetY = 0;
    public static int scrollBaseY = 0;
    /**
     * Panel origin and content rectangle, set by initLayout; before that call they are all zero.
     */
    private static int panelX = 0;
    private static int panelY = 0;
    /**
     * With initLayout's panelX 72 and panelY 16 these become contentX 80, contentY 48,
     * contentWidth 160 and contentHeight 208 - 48 - 24 + 16 = 152.
     */
    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int contentHeight;
    /**
     * Title-screen entries chosen by initLayout; each value is both the switch case in drawHud and
     * the row of the ui_26 strip drawn for the highlighted entry.
     */
    private static byte[] menuIds;
    private static final String[] mainMenuLabels = {"初入江湖", "旧的回忆", "犹抱琵琶", "疑难杂症", "武林宝典", "QQ游戏中心", "退隐江湖", "精品游戏", "更多游戏", "更多精彩", "Zeta俱乐部"};
    /**
     * Labels of the in-game system menu in showTitleMenu; a label's index is the case its confirm
     * handler uses.
     */
    private static final String[] extraMenuLabels = {"多倍经验", "购买金钱", "打折卡片", "音乐开关", "即时存档", "读取游戏", "退出游戏"};
    /**
     * Heroes copied from Platform.bag by loadPlayerList and set to null by releasePlayerList; the
     * pause pages, pickPlayer and the item pages index into it, so they need a load first.
     */
    private static Hero[] party = new Hero[0];
    private static Bag playerSource;
    /**
     * Current pause-menu page, 0 to 4; runMainLoop dispatches on it and drawTabs highlights it.
     */
    private static int tabIndex;
    /**
     * Follow-up choices after an equipment row is confirmed: index 0 equips through a hero, index
     * 1 sells through tradeItem.
     */
    private static final String[] equipActions = {"装备使用", "淘汰出售"};
    private static final int[] panelColors = {8929538, 14414006};
    private static int frameTick = 0;
    private static int menuCursor = 0;
    private static int columnCount = 2;
    private static int rowHeight = 18;
    private static int itemCount = 5;
    private static int listBottom = 128 - rowHeight - 4 - 13;
    private static boolean pendingFlag = false;
    private static final int[] headerColors = {5384713};
    /**
     * Cursor and first visible row shared by the seven-argument pickFromList and the pages that
     * call it; runMainLoop zeroes both on every pass, and pages step them back when their list has
     * shrunk.
     */
    private static int listSelected;
    private static int listTop;
    /**
     * Follow-up choices for inventory rows: index 0 uses the item, index 1 sells it.
     */
    private static final String[] itemActions = {"使用物品", "淘汰出售"};
    private static final String[] shopNames = {"购买商品", "鉴赏神器", "退出商店"};
    /**
     * Groups of item ids for showShowcase; findItemGroup returns the index of the group holding an
     * id, and that index picks a style row and the "/u_hv<group>.png" image. Entry 0 is empty so
     * no id maps to group 0.
     */
    public static final byte[][] slotBytes = {new byte[0], {84}, {85}, {86}, {87}, {88}, {89}, {80}};
    /**
     * Cursor sprite for chooseUpgradeFromGrid, created by loadTitleAssets and released by
     * releaseTitleAssets; its action number follows dpadCursor.
     */
    private static Sprite pickerSprite;
    /**
     * Up to three in-party heroes, filled by loadTitleAssets and drawn as face and gauges by
     * drawHeroBarsOverview.
     */
    private static Hero[] activeParty = new Hero[0];
    /**
     * Image tiled across the top of the screen by drawBackground; loaded by loadTitleAssets and
     * set to null by releaseTitleAssets.
     */
    private static Image backgroundImage;
    public static int fontSize = 0;
    private static String titleText;
    public static int bannerIndex = 0;
    public static int sceneWidth = 45;
    public static int sceneHeight = 90;
    /**
     * Cell chosen in chooseUpgradeFromGrid, 0 to 4; it survives between calls and cancel resets it
     * to 0.
     */
    public static int dpadCursor = 0;
    /**
     * Neighbour table for the five picker cells: row c lists the cell reached from c by key bit 1,
     * 64, 16 and 4 in that order, e.g. from cell 0 bit 1 leads to 4 and bit 4 to 1.
     */
    private static final byte[][] dpadNeighbors = {{4, 3, 2, 1}, {4, 0, 2, 3}, {0, 3, 4, 1}, {4, 1, 2, 0}, {2, 3, 0, 1}};
    /**
     * Hero under the cursor in selectPlayers; chooseUpgradeFromGrid and pickEquipmentPaged draw
     * its portrait and bars.
     */
    public static Hero selectedItem;
    private static boolean shakeEnabled = false;
    /**
     * Frames since startShake; drawBackground offsets the background only while it is below the
     * length of its offset table.
     */
    private static int shakeTick = 0;
    private static boolean shakeY = false;
    private static boolean shakeX = false;
    /**
     * Twice the flash length set by startFlash; drawBackground counts it down and fills the screen
     * with flashColor on even counts.
     */
    private static int flashTicks = 0;
    private static int flashColor = 0;
    private static final int[][] panelRects = {{10, 22, -100, 68, 30, 4, 6}, {40, 50, 320, 28, -30, 16, 5}, {62, 74, 320, 192, -30, -20, 5}, {82, 84, 110, 58, 0, 0, 6}, {84, 87, 110, 58, 0, 0, 5}, {87, 89, 110, 58, 0, 0, 5}, {89, 500, 110, 58, 0, 0, 0}};
    /**
     * Rectangle {x, y, width, height} the particles move in; startParticles keeps the caller's
     * array, and clearParticles sets it to null.
     */
    private static int[] particleArea = null;
    /**
     * One row per particle holding {x, y, dx, dy} as shorts.
     */
    private static short[][] particles;
    private static int particleCount = 20;
    /**
     * Movement and drawing rule shared by resetParticle and the two update methods; 0 to 2 drift,
     * 3 bursts from the centre, 4 and 5 orbit, 6 is static.
     */
    private static int particleMode = 0;
    private static int particleSrcX = 0;
    private static int particleSrcY = 0;
    private static int particleSpeed = 2;
    private static int particleTimer = 18 + 2;
    static Sprite spareSprite = null;

    /**
     * Returns the pixel width text would take when drawn one character at a time with spacing
     * added after each glyph, trailing gap included; '|' and '#RRGGBB' add nothing. Example:
     * "#FF0000ab" with spacing 1 gives width(a) + 1 + width(b) + 1. A null text gives 0.
     */
    public static int measureText(Graphics gfx, String text, int spacing) {
        if (text == null) {
            return 0;
        }
        int lineH = gfx.getFont().getHeight() + 2;
        int total = 0;
        for (int i = 0; i < text.length(); ++i) {
            int charW = gfx.getFont().charWidth(text.charAt(i));
            // Measuring runs the same control handling as drawing, so it also changes textColor or
            // remainingWidth as a side effect.
            int skip = handleControlChar(text, 0, charW, lineH, i);
            if (skip != 0) {
                // The loop's own ++i consumes the last character, so only skip - 1 is added here;
                // a colour code therefore moves i past all seven characters.
                i += skip - 1;
            } else {
                total += charW + spacing;
            }
        }
        return total;
    }

    // '|' resets the remaining width or height, '#RRGGBB' sets the text colour
    private static int handleControlChar(String text, int mode, int width, int lineHeight, int index) {
        // Returns how many characters the control sequence at index takes (0 for an ordinary
        // character) so callers can step over it.
        int skip = 0;
        char ch = text.charAt(index);
        // Mode 0 is horizontal layout, where a bar ends the row; any other mode ends the column
        // instead.
        if (ch == '|') {
            if (mode == 0) {
                remainingWidth = width - 1;
            } else {
                remainingHeight = lineHeight - 1;
            }
            skip = 1;
        } else if (ch == '#') {
            // The six characters after '#' are parsed as base-16 RGB; fewer than six characters
            // left makes substring throw, and non-hex digits make parseInt throw.
            textColor = Integer.parseInt(text.substring(index + 1, index + 7), 16);
            skip = 7;
        }
        return skip;
    }

    /**
     * Maps text to frame indices of the digit strips used by drawIconAt: '0' to '9' become 1 to
     * 10, space 0, '/' 11, '+' 12, '-' 13, and three CJK characters 14 to 16. Example: "12/30"
     * gives {2, 3, 11, 4, 1}.
     */
    public static byte[] toGlyphIndices(String text) {
        byte[] glyphs = new byte[text.length()];
        for (int i = 0; i < glyphs.length; ++i) {
            switch (text.charAt(i)) {
                case ' ':
                    glyphs[i] = 0;
                    break;
                case '+':
                    glyphs[i] = 12;
                    break;
                case '-':
                    glyphs[i] = 13;
                    break;
                case '/':
                    glyphs[i] = 11;
                    break;
                case '和':
                    glyphs[i] = 15;
                    break;
                case '避':
                    glyphs[i] = 16;
                    break;
                case '闪':
                    glyphs[i] = 14;
                    break;
                default:
                    // Any other character is taken as a digit by offset from '0' and truncated to
                    // a byte, so letters produce indices outside the digit range.
                    glyphs[i] = (byte) (text.charAt(i) - 48 + 1);
            }
        }
        return glyphs;
    }

    /**
     * Steps an index with key bits 1 (back) and 16 (forward); movement happens only on repeat
     * events while a key is held, and bit 1 wins if both are held. The result then goes through
     * TextUtil.wrap or TextUtil.clamp with bounds 0 and count - 1.
     */
    public static int navigateIndex(int cur, int count, boolean wrap) {
        // 1 | 16 tests whether either of the two keys is held.
        if (KeyInput.isKeyHeld(1 | 16)) {
            if (KeyInput.isKeyHeld(1)) {
                if (KeyInput.isKeyRepeated(1)) {
                    --cur;
                }
            } else if (KeyInput.isKeyRepeated(16)) {
                ++cur;
            }
            // Bounds are applied only when a key is held, so an index outside the range passes
            // through unchanged until a key is used.
            if (wrap) {
                cur = TextUtil.wrap(cur, 0, count - 1);
            } else {
                cur = TextUtil.clamp(cur, 0, count - 1);
            }
        }
        return cur;
    }

    /**
     * Paints a framed, tiled panel with a two-pixel outline and, when inner is set, corner
     * ornaments inset by 4 px.
     */
    private static void drawPanel(Graphics gfx, boolean inner, boolean curved) {
        int x = 0;
        int y = 0;
        int w = 320;
        int h = 240;
        // w starts at 320, so the curved flag alone selects the 210x260 panel at 15,40; otherwise
        // the panel covers the whole 320x240 screen.
        if (curved && w > 176) {
            w = 210;
            h = 260;
            x = 15;
            y = 40;
        }
        drawBox(gfx, 0, x, y, w, h, -1, new int[]{8929538, 15593426});
        gfx.setColor(7612435);
        gfx.drawRect(x + 0, y + 0, w - 1, h - 1);
        gfx.drawRect(x + 1, y + 1, w - 3, h - 3);
        // Corner ornaments are placed inside the outline so the 2 px border stays visible.
        if (inner) {
            drawCornerOrnaments(gfx, x + 4, y + 4, w - 8, h - 8, true, true, true);
        }
    }

    /**
     * Draws concentric rounded outlines, colour i at inset i, starting from the innermost so outer
     * layers paint last; with fill set, the area inside every layer is filled with the last
     * colour.
     */
    private static void drawLayeredFrame(Graphics gfx, int x, int y, int w, int h, int[] colors, boolean fill) {
        for (int i = colors.length - 1; i >= 0; --i) {
            gfx.setColor(colors[i]);
            gfx.drawRoundRect(x + i, y + i, w - i * 2 - 1, h - i * 2 - 1, 2, 2);
            // Single-pixel dots just inside each corner close the gap the rounded corner leaves
            // between this layer and the next.
            gfx.drawLine(x + i + 1, y + i + 1, x + i + 1, y + i + 1);
            gfx.drawLine(x - i + w - 2, y + i + 1, x - i + w - 2, y + i + 1);
            gfx.drawLine(x + i + 1, y - i + h - 2, x + i + 1, y - i + h - 2);
            gfx.drawLine(x - i + w - 2, y - i + h - 2, x - i + w - 2, y - i + h - 2);
        }
        // The fill starts colors.length pixels in, exactly inside the innermost outline.
        if (fill) {
            gfx.setColor(colors[colors.length - 1]);
            gfx.fillRect(x + colors.length, y + colors.length, w - colors.length * 2, h - colors.length * 2);
        }
    }

    /**
     * Draws the bottom-left and/or bottom-right cell of the three-cell ui_10 strip, each 3 px in
     * from the box's side and bottom.
     */
    public static void drawCornerOrnaments(Graphics g, int x, int y, int w, int h, boolean bottomLeft, boolean bottomRight, boolean unusedFlag) {
        Image img = Platform.loadImage("/ui_10.png");
        // Each cell is a third of the strip's width and its full height.
        int cornerW = img.getWidth() / 3;
        int cornerH = img.getHeight();
        if (bottomLeft) {
            renderer.drawRegion(img, 0, 0, cornerW, cornerH, KeyInput.getTransform(false, false), x + 3, y - 3 + h - cornerH, 0);
        }
        if (bottomRight) {
            renderer.drawRegion(img, cornerW, 0, cornerW, cornerH, 0, x - 3 + w - cornerW, y - 3 + h - cornerH, 0);
        }
    }

    /**
     * Draws ui_10's first cell and the cell at source x 16 at the lower-left and lower-right of
     * the box after shrinking it; for the common 96,56,128,128 box they land at 110,161 and
     * 196,161.
     */
    public static void drawTitleBar(Graphics gfx, int x, int y, int w, int h) {
        Image img = Platform.loadImage("/ui_10.png");
        int cornerW = img.getWidth() / 3;
        int cornerH = img.getHeight();
        int inset = 14;
        // The 14 px left inset, 42 px width cut and 23 px height cut place the two cells inside
        // the box's lower corners.
        x += inset;
        w -= 42;
        h -= 23;
        gfx.drawRegion(img, 0, 0, cornerW, cornerH, 0, x, y + h, 0);
        gfx.drawRegion(img, 16, 0, cornerW, cornerH, 0, x + w, y + h, 0);
    }

    /**
     * Draws a framed box and centres an optional icon plus one line of text in it, with a 2 px gap
     * after the icon and 1 px between glyphs.
     */
    public static void drawIconLabel(Graphics gfx, Image icon, String text, int x, int y, int w, int h, boolean centered) {
        drawBox(gfx, 1, x, y, w, h, -1, new int[]{8929538, 15593426});
        int iconW = 0;
        int iconH = 0;
        if (icon != null) {
            iconW = icon.getWidth() + 2;
            iconH = icon.getHeight();
        }
        // Measuring with spacing 1 matches the drawing loop below, so the centring uses the same
        // width that is drawn.
        int totalW = iconW + measureText(gfx, text, 1);
        int lineH = KeyInput.lineHeight;
        int drawX = x + (w - totalW) / 2;
        int iconY = y + (h - iconH) / 2;
        // The text row is centred on KeyInput.lineHeight, one pixel lower than exact centre.
        int textBaseline = y + (h - lineH) / 2 + 1;
        if (icon != null) {
            gfx.drawImage(icon, drawX, iconY, 0);
            drawX += iconW;
        }
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); ++i) {
            int charW = gfx.getFont().charWidth(text.charAt(i));
            int skip = handleControlChar(text, 0, charW, lineH, i);
            if (skip != 0) {
                i += skip - 1;
            } else {
                gfx.setColor(textColor);
                gfx.drawChar(text.charAt(i), drawX, textBaseline, 0);
                drawX += charW + 1;
            }
        }
    }

    /**
     * Style 0 draws a fixed 8 px tall rounded bar, ignoring height: six gradient track lines, then
     * six brighter lines up to the filled length. Any other style draws a bevelled box of the
     * given height with a filled part drawn over its left side.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int percent, int style) {
        if (style == 0) {
            g.setColor(65, 206, 75);
            g.drawRoundRect(x, y, width - 1, 7, 4, 4);
            int i = width - 2;
            g.setColor(234, 245, 239);
            g.drawLine(x + 1, y + 1, x + i, y + 1);
            g.setColor(223, 239, 229);
            g.drawLine(x + 1, y + 2, x + i, y + 2);
            g.setColor(217, 234, 216);
            g.drawLine(x + 1, y + 3, x + i, y + 3);
            g.setColor(181, 226, 183);
            g.drawLine(x + 1, y + 4, x + i, y + 4);
            g.setColor(193, 231, 192);
            g.drawLine(x + 1, y + 5, x + i, y + 5);
            g.setColor(203, 236, 205);
            g.drawLine(x + 1, y + 6, x + i, y + 6);
            // Filled length in pixels: percent of the inner width width - 2; e.g. width 50 and
            // percent 40 give 48 * 40 / 100 = 19, so the bright lines run from x + 1 to x + 19.
            int t = percent * i / 100;
            g.setColor(214, 249, 216);
            g.drawLine(x + 1, y + 1, x + t, y + 1);
            g.setColor(176, 247, 181);
            g.drawLine(x + 1, y + 2, x + t, y + 2);
            g.setColor(144, 238, 150);
            g.drawLine(x + 1, y + 3, x + t, y + 3);
            g.setColor(57, 202, 71);
            g.drawLine(x + 1, y + 4, x + t, y + 4);
            g.setColor(110, 217, 121);
            g.drawLine(x + 1, y + 5, x + t, y + 5);
            g.setColor(149, 226, 154);
            g.drawLine(x + 1, y + 6, x + t, y + 6);
        } else {
            // Bevel: light top and left edges, dark right and bottom edges, then a grey interior
            // two pixels in.
            int i = width - 1;
            g.setColor(191, 191, 191);
            g.drawLine(x, y, x, y + height);
            g.drawLine(x, y, x + i, y);
            g.setColor(37, 37, 37);
            g.drawLine(x + i, y, x + i, y + height);
            g.drawLine(x, y + height, x + i, y + height);
            g.setColor(144, 144, 144);
            g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
            g.drawLine(x + 1, y + 1, x + i - 2, y + 1);
            g.setColor(85, 85, 85);
            g.drawLine(x + i - 1, y + 1, x + i - 1, y + height - 1);
            g.drawLine(x + 1, y + height - 1, x + i - 2, y + height - 1);
            g.setColor(128, 128, 128);
            g.fillRect(x + 2, y + 2, i - 3, height - 3);
            // Filled length for the bevelled style scales width - 1 rather than width - 2.
            int t = percent * i / 100;
            g.setColor(96, 255, 96);
            g.drawLine(x, y, x, y + height);
            g.drawLine(x, y, x + t, y);
            g.setColor(0, 55, 0);
            g.drawLine(x, y + height, x + t, y + height);
            g.setColor(0, 232, 0);
            g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
            g.drawLine(x + 1, y + 1, x + t, y + 1);
            g.setColor(0, 128, 0);
            g.drawLine(x + 1, y + height - 1, x + t, y + height - 1);
            g.setColor(0, 192, 0);
            // The solid fill is t - 1 wide, so small percentages that give t of 0 or 1 leave only
            // the edge lines.
            g.fillRect(x + 2, y + 2, t - 1, height - 3);
        }
    }

    // Ticker that scrolls one line at a time, sliding the next line in
    private static void drawScrollableList(Graphics gfx, int tick, String[] items, int x, int y, int width, int height) {
        int lineStep = 24;
        int barY = y + height / 2;
        if (items == null) {
            return;
        }
        int pos = tick % (22 * items.length);
        int idx = pos / 22;
        int offset = pos % 22;
        KeyInput.setClip(gfx, x, y + 2, width, height - 4);
        if (offset > 10 && items.length > 1) {
            barY -= (offset - 10) * 2;
            renderer.drawString(gfx, items[idx + 1 < items.length ? idx + 1 : 0], x + width / 2, barY + lineStep - scrollOffsetY + scrollBaseY, 3);
        }
        renderer.drawString(gfx, items[idx], x + width / 2, barY - scrollOffsetY + scrollBaseY, 3);
        KeyInput.resetClip(gfx);
    }

    /**
     * Scrolls all lines upward through a clipped window, 23 px apart, restarting once the last
     * line has passed the top.
     */
    private static void drawRisingText(Graphics gfx, int tick, String[] items, int x, int y, int width, int height, int fillColor, int edgeColor) {
        int lineH = 23;
        if (items == null) {
            return;
        }
        int scrollY = tick % (items.length * lineH + height) - height;
        KeyInput.setClip(gfx, x, y, width, height);
        for (int i = 0; i < items.length; ++i) {
            if (i * lineH - scrollY > -11 && i * lineH - scrollY < height + 11) {
                TextUtil.drawOutlinedString(gfx, items[i], x + width / 2, y - scrollY + i * lineH, fillColor, edgeColor, 3);
            }
        }
        KeyInput.resetClip(gfx);
    }

    /**
     * Draws one complete loading frame (black screen, advancing sprite, percentage label and the
     * current tip from Platform.loadingTips), shows it and pauses 50 ms.
     */
    public static void drawLoadingBar(int progress) {
        Graphics gfx = Platform.graphics;
        gfx.setColor(0);
        gfx.fillRect(0, 0, 320, 240);
        arrowSprite.setup(0, false, false, true, false, 320 - 20, 240 - 20);
        arrowSprite.paint(gfx, 0, 0);
        arrowSprite.update();
        String label = new StringBuffer().append(String.valueOf(progress)).append('%').toString();
        TextUtil.drawOutlinedString(gfx, label, 320 - 20, 240 - 15, 5576452, 16421915, 3);
        String text = Platform.loadingTips[Platform.loadingTipIndex];
        TextUtil.drawOutlinedString(gfx, text, 320 / 2, 240 / 2, 5576452, 16421915, 3);
        renderer.flush();
        // The fixed pause keeps repeated calls from redrawing faster than the sprite can be seen
        // animating.
        Platform.sleep(50L);
    }

    /**
     * Blocks until confirm (true) or cancel (false); it draws nothing, so the screen keeps
     * whatever was last flushed.
     */
    private static boolean waitForChoice(boolean allowNo) {
        boolean result = false;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            if (KeyInput.isConfirmPressed()) {
                result = true;
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                result = false;
                done = 1;
            }
            // Keys are cleared after each wait so one press is not read twice.
            Platform.waitFrame();
            KeyInput.clearKeys();
        }
        return result;
    }

    /**
     * Shows text split at '|' and 287 px on a full-screen panel and returns true on OK or false on
     * cancel. Text shorter than a screen is pushed down; longer text scrolls one row per press of
     * bits 1 and 16.
     */
    private static boolean showTextPage(Graphics gfx, String text, boolean centered) {
        int pageH = 240;
        drawPanel(gfx, true, false);
        String[] lines = TextUtil.splitLines(text, '|', 287);
        // Rows that fit the 240 px page; with a 20 px lineHeight this would be 12.
        int visibleRows = pageH / KeyInput.lineHeight;
        int scrollY = 0;
        int done = 0;
        boolean result = false;
        while (done == 0) {
            KeyInput.updateKeys();
            drawPanel(gfx, true, false);
            gfx.setColor(0);
            // A text exactly one screen long takes the scrolling branch, where the scroll limit is
            // then 0.
            if (lines.length < visibleRows) {
                // The offset moves down a fifth of the unused rows, rounded down: 12 rows and 2
                // lines give (12 - 2) / 5 = 2 rows below the 4 px top margin.
                int startY = 4 + (visibleRows - lines.length) / 5 * KeyInput.lineHeight;
                for (int i = 0; i < lines.length; ++i) {
                    if (centered) {
                        renderer.drawString(gfx, lines[i], 160, startY + i * KeyInput.lineHeight, 17);
                    } else {
                        renderer.drawString(gfx, lines[i], 18, startY + i * KeyInput.lineHeight, 0);
                    }
                }
            } else {
                int startY = 4;
                for (int i = 0; i < visibleRows; ++i) {
                    if (centered) {
                        renderer.drawString(gfx, lines[scrollY + i], 160, startY + i * KeyInput.lineHeight, 17);
                    } else {
                        renderer.drawString(gfx, lines[scrollY + i], 18, startY + i * KeyInput.lineHeight, 0);
                    }
                }
                // Scrolling stops at 0 and at lines.length - visibleRows, so the last page stays
                // full.
                if (KeyInput.isKeyPressed(1) && scrollY > 0) {
                    --scrollY;
                }
                if (KeyInput.isKeyPressed(16) && scrollY < lines.length - visibleRows) {
                    ++scrollY;
                }
            }
            // This page ends on isOkPressed, while most other screens use isConfirmPressed.
            if (KeyInput.isOkPressed()) {
                result = true;
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                result = false;
                done = 1;
            }
            KeyInput.clearKeys();
            renderer.flush();
            Platform.waitFrame();
        }
        return result;
    }

    // mode 0/1 sell, 4 collect, otherwise buy; mode 5 is the discount shop
    private static boolean tradeItem(Graphics gfx, int mode, Goods item) {
        Bag bag = Platform.bag;
        int boxW = 128;
        int boxH = 128;
        int boxX = 96;
        int boxY = 56;
        int rowH = 22;
        boolean sellMode = false;
        if (mode == 0 || mode == 1) {
            sellMode = true;
        }
        int category = 1;
        // Modes 0, 2 and 4 handle equipment (category 0, add/removeEquipment); 1, 3 and 5 handle
        // ordinary items (category 1, add/removeItem). Callers use 0 and 1 to sell from pages, 2
        // and 3 to buy in shops, and 5 in showDiscountList.
        if (mode == 2 || mode == 0 || mode == 4) {
            category = 0;
        }
        String action = new StringBuffer().append(sellMode ? "出售" : (mode == 4 ? "收藏" : "购买")).append(item.name).toString();
        // Selling pays sellPrice; buying charges price scaled by 7/10 when Platform.discountLevel
        // is 2, else by 10/10. Example: price 100 costs 70 with the discount and 100 without.
        int unitPrice = sellMode ? item.sellPrice : item.price * (Platform.discountLevel == 2 ? 7 : 10) / 10;
        // Upper bound for the count picker, taken from the bag for this id, category and
        // direction.
        int maxCount = bag.maxTradeCount(item.id, category, sellMode);
        // A purchase with no room left ends before the picker opens; a sale is not checked here.
        if (!sellMode && maxCount <= 0) {
            showMessage(gfx, "已经达到最大数量", 10, mode == 5 ? 3 : 2);
            return false;
        }
        int count = 1;
        int money = bag.money;
        toGlyphIndices(String.valueOf(unitPrice));
        byte[] countStr = toGlyphIndices(new StringBuffer().append("").append(count).append("/").append(maxCount).toString());
        byte[] totalStr = toGlyphIndices(String.valueOf(unitPrice * count));
        byte[] moneyStr = toGlyphIndices(String.valueOf(money));
        boolean traded = false;
        int done = 0;
        // Each pass handles one key then redraws the whole trade box; only confirm or cancel
        // leaves the loop.
        while (done == 0) {
            KeyInput.updateKeys();
            // Bits 1 and 16 lower and raise the count between 1 and maxCount, rebuilding the count
            // and total glyph strings on each change.
            if (KeyInput.isKeyHeld(1)) {
                if (KeyInput.isKeyRepeated(1) && count > 1) {
                    --count;
                    countStr = toGlyphIndices(new StringBuffer().append("").append(count).append('/').append(maxCount).toString());
                    totalStr = toGlyphIndices(new StringBuffer().append("").append(unitPrice * count).toString());
                }
            } else if (KeyInput.isKeyHeld(16)) {
                if (KeyInput.isKeyRepeated(16) && count < maxCount) {
                    ++count;
                    countStr = toGlyphIndices(new StringBuffer().append("").append(count).append('/').append(maxCount).toString());
                    totalStr = toGlyphIndices(new StringBuffer().append("").append(unitPrice * count).toString());
                }
            } else if (KeyInput.isConfirmPressed()) {
                // A sale credits unitPrice * count and removes that many from the bag.
                if (sellMode) {
                    bag.money += unitPrice * count;
                    if (category == 0) {
                        bag.removeEquipment(item.id, count);
                    } else {
                        bag.removeItem(item.id, count);
                    }
                } else {
                    // When money is short the player sees a message and an offer of feature 1
                    // through showPurchase; money is checked again afterwards and the trade ends
                    // with false if it is still short.
                    if (bag.money < unitPrice * count) {
                        showMessage(gfx, "您的钱不够!", 10, mode == 5 ? 3 : 2);
                        showPurchase(gfx, 1);
                        if (bag.money < unitPrice * count) {
                            return false;
                        }
                    }
                    if (category == 0) {
                        bag.addEquipment(item.id, count);
                    } else {
                        bag.addItem(item.id, count);
                    }
                    bag.money -= unitPrice * count;
                    maxCount = bag.maxTradeCount(item.id, category, sellMode);
                    showMessage(gfx, "交易成功!", 10, mode == 5 ? 3 : 2);
                    // The discount shop redraws its own background every frame, so only other
                    // modes repaint the scene here.
                    if (mode != 5) {
                        Platform.sceneView.paint(gfx);
                    }
                }
                traded = true;
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                traded = false;
                done = 1;
            }
            KeyInput.clearKeys();
            int rowStep = 24;
            // Trade box drawn every frame: frame, title-bar ornaments, four 24 px rows from y 66,
            // then the action line, count, total and current money.
            drawBox(gfx, 1, boxX, boxY, boxW, boxH, -1, new int[]{5384713, 11964507, 8929538, 15133124});
            drawTitleBar(gfx, 87, 53, 144, 134);
            for (int row = 0; row < 4; ++row) {
                drawBox(gfx, 3, 104, 66 + row * rowStep, 112, rowH, 10196315, new int[]{15133124});
            }
            gfx.setColor(16707492);
            renderer.drawString(gfx, action, 160, 77, 3);
            drawBox(gfx, 0, 127, 93, 40, 16, 4224356, new int[]{4154715});
            // Count glyphs are centred at x 147; the arrows beside them appear only while the
            // count can still move that way.
            drawIconAt(gfx, 1, 0, countStr, 147, 96, 2);
            if (count > 1) {
                drawArrowButton(gfx, 118, 97, 2);
            }
            if (count < maxCount) {
                drawArrowButton(gfx, 175, 97, 4);
            }
            TextUtil.drawShadowedString(gfx, "个", 186, 101, 9462823, 16707492, 3);
            gfx.setColor(16707492);
            renderer.drawString(gfx, "总价:", 114, 125, 6);
            drawBox(gfx, 0, 152, 117, 48, 16, 4224356, new int[]{4154715});
            drawIconAt(gfx, 1, 0, totalStr, 176, 122, 2);
            gfx.setColor(16707492);
            renderer.drawString(gfx, "现有:", 114, 149, 6);
            drawBox(gfx, 0, 152, 141, 48, 16, 4224356, new int[]{4154715});
            drawIconAt(gfx, 1, 0, moneyStr, 176, 146, 2);
            renderer.flush();
            Platform.waitFrame();
        }
        return traded;
    }

    /**
     * Draws the standard 128x128 box at 96,56 with text split at '|' and 103 px, rows 22 px apart
     * from y 76, centred at x 160 or left-aligned at x 106.
     */
    private static void drawTextPanel(Graphics g, String text, boolean centered, boolean align) {
        int boxW = 128;
        int boxH = 128;
        int boxX = 96;
        int boxY = 56;
        int lineH = 22;
        drawBox(g, 1, boxX, boxY, boxW, boxH, -1, new int[]{8929538, 15593426});
        if (text != null) {
            g.setColor(0);
            String[] lines = TextUtil.splitLines(text, '|', 103);
            for (int t = 0; t < lines.length; ++t) {
                if (centered) {
                    renderer.drawString(g, lines[t], 160, 76 + t * lineH, 3);
                } else {
                    renderer.drawString(g, lines[t], 106, 76 + t * lineH, 6);
                }
            }
        }
    }

    /**
     * Draws body text in the standard box with title-bar ornaments, shows it once and then blocks;
     * confirm returns true, cancel false.
     */
    public static boolean confirmDialog(Graphics gfx, String body) {
        drawTextPanel(gfx, body, false, false);
        int w = 128;
        int h = 128;
        int x = 96;
        int y = 56;
        drawTitleBar(gfx, x, y, w, h);
        renderer.flush();
        // waitForChoice draws nothing, so the dialog flushed above stays visible while it waits.
        return waitForChoice(false);
    }

    /**
     * Returns true only when the player confirms the prompt page and TextUtil.pay(item) then
     * succeeds.
     */
    public static boolean confirmPayment(String prompt, int item) {
        boolean agreed = false;
        // The && means pay is reached only after a confirm; cancelling the page skips payment.
        if (showTextPage(Platform.graphics, new StringBuffer().append(prompt).append(TextUtil.getText(2)).toString(), false) && TextUtil.pay(item)) {
            agreed = true;
        }
        return agreed;
    }

    /**
     * Shows a title and scrollable body (split at '|', 160 px) in a vertically centred box until
     * confirm or cancel; an empty body returns at once.
     */
    public static void drawDialogBox(Graphics gfx, String title, String body, boolean flag) {
        int boxW = 160;
        int lineH = 24;
        String[] lines = TextUtil.splitLines(body, '|', 160);
        if (lines.length <= 0) {
            return;
        }
        int visible = Math.min(4, lines.length);
        // Up to four 24 px rows plus 40 px for the title, e.g. 2 lines give a height of 88.
        int boxH = visible * lineH + 40;
        int boxX = 80;
        // The shift binds after the subtraction, so this is (240 - boxH) / 2; 88 gives boxY 76.
        int boxY = 240 - boxH >> 1;
        int scroll = 0;
        int done = 0;
        while (done == 0) {
            // The frame is drawn 4 px larger above and below than the computed height.
            drawBox(gfx, 1, boxX, boxY - 4, boxW, boxH + 8, -1, new int[]{5580807, 11898971, 8864257, 15658706});
            if (title != null && title.length() > 0) {
                TextUtil.drawOutlinedString(gfx, title, 160, boxY + 6, 15658734, 3551526, 17);
            }
            for (int line = 0; line < visible; ++line) {
                renderer.drawString(gfx, lines[scroll + line], 160, boxY + lineH * line + 40, 3);
            }
            renderer.flush();
            KeyInput.updateKeys();
            // Bits 1 and 16 scroll by one row on repeat, keeping four rows filled while possible.
            if (KeyInput.isKeyRepeated(1)) {
                if (scroll > 0) {
                    --scroll;
                }
            } else if (KeyInput.isKeyRepeated(16)) {
                if (scroll + visible < lines.length) {
                    ++scroll;
                }
            } else if (!KeyInput.isConfirmPressed()) {
                if (KeyInput.isCancelPressed()) {
                    done = 1;
                }
            } else {
                done = 1;
            }
            KeyInput.clearKeys();
            Platform.waitFrame();
        }
    }

    /**
     * Runs a blocking list menu of up to four visible rows and returns the chosen index, or -1 on
     * cancel when cancellable. Example: three options with a title give a 150x164 box at 85,38,
     * title at y 48 and the first row at y 97.
     */
    public static int showChoiceMenu(Graphics g, String title, String[] options, boolean cancellable, boolean align) {
        int maxW = 0;
        for (int i = 0; i < options.length; ++i) {
            maxW = Math.max(maxW, measureText(g, options[i], 0));
        }
        int boxW;
        // The width of a fixed four-character string is the threshold: any longer option widens
        // the box from 150 to 176 px.
        if (maxW > measureText(g, "真爱无敌", 0)) {
            boxW = 176;
        } else {
            boxW = 150;
        }
        int lineH = 28;
        int visible = Math.min(4, options.length);
        // 80 px extra leaves room for a title; without one, 20 px of margin.
        int boxH = visible * lineH + (title != null ? 80 : 20);
        int boxX = 320 - boxW >> 1;
        int boxY = 240 - boxH >> 1;
        // Without a title the reference line sits 20 px above the box, which lifts the rows into
        // the space the title would use.
        int titleY = title == null ? boxY - 20 : boxY + 10;
        int selected = 0;
        int scroll = 0;
        int done = 0;
        int yOff = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            if (KeyInput.isKeyRepeated(1)) {
                // Selection stops at both ends; moving above the window scrolls it back by one.
                if (selected > 0 && --selected < scroll) {
                    --scroll;
                }
            } else if (KeyInput.isKeyRepeated(16)) {
                if (selected < options.length - 1) {
                    ++selected;
                    // Moving past the last visible row scrolls the window down by one.
                    if (selected >= scroll + visible) {
                        ++scroll;
                    }
                }
            } else if (KeyInput.isConfirmPressed()) {
                done = 1;
            } else if (cancellable && KeyInput.isCancelPressed()) {
                // Cancel returns at once, without clearing keys or drawing this frame.
                return -1;
            }
            drawBox(g, 1, boxX, boxY, boxW, boxH, -1, new int[]{5384713, 11964507, 8929538});
            if (title != null) {
                TextUtil.drawShadowedString(g, title, boxX + boxW / 2, titleY, 16041596, 3551526, 17);
                if (cancellable) {
                    drawTitleBar(g, boxX, boxY, boxW, boxH);
                } else {
                    drawCornerOrnaments(g, boxX, boxY, boxW, boxH, true, false, false);
                }
                // With a title the rows move down 15 px more to clear it.
                yOff = 15;
            }
            for (int line = 0; line < visible; ++line) {
                int idx = line + scroll;
                if (selected == idx) {
                    drawListItem(g, boxX + 23, titleY + lineH * line + 40 - 6 + yOff, boxW - 47, 20, options[idx], true);
                } else {
                    drawListItem(g, boxX + 23, titleY + lineH * line + 40 - 6 + yOff, boxW - 47, 20, options[idx], false);
                }
            }
            KeyInput.clearKeys();
            renderer.flush();
            Platform.waitFrame();
        }
        return selected;
    }

    /**
     * Draws one menu row: the selected one gets the style 3 frame with a shadow edge, others a
     * plain rounded frame, each with its own text colours.
     */
    private static void drawListItem(Graphics g, int x, int y, int w, int h, String text, boolean selected) {
        if (selected) {
            drawBox(g, 3, x, y, w, h, 10196315, new int[]{15133124});
            TextUtil.drawOutlinedString(g, text, x + w / 2, y + h / 2 - scrollOffsetY + scrollBaseY, 7355685, 16707492, 3);
        } else {
            drawBox(g, 2, x, y, w, h, 5988169, new int[]{5988169});
            TextUtil.drawOutlinedString(g, text, x + w / 2, y + h / 2 - scrollOffsetY + scrollBaseY, 5373952, 13871221, 3);
        }
    }

    /**
     * Shows title lines in one colour at y 43 and body lines from y 71, 20 px apart, inside a
     * 170x150 box, then waits for confirm or cancel.
     */
    public static void showTwoColumnText(Graphics g, String title, String body) {
        int boxW = 170;
        int boxH = 150;
        int boxX = 75;
        int boxY = 36;
        String[] lines = TextUtil.splitLines(title, '|', 134);
        String[] extra = TextUtil.splitLines(body, '|', 134);
        drawBox(g, 1, boxX, boxY, boxW, boxH, -1, new int[]{8929538, 15593426});
        if (title != null) {
            g.setColor(16711680);
            for (int o = 0; o < lines.length; ++o) {
                renderer.drawString(g, lines[o], 160, 43, 17);
            }
        }
        if (body != null) {
            g.setColor(0);
            for (int o = 0; o < extra.length; ++o) {
                renderer.drawString(g, extra[o], 85, 61 + o * 20 + 10, 6);
            }
        }
        renderer.flush();
        // The box is drawn once, so the wait loop only polls keys.
        while (true) {
            KeyInput.updateKeys();
            if (KeyInput.isConfirmPressed() || KeyInput.isCancelPressed()) {
                return;
            }
            KeyInput.clearKeys();
            Platform.waitFrame();
        }
    }

    /**
     * Shows text line by line in a message box after a three-frame opening animation. waitFrames
     * above 0 waits up to that many frames, below 0 waits for confirm, and 0 moves on at once;
     * style 1 repaints the scene first and style 3 redraws the battle background under the
     * animation.
     */
    public static void showMessage(Graphics g, String text, int waitFrames, int style) {
        if (text.length() == 0) {
            return;
        }
        int boxW = 176;
        int boxH = 30;
        int boxX = 72;
        int boxY = 84;
        int[] colors = {5319177, 12029787, 8929539, 15724493};
        if (text == null) {
            return;
        }
        String[] lines = TextUtil.splitLines(text, '|', 140);
        if (style == 1) {
            Platform.sceneView.paint(g);
        } else if (style == 3 && backgroundImage != null) {
            flushFrames(0);
        }
        // Steps 1 to 3 grow a box 44 px wide and 7 px tall per step; step 3 gives a 132x21 box at
        // 94,87.
        for (int step = 1; step < 4; ++step) {
            if (style == 3) {
                drawBackgroundAndHud(g, true);
                drawBox(g, 1, (320 - 44 * step) / 2, (240 - 7 * step) * 2 / 5, 44 * step, 7 * step, -1, colors);
            } else {
                drawBox(g, 1, (320 - 44 * step) / 2, (240 - 7 * step) * 2 / 5, 44 * step, 7 * step, -1, colors);
            }
            renderer.flush();
            Platform.waitFrame();
        }
        for (int l = 0; l < lines.length; ++l) {
            int frames = 0;
            drawBox(g, 1, boxX, boxY, boxW, boxH, -1, colors);
            // Colour is reset for each line, so a colour code inside the text lasts only until the
            // next line.
            textColor = 9182212;
            int lineH = g.getFont().getHeight() + 2;
            // Same width rule as measureText with spacing 1, so the line is centred in the 176 px
            // box.
            int lineX = boxX + (boxW - measureText(g, lines[l], 1)) / 2;
            for (int p = 0; p < lines[l].length(); ++p) {
                int charW = g.getFont().charWidth(lines[l].charAt(p));
                int skip = handleControlChar(lines[l], 0, charW, lineH, p);
                if (skip != 0) {
                    p += skip - 1;
                } else {
                    g.setColor(textColor);
                    g.drawChar(lines[l].charAt(p), lineX, 91 - scrollOffsetY + scrollBaseY, 0);
                    lineX += charW + 1;
                }
            }
            renderer.flush();
            // frames++ in the condition counts passes; a negative waitFrames keeps the loop alive
            // until confirm.
            while (frames++ < waitFrames || waitFrames < 0) {
                KeyInput.updateKeys();
                // With a positive wait, confirm is taken only from the sixth pass, so a press
                // carried over from the previous screen does not close the message at once.
                if (KeyInput.isConfirmPressed() && (waitFrames <= 0 || frames > 5)) {
                    break;
                }
                KeyInput.clearKeys();
                Platform.waitFrame();
            }
        }
    }

    /**
     * Types text into a framed box one glyph at a time, optionally with a name tab above it,
     * paging when the box fills. Empty or null text and a box smaller than one glyph draw nothing.
     */
    public static void displayText(Graphics graphics, String title, String text, int speed, int x, int y, int maxWidth, int maxHeight, boolean titleRight) {
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }
        if (maxHeight < graphics.getFont().getHeight()) {
            return;
        }
        if (maxWidth < graphics.getFont().charWidth(text.charAt(0))) {
            return;
        }
        textColor = 9247492;
        // speed scales the wait at each page end: speed 3 gives 210.
        delayMs = speed * 70;
        graphics.setColor(5449992);
        graphics.fillRect(x, y, maxWidth, maxHeight);
        drawBox(graphics, 1, x + 1, y + 1, maxWidth - 2, maxHeight - 2, -1, new int[]{11964507, 8929538, 15593426});
        if (title != null) {
            // The right-hand tab is placed from maxWidth rather than x, so its right edge meets
            // maxWidth; the left tab sits at x 0.
            if (titleRight) {
                graphics.setColor(5384713);
                graphics.fillRect(maxWidth - 82, y - 24 - 2, 82, 26);
                drawTitleBar(graphics, maxWidth - 82 - 1, y - 24 - 1, 80, new int[]{11964507, 8995587});
                TextUtil.drawOutlinedString(graphics, title, maxWidth - 41, y - 12 - 2 - scrollOffsetY + scrollBaseY, 9247492, 16573032, 3);
            } else {
                graphics.setColor(5384713);
                graphics.fillRect(0, y - 2 - 24, 82, 26);
                drawTitleBar(graphics, 1, y - 24 - 1, 80, new int[]{11964507, 8995587});
                TextUtil.drawOutlinedString(graphics, title, 41, y - 12 - 2 - scrollOffsetY + scrollBaseY, 9247492, 16573032, 3);
            }
        }
        // 6 px margins on each side; glyphs start 8 px in from the box corner.
        remainingWidth = maxWidth - 12;
        remainingHeight = maxHeight - 12;
        int lineH = graphics.getFont().getHeight();
        int lineX = x + 6 + 2;
        int lineY = y + 6 + 2;
        int skipAnim = 0;
        for (int i = 0; i < text.length(); ++i) {
            KeyInput.updateKeys();
            // Pressing bit 256 switches the rest of the current page to instant drawing.
            if (KeyInput.isKeyPressed(256)) {
                skipAnim = 1;
            }
            int charW = graphics.getFont().charWidth(text.charAt(i));
            int skip = handleControlChar(text, 0, charW, lineH, i);
            if (skip != 0) {
                i += skip - 1;
            } else {
                // A glyph that does not fit starts a new line lineH + 2 lower.
                if (remainingWidth < charW) {
                    remainingHeight -= lineH + 2;
                    remainingWidth = maxWidth - 12;
                    lineX = x + 6 + 2;
                    lineY += lineH + 2;
                }
                // When the next line would not fit, the page is shown, the wait runs, the box is
                // cleared and layout restarts at the top; instant mode is switched off for the new
                // page.
                if (remainingHeight <= lineH) {
                    skipAnim = 0;
                    renderer.flush();
                    Platform.waitForKey(delayMs, 256);
                    graphics.setColor(5449992);
                    graphics.fillRect(x, y, maxWidth, maxHeight);
                    drawBox(graphics, 1, x + 1, y + 1, maxWidth - 2, maxHeight - 2, -1, new int[]{11964507, 8929538, 15593426});
                    remainingHeight = maxHeight - 12;
                    remainingWidth = maxWidth - 12;
                    lineX = x + 6 + 2;
                    lineY = y + 6 + 2;
                }
                // Reveal animation: three frames with the clip growing from a third of the cell to
                // full, then a 70 ms pause. With a 12 px glyph and lineH 14 the clips are 4x5, 7x8
                // and 14x16.
                if (skipAnim == 0) {
                    for (int e = 3; e > 0; --e) {
                        KeyInput.setClip(graphics, lineX, lineY, (charW + 2) / e, (lineH + 2) / e);
                        graphics.setColor(textColor);
                        graphics.drawChar(text.charAt(i), lineX, lineY, 0);
                        KeyInput.resetClip(graphics);
                        renderer.flush();
                    }
                    Platform.sleep(70L);
                } else {
                    graphics.setColor(textColor);
                    graphics.drawChar(text.charAt(i), lineX, lineY, 0);
                }
                // Glyphs advance by their own width plus 2 px.
                lineX += charW + 2;
                remainingWidth -= charW + 2;
            }
        }
        renderer.flush();
        Platform.waitForKey(delayMs, 256);
    }

    // direction 0 writes rows left to right, 1 writes columns right to left
    public static void drawTypewriterText(TaskBoard board, Graphics g, String text, int flags, int direction, int x, int y, int width, int height, int cellW, int cellH) {
        if (text == null) {
            return;
        }
        if (height < g.getFont().getHeight()) {
            System.out.println("Error: not enough HEIGHT to draw.");
            return;
        }
        if (width < g.getFont().charWidth(text.charAt(0))) {
            System.out.println("Error: not enough WIDTH to draw.");
            return;
        }
        // Layout counters start at the full box; direction 1 begins at the rightmost column.
        remainingWidth = width;
        remainingHeight = height;
        int cx = x;
        int cy = y;
        if (direction == 1) {
            cx = x + width - cellW;
        }
        int animDone = 0;
        for (int i = 0; i < text.length(); ++i) {
            // The cell size passed here makes a '|' set the counters just below one cell, forcing
            // a new row (direction 0) or column (direction 1) at the next glyph.
            int skip = handleControlChar(text, direction, cellW, cellH, i);
            if (skip != 0) {
                i += skip - 1;
            } else {
                if (direction == 0) {
                    // Direction 0: a full row moves down one cellH; a full box waits for a key,
                    // has board repaint the scene, and restarts at the top-left.
                    if (remainingWidth < cellW) {
                        remainingHeight -= cellH;
                        remainingWidth = width;
                        cx = x;
                        cy += cellH;
                    }
                    if (remainingHeight < cellH) {
                        animDone = 0;
                        renderer.flush();
                        Platform.pauseForKey();
                        board.paint(g);
                        remainingHeight = height;
                        remainingWidth = width;
                        cx = x;
                        cy = y;
                    }
                } else {
                    // Direction 1: a full column moves one cellW to the left; running out of
                    // columns pages the same way and restarts at the top-right.
                    if (remainingHeight < cellH) {
                        remainingWidth -= cellW;
                        remainingHeight = height;
                        cy = y;
                        cx -= cellW;
                    }
                    if (remainingWidth < cellW) {
                        animDone = 0;
                        renderer.flush();
                        Platform.pauseForKey();
                        board.paint(g);
                        remainingHeight = height;
                        remainingWidth = width;
                        cx = x + width - cellW;
                        cy = y;
                    }
                }
                if (animDone == 0) {
                    // Each glyph is drawn in outlineColor 1 px to the right, then in textColor on
                    // top, revealed through three growing clips with a flush each, then a 120 ms
                    // pause.
                    for (int step = 3; step > 0; --step) {
                        KeyInput.setClip(g, cx, cy, (cellW + 2) / step, (cellH + 2) / step);
                        g.setColor(outlineColor);
                        g.drawChar(text.charAt(i), cx + 1, cy, 0);
                        g.setColor(textColor);
                        g.drawChar(text.charAt(i), cx, cy, 0);
                        KeyInput.resetClip(g);
                        renderer.flush();
                    }
                    Platform.sleep(120L);
                } else {
                    g.setColor(outlineColor);
                    g.drawChar(text.charAt(i), cx + 1, cy, 0);
                    g.setColor(textColor);
                    g.drawChar(text.charAt(i), cx, cy, 0);
                }
                // The cursor moves across in direction 0 and down in direction 1, consuming the
                // matching remaining size.
                if (direction == 0) {
                    cx += cellW;
                    remainingWidth -= cellW;
                } else {
                    cy += cellH;
                    remainingHeight -= cellH;
                }
            }
        }
        renderer.flush();
        Platform.pauseForKey();
    }

    /**
     * Shows text split at '|' and 295 px on a full-screen panel, scrolled by repeat on bits 1 and
     * 16; only cancel closes it.
     */
    public static void showScrollingText(Graphics g, String text, boolean centered) {
        g.setFont(KeyInput.font);
        String[] lines = TextUtil.splitLines(text, '|', 295);
        // Rows fit in 224 px, leaving 16 px under the 10 px top margin.
        int maxLines = 224 / KeyInput.lineHeight;
        int scroll = 0;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            drawBox(g, 0, 0, 0, 320, 240, -1, new int[]{8929538, 15593426});
            g.setColor(0);
            for (int i = 0; i < maxLines && scroll + i < lines.length; ++i) {
                if (centered) {
                    renderer.drawString(g, lines[scroll + i], 320 / 2, 10 + i * KeyInput.lineHeight, 1);
                } else {
                    renderer.drawString(g, lines[scroll + i], 10, 10 + i * KeyInput.lineHeight, 0);
                }
            }
            drawCornerOrnaments(g, 0, 0, 320, 240, false, true, false);
            if (KeyInput.isKeyRepeated(1) && scroll > 0) {
                --scroll;
            }
            // Cancel is read only on passes where bit 16 is not repeating.
            if (KeyInput.isKeyRepeated(16)) {
                if (scroll + maxLines < lines.length) {
                    ++scroll;
                }
            } else if (KeyInput.isCancelPressed()) {
                done = 1;
            }
            KeyInput.clearKeys();
            renderer.flush();
            // Paced by a fixed 60 ms sleep rather than Platform.waitFrame.
            Platform.sleep(60L);
        }
    }

    /**
     * Fixes the panel and content rectangle used by the menus and picks the title entries; it must
     * run before the pages that read contentX, contentWidth or menuIds.
     */
    public static void initLayout() {
        playerSource = Platform.bag;
        panelX = 72;
        panelY = 16;
        contentY = panelY + 32;
        contentHeight = 208 - contentY - 24 + panelY;
        contentX = panelX + 8;
        contentWidth = 320 - contentX * 2;
        // The fifth title entry is 10 when TextUtil.hasMoreGames is true and 4 otherwise; both
        // draw from the ui_26 strip at their own row.
        if (TextUtil.hasMoreGames()) {
            menuIds = new byte[]{0, 1, 2, 3, 10, 6};
        } else {
            menuIds = new byte[]{0, 1, 2, 3, 4, 6};
        }
    }

    /**
     * Shows the feature's name with the payment text, and on confirm tries TextUtil.pay; success
     * enables the feature and returns true, failure or a declined page shows a message and returns
     * false. Messages wait for confirm.
     */
    public static boolean showPurchase(Graphics g, int item) {
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtil.featureNames[item]);
        sb.append(TextUtil.getText(2));
        if (showTextPage(g, sb.toString(), true)) {
            if (TextUtil.pay(item)) {
                Platform.enableFeature(item);
                showMessage(g, TextUtil.featureMessages[item], -1, 2);
                return true;
            }
            showMessage(g, "功能开启失败", -1, 2);
        } else {
            showMessage(g, "没有进行付费操作", -1, 2);
        }
        return false;
    }

    /**
     * Shows how equipping item would change hero's stats, and on confirm tries to equip it. stats
     * must be in statsOf order and is changed in place: the currently equipped item's stats in the
     * same slot are subtracted, leaving differences.
     */
    public static void drawItemUpgrade(Graphics g, int[] stats, boolean showSign, Hero hero, Goods item, boolean isReplace) {
        if (hero == null) {
            return;
        }
        Image img = Platform.loadImage("/ui_6.png");
        Goods current = hero.getEquipment(item.slot);
        int[] currentStats = new int[stats.length];
        // An empty slot subtracts zeros, so the differences equal the new item's own stats.
        if (current == null) {
            for (int i = 0; i < stats.length; ++i) {
                currentStats[i] = 0;
            }
        } else {
            currentStats = statsOf(current);
        }
        for (int i = 0; i < currentStats.length; ++i) {
            stats[i] -= currentStats[i];
        }
        String[] itemStrings = new String[stats.length];
        for (int i = 0; i < stats.length; ++i) {
            // With showSign, non-negative differences get '+'; negatives already carry '-'.
            // Example: new attack 10-20 against current 8-15 shows "+2/+5".
            if (showSign && stats[i] >= 0) {
                itemStrings[i] = new StringBuffer().append('+').append(String.valueOf(stats[i])).toString();
            } else {
                itemStrings[i] = String.valueOf(stats[i]);
            }
        }
        int boxW = 128;
        int boxH = 130;
        int boxX = 96;
        int boxY = 55;
        int lineH = 15;
        byte[][] bonusIds = {{4}, {5}, {7}, {6}, {8}, {1}, {2}};
        int rows = 7;
        int iconW = 39;
        int iconH = 13;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            drawBox(g, 1, boxX, boxY, boxW, boxH, -1, new int[]{5580807, 11898971, 8864257, 15658706});
            drawTitleBar(g, boxX, boxY, boxW, boxH);
            for (int row = 0; row < rows; ++row) {
                int glyphSet = 1;
                int rowY = 60 + row * lineH;
                int iconX = 95;
                for (int col = 0; col < bonusIds[row].length; ++col) {
                    // Icons are 39x13 cells taken from row bonusIds[row] of ui_6.
                    renderer.drawRegion(img, 0, bonusIds[row][col] * iconH, iconW, iconH, 0, iconX + col * iconW, rowY, 0);
                }
                if (row == 0) {
                    drawIconAt(g, glyphSet, 0, toGlyphIndices(new StringBuffer().append(itemStrings[0]).append('/').append(itemStrings[1]).toString()), 219, rowY + 2, 1);
                } else {
                    drawIconAt(g, glyphSet, 0, toGlyphIndices(itemStrings[row + 1]), 219, rowY + 2, 1);
                }
            }
            if (KeyInput.isCancelPressed()) {
                done = 1;
            } else if (KeyInput.isConfirmPressed()) {
                // Either confirm outcome closes the box; a refused item shows the hero's message
                // instead.
                if (hero.canUse(0, item)) {
                    hero.equip(item.slot, item);
                    showMessage(g, "装备成功", -1, 2);
                    drawTitleBar(g, boxX, boxY, boxW, boxH);
                } else {
                    showMessage(g, hero.message, -1, 2);
                }
                done = 1;
            }
            KeyInput.clearKeys();
            renderer.flush();
            Platform.waitFrame();
        }
    }

    public static void drawStatBlock(Graphics g, int[] stats, boolean showSign, int roleIndex, boolean isInteger) {
        Image img = Platform.loadImage("/ui_8.png");
        Image imgStat = Platform.loadImage("/ui_6.png");
        String[] itemStrings = new String[stats.length];
        for (int i = 0; i < stats.length; ++i) {
            if (showSign && stats[i] >= 0) {
                itemStrings[i] = new StringBuffer().append('+').append(String.valueOf(stats[i])).toString();
            } else {
                itemStrings[i] = String.valueOf(stats[i]);
            }
        }
        int boxW = 128;
        int boxH = 128;
        int boxX = 96;
        int boxY = 56;
        int lineH = 15;
        byte[][] infoIds = {{4}, {1}, {2}, {5}, {7}, {6}};
        int rows = 6;
        int iconW = 39;
        int iconH = 13;
        drawBox(g, 1, boxX, boxY, boxW, boxH, -1, new int[]{5580807, 11898971, 8864257, 15658706});
        // ui_8 holds four role banners stacked vertically; roleIndex picks one.
        int cellH = img.getHeight() / 4;
        renderer.drawRegion(img, 0, roleIndex * cellH, img.getWidth(), cellH, 0, boxX + (boxW - img.getWidth()) / 2, 66, 0);
        for (int row = 0; row < rows; ++row) {
            int glyphSet = 1;
            int rowY = 66 + row * lineH + 20;
            int iconX = 100;
            for (int col = 0; col < infoIds[row].length; ++col) {
                renderer.drawRegion(imgStat, 0, infoIds[row][col] * iconH, iconW, iconH, 0, iconX + col * iconW, rowY, 0);
            }
            if (row == 0) {
                drawIconAt(g, glyphSet, 0, toGlyphIndices(new StringBuffer().append(itemStrings[0]).append('/').append(itemStrings[1]).toString()), 214, rowY + 2, 1);
            } else {
                drawIconAt(g, glyphSet, 0, toGlyphIndices(itemStrings[row + 1]), 214, rowY + 2, 1);
            }
        }
        renderer.flush();
        waitForChoice(false);
    }

    /**
     * Stat array order used by drawItemUpgrade and buildStatDelta: attack low and high, defense,
     * hitRate / 100, dodgeRate / 100, then the spirit, hp and mp bonuses. The division truncates,
     * e.g. hitRate 1550 gives 15.
     */
    private static int[] statsOf(Goods item) {
        return new int[]{item.attackLow, item.attackHigh, item.defense, item.hitRate / 100, item.dodgeRate / 100, item.spiritBonus, item.hpBonus, item.mpBonus};
    }

    /**
     * Builds [names][descriptions] for equipment slots 0 to 4, with a placeholder name and
     * description for empty slots.
     */
    private static String[][] equipmentTextsOf(Hero hero) {
        String[][] stats = new String[2][5];
        for (int i = 0; i < 5; ++i) {
            Goods equipped = hero.getEquipment(i);
            if (equipped != null) {
                stats[0][i] = equipped.name;
                stats[1][i] = equipped.description;
            } else {
                stats[0][i] = "无";
                stats[1][i] = "没有装备";
            }
        }
        return stats;
    }

    /**
     * Two-level equipment screen: a list of five slots, then candidates for the chosen slot with
     * an unequip row first. It returns only when the slot list is cancelled; cancelling the
     * candidate list goes back to the slot list.
     */
    private static void equipMenu(Graphics g, Hero hero, boolean align) {
        String[][] slotStats = equipmentTextsOf(hero);
        byte[] slotIds = {0, 1, 2, 3, 4};
        int done = 0;
        while (done == 0) {
            // Mode 4 list of slot names with slot descriptions; a negative result means the player
            // left.
            int slot = pickFromList(g, 4, 5, slotIds, slotStats[0], slotStats[1], null, 1, 10, 39);
            if (slot < 0) {
                return;
            }
            Goods curEquip = hero.getEquipment(slot);
            Goods[] items = hero.getEquipCandidates(curEquip, slot);
            // Row 0 is the unequip entry, so candidate k sits at row k + 1 in names, descs and
            // ids.
            String[] names = new String[items.length + 1];
            String[] descs = new String[items.length + 1];
            int[] ids = new int[items.length + 1];
            names[0] = "卸下装备";
            descs[0] = "卸下当前的装备";
            // ids[0] is the baseline for the stat differences pickFromList shows in mode 2; -1
            // means nothing is equipped.
            if (curEquip == null) {
                ids[0] = -1;
            } else {
                ids[0] = curEquip.id;
            }
            for (int i = 0; i < items.length; ++i) {
                names[i + 1] = items[i].name;
                descs[i + 1] = items[i].description;
                ids[i + 1] = items[i].id;
            }
            // Mode 2 shows the stat change of each row against the current item.
            int choice = pickFromList(g, 2, 4, null, names, descs, ids, 1, 30, 49);
            // A candidate is equipped only when canUse(0, ...) allows it; the slot texts are
            // rebuilt so the slot list shows the change.
            if (choice > 0) {
                if (!hero.canUse(0, items[choice - 1])) {
                    showMessage(g, hero.message, -1, 2);
                    continue;
                }
                hero.setEquipment(slot, items[choice - 1]);
                slotStats = equipmentTextsOf(hero);
                continue;
            }
            // Row 0 empties the slot; -1 from cancel falls through and loops back to the slot
            // list.
            if (choice == 0) {
                hero.setEquipment(slot, null);
                slotStats = equipmentTextsOf(hero);
            }
        }
    }

    /**
     * Title screen: plays music 0, animates a logo, a cursor sprite and particles over the cover
     * image, and dispatches on menuIds[cursor] when confirmed. It returns once an entry sets exit,
     * then releases its sprites, particles and images and sets game state 0.
     */
    public static void drawHud(Graphics g) {
        TextUtil.playMusic(0, true);
        int cursor = 0;
        Image titleImg = Platform.loadImage("/fengmian.png");
        boolean exit = false;
        int flashTick = 0;
        Image boardImg = Platform.loadImage("/ui_26.png");
        int boardW = boardImg.getWidth();
        // ui_26 holds 11 labels stacked vertically; the board is centred horizontally, 20 px above
        // the bottom.
        int boardH = boardImg.getHeight() / 11;
        int boardX = (320 - boardW) / 2;
        int boardY = 240 - boardH - 20;
        Sprite handSprite = new Sprite("fengmianxuanze", 0, true);
        Sprite logoSprite = new Sprite("fengmian1", 0, true);
        handSprite.setup(0, false, false, false, false, boardX + 10, boardY + 25);
        logoSprite.setup(0, false, false, true, false, 320 / 2 - 40, 240 / 2 + 30);
        // Mode 2 particles over the whole screen, moved each frame by updateParticlesA.
        startParticles(2, 0, 20, new int[]{0, 0, 320, 240});
        while (!exit) {
            KeyInput.updateKeys();
            flashTick++;
            if (KeyInput.isConfirmPressed()) {
                // The cases use menuIds values, not cursor positions, so the same code serves both
                // entry lists from initLayout.
                switch (menuIds[cursor]) {
                    case 0:
                        Platform.startNewGame();
                        exit = true;
                        continue;
                    case 1:
                        // Loading ends the title screen only when a saved game was found;
                        // otherwise a message appears and the menu stays.
                        if (Platform.loadGame()) {
                            exit = true;
                            continue;
                        }
                        showMessage(g, "没有游戏记录!", 10, 2);
                        continue;
                    case 2:
                        Platform.showOptions();
                        continue;
                    case 3:
                        showScrollingText(g, TextUtil.getText(0), false);
                        continue;
                    case 4:
                        showScrollingText(g, TextUtil.getText(1), true);
                        continue;
                    case 5:
                        // Opening the link and quitting happen only when TextUtil.openLink returns
                        // true.
                        exit = TextUtil.openLink(TextUtil.getText(20), true);
                        if (exit) {
                            Platform.quit();
                        }
                        continue;
                    // Quits first; then, unless TextUtil.channelId equals a fixed id or no more
                    // games are offered, a page offers the link from TextUtil.getText(21), opened
                    // on confirm.
                    case 6:
                        exit = true;
                        Platform.quit();
                        if (TextUtil.channelId != null && TextUtil.channelId.equals("190") || !TextUtil.hasMoreGames() || !showTextPage(g, "更多游戏心得，|百万经典大作|尽在wap.zeta.example|是否跳转Zeta官网？", true)) {
                            continue;
                        }
                        TextUtil.openLink(TextUtil.getText(21), true);
                        continue;
                    case 10:
                        exit = TextUtil.openLink(TextUtil.getText(21), true);
                        if (exit) {
                            Platform.quit();
                        }
                        continue;
                    default:
                        continue;
                }
            }
            if (!KeyInput.isCancelPressed()) {
                // 65 is 1 | 64 and 20 is 16 | 4, so either key of a pair moves the cursor,
                // wrapping at both ends, and the cursor sprite restarts its action.
                if (KeyInput.isKeyRepeated(65)) {
                    flashTick = 0;
                    if (cursor > 0) {
                        --cursor;
                    } else {
                        cursor = menuIds.length - 1;
                    }
                    handSprite.setAction(0, true);
                    handSprite.animationDone = false;
                } else if (KeyInput.isKeyRepeated(20)) {
                    flashTick = 0;
                    if (cursor < menuIds.length - 1) {
                        ++cursor;
                    } else {
                        cursor = 0;
                    }
                    handSprite.setAction(0, true);
                    handSprite.animationDone = false;
                }
            }
            KeyInput.clearKeys();
            // Drawn back to front: cover, particles, logo, cursor sprite, then the highlighted
            // entry's label band.
            renderer.drawRegion(titleImg, 0, 0, titleImg.getWidth(), titleImg.getHeight(), 0, 0, 0, 0);
            updateParticlesA(g, flashTick);
            logoSprite.paint(g, 0, 0);
            logoSprite.update();
            handSprite.paint(g, 0, 0);
            handSprite.update();
            renderer.drawRegion(boardImg, 0, menuIds[cursor] * boardH, boardW, boardH, 0, boardX, boardY, 0);
            renderer.flush();
            Platform.waitFrame();
        }
        // Sprites and particles are dropped before the state change so the next scene starts
        // without them.
        handSprite.release();
        handSprite = null;
        logoSprite.release();
        logoSprite = null;
        clearParticles();
        Platform.setGameState(0);
        Platform.releaseImages(2);
    }

    /**
     * In-game system menu over the scene: shop features, music toggle, save, load and return to
     * title. Feature purchases keep the menu open; the music toggle, a confirmed save, a
     * successful load and a confirmed return close it, as does cancel.
     */
    public static void showTitleMenu(Graphics graphics, TaskBoard board) {
        int listH = contentHeight + 48;
        int rowH = 23;
        // Visible rows: with initLayout's values (contentHeight + 48 - 23) / 23 = 7, matching all
        // seven labels.
        int max = Math.min((listH - rowH) / rowH, extraMenuLabels.length);
        int topY = contentY + 17 - 15;
        int scroll = 0;
        int cursor = 0;
        int flash = 14;
        // The selected label pulses over a 14-frame cycle through a 7-entry gradient, forward in
        // the first half and backward in the second.
        int[] colors = TextUtil.buildGradient(flash / 2, 16711509, 16777215);
        int done = 0;
        int flashTick = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            flashTick++;
            if (KeyInput.isConfirmPressed()) {
                switch (cursor) {
                    case -1: {
                        if (Platform.flyingEnabled) {
                            showMessage(graphics, "御剑飞行已经开启", 10, 2);
                            break;
                        }
                        showPurchase(graphics, 7);
                        break;
                    }
                    case 0: {
                        // Feature 0 is offered only while Platform.expMultiplier is 3 or less.
                        if (Platform.expMultiplier > 3) {
                            showMessage(graphics, "四倍经验已经开启|不能再购买", 10, 2);
                            break;
                        }
                        showPurchase(graphics, 0);
                        break;
                    }
                    case 1: {
                        showPurchase(graphics, 1);
                        break;
                    }
                    case 2: {
                        // Feature 9 is offered only while Platform.discountLevel is 1 or less; 2
                        // or more counts as bought.
                        if (Platform.discountLevel > 1) {
                            showMessage(graphics, "当前折扣7折|不能重复购买", 10, 2);
                            break;
                        }
                        showPurchase(graphics, 9);
                        break;
                    }
                    // Toggles TextUtil.musicOn, stopping or restarting the current track, and
                    // closes the menu.
                    case 3:
                        if (TextUtil.musicOn) {
                            TextUtil.musicOn = false;
                            TextUtil.stopMusic();
                            showMessage(graphics, "已经关闭音乐!", 10, 2);
                        } else {
                            TextUtil.musicOn = true;
                            TextUtil.playMusic(TextUtil.currentMusic, true);
                            showMessage(graphics, "已经打开音乐!", 10, 2);
                        }
                        done = 1;
                        break;
                    case 4:
                        // Saving to slot 1 happens only after the confirm dialog.
                        if (confirmDialog(graphics, "是否确定要存档?")) {
                            Platform.saveGame(1);
                            showMessage(graphics, "存档完成!", 10, 2);
                            done = 1;
                        }
                        break;
                    case 5:
                        // After a successful load the scene is reloaded so the restored state is
                        // shown.
                        if (confirmDialog(graphics, "是否确定要读取游戏记录?")) {
                            if (!Platform.loadGame()) {
                                showMessage(graphics, "没有游戏记录!", 10, 2);
                                break;
                            }
                            Platform.reloadScene();
                            done = 1;
                        }
                        break;
                    case 6:
                        // Returning to the title goes through Platform.changeScene with scene 0.
                        if (confirmDialog(graphics, "是否确定退回主菜单?")) {
                            Platform.changeScene(0, -1, -1, -1);
                            done = 1;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (KeyInput.isCancelPressed()) {
                    done = 1;
                    continue;
                }
                if (KeyInput.isKeyPressed(1)) {
                    flashTick = 0;
                    // Moving above the first entry wraps to the last and scrolls so it is the
                    // bottom visible row.
                    if (--cursor >= 0) {
                        if (cursor < scroll) {
                            --scroll;
                        }
                    } else {
                        cursor = extraMenuLabels.length - 1;
                        scroll = cursor - max + 1;
                    }
                } else if (KeyInput.isKeyPressed(16)) {
                    flashTick = 0;
                    // Moving past the last entry wraps to the first and resets the scroll.
                    ++cursor;
                    if (cursor < extraMenuLabels.length) {
                        if (cursor > scroll + max - 1) {
                            ++scroll;
                        }
                    } else {
                        cursor = 0;
                        scroll = 0;
                    }
                }
            }
            // The scene is repainted under the menu each frame, so the menu floats over the
            // current map.
            Platform.sceneView.paint(graphics);
            drawBox(graphics, 0, panelX, panelY, 320 - panelX * 2, 208, -1, new int[]{5253386, 11833436, 8929796, 15527890});
            for (int m = 0; m < max; ++m) {
                if (cursor != m + scroll) {
                    TextUtil.drawShadowedString(graphics, extraMenuLabels[m + scroll], 160, topY + m * rowH, 9404513, 4333321, 17);
                } else if (flashTick % flash < flash / 2) {
                    TextUtil.drawOutlinedString(graphics, extraMenuLabels[cursor], 160, topY + m * rowH, colors[flashTick % flash], 13511424, 17);
                } else {
                    TextUtil.drawOutlinedString(graphics, extraMenuLabels[cursor], 160, topY + m * rowH, colors[flash - 1 - flashTick % flash], 13511424, 17);
                }
            }
            KeyInput.clearKeys();
            renderer.flush();
            Platform.waitFrame();
        }
        releasePlayerList(true);
    }

    /**
     * Fills party with the first heroCount heroes from the bag, in bag order, replacing any
     * previous array.
     */
    public static void loadPlayerList(boolean flag) {
        party = new Hero[Platform.bag.heroCount];
        for (int i = 0; i < party.length; ++i) {
            party[i] = Platform.bag.heroes[i];
        }
    }

    /**
     * After this, party is null until loadPlayerList runs again.
     */
    public static void releasePlayerList(boolean flag) {
        TextUtil.release(party);
        party = null;
        Platform.releaseImages(2);
    }

    /**
     * Pause menu with five pages on tabs. Each page method runs its own loop and returns on cancel
     * or a tab key, after which this loop reads the keys to close the menu or switch pages.
     */
    public static void runMainLoop(Graphics graphics, TaskBoard board) {
        loadPlayerList(true);
        int pageCount = 5;
        tabIndex = 0;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            // Each page starts at the top of its list.
            listSelected = 0;
            listTop = 0;
            switch (tabIndex) {
                case 0:
                    drawStatsPage(graphics);
                    break;
                case 1:
                    runEquipmentPage(graphics);
                    break;
                case 2:
                    runItemPage(graphics);
                    break;
                case 3:
                    runUsePage(graphics);
                    break;
                case 4:
                    runQuestPage(graphics, board);
                    break;
                default:
                    break;
            }
            // These checks read the key state left by the page that just returned: cancel closes
            // the menu, bit 64 moves to the previous page and bit 4 to the next, wrapping over
            // five pages.
            if (KeyInput.isCancelPressed()) {
                done = 1;
                pendingFlag = false;
            } else if (KeyInput.isKeyPressed(64)) {
                tabIndex = TextUtil.wrap(tabIndex - 1, 0, pageCount - 1);
            } else if (KeyInput.isKeyPressed(4)) {
                tabIndex = TextUtil.wrap(tabIndex + 1, 0, pageCount - 1);
            }
            KeyInput.clearKeys();
            renderer.flush();
            Platform.waitFrame();
        }
        releasePlayerList(true);
    }

    /**
     * Hero status page: bits 1 and 16 cycle through party with wrap, and confirm offers the
     * equipment screen or the skill list for the hero shown.
     */
    private static void drawStatsPage(Graphics graphics) {
        int selected = 0;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            // Wrapping navigation across the party; the hero is read after the move so the drawing
            // matches the new index.
            selected = navigateIndex(selected, party.length, true);
            Hero hero = party[selected];
            if (KeyInput.isCancelPressed()) {
                return;
            }
            // 68 is 64 | 4; returning without clearing keys lets runMainLoop see which tab key was
            // pressed.
            if (KeyInput.isKeyPressed(68)) {
                return;
            }
            if (KeyInput.isConfirmPressed()) {
                // The cancellable menu returns -1 on cancel, which matches no case.
                switch (showChoiceMenu(graphics, null, new String[]{"查看装备", "技能列表"}, true, false)) {
                    case 0:
                        equipMenu(graphics, hero, false);
                        break;
                    case 1:
                        showSkillList(graphics, hero);
                        break;
                    default:
                        break;
                }
            }
            KeyInput.clearKeys();
            drawCommonFrame(graphics);
            drawHeroCard(graphics, hero);
            drawHeroStats(graphics, hero);
            renderer.flush();
            Platform.waitFrame();
        }
    }

    /**
     * Equipment inventory page: lists bag equipment with counts, and a confirmed row can be
     * equipped on a chosen hero or sold. The list is rebuilt on every pass so changes show at
     * once.
     */
    private static void runEquipmentPage(Graphics graphics) {
        int done = 0;
        while (done == 0) {
            // Equipment is fetched by slot groups in this order, which sets the list order.
            Goods[] items = Platform.bag.getEquipment(new int[]{0, 1, 4, 3, 2});
            String[] names = new String[items.length];
            int[] counts = new int[items.length];
            String[] descs = new String[items.length];
            byte[] slotIds = new byte[items.length];
            for (int i = 0; i < items.length; ++i) {
                slotIds[i] = slotCodeOf(0, items[i]);
                names[i] = items[i].name;
                counts[i] = items[i].count;
                descs[i] = items[i].description;
            }
            // If the list shrank below the saved cursor, both the cursor and the window step back;
            // an empty list leaves listSelected at -1.
            while (listSelected >= names.length) {
                --listSelected;
                listTop = Math.max(0, listTop - 1);
            }
            // Mode 2 draws the tab frame with money; a negative result from cancel or a tab key
            // ends the page.
            int result = pickFromList(graphics, slotIds, names, counts, 2, descs, null);
            if (result >= 0) {
                Goods item = items[result];
                switch (showChoiceMenu(graphics, null, equipActions, true, false)) {
                    case 0: {
                        // Equipping goes through drawItemUpgrade, which shows the stat changes and
                        // equips on confirm; a hero that cannot use the item gets its message
                        // instead.
                        Hero hero = pickPlayer(graphics);
                        int[] newStats = statsOf(item);
                        if (hero != null) {
                            if (hero.canUse(0, item)) {
                                drawItemUpgrade(graphics, newStats, true, hero, item, false);
                                continue;
                            }
                            showMessage(graphics, hero.message, -1, 2);
                        }
                        continue;
                    }
                    case 1: {
                        // Mode 0 sells equipment from the bag.
                        tradeItem(graphics, 0, item);
                        continue;
                    }
                    default:
                        continue;
                }
            }
            done = 1;
        }
    }

    private static void drawCommonFrame(Graphics g) {
        drawTabBody(g, false);
    }

    /**
     * Layers for a pause page: backdrop, tab strip, then the character panel, which can show money
     * at the bottom.
     */
    private static void drawTabBody(Graphics g, boolean showMoney) {
        drawTopBackdrop(g);
        drawTabs(g);
        drawCharacterPanel(g, showMoney);
    }

    /**
     * Backdrop matches the 176x208 panel at 72,16 set by initLayout.
     */
    private static final void drawTopBackdrop(Graphics g) {
        drawBox(g, 0, 72, 16, 176, 208, 11964507, headerColors);
    }

    /**
     * Draws the inner 170x179 panel at 75,41 with corner ornaments; with showMoney a coin icon and
     * the bag's money as glyphs sit at its bottom edge.
     */
    private static final void drawCharacterPanel(Graphics g, boolean showMoney) {
        int panelH = 179;
        drawBox(g, 1, 75, 41, 170, panelH, -1, new int[]{8929538, 15593426});
        if (showMoney) {
            g.drawImage(Platform.loadImage("/u_15.png"), 140, panelH + 16 + 8, 0);
            drawIconAt(g, 0, 0, toGlyphIndices(String.valueOf(Platform.bag.money)), 160, 13 + panelH + 16, 0);
        }
        drawCornerIcons(g, 75, 41, 170, panelH, 3, 3, 0, 2);
    }

    /**
     * Five 32 px tabs, 34 px apart from x 76 (76, 110, 144, 178, 212); the one matching tabIndex
     * is highlighted.
     */
    private static void drawTabs(Graphics g) {
        drawBox(g, 1, 74, 18, 172, 21, 10592636, new int[]{8929538});
        for (int tab = 0; tab < 5; ++tab) {
            // Tab number doubles as the icon row in ui_4.
            drawTab(g, 4 + 34 * tab + 72, 20, tab == tabIndex, tab);
        }
    }

    /**
     * Draws the list frame and, except for kind 1, a description strip at the bottom with a ticker
     * of the given lines. Kind 2 shrinks the frame by 2 px per side horizontally and 5 px
     * vertically.
     */
    private static void drawTabbedList(Graphics g, int kind, String[] items, int tick) {
        int dx = 0;
        int dy = 0;
        switch (kind) {
            case 0:
            case 3:
            case 4:
                dx = 0;
                dy = 0;
                break;
            case 2:
                dx = 2;
                dy = 5;
                break;
            default:
                break;
        }
        // Kind 0 gives a 162x156 frame at 79,44, tiled from ui_14 (fill -9).
        drawBox(g, 1, 7 + dx + 72, 28 + dy + 16, 162 - 2 * dx, 156 - 2 * dy, -9, new int[]{9016703, 15133124});
        if (kind == 1) {
            return;
        }
        // Description strip 25 px tall, 157 - dy + 16 from the top; the ticker sits inside it, 2
        // px in.
        drawBox(g, 1, 9 + dx + 72, 157 - dy + 16, 158 - 2 * dx, 25, 5989714, new int[]{8357238});
        if (items == null) {
            return;
        }
        g.setColor(14194526);
        drawScrollableList(g, tick, items, 11 + dx + 72, 160 - dy + 16, 154 - 2 * dx, 25);
    }

    /**
     * Draws the hero card: role portrait, banner between arrows, and four bars for level, hp, mp
     * and experience.
     */
    private static void drawHeroCard(Graphics g, Hero hero) {
        drawBox(g, 1, 79, 46, 162, 78, -1, new int[]{8929538, 15593426});
        // fill -4 - roleIndex picks band roleIndex of ui_25 in drawBox, e.g. role 2 gives fill -6
        // and the third band.
        drawBox(g, 1, 82, 49, 62, 45, -4 - hero.roleIndex, new int[]{7763291});
        drawArrowButton(g, 113, 94, 2);
        drawBannerBox(g, 113, 101, hero.roleIndex);
        drawArrowButton(g, 113, 116, 4);
        Image progressIcons = Platform.loadImage("/ui_6.png");
        // The level bar has no maximum (-1), so its text is the level alone.
        drawStatBar(g, progressIcons, 0, 1, 151, 51, 58, 11, 5988169, new int[]{5988169}, true, 1, 2, hero.level, -1, true, 5988169);
        drawStatBar(g, progressIcons, 1, 1, 151, 69, 58, 11, 5988169, new int[]{5988169}, true, 0, 3, hero.hp, hero.maxHp, true, 14576457);
        drawStatBar(g, progressIcons, 2, 1, 151, 87, 58, 11, 5988169, new int[]{5988169}, true, 0, 3, hero.mp, hero.maxMp, true, 7513557);
        // At or past the last experience table entry the bar shows "-/-" with no fill.
        if (hero.level >= Platform.expTable.length - 1) {
            drawStatBar(g, progressIcons, 3, 1, 151, 105, 58, 11, 5988169, new int[]{5988169}, true, 0, 3, -1, -1, false, 7656308);
        } else {
            drawStatBar(g, progressIcons, 3, 1, 151, 105, 58, 11, 5988169, new int[]{5988169}, true, 0, 3, hero.exp, Platform.expTable[hero.level], true, 7656308);
        }
    }

    /**
     * Five stat rows, 18 px apart from y 126, each with an icon row from ui_6 and a boxed value.
     */
    private static void drawHeroStats(Graphics g, Hero hero) {
        Image iconSheet = Platform.loadImage("/ui_6.png");
        drawStatRow(g, iconSheet, 96, 126, 128, 17, 4, 14, 14, 72, 13, new StringBuffer().append(hero.attackLow).append("/").append(hero.attackHigh).toString());
        drawStatRow(g, iconSheet, 96, 144, 128, 17, 6, 14, 14, 72, 13, new StringBuffer().append("").append(hero.dodge).toString());
        drawStatRow(g, iconSheet, 96, 162, 128, 17, 5, 14, 14, 72, 13, new StringBuffer().append("").append(hero.defense).toString());
        drawStatRow(g, iconSheet, 96, 180, 128, 17, 7, 14, 14, 72, 13, new StringBuffer().append("").append(hero.hitRate).toString());
        drawStatRow(g, iconSheet, 96, 198, 128, 17, 8, 14, 14, 72, 13, new StringBuffer().append("").append(hero.spirit).toString());
    }

    /**
     * Blocking list for pause-menu sub-screens; mode 0 shows values in boxes, 1 and 3 colour names
     * by values, 2 shows stat differences from an equipment id list, 4 plain names. Returns the
     * selected index, or -1 on cancel; modes 1 and 3 also return on a tab key.
     */
    private static int pickFromList(Graphics g, int mode, int lineMax, byte[] slotIds, String[] names, String[] descs, int[] values, int rowGap, int offsetX, int offsetY) {
        int done = 0;
        int selected = 0;
        int top = 0;
        int lastSelected = -1;
        int tick = 0;
        String[] opText = null;
        int[] deltas = null;
        // In mode 2 values holds equipment ids, with values[0] the currently equipped id; row 0
        // compares nothing against that baseline.
        if (mode == 2 && values != null) {
            deltas = buildStatDelta(values[0], selected == 0 ? -1 : values[selected]);
        }
        drawTabBody(g, true);
        while (done == 0) {
            KeyInput.updateKeys();
            selected = navigateIndex(selected, names.length, false);
            // These loops keep the selection inside the window of lineMax rows starting at top.
            while (selected < top) {
                --top;
            }
            while (selected >= top + lineMax) {
                ++top;
            }
            // Description lines and stat differences are rebuilt only when the selection changes,
            // and the ticker restarts.
            if (lastSelected != selected) {
                switch (mode) {
                    case 0:
                    case 3:
                    case 4:
                        // Text width is contentWidth - 25, 135 px with initLayout's values.
                        opText = TextUtil.splitLines(descs[selected], '|', contentWidth - 25);
                        break;
                    case 2:
                        if (values != null) {
                            // Row 0 is compared as id -1 (no item), so it shows minus the current
                            // item's stats: a current attackLow of 8 shows -8.
                            deltas = buildStatDelta(values[0], selected == 0 ? -1 : values[selected]);
                        }
                        opText = TextUtil.splitLines(descs[selected], '|', contentWidth - 45);
                        break;
                    default:
                        break;
                }
                tick = 0;
            }
            lastSelected = selected;
            if (KeyInput.isCancelPressed()) {
                return -1;
            }
            if (KeyInput.isConfirmPressed()) {
                // Confirm in mode 3 opens the quest details, with a completed suffix when the
                // quest state is 3, and the list stays open.
                if (mode == 3) {
                    String text = descs[selected];
                    if (TaskBoard.quests[selected] != null) {
                        text = new StringBuffer().append(descs[selected]).append(TaskBoard.quests[selected][1] == 3 ? "（已完成）" : "").toString();
                    }
                    showTwoColumnText(g, names[selected], text);
                } else {
                    done = 1;
                }
            }
            // 64 | 4 are the tab keys; modes 1 and 3 end on them so the page can switch.
            if (mode == 1 || mode == 3) {
                if (KeyInput.isKeyPressed(64 | 4)) {
                    done = 1;
                }
            }
            KeyInput.clearKeys();
            // Mode 2 passes the stat differences in place of values; both calls add the panel
            // origin 72,16 to the offsets.
            if (mode == 2) {
                drawItemList(g, mode, lineMax, top, Math.min(top + lineMax, names.length) - 1, selected, slotIds, names, opText, deltas, rowGap, offsetX + 72, offsetY + 16, tick);
            } else {
                drawItemList(g, mode, lineMax, top, Math.min(top + lineMax, names.length) - 1, selected, slotIds, names, opText, values, rowGap, offsetX + 72, offsetY + 16, tick);
            }
            renderer.flush();
            // Paced by a 60 ms sleep; tick drives the description ticker.
            Platform.sleep(60L);
            ++tick;
        }
        return selected;
    }

    /**
     * Returns the stats of equipment itemId minus those of baseId, in statsOf order; -1 for either
     * id stands for all zeros.
     */
    private static int[] buildStatDelta(int baseId, int itemId) {
        int[] delta = new int[8];
        int[] base = new int[8];
        if (baseId != -1) {
            base = statsOf(ItemTable.get(0, baseId));
        }
        if (itemId != -1) {
            delta = statsOf(ItemTable.get(0, itemId));
        }
        for (int i = 0; i < delta.length; ++i) {
            delta[i] -= base[i];
        }
        return delta;
    }

    /**
     * Draws rows beginIdx to endIdx, 20 + rowGap px apart, in a layout chosen by mode, then scroll
     * arrows. An empty range draws nothing.
     */
    private static void drawItemList(Graphics g, int mode, int lineMax, int beginIdx, int endIdx, int selected, byte[] slotIds, String[] names, String[] operations, int[] values, int rowGap, int x, int y, int tick) {
        int arrowX = 160;
        if (endIdx < beginIdx) {
            return;
        }
        switch (mode) {
            case 0: {
                drawTabbedList(g, mode, operations, tick);
                // Mode 0 needs a value for each row; without values it draws only the frame and
                // returns without arrows.
                if (values != null && values.length > 0) {
                    for (int i = beginIdx; i <= endIdx; ++i) {
                        String valStr = String.valueOf(values[i]);
                        drawEquipSlot(g, x, y + (20 + rowGap) * (i - beginIdx), 92, slotIds[i], names[i], valStr, 16707492, i == selected);
                    }
                    break;
                }
                return;
            }
            case 1:
                drawTabbedList(g, mode, operations, tick);
                for (int i = beginIdx; i <= endIdx; ++i) {
                    // Modes 1 and 3 use values[i] as the name colour.
                    drawEquipSlot(g, x, y + (20 + rowGap) * (i - beginIdx), 112, slotIds[i], names[i], null, values[i], i == selected);
                }
                break;
            case 2: {
                // Mode 2 lists names in a narrow column at x + 15 and shows eight stat differences
                // to its right.
                arrowX = x + 15;
                drawTabbedList(g, mode, operations, tick);
                for (int i = beginIdx; i <= endIdx; ++i) {
                    if (i == selected) {
                        TextUtil.drawOutlinedString(g, names[i], x + 15, y + (20 + rowGap) * (i - beginIdx), 7355685, 16707492, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.setColor(16777215);
                        renderer.drawString(g, names[i], x + 15, y + (20 + rowGap) * (i - beginIdx), Graphics.HCENTER | Graphics.TOP);
                    }
                }
                if (values == null) {
                    return;
                }
                byte[] statIcons = {9, 10, 5, 7, 6, 8, 1, 2};
                int statCount = 8;
                int iconW = 39;
                int iconH = 13;
                Image iconImg = Platform.loadImage("/ui_6.png");
                for (int i = 0; i < statCount; ++i) {
                    if (statIcons[i] != -1) {
                        renderer.drawRegion(iconImg, 0, statIcons[i] * iconH, iconW, iconH, 0, x + 50, y + i * iconH - 10, 0);
                    }
                    // The sign is written explicitly and the magnitude separately, so a zero shows
                    // as "+0".
                    drawIconAt(g, 1, 0, toGlyphIndices(new StringBuffer().append(values[i] >= 0 ? "+" : "-").append(String.valueOf(Math.abs(values[i]))).toString()), x + 133, y + iconH * i + 2 - 10, 1);
                }
                break;
            }
            case 3:
                // Mode 3 repaints the page frame instead of a list frame, so it has no description
                // strip.
                drawCommonFrame(g);
                for (int i = beginIdx; i <= endIdx; ++i) {
                    drawEquipSlot(g, x, y + (20 + rowGap) * (i - beginIdx), 112, slotIds[i], names[i], null, values[i], i == selected);
                }
                break;
            case 4:
                drawTabbedList(g, mode, operations, tick);
                for (int i = beginIdx; i <= endIdx; ++i) {
                    drawEquipSlot(g, x, y + (20 + rowGap) * (i - beginIdx), 112, slotIds[i], names[i], null, 16707492, i == selected);
                }
                break;
            default:
                break;
        }
        // Arrows: above the first row when earlier rows exist, below the last when more follow.
        if (beginIdx > 0) {
            drawArrowButton(g, arrowX, y - 8, 2);
        }
        if (beginIdx + lineMax < names.length) {
            drawArrowButton(g, arrowX, y + 20 * lineMax + 6, 4);
        }
    }

    /**
     * Draws one list row: icon box, name box and, when valueText is given, a value box. Without a
     * value the row moves 9 px right; a selected row grows 1 px on each side and gets a
     * three-colour border.
     */
    private static void drawEquipSlot(Graphics g, int x, int y, int nameW, byte slotCode, String name, String valueText, int color, boolean selected) {
        int[] slotColors = {15519111, 7167807};
        boolean hasValue = valueText != null;
        int slotX = hasValue ? x + 1 : x + 10;
        int slotW = 20;
        int nameX = hasValue ? x + 22 : x + 34;
        int nameBoxW = nameW;
        int valueX = x + 23 + nameW;
        int valueW = 40;
        int boxH = 20;
        if (selected) {
            --slotX;
            --nameX;
            --valueX;
            --y;
            slotW += 2;
            nameBoxW += 2;
            valueW += 2;
            boxH += 2;
            slotColors = new int[]{16775223, 15519111, 7167807};
        }
        drawBox(g, 1, slotX, y, slotW, boxH, 5988169, slotColors);
        // slotColors.length - 2 is 0 for plain rows and 1 for selected ones, so the icon stays
        // inside the thicker border.
        drawIconAt(slotCode, slotX + slotColors.length - 2, y + slotColors.length - 2);
        drawBox(g, 1, nameX, y, nameBoxW, boxH, -8, slotColors);
        g.setColor(color);
        // Name is centred on nameW, not the grown width, so it stays put when selected.
        renderer.drawString(g, name, nameX + slotColors.length + nameW / 2, y + slotColors.length + 1, Graphics.HCENTER | Graphics.TOP);
        if (hasValue) {
            drawBox(g, 1, valueX, y, valueW, boxH, -8, slotColors);
            // Value glyphs are centred 16 px into the 40 px box, offset by the border.
            drawIconAt(g, 1, 1, toGlyphIndices(valueText), valueX + slotColors.length + 16, y + slotColors.length + 3, 2);
        }
    }

    /**
     * Draws a framed row with an icon from row iconRow of an 11-row image and the value as glyphs
     * centred in a dark box to its right.
     */
    private static void drawStatRow(Graphics g, Image img, int x, int y, int w, int h, int iconRow, int iconOffset, int gap, int boxW, int boxH, String value) {
        int cellW = img.getWidth();
        int cellH = img.getHeight() / 11;
        drawBox(g, 3, x, y, w, h, 10196315, new int[]{15133124});
        renderer.drawRegion(img, 0, iconRow * cellH, cellW, cellH, 0, x + iconOffset - 6, y + 2, 0);
        drawBox(g, 0, x + iconOffset + cellW + gap - 13, y + 2, boxW, boxH, 4224356, new int[]{4154715});
        drawIconAt(g, 0, 0, toGlyphIndices(value), x + cellW + iconOffset + gap + 36 - 13, y + 5, 2);
    }

    /**
     * Draws an icon, a bar frame, an optional fill and optional "value/max" glyphs centred on the
     * bar. Text is "-/-" when both are -1, and the value alone when only max is -1.
     */
    private static void drawStatBar(Graphics g, Image img, int iconRow, int gap, int x, int y, int barW, int barH, int fill, int[] frameColors, boolean showText, int glyphSet, int textOffsetY, int value, int max, boolean showFill, int fillColor) {
        int cellW = img.getWidth();
        int cellH = img.getHeight() / 11;
        drawBox(g, 2, x + cellW + gap - 13, y + 1, barW, barH, fill, frameColors);
        renderer.drawRegion(img, 0, iconRow * cellH, cellW, cellH, 0, x - 7, y, 0);
        if (showFill) {
            // Fill width is clamped to 0..barW - 2: hp 30 of 120 on a 58 px bar gives 30 * 56 /
            // 120 = 14.
            drawBox(g, 0, x + cellW + gap + 1 - 13, y + 2, TextUtil.clamp(value * (barW - 2) / max, 0, barW - 2), barH - 2, fillColor, new int[0]);
        }
        if (showText) {
            StringBuffer buffer = new StringBuffer();
            if (value == -1 && max == -1) {
                buffer.append("-/-");
            } else {
                buffer.append(value);
                if (max != -1) {
                    buffer.append("/");
                    buffer.append(max);
                }
            }
            drawIconAt(g, glyphSet, 0, toGlyphIndices(buffer.toString()), x + cellW + gap + barW / 2 - 13, y + textOffsetY, 2);
        }
    }

    /**
     * Draws row row of the four-row ui_8 strip centred on x.
     */
    private static void drawBannerBox(Graphics g, int x, int y, int row) {
        Image img = Platform.loadImage("/ui_8.png");
        int cellW = img.getWidth();
        int cellH = img.getHeight() / 4;
        renderer.drawRegion(img, 0, row * cellH, cellW, cellH, 0, x - cellW / 2, y, 0);
    }

    /**
     * Draws one 32x17 tab: selected tabs use the ui_5 top-half fill, a light outline with corner
     * dots and the icon from ui_4's right column; others use the bottom half and the left column.
     */
    private static void drawTab(Graphics g, int x, int y, boolean selected, int icon) {
        Image iconImg = Platform.loadImage("/ui_4.png");
        if (selected) {
            drawBox(g, 1, x, y, 32, 17, -2, panelColors);
            g.setColor(16775223);
            g.drawRoundRect(x - 1, y - 1, 33, 18, 4, 4);
            g.drawLine(x, y, x, y);
            g.drawLine(x + 31, y, x + 31, y);
            g.drawLine(x, y + 16, x, y + 16);
            g.drawLine(x + 31, y + 16, x + 31, y + 16);
            renderer.drawRegion(iconImg, 26, 13 * icon, 26, 13, 0, x + 4, y + 2, 0);
        } else {
            drawBox(g, 1, x, y, 32, 17, -3, panelColors);
            renderer.drawRegion(iconImg, 0, 13 * icon, 26, 13, 0, x + 4, y + 2, 0);
        }
    }

    // Negative fill values select a tiled background image, others a solid colour
    private static void drawBox(Graphics g, int style, int x, int y, int w, int h, int fill, int[] colors) {
        // Clip changes go to Platform.graphics whatever g is passed.
        Platform.graphics.setClip(x, y, w, h);
        Platform.graphics.clipRect(x, y, w, h);
        int border = colors.length;
        Image bgImg = null;
        int sx = 0;
        int sy = 0;
        int sw = 0;
        int sh = 0;
        // fill -9 and -8 tile ui_14 and ui_15, -7 to -4 one of four bands of ui_25, -3 and -2 the
        // bottom and top halves of ui_5, -1 ui_1; any value 0 or above is a solid colour.
        switch (fill) {
            case -9:
                bgImg = Platform.loadImage("/ui_14.png");
                sx = 0;
                sy = 0;
                sw = bgImg.getWidth();
                sh = bgImg.getHeight();
                break;
            case -8:
                bgImg = Platform.loadImage("/ui_15.png");
                sx = 0;
                sy = 0;
                sw = bgImg.getWidth();
                sh = bgImg.getHeight();
                break;
            case -7:
            case -6:
            case -5:
            case -4:
                bgImg = Platform.loadImage("/ui_25.png");
                sx = 0;
                sh = bgImg.getHeight() / 4;
                // Band index is |fill| - 4, so -6 takes the band starting at 2 * sh.
                sy = (Math.abs(fill) - 4) * sh;
                sw = bgImg.getWidth();
                break;
            case -3:
                bgImg = Platform.loadImage("/ui_5.png");
                sh = bgImg.getHeight() / 2;
                sx = 0;
                sy = sh;
                sw = bgImg.getWidth();
                break;
            case -2:
                bgImg = Platform.loadImage("/ui_5.png");
                sx = 0;
                sy = 0;
                sw = bgImg.getWidth();
                sh = bgImg.getHeight() / 2;
                break;
            case -1:
                bgImg = Platform.loadImage("/ui_1.png");
                sx = 0;
                sy = 0;
                sw = bgImg.getWidth();
                sh = bgImg.getHeight();
                break;
            default:
                g.setColor(fill);
                break;
        }
        // Tiles start inside the 1 px edge; the loops go one tile past the fit so a partial last
        // tile is drawn and clipped. Example: width 128 with 40 px tiles gives 126 / 40 = 3, so
        // four tiles.
        if (fill < 0) {
            Platform.graphics.setClip(x + 1, y + 1, w - 2, h - 2);
            Platform.graphics.clipRect(x + 1, y + 1, w - 2, h - 2);
            int rows = (h - 2) / sh;
            int cols = (w - 2) / sw;
            for (int ty = 0; ty <= rows; ++ty) {
                for (int tx = 0; tx <= cols; ++tx) {
                    renderer.drawRegion(bgImg, sx, sy, sw, sh, 0, x + tx * sw + 1, y + ty * sh + 1, 0);
                }
            }
            Platform.graphics.setClip(x, y, w, h);
            Platform.graphics.clipRect(x, y, w, h);
        } else {
            // A solid fill stops colors.length px in, just inside the border.
            g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
        }
        // Border styles: 1 rounded with corner dots, 2 rounded, 3 like 1 plus an outer shadow ring
        // one pixel right and down, others square rectangles; colour i is drawn at inset i.
        switch (style) {
            case 1:
                for (int i = 0; i < colors.length; ++i) {
                    g.setColor(colors[i]);
                    g.drawRoundRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1, 4, 4);
                    g.drawLine(x + 1 + i, y + 1 + i, x + 1 + i, y + 1 + i);
                    g.drawLine(x + w - 2 - i, y + 1 + i, x + w - 2 - i, y + 1 + i);
                    g.drawLine(x + 1 + i, y + h - 2 - i, x + 1 + i, y + h - 2 - i);
                    g.drawLine(x + w - 2 - i, y + h - 2 - i, x + w - 2 - i, y + h - 2 - i);
                }
                break;
            case 2:
                for (int i = 0; i < colors.length; ++i) {
                    g.setColor(colors[i]);
                    g.drawRoundRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1, 4, 4);
                }
                break;
            case 3:
                Platform.graphics.setClip(x, y, w + 1, h + 1);
                Platform.graphics.clipRect(x, y, w + 1, h + 1);
                g.setColor(7763291);
                g.drawRoundRect(x, y, w, h - 1, 4, 4);
                g.drawRoundRect(x, y, w - 1, h, 4, 4);
                for (int i = 0; i < colors.length; ++i) {
                    g.setColor(colors[i]);
                    g.drawRoundRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1, 4, 4);
                    g.drawLine(x + 1 + i, y + 1 + i, x + 1 + i, y + 1 + i);
                    g.drawLine(x + w - 2 - i, y + 1 + i, x + w - 2 - i, y + 1 + i);
                    g.drawLine(x + 1 + i, y + h - 2 - i, x + 1 + i, y + h - 2 - i);
                    g.drawLine(x + w - 2 - i, y + h - 2 - i, x + w - 2 - i, y + h - 2 - i);
                }
                break;
            default:
                for (int i = 0; i < colors.length; ++i) {
                    g.setColor(colors[i]);
                    g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
                }
                break;
        }
        // The clip is reset to the whole screen, so a clip the caller had set does not survive
        // this call.
        Platform.graphics.setClip(0, 0, 320, 240);
        Platform.graphics.clipRect(0, 0, 320, 240);
    }

    /**
     * Draws a 5 px gauge whose fill comes from row row of ui_20, taking the left half of the fill
     * from the strip's start and the right half from its end, then digits centred above at x + 27.
     */
    private static void drawGauge(Graphics g, int row, int x, int y, int fillW, int width, int cellH, byte[] digits) {
        drawBox(g, 1, x, y, width, 5, 5793106, new int[]{5793106});
        Image bgImg = Platform.loadImage("/ui_20.png");
        // Odd widths give the left part the extra pixel: fill 27 of 54 draws 14 px from source 0
        // and 13 px from source 41 at x + 14.
        if (fillW % 2 == 1) {
            renderer.drawRegion(bgImg, 0, row * cellH, fillW / 2 + 1, cellH, 0, x, y, 0);
            renderer.drawRegion(bgImg, width - fillW / 2, row * cellH, fillW / 2, cellH, 0, x + 1 + fillW / 2, y, 0);
        } else {
            renderer.drawRegion(bgImg, 0, row * cellH, fillW / 2, cellH, 0, x, y, 0);
            renderer.drawRegion(bgImg, width - fillW / 2, row * cellH, fillW / 2, cellH, 0, x + fillW / 2, y, 0);
        }
        drawIconAt(g, 0, 0, digits, x + 27, y - 7, 2);
    }

    /**
     * Draws cells leftIcon and rightIcon of the three-cell ui_10 strip at the box's bottom
     * corners, inset by inset and raised by bottom.
     */
    private static void drawCornerIcons(Graphics g, int x, int y, int w, int h, int inset, int bottom, int leftIcon, int rightIcon) {
        Image iconImg = Platform.loadImage("/ui_10.png");
        int cellW = iconImg.getWidth() / 3;
        int cellH = iconImg.getHeight();
        renderer.drawRegion(iconImg, cellW * leftIcon, 0, cellW, cellH, 0, x + inset, y + h - bottom - cellH, 0);
        renderer.drawRegion(iconImg, cellW * rightIcon, 0, cellW, cellH, 0, x + w - inset - cellW, y + h - bottom - cellH, 0);
    }

    // align 1 right-aligns the digits at x, 2 centres them
    public static void drawIconAt(Graphics g, int id, int spacing, byte[] digits, int x, int y, int align) {
        if (digits == null) {
            return;
        }
        if (digits.length == 0) {
            return;
        }
        int bw = 0;
        int bh = 0;
        // Glyph cell size per glyph set; sets 1 and 2 share ui_13 but are cut 9 and 7 px tall.
        switch (id) {
            case 0:
                bw = 5;
                bh = 7;
                break;
            case 1:
                bw = 7;
                bh = 9;
                break;
            case 2:
                bw = 7;
                bh = 7;
                break;
            case 3:
                bw = 7;
                bh = 7;
                break;
            case 4:
                bw = 7;
                bh = 10;
                break;
            case 5:
                bw = 12;
                bh = 16;
                break;
            default:
                break;
        }
        // Example: three 7 px glyphs with spacing 0 are 21 px wide, so align 2 moves x back 10.
        switch (align) {
            case 1:
                x -= (bw + spacing) * digits.length - spacing;
                break;
            case 2:
                x -= ((bw + spacing) * digits.length - spacing) / 2;
                break;
            default:
                break;
        }
        for (int i = 0; i < digits.length; ++i) {
            // Glyph index times cell width is the source x, so the strips are single rows of
            // cells.
            renderer.drawRegion(getIconSheet(id), digits[i] * bw, 0, bw, bh, 0, x + i * bw + spacing * i, y, 0);
        }
    }

    /**
     * Returns the image for a glyph set used by drawIconAt; unknown sets give null.
     */
    public static Image getIconSheet(int index) {
        switch (index) {
            case 0:
                return Platform.loadImage("/ui_21.png");
            case 1:
            case 2:
                return Platform.loadImage("/ui_13.png");
            case 3:
                return Platform.loadImage("/ui_7.png");
            case 4:
                return Platform.loadImage("/u_b11.png");
            case 5:
                return Platform.loadImage("/ui_23.png");
            default:
                return null;
        }
    }

    /**
     * Draws the ui_9 arrow centred on x; bit 2 uses transform getTransform(false, false) and bit 4
     * getTransform(false, true), and callers pass 2 above a list and 4 below it.
     */
    private static void drawArrowButton(Graphics g, int x, int y, int directions) {
        Image iconImg = Platform.loadImage("/ui_9.png");
        int cellW = iconImg.getWidth();
        int cellH = iconImg.getHeight();
        if ((directions & 2) != 0) {
            renderer.drawRegion(iconImg, 0, 0, cellW, cellH, KeyInput.getTransform(false, false), x - cellW / 2, y, 0);
        }
        if ((directions & 4) != 0) {
            renderer.drawRegion(iconImg, 0, 0, cellW, cellH, KeyInput.getTransform(false, true), x - cellW / 2, y, 0);
        }
    }

    /**
     * Lists the hero's skills, and when a row is returned offers two pages about the skill's next
     * level; it returns when the list is cancelled.
     */
    private static void showSkillList(Graphics g, Hero hero) {
        Goods[] skills = hero.getSkills();
        String[] names = new String[skills.length];
        String[] operations = new String[skills.length];
        byte[] slotIds = new byte[skills.length];
        for (int i = 0; i < slotIds.length; ++i) {
            names[i] = skills[i].name;
            operations[i] = skills[i].description;
            slotIds[i] = slotCodeOf(2, skills[i]);
        }
        int done = 0;
        while (done == 0) {
            // Mode 4 list with the descriptions as ticker text.
            int result = pickFromList(g, 4, 5, slotIds, names, operations, null, 1, 10, 39);
            if (result < 0) {
                return;
            }
            if (KeyInput.isCancelPressed()) {
                done = 1;
                continue;
            }
            // The follow-up menu opens only if KeyInput still reports confirm after pickFromList
            // returns.
            if (KeyInput.isConfirmPressed() && skills.length != 0) {
                switch (showChoiceMenu(g, null, new String[]{"下级威力", "下级描述"}, true, false)) {
                    case 0:
                        showTwoColumnText(g, skills[result].name, skills[result].nextLevelPower);
                        continue;
                    case 1:
                        showTwoColumnText(g, skills[result].name, skills[result].nextLevelDescription);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // tab 5 and 6 draw the text as a heading instead of the tab row
    private static void drawTabRow(Graphics g, String str, int tab) {
        int iconOffset = 15;
        int tabY = 18;
        int tabW = 26;
        int tabH = 13;
        Image iconImg = Platform.loadImage("/ui_4.png");
        int textY = panelY + tabY;
        if (tab != 5 && tab != 6) {
            int lift = 0;
            for (int i = 0; i < 5; ++i) {
                // Tab x steps 31 px from panelX + 12, e.g. 84, 115, 146 with panelX 72.
                int tabX = panelX + i * (tabW + 5) + iconOffset + tabW / 2 - (tabW - 10);
                // Unlike drawTab, the selected tab takes ui_4's left column here and others the
                // right.
                if (i == tab) {
                    renderer.drawRegion(iconImg, 0, tabH * i, tabW, tabH, 0, tabX, panelY + tabY - lift, 0);
                } else {
                    renderer.drawRegion(iconImg, tabW, tabH * i, tabW, tabH, 0, tabX, panelY + tabY - lift, 0);
                }
            }
            return;
        }
        // Heading centred at x 160; with panelY 16 it sits at y 37.
        TextUtil.drawOutlinedString(g, str, 160, textY + tabH / 2 - scrollOffsetY + scrollBaseY - 3, 0, 16777215, 3);
    }

    /**
     * Maps an item to its icon row in ui_17: which 0 uses the equipment slot 0 to 4, which 1 gives
     * 6 for kind 1 and 5 otherwise, which 2 gives 9 for kind 0 and 10 for kinds 1 and 2. Anything
     * else gives -1.
     */
    private static byte slotCodeOf(int which, Goods item) {
        int slotCode = -1;
        if (which == 0) {
            if (item.slot == 0) {
                slotCode = 0;
            } else if (item.slot == 1) {
                slotCode = 1;
            } else if (item.slot == 4) {
                slotCode = 4;
            } else if (item.slot == 3) {
                slotCode = 3;
            } else if (item.slot == 2) {
                slotCode = 2;
            }
        } else if (which == 1) {
            if (item.kind == 1) {
                slotCode = 6;
            } else {
                slotCode = 5;
            }
        } else if (which == 2) {
            if (item.kind == 0) {
                slotCode = 9;
            } else if (item.kind == 1) {
                slotCode = 10;
            } else if (item.kind == 2) {
                slotCode = 10;
            }
        }
        return (byte) slotCode;
    }

    /**
     * Draws icon row slotId of ui_17 as a 16x16 cell, inset 2 px.
     */
    public static void drawIconAt(int slotId, int x, int y) {
        Image iconImg = Platform.loadImage("/ui_17.png");
        int cell = 16;
        int padX = 2;
        int padY = 2;
        renderer.drawRegion(iconImg, 0, slotId * cell, cell, cell, 0, x + padX, y + padY, 0);
    }

    /**
     * Blocking list for inventory and shop pages, keeping its cursor in the shared listSelected
     * and listTop so it survives a trade or use. Returns the confirmed index, or -1 on cancel or,
     * in modes 2 to 4, a tab key.
     */
    private static int pickFromList(Graphics graphics, byte[] slotIds, String[] names, int[] values, int mode, String[] descs, boolean[] slotEquipStatus) {
        // Mode 5 shows as many rows as party members; others show four.
        int lineMax = mode == 5 ? party.length : 4;
        int result = -1;
        int tick = 0;
        String[] opText = null;
        // Description lines exist only for a non-empty list, computed for the saved cursor.
        if (descs.length > 0) {
            opText = TextUtil.splitLines(descs[listSelected], '|', contentWidth - 25);
        }
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            if (KeyInput.isConfirmPressed()) {
                result = listSelected;
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                done = 1;
            } else if (KeyInput.isKeyHeld(1)) {
                if (KeyInput.isKeyRepeated(1) && listSelected > 0) {
                    --listSelected;
                    if (listSelected < listTop) {
                        --listTop;
                    }
                    if (descs.length > 0) {
                        opText = TextUtil.splitLines(descs[listSelected], '|', contentWidth - 25);
                    }
                    tick = 0;
                }
            } else if (KeyInput.isKeyHeld(16)) {
                // listSelected > -1 keeps an empty list, whose cursor is -1, from moving.
                if (KeyInput.isKeyRepeated(16) && listSelected > -1 && listSelected < names.length - 1) {
                    ++listSelected;
                    if (listSelected >= listTop + lineMax) {
                        ++listTop;
                    }
                    if (descs.length > 0) {
                        opText = TextUtil.splitLines(descs[listSelected], '|', contentWidth - 25);
                    }
                    tick = 0;
                }
            } else if (KeyInput.isKeyPressed(64) || KeyInput.isKeyPressed(4)) {
                if (mode != 1 && mode != 0 && mode != 6) {
                    done = 1;
                }
            }
            KeyInput.clearKeys();
            switch (mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    drawTabBody(graphics, true);
                    break;
                // Shop background: panel with corner ornaments, the discount heading, coin icon
                // and money glyphs under the content area.
                case 6: {
                    Image coinImg = Platform.loadImage("/u_15.png");
                    drawBox(graphics, 0, panelX, panelY, 320 - panelX * 2, 208, -1, new int[]{8929538, 15593426});
                    drawCornerIcons(graphics, 72, 16, 176, 208, 3, 3, 0, 2);
                    drawTabRow(graphics, Platform.discountLevel > 1 ? "当前折扣7折" : "您没有打折卡", 5);
                    graphics.drawImage(coinImg, contentX + 55, contentY + contentHeight, 0);
                    drawIconAt(graphics, 3, 0, toGlyphIndices(String.valueOf(Platform.bag.money)), contentX + 75, contentY + contentHeight + 5, 0);
                    break;
                }
                default:
                    break;
            }
            // Rows use drawItemList mode 0 at fixed 82,55 with a 1 px gap; values show as counts
            // or prices.
            drawItemList(graphics, 0, lineMax, listTop, Math.min(listTop + lineMax - 1, slotIds.length - 1), listSelected, slotIds, names, opText, values, 1, 82, 55, tick);
            ++tick;
            renderer.flush();
            Platform.waitFrame();
        }
        return result;
    }

    /**
     * Inventory page for item kinds 0, 2 and 3: a confirmed row can be used (party-wide or on one
     * hero) or sold. The list is rebuilt every pass and the cursor pulled back if it shrank.
     */
    private static void runItemPage(Graphics g) {
        Bag bag = Platform.bag;
        int lineMax = party.length;
        int done = 0;
        while (done == 0) {
            // Item groups 0, 2 and 3 are requested from the bag.
            Goods[] items = Platform.bag.getItems(new int[]{0, 2, 3}, true);
            String[] names = new String[items.length];
            int[] counts = new int[items.length];
            String[] operations = new String[items.length];
            byte[] slotIds = new byte[items.length];
            boolean[] slotEquipStatus = new boolean[items.length];
            for (int i = 0; i < items.length; ++i) {
                names[i] = items[i].name;
                counts[i] = items[i].count;
                operations[i] = items[i].description;
                slotIds[i] = slotCodeOf(1, items[i]);
                if (items[i].kind == 0 || items[i].kind == 2) {
                    slotEquipStatus[i] = !items[i].special;
                }
            }
            while (listSelected >= names.length) {
                --listSelected;
                listTop = Math.max(0, listTop - 1);
            }
            // Mode 3 list with the counts as values.
            int itemIdx = pickFromList(g, slotIds, names, counts, 3, operations, slotEquipStatus);
            if (itemIdx >= 0) {
                Goods item = items[itemIdx];
                switch (showChoiceMenu(g, null, itemActions, true, false)) {
                    case 0:
                        // kind 0 with target type 2 is used on the whole party at once
                        if (item.kind == 0 && item.targetType == 2) {
                            int canEquip = 0;
                            boolean[] equipOk = new boolean[party.length];
                            for (int i = 0; i < party.length; ++i) {
                                if (party[i].canUse(1, item)) {
                                    canEquip = 1;
                                    equipOk[i] = true;
                                }
                            }
                            if (canEquip == 0) {
                                showMessage(g, "不能使用!", -1, 2);
                                continue;
                            }
                            // hp, mp and spirit are recorded for every party member before and
                            // after, so animateStatBars can show the change.
                            int[][] oldStat = new int[lineMax][3];
                            for (int i = 0; i < lineMax; ++i) {
                                oldStat[i][0] = party[i].hp;
                                oldStat[i][1] = party[i].mp;
                                oldStat[i][2] = party[i].spirit;
                            }
                            // Only members that passed canUse receive the effect.
                            for (int i = 0; i < equipOk.length; ++i) {
                                if (equipOk[i]) {
                                    party[i].useItem(bag, item);
                                    party[i].pendingAction = -1;
                                }
                            }
                            // One item is used up for the whole party.
                            bag.removeItem(item.id, 1);
                            int[][] newStat = new int[lineMax][3];
                            for (int i = 0; i < lineMax; ++i) {
                                newStat[i][0] = party[i].hp;
                                newStat[i][1] = party[i].mp;
                                newStat[i][2] = party[i].spirit;
                            }
                            animateStatBars(g, oldStat, newStat, party);
                            continue;
                        }
                        // Kinds other than 3 open the hero picker; only kind 0 can then be used,
                        // other kinds end with a cannot-use message.
                        if (item.kind != 3) {
                            Hero hero = pickPlayer(g);
                            // A cancelled picker returns null and nothing happens.
                            if (item.kind == 0) {
                                if (hero != null) {
                                    if (hero.canUse(1, item)) {
                                        int[][] oldStat = new int[1][3];
                                        for (int i = 0; i < oldStat.length; ++i) {
                                            oldStat[i][0] = hero.hp;
                                            oldStat[i][1] = hero.mp;
                                            oldStat[i][2] = hero.spirit;
                                        }
                                        hero.useItem(bag, item);
                                        hero.pendingAction = -1;
                                        int[][] newStat = new int[1][3];
                                        for (int i = 0; i < newStat.length; ++i) {
                                            newStat[i][0] = hero.hp;
                                            newStat[i][1] = hero.mp;
                                            newStat[i][2] = hero.spirit;
                                        }
                                        animateStatBars(g, oldStat, newStat, new Hero[]{hero});
                                        // The item is removed after the animation has finished.
                                        bag.removeItem(item.id, 1);
                                        continue;
                                    }
                                    showMessage(g, hero.message, -1, 2);
                                }
                                continue;
                            }
                            showMessage(g, "当前物品不能用", -1, 2);
                            continue;
                        }
                        if (item.kind == 3) {
                            showMessage(g, "当前物品不能用", -1, 2);
                        }
                        continue;
                    case 1:
                        // Kind 3 items cannot be sold; others are sold as items through mode 1.
                        if (item.kind != 3) {
                            tradeItem(g, 1, item);
                            continue;
                        }
                        showMessage(g, "无法出售", -1, 2);
                        continue;
                    default:
                        continue;
                }
            }
            done = 1;
        }
    }

    /**
     * Inventory page for item group 1: a confirmed row can be used on a picked hero or sold.
     */
    private static void runUsePage(Graphics g) {
        Bag bag = Platform.bag;
        int done = 0;
        while (done == 0) {
            Goods[] items = Platform.bag.getItems(new int[]{1}, true);
            String[] names = new String[items.length];
            int[] counts = new int[items.length];
            String[] operations = new String[items.length];
            byte[] slotIds = new byte[items.length];
            boolean[] slotEquipStatus = new boolean[items.length];
            for (int i = 0; i < items.length; ++i) {
                names[i] = items[i].name;
                counts[i] = items[i].count;
                operations[i] = items[i].description;
                slotIds[i] = slotCodeOf(1, items[i]);
                slotEquipStatus[i] = !items[i].special;
            }
            while (listSelected >= names.length) {
                --listSelected;
                listTop = Math.max(0, listTop - 1);
            }
            int itemIdx = pickFromList(g, slotIds, names, counts, 4, operations, slotEquipStatus);
            if (itemIdx >= 0) {
                Goods item = items[itemIdx];
                switch (showChoiceMenu(g, null, itemActions, true, false)) {
                    case 0: {
                        // The hero is picked before the kind check; only kind 1 items are then
                        // used.
                        Hero hero = pickPlayer(g);
                        if (item.kind == 1) {
                            if (hero != null) {
                                if (ItemTable.get(2, item.effectId).kind == 2) {
                                    if (hero.canUse(1, item)) {
                                        hero.useItem(bag, item);
                                        bag.removeItem(item.id, 1);
                                    }
                                    // The hero's message is shown whether canUse passed or not.
                                    showMessage(g, hero.message, -1, 2);
                                    continue;
                                }
                                if (hero.canUse(1, item)) {
                                    hero.useItem(bag, item);
                                    bag.removeItem(item.id, 1);
                                }
                                showMessage(g, hero.message, -1, 2);
                            }
                            continue;
                        }
                        showMessage(g, "当前物品不能用", -1, 2);
                        continue;
                    }
                    case 1: {
                        // Sold as an ordinary item (mode 1).
                        tradeItem(g, 1, item);
                        continue;
                    }
                    default:
                        continue;
                }
            }
            done = 1;
        }
    }

    /**
     * Quest page: builds ten rows from TaskBoard.quests and shows them in a six-row mode 3 list
     * whose confirm opens details.
     */
    private static void runQuestPage(Graphics g, TaskBoard board) {
        int tick = 0;
        byte[] icons = new byte[10];
        String[] names = new String[icons.length];
        String[] descs = new String[icons.length];
        int[] colors = new int[icons.length];
        for (int i = 0; i < 10; ++i) {
            // Empty slots and state 0 show a placeholder; other states use questTexts indexed by
            // the quest id, and the state picks the name colour.
            if (TaskBoard.quests[i] == null) {
                names[i] = "未接到任务";
                descs[i] = "此处任务尚未接到";
                icons[i] = 7;
                colors[i] = 16707492;
            } else {
                names[i] = TaskBoard.questTexts[TaskBoard.quests[i][0]][0];
                descs[i] = TaskBoard.questTexts[TaskBoard.quests[i][0]][1];
                icons[i] = 8;
                switch (TaskBoard.quests[i][1]) {
                    case 0:
                        names[i] = "未接到任务";
                        descs[i] = "此处任务尚未接到";
                        colors[i] = 16707492;
                        break;
                    case 1:
                        colors[i] = 16777215;
                        break;
                    case 2:
                        colors[i] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            // -1 from cancel leaves the page at once.
            if (pickFromList(g, 3, 6, icons, names, descs, colors, 1, 10, 44) == -1) {
                return;
            }
            // When the list returns an index, the page ends if KeyInput reports a tab key or
            // cancel; otherwise the list is shown again.
            if (KeyInput.isKeyPressed(68)) {
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                done = 1;
            }
            KeyInput.clearKeys();
            tick++;
            renderer.flush();
            Platform.waitFrame();
        }
    }

    /**
     * Offers party names in a cancellable menu and returns the chosen hero, or null on cancel.
     */
    private static Hero pickPlayer(Graphics g) {
        String[] names = new String[party.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = party[i].name;
        }
        int choice = showChoiceMenu(g, "选择人物", names, true, false);
        if (choice == -1) {
            return null;
        }
        return party[choice];
    }

    /**
     * Shop entry: shows a welcome menu until the player leaves, opening the buy list or the
     * showcase of the shop's featured item.
     */
    public static void runShop(Graphics graphics, int shopID, TaskBoard board) {
        loadPlayerList(false);
        // -2 can never equal a menu result (-1 or above), so a missing option's branch never runs.
        int idxShowcase = -2;
        int idxUpgrade = -2;
        // A featured item id above 0 in the shop table adds the showcase option.
        boolean hasShowcase = Platform.shopTable[shopID][0][1] > 0;
        boolean showUpgrade = false;
        String[] options;
        int idxBuy;
        if (hasShowcase) {
            options = new String[]{"购买商品", "鉴赏神器", "退出商店"};
            idxBuy = 0;
            idxShowcase = 1;
        } else if (showUpgrade) {
            options = new String[]{"购买商品", "武器强化", "退出商店"};
            idxBuy = 0;
            idxUpgrade = 1;
        } else {
            options = new String[]{"购买商品", "退出商店"};
            idxBuy = 0;
        }
        listSelected = 0;
        listTop = 0;
        int done = 0;
        while (done == 0) {
            board.paint(graphics);
            // Cancel (-1) and the last option match no index and end the loop.
            int result = showChoiceMenu(graphics, "欢迎光临", options, true, false);
            if (result == idxBuy) {
                runShopPage(graphics, shopID);
                continue;
            }
            if (result == idxShowcase) {
                showShowcase(Platform.shopTable[shopID][0][1], true);
                continue;
            }
            if (result == idxUpgrade) {
                showWeaponUpgrade(graphics, shopID);
                continue;
            }
            done = 1;
        }
        releasePlayerList(false);
    }

    /**
     * Shop buy list: category and item list come from Platform.shopTable; a confirmed row opens
     * the trade box.
     */
    private static void runShopPage(Graphics g, int shopID) {
        short category = Platform.shopTable[shopID][0][0];
        int done = 0;
        while (done == 0) {
            Goods[] items = ItemTable.getList(category, Platform.shopTable[shopID][1]);
            String[] names = new String[items.length];
            int[] prices = new int[items.length];
            String[] operations = new String[items.length];
            byte[] slotIds = new byte[items.length];
            for (int i = 0; i < items.length; ++i) {
                slotIds[i] = slotCodeOf(category, items[i]);
                names[i] = items[i].name;
                prices[i] = items[i].price;
                operations[i] = items[i].description;
            }
            // Mode 6 draws the shop background with the discount heading and money.
            int result = pickFromList(g, slotIds, names, prices, 6, operations, null);
            if (result >= 0) {
                // Category 0 buys equipment (mode 2), others buy items (mode 3).
                if (category == 0) {
                    tradeItem(g, 2, items[result]);
                    continue;
                }
                tradeItem(g, 3, items[result]);
                continue;
            }
            done = 1;
        }
    }

    /**
     * Showcase for one item: picks a style from its group in slotBytes, then animates a framed
     * view with the item's image, rising description and particles until confirm or cancel;
     * confirm buys it when buyable.
     */
    private static void showShowcase(int itemId, boolean buyable) {
        Graphics g = Platform.graphics;
        int group = findItemGroup(itemId);
        // An id in no group returns before anything is drawn.
        if (group <= 0) {
            return;
        }
        // Per group: particle image column, particle mode, particle count and base colour for the
        // frame gradient; row 0 is unused because groups start at 1.
        int[][] groupStyles = {new int[0], {7, 1, 20, 25115}, {2, 4, 21, 10888211}, {3, 3, 20, 10763839}, {8, 5, 20, 2651650},
                {5, 3, 20, 10178700}, {4, 4, 20, 4693916}, {5, 1, 20, 10106647}, {6, 3, 20, 7541642},
                {6, 2, 20, 8466114}, {7, 3, 20, 1729302}, {0, 5, 20, 6890270}, {7, 1, 20, 747837}};
        int imageColumn = groupStyles[group][0];
        int mode = groupStyles[group][1];
        // The gradient's last colour is forced to 0, which drawLayeredFrame uses to fill the
        // interior.
        int[] bcolors = TextUtil.buildGradient(10, groupStyles[group][3], 0);
        bcolors[bcolors.length - 1] = 0;
        int boxX = contentX;
        int boxY = contentY;
        int boxW = contentWidth;
        int boxH = contentHeight;
        // Particles are confined to the content rectangle from initLayout.
        startParticles(mode, imageColumn, groupStyles[group][2], new int[]{boxX, boxY, boxW, boxH});
        Goods item = ItemTable.get(0, itemId);
        Image img = Platform.loadImage(new StringBuffer().append("/u_hv").append(group).append(".png").toString());
        String[] lines = TextUtil.splitLines(item.description, '|', boxW - 20);
        int tick = 0;
        // Panel and name heading are drawn once; the loop redraws only the content area.
        drawPanel(g, true, true);
        drawTabRow(g, item.name, 6);
        int done = 0;
        while (done == 0) {
            drawLayeredFrame(g, contentX, contentY, contentWidth, contentHeight, bcolors, true);
            g.drawImage(img, boxX + boxW / 2, boxY + 9, 17);
            // Description rises through a 50 px window 94 px below the content top.
            drawRisingText(g, tick++, lines, contentX, contentY + 94, contentWidth, 50, bcolors[0], 16777215);
            updateParticlesB(g, tick);
            KeyInput.updateKeys();
            if (KeyInput.isConfirmPressed()) {
                if (buyable) {
                    tradeItem(g, 2, item);
                }
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                done = 1;
            }
            KeyInput.clearKeys();
            renderer.flush();
            Platform.waitFrame();
        }
        clearParticles();
    }

    /**
     * Returns the first group (from 1) whose id list contains itemid, or -1.
     */
    private static int findItemGroup(int itemid) {
        int result = -1;
        for (int i = 1; i < slotBytes.length; ++i) {
            for (int k = 0; k < slotBytes[i].length; ++k) {
                if (itemid == slotBytes[i][k]) {
                    result = i;
                    break;
                }
            }
            if (result > 0) {
                return result;
            }
        }
        return result;
    }

    private static void showWeaponUpgrade(Graphics g, int shopID) {
    }

    /**
     * Prepares battle-screen assets: up to three in-party heroes in bag order, the picker sprite
     * and the background image from TaskBoard.backgroundPath.
     */
    public static void loadTitleAssets() {
        Bag bag = Platform.bag;
        int count = 0;
        // Counting first sizes the array; e.g. four heroes with inParty true, false, true, true
        // give three entries, heroes 0, 2 and 3.
        for (int i = 0; i < bag.heroCount; ++i) {
            if (Platform.bag.heroes[i].inParty && count < 3) {
                ++count;
            }
        }
        activeParty = new Hero[count];
        int cursor = 0;
        for (int i = 0; i < bag.heroCount; ++i) {
            if (Platform.bag.heroes[i].inParty && cursor < count) {
                activeParty[cursor++] = Platform.bag.heroes[i];
            }
        }
        backgroundImage = null;
        pickerSprite = new Sprite("a_xuanze", 0, true);
        backgroundImage = Platform.loadImage(TaskBoard.backgroundPath);
    }

    /**
     * After this, drawBackground and chooseUpgradeFromGrid need loadTitleAssets again.
     */
    public static void releaseTitleAssets() {
        pickerSprite.release();
        pickerSprite = null;
        backgroundImage = null;
        Platform.releaseImages(2);
    }

    /**
     * Stores the title and paints it at once over a black top band, so it shows even before the
     * next background redraw.
     */
    public static void setTitleText(String text) {
        titleText = text;
        Graphics g = Platform.graphics;
        g.setColor(0);
        g.fillRect(0, 0, 320, 30);
        drawTitleText(g);
    }

    /**
     * Draws the title band and outlined text at x 16 only when a non-empty title is set.
     */
    private static void drawTitleText(Graphics g) {
        if (titleText != null && titleText.length() > 0) {
            int textX = 16;
            drawTitleBackground(g);
            TextUtil.drawOutlinedString(g, titleText, textX, 14 - scrollOffsetY, 16378848, 5505538, 2);
            return;
        }
    }

    private static void drawTitleBackground(Graphics g) {
        g.setColor(5384713);
        g.fillRect(0, 0, 320, 26);
        drawTitleBar(g, 1, 1, 320 - 2, new int[]{11964507, 8995587});
    }

    /**
     * Draws a 24 px bar with ui_2's left cap, repeated middle sections (the image minus its first
     * 8 px) and a mirrored right cap. If the image were 20 px wide, x 1 and w 318 would give 23 +
     * 1 middle sections, 12 px apart from x 21.
     */
    private static void drawTitleBar(Graphics g, int x, int y, int w, int[] color) {
        drawBox(g, 1, x, y, w, 24, 14414006, color);
        Image img = Platform.loadImage("/ui_2.png");
        renderer.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x + 3, y + 3, 0);
        for (int i = 0; i <= (x + w + 1 - 2 * img.getWidth()) / (img.getWidth() - 8); ++i) {
            renderer.drawRegion(img, 8, 0, img.getWidth() - 8, img.getHeight(), 0, img.getWidth() + i * (img.getWidth() - 8) + x, y + 3, 0);
        }
        renderer.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), KeyInput.getTransform(true, false), x + w - 3 - img.getWidth(), y + 3, 0);
    }

    /**
     * Lets the player choose a run of up to maxNumber consecutive players, wrapping around the
     * list, with the cursor's name as title. Returns the marked players in index order on confirm,
     * null on cancel when allowed, and an empty array for no players or a zero maximum.
     */
    public static Player[] selectPlayers(Player[] players, int maxNumber, boolean allowCancel, boolean allowSelectAll) {
        if (players.length != 0 && maxNumber != 0) {
            Graphics graphics = Platform.graphics;
            if (players.length != 0 && maxNumber != 0) {
                KeyInput.resetKeys();
                int maxCanSelect = Math.min(maxNumber, players.length);
                Vector vecSelectedPlayers = new Vector();
                int lastIndex = 0;
                setTitleText(players[lastIndex].name);
                int done = 0;
                while (done == 0) {
                    KeyInput.updateKeys();
                    // The cursor wraps in both directions.
                    if (KeyInput.isKeyRepeated(1)) {
                        if (--lastIndex < 0) {
                            lastIndex += players.length;
                        }
                        setTitleText(players[lastIndex].name);
                    } else if (KeyInput.isKeyRepeated(16)) {
                        ++lastIndex;
                        lastIndex %= players.length;
                        setTitleText(players[lastIndex].name);
                    } else if (KeyInput.isConfirmPressed()) {
                        for (int i = 0; i < players.length; ++i) {
                            if (players[i].selected) {
                                vecSelectedPlayers.addElement(players[i]);
                            }
                        }
                        done = 1;
                    } else if (allowCancel && KeyInput.isCancelPressed()) {
                        for (int i = 0; i < players.length; ++i) {
                            players[i].selected = false;
                        }
                        KeyInput.clearKeys();
                        return null;
                    }
                    KeyInput.clearKeys();
                    // Marks lastIndex up to lastIndex + maxCanSelect - 1, continuing at index 0
                    // past the end: with 5 players, a maximum of 2 and cursor 4, players 4 and 0
                    // are marked.
                    for (int i = 0; i < players.length; ++i) {
                        if (i >= maxCanSelect - (players.length - lastIndex) && (i < lastIndex || i >= lastIndex + maxCanSelect)) {
                            players[i].selected = false;
                        } else {
                            players[i].sprite.setAction(0, false);
                            players[i].selected = true;
                        }
                    }
                    if (players[lastIndex] instanceof Hero) {
                        selectedItem = (Hero) players[lastIndex];
                    }
                    drawBackgroundAndHud(graphics, true);
                    renderer.flush();
                    Platform.waitFrame();
                }
                // Marks are cleared so they do not leak into the next selection.
                for (int i = 0; i < players.length; ++i) {
                    players[i].selected = false;
                }
                Player[] sel = new Player[vecSelectedPlayers.size()];
                for (int k = 0; k < vecSelectedPlayers.size(); ++k) {
                    sel[k] = (Player) vecSelectedPlayers.elementAt(k);
                }
                return sel;
            }
            return new Player[0];
        }
        return new Player[0];
    }

    /**
     * Moves a cursor over five cells with the neighbour table and returns the confirmed cell, or
     * -1 on cancel; the picker sprite's action shows the cell over the battle background.
     */
    public static int chooseUpgradeFromGrid(Hero hero) {
        pickerSprite.setup(0, true, false, true, false, 160, 144);
        Graphics g = Platform.graphics;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            // Each key bit reads its own column of dpadNeighbors.
            if (KeyInput.isKeyRepeated(64)) {
                dpadCursor = dpadNeighbors[dpadCursor][1];
            } else if (KeyInput.isKeyRepeated(4)) {
                dpadCursor = dpadNeighbors[dpadCursor][3];
            } else if (KeyInput.isKeyRepeated(1)) {
                dpadCursor = dpadNeighbors[dpadCursor][0];
            } else if (KeyInput.isKeyRepeated(16)) {
                dpadCursor = dpadNeighbors[dpadCursor][2];
            } else if (KeyInput.isConfirmPressed()) {
                done = 1;
            } else if (KeyInput.isCancelPressed()) {
                dpadCursor = 0;
                return -1;
            }
            KeyInput.clearKeys();
            drawBackground(g);
            drawHeroInfo(Platform.graphics, true, selectedItem);
            pickerSprite.setAction(dpadCursor, false);
            pickerSprite.paint(g, 0, 0);
            pickerSprite.update();
            renderer.flush();
            Platform.waitFrame();
        }
        return dpadCursor;
    }

    /**
     * Shows the heroes' hp, mp and spirit bars growing from the old to the new values over up to
     * 19 frames, then waits for confirm or cancel.
     */
    private static void animateStatBars(Graphics g, int[][] curState, int[][] newState, Hero[] players) {
        Image img = Platform.loadImage("/ui_8.png");
        int ih = img.getHeight() / 4;
        int count = players.length;
        int bw = 130;
        // Box height is 30 px plus one banner per hero plus 10 px between heroes.
        int bh = 30 + ih * players.length + (count - 1) * 10;
        int bx = 320 - bw >> 1;
        int by = 240 - bh >> 1;
        int animFrames = 1;
        int steps = 20;
        drawBox(g, 1, bx, by, bw, bh, -1, new int[]{8929538, 15593426});
        // A stat counts as changed when its value differs; with no changes the animation shows one
        // frame.
        int[][] deltas = new int[count][3];
        boolean[][] modifs = new boolean[count][3];
        for (int i = 0; i < newState.length; ++i) {
            deltas[i][0] = newState[i][0] - curState[i][0];
            if (deltas[i][0] != 0) {
                modifs[i][0] = true;
            }
            deltas[i][1] = newState[i][1] - curState[i][1];
            if (deltas[i][1] != 0) {
                modifs[i][1] = true;
            }
            deltas[i][2] = newState[i][2] - curState[i][2];
            if (deltas[i][2] != 0) {
                modifs[i][2] = true;
            }
        }
        int changes = 0;
        for (int i = 0; i < newState.length; ++i) {
            for (int k = 0; k < 3; ++k) {
                int modif = 0;
                if (modifs[i][k]) {
                    modif = 1;
                }
                if (modif != 0) {
                    ++changes;
                }
            }
        }
        // Bars are 50 px long: value * 50 / maximum.
        int[][] start = new int[count][3];
        for (int i = 0; i < newState.length; ++i) {
            start[i][0] = curState[i][0] * 50 / players[i].maxHp;
            start[i][1] = curState[i][1] * 50 / players[i].maxMp;
            start[i][2] = curState[i][2] * 50 / players[i].maxSpirit;
        }
        int[][] end = new int[newState.length][3];
        for (int i = 0; i < newState.length; ++i) {
            end[i][0] = newState[i][0] * 50 / players[i].maxHp;
            end[i][1] = newState[i][1] * 50 / players[i].maxMp;
            end[i][2] = newState[i][2] * 50 / players[i].maxSpirit;
        }
        int[][] steppoint = new int[newState.length][3];
        for (int i = 0; i < newState.length; ++i) {
            // Per-frame growth is (delta / 20) * 50 / max + 1. Example: maxHp 200, hp 100 to 180
            // gives start 25, end 45 and step 2, reaching 45 at frame 10.
            steppoint[i][0] = deltas[i][0] / steps * 50 / players[i].maxHp + 1;
            steppoint[i][1] = deltas[i][1] / steps * 50 / players[i].maxMp + 1;
            steppoint[i][2] = deltas[i][2] / steps * 50 / players[i].maxSpirit + 1;
        }
        int done = 0;
        while (done == 0) {
            for (int i = 0; i < newState.length; ++i) {
                renderer.drawRegion(img, 0, players[i].roleIndex * ih, img.getWidth(), ih, 0, bx + 15, by + 15 + 25 * i, 0);
            }
            for (int i = 0; i < newState.length; ++i) {
                g.setColor(0);
                g.drawRect(bx + 8 + img.getWidth() + 7, by + 8 + 25 * i + 5, 51, 3);
                g.drawRect(bx + 8 + img.getWidth() + 7, by + 15 + 25 * i + 5, 51, 3);
                g.drawRect(bx + 8 + img.getWidth() + 7, by + 22 + 25 * i + 5, 51, 3);
                g.setColor(16711680);
                // The bar shows start + step * frame capped at end; a drop has start above end, so
                // it shows the end value from the first frame.
                g.fillRect(bx + 8 + img.getWidth() + 8, by + 9 + 25 * i + 5,
                        start[i][0] + steppoint[i][0] * animFrames < end[i][0] ? start[i][0] + steppoint[i][0] * animFrames : end[i][0], 2);
                g.setColor(49149);
                g.fillRect(bx + 8 + img.getWidth() + 8, by + 16 + 25 * i + 5,
                        start[i][1] + steppoint[i][1] * animFrames < end[i][1] ? start[i][1] + steppoint[i][1] * animFrames : end[i][1], 2);
                g.setColor(16774656);
                g.fillRect(bx + 8 + img.getWidth() + 8, by + 23 + 25 * i + 5,
                        start[i][2] + steppoint[i][2] * animFrames < end[i][2] ? start[i][2] + steppoint[i][2] * animFrames : end[i][2], 2);
            }
            renderer.flush();
            Platform.sleep(60L);
            if (++animFrames < steps && changes != 0) {
                continue;
            }
            done = 1;
        }
        waitForChoice(false);
    }

    /**
     * Draws each active hero's face with hp and mp gauges and values along the bottom; with show
     * false nothing is drawn.
     */
    public static void drawHeroBarsOverview(Graphics g, boolean show) {
        int cellw = 45;
        int cellh = 22;
        // Three 45 px cells with 46 px gaps: cells at x 46, 137 and 228.
        int gutter = (320 - cellw * 3) / 4;
        int rowY = 176;
        Image headImg = Platform.loadImage("/ui_24.png");
        for (int i = 0; i < activeParty.length; ++i) {
            int cx = gutter + (gutter + cellw) * i;
            if (show) {
                g.setColor(7763291);
                g.fillRect(cx - 1, rowY - 1, cellw + 2, cellh + 2);
                renderer.drawRegion(headImg, 0, activeParty[i].roleIndex * 22, cellw, cellh, 0, cx, rowY, 0);
                // Gauge fill is hp * 54 / maxHp of a 54 px gauge, drawn below the face.
                drawGauge(g, 0, cx - 5, rowY + 31, activeParty[i].hp * 54 / activeParty[i].maxHp, 54, 5,
                        toGlyphIndices(new StringBuffer().append(String.valueOf(activeParty[i].hp)).append('/')
                        .append(String.valueOf(activeParty[i].maxHp)).toString()));
                drawGauge(g, 1, cx - 5, rowY + 45, activeParty[i].mp * 54 / activeParty[i].maxMp, 54, 5,
                        toGlyphIndices(new StringBuffer().append(String.valueOf(activeParty[i].mp)).append('/')
                        .append(String.valueOf(activeParty[i].maxMp)).toString()));
            }
        }
    }

    /**
     * Loads "/a_t<roleIndex + 1>.png" and draws it at the bottom-left corner (Graphics.LEFT |
     * BOTTOM at 0,240).
     */
    public static void drawPortrait(Graphics g, Hero p) {
        if (p == null) {
            return;
        }
        Image img = Platform.loadImage(new StringBuffer().append("/a_t").append(p.roleIndex + 1).append(".png").toString());
        if (img != null) {
            g.drawImage(img, 0, 240, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws three labels from ui_22 with hp, mp and spirit gauges to their right, each gauge 54 px
     * wide at x 222.
     */
    public static void drawHeroBars(Graphics g, Hero p) {
        if (p == null) {
            return;
        }
        Image labelImg = Platform.loadImage("/ui_22.png");
        int labelX = 194;
        int labelY = 179;
        int labelW = labelImg.getWidth();
        int labelH = labelImg.getHeight() / 3;
        for (int i = 0; i < 3; ++i) {
            renderer.drawRegion(labelImg, 0, labelH * i, labelW, labelH, 0, labelX, labelY + (labelH + 3) * i, 0);
            switch (i) {
                case 0:
                    drawGauge(g, 0, 222, labelY + (labelH + 3) * i + 6, p.hp * 54 / p.maxHp, 54, 5,
                            toGlyphIndices(new StringBuffer().append(String.valueOf(p.hp)).append('/')
                            .append(String.valueOf(p.maxHp)).toString()));
                    break;
                case 1:
                    drawGauge(g, 1, 222, labelY + (labelH + 3) * i + 6, p.mp * 54 / p.maxMp, 54, 5,
                            toGlyphIndices(new StringBuffer().append(String.valueOf(p.mp)).append('/')
                            .append(String.valueOf(p.maxMp)).toString()));
                    break;
                case 2:
                    drawGauge(g, 2, 222, labelY + (labelH + 3) * i + 6, p.spirit * 54 / p.maxSpirit, 54, 5,
                            toGlyphIndices(new StringBuffer().append(String.valueOf(p.spirit)).append('/')
                            .append(String.valueOf(p.maxSpirit)).toString()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Portrait and gauges of one hero for the battle screen.
     */
    public static void drawHeroInfo(Graphics g, boolean show, Hero p) {
        drawPortrait(g, p);
        drawHeroBars(g, p);
    }

    /**
     * Single-column list with two visible rows.
     */
    public static Goods pickEquipment(Goods[] items, Hero p, int index) {
        return pickEquipmentPaged(items, p, index, 2, 1);
    }

    /**
     * Picks one item from a paged list in columns, drawn over the battle background with the
     * hero's portrait; confirm returns the item only when the hero can use it in category index,
     * cancel returns null. The highlighted item's description is shown as the title.
     */
    public static Goods pickEquipmentPaged(Goods[] items, Hero p, int index, int pageRows, int columns) {
        Goods equipmentItem = null;
        Graphics g = Platform.graphics;
        int row = 0;
        int top = 0;
        int done = 0;
        int flashTick = 0;
        while (done == 0) {
            flashTick++;
            KeyInput.updateKeys();
            if (items.length > 0) {
                setTitleText(items[row].description);
            }
            // Number of visible rows: columns * pageRows, fewer on the last page.
            String[] lines = new String[(top + columns * pageRows > items.length ? items.length : top + pageRows * columns) - top];
            // Left and right move by one only when there is more than one column; up and down move
            // by a full row of columns.
            if (KeyInput.isKeyPressed(64)) {
                if (columns > 1 && row > 0) {
                    row--;
                }
            } else if (KeyInput.isKeyPressed(4)) {
                if (columns > 1 && row < items.length - 1) {
                    row++;
                }
            } else if (KeyInput.isKeyPressed(1)) {
                if (row > 0) {
                    row -= columns;
                }
            } else if (KeyInput.isKeyPressed(16)) {
                if (row < items.length - 1) {
                    row += columns;
                }
            } else if (KeyInput.isConfirmPressed()) {
                // Confirm on an empty list skips the rest of the pass, including the key clear.
                if (items.length == 0) {
                    continue;
                }
                equipmentItem = items[row];
                // A refused item keeps the list open and shows the hero's message over the battle
                // background.
                if (!p.canUse(index, equipmentItem)) {
                    showMessage(g, p.message, -1, 3);
                } else {
                    done = 1;
                }
            } else if (KeyInput.isCancelPressed()) {
                equipmentItem = null;
                done = 1;
            }
            KeyInput.clearKeys();
            int offX = 0;
            int offY = 0;
            int offX2 = 0;
            int offY2 = 0;
            int listX = 184;
            int listY = 240 - 52;
            int rowH = 22;
            listX -= 16;
            listY -= 16;
            rowH += 3;
            drawBackground(g);
            drawPortrait(g, selectedItem);
            // The row is clamped after movement, then the page start moves by columns until the
            // row is visible.
            row = TextUtil.clamp(row, 0, items.length - 1);
            if (row < top) {
                while (row < top) {
                    top -= columns;
                }
            } else if (row >= top + columns * pageRows) {
                while (row >= top + columns * pageRows) {
                    top += columns;
                }
            }
            for (int i = 0; i < lines.length; ++i) {
                boolean isSelected = row == top + i;
                if (top + i < items.length) {
                    drawEquipSlot(g, listX, listY + rowH * i, 78, slotCodeOf(index, items[i + top]), items[top + i].name, null, isSelected ? 16776960 : 10066329, isSelected);
                }
            }
            if (items.length > 0) {
                Image iconsheet = Platform.loadImage("/u_b9.png");
                g.setColor(255, 255, 255);
                if (index == 2) {
                    // Cost is a percentage of the hero's maximum plus a base: 10 percent of 250
                    // max mp plus 5 gives 30.
                    int mpCost = items[row].mpCostPercent * p.maxMp / 100 + items[row].mpCostBase;
                    int spiritCost = items[row].spiritCostPercent * p.maxSpirit / 100 + items[row].spiritCostBase;
                    renderer.drawRegion(iconsheet, 26, 0, 13, iconsheet.getHeight(), 0, 286 + offX2, 139 + offY2, 0);
                    drawIconAt(g, 4, 0, toGlyphIndices(String.valueOf(Math.abs(mpCost))), 262 + offX, 140 + offY, 0);
                    renderer.drawRegion(iconsheet, 13, 0, 13, iconsheet.getHeight(), 0, 248 + offX, 139 + offY, 0);
                    drawIconAt(g, 4, 0, toGlyphIndices(String.valueOf(Math.abs(spiritCost))), 299 + offX2, 140 + offY2, 0);
                } else if (index == 1) {
                    renderer.drawRegion(iconsheet, 52, 0, 13, iconsheet.getHeight(), 0, 286, 139 + offY, 0);
                    drawIconAt(g, 4, 0, toGlyphIndices(String.valueOf(items[row].count)), 301, 141 + offY2, 0);
                }
            }
            if (top > 0) {
                drawArrowButton(g, 249, listY - 8, 2);
            }
            // The down arrow is based on two visible rows.
            if (top + 2 < items.length) {
                drawArrowButton(g, 249, listY + 43, 4);
            }
            renderer.flush();
            Platform.waitFrame();
        }
        return equipmentItem;
    }

    /**
     * Discount shop list over the battle background: five rows with names and prices, a
     * description ticker, and confirm opening the trade box in mode 5; only cancel leaves.
     */
    public static void showDiscountList(Hero p, Goods[] items) {
        if (Platform.discountLevel > 1) {
            setTitleText("当前折扣7折");
        } else {
            setTitleText("未购买打折卡");
        }
        int boxY = 35;
        int boxW = 240;
        int boxX = 40;
        int boxH = 185;
        int rowH = 24;
        int rows = 5;
        Graphics g = Platform.graphics;
        int flashTick = 0;
        int descTick = 0;
        // Names, price strings and description lines are prepared once, since the list does not
        // change while open.
        String[] lines = new String[items.length];
        String[] prices = new String[items.length];
        String[][] descLines = new String[items.length][];
        for (int i = 0; i < items.length; ++i) {
            lines[i] = items[i].name;
            prices[i] = new StringBuffer().append(String.valueOf(items[i].price)).append('两').toString();
            descLines[i] = TextUtil.splitLines(items[i].description, '|', 212);
        }
        int cursor = 0;
        int top = 0;
        int done = 0;
        while (done == 0) {
            KeyInput.updateKeys();
            if (KeyInput.isConfirmPressed()) {
                tradeItem(g, 5, items[cursor]);
            } else if (KeyInput.isCancelPressed()) {
                done = 1;
            } else if (KeyInput.isKeyHeld(1)) {
                if (KeyInput.isKeyRepeated(1) && cursor > 0) {
                    descTick = 0;
                    if (--cursor < top) {
                        top--;
                    }
                }
            } else if (KeyInput.isKeyHeld(16) && KeyInput.isKeyRepeated(16) && cursor < lines.length - 1) {
                descTick = 0;
                cursor++;
                // The window scrolls once the cursor is more than four rows below the top, keeping
                // five rows visible.
                if (cursor - top > 4 && top < lines.length - 1) {
                    top++;
                }
            }
            KeyInput.clearKeys();
            drawBackgroundAndHud(g, true);
            drawBox(g, 1, boxX, boxY, boxW, boxH, -1, new int[]{5319177, 11898972, 8732928, 15658706});
            flashTick++;
            drawBox(g, 1, 44, 186, 232, 30, 6055250, new int[]{8357494});
            g.setColor(16777215);
            // Ticker restarts whenever the cursor moves because descTick is reset.
            drawScrollableList(g, descTick++, descLines[cursor], 47, 190, 226, 23);
            if (top > 0) {
                drawArrowButton(g, 160, 40, 2);
            }
            if (top + rows < lines.length) {
                drawArrowButton(g, 160, 168, 4);
            }
            // All five row boxes are drawn even when the list is shorter; text appears only for
            // existing items.
            for (int i = 0; i < rows; ++i) {
                if (cursor != top + i) {
                    drawBox(g, 1, 47, 50 + i * rowH, 225, 21, -8, new int[]{7168064});
                    g.setColor(3808256);
                } else {
                    drawBox(g, 1, 46, 50 + i * rowH - 1, 227, 23, -8, new int[]{16711509, 7168064});
                    g.setColor(16645971);
                }
                if (top + i < lines.length) {
                    renderer.drawString(g, lines[top + i], 54, 50 + i * rowH + 11, 6);
                    renderer.drawString(g, prices[top + i], 266, 50 + i * rowH + 11, 10);
                }
            }
            renderer.flush();
            Platform.waitFrame();
        }
    }

    /**
     * Redraws the battle background and HUD for count frames; 0 draws nothing.
     */
    public static void flushFrames(int count) {
        for (int i = 0; i < count; ++i) {
            drawBackgroundAndHud(Platform.graphics, true);
            renderer.flush();
            Platform.waitFrame();
        }
    }

    /**
     * Draws the battle background (flash colour or tiled image shifted by the shake), updates
     * Effects.current, then draws the bottom panel and title.
     */
    public static void drawBackground(Graphics g) {
        int[] offsets = {15, 0, -9, 0, 6, 0, -3};
        // The counter drops on every call, so startFlash(2, c) flashes on the second and fourth
        // calls only.
        if (flashTicks-- > 0 && flashTicks % 2 == 0) {
            g.setColor(flashColor);
            g.fillRect(0, 0, 320, 240);
        } else {
            int startx = 0;
            int starty = 0;
            // Offsets are read after the increment: shake frames 1 to 7 use 0, -9, 0, 6, 0, -3,
            // 15, then the shake ends.
            if (shakeTick++ < offsets.length) {
                if (shakeX) {
                    startx += offsets[shakeTick % offsets.length];
                }
                if (shakeY) {
                    starty += offsets[shakeTick % offsets.length];
                }
            }
            int w = backgroundImage.getWidth();
            // The background image is tiled across the width from the shaken y.
            for (int x = 0; x < 320 / w; ++x) {
                g.drawImage(backgroundImage, startx + x * w, starty, 0);
            }
        }
        // Effects update after the background and before the panels, so effects sit between them.
        Effects.current.update();
        drawBottomPanel(Platform.graphics);
        drawTitleText(g);
    }

    /**
     * Background plus the party gauges row.
     */
    public static void drawBackgroundAndHud(Graphics g, boolean flag) {
        drawBackground(g);
        drawHeroBarsOverview(Platform.graphics, flag);
    }

    /**
     * Two framed boxes covering the bottom 80 px of the screen.
     */
    public static void drawBottomPanel(Graphics g) {
        int w = 320;
        int h = 80;
        drawBox(g, 0, 0, 240 - h, w, h, 11964507, new int[]{5384713});
        drawBox(g, 1, 2, 240 - h + 2, w - 4, h - 4, -1, new int[]{5384713, 15593426});
    }

    public static void setShakeEnabled(boolean shake) {
        shakeEnabled = shake;
    }

    /**
     * Starts a 500 ms vibration and restarts the shake sequence on the chosen axes.
     */
    public static void startShake(boolean horizontal, boolean vertical) {
        TextUtil.vibrate(500);
        shakeTick = 0;
        shakeY = vertical;
        shakeX = horizontal;
    }

    /**
     * Doubled because drawBackground flashes only on every second call.
     */
    public static void startFlash(int ticks, int color) {
        flashColor = color;
        flashTicks = ticks * 2;
    }

    /**
     * Places a particle anew by mode: 0 starts in a band one area height above the area and falls,
     * 1 and 2 start in a band below and rise, 3 starts at the centre with a random velocity, 6
     * sits at a random point. Modes 4 and 5 are placed by updateParticlesB.
     */
    private static void resetParticle(int index) {
        switch (particleMode) {
            case 0:
            case 1:
            case 2:
                // Horizontal start is within the area's width and horizontal drift comes from
                // TextUtil.randomRange(-1, 1).
                particles[index][0] = (short) (particleArea[0] + TextUtil.random(particleArea[2]));
                particles[index][2] = (short) TextUtil.randomRange(-1, 1);
                if (particleMode == 0) {
                    // Mode 0 falls with a speed from TextUtil.randomRange(1, 2).
                    particles[index][1] = (short) (particleArea[1] - particleArea[3] + TextUtil.random(particleArea[3]));
                    particles[index][3] = (short) TextUtil.randomRange(1, 2);
                    break;
                }
                // Modes 1 and 2 rise with a speed from TextUtil.randomRange(-1, -2).
                particles[index][1] = (short) (particleArea[1] + particleArea[3] + TextUtil.random(particleArea[3]));
                particles[index][3] = (short) TextUtil.randomRange(-1, -2);
                break;
            case 3:
                // Each velocity component gets a magnitude from TextUtil.randomRange(1, 4) and a
                // sign from TextUtil.random(1).
                particles[index][0] = (short) (particleArea[0] + particleArea[2] / 2);
                particles[index][1] = (short) (particleArea[1] + particleArea[3] / 2);
                particles[index][2] = (short) (TextUtil.randomRange(1, 4) * (TextUtil.random(1) > 0 ? 1 : -1));
                particles[index][3] = (short) (TextUtil.randomRange(1, 4) * (TextUtil.random(1) > 0 ? 1 : -1));
                break;
            case 6:
                particles[index][0] = (short) (particleArea[0] + TextUtil.random(particleArea[2]));
                particles[index][1] = (short) (particleArea[1] + TextUtil.random(particleArea[3]));
                particles[index][2] = 0;
                particles[index][3] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Sets up count particles in area, all placed through resetParticle; the area array is kept,
     * not copied.
     */
    public static void startParticles(int mode, int imageColumn, int count, int[] area) {
        particleMode = mode;
        particleCount = count;
        particleArea = area;
        // Particle cells are 7 px wide, so the column picks the source x in u_lizi.
        particleSrcX = imageColumn * 7;
        particleSrcY = 0;
        particles = new short[particleCount][4];
        for (int i = 0; i < particleCount; ++i) {
            resetParticle(i);
        }
    }

    /**
     * After this the update methods need a new startParticles.
     */
    public static void clearParticles() {
        particleArea = null;
        particles = null;
    }

    /**
     * Moves and draws the title-screen particles from ui_27, cycling through five 7x7 cells by
     * index; tick is not used.
     */
    public static void updateParticlesA(Graphics g, int tick) {
        Image img = Platform.loadImage("/ui_27.png");
        for (int i = 0; i < particleCount; ++i) {
            particles[i][0] += particles[i][2];
            // In mode 2 a particle in the lower half of the area climbs 3 px per frame, then
            // continues at its own speed.
            if (2 == particleMode && particles[i][1] > particleArea[1] + particleArea[3] / 2) {
                particles[i][1] -= 3;
            } else {
                particles[i][1] += particles[i][3];
            }
            // A particle leaving the sides is replaced; one above the top is replaced in modes 1
            // and 2, and one below the bottom in mode 0. Particles in the band they start from
            // stay until they drift in.
            if (particles[i][0] >= particleArea[0] && particles[i][0] + 7 <= particleArea[0] + particleArea[2]) {
                if (particles[i][1] < particleArea[1]) {
                    if (particleMode == 1 || particleMode == 2) {
                        resetParticle(i);
                    }
                } else if (particles[i][1] + 7 > particleArea[1] + particleArea[3] && particleMode == 0) {
                    resetParticle(i);
                }
            } else {
                resetParticle(i);
            }
            // Every particle is drawn, including those still outside the area.
            renderer.drawRegion(img, i % 5 * 7, 0, 7, 7, 0, particles[i][0], particles[i][1], 0);
        }
    }

    /**
     * Moves and draws showcase particles from u_lizi; unlike updateParticlesA, drifting particles
     * are drawn only while fully inside the area, and modes 4 and 5 orbit around fixed centres.
     */
    public static void updateParticlesB(Graphics g, int tick) {
        Image img = Platform.loadImage("/u_lizi.png");
        for (int i = 0; i < particleCount; ++i) {
            switch (particleMode) {
                case 0:
                case 1:
                case 2:
                    particles[i][0] += particles[i][2];
                    if (2 == particleMode && particles[i][1] > particleArea[1] + particleArea[3] / 2) {
                        particles[i][1] -= 3;
                    } else {
                        particles[i][1] += particles[i][3];
                    }
                    // The same recycling rules as updateParticlesA; any particle not fully inside
                    // skips drawing this frame.
                    if (particles[i][0] >= particleArea[0] && particles[i][0] + 7 <= particleArea[0] + particleArea[2]) {
                        if (particles[i][1] < particleArea[1]) {
                            if (particleMode != 1 && particleMode != 2) {
                                continue;
                            }
                            resetParticle(i);
                            continue;
                        }
                        if (particles[i][1] + 7 > particleArea[1] + particleArea[3]) {
                            if (particleMode == 0) {
                                resetParticle(i);
                            }
                            continue;
                        }
                        break;
                    }
                    resetParticle(i);
                    continue;
                case 3:
                    particles[i][0] += particles[i][2];
                    particles[i][1] += particles[i][3];
                    // Mode 3 particles are replaced as soon as they leave the area.
                    if (particles[i][0] >= particleArea[0] && particles[i][1] >= particleArea[1] && particles[i][0] + 7 <= particleArea[0] + particleArea[2]
                            && particles[i][1] + 7 <= particleArea[1] + particleArea[3]) {
                        break;
                    }
                    resetParticle(i);
                    continue;
                case 4: {
                    // Mode 4 places particles on a curve around 160, contentY + 44, spread over 72
                    // tick units by index.
                    int x = TextUtil.sin(tick + i * 72 / particleCount) / 6;
                    int y = TextUtil.cos(tick + i * 72 / particleCount) / 6;
                    // Particles whose index mod 7 is 0 or 1 are neither moved nor drawn.
                    if (i % 7 < 2) {
                        continue;
                    }
                    particles[i][0] = (short) (x + 160);
                    particles[i][1] = (short) (y + contentY + 44);
                    break;
                }
                case 5: {
                    int phase = i * 3;
                    // Mode 5 shrinks the radius by 3 per index from 80, scaled by >> 8, around
                    // 160,120.
                    particles[i][0] = (short) ((TextUtil.sin(tick + phase) * (80 - phase) >> 8) + 160);
                    particles[i][1] = (short) ((TextUtil.cos(tick + phase) * (80 - phase) >> 8) + 120);
                    break;
                }
                default:
                    break;
            }
            // In mode 0 even-numbered particles are drawn as 7x3 strips, the rest as full 7x7
            // cells.
            if (particleMode == 0 && i % 2 == 0) {
                renderer.drawRegion(img, particleSrcX, particleSrcY, 7, 3, 0, particles[i][0], particles[i][1], 0);
            } else {
                renderer.drawRegion(img, particleSrcX, particleSrcY, 7, 7, 0, particles[i][0], particles[i][1], 0);
            }
        }
    }
}
