/*
 * Turns one page's characters, vector shapes and images into a layout, in an order where each step
 * depends on the last. First it detects tables and cleans up the shapes: stroke and fill pairs are
 * merged, shapes under images are marked hollow, and shapes that sit inside text lines are marked
 * transparent. Characters inside tables and filled shapes are then moved out of the page's flow
 * list into cells and shapes, and those are split into lines with underline ranges. The remaining
 * characters become lines and then blocks, each wrapped in a rounded shape. Rotated text is
 * flattened into horizontal shapes, and the result goes to info.addPage. The counters info.minTop
 * and info.defaultScale are shared across the page and give new shapes their order and
 * unusedIndex.
 */
package sydetec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import sydetec.LayoutUtil.PageLayout;
import sydetec.LayoutUtil.TextBlock;
import sydetec.LayoutUtil.TextChar;
import sydetec.LayoutUtil.TextLine;

/**
 * Analyzes PDF page layout elements including tables, shapes, and text positioning.
 */
public final class PageLayoutAnalyzer {

    public static final TextSpacer helper = new TextSpacer();
    
    /**
     * Analyzes a complete page and sets up layout data.
     * 
     * @param info Document info for output
     * @param page Page data to analyze
     * @throws Exception if analysis fails
     */
    public static void analyzePage(PptDocument info, LayoutUtil.PageData page) throws Exception {
        // chars is the page's own sortedChars list, not a copy, so the sorts, the y snapping and
        // the removals in assignCharsToShapes all change page.sortedChars in place.
        List<LayoutUtil.TextChar> chars = page.sortedChars;
        LayoutUtil.PageLayout pl = PptPageRenderer.TableDetector.detectTables(page);
        List<LayoutUtil.PathShape> shapes = pl.lines;
        
        // Merge duplicate/overlapping shapes
        if (shapes != null && shapes.size() >= 2) {
            // Sorting by draw order puts a stroke path next to the fill path drawn with it, which
            // lets the backward loop compare only adjacent pairs.
            shapes.sort(LayoutUtil.drawOrderComparator);
            
            // Iterate backwards to safely remove
            for (int i = shapes.size() - 1; i > 0; i--) {
                // Walking from the end means removing index i leaves i-1 valid, and the merged
                // survivor s2 is then compared with its own predecessor.
                LayoutUtil.PathShape s1 = shapes.get(i);
                LayoutUtil.PathShape s2 = shapes.get(i - 1);
                
                // A pair can merge only when exactly one of the two is filled. Each bound must
                // also differ by at most 3 units, for example a stroke at (10,10,100,20) and a
                // fill at (11,10,100,21). Vertical shapes, different line widths and shapes that
                // carry a path are never merged.
                boolean bMergeable = (s1.filled != s2.filled);
                
                // Stroke and fill may be separate paths but needs merge
                if (bMergeable && 
                    Math.abs(s1.x - s2.x) <= 3 &&
                    Math.abs(s1.y - s2.y) <= 3 &&
                    Math.abs(s1.width - s2.width) <= 3 &&
                    Math.abs(s1.height - s2.height) <= 3) {
                    
                    if (s1.vertical || s2.vertical) {
                        bMergeable = false;
                    } else if (s1.lineWidth != s2.lineWidth) {
                        bMergeable = false;
                    } else if (s1.path != null || s2.path != null) {
                        bMergeable = false;
                    }
                } else {
                    bMergeable = false;
                }
                
                if (bMergeable) {
                    // The earlier shape survives. A filled partner passes on sortKeyY and a
                    // stroked partner passes on sortKeyX; markUnderlines later reads these two
                    // fields as the fill and stroke colour.
                    if (s1.filled) {
                        s2.filled = true;
                        s2.sortKeyY = s1.sortKeyY;
                    } else {
                        s2.closed = true;
                        s2.sortKeyX = s1.sortKeyX;
                    }
                    shapes.remove(i);
                }
            }
        }
        
        // Mark shapes overlapped by images as hollow
        List<LayoutUtil.ImageShape> images = page.images;
        // A shape is hollow when an image intersects it and the image's zindex is above the
        // shape's order. Hollow shapes are skipped when characters are assigned to shapes.
        if (shapes != null && shapes.size() > 0 && images != null && images.size() > 0) {
            for (LayoutUtil.ImageShape image : images) {
                for (LayoutUtil.PathShape shape : shapes) {
                    if (image.intersects(shape) && image.zindex > shape.order) {
                        shape.hollow = true;
                    }
                }
            }
        }
        
        // Sort characters and group into lines
        chars.sort(LayoutUtil.TextChar.orderComparator);
        
        // This first line grouping exists only to snap y values and to test shapes against lines.
        // The chars are regrouped from scratch by splitLines once tables and shapes have taken
        // theirs.
        TextChar pre = null;
        int i;
        int len = chars.size();
        List<TextLine> lines = new ArrayList<TextLine>();
        TextLine line = new TextLine();
        lines.add(line);
        for (i = 0; i < len; i++) {
            TextChar c = chars.get(i);
            if (pre != null) {
                // Spans run from y - height up to y, so y acts as the bottom edge. A line breaks
                // when the new char is wholly above or wholly below the previous one by at least 2
                // units. For example, pre y=100, h=10 gives 90..100, and c y=115, h=10 gives ntop
                // 105; since 103 >= 100, a new line starts.
                int top = pre.y - pre.height;
                int bottom = pre.y;
                int ntop = c.y - c.height;
                int nbottom = c.y;
                
                if (top - 2 >= nbottom || ntop - 2 >= bottom) {
                    line = new LayoutUtil.TextLine();
                    lines.add(line);
                }
            }
            // Spaces do not become the reference char, except when they come first, so an odd
            // space box cannot start or stop a line.
            if (!c.text.equals(" ") || pre == null) {
                pre = c;
            }
            
            line.chars.add(c);
        }
        
        // Fix Y position per line
        for (TextLine f : lines) {
            // trimLeadingSpaces here only drops chars from this line's list; the same chars stay
            // in chars.
            f.sortChars();
            f.fitToChars();
            trimLeadingSpaces(f);
            
            List<TextChar> lc = f.chars;
            // Each char in the line is moved to the line's most common y. For example, y values
            // 100, 100, 101 give the target 100. Ties go to whichever entry the HashMap yields
            // first, and an empty line leaves target at -1 without touching anything.
            Map<Integer, Integer> yCounts = new HashMap<Integer, Integer>();
            for (TextChar ff : lc) {
                if (yCounts.containsKey(ff.y)) {
                    yCounts.put(ff.y, yCounts.get(ff.y) + 1);
                } else {
                    yCounts.put(ff.y, 1);
                }
            }
            int freq = -1;
            int target = -1;
            for (Entry<Integer, Integer> entry : yCounts.entrySet()) {
                if (entry.getValue() > freq) {
                    freq = entry.getValue();
                    target = entry.getKey();
                }
            }
            for (TextChar ff : lc) {
                if (ff.y != target) {
                    ff.y = target;
                }
            }
        }
        
        // Mark shapes enclosed by a text line as transparent
        if (shapes != null && shapes.size() > 0) {
            // A shape whose box lies strictly inside a text line's box, padded by 8 units on every
            // side, is marked transparent and given the next info.minTop order. The labelled
            // continue keeps one shape from being counted twice.
            mainloop:
            for (LayoutUtil.PathShape r : shapes) {
                for (TextLine f : lines) {
                    if (f.x - 8 < r.x && f.x + f.width + 8 > r.x + r.width) {
                        if (f.y - 8 < r.y && f.y + f.height + 8 > r.y + r.height) {
                            r.transparent = true;
                            r.order = info.minTop++;
                            continue mainloop;
                        }
                    }
                }
            }
        }
        
        // Assign characters to shapes (tables and backgrounds)
        assignCharsToShapes(pl, chars);
        
        // Process tables
        processTables(pl);
        
        // Split remaining characters into text lines
        lines = splitLines(chars);
        
        // Record each line's starting row index
        assignLineIndexes(lines);
        
        // Group text lines into blocks
        List<TextBlock> lgroups = groupLines(lines);
        
        // Build shapes from text groups
        List<LayoutUtil.PathShape> textshapes = buildShapesFromGroups(lgroups, info);
        // extractTextShapes has already replaced pl.rects with the shapes that hold characters, so
        // the text-block shapes are appended after them.
        if (textshapes != null) {
            pl.rects.addAll(textshapes);
        }
        
        // Process rotated text
        if (page.charList != null && page.charList.size() > 0) {
            // Rotated characters come from page.charList, a list separate from sortedChars.
            processRotatedText(page, pl, info);
        }
        
        // Add page to document
        info.addPage(page, pl);
    }
    
    /**
     * Returns null when groupLines had no lines; otherwise it returns one shape per block, in
     * block order.
     */
    private static List<LayoutUtil.PathShape> buildShapesFromGroups(List<TextBlock> lgroups, PptDocument info) {
        List<LayoutUtil.PathShape> shapes = null;
        if (lgroups == null) return null;
        
        shapes = new ArrayList<LayoutUtil.PathShape>();
        for (TextBlock g : lgroups) {
            LayoutUtil.PathShape shape = groupToShape(info, g);
            shapes.add(shape);
        }
        return shapes;
    }
    
    /**
     * Creates a tab character.
     */
    public static LayoutUtil.TextChar createTabChar(int x, int y, int width, int height,
                                                  LayoutUtil.FontInfo font) {
        // The tab has text "\t", -1 in the constructor's second and last arguments, and synthetic
        // set. It takes the font of the char beside it, so it measures like its neighbours.
        LayoutUtil.TextChar c = new LayoutUtil.TextChar("\t", -1, x, y, width, height, -1);
        c.synthetic = true;
        c.font = font;
        return c;
    }
    
    /**
     * The block is changed in place: it is widened by 10, moved left by 5 and made 5 taller. Each
     * line is also moved left by 5, so the text keeps its place in the padded box. The shape draws
     * in its first line's index order and takes the next defaultScale and minTop values.
     */
    private static LayoutUtil.PathShape groupToShape(PptDocument info, TextBlock g) {
        LayoutUtil.PathShape shape = new LayoutUtil.PathShape();
        shape.drawOrder = g.lines.get(0).index;
        shape.rounded = true;
        g.width += 10;
        g.height += 5;
        g.x -= 5;
        shape.setBounds(g);
        shape.unusedRatio = 1;
        shape.unusedIndex = info.defaultScale++;
        shape.sortKeyX = Integer.MIN_VALUE;
        shape.lines = new ArrayList<TextLine>();
        for (TextLine f : g.lines) {
            // instanceof also filters out null entries.
            if (f instanceof TextLine) {
                f.x -= 5;
                shape.lines.add(f);
            }
        }
        shape.order = info.minTop++;
        return shape;
    }
    
    /**
     * Returns null for an empty list, so buildShapesFromGroups and the caller must cope with a
     * null result.
     */
    private static List<TextBlock> groupLines(List<TextLine> lines) {
        if (lines.size() == 0) return null;
        
        boolean bNeedNewGroup = false;
        List<TextBlock> lgroups = new ArrayList<TextBlock>();
        TextBlock group = new TextBlock();
        lgroups.add(group);
        
        lines.sort(LayoutUtil.drawOrderComparator);
        
        TextLine pre = null;
        // preSpace is the last accepted gap between lines. It is updated only when a line joins
        // without a jump, and it carries over when a new block starts.
        int preSpace = -1;
        for (int j = 0; j < lines.size(); j++) {
            TextLine g = lines.get(j);
            if (pre != null) {
                // Gap d1 is measured from the previous line's bottom. If it beats the last gap by
                // 3 or more, a new block starts. For example, gaps of 4 then 10 give dd = 6, so
                // the 10-unit gap opens a block.
                int d1 = g.y - pre.y - pre.height;
                int d2 = preSpace;
                int dd = d1 - d2;
                if (preSpace > 0 && dd >= 3) {
                    bNeedNewGroup = true;
                } else {
                    preSpace = (g.y - pre.y) - pre.height;
                }
                
                // A jump of more than 2 in rowIndex between the previous line's last char and this
                // line's first char, such as 10 to 13, means the text was not drawn in one run.
                TextChar c1 = pre.chars.get(pre.chars.size() - 1);
                TextChar c2 = g.chars.get(0);
                if (c1.rowIndex + 2 < c2.rowIndex) {
                    bNeedNewGroup = true;
                }
                
                // A line that starts above the previous one breaks the block, since blocks only
                // grow downwards.
                if (pre.y > g.y) {
                    bNeedNewGroup = true;
                }
                
                if (!bNeedNewGroup) {
                    // The horizontal check, and each check after it, runs only while no earlier
                    // rule has asked for a break. Lines that do not overlap horizontally at all
                    // are split.
                    if (pre.x + pre.width < g.x || pre.x > g.x + g.width) {
                        bNeedNewGroup = true;
                    }
                }
                
                if (!bNeedNewGroup) {
                    // A line that starts above the previous line's bottom overlaps it vertically,
                    // so it is treated as a separate block.
                    if (g.y < pre.y + pre.height) {
                        bNeedNewGroup = true;
                    }
                }
                
                if (!bNeedNewGroup) {
                    // Gaps over 25 always split. Otherwise a line whose gap above is more than 3
                    // larger than the positive gap below it is grouped with the following line.
                    // For example, gaps of 12 above and 4 below split here.
                    int dist = g.y - pre.y - pre.height;
                    if (dist > 25) {
                        bNeedNewGroup = true;
                    } else {
                        if (j < lines.size() - 1) {
                            TextLine next = lines.get(j + 1);
                            if (next.y - g.y - g.height > 0 && 
                                (g.y - pre.y - pre.height) - (next.y - g.y - g.height) > 3) {
                                bNeedNewGroup = true;
                            }
                        }
                    }
                }
                
                if (bNeedNewGroup) {
                    group = new TextBlock();
                    lgroups.add(group);
                    bNeedNewGroup = false;
                }
            }
            
            group.lines.add(g);
            pre = g;
        }
        
        for (TextBlock f : lgroups) {
            f.fitToLines();
        }
        
        return lgroups;
    }
    
    /**
     * Every line must have at least one char; splitLines removes empty lines before this runs.
     */
    private static void assignLineIndexes(List<TextLine> lines) {
        for (TextLine line : lines) {
            TextChar c = line.chars.get(0);
            line.index = c.rowIndex;
        }
    }
    
    private static List<TextLine> splitLines(List<TextChar> chars) {
        // Chars join the current line when they share the previous non-space char's y, which the
        // snapping step has made equal within a line. Three further checks can still force a new
        // line: the char starts left of the line's first char, its size is out of range, or its
        // rowIndex jumps.
        chars.sort(LayoutUtil.TextChar.orderComparator);
        
        TextChar pre = null;
        
        List<TextLine> lines = new ArrayList<TextLine>();
        TextLine line = new TextLine();
        lines.add(line);
        // count is 1 plus the number of spaces since the reference char pre, so the next char must
        // have rowIndex equal to pre.rowIndex + count. For example, pre at 40 followed by one
        // space at 41 expects 42.
        int count = 1;
        
        for (TextChar c : chars) {
            if (pre != null) {
                int top = pre.y - pre.height;
                int bottom = pre.y;
                
                int ntop = c.y - c.height;
                int nbottom = c.y;
                
                boolean freezeLine = false;
                
                if (c.y == pre.y || top - 2 >= nbottom && ntop - 2 >= bottom) {
                    freezeLine = true;
                }
                
                // A char that starts left of the line's first char begins a new line, even at the
                // same y.
                if (freezeLine && line.chars.size() > 0) {
                    if (c.x < line.chars.get(0).x) {
                        freezeLine = false;
                    }
                }
                
                if (freezeLine) {
                    // The line breaks when the font size changes by more than a factor of two
                    // either way. For example, pre halfPoints 24 and c 10: 24/2 = 12 > 10, so it
                    // splits.
                    if (pre.font.halfPoints / 2 > c.font.halfPoints ||
                        pre.font.halfPoints << 1 < c.font.halfPoints) {
                        freezeLine = false;
                    }
                }
                
                // Freeze lines if row index not continuous
                if (freezeLine) {
                    if (pre.rowIndex + count != c.rowIndex) {
                        freezeLine = false;
                    }
                }
                
                if (!freezeLine) {
                    line = new TextLine();
                    lines.add(line);
                }
            }
            
            // The line is marked wrapped when any char's font name contains the checked substring,
            // ignoring case.
            if (!line.wrapped) {
                String fname = c.font.fontName;
                if (fname.toLowerCase().indexOf("freestyle") != -1) {
                    line.wrapped = true;
                }
            }
            
            // A leading space becomes the reference only when nothing precedes it; later spaces
            // just raise count.
            if (c.text.equals(" ")) {
                if (pre == null) {
                    pre = c;
                } else {
                    count++;
                }
            } else {
                pre = c;
                count = 1;
            }
            
            line.chars.add(c);
        }
        
        // Ensure lines cannot start with space char
        for (int i = lines.size() - 1; i >= 0; i--) {
            // The loop runs backwards so that remove(i) leaves the lines still to be visited in
            // place.
            TextLine f = lines.get(i);
            f.sortChars();
            trimLeadingSpaces(f);
            
            if (f.chars.size() == 0) {
                lines.remove(i);
            }
            f.fitToChars();
        }
        
        return lines;
    }
    
    private static void processTables(PageLayout pl) {
        // Each cell's chars are split into lines by y gap, and lines left empty after trimming are
        // dropped. Cells are visited right to left, and the later line sort in markUnderlines sets
        // the final order.
        for (LayoutUtil.Table table : pl.tables) {
            if (table != null && table.rows != null) {
                int rowCount = table.rows.length;
                for (int i = 0; i < rowCount; i++) {
                    LayoutUtil.TableRow row = table.rows[i];
                    for (int k = row.cells.length - 1; k >= 0; k--) {
                        LayoutUtil.TableCell cell = row.cells[k];
                        if (cell != null && cell.chars != null) {
                            cell.lines = splitLinesByGap(cell.chars);
                            List<TextLine> cellLines = cell.lines;
                            for (int m = cellLines.size() - 1; m >= 0; m--) {
                                TextLine f = cellLines.get(m);
                                trimLeadingSpaces(f);
                                if (f.chars.size() == 0) {
                                    cellLines.remove(m);
                                }
                            }
                        }
                    }
                }
            }
            
            // Collect all cell lines of the table
            List<TextLine> tblLines = new ArrayList<TextLine>();
            // All non-empty cell lines of the table are pooled, so an underline shape can be
            // matched with any line in the table.
            for (int i = 0; i < table.rows.length; i++) {
                LayoutUtil.TableRow row = table.rows[i];
                for (int k = row.cells.length - 1; k >= 0; k--) {
                    LayoutUtil.TableCell cell = row.cells[k];
                    if (cell != null && cell.lines != null && cell.lines.size() > 0) {
                        tblLines.addAll(cell.lines);
                    }
                }
            }
            // markUnderlines inserts tab chars and records index ranges, and applyUnderlines then
            // colours the chars in those ranges. This order is needed because the ranges count the
            // inserted tabs.
            markUnderlines(tblLines, table.underlineShapes, pl.lines);
            applyUnderlines(tblLines);
        }
        // This runs once, after every table, and moves the shapes that hold characters from
        // pl.lines into pl.rects.
        extractTextShapes(pl);
    }
    
    /**
     * Applies the recorded underline ranges (start, end, color triples) to the characters.
     */
    private static void applyUnderlines(List<TextLine> tblLines) {
        // Each line's underlines list is a flat sequence of (start, end exclusive, colour) triples
        // indexing line.chars.
        for (TextLine line : tblLines) {
            List<Integer> points = line.underlines;
            if (points != null && points.size() > 0) {
                List<TextChar> chars = line.chars;
                // Triples are applied from last to first, so where two ranges overlap the earlier
                // recorded colour wins.
                for (int i = points.size() - 3; i >= 0; i -= 3) {
                    int start = points.get(i);
                    int end = points.get(i + 1);
                    int underLine = points.get(i + 2);
                    for (int j = start; j < end; j++) {
                        chars.get(j).underlineColor = underLine;
                    }
                }
            }
        }
    }
    
    /**
     * Matches underline shapes to table lines, inserting tab characters where an
     * underline extends beyond the text, and records the underlined ranges.
     */
    private static void markUnderlines(List<TextLine> tblLines, List<LayoutUtil.PathShape> underLineShapes,
                                       List<LayoutUtil.PathShape> shapes) {
        // The lines are sorted even when there are no underline shapes.
        tblLines.sort(LayoutUtil.TextLine.lineComparator);
        if (underLineShapes == null) {
            return;
        }
        // This is a two-pointer walk. i moves through shapes and j through lines. A shape is
        // matched to a line when it lies within 5 units of the line's first char's y, and a line
        // can take several shapes before j moves on.
        underLineShapes.sort(LayoutUtil.PathShape.orderComparator);
        int i = 0;
        int j = 0;
        while (i < underLineShapes.size() && j < tblLines.size()) {
            LayoutUtil.PathShape shape = underLineShapes.get(i);
            // A filled underline uses its fill colour field and a stroked one uses its stroke
            // field, matching the merge step in analyzePage.
            int color = shape.filled ? shape.sortKeyY : shape.sortKeyX;
            TextLine line = tblLines.get(j);
            List<TextChar> chars = line.chars;
            TextChar first = chars.get(0);
            boolean hasAddChars = false;
            if (Math.abs(first.y - shape.y) < 5) {
                TextChar pre = null;
                int start = -1;
                if (line.underlines == null) {
                    line.underlines = new ArrayList<Integer>();
                }
                List<Integer> points = line.underlines;
                int length = chars.size();
                boolean needNextShape = true;
                // The walk looks for the first char that the underline covers, tracking pre. It
                // can insert tab chars for gaps the underline spans, and every insertion bumps k
                // and length so the indexes stay aligned with the grown list.
                int k = 0;
                while (k < length) {
                    TextChar ch = chars.get(k);
                    int shLeft = shape.x;
                    int shRight = shape.x + shape.width;
                    int chLeft = ch.x;
                    int chRight = ch.x + ch.width;
                    // If the underline starts more than 10 units before the line's first char, a
                    // tab fills that lead-in. For example, shape 50..250 and first char at 80 give
                    // a tab at x=50 with width min(250,80) - 50 = 30.
                    if (k == 0 && chLeft - shLeft > 10) {
                        int w = (shRight > chLeft ? chLeft : shRight) - shLeft;
                        TextChar tabChar = createTabChar(shLeft, ch.y, w, ch.height, ch.font);
                        chars.add(0, tabChar);
                        start = 0;
                        k++;
                        length++;
                        hasAddChars = true;
                    }
                    // The range starts at the first char at or right of the underline's left edge.
                    // When that char sits more than 10 units past both the previous char and the
                    // underline start, a tab is placed in front of it to carry the underline
                    // across the gap.
                    if (start == -1 && shLeft <= chLeft) {
                        if (pre == null) {
                            start = 0;
                        } else if (chLeft - pre.x - pre.width > 10 && chLeft - shLeft > 10) {
                            int w = (shRight < chLeft ? shRight : chLeft) - shLeft;
                            TextChar tabChar = createTabChar(shLeft, ch.y, w, ch.height, ch.font);
                            chars.add(k, tabChar);
                            start = k;
                            k++;
                            length++;
                            hasAddChars = true;
                        } else {
                            start = k;
                        }
                    }
                    int end;
                    // This branch covers every char except the last, and also the last char when
                    // the underline ends no more than 10 units past it.
                    if (k != chars.size() - 1 || shRight - chRight <= 10) {
                        if (start != -1) {
                            // A gap of more than 10 between pre and this char, inside an open
                            // range, is filled with a tab that ends at whichever is smaller, the
                            // char's left edge or the underline's right end.
                            if (pre != null && chLeft - pre.x - pre.width > 10 && chLeft - shLeft > 10) {
                                int w = (shRight < chLeft ? shRight : chLeft) - pre.x - pre.width;
                                TextChar tabChar = createTabChar(pre.x + pre.width, ch.y, w, ch.height, ch.font);
                                chars.add(k, tabChar);
                                k++;
                                length++;
                                hasAddChars = true;
                            }
                            // The range closes before the first character the underline does not
                            // reach, or after the last character.
                            if (shRight < chLeft + 2 || k == chars.size() - 1) {
                                // end is exclusive. For example, with shRight 250 and a char at
                                // 260, 250 < 262 gives end = k, so that char is left out of the
                                // range.
                                end = shRight < chLeft + 2 ? k : k + 1;
                                points.add(start);
                                points.add(end);
                                points.add(color);
                                break;
                            }
                        }
                        pre = ch;
                        k++;
                        continue;
                    }
                    // The underline reaches more than 10 past the line's last char. If it starts
                    // right of that char and the next line lies on the same row, j advances and
                    // the same shape is retried against that line.
                    if (shLeft > chRight && j < tblLines.size() - 1
                            && Math.abs(tblLines.get(j + 1).chars.get(0).y - shape.y) < 5) {
                        // The underline belongs to the next line on the same row
                        needNextShape = false;
                        j++;
                    } else {
                        // Otherwise a trailing tab runs from the later of the line's end and the
                        // underline start to the underline's right end. The range then closes at
                        // the new list length.
                        int tmpx = shLeft < chRight ? chRight : shLeft;
                        int w = shRight - tmpx;
                        TextChar tabChar = createTabChar(tmpx, ch.y, w, ch.height, ch.font);
                        chars.add(tabChar);
                        length++;
                        hasAddChars = true;
                        if (start == -1) {
                            start = length - 1;
                        }
                        end = length;
                        points.add(start);
                        points.add(end);
                        points.add(color);
                    }
                    break;
                }
                if (needNextShape) {
                    i++;
                }
                if (hasAddChars) {
                    line.fitToChars();
                }
                continue;
            }
            // A shape above the line's first char matched no line. It is added to the shapes list
            // as an ordinary line and the walk moves to the next shape. Otherwise the line is
            // above the shape and j advances.
            if (first.y > shape.y) {
                if (shapes == null) {
                    shapes = new ArrayList<LayoutUtil.PathShape>();
                }
                shapes.add(shape);
                i++;
                continue;
            }
            j++;
        }
    }
    
    /**
     * Tables and shapes are walked from the highest draw order down, and the chars from the end
     * down, so each char goes to the topmost container that takes it and is then removed from the
     * flow list.
     */
    private static void assignCharsToShapes(PageLayout pl, List<TextChar> chars) {
        List<LayoutUtil.PathShape> shapes = pl.lines;
        List<LayoutUtil.Table> tables = pl.tables;
        List<LayoutUtil.BaseShape> containers = new ArrayList<LayoutUtil.BaseShape>();
        if (shapes != null) {
            containers.addAll(shapes);
        }
        if (tables != null) {
            containers.addAll(tables);
        }
        containers.sort(LayoutUtil.drawOrderComparator);
        chars.sort(LayoutUtil.drawOrderComparator);
        
        // Guess shape background color if has any, such as table head, table body, etc.
        int bgColor = -1;
        // A char inside a filled shape that is less than 10 units taller than the char's font size
        // counts as text on a coloured band, not text in a box. For example, a 20-high band with a
        // 12-pt font qualifies and a 40-high shape does not. Such chars stay in the flow, and the
        // band's sortKeyY is stored in their cellIndex.
        List<LayoutUtil.TextChar> guessHasBgColorChars = new ArrayList<LayoutUtil.TextChar>();
        
        for (int i = containers.size() - 1; i >= 0; i--) {
            LayoutUtil.BaseShape container = containers.get(i);
            
            for (int j = chars.size() - 1; j >= 0; j--) {
                if (container instanceof LayoutUtil.Table) {
                    LayoutUtil.Table table = (LayoutUtil.Table)container;
                    LayoutUtil.TextChar c = chars.get(j);
                    // With both lists sorted, the scan stops at the first char drawn before the
                    // table, so earlier chars are never tested against it.
                    if (c.rowIndex < table.drawOrder) {
                        break;
                    } else {
                        // The char's box is taken as x, y - height, width, height, because y is
                        // its bottom edge.
                        if (table.intersects(c.x, c.y - c.height, c.width, c.height)) {
                            placeCharInCell(table, c);
                            // The char is removed from the flow once it intersects the table,
                            // after placeCharInCell has looked for a cell.
                            chars.remove(j);
                        }
                    }
                }
                
                if (container instanceof LayoutUtil.PathShape) {
                    LayoutUtil.PathShape s = (LayoutUtil.PathShape)container;
                    // Breaking out on the first char skips line-like, transparent, shadowed and
                    // hollow shapes entirely.
                    if (s.horizontal || s.transparent || s.vertical || s.shadowed || s.hollow) {
                        break;
                    }
                    TextChar c = chars.get(j);
                    // Chars drawn before the shape are skipped with continue rather than break, so
                    // later chars are still tested.
                    if (s.drawOrder > c.rowIndex) {
                        continue;
                    }
                    
                    if (s.path != null) {
                        // The containment box is shrunk by one unit at the top, so a char touching
                        // the shape's top edge still fits.
                        if (s.path.contains(c.x, c.y - c.height + 1, c.width, c.height - 1)) {
                            if (s.chars == null) {
                                s.chars = new ArrayList<LayoutUtil.TextChar>();
                            }
                            s.chars.add(c);
                            chars.remove(j);
                        }
                    } else if (s.contains(c.x, c.y - c.height + 1, c.width, c.height - 1)) {
                        if (s.filled && s.height - c.position.getFontSize() < 10) {
                            bgColor = s.sortKeyY;
                            guessHasBgColorChars.add(c);
                        } else {
                            if (s.chars == null) {
                                s.chars = new ArrayList<LayoutUtil.TextChar>();
                            }
                            s.chars.add(c);
                            chars.remove(j);
                        }
                    }
                }
            }
            
            // The band colour and its char list are reset per container, so each band tags only
            // its own chars.
            if (guessHasBgColorChars.size() > 0) {
                for (LayoutUtil.TextChar a : guessHasBgColorChars) {
                    a.cellIndex = bgColor;
                }
                containers.remove(container);
                bgColor = -1;
                guessHasBgColorChars = new ArrayList<LayoutUtil.TextChar>();
            }
        }
    }
    
    private static void extractTextShapes(PageLayout pl) {
        List<LayoutUtil.PathShape> shapes = pl.lines;
        List<LayoutUtil.PathShape> textShapes = new ArrayList<LayoutUtil.PathShape>();
        // The list is walked backwards so remove(i) does not skip anything. Column text keeps the
        // lines isMultiLineText built, and all other shapes are split by y gap.
        for (int i = shapes.size() - 1; i >= 0; i--) {
            LayoutUtil.PathShape s = shapes.get(i);
            if (s.chars != null) {
                if (!isMultiLineText(s)) {
                    s.lines = splitLinesByGap(s.chars);
                }
                textShapes.add(s);
                shapes.remove(i);
            }
        }
        // pl.rects is replaced, not appended to; analyzePage adds the text-block shapes
        // afterwards.
        pl.rects = textShapes;
    }
    
    private static boolean isMultiLineText(LayoutUtil.PathShape s) {
        List<TextChar> chars = s.chars;
        // The sort is kept: the shape's chars stay reordered even when the method returns false.
        chars.sort(LayoutUtil.TextChar.orderComparator);
        
        // A run is a stretch of consecutive chars whose x values are within 3 of each other and
        // that step down by more than 5. For example, x=100 at y=10, 25 and 40 form one run.
        // lineCount counts how many runs start.
        int lineCount = 0;
        boolean freezeLine = false;
        
        TextChar pre = null;
        for (TextChar c : chars) {
            if (pre != null) {
                if (!freezeLine) {
                    if (Math.abs(pre.x - c.x) < 3 && c.y - pre.y > 5) {
                        freezeLine = true;
                        lineCount++;
                    }
                }
                if (freezeLine) {
                    if (Math.abs(pre.x - c.x) > 3) {
                        freezeLine = false;
                    }
                }
            }
            pre = c;
        }
        // More than three vertical runs make the shape column text. It is clipped, and each
        // vertical stack becomes one line: a new line starts when x shifts by more than 3 or y
        // advances by less than 5.
        if (lineCount > 3) {
            s.clipped = true;
            List<LayoutUtil.TextLine> lines = new ArrayList<LayoutUtil.TextLine>();
            LayoutUtil.TextLine line = new LayoutUtil.TextLine();
            lines.add(line);
            pre = null;
            freezeLine = true;
            for (TextChar c : chars) {
                if (pre != null) {
                    if (Math.abs(pre.x - c.x) > 3 || c.y - pre.y < 5) {
                        freezeLine = false;
                    }
                    if (!freezeLine) {
                        freezeLine = true;
                        line = new LayoutUtil.TextLine();
                        lines.add(line);
                    }
                }
                line.chars.add(c);
                pre = c;
            }
            for (LayoutUtil.TextLine f : lines) {
                f.sortChars();
                f.fitColumnBounds();
            }
            s.lines = lines;
            
            return true;
        }
        return false;
    }
    
    private static List<TextLine> splitLinesByGap(List<TextChar> chars) {
        // The y gap is measured from the previous char, not from the line's first. For example, y
        // 100, 102, 110 give the lines [100,102] and [110], while a slow drift of up to 4 per char
        // stays on one line.
        chars.sort(LayoutUtil.rectangleYComparator);
        List<LayoutUtil.TextLine> lines = new ArrayList<LayoutUtil.TextLine>();
        LayoutUtil.TextLine line = new LayoutUtil.TextLine();
        lines.add(line);
        
        LayoutUtil.TextChar pre = null;
        for (LayoutUtil.TextChar c : chars) {
            if (pre != null) {
                if (c.y - pre.y > 4) {
                    line = new LayoutUtil.TextLine();
                    lines.add(line);
                }
            }
            line.chars.add(c);
            pre = c;
        }
        for (LayoutUtil.TextLine f : lines) {
            f.sortChars();
            f.fitToChars();
        }
        return lines;
    }
    
    private static void trimLeadingSpaces(TextLine line) {
        int index = 0;
        String c;
        List<TextChar> chars = line.chars;
        int len = chars.size();
        for (int j = 0; j < len; j++) {
            c = chars.get(j).text;
            // The scan stops at a null text, at any non-space, or at a space whose code is -1, so
            // such spaces are kept.
            if (c == null || c.equals(" ") == false || chars.get(j).code == -1) break;
            index = index + 1;
        }
        
        if (index == 0) {
            return;
        }
        
        // Removing from the highest index down keeps the lower indexes valid.
        for (int k = index - 1; k >= 0; k--) {
            chars.remove(k);
        }
        line.fitToChars();
    }
    
    private static void placeCharInCell(LayoutUtil.Table table, LayoutUtil.TextChar c) {
        for (int i = 0; i < table.rows.length; i++) {
            LayoutUtil.TableRow row = table.rows[i];
            // The row is chosen by the char's vertical middle, y - height/2, which must fall in
            // (top, top + rowHeight]. For example, a row at top 100 with height 20 takes a char
            // with y 118 and height 10, whose middle is 113.
            if (row.top < c.y - c.height / 2 && row.top + row.rowHeight >= c.y - c.height / 2) {
                LayoutUtil.TableCell grid;
                // Cells are scanned right to left, and the first cell whose x is at or left of the
                // char wins. If the row has no such cell, the next rows are tried.
                for (int k = row.cells.length - 1; k >= 0; k--) {
                    grid = row.cells[k];
                    if (grid == null || grid.x > c.x) {
                        continue;
                    }
                    // Merged cells continue from the cell that restarted the merge
                    if ("continue".equals(grid.cellText)) {
                        // The column is walked upward to the nearest "restart" cell. If none is
                        // found, the "continue" cell itself keeps the char.
                        for (int f = i - 1; f >= 0; f--) {
                            LayoutUtil.TableCell preGrid = table.rows[f].cells[k];
                            if (preGrid != null && "restart".equals(preGrid.cellText)) {
                                grid = preGrid;
                                break;
                            }
                        }
                    }
                    
                    if (grid.chars == null) {
                        grid.chars = new ArrayList<LayoutUtil.TextChar>();
                    }
                    grid.chars.add(c);
                    return;
                }
            }
        }
    }
    
    private static void processRotatedText(LayoutUtil.PageData page, PageLayout pl, PptDocument info) {
        int i;
        List<TextChar> chars = page.charList;
        // pl.paths is replaced by a new list that holds only the rotated-text shapes.
        pl.paths = new ArrayList<LayoutUtil.PathShape>();
        List<LayoutUtil.PathShape> shapes = pl.paths;
        Map<Integer, List<TextChar>> rotatedChars = new HashMap<Integer, List<TextChar>>();
        // Chars are grouped by nestLevel, and that value is the rotation angle used to choose the
        // handling below.
        for (TextChar c : chars) {
            List<TextChar> tmp = rotatedChars.get(c.nestLevel);
            if (tmp == null) {
                tmp = new ArrayList<TextChar>();
                rotatedChars.put(c.nestLevel, tmp);
            }
            tmp.add(c);
        }
        
        for (Integer angle : rotatedChars.keySet()) {
            List<TextChar> tmp = rotatedChars.get(angle);
            tmp.sort(LayoutUtil.drawOrderComparator);
            // Spaces are removed, so the grouping in the split methods only compares visible
            // glyphs.
            for (i = tmp.size() - 1; i >= 0; i--) {
                TextChar a = tmp.get(i);
                if (a.text.equals(" ")) {
                    tmp.remove(i);
                }
            }
            if (angle == 90) {
                splitRotated90Lines(tmp, angle, shapes, info, page);
            } else if (angle == 180) {
                splitRotated180Lines(tmp, angle, shapes, info, page);
            } else if (angle == 270) {
                splitRotated270Lines(tmp, angle, shapes, info, page);
            } else {
                // Any angle other than 90, 180 or 270 is handled as a straight baseline of that
                // slope.
                splitSkewedLines(tmp, angle, shapes, info);
            }
        }
    }
    
    private static void splitRotated270Lines(List<TextChar> chars, Integer angle,
                                           List<LayoutUtil.PathShape> shapes, PptDocument info,
                                           LayoutUtil.PageData page) {
        TextChar pre = null;
        List<TextChar> line = new ArrayList<TextChar>();
        
        for (TextChar c : chars) {
            // x becomes page.rotation - x and then x and y are swapped. Consecutive chars form one
            // line when their new x values are within 3 and their y falls by 1 to 49 units at each
            // step.
            c.x = page.rotation - c.x;
            int tmp = c.x;
            c.x = c.y;
            c.y = tmp;
        }
        
        for (TextChar c : chars) {
            if (pre == null) {
                line.add(c);
            } else {
                if (Math.abs(c.x - pre.x) < 3 && pre.y - c.y > 0 && pre.y - c.y < 50) {
                    line.add(c);
                } else {
                    // Each finished run is flattened, indexed by its first char's rowIndex, and
                    // wrapped in a shape whose lineWidth carries the angle.
                    TextLine linfo = makeLine90(line);
                    linfo.index = linfo.chars.get(0).rowIndex;
                    LayoutUtil.PathShape shape = lineToShape(linfo, info);
                    shape.lineWidth = angle;
                    shapes.add(shape);
                    line = new ArrayList<TextChar>();
                    line.add(c);
                }
            }
            pre = c;
        }
        
        // The last run is flushed after the loop; unlike the runs inside the loop, its index is
        // not set.
        TextLine linfo = makeLine90(line);
        LayoutUtil.PathShape shape = lineToShape(linfo, info);
        shape.lineWidth = angle;
        shapes.add(shape);
    }
    
    private static TextLine makeLine90(List<TextChar> chars) {
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        // width is the run's length along y, from the first char down to the last char's far edge.
        // For example, first.y=200, last.y=170 and last.width=10 give width 40.
        int width = first.y - (last.y - last.width);
        int height = 0;
        for (TextChar c : chars) {
            if (c.height > height) {
                height = c.height;
            }
        }
        // The horizontal box keeps the centre of the vertical run, (first.x - height/2, first.y -
        // width/2). For example, first.x=50, height 12 and width 40 give cx = 24 and cy = 174.
        int cx = first.x - height / 2;
        int cy = first.y - width / 2;
        
        int l = width / 2;
        int t = height / 2;
        cx = cx - l;
        cy = cy - t;
        int prex = 0;
        for (int i = 0; i < chars.size(); i++) {
            TextChar c = chars.get(i);
            if (i == 0) {
                c.x = cx;
            } else {
                // Each fall in the original y becomes the same advance in x, so glyph spacing is
                // kept once the run lies flat.
                c.x = chars.get(i - 1).x + (prex - c.y);
            }
            prex = c.y;
            // Every char gets the same bottom edge, cy + height.
            c.y = cy + height;
        }
        TextLine line = new TextLine();
        line.chars = chars;
        line.fitToChars();
        return line;
    }
    
    private static void splitRotated180Lines(List<TextChar> chars, Integer angle,
                                           List<LayoutUtil.PathShape> shapes, PptDocument info,
                                           LayoutUtil.PageData page) {
        TextChar pre = null;
        List<TextChar> line = new ArrayList<TextChar>();
        
        for (TextChar c : chars) {
            // y becomes page.rotation - y and x becomes page.pageNumber - x. A line then continues
            // while y stays within 3 and x falls by 1 to 49 at each step.
            c.y = page.rotation - c.y;
            c.x = page.pageNumber - c.x;
        }
        
        for (TextChar c : chars) {
            if (pre == null) {
                line.add(c);
            } else {
                if (Math.abs(c.y - pre.y) < 3 && pre.x - c.x > 0 && pre.x - c.x < 50) {
                    line.add(c);
                } else {
                    TextLine linfo = makeLine180(line);
                    linfo.index = linfo.chars.get(0).rowIndex;
                    LayoutUtil.PathShape shape = lineToShape(linfo, info);
                    shape.lineWidth = angle;
                    shapes.add(shape);
                    line = new ArrayList<TextChar>();
                    line.add(c);
                }
            }
            pre = c;
        }
        
        TextLine linfo = makeLine180(line);
        LayoutUtil.PathShape shape = lineToShape(linfo, info);
        shape.lineWidth = angle;
        shapes.add(shape);
    }
    
    private static TextLine makeLine180(List<TextChar> chars) {
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        // width runs from the first char's x back to the last char's far edge, and the flat box
        // starts width units left of first.x.
        int width = first.x - (last.x - last.width);
        int height = 0;
        for (TextChar c : chars) {
            if (c.height > height) {
                height = c.height;
            }
        }
        int cx = first.x - width;
        int cy = first.y;
        
        int t = 0;
        for (int i = 0; i < chars.size(); i++) {
            TextChar c = chars.get(i);
            if (i == 0) {
                t = c.x;
                c.x = cx;
            } else {
                int tmp = c.x;
                // Each char moves right from its predecessor by the fall in the original x. t
                // keeps the predecessor's original x, since x is overwritten.
                c.x = chars.get(i - 1).x + (t - c.x);
                t = tmp;
            }
            // All chars share the bottom edge first.y + height.
            c.y = cy + height;
        }
        TextLine line = new TextLine();
        line.chars = chars;
        line.fitToChars();
        return line;
    }
    
    private static void splitRotated90Lines(List<TextChar> chars, int angle,
                                          List<LayoutUtil.PathShape> shapes, PptDocument info,
                                          LayoutUtil.PageData page) {
        TextChar pre = null;
        List<TextChar> line = new ArrayList<TextChar>();
        
        for (TextChar c : chars) {
            // y becomes page.pageNumber - y and then x and y are swapped. A line continues while x
            // stays within 3 and y rises by 1 to 49 at each step.
            c.y = page.pageNumber - c.y;
            int tmp = c.y;
            c.y = c.x;
            c.x = tmp;
        }
        
        for (TextChar c : chars) {
            if (pre == null) {
                line.add(c);
            } else {
                if (Math.abs(c.x - pre.x) < 3 && c.y - pre.y > 0 && c.y - pre.y < 50) {
                    line.add(c);
                } else {
                    TextLine linfo = makeLine270(line);
                    linfo.index = linfo.chars.get(0).rowIndex;
                    LayoutUtil.PathShape shape = lineToShape(linfo, info);
                    shape.lineWidth = angle;
                    shapes.add(shape);
                    line = new ArrayList<TextChar>();
                    line.add(c);
                }
            }
            pre = c;
        }
        
        TextLine linfo = makeLine270(line);
        LayoutUtil.PathShape shape = lineToShape(linfo, info);
        shape.lineWidth = angle;
        shapes.add(shape);
    }
    
    private static TextLine makeLine270(List<TextChar> chars) {
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        // width runs from the first char's y to the last char's far edge. The flat box is centred
        // on (first.x + height/2, first.y + width/2).
        int width = (last.y + last.width) - first.y;
        int height = 0;
        for (TextChar c : chars) {
            if (c.height > height) {
                height = c.height;
            }
        }
        int cx = first.x + height / 2;
        int cy = first.y + width / 2;
        
        int l = width / 2;
        int t = height / 2;
        cx = cx - l;
        cy = cy - t;
        int prex = 0;
        for (int i = 0; i < chars.size(); i++) {
            TextChar c = chars.get(i);
            if (i == 0) {
                c.x = cx;
            } else {
                // Each rise in the original y becomes an equal advance in x.
                c.x = chars.get(i - 1).x + (c.y - prex);
            }
            prex = c.y;
            c.y = cy + height;
        }
        TextLine line = new TextLine();
        line.chars = chars;
        line.fitToChars();
        return line;
    }
    
    private static void splitSkewedLines(List<TextChar> chars, int angle,
                                       List<LayoutUtil.PathShape> shapes, PptDocument info) {
        int i;
        // A line is the set of chars whose intercept y - tan·x lies within 5 of a seed char's
        // intercept. For example, at 45 degrees, (100,200) and (110,210) both give 100.
        double tan = Math.tan((angle * Math.PI) / 180);
        
        while (chars.size() > 0) {
            // The seed is the last remaining char. Earlier chars are pulled in until the first one
            // that misses, so every pass removes at least the seed and the loop ends.
            TextChar a = chars.get(chars.size() - 1);
            double d = a.y - tan * a.x;
            List<TextChar> line = new ArrayList<TextChar>();
            line.add(a);
            chars.remove(chars.size() - 1);
            for (i = chars.size() - 1; i >= 0; i--) {
                TextChar c = chars.get(i);
                if (Math.abs(d - (c.y - tan * c.x)) < 5) {
                    line.add(c);
                    chars.remove(i);
                } else {
                    break;
                }
            }
            // Sorting by position puts the chars in baseline order before they are flattened.
            line.sort(LayoutUtil.TextChar.positionComparator);
            TextLine linfo = makeSkewedLine(line, angle);
            linfo.index = linfo.chars.get(0).rowIndex;
            
            LayoutUtil.PathShape shape = lineToShape(linfo, info);
            shape.lineWidth = angle;
            shapes.add(shape);
        }
    }
    
    private static TextLine makeSkewedLine(List<TextChar> chars, Integer angle) {
        TextChar first = chars.get(0);
        TextChar last = chars.get(chars.size() - 1);
        double cosa = Math.cos((angle * Math.PI) / 180);
        double sina = Math.sin((angle * Math.PI) / 180);
        // The true run length is the horizontal span, including the last glyph's projected width,
        // divided by cos. For example, at 60 degrees a span of 50 gives 100.
        int width = (int)((last.x + (int)(last.width * cosa) - first.x) / cosa);
        int height = 0;
        for (int i = 0; i < chars.size(); i++) {
            TextChar a = chars.get(i);
            if (a.height > height) {
                height = a.height;
            }
        }
        
        // The centre of the tilted run is found by stepping half the length along the baseline and
        // half the height across it. Subtracting half the width and height then gives the flat
        // box's corner.
        double x = first.x + (width * cosa + height * sina) / 2;
        double y = first.y + (width * sina - height * cosa) / 2;
        int l = width / 2;
        int t = height / 2;
        x = x - l;
        y = y - t;
        
        TextLine line = new TextLine();
        int prex = 0;
        for (int i = 0; i < chars.size(); i++) {
            TextChar c = chars.get(i);
            if (prex == 0) {
                prex = c.x;
                c.x = (int)x;
            } else {
                // Horizontal gaps are stretched by 1/cos. For example, at 60 degrees chars 5 apart
                // in x end up 10 apart.
                int tmp = (int)((c.x - prex) / cosa);
                prex = c.x;
                c.x = chars.get(i - 1).x + tmp;
            }
            // All chars share one bottom edge, so the flattened line is level.
            c.y = (int)y + height;
        }
        line.chars = chars;
        line.fitToChars();
        return line;
    }
    
    /**
     * A single line is wrapped in its own block, so rotated text gets the same padding, order and
     * index handling as the page's text blocks.
     */
    private static LayoutUtil.PathShape lineToShape(TextLine line, PptDocument info) {
        List<LayoutUtil.TextLine> lines = new ArrayList<LayoutUtil.TextLine>();
        lines.add(line);
        TextBlock lg = new TextBlock();
        lg.lines = lines;
        lg.fitToLines();
        return groupToShape(info, lg);
    }
}
