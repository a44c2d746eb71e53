/*
 * Arranges its children in a grid with a set number of columns, filled row by row, and moves
 * keyboard focus between its cells. On each selection change it measures every column as its
 * widest child, or as an equal share of a fixed width, and every row as its tallest child. It then
 * anchors each child inside its cell by the item alignments. findNeighbor walks the same row-major
 * indices in four directions, wrapping by hWrap and vWrap and passing over children that cannot
 * take focus. Script attributes set and read back the column count, paddings, wrap modes and
 * alignments.
 */
package unnamed;

public final class FlowGridLayout extends ScrollContainer {
    
    /**
     * Gaps between neighbouring columns and rows; the layout adds one more pixel per step on top
     * of these.
     */
    private int itemHPadding = 0;
    private int itemVPadding = 0;
    /**
     * Cells per row; applyAttribute keeps it at 1 or more, which the divisions and modulo
     * operations on it rely on.
     */
    private int columns = 3;
    // 0 = on, 1 = off, 2 = flow
    private int hWrap = 0;
    // 0 = on, 1 = off, 2 = flow
    private int vWrap = 0;
    // 0 = left, 1 = right, 2 = center
    private int itemHAlign = 0;
    // 0 = top, 1 = middle, 2 = bottom
    private int itemVAlign = 0;
    
    /**
     * Creates a new FlowGridLayout
     */
    public FlowGridLayout(AppController context) {
        super(context);
        // The grid scrolls only vertically; horizontal scrolling is turned off from construction.
        horizontalScrollEnabled = false;
    }
    
    /**
     * Lays out every child again on each selection change: after super runs, cell sizes are
     * measured and each child is placed inside its cell by itemHAlign and itemVAlign.
     */
    public final void onSelectionChanged(int lastSelected) {
        super.onSelectionChanged(lastSelected);
        //
        // figure out the column widths and row heights
        // based on its children
        int[] colWidths = new int[columns];
        // Rows are rounded up, so 7 children in 3 columns give 3 rows, the last holding one child.
        int rows = children.size()/columns;
        if (children.size()%columns > 0) {
            rows++;
        }
        int[] rowHeights = new int[rows];
        columnWidths(colWidths);
        rowHeights(rowHeights, rows);
        //
        int x = 0;
        int y = 0;
        int col = 0;
        int row = 0;
        // rect is the cell as x, y, width, height; dim carries only the child's width and height
        // in slots 2 and 3, its first two slots stay 0.
        int[] rect = new int[] {0, 0, 0, 0};
        int[] dim = new int[] {0, 0, 0, 0};
        int[] result = null;
        UiComponent child;
        int rowHeight = 0;
        int colWidth = 0;
        for (int a = 0; a<children.size(); a++) {
            colWidth = colWidths[col];
            rowHeight = rowHeights[row];
            // skip components while either dimension of this cell is 0
            if (colWidth <= 0 || rowHeight <= 0) { 
                // The grid position still advances, so the skipped child keeps its old x and y and
                // later children stay in their own cells.
                col++;
                if (col == columns) {
                    row++;
                    col = 0;
                    x = 0;
                    y += rowHeight+1+itemVPadding;
                }
                else {
                    x += colWidth+1+itemHPadding;
                }
                continue;
            }
            child = (UiComponent)children.elementAt(a);
            rect[0] = x;
            rect[1] = y;
            rect[2] = colWidth;
            rect[3] = rowHeight;
            dim[2] = child.width;
            dim[3] = child.height;
            // The first two entries of the result become the child's top-left position.
            result = UiComponent.computeAnchorPosition(dim, itemHAlign, itemVAlign, rect);
            child.x = result[0];
            child.y = result[1];
            col++;
            if (col == columns) {
                row++;
                col = 0;
                x = 0;
                // Completing a row returns x to 0 and moves y down by the row height plus one
                // pixel plus itemVPadding.
                y += rowHeight+1+itemVPadding;
            }
            else {
                // Each step adds the column width, one pixel and itemHPadding; with widths 40 and
                // 50 and padding 2, columns start at x 0, 43 and 96.
                x += colWidth+1+itemHPadding;
            }
        }
    }
    
    /**
     * Fills colWidths when it is not null and returns the total width including paddings. With a
     * fixed width each column gets an equal share of what the paddings leave, e.g. width 100, 3
     * columns and padding 5 give 30 each; otherwise each column takes its widest child.
     */
    private int columnWidths(int[] colWidths) {
        int w;
        int maxW = 0;
        int total = 0;
        int idx = 0;
        
        if (widthSpecified) {
            total = width;
            if (colWidths != null) {
                w = (width-(columns-1)*itemHPadding)/columns;
                for (int i=0; i<columns; i++) {
                    colWidths[i] = w;
                }
            }
        }
        else {
            int i = 0;
            // Scans one column at a time through indices i, i+columns and so on; once the step
            // passes the last child the column maximum is stored and the scan restarts at the next
            // column. With fewer children than columns the loop stops early and the remaining
            // columns keep 0.
            while (i<columns && idx<children.size()) {
                UiComponent ctrl = (UiComponent)children.elementAt(idx);
                w = ctrl.width;
                if (w>maxW) {
                    maxW = w;
                }
                idx += columns;
                if (idx >= children.size()) {
                    if (colWidths != null) {
                        colWidths[i] = maxW;
                    }
                    total += maxW;
                    maxW = 0;
                    i++;
                    idx = i;
                }
            }
            total += (columns-1)*itemHPadding;
        }
        return total;
    }
    
    /**
     * Stores the tallest child of each row and returns their sum plus the paddings between rows;
     * rows must be the rounded-up row count, since a row closes after each multiple of columns
     * children or after the last child.
     */
    private int rowHeights(int[] rowHeights, int rows) {
        int h;
        int maxH = 0;
        int total = 0;
        int idx = 0;
        int i = 0;
        while (i<rows) {
            UiComponent ctrl = (UiComponent)children.elementAt(idx);
            h = ctrl.height;
            if (h>maxH) {
                maxH = h;
            }
            idx++;
            if (idx % columns == 0 || idx >= children.size()) {
                if (rowHeights != null) {
                    rowHeights[i] = maxH;
                }
                total += maxH;
                maxH = 0;
                i++;
            }
        }
        return total += (rows-1)*itemVPadding;
    }
    
    /**
     * Returns the nearest focusable child from the selected one in the given direction, or null.
     * Children that cannot take focus are stepped over in the same direction; the search ends when
     * a step yields -1, stays on the current index or comes back to the selected one.
     */
    public final UiComponent findNeighbor(int targetDirection) {
        int next = -1;
        boolean found = false;
        int startIdx = selectedIndex;
        int idx = startIdx;
        // next = next logical index of this flow grid
        // idx = current index as supplied by this flow grid
        while (!found) {
            // first adjust next by targetDirection
            switch (targetDirection) {
                case -4: // right
                    next = idx+1;
                    // flow runs on into the next row, and from the last child back to index 0.
                    if (hWrap == 2) {
                        if (next>=children.size()) {
                            next = 0;
                        }
                    }
                    else if (hWrap == 0) {
                        // on wraps within the same row: with 3 columns, moving right from index 5
                        // goes to 3.
                        int row = idx/columns;
                        if (next>=children.size() || next/columns != row) {
                            next = row*columns;
                        }
                    }
                    else if (hWrap == 1) {
                        // off gives -1 at the end of a row, which ends the search.
                        int row = idx/columns;
                        if (next>=children.size() || next/columns != row) {
                            next = -1;
                        }
                    }
                    break;
                case -3: // left
                    next = idx-1;
                    if (hWrap == 2) {
                        if (next<0) {
                            next = children.size()-1;
                        }
                    }
                    else if (hWrap == 0) {
                        int row = idx/columns;
                        if (next<0 || next/columns != row) {
                            // Wraps to the last cell of the row; in a short final row, e.g. 7
                            // children in 3 columns, moving left from 6 lands on 6 itself, so the
                            // search ends with null.
                            next = ((row+1)*columns)-1;
                            if (next >= children.size()) { // special handling for final row
                                next = children.size()-1;
                            }
                        }
                    }
                    else if (hWrap == 1) {
                        int row = idx/columns;
                        if (next<0 || next/columns != row) {
                            next = -1;
                        }
                    }
                    break;
                case -2: // down
                    next = idx+columns;
                    if (vWrap == 2) {
                        if (next>=children.size()) {
                            // With "flow", moving down past the bottom goes to the top of the next
                            // column, and from the last column back to column 0. For example, with
                            // 3 columns and 7 children, index 5 goes to 0. With fewer children
                            // than columns, the last child goes back to 0.
                            next = (idx%columns)+1;
                            next = next % Math.min(columns, children.size());
                        }
                    }
                    else if (vWrap == 0) {
                        // on returns to the top of the same column.
                        if (next>=children.size()) {
                            next = idx%columns;
                        }
                    }
                    else if (vWrap == 1) {
                        if (next>=children.size()) {
                            next = -1;
                        }
                    }
                    break;
                case -1: // up
                    next = idx-columns;
                    if (vWrap == 2) {
                        // wrap upwards past the first row into
                        // the previous column
                        int rows = rowCount();
                        // With 3 columns and 7 children (3 rows), moving up from index 1 gives 6,
                        // the bottom of column 0, while index 0 gives 8, which does not exist, so
                        // 5.
                        if (next<0) {
                            // Index 0 yields -columns; resetting it to 0 makes the formula below
                            // land on the last cell of the grid.
                            if (next == -columns) {
                                next += columns;
                            }
                            next = (rows*columns)+next-1;
                        }
                        // A missing cell in a short last row sends the move one row higher.
                        if (next>=children.size()) {
                            next-=columns;
                        }
                    }
                    else if (vWrap == 0) {
                        int rows = rowCount();
                        // on goes to the bottom of the same column, one row higher when the last
                        // row has no cell there; with 3 columns and 7 children index 2 goes to 5.
                        if (next<0) {
                            next = (rows*columns)+next;
                            if (next>=children.size()) {
                                next-=columns;
                            }
                        }
                    }
                    else if (vWrap == 1) {
                        if (next<0) { 
                            next = -1;
                        }
                    }
                    break;
                default:
                    break;
            }
            // verify that the next selected component
            // is focusable
            if (next != -1 && next != idx && next != selectedIndex) {
                UiComponent nextComp = (UiComponent)children.elementAt(next);
                if (nextComp.canFocus()) {
                    return nextComp;
                }
                else {
                    // keep moving in the same direction in attempt to 
                    // find a focusable neighbor
                    idx = next;
                    continue;
                }
            }
            found = true;
        }
        // there appears to be no suitable focusable neighbor
        return null;
    }
    
    /**
     * Same rounded-up row count as the layout uses.
     */
    private int rowCount() {
        int rows = children.size()/columns;
        if (children.size()%columns > 0) {
            rows++;
        }
        return rows;
    }

    /**
     * Applies a script attribute, returning true when handled here and otherwise deferring to
     * super. Wrap values other than off and flow fall back to on, and unknown alignments to left
     * or top.
     */
    public final boolean applyAttribute(String attribute, ScriptValue value) {
        if ("columns".equals(attribute)) {
            columns = value.toInt();
            if (columns < 1) {
                columns = 1;
            }
            return true;
        }
        if ("itemhpadding".equals(attribute)) {
            itemHPadding = value.toInt();
            return true;
        }
        if ("itemvpadding".equals(attribute)) {
            itemVPadding = value.toInt();
            return true;
        }
        if ("hwrap".equals(attribute)) {
            String stringValue = value.toString();
            if (stringValue.equals("off")) {
                hWrap = 1;
            }
            else if (stringValue.equals("flow")) {
                hWrap = 2;
            }
            else {
                hWrap = 0;
            }
            return true;
        }
        if ("vwrap".equals(attribute)) {
            String stringValue = value.toString();
            if (stringValue.equals("off")) {
                vWrap = 1;
            }
            else if (stringValue.equals("flow")) {
                vWrap = 2;
            }
            else {
                vWrap = 0;
            }
            return true;
        }
        if ("itemhalign".equals(attribute)) {
            if ("center".equals(value.toString())) {
                itemHAlign = 2;
            }
            else if ("right".equals(value.toString())) {
                itemHAlign = 1;
            }
            else {
                itemHAlign = 0;
            }
            return true;
        }
        if ("itemvalign".equals(attribute)) {
            if ("middle".equals(value.toString())) {
                itemVAlign = 1;
            }
            else if ("bottom".equals(value.toString())) {
                itemVAlign = 2;
            }
            else {
                itemVAlign = 0;
            }
            return true;
        }
        return super.applyAttribute(attribute, value);
    }
    
    /**
     * Writes the current setting into targetValue using the same strings and numbers
     * applyAttribute accepts, deferring other names to super.
     */
    public final boolean applySubclassAttribute(String attribute, ScriptValue targetValue) {
        if ("columns".equals(attribute)) {
            targetValue.setInt(columns);
            return true;
        }
        if ("itemhpadding".equals(attribute)) {
            targetValue.setInt(itemHPadding);
            return true;
        }
        if ("itemvpadding".equals(attribute)) {
            targetValue.setInt(itemVPadding);
            return true;
        }
        if ("hwrap".equals(attribute)) {
            if (hWrap == 1) {
                targetValue.setString("off");
            }
            else if (hWrap == 2) {
                targetValue.setString("flow");
            }
            else {
                targetValue.setString("on");
            }
            return true;
        }
        if ("vwrap".equals(attribute)) {
            if (vWrap == 1) {
                targetValue.setString("off");
            }
            else if (vWrap == 2) {
                targetValue.setString("flow");
            }
            else {
                targetValue.setString("on");
            }
            return true;
        }
        if ("itemhalign".equals(attribute)) {
            if (itemHAlign == 2) {
                targetValue.setString("center");
            }
            else if (itemHAlign == 1) {
                targetValue.setString("right");
            }
            else {
                targetValue.setString("left");
            }
            return true;
        }
        if ("itemvalign".equals(attribute)) {
            if (itemVAlign == 1) {
                targetValue.setString("middle");
            }
            else if (itemVAlign == 2) {
                targetValue.setString("bottom");
            }
            else {
                targetValue.setString("top");
            }
            return true;
        }
        return super.applySubclassAttribute(attribute, targetValue);
    }
    
    /**
     * For a last-column item no wider than the grid, returns true when it lies between scrollLeft
     * and the visible right edge, which is width less rightReserve and padding; every other case
     * goes to super. With 3 columns, indices 2, 5 and 8 are last-column items.
     */
    public final boolean isFullyVisibleX(UiComponent comp) {
        // items in the last column are checked against the right edge,
        // all others are subject to super
        if ((comp.getIndex()+1)%columns == 0 && width >= comp.width) {
            int right = scrollLeft+width-rightReserve-padding;
            if (scrollLeft >= 0) {
                if (right >= comp.x+comp.width) {
                    if (comp.x >= scrollLeft) {
                        return true;
                    }
                }
            }
            else {
                if (right >= comp.x+comp.width) {
                    if (comp.x >= scrollLeft) {
                        return true;
                    }
                }
            }
        }
        return super.isFullyVisibleX(comp);
    }
    
}
