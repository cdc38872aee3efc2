import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class TextUtil {
    /**
     * Purchase page titles and success messages by feature: 0 multi exp, 1 money, 7 flying, 9
     * discount card.
     */
    public static final String[] featureNames = {"购买多倍经验|", "购买金钱|", null, null, null, null, null, "购买御剑飞行|", null, "购买打折卡片|"};
    public static final String[] featureMessages = {"经验倍数已经翻倍!", "获得金钱5000两!", null, null, null, null, null, "御剑飞行已经开启!", null, "打折卡已经开启|购买物品享受7折"};
    public static boolean musicOn = true;
    public static int currentMusic = -1;
    public static String channelId = null;
    static Player musicPlayer;
    private static int playingMusic = -1;
    private static Hashtable texts;
    private static Random rand = new Random();

    /**
     * Steps past either end come in at the other end: wrap(5, 0, 4) is 0, wrap(-1, 0, 4) is 4.
     */
    public static int wrap(int v, int min, int max) {
        int range = max - min + 1;
        if (range <= 0) {
            return min;
        }
        int off = (v - min) % range;
        if (off < 0) {
            off += range;
        }
        return min + off;
    }

    public static int clamp(int v, int min, int max) {
        if (v > max) {
            v = max;
        }
        if (v < min) {
            v = min;
        }
        return v;
    }

    // 0..n inclusive
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return rand.nextInt(n + 1);
    }

    // a..b inclusive, in either order
    public static int randomRange(int a, int b) {
        return Math.min(a, b) + random(Math.abs(b - a));
    }

    /**
     * 72 steps make a turn; the result is scaled by 256, so sin(18) is 256.
     */
    public static int sin(int a) {
        return (int) Math.floor(Math.sin(a * Math.PI / 36) * 256 + 0.5);
    }

    public static int cos(int a) {
        return sin(a + 18);
    }

    /**
     * Entry i is from + (to - from) * i / n in each channel, so entry 0 is from and to itself is
     * never reached.
     */
    public static int[] buildGradient(int n, int from, int to) {
        int[] colors = new int[n];
        for (int i = 0; i < n; ++i) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = from >> shift & 0xFF;
                int b = to >> shift & 0xFF;
                color |= (a + (b - a) * i / n & 0xFF) << shift;
            }
            colors[i] = color;
        }
        return colors;
    }

    /**
     * Breaks the text at sep and before a character that would pass width in KeyInput.font.
     * '#RRGGBB' colour codes stay in the line and take no width. A null or empty text gives no
     * lines.
     */
    public static String[] splitLines(String text, char sep, int width) {
        Vector lines = new Vector();
        if (text != null) {
            StringBuffer line = new StringBuffer();
            int lineW = 0;
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch == sep) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineW = 0;
                } else if (ch == '#' && i + 7 <= text.length()) {
                    line.append(text.substring(i, i + 7));
                    i += 6;
                } else {
                    int charW = KeyInput.font.charWidth(ch);
                    if (lineW + charW > width && lineW > 0) {
                        lines.addElement(line.toString());
                        line.setLength(0);
                        lineW = 0;
                    }
                    line.append(ch);
                    lineW += charW;
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int fill, int edge, int anchor) {
        g.setColor(edge);
        Platform.canvas.drawString(g, s, x - 1, y, anchor);
        Platform.canvas.drawString(g, s, x + 1, y, anchor);
        Platform.canvas.drawString(g, s, x, y - 1, anchor);
        Platform.canvas.drawString(g, s, x, y + 1, anchor);
        g.setColor(fill);
        Platform.canvas.drawString(g, s, x, y, anchor);
    }

    public static void drawShadowedString(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        Platform.canvas.drawString(g, s, x + 1, y + 1, anchor);
        g.setColor(color);
        Platform.canvas.drawString(g, s, x, y, anchor);
    }

    /**
     * Texts come from /texts.txt, one "id=text" a line: 0 help, 1 about, 2 the payment notice, 20
     * the game-centre address, 21 the more-games address.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = TextUtil.class.getResourceAsStream("/texts.txt");
                byte[] buf = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end).trim();
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        texts.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1));
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Asks the billing service for feature f; true only when it reports the payment made.
     */
    public static boolean pay(int f) {
        return BillingService.service.pay(f);
    }

    public static boolean hasMoreGames() {
        return "true".equals(Platform.midlet.getAppProperty("More-Games"));
    }

    /**
     * Returns true when the MIDlet must close before the platform can open the address.
     */
    public static boolean openLink(String url, boolean exit) {
        try {
            return Platform.midlet.platformRequest(url) && exit;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    /**
     * Plays /mN.mid. While music is off it only records n, so turning music on plays it.
     */
    public static void playMusic(int n, boolean loop) {
        currentMusic = n;
        if (!musicOn || playingMusic == n && musicPlayer != null) {
            return;
        }
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(TextUtil.class.getResourceAsStream(new StringBuffer().append("/m").append(n).append(".mid").toString()), "audio/midi");
            musicPlayer.realize();
            musicPlayer.setLoopCount(loop ? -1 : 1);
            musicPlayer.start();
            playingMusic = n;
        } catch (Exception e) {
            musicPlayer = null;
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
            musicPlayer.close();
            musicPlayer = null;
        }
        playingMusic = -1;
    }

    public static void vibrate(int ms) {
        Display.getDisplay(Platform.midlet).vibrate(ms);
    }

    public static void release(Object[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
    }
}
