/*
 * Measures and paints the characters of one DOM text node inside its parent's CSS box. calcBreaks
 * runs initBreaks lazily, and initBreaks turns the node's character break offsets into cumulative
 * pixel offsets and fixes ascent, descent and whether to reverse the text. The callers then work
 * in those pixel offsets: paintChunk maps a pixel start and length back to a character range by
 * matching them to break offsets, and getCharacterIndex maps a pixel x to a break's character
 * offset. The font is checked once for characters it cannot display; a generic-family fallback is
 * cached and then used for measuring and painting.
 */
package ice.pilots.html4;

import ice.util.alg.Bidi;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 *  TextBox holds the text of a DOM text node; its breaks give the
 *  positions where lines may be wrapped
 */
class TextBox
         extends CSSBox
{
    void dispose()
    {
        super.dispose();
        breakOffsetInPixels = null;
        textNode = null;
    }


    boolean isEmpty()
    {
        return textNode.isEmpty();
    }


    DNode getDomNode()
    {
        return textNode;
    }


    /**
     * spaceWidthInPixels stays 0 until initBreaks runs, so it serves as the initialized marker; a
     * font whose space measures 0 would be measured again on each call.
     */
    int calcBreaks()
    {
        if (spaceWidthInPixels == 0)
            initBreaks();
        return numBreaks;
    }


    /**
     * The caller's array must have room for numBreaks entries starting at offset.
     */
    int getBreaks(int[] breaks, int offset)
    {
        // Valid only after calcBreaks, because breakOffsetInPixels is allocated in initBreaks.
        System.arraycopy(breakOffsetInPixels, 0, breaks, offset, numBreaks);
        return numBreaks;
    }


    int getChunkDescentAscent(int start, int len)
    {
        // Packs the descent into the high 16 bits and the ascent into the low bits and ignores the
        // range. Example: descent 4 and ascent 12 give 262144 + 12 = 262156.
        return (textDescent << 16) + textAscent;
    }


    private final void initBreaks()
    {
        DElement pn = parentBox.element;

        if (pn != null && pn.tagId == 10)
        {
            //  reverse text when its direction differs from the parent's
            int tdir = parentBox.css.directionFlag;

            int ptdir = parentBox.parentBox.css.directionFlag;

            if (tdir == 1 && tdir != ptdir)
                reverseText = true;
            else
                if (tdir == 2 && ptdir == 1)
                    reverseText = true;
        }

        // The box adopts its parent's attributes, and every later lookup of font and line height
        // reads them.
        this.css = parentBox.css;
        if ((css.misc & CSSAttribs.M_NOWRAP) != 0)
            // do not wrap the string
            numBreaks = 0;
        else
            numBreaks = textNode.numBreaks;
        // With nowrap, numBreaks is 0, so the array is empty and only totalWidth is computed.
        breakOffsetInPixels = new int[numBreaks];
        char[] text = textNode.text;
        int[] breaks = textNode.breakOffset;
        FontMetrics fm = fixedGetFontMetrics();

        textDescent = fm.getDescent();
        textAscent = fm.getHeight() - textDescent;

        // A percentage scales both parts: 150 turns descent 4 and ascent 12 into 6 and 18. An
        // absolute value splits the extra space evenly: line height 20 over a font height of 16
        // adds 2 to each, and an odd excess loses one pixel to the shift.
        if (css.line_height != 0)
        {
            if ((css.percentage_flag & CSSAttribs.P_LINE_HEIGHT) != 0)
            {
                textDescent = css.line_height * textDescent / 100;
                textAscent = css.line_height * textAscent / 100;
            }
            else
            {
                int diff = (css.line_height - fm.getHeight()) >> 1;

                textAscent += diff;
                textDescent += diff;
            }
        }

        spaceWidthInPixels = fm.charWidth(' ');
        int pix = 0;
        int beg = 0;
        int[] widths = fixedGetFontCharWidths();

        // pix is never reset, so each entry is the width from the start of the text up to that
        // break, not the width of one word.
        for (int i = 0; i < numBreaks; i += 1)
        {
            int end = breaks[i];

            if (end < 0)
                end = -end;
            for (; beg < end; beg += 1)
            {
                // Characters beyond the width table are measured one at a time, and a newline
                // counts as one pixel here; the loop after the last break has no newline case.
                if (text[beg] >= widths.length)
                    // for unicode
                    pix += fm.charWidth(text[beg]);
                else
                    if (text[beg] == '\n')
                        // for text in preformatted
                        pix += 1;
                    else
                        pix += widths[text[beg]];
            }
            // The pixel offset keeps the sign of the character break, so paintChunk can still tell
            // the two kinds of break apart.
            breakOffsetInPixels[i] = (breaks[i] < 0 ? -pix : pix);
        }
        for (; beg < text.length; beg += 1)
        {
            if (text[beg] >= widths.length)
                pix += fm.charWidth(text[beg]);
            else
                pix += widths[text[beg]];
        }
        // totalWidth also covers the characters after the last break, so a chunk that ends at
        // totalWidth runs to the end of the text.
        totalWidth = pix;
    }


    /**
     * beg and len are pixel offsets within the text; m is the baseline y, and m + desc is the
     * height filled for a selection. The start character comes from the break whose pixel offset
     * equals beg (0 means the start of the text). The end comes from the break equal to beg + len,
     * with a trailing space or newline left unpainted. If beg matches no break, the end search
     * restarts from the first break.
     */
    void paintChunk(Graphics g, int beg, int len, int m, int desc)
    {
        this.css = parentBox.css;
        int textBeg = 0;
        int textEnd = textNode.text.length;
        int i;

        for (i = 0; beg != 0 && i < numBreaks; i += 1)
        {
            int pos = breakOffsetInPixels[i];

            if (pos < 0 && pos == -beg || pos >= 0 && pos == beg)
            {
                textBeg = textNode.breakOffset[i];
                if (textBeg < 0)
                    textBeg = -textBeg;
                break;
            }
        }
        if (i == numBreaks)
            i = 0;
        for (; beg + len != totalWidth && i < numBreaks; i += 1)
        {
            int pos = breakOffsetInPixels[i];

            if (pos < 0 && pos == -(beg + len) || pos >= 0 && pos == beg + len)
            {
                textEnd = textNode.breakOffset[i];
                if (textEnd < 0)
                    textEnd = -textEnd;
                char ch = textNode.text[textEnd - 1];

                if (ch == ' ' || ch == '\n')
                    // do not paint last space/EOL
                    textEnd--;
                break;
            }
        }
        if (beg + len == totalWidth)
            if (numBreaks > 0 && breakOffsetInPixels[numBreaks - 1] == -totalWidth)
                // do not paint the trailing break character
                textEnd--;
        if (textBeg >= textEnd)
            return;
        Font font = fixedGetFont();

        if (g.getFont() != font)
            g.setFont(font);
        boolean mixed = false;

        // When the selection starts or ends in this node, the text is drawn normally first and the
        // selected part is painted over it further down; when the selection only passes through,
        // the whole chunk is highlighted now.
        if (cssLayout.somethingSelected && cssLayout.selection.isInside(textNode))
            if (cssLayout.selection.startContainer == textNode || cssLayout.selection.endContainer == textNode)
            {
                mixed = true;
                g.setColor(css.color);
            }
            else
            {
                // whole text selected
                g.setColor(Color.blue);
                g.fillRect(beg, 0, len, m + desc);
                g.setColor(Color.white);
            }
        else
            g.setColor(css.color);

        // Type 16 puts the baseline at the text's own ascent; type 17 lowers it by the gap between
        // the line's descent and the text's descent.
        if (css.vertical_align_type == 16)
            m = textAscent;
        else
            if (css.vertical_align_type == 17)
                m += desc - textDescent;

        if (reverseText)
        {
            //  draw reversed text
            int slen = textEnd - textBeg;
            char[] reverseChars = new char[slen];

            slen = 0;
            for (int j = textEnd - 1; j >= textBeg; j -= 1)
                reverseChars[slen++] = textNode.text[j];
            g.drawChars(reverseChars, 0, slen, beg, m);
        }
        else
            if (textNode.doc.charsetId != 0)
            {
                // Each character is drawn on its own and advanced by its measured width; if the
                // Bidi result has no chars, nothing is drawn.
                Bidi b = Bidi.createBidi(textNode.doc.charsetId, textNode.text, textBeg, textEnd);
                char[] chars = b.getChars();

                if (chars != null)
                {
                    FontMetrics fm = g.getFontMetrics();
                    int tex = beg;

                    for (int j = 0; j < chars.length; j++)
                    {
                        g.drawChars(chars, j, 1, tex, m);
                        tex += fm.charWidth(chars[j]);
                    }
                }
            }
            else
                //  draw normal text
                g.drawChars(textNode.text, textBeg, textEnd - textBeg, beg, m);

        // draw lines

        if ((css.text_decoration & 1) != 0)
        {
            int lineLevel = m + desc - 2;

            g.drawLine(beg, lineLevel, beg + len, lineLevel);
        }

        if ((css.text_decoration & 4) != 0)
        {
            int lineLevel = m + desc - textAscent - textDescent + 1;

            g.drawLine(beg, lineLevel, beg + len, lineLevel);
        }

        if ((css.text_decoration & 2) != 0)
        {
            int lineLevel = m + desc - 2;
            int lineLevel2 = m + desc - textAscent - textDescent + 1;

            lineLevel += (lineLevel2 - lineLevel) / 2;
            g.drawLine(beg, lineLevel, beg + len, lineLevel);
        }

        if ((css.misc & CSSAttribs.M_OUTLINE) != 0)
        {
            OutlinePainter outlinePainter = cssLayout.outlinePainter;

            outlinePainter.addRectangle(this, beg, 0, len, m + desc);
        }

        if (mixed)
        {
            //  draw selected part of text
            int p1 = textBeg;
            int p2 = textEnd;
            int beg1 = beg;
            int beg2 = beg + len;

            if (cssLayout.selection.startContainer == textNode)
            {
                p1 = cssLayout.selection.startOffset;
                if (p1 >= textEnd)
                    return;
                // The start snaps back to the break before the first break past the offset.
                // Example: breaks at characters 4, 9 and 15 with startOffset 11 find 15, step back
                // to 9, and take the pixel start of break 9. If no break is at or past the offset,
                // the last break is used.
                if (p1 > textBeg)
                {
                    //  find nearest break
                    for (i = 0; i < numBreaks; i++)
                    {
                        int bo = textNode.breakOffset[i];

                        if (bo < 0)
                            bo = -bo;
                        if (bo < p1)
                            continue;
                        if (bo > p1)
                        {
                            if (i <= 0)
                            {
                                p1 = textBeg;
                                break;
                            }
                            // allow line-break before element
                            p1 = textNode.breakOffset[--i];
                            if (p1 < 0)
                                p1 = -p1;
                        }
                        beg1 = breakOffsetInPixels[i];
                        if (beg1 < 0)
                            beg1 = -beg1;
                        break;
                    }
                    if (i == numBreaks)
                        // not found word start which greater element
                        if (i > 0)
                        {
                            p1 = textNode.breakOffset[i - 1];
                            if (p1 < 0)
                                p1 = -p1;
                            beg1 = breakOffsetInPixels[i - 1];
                            if (beg1 < 0)
                                beg1 = -beg1;
                        }
                        else
                        {
                            p1 = textBeg;
                            beg1 = beg;
                        }
                }
                else
                    p1 = textBeg;
            }
            if (cssLayout.selection.endContainer == textNode)
            {
                p2 = cssLayout.selection.endOffset;
                if (p2 <= textBeg)
                    return;
                // The end moves forward to the first break at or past the offset, so with breaks
                // 4, 9 and 15 an endOffset of 11 becomes 15; past the last break it becomes
                // textEnd.
                if (p2 < textEnd)
                {
                    //  find nearest break
                    for (i = 0; i < numBreaks; i++)
                    {
                        int bo = textNode.breakOffset[i];

                        if (bo < 0)
                            bo = -bo;
                        if (bo < p2)
                            continue;
                        if (bo > p2 && i < numBreaks)
                            // extend selection to the end of the word
                            p2 = bo;
                        beg2 = breakOffsetInPixels[i];
                        if (beg2 < 0)
                            beg2 = -beg2;
                        break;
                    }
                    if (i == numBreaks)
                        // not found word start which lower element
                        p2 = textEnd;
                }
                else
                    p2 = textEnd;
            }
            if (p1 < p2)
            {
                g.setColor(Color.blue);
                g.fillRect(beg1, 0, beg2 - beg1, m + desc);
                g.setColor(Color.white);
                g.drawChars(textNode.text, p1, p2 - p1, beg1, m);
            }
        }
    }


    /**
     * With isUpper, the result is the break before the first break lying to the right of x, which
     * is the start of the word under x; otherwise it is that break itself. Example: break pixels
     * 30 and 70 at characters 4 and 9 with x 50 give 4 or 9. Past every break, isUpper gives the
     * last break and the other case gives the text length.
     */
    int getCharacterIndex(int x, boolean isUpper)
    {
        if (isUpper)
        {
            for (int i = 0; i < numBreaks; i++)
            {
                int pos = breakOffsetInPixels[i];

                if (pos < 0)
                    pos = -pos;
                if (x < pos)
                {
                    if (i == 0)
                        return 0;
                    int bo = textNode.breakOffset[i - 1];

                    if (bo < 0)
                        bo = -bo;
                    return bo;
                }
            }
            if (numBreaks > 0)
            {
                int bo = textNode.breakOffset[numBreaks - 1];

                if (bo < 0)
                    bo = -bo;
                return bo;
            }
            else
                // for empty text box
                return 0;
        }
        else
        {
            for (int i = 0; i < numBreaks; i++)
            {
                int pos = breakOffsetInPixels[i];

                if (pos < 0)
                    pos = -pos;
                if (x < pos)
                {
                    int bo = textNode.breakOffset[i];

                    if (bo < 0)
                        bo = -bo;
                    return bo;
                }
            }
        }
        return textNode.getLength();
    }


    /**
     * Indentation is summed while walking up the ancestors. Type 0 boxes add margin, border,
     * padding and ox, and other boxes add text_indent, up to the first type 1 box, which records
     * the inline rectangle. A zero-width result is replaced by that block's own bounding box.
     * Otherwise, for positions other than 126 and 6, the absolute position of the block's parent
     * is added. If there is no type 1 ancestor, r is left unchanged.
     */
    void findBoundingBox(Rectangle r)
    {
        int indent = ox;
        CSSBox box = parentBox;

        while (box.parentBox != null)
        {
            if (box.getType() == 0)
            {
                //  margin, border, moffset
                indent += box.css.margin_left + box.css.border_left_width + box.css.padding_left
                        + box.ox;
            }
            else
                indent += box.css.text_indent;
            if (box.getType() == 1)
            {
                BlockBox parentBlock = (BlockBox) box;

                parentBlock.recordBoundingBoxForInline(r, indent, totalWidth);
                if (r.width == 0)
                {
                    r.height = r.width = r.y = r.x = 0;
                    parentBlock.findBoundingBox(r);
                }
                else
                    //  blocks that are not positioned need absolute coords added
                    if (box.css.position != 126 && box.css.position != 6)
                    {
                        Point p = new Point();
                        CSSBox parentBox = box.parentBox;

                        if (parentBox != null)
                            parentBox.findAbsolutePosition(p);

                        r.x += p.x;
                        r.y += p.y;
                    }
                return;
            }
            box = box.parentBox;
        }
    }


    private final Font fixedGetFont()
    {
        if (!fixedFontChecked)
            fixedFontCheck();
        if (fixedFont == null)
            return css.getFont();
        return fixedFont;
    }


    private final FontMetrics fixedGetFontMetrics()
    {
        if (!fixedFontChecked)
            fixedFontCheck();
        if (fixedFontMetrics == null)
            return css.getFontMetrics();
        return fixedFontMetrics;
    }


    private final int[] fixedGetFontCharWidths()
    {
        if (!fixedFontChecked)
            fixedFontCheck();
        if (fixedFontMetrics == null)
            return css.getFontCharWidths();
        else
        {
            FontMetrics fm = fixedFontMetrics;
            int[] widths = fm.getWidths();

            // A zero width for 'a' is taken to mean the table is unfilled, so the first 256
            // entries are measured one by one with stringWidth.
            if (widths['a'] == 0)
            {
                // widths not filled in: measure the first 256 chars one by one
                for (int i = 0; i < 256; i++)
                    widths[i] = fm.stringWidth(Character.toString((char) i));
                return widths;
            }
            return widths;
        }
    }


    /**
     * canDisplayUpTo returns -1 only when every character can be shown. A replacement is kept only
     * when the fallback is a different object; names containing "serif" or "monospace" (including
     * "sansserif") come back unchanged.
     */
    private final void fixedFontCheck()
    {
        Font f = css.getFont();

        // check if font can display all strings for this textbox
        if (f.canDisplayUpTo(textNode.text, 0, textNode.text.length) != -1)
        {
            //  try to find better font
            Font f1 = fixedGetFallbackFont(f);

            if (f1 != f)
            {
                fixedFont = f1;
                fixedFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(fixedFont);
            }
        }

        fixedFontChecked = true;
    }


    private final Font fixedGetFallbackFont(Font f)
    {
        String name = f.getName().toLowerCase();

        if (name.indexOf("serif") != -1 || name.indexOf("monospace") != -1)
            // do not modify fallback fonts
            return f;
        String fname = "SansSerif";

        // Example: "Arial" bold 12 maps to SansSerif bold 12 and "Courier New" to Monospaced;
        // names matching no list keep the SansSerif default.
        if (name.indexOf("verdana") != -1 || name.indexOf("arial") != -1 || name.indexOf("helvetica") != -1 || name.indexOf("tahoma") != -1 || name.indexOf("geneva") != -1 || name.indexOf("trebuchet") != -1 || name.indexOf("sans") != -1)
            fname = "SansSerif";
        else
            if (name.indexOf("courier") != -1 || name.indexOf("monaco") != -1 || name.indexOf("console") != -1 || name.indexOf("mono") != -1)
                fname = "Monospaced";
            else
                if (name.indexOf("times") != -1 || name.indexOf("new york") != -1 || name.indexOf("georgia") != -1 || name.indexOf("garamond") != -1)
                    fname = "Serif";
        //  use the matching generic font family
        return new Font(fname, f.getStyle(), f.getSize());
    }


    //  Initialize fields to default values
    private final void initFields()
    {
        // A space width of 0 is the marker that makes calcBreaks run initBreaks.
        spaceWidthInPixels = 0;
        textDescent = textAscent = 0;
        reverseText = false;
    }


    TextBox(DTextNode textNode, CSSLayout cssLayout)
    {
        super(cssLayout);
        initFields();
        this.textNode = textNode;
    }


    private Font fixedFont;
    private FontMetrics fixedFontMetrics;
    //  if font was checked for displaying all characters
    private boolean fixedFontChecked;
    private DTextNode textNode;
    /**
     *  distance from baseline to bottom
     */
    private int textDescent;
    //  text length in pixels for each break
    private int[] breakOffsetInPixels;
    /**
     *  distance from baseline to the top without leading
     */
    private int textAscent;
    /**
     *  white space width
     */
    private int spaceWidthInPixels;

    /**
     * Set in initBreaks; paintChunk then draws the characters last-to-first instead of using the
     * Bidi or plain path.
     */
    private boolean reverseText;
}
