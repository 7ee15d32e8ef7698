/*
 * Keeps a panel's position and size in a property array and a list of text items, and paints the
 * panel with each item drawn under the one before it, starting one padding below the top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A message box: a panel at properties 9, 10, 11 and 12 (x, y, width, height) with its text
 * items inside, one under the other, in the font of property 13.
 */
public final class DialogBox {

    // the space between the panel's edge and its items
    public static final int PADDING = 11;

    public int styleId;
    /**
     * Only indices 9 to 12 are read here, by paint; the others are stored for callers.
     */
    public final int[] properties = new int[16];
    private final int[] attributes = new int[16];
    final Vector items = new Vector();

    public void setProperty(int key, int value) {
        properties[key] = value;
    }

    public void setAttribute(int key, int value) {
        attributes[key] = value;
    }

    public void addItem(TextItem item) {
        items.addElement(item);
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public void paint(Graphics g) {
        // Right and bottom come from width and height: with x 16 and width 208, right is 224 and
        // items may reach 213.
        int x = properties[9], y = properties[10], right = x + properties[11], bottom = y + properties[12];
        Game.drawPanel(g, x, y, right, bottom, true, true);
        int itemY = y + PADDING;
        for (int i = 0; i < items.size(); i++) {
            TextItem item = (TextItem) items.elementAt(i);
            item.draw(x + PADDING, itemY, right - PADDING, bottom - PADDING);
            // Each item starts where the previous one's height ends; nothing here stops an item
            // from passing the bottom edge.
            itemY += item.getHeight();
        }
    }
}
