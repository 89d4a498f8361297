import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * High-score screen. It shows the owner's score table (scoreNames and scoreValues, highest first,
 * five entries) and, after addEntry, lets the player enter a name for a new score: up and down step
 * the letter under the cursor, right or fire moves on to a new letter, the right soft key deletes
 * the last letter and the left soft key confirms. The confirmed entry joins the table, which is
 * written to record store "B" as one record per entry, a UTF name and an int score. All drawing
 * goes through the owner's callbacks; the left soft key on the table returns to the main menu.
 */
public final class Menu extends Canvas implements Runnable {

    /**
     * Bounds of the list area below the owner's title row.
     */
    public int left, top, width, height;

    /**
     * Horizontal extent of the texts and of the row buttons.
     */
    public int textX, textWidth, rowX, rowWidth;

    /**
     * Top of the content; the heading line is drawn at baseline and the first row at rowTop.
     */
    public int innerTop;
    private int baseline, rowTop;

    /**
     * Colours of the heading line, the row texts and the text of the entry just confirmed.
     */
    public int titleColor, itemColor, highlightColor;

    /**
     * Most table rows drawn at once.
     */
    public int visibleRows;

    /**
     * Row of the name box while a name is entered, and of the up and down hint arrows.
     */
    public int footerY, arrowY;

    private final GameView owner;
    private final Font font;
    private final int leftKey, rightKey;
    /**
     * Height of one row: lines of text plus the owner's margin above and below.
     */
    private final int rowHeight;

    /**
     * Name being entered; its last char is the letter under the cursor.
     */
    private final StringBuffer name = new StringBuffer();
    private int newScore;
    private boolean entering = false, cursorOn = true, refused = false;
    /**
     * Table row of the entry just confirmed, highlighted on the table; -1 for none.
     */
    private int newRow = -1;

    public Menu(final String title, final GameView owner, final Font font, final int leftKey, final int rightKey,
                final int lines, final int x, final int y, final int width, final int height) {
        setFullScreenMode(true);
        this.owner = owner;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        rowHeight = lines * font.getHeight() + (owner.getMenuMargin() << 1);
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        textX = x;
        textWidth = width;
        rowX = x;
        rowWidth = width;
        innerTop = y;
        baseline = y;
        rowTop = y + font.getHeight();
        titleColor = 0xFFFFFF;
        itemColor = 0xFFFFFF;
        highlightColor = 0;
        visibleRows = height / rowHeight;
        footerY = y + height - rowHeight;
        arrowY = y + height;
    }

    public void setBaseline(final int y) {
        baseline = y;
    }

    public void setRowTop(final int y) {
        rowTop = y;
    }

    /**
     * True when the score would enter the five: a free place, or more than the lowest entry.
     */
    public boolean qualifiesFor(final int score) {
        final int count = owner.scoreValues.size();
        return count < 5 || score > ((Integer) owner.scoreValues.elementAt(count - 1)).intValue();
    }

    /**
     * Starts entering a name for the score, with the first letter under the cursor.
     */
    public void addEntry(final int score) {
        newScore = score;
        name.setLength(0);
        name.append('A');
        entering = true;
        refused = false;
        newRow = -1;
    }

    /**
     * Blinks the cursor while a name is entered.
     */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        while (entering) {
            try {
                Thread.sleep(400);
            } catch (final InterruptedException ex) {
            }
            cursorOn = !cursorOn;
            repaint();
        }
    }

    protected void keyPressed(final int keyCode) {
        if (!entering) {
            if (keyCode == leftKey) {
                owner.returnToMenu();
            }
            return;
        }
        final int last = name.length() - 1;
        if (keyCode == leftKey) {
            confirm();
        } else if (keyCode == rightKey) {
            if (last >= 0) {
                name.setLength(last);
            }
        } else {
            final int action = getGameAction(keyCode);
            if (action == UP && last >= 0) {
                name.setCharAt(last, name.charAt(last) == 'Z' ? 'A' : (char) (name.charAt(last) + 1));
            } else if (action == DOWN && last >= 0) {
                name.setCharAt(last, name.charAt(last) == 'A' ? 'Z' : (char) (name.charAt(last) - 1));
            } else if ((action == RIGHT || action == FIRE) && name.length() < 8) {
                name.append('A');
            }
        }
        repaint();
    }

    /**
     * Refuses an empty name; otherwise puts the entry into the table in order, keeps five and
     * rewrites record store "B".
     */
    private void confirm() {
        refused = name.length() == 0;
        if (refused) {
            return;
        }
        int row = 0;
        while (row < owner.scoreValues.size() && ((Integer) owner.scoreValues.elementAt(row)).intValue() >= newScore) {
            row++;
        }
        owner.scoreNames.insertElementAt(name.toString(), row);
        owner.scoreValues.insertElementAt(new Integer(newScore), row);
        while (owner.scoreValues.size() > 5) {
            owner.scoreNames.removeElementAt(5);
            owner.scoreValues.removeElementAt(5);
        }
        newRow = row;
        entering = false;
        try {
            RecordStore.deleteRecordStore("B");
        } catch (final Exception ex) {
        }
        try {
            final RecordStore rs = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < owner.scoreValues.size(); i++) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final DataOutputStream os = new DataOutputStream(bytes);
                os.writeUTF((String) owner.scoreNames.elementAt(i));
                os.writeInt(((Integer) owner.scoreValues.elementAt(i)).intValue());
                rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            rs.closeRecordStore();
        } catch (final Exception ex) {
        }
    }

    protected void paint(final Graphics g) {
        // After returnToMenu this Menu is still current until MicroEmulator switches, and its
        // repaints land here: a Menu that its owner no longer holds has nothing to draw.
        if (owner.menu != this) {
            return;
        }
        owner.drawMenuScreen(g);
        g.setClip(0, 0, 208, 208);
        g.setFont(font);
        final int lineRight = textX + textWidth - owner.getMenuPadding();
        final int textLeft = textX + owner.getMenuPadding();
        if (entering) {
            g.setColor(titleColor);
            g.drawString(owner.getMenuLabel(5), textLeft, baseline, Graphics.TOP | Graphics.LEFT);
            g.setColor(itemColor);
            g.drawString(owner.getMenuLabel(1), textLeft, rowTop, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(newScore), lineRight, rowTop, Graphics.TOP | Graphics.RIGHT);
            g.drawString(owner.getMenuLabel(refused ? 9 : 6), textLeft, rowTop + rowHeight + owner.getMenuSpacing(),
                         Graphics.TOP | Graphics.LEFT);
            owner.drawBox(g, rowX, footerY, rowWidth, rowHeight);
            g.setColor(itemColor);
            final String typed = name.toString();
            final int nameX = rowX + (rowWidth - font.stringWidth(typed)) / 2;
            final int textY = footerY + owner.getMenuMargin();
            g.drawString(typed, nameX, textY, Graphics.TOP | Graphics.LEFT);
            // The cursor underlines the last letter, the one up and down change.
            if (cursorOn && typed.length() > 0) {
                final int letterWidth = font.charWidth(typed.charAt(typed.length() - 1));
                g.fillRect(nameX + font.stringWidth(typed) - letterWidth, textY + font.getHeight() - 1, letterWidth, 2);
            }
            g.fillTriangle(104 - 4, arrowY, 104 + 4, arrowY, 104, arrowY - 4);
            g.fillTriangle(104 - 4, arrowY + 2, 104 + 4, arrowY + 2, 104, arrowY + 6);
            owner.drawLeftBar(g, owner.getMenuLabel(2));
            owner.drawRightBar(g, owner.getMenuLabel(3));
            return;
        }
        g.setColor(titleColor);
        g.drawString(owner.getMenuLabel(0), textLeft, baseline, Graphics.TOP | Graphics.LEFT);
        g.drawString(owner.getMenuLabel(1), lineRight, baseline, Graphics.TOP | Graphics.RIGHT);
        final int rows = Math.min(visibleRows, owner.scoreValues.size());
        for (int i = 0; i < rows; i++) {
            final int y = rowTop + i * (rowHeight + owner.getMenuSpacing());
            owner.drawButton(g, rowX, y, rowWidth, rowHeight, false, i == newRow);
            g.setColor(i == newRow ? highlightColor : itemColor);
            g.drawString((i + 1) + ". " + owner.scoreNames.elementAt(i), textLeft, y + owner.getMenuMargin(),
                         Graphics.TOP | Graphics.LEFT);
            g.drawString(owner.scoreValues.elementAt(i).toString(), lineRight, y + owner.getMenuMargin(),
                         Graphics.TOP | Graphics.RIGHT);
        }
        owner.drawLeftBar(g, owner.getMenuLabel(10));
    }
}
