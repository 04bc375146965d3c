package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A block box. If any child is a block it stacks its children (isPureBlock; runs of inline
 * content are wrapped in anonymous blocks), with collapsed vertical margins, clear and floats;
 * otherwise it cuts its inline stream into lines at the break opportunities, in the width the
 * floats leave free, and aligns them.
 *
 * layout(w,..) gets the width available to the margin box (for absolute and fixed boxes, the
 * content width) and sets width/height to the border box; the parent sets ox/oy. minWidth and
 * maxWidth are margin-box widths.
 */
class BlockBox extends InlineBox {
    /**
     * A length equal to this sentinel reads as auto; pct passes it through and margin turns it
     * into 0.
     */
    static final int AUTO = -123456;

    boolean isPureBlock;
    /** Per line: stream start, length, (descent << 16) | ascent; sizeLines ints are used. */
    int[] lines = new int[24];
    /**
     * Counts ints, not lines: line k uses lines[3k..3k+2], lineX[k] and lineY[k], and there are
     * sizeLines / 3 lines.
     */
    int sizeLines;
    private int[] lineX = new int[8], lineY = new int[8];

    BlockBox(DElement e, CSSAttribs css, CSSLayout cl, byte dynamic) {
        super(e, css, cl, dynamic);
    }

    int getType() {
        // Type 1 is a block; the code here treats 0 as inline and casts type 2 to FloatBox.
        return 1;
    }

    void dispose() {
        // Clearing sizeLines empties the line table for paint and hit testing without freeing the
        // arrays.
        sizeLines = 0;
        super.dispose();
    }

    // ------------------------------------------------------------- lengths

    /** A length, a percentage of base when its flag is set, or AUTO. */
    static int pct(int v, CSSAttribs c, int flag, int base) {
        if (v == AUTO)
            return v;
        // Integer division truncates: 33 percent of 200 gives 66.
        return (c.percentage_flag & flag) != 0 ? base * v / 100 : v;
    }

    /** Like pct, with auto as 0. */
    static int margin(int v, CSSAttribs c, int flag, int base) {
        v = pct(v, c, flag, base);
        return v == AUTO ? 0 : v;
    }

    /** Left and right borders and paddings. */
    static int hExtra(CSSAttribs c, int base) {
        return c.border_left_width + c.border_right_width
            + margin(c.padding_left, c, CSSAttribs.P_PADDING_LEFT, base)
            + margin(c.padding_right, c, CSSAttribs.P_PADDING_RIGHT, base);
    }

    /** Two adjoining vertical margins collapse into one. */
    static int collapse(int a, int b) {
        // Both positive take the larger (10, 20 gives 20), both negative the more negative (-5, -8
        // gives -8), mixed signs add (10, -4 gives 6).
        if (a >= 0 && b >= 0)
            return Math.max(a, b);
        if (a < 0 && b < 0)
            return Math.min(a, b);
        return a + b;
    }

    /** Absolute and fixed boxes are laid out by BoxList and FixedPainter, not in the flow. */
    static boolean outOfFlow(CSSBox c) {
        return c.css != null && (c.css.position == 126 || c.css.position == 6);
    }

    /** A text box of white space only (outside pre). */
    private static boolean blankText(CSSBox b) {
        DNode n = b.getDomNode();
        // A box without a text node counts as blank, so callers ask this only of TextBox
        // instances.
        if (!(n instanceof DTextNode))
            return true;
        CSSBox p = b.parentBox;
        if (p != null && p.css != null && p.css.white_space == 112)
            return false;
        char[] t = ((DTextNode) n).text;
        // A null text is blank; only space, newline, tab and carriage return count as white space.
        for (int i = 0; t != null && i < t.length; i++)
            if (t[i] != ' ' && t[i] != '\n' && t[i] != '\t' && t[i] != '\r')
                return false;
        return true;
    }

    /** True when the inline content has something to show in a line (floats do not count). */
    private static boolean hasContent(CSSBox p) {
        for (CSSBox c = p.getFirstChild(); c != null; c = c.next) {
            int t = c.getType();
            if (c instanceof TextBox) {
                if (!blankText(c))
                    return true;
            } else if (t == 0) {
                CSSAttribs s = c.css;
                // An empty inline still counts when it has horizontal border or padding, or is the
                // tagId 14 element that collect lists as a forced break.
                if (s == null || s.border_left_width + s.padding_left
                        + s.border_right_width + s.padding_right != 0
                        || (c.element != null && c.element.tagId == 14) || hasContent(c))
                    return true;
            } else if (t != 2)
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------- structure

    /**
     * Chooses the mode: with a block child every run of inline children goes into an anonymous
     * block (a run of white space and floats alone is not wrapped; the white space is dropped).
     */
    void normalize() {
        boolean blk = false;
        // Stops at the first in-flow block child; out-of-flow blocks do not switch the mode.
        for (CSSBox c = first; c != null && !blk; c = c.next)
            blk = c.getType() == 1 && !outOfFlow(c);
        isPureBlock = blk;
        if (!blk)
            return;
        CSSBox c = first, runFirst = null, runLast = null;
        // The child list is rebuilt through append; each next is cut first so that runs end where
        // they should.
        first = last = null;
        while (c != null) {
            CSSBox nx = c.next;
            c.next = null;
            if (c.getType() == 1 || outOfFlow(c)) {
                // Only the run before anything is appended, and only when display is 43, may give
                // its marker to the first block.
                if (runFirst != null && first == null && css.display == 43)
                    runFirst = giveMarker(runFirst, c);
                flushRun(runFirst);
                runFirst = runLast = null;
                append(c);
            } else {
                if (runFirst == null)
                    runFirst = c;
                else
                    runLast.next = c;
                runLast = c;
            }
            c = nx;
        }
        // The inline run after the last block.
        flushRun(runFirst);
    }

    /**
     * A list item's marker (content without an element) before its first block goes to the start
     * of the first line inside that block; returns what is left of the run.
     */
    private static CSSBox giveMarker(CSSBox run, CSSBox c) {
        // The run is handed over only if all of it is element-less InlineBox or blank TextBox;
        // otherwise it stays and gets wrapped.
        for (CSSBox b = run; b != null; b = b.next)
            if (b.element != null || !(b instanceof InlineBox || b instanceof TextBox && blankText(b)))
                return run;
        CSSBox t = c;
        // Exact class, so subclasses are never descended into. Each pure block on the way is
        // normalized; isPureBlock ensures an in-flow block child, so t is not null here.
        while (t.getClass() == BlockBox.class) {
            BlockBox bb = (BlockBox) t;
            bb.normalize();
            if (!bb.isPureBlock) {
                for (CSSBox b = run; b != null; b = b.next)
                    b.setParentBox(bb);
                CSSBox l = run;
                while (l.next != null)
                    l = l.next;
                // The run goes in front of the block's children; last is set when the block had
                // none.
                l.next = bb.first;
                if (bb.first == null)
                    bb.last = l;
                bb.first = run;
                return null;
            }
            t = bb.firstFlow();
        }
        return run;
    }

    private void append(CSSBox c) {
        c.next = null;
        if (first == null)
            first = c;
        else
            last.next = c;
        last = c;
    }

    private void flushRun(CSSBox run) {
        if (run == null)
            return;
        boolean content = false;
        // Floats (type 2) and blank text alone never make a run worth wrapping.
        for (CSSBox c = run; c != null && !content; c = c.next)
            content = c.getType() != 2 && !(c instanceof TextBox && blankText(c));
        if (!content) {
            // Such a run keeps its floats as direct children and drops the blank text.
            for (CSSBox c = run; c != null; ) {
                CSSBox nx = c.next;
                if (c.getType() == 2)
                    append(c);
                c = nx;
            }
            return;
        }
        // The anonymous block has no element and copies this box's attributes with display 41.
        CSSAttribs a = new CSSAttribs(css);
        a.display = 41;
        BlockBox anon = new BlockBox(null, a, cssLayout, (byte) 0);
        for (CSSBox c = run; c != null; ) {
            CSSBox nx = c.next;
            c.next = null;
            anon.addChild(c);
            c = nx;
        }
        append(anon);
        anon.setParentBox(this);
    }

    /** The first child in the normal flow of blocks. */
    private CSSBox firstFlow() {
        for (CSSBox c = first; c != null; c = c.next)
            if (c.getType() == 1 && !outOfFlow(c))
                return c;
        return null;
    }

    /**
     * A plain block without top border and padding, stacked in a parent's flow, shares its top
     * margin with its first child's.
     */
    private boolean absorbsTop() {
        // Exact class only. A top border or padding keeps the margins apart, and collapsing needs
        // a block-mode parent.
        if (getClass() != BlockBox.class || !isPureBlock || css.border_top_width != 0
                || css.padding_top != 0 || !(parentBox instanceof BlockBox)
                || !((BlockBox) parentBox).isPureBlock)
            return false;
        CSSBox f = firstFlow();
        // A first child with clear set (neither K_NONE nor 0) keeps its own margin.
        return f != null && (f.css.clear == CSSLookup.K_NONE || f.css.clear == 0);
    }

    /** Likewise at the bottom, for a block of auto height, with its last child. */
    private boolean absorbsBottom() {
        // A set height keeps the bottom margins apart too.
        if (getClass() != BlockBox.class || !isPureBlock || css.border_bottom_width != 0
                || css.padding_bottom != 0 || css.height != AUTO || !(parentBox instanceof BlockBox)
                || !((BlockBox) parentBox).isPureBlock)
            return false;
        return lastFlow() != null;
    }

    private CSSBox lastFlow() {
        CSSBox l = null;
        for (CSSBox c = first; c != null; c = c.next)
            if (c.getType() == 1 && !outOfFlow(c))
                l = c;
        return l;
    }

    private static int effBottom(CSSBox c, int base) {
        // Recurses down the chain of absorbed last children, collapsing level by level.
        int m = margin(c.css.margin_bottom, c.css, CSSAttribs.P_MARGIN_BOTTOM, base);
        if (c instanceof BlockBox && ((BlockBox) c).absorbsBottom())
            m = collapse(m, effBottom(((BlockBox) c).lastFlow(), base));
        return m;
    }

    /** The top margin of c collapsed with those of its first descendants that it absorbs. */
    private static int effTop(CSSBox c, int base) {
        int m = margin(c.css.margin_top, c.css, CSSAttribs.P_MARGIN_TOP, base);
        if (c instanceof BlockBox && ((BlockBox) c).absorbsTop())
            m = collapse(m, effTop(((BlockBox) c).firstFlow(), base));
        return m;
    }

    // ------------------------------------------------------------- inline stream

    /**
     * Lists the texts, floats, line breaks (br) and atomic boxes of the inline content with their
     * stream offsets: items holds pairs box, Integer offset.
     */
    private static void collect(CSSBox p, int base, Vector items) {
        for (CSSBox c = p.getFirstChild(); c != null; c = c.next) {
            // Inline children hold their stream offset in ox, relative to their parent, so offsets
            // add up down the tree.
            int pos = base + c.ox, t = c.getType();
            if (t == 0) {
                // Inline boxes (type 0) are descended into; only the tagId 14 one is listed
                // itself, as a forced break.
                if (c.element != null && c.element.tagId == 14) {
                    items.addElement(c);
                    items.addElement(new Integer(pos));
                }
                collect(c, pos, items);
            } else {
                items.addElement(c);
                items.addElement(new Integer(pos));
            }
        }
    }

    /**
     * The stream's breaks, with the br boxes as forced ones, sorted by offset (a forced break
     * before a wrap opportunity at the same offset).
     */
    private int[] sortedBreaks(Vector items) {
        // numBreaks must come from a super.calcBreaks call made before; both callers make it.
        int n = numBreaks, nbr = 0;
        for (int i = 0; i < items.size(); i += 2)
            if (((CSSBox) items.elementAt(i)).getType() == 0)
                nbr++;
        int[] bk = new int[n + nbr];
        if (n > 0) {
            // The shared cssLayout.breaks buffer is reused, grown by half when short; without a
            // layout a fresh array is used.
            int[] buf = cssLayout != null ? cssLayout.breaks : new int[n];
            if (buf.length < n) {
                buf = new int[n + n / 2];
                cssLayout.breaks = buf;
            }
            super.getBreaks(buf, 0);
            System.arraycopy(buf, 0, bk, 0, n);
        }
        // Forced breaks are stored negated: one at offset 80 becomes -80.
        for (int i = 0; i < items.size(); i += 2)
            if (((CSSBox) items.elementAt(i)).getType() == 0)
                bk[n++] = -((Integer) items.elementAt(i + 1)).intValue();
        for (int i = 1; i < bk.length; i++) {
            int v = bk[i], k = key(v), j = i - 1;
            for (; j >= 0 && key(bk[j]) > k; j--)
                bk[j + 1] = bk[j];
            bk[j + 1] = v;
        }
        return bk;
    }

    private static int key(int v) {
        // -p maps to 2p and p to 2p+1, so at offset 5 the forced break (10) sorts before the wrap
        // (11), and both after offset 4 (9).
        return v < 0 ? -2 * v : 2 * v + 1;
    }

    /** Atomic boxes draw themselves; a block used as one (getType() not 1) acts as a leaf. */
    int calcBreaks() {
        // Used as an atomic box, the block is one unbreakable piece as wide as its last layout.
        if (getType() == 1)
            return super.calcBreaks();
        numBreaks = 0;
        totalWidth = width;
        return 0;
    }

    int getBreaks(int[] breaks, int offs) {
        return getType() == 1 ? super.getBreaks(breaks, offs) : 0;
    }

    int getChunkDescentAscent(int start, int len) {
        // Height as ascent with descent 0 puts the box's bottom on the baseline.
        return getType() == 1 ? super.getChunkDescentAscent(start, len) : height;
    }

    void paintChunk(Graphics g, int start, int len, int ascent, int descent) {
        if (getType() == 1) {
            super.paintChunk(g, start, len, ascent, descent);
            return;
        }
        // The top goes to ascent - height, so the bottom meets the baseline; the second translate
        // undoes the first.
        g.translate(0, ascent - height);
        paint(g);
        g.translate(0, height - ascent);
    }

    // ------------------------------------------------------------- min/max

    void calcMinMaxWidths() {
        normalize();
        int mn = 0, mx = 0;
        if (isPureBlock) {
            // Block mode: the widest in-flow child sets both widths.
            for (CSSBox c = first; c != null; c = c.next) {
                if (outOfFlow(c))
                    continue;
                c.calcMinMaxWidths();
                mn = Math.max(mn, c.minWidth);
                mx = Math.max(mx, c.maxWidth);
            }
        } else {
            // Line mode: minimum is the widest piece between adjacent breaks, maximum the longest
            // stretch between forced breaks plus all floats side by side. Total 120 with breaks at
            // 30, 50 and forced 80: pieces 30, 20, 30, 40 give 40; stretches 80 and 40 give 80
            // plus the floats.
            super.calcBreaks();
            Vector items = new Vector();
            collect(this, 0, items);
            int fmin = 0, fmax = 0;
            for (int i = 0; i < items.size(); i += 2) {
                CSSBox b = (CSSBox) items.elementAt(i);
                if (b.getType() == 2) {
                    b.calcMinMaxWidths();
                    fmin = Math.max(fmin, b.minWidth);
                    fmax += b.maxWidth;
                }
            }
            int[] bk = sortedBreaks(items);
            int prev = 0, lastForced = 0;
            for (int i = 0; i < bk.length; i++) {
                int p = Math.abs(bk[i]);
                if (p > prev) {
                    mn = Math.max(mn, p - prev);
                    prev = p;
                }
                if (bk[i] < 0) {
                    mx = Math.max(mx, p - lastForced);
                    lastForced = p;
                }
            }
            mn = Math.max(Math.max(mn, totalWidth - prev), fmin);
            mx = Math.max(mx, totalWidth - lastForced) + fmax;
        }
        CSSAttribs c = css;
        // A fixed width sets both; percentage widths, maxima and minima are skipped, as no base is
        // known yet.
        if (c.width != AUTO && (c.percentage_flag & CSSAttribs.P_WIDTH) == 0)
            mn = mx = c.width;
        else {
            if (c.max_width != AUTO && (c.percentage_flag & CSSAttribs.P_MAX_WIDTH) == 0)
                mx = Math.min(mx, c.max_width);
            if ((c.percentage_flag & CSSAttribs.P_MIN_WIDTH) == 0) {
                mn = Math.max(mn, c.min_width);
                mx = Math.max(mx, c.min_width);
            }
        }
        if (mx < mn)
            mx = mn;
        // With base 0, percentage paddings and margins add nothing; auto margins count 0.
        int ex = hExtra(c, 0) + margin(c.margin_left, c, CSSAttribs.P_MARGIN_LEFT, 0)
            + margin(c.margin_right, c, CSSAttribs.P_MARGIN_RIGHT, 0);
        minWidth = mn + ex;
        maxWidth = mx + ex;
    }

    // ------------------------------------------------------------- layout

    void layout(int w, int h, FloatManager fm) {
        // Without a float manager the block makes its own and disposes it at the end.
        boolean own = fm == null;
        if (own)
            fm = FloatManager.newFloatManager(0, w);
        normalize();
        CSSAttribs c = css;
        int pl = margin(c.padding_left, c, CSSAttribs.P_PADDING_LEFT, w);
        int pr = margin(c.padding_right, c, CSSAttribs.P_PADDING_RIGHT, w);
        int pt = margin(c.padding_top, c, CSSAttribs.P_PADDING_TOP, w);
        int pb = margin(c.padding_bottom, c, CSSAttribs.P_PADDING_BOTTOM, w);
        int ex = c.border_left_width + c.border_right_width + pl + pr;
        int cw;
        // For out-of-flow boxes w is already the content width.
        if (outOfFlow(this))
            cw = w;
        else {
            cw = pct(c.width, c, CSSAttribs.P_WIDTH, w);
            if (cw == AUTO)
                cw = w - margin(c.margin_left, c, CSSAttribs.P_MARGIN_LEFT, w)
                    - margin(c.margin_right, c, CSSAttribs.P_MARGIN_RIGHT, w) - ex;
        }
        int maxw = pct(c.max_width, c, CSSAttribs.P_MAX_WIDTH, w);
        // Max-width applies first and min-width wins over it: max 100 and min 150 give 150.
        if (maxw != AUTO && maxw >= 0 && cw > maxw)
            cw = maxw;
        cw = Math.max(cw, Math.max(0, pct(c.min_width, c, CSSAttribs.P_MIN_WIDTH, w)));
        width = cw + ex;
        int ch = AUTO;
        // A percentage height needs a known containing height (h > 0); otherwise the height is
        // auto.
        if (c.height != AUTO && ((c.percentage_flag & CSSAttribs.P_HEIGHT) == 0 || h > 0))
            ch = pct(c.height, c, CSSAttribs.P_HEIGHT, h);
        int cl = c.border_left_width + pl, ct = c.border_top_width + pt;
        // Children get -1 for an auto height.
        int contentH = isPureBlock ? layoutBlocks(cw, ch == AUTO ? -1 : ch, fm, cl, ct)
            : layoutLines(cw, ch == AUTO ? -1 : ch, fm, cl, ct);
        // A set height replaces the content height even when the content is taller.
        if (ch != AUTO)
            contentH = ch;
        if (c.max_height != AUTO && (c.percentage_flag & CSSAttribs.P_MAX_HEIGHT) == 0)
            contentH = Math.min(contentH, c.max_height);
        if ((c.percentage_flag & CSSAttribs.P_MIN_HEIGHT) == 0)
            contentH = Math.max(contentH, c.min_height);
        height = ct + contentH + pb + c.border_bottom_width;
        fm.setFlowEnd(height);
        if (own)
            fm.dispose();
    }

    /** The x of a block child of border width w in the content box [cl,cl+cw). */
    private static int childX(int ml, int mr, int w, int cw, int cl) {
        // Both auto centres the box, never left of cl: cw 500 and w 300 give cl + 100. Only the
        // left auto sets it against mr, clamped to cl. Otherwise ml is used and mr ignored.
        if (ml == AUTO && mr == AUTO)
            return cl + Math.max(0, (cw - w) / 2);
        if (ml == AUTO)
            return Math.max(cl, cl + cw - w - mr);
        return cl + ml;
    }

    private int layoutBlocks(int cw, int ch, FloatManager fm, int cl, int ct) {
        sizeLines = 0;
        int y = 0, pm = 0;
        boolean firstFlow = true, absorb = absorbsTop();
        for (CSSBox c = first; c != null; c = c.next) {
            if (outOfFlow(c))
                continue;
            int t = c.getType();
            // A float among blocks goes below the block before it, past a positive pending margin.
            if (t == 2) {
                c.calcMinMaxWidths();
                c.layout(cw, ch, fm);
                fm.place((FloatBox) c, ct + y + Math.max(pm, 0), cl, cl + cw, this);
                continue;
            }
            if (t != 1)
                continue;
            CSSAttribs cc = c.css;
            // When this block absorbs its top, the first child's margin is already in this block's
            // effTop, so it adds 0 here.
            int top = y + collapse(pm, firstFlow && absorb ? 0 : effTop(c, cw));
            // For clear values 13, 15 and 7, clearY may push the box down; it never moves it up.
            if (cc.clear == 13 || cc.clear == 15 || cc.clear == 7)
                top = Math.max(top, fm.clearY(ct + top, cc.clear) - ct);
            int ml = pct(cc.margin_left, cc, CSSAttribs.P_MARGIN_LEFT, cw);
            int mr = pct(cc.margin_right, cc, CSSAttribs.P_MARGIN_RIGHT, cw);
            int fw = pct(cc.width, cc, CSSAttribs.P_WIDTH, cw);
            // With a fixed width x is final before layout; with auto width it is provisional and
            // set again once c.width is known.
            c.ox = fw != AUTO ? childX(ml, mr, fw + hExtra(cc, cw), cw, cl) : cl + (ml == AUTO ? 0 : ml);
            c.oy = ct + top;
            // The float manager works in the child's coordinates during its layout; the two
            // translations must stay paired.
            fm.translate(c.ox, c.oy);
            c.layout(cw, ch, fm);
            fm.translate(-c.ox, -c.oy);
            if (fw == AUTO && (ml == AUTO || mr == AUTO))
                c.ox = childX(ml, mr, c.width, cw, cl);
            // y stops at the border box; the bottom margin waits in pm to collapse with the next
            // top.
            y = top + c.height;
            pm = effBottom(c, cw);
            firstFlow = false;
        }
        // An absorbed bottom margin belongs to the parent's collapse; a negative last margin is
        // not subtracted.
        return absorbsBottom() ? y : y + Math.max(pm, 0);
    }

    private void addLine(int s, int len, int a, int d, int x, int y) {
        // Both tables double when full; lineX and lineY stay parallel to lines.
        if (sizeLines + 3 > lines.length) {
            int[] t = new int[lines.length * 2];
            System.arraycopy(lines, 0, t, 0, sizeLines);
            lines = t;
        }
        int l = sizeLines / 3;
        if (l >= lineX.length) {
            int[] t = new int[lineX.length * 2];
            System.arraycopy(lineX, 0, t, 0, l);
            lineX = t;
            t = new int[lineY.length * 2];
            System.arraycopy(lineY, 0, t, 0, l);
            lineY = t;
        }
        lines[sizeLines++] = s;
        lines[sizeLines++] = len;
        // Descent and ascent are clamped at 0 and packed: ascent 12 and descent 4 give (4 << 16) |
        // 12 = 262156. The ascent must stay below 65536 to fit its 16 bits.
        lines[sizeLines++] = (Math.max(d, 0) << 16) | Math.max(a, 0);
        lineX[l] = x;
        lineY[l] = y;
    }

    private CSSBox mch;     // lineMetrics' place: the child at stream offset mofs
    private int mofs;

    /**
     * getChunkDescentAscent of the block's stream, resuming from the child of the previous
     * call, as lines come in stream order.
     */
    private int lineMetrics(int s, int len) {
        // The first child's stream starts at text_indent; a slice wholly inside the indent has no
        // metrics.
        int ox = css.text_indent;
        if (s + len <= ox)
            return 0;
        // The cursor only resumes forward; a slice before it restarts from the first child.
        if (mch == null || mofs > s) {
            mch = first;
            mofs = ox;
        }
        // Skips children ending at or before s, but stops at a zero-width child exactly at s.
        for (; mch != null && mofs + mch.totalWidth <= s && !(mofs == s && mch.totalWidth == 0);
                mch = mch.next)
            mofs += mch.totalWidth;
        if (mch == null)
            return 0;
        CSSBox ch = mch;
        // The first child may be entered midway; later ones from offset 0 until len is used up.
        int clen = Math.min(ch.totalWidth - (s - mofs), len);
        int tt = ch.getChunkDescentAscent(s - mofs, clen), a = tt & 0xFFFF, d = tt >> 16;
        ch = ch.next;
        for (int l = len - clen; l > 0 && ch != null; l -= clen, ch = ch.next) {
            clen = Math.min(ch.totalWidth, l);
            tt = ch.getChunkDescentAscent(0, clen);
            a = Math.max(a, tt & 0xFFFF);
            d = Math.max(d, tt >> 16);
        }
        return (d << 16) + a;
    }

    /**
     * Greedy line filling: each line takes the stream up to the last break that fits the width
     * left free by the floats at its height (at least one piece), or up to a forced break. Floats
     * are placed when the line that holds them is built.
     */
    private int layoutLines(int cw, int ch, FloatManager fm, int cl, int ct) {
        sizeLines = 0;
        mch = null;
        // sortedBreaks below reads numBreaks from this, and T is its totalWidth.
        super.calcBreaks();
        int T = totalWidth;
        Vector items = new Vector();
        collect(this, 0, items);
        int[] bk = sortedBreaks(items);
        Vector floats = new Vector();
        for (int i = 0; i < items.size(); i += 2) {
            CSSBox b = (CSSBox) items.elementAt(i);
            // Floats are laid out first so their sizes are known when a line places them.
            if (b.getType() == 2) {
                b.calcMinMaxWidths();
                b.layout(cw, ch, fm);
                floats.addElement(b);
                floats.addElement(items.elementAt(i + 1));
            }
        }
        int nf = floats.size(), fi = 0, y = 0;
        // Without content no line is built: every float goes at the top and the content height is
        // 0.
        if (!hasContent(this)) {
            for (; fi < nf; fi += 2)
                fm.place((FloatBox) floats.elementAt(fi), ct, cl, cl + cw, this);
            return 0;
        }
        int S = 0, j = 0, nb = bk.length, ii = 0, lastH = 0;
        boolean forced = false;
        int ta = css.text_align;
        // Alignment 0 follows the direction: 15 when directionFlag is 1, else 13. Below, 14
        // centres a line and 15 pushes it across all the free space.
        if (ta == 0)
            ta = css.directionFlag == 1 ? 15 : 13;
        while (true) {
            // Breaks at or before S are passed over, except a forced break exactly at S, kept so
            // that a br at a line's start yields an empty line.
            while (j < nb && (bk[j] >= 0 ? bk[j] <= S : -bk[j] < S))
                j++;
            // Done when the stream is used up and no break is left.
            if (S >= T && j >= nb)
                break;
            while (ii < items.size() && ((Integer) items.elementAt(ii + 1)).intValue() < S)
                ii += 2;
            if (S == 0 || forced) {   // white space starting a line is not shown
                S = skipSpace(items, ii, bk, j, S);
                while (j < nb && (bk[j] >= 0 ? bk[j] <= S : -bk[j] < S))
                    j++;
                if (S >= T && j >= nb)
                    break;
            }
            // Floats anchored at or before S are placed before this line's band is measured.
            for (; fi < nf && ((Integer) floats.elementAt(fi + 1)).intValue() <= S; fi += 2)
                fm.place((FloatBox) floats.elementAt(fi), ct + y, cl, cl + cw, this);
            for (int i = ii; forced && i < items.size()
                    && ((Integer) items.elementAt(i + 1)).intValue() <= S; i += 2) {   // <br clear>
                CSSBox b = (CSSBox) items.elementAt(i);
                int cs = b.css != null ? b.css.clear : 8;
                if (b.getType() == 0 && (cs == 13 || cs == 15 || cs == 7))
                    y = Math.max(y, fm.clearY(ct + y, cs) - ct);
            }
            // The line height is guessed as the previous line's (at least 1) and checked after
            // measuring.
            int E, kEnd, a, d, L, avail, est = Math.max(1, lastH);
            for (int tries = 0; ; tries++) {
                fm.band(ct + y, est, cl, cl + cw);
                L = fm.bandL - cl;
                avail = fm.bandR - fm.bandL;
                E = -1;
                kEnd = j;
                boolean stop = false;
                // The line takes the last break that fits. A break past avail is taken only when
                // none fits yet, so an overlong piece gets a line of its own. A forced break ends
                // the line.
                for (int q = j; q < nb; q++) {
                    int v = bk[q], p = v < 0 ? -v : v;
                    if (v < 0 ? p < S : p <= S)
                        continue;
                    if (p - S > avail && E >= 0) {
                        stop = true;
                        break;
                    }
                    E = p;
                    kEnd = q + 1;
                    if (v < 0 || p - S > avail) {
                        stop = true;
                        break;
                    }
                }
                // With no break found, or the rest fitting, the line runs to the stream's end T.
                if (!stop && (E < 0 || T - S <= avail)) {
                    E = T;
                    kEnd = nb;
                }
                // A line too wide for a band narrowed by floats moves down to the next float
                // bottom and retries.
                if (E - S > avail && avail < cw && tries < 100) {
                    int nbt = fm.nextBottom(ct + y, est);
                    if (nbt > ct + y) {
                        y = nbt - ct;
                        continue;
                    }
                }
                // E equal to S is an empty line, as for a br at its start; it takes the font's
                // height.
                if (E > S) {
                    int da = lineMetrics(S, E - S);
                    a = da & 0xFFFF;
                    d = da >> 16;
                } else {
                    FontMetrics m = css.getFontMetrics();
                    d = m.getDescent();
                    a = m.getHeight() - d;
                }
                boolean placed = false;
                // Floats anchored inside the line are placed at its y and may narrow the band.
                for (; fi < nf && ((Integer) floats.elementAt(fi + 1)).intValue() < E; fi += 2) {
                    fm.place((FloatBox) floats.elementAt(fi), ct + y, cl, cl + cw, this);
                    placed = true;
                }
                // A taller line or new floats remeasure the band; the line is rebuilt if floats
                // were placed or the band narrowed. tries caps the retries at 100.
                if (tries < 100 && (placed || a + d > est)) {
                    est = Math.max(est, a + d);
                    fm.band(ct + y, est, cl, cl + cw);
                    if (placed || fm.bandR - fm.bandL < avail)
                        continue;
                }
                break;
            }
            // An overlong line gets free 0. With avail 400 and a 300 line free is 100, and ta 14
            // adds 50.
            int free = Math.max(0, avail - (E - S)), x = cl + L;
            if (ta == 14)
                x += free / 2;
            else if (ta == 15)
                x += free;
            addLine(S, E - S, a, d, x, ct + y);
            y += lastH = a + d;
            // Set only when the line ended exactly on a forced break, so the next line skips
            // leading space and checks clear.
            forced = kEnd > 0 && kEnd <= nb && bk[kEnd - 1] < 0 && -bk[kEnd - 1] == E;
            S = E;
            j = kEnd;
        }
        // Reset so a later lineMetrics call does not resume from this layout's child.
        mch = null;
        // Floats anchored at the stream's end go below the last line.
        for (; fi < nf; fi += 2)
            fm.place((FloatBox) floats.elementAt(fi), ct + y, cl, cl + cw, this);
        // atomic boxes stand on their line's baseline
        for (int i = 0, l = 0; i < items.size(); i += 2) {
            CSSBox b = (CSSBox) items.elementAt(i);
            int pos = ((Integer) items.elementAt(i + 1)).intValue();
            // Advances to the last line starting at or before pos; lines[l + 3] is the next line's
            // start.
            for (; l + 3 < sizeLines && lines[l + 3] <= pos; l += 3);
            if (b.getType() != 0 && b.getType() != 2 && !(b instanceof TextBox))
                b.oy = (lines[l + 2] & 0xFFFF) - b.height;
        }
        return y;
    }

    /**
     * The offset past the spaces that open a (non-pre) text starting at stream offset s, that is
     * its first wrap opportunity; s when there are none.
     */
    private static int skipSpace(Vector items, int i, int[] bk, int j, int s) {
        for (; i < items.size() && ((Integer) items.elementAt(i + 1)).intValue() == s; i += 2) {
            CSSBox b = (CSSBox) items.elementAt(i);
            // Non-text boxes and pre text (white_space 112) at s are passed over.
            if (!(b instanceof TextBox) || b.css == null || b.css.white_space == 112)
                continue;
            char[] t = ((DTextNode) b.getDomNode()).text;
            // Only a leading ' ' counts; a text starting otherwise leaves s as it is.
            if (t == null || t.length == 0 || t[0] != ' ')
                return s;
            // The first break past s ends the skipped spaces, if it lies within this text.
            for (; j < bk.length; j++)
                if (bk[j] > s)
                    return bk[j] <= s + b.totalWidth ? bk[j] : s;
            return s;
        }
        return s;
    }

    /** The line that holds stream offset s (the last one starting at or before it). */
    private int lineOf(int s) {
        int l = 0;
        for (int i = 3; i < sizeLines && lines[i] <= s; i += 3)
            l = i / 3;
        return l;
    }

    /** Moves the content (lines or child blocks) down by dy, as for a cell's vertical-align. */
    void shiftContent(int dy) {
        for (int i = 0; i < sizeLines / 3; i++)
            lineY[i] += dy;
        // Out-of-flow children keep their place.
        if (isPureBlock)
            for (CSSBox c = first; c != null; c = c.next)
                if (!outOfFlow(c))
                    c.oy += dy;
    }

    // ------------------------------------------------------------- geometry

    void findAbsolutePosition(Point pt) {
        absPos(pt);
    }

    /** A child in a line has its stream offset in pt.x; it becomes the place in that line. */
    void findAbsolutePosition_int(Point pt) {
        if (!isPureBlock && sizeLines > 0) {
            int l = lineOf(pt.x);
            // The stream offset becomes an x through the line's origin: lineX minus the line's
            // start.
            pt.x += lineX[l] - lines[l * 3];
            pt.y += lineY[l];
        }
        absPos(pt);
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        absPos(p);
        r.setBounds(p.x, p.y, width, height);
    }

    /**
     * The union of the line pieces of the stream slice [sx,sx+w), in the coordinates of this
     * block's parent (of the block itself when it is a float's), to which callers add the
     * parent's position.
     */
    void recordBoundingBoxForInline(Rectangle r, int sx, int w) {
        r.setBounds(0, 0, 0, 0);
        boolean any = false;
        for (int i = 0; i < sizeLines; i += 3) {
            int s = lines[i], a = Math.max(s, sx), b = Math.min(s + lines[i + 1], sx + w);
            if (b <= a)
                continue;
            // Line height is ascent plus descent from the packed word.
            int h = (lines[i + 2] & 0xFFFF) + (lines[i + 2] >> 16);
            Rectangle lr = new Rectangle(lineX[i / 3] + a - s, lineY[i / 3], b - a, h);
            if (any)
                r.add(lr);
            else
                r.setBounds(lr);
            any = true;
        }
        // Inside a float the rectangle stays in the block's own coordinates, so ox and oy are not
        // added.
        if (!any || parentBox instanceof FloatBox)
            return;
        if (hasAbsoluteOrigin() && css.position == 125 && parentBox != null) {
            // callers add the parent's position, but a relative box's ox/oy already hold it
            Point p = new Point();
            parentBox.findAbsolutePosition(p);
            r.translate(-p.x, -p.y);
        }
        r.translate(ox, oy);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        if (isPureBlock) {
            for (CSSBox c = first; c != null; c = c.next) {
                // Only in-flow, non-positioned blocks are searched here.
                if (c.getType() != 1 || outOfFlow(c) || c.isPositioned())
                    continue;
                if (x >= c.ox && y >= c.oy && x < c.ox + c.width && y < c.oy + c.height) {
                    CSSBox r = c.getBoxAt(x - c.ox, y - c.oy, pt);
                    if (r != null)
                        return r;
                }
            }
        } else
            for (int i = 0; i < sizeLines; i += 3) {
                int ly = lineY[i / 3], h = (lines[i + 2] & 0xFFFF) + (lines[i + 2] >> 16);
                if (y < ly || y >= ly + h)
                    continue;
                // The point's x becomes a stream offset within the line.
                int sx = x - lineX[i / 3] + lines[i];
                if (sx >= lines[i] && sx < lines[i] + lines[i + 1]) {
                    CSSBox r = super.getBoxAt(sx, y - ly, pt);
                    if (r != null)
                        return r;
                }
                // Only the first line spanning y is searched; a miss there returns this block with
                // pt at the point.
                break;
            }
        pt.setLocation(x, y);
        return this;
    }

    // ------------------------------------------------------------- paint

    void paint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (clip == null)
            clip = new Rectangle(-1000000, -1000000, 2000000000, 2000000000);
        boolean vis = isVisible();
        OutlinePainter op = cssLayout.outlinePainter;
        if (vis) {
            CSSBox r = parentBox;
            // The tagId 13 element skips its background only when its parent is the root box (no
            // parent of its own) with neither background colour nor image.
            if (element == null || element.tagId != 13 || r == null || r.parentBox != null
                    || r.css.background_color != null || r.css.background_image != null)
                paintBackground(g, clip, 0, 0, width, height, 0);
            paintBorders(g, clip, 0, 0, width, height, true, true, true, true);
            if ((css.misc & CSSAttribs.M_OUTLINE) != 0)
                op.addRectangle(this, 0, 0, width, height);
        }
        int bottom = clip.y + clip.height;
        if (isPureBlock) {
            for (CSSBox c = first; c != null; c = c.next) {
                if (c.getType() != 1 || outOfFlow(c) || c.isPositioned())
                    continue;
                // In-flow children follow each other downward, so painting stops at the first one
                // below the clip.
                if (c.oy > bottom)
                    break;
                g.translate(c.ox, c.oy);
                // The outline painter follows g's translation and must be moved back with it.
                op.translate(c.ox, c.oy);
                c.paint(g);
                g.translate(-c.ox, -c.oy);
                op.translate(-c.ox, -c.oy);
            }
        } else if (vis)
            for (int i = 0; i < sizeLines; i += 3) {
                int a = lines[i + 2] & 0xFFFF, d = lines[i + 2] >> 16, ly = lineY[i / 3];
                if (ly > bottom)
                    break;
                // Lines above the clip and empty lines are skipped.
                if (ly + a + d < clip.y || lines[i + 1] <= 0)
                    continue;
                int dx = lineX[i / 3] - lines[i];
                g.translate(dx, ly);
                op.translate(dx, ly);
                paintChildren(g, lines[i], lines[i + 1], a, d);
                g.translate(-dx, -ly);
                op.translate(-dx, -ly);
            }
    }
}
