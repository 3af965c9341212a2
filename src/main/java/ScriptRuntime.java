/*
 * Builds dialogue pages from a UTF-8 script text. readSource loads the whole text once and caches
 * it. start scans that text for one "@id" block and fills pages, running each task line through
 * Actor as it goes. next and draw then step through those pages and paint them. pages and page are
 * shared statics, so start must run before next or draw mean anything, and page reaching
 * pages.size() is how the end of a script shows.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the dialogue scripts of /scripts.txt, a plain UTF-8 text. A line "@id" starts script id and
 * every following line up to the next "@" line is one line of it; empty lines are skipped.
 * <ul>
 * <li>"text": a page; a '|' in it breaks the line.</li>
 * <li>"task T I N": offers task T with Actor.beginTask. Its result picks the tagged pages that
 * follow: 0 taken, -1 all slots busy, 1 held and not done, 2 goal met, 3 finished before. On 2 the
 * task is completed with Actor.completeTask and N of item I are handed over as its reward.</li>
 * <li>"=R text": a page shown only when the last task step's result was R.</li>
 * </ul>
 */
public class ScriptRuntime {
    /**
     * Whole script text, cached after the first read. It is set even when the read fails, so a
     * failure is never retried and leaves an empty or partial text.
     */
    public static String source;
    /**
     * Pages of the current script in order; start fills it and draw reads it.
     */
    public static Vector pages = new Vector();
    public static int page;

    /**
     * Loads script id and shows its first page. A script id the text does not hold has no pages.
     */
    public static void start(int id) {
        // Cleared first, so an id with no block leaves zero pages rather than the last script's.
        pages.removeAllElements();
        page = 0;
        String header = "@" + id;
        boolean inScript = false;
        // Starts at 0, so "=0" pages placed before any task line are kept.
        int result = 0;
        String text = readSource();
        int lineStart = 0;
        while (lineStart < text.length()) {
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0)
                lineEnd = text.length();
            // trim also strips a '\r' left by CRLF line ends, and an all-blank line becomes empty
            // and is skipped below.
            String line = text.substring(lineStart, lineEnd).trim();
            lineStart = lineEnd + 1;
            if (line.startsWith("@")) {
                // A later "@" line ends the wanted block, so only the first block with a matching
                // header is ever used.
                if (inScript)
                    break;
                // Exact match, so "@12" is not taken for id 1.
                inScript = line.equals(header);
            } else if (inScript && line.startsWith("task ")) {
                result = runTask(line);
            } else if (inScript && line.startsWith("=")) {
                // R runs from after '=' to the first space, so each tagged line needs one: "=2
                // Well done" keeps the page "Well done" when result is 2.
                int space = line.indexOf(' ');
                if (Integer.parseInt(line.substring(1, space)) == result)
                    pages.addElement(line.substring(space + 1));
            } else if (inScript && line.length() > 0) {
                pages.addElement(line);
            }
        }
    }

    /**
     * "task T I N": offers task T; a task whose goal is met is completed and pays N of item I.
     * Returns beginTask's result.
     */
    public static int runTask(String line) {
        // Fields are split at single spaces: for "task 3 20 2" first, second and third are 4, 6
        // and 9, giving task 3, item 20 and count 2.
        int first = line.indexOf(' ');
        int second = line.indexOf(' ', first + 1);
        int third = line.indexOf(' ', second + 1);
        short taskId = Short.parseShort(line.substring(first + 1, second));
        int result = Actor.beginTask(taskId);
        // Item and count are parsed only on result 2; every other result pays nothing.
        if (result == 2) {
            Actor.completeTask(taskId);
            Actor.addItem(Integer.parseInt(line.substring(second + 1, third)), (short) 0,
                    Integer.parseInt(line.substring(third + 1)), true);
        }
        return result;
    }

    public static String readSource() {
        if (source == null) {
            StringBuffer text = new StringBuffer();
            try {
                InputStream stream = ScriptRuntime.class.getResourceAsStream("/scripts.txt");
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                try {
                    int c;
                    while ((c = reader.read()) != -1)
                        text.append((char) c);
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                MainCanvas.showStatus(e.toString());
            }
            source = text.toString();
        }
        return source;
    }

    /**
     * Turns to the next page; the script has ended once page passes the last one.
     */
    public static void next() {
        // There is no upper bound here; draw and its callers compare page with pages.size().
        page++;
    }

    /**
     * A box over the top half of the view with the current page.
     */
    public static void draw(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight) {
        if (page >= pages.size())
            return;
        int top = viewY;
        g.setColor(0x000030);
        // The box is half the view's height, and drawRect takes width and height less one so the
        // outline falls on the filled area's last pixels.
        g.fillRect(viewX, top, viewWidth, viewHeight / 2);
        g.setColor(0xffffff);
        g.drawRect(viewX, top, viewWidth - 1, viewHeight / 2 - 1);
        MainCanvas.drawText(g, (String) pages.elementAt(page), viewX + 4, top + 4, viewWidth - 8);
    }
}
