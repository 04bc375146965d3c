/*
 * Lays out and paints an inline CSS box whose children form a singly linked list from first to
 * last through next, treated as one long horizontal strip whose width includes the box's left and
 * right insets. calcBreaks must run before getBreaks, painting or hit testing, because it sets
 * each child's ox and the totalWidth values those walks use to map a strip offset to a child.
 * Adding a block child calls inline2Block, which puts a BlockBox in this box's place in the
 * parent, the layout's box list and substBoxes. Hover, press and focus styles come from the layout
 * and are passed down to inline children.
 */
package ice.pilots.html4;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * InlineBox represents display:inline same as &lt;span&gt;
 */
class InlineBox extends CSSBox{
    /**
     * Head and tail of the child list, both null when empty; keeping last lets addChild append
     * without walking the list.
     */
    protected CSSBox last,first;

    InlineBox(DElement e,CSSAttribs css,CSSLayout cl,byte dynamic){
        super(e,css,cl);
        this.dynamic=dynamic;
        first=last=null;
    }

    CSSBox getLast(){
        return last;
    }
    void dispose(){
        // Each child's next is read before that child is disposed, so the walk does not depend on
        // what dispose leaves in the child.
        for(CSSBox b=first;b!=null;){
            CSSBox t=b.next;
            b.dispose();
            b=t;
        }
        last=first=null;
        super.dispose();
        // Clears the element's link back to this box so the element no longer points at a disposed
        // box.
        if(element!=null){
            element.hack_box=null;
            element=null;
        }
    }
    DNode getDomNode(){
        return element;
    }
    /**
     * Return box type (this is type 0)
     */
    int getType(){
        return 0;
    }
    CSSBox getFirstChild(){
        return first;
    }

    /**
     * Turn this InlineBox into a BlockBox
     */
    BlockBox inline2Block(){
        // Sets display to 41 before building the BlockBox from the same element, css, layout and
        // dynamic flag, then points the element's box link at the new box.
        css.display=41;
        BlockBox b=new BlockBox(element,css,cssLayout,dynamic);
        b.element.hack_box=b;

        // The block takes over this box's place: its parent, its children and its next sibling.
        b.parentBox=parentBox;
        b.first=first;
        b.last=last;
        b.next=next;

        //fix parent in children
        for(CSSBox c=b.first;c!=null;c=c.next)
            c.setParentBox(b);
        //fix substitute in parent
        CSSBox parent=parentBox;
        // Every sibling in the parent's list is cut loose in order into v_replace, with the block
        // where this box was; after an inline parent's list is cleared they are re-added one by
        // one, and parent is reassigned from each addChild because that call can itself return a
        // replacement box.
        CSSBox first=parent.getFirstChild();
        Vector<CSSBox> v_replace=new Vector<CSSBox>();
        for(CSSBox t;first!=null;){
            t=first.next;
            first.next=null;
            if(first==this)first=b;
            v_replace.addElement(first);
            first=t;
        }
        //clear parent
        if(parent instanceof InlineBox){
            ((InlineBox)parent).first=((InlineBox)parent).last=null;
        }
        //repopulate
        for(int i=0;i<v_replace.size();i++)
            parent=parent.addChild(v_replace.elementAt(i));
        //finalise
        this.first=last=null;
        // Drops this box's links to children and parent, then records the swap so the box list and
        // substBoxes map this box to the block.
        parentBox=null;
        cssLayout.boxList.substitute(this,b);
        cssLayout.substBoxes.put(this,b);
        return b;
    }

    /**
     * Add a child box
     * NOTE: if a block box gets added, this box turns into a BlockBox
     */
    CSSBox addChild(CSSBox child){
        // A type 1 child turns this box into a BlockBox and is added to that, so callers must keep
        // the returned box, which is then not this; any other child is appended after last with
        // this as its parent.
        if(child.getType()==1&&!(this instanceof BlockBox)){
            BlockBox bb=inline2Block();
            bb.addChild(child);
            return bb;
        }
        // On an empty list last is null, so the new child's next becomes null.
        if(first==null){
            child.next=last;
            first=child;
        }else{
            child.next=last.next;
            last.next=child;
        }
        last=child;
        child.setParentBox(this);
        return this;
    }
    //--------------- extended painting, layout functions -----------------

    /**
     * find absolute position of box (works only if box is displayed)
     */
    void findAbsolutePosition(Point pt){
        // Adds the left inset before the parent chain adds the rest: margin, border and padding
        // for type 0, text_indent otherwise; e.g. margin 2, border 1, padding 3 shift pt.x by 6.
        int x=0;
        if(getType()==0)
            x+=css.margin_left+css.border_left_width+css.padding_left;
        else x+=css.text_indent;
        pt.x+=x;
        super.findAbsolutePosition(pt);
    }

    /**
     * find absolute bounding box of element, height is taken same as without 'position'
     */
    void findBoundingBox(Rectangle r){
        // Walks up from this box adding each box's left inset and ox until a type 1 box is
        // reached, which is taken as the enclosing block (its text_indent is included); the walk
        // ends without a block when a box has no parent.
        BlockBox rootb=null;
        int x=0;
        //obtain aggregate x offset to the enclosing BlockBox
        for(CSSBox b=this;b.parentBox!=null;){
            if(b.getType()==0)
                x+=b.css.margin_left+b.css.border_left_width+b.css.padding_left+b.ox;
            else x+=b.css.text_indent;
            if(b.getType()==1){
                rootb=(BlockBox)b;
                break;
            }
            b=b.parentBox;
        }
        //record box only if it descends from a BlockBox
        if(rootb==null)return;
        // If the block's record leaves r.width at 0, r is zeroed and the block's own bounding box
        // is used instead.
        rootb.recordBoundingBoxForInline(r,x,totalWidth);
        if(r.width==0){
            r.y=r.x=r.width=r.height=0;
            rootb.findBoundingBox(r);
        } else {
            // For a block with position 126 or 6, r is returned as recorded.
            CSSBox b=rootb;
            if(b.css.position==126||
                    b.css.position==6)return;
            //else fix x,y by adding top-left to make absolute
            Point pt=new Point();
            b=b.parentBox;
            if(b!=null)b.findAbsolutePosition(pt);
            r.x+=pt.x;
            r.y+=pt.y;
        }
    }

    /**
     * find the box located at given xy location
     */
    CSSBox getBoxAt(int x,int y,Point pt){
        // Skips the left inset, then walks children by totalWidth to the one whose span holds x
        // and asks it with x made relative to it; if that child finds nothing the search falls
        // back to this box's own test. E.g. inset 6, widths 10 and 20: x=20 reaches the second
        // child at 4.
        int ox=0;
        if(getType()==0)
            ox+=css.margin_left+css.border_left_width+css.padding_left;
        else ox+=css.text_indent;
        for(CSSBox b=first;b!=null;){
            if(x>=ox&&x<(ox+b.totalWidth)){
                CSSBox bb=b.getBoxAt(x-ox,y,pt);
                if(bb!=null)return bb;
                else break;
            }
            ox+=b.totalWidth;
            b=b.next;
        }
        return super.getBoxAt(x,y,pt);
    }

    //------------------- layout/paint ---------------------------

    protected final boolean changeDynamicStyle(int mode){
        // A null style means the layout has none for this mode, so nothing changes and false tells
        // the caller not to repaint.
        CSSAttribs css=cssLayout.getDynamicStyle(this,mode);
        if(css==null)return false;
        this.css=css;
        //propagate to inline children
        if(mode==0||mode==4){
            // Only modes 0 and 4 are pushed down to inline children; other modes change this box
            // alone, and true is returned either way.
            for(CSSBox b=first;b!=null;b=b.next)
                if(b instanceof InlineBox)
                    ((InlineBox)b).changeDynamicStyle(mode);
            return true;
        }
        return true;
    }
    /**
     * switch to the dynamic style matching the given event type
     */
    void applyDynamicStyle(int type){
        {
            // With dynamic set, events map to modes: over 1, down 2, focus 4, out and blur 0;
            // other boxes defer to CSSBox.
            if(dynamic>0){
                if(type==DOMEvent.MOUSEOVER){
                    if(changeDynamicStyle(1))
                        reqRepaint();
                }else if(type==DOMEvent.MOUSEDOWN){
                    if(changeDynamicStyle(2))
                        reqRepaint();
                }else if(type==DOMEvent.MOUSEUP){
                    // Mouse up goes back to mode 1 and falls back to mode 0 when the layout has no
                    // mode 1 style.
                    if(changeDynamicStyle(1))reqRepaint();
                    else if(changeDynamicStyle(0))
                        reqRepaint();
                }else if(type==DOMEvent.FOCUS){
                    if(changeDynamicStyle(4))
                        reqRepaint();
                }else if(type==DOMEvent.MOUSEOUT||
                        type==DOMEvent.BLUR){
                    // Leaving or blurring resets the document cursor when this style sets one,
                    // that is when cursor is not negative.
                    if(css.cursor>=0){
                        cssLayout.documentGui.setCursor(Cursor.DEFAULT_CURSOR);
                    }
                    if(changeDynamicStyle(0))
                        reqRepaint();
                }
            }else{
                super.applyDynamicStyle(type);
            }
        }
    }
    /**
     * Calculate linebreaks and child offsets
     */
    int calcBreaks(){
        // The right inset applies only to type 0. Each child's ox is its start in this strip; e.g.
        // left inset 6, children 10 and 20, right inset 4 give ox 6 and 16 and totalWidth 40,
        // while numBreaks sums the children's counts.
        int lML=0,lMR=0;
        if(getType()==0){
            lML+=css.margin_left+css.border_left_width+css.padding_left;
            lMR+=css.margin_right+css.border_right_width+css.padding_right;
        }else
            lML+=css.text_indent;
        totalWidth=lML;
        numBreaks=0;
        for(CSSBox b=first;b!=null;b=b.next){
            numBreaks+=b.calcBreaks();
            b.ox=totalWidth;
            totalWidth+=b.totalWidth;
        }
        totalWidth+=lMR;
        return numBreaks;
    }

    /**
     * return linebreaks
     */
    int getBreaks(int[] breaks,int offs){
        // Children write their breaks one after another into breaks from offs, and each batch is
        // shifted by the child's start ofs, subtracting for negative entries so their sign is kept
        // (ofs 6 turns 5 into 11 and -5 into -11); with a left inset a leading 0 from the first
        // child stays 0. The array needs room for numBreaks entries from offs.
        int ox=0;
        if(getType()==0)
            ox+=css.margin_left+css.border_left_width+css.padding_left;
        else ox+=css.text_indent;
        int ofs=ox;
        for(CSSBox b=first;b!=null;b=b.next){
            int nb=b.getBreaks(breaks,offs),
            ss=0;
            if(b==first&&ofs>0&&nb>0){if(breaks[offs+0]==0)ss++;}
            for(int i=ss;i<nb;i++){
                if(breaks[offs+i]>=0)
                breaks[offs+i]+=ofs;
                else breaks[offs+i]-=ofs;
            }
            ofs+=b.totalWidth;
            offs+=nb;
        }
        return numBreaks;
    }


    /**
     * returns descent in the high 16 bits and ascent in the low 16 bits
     */
    int getChunkDescentAscent(int start,int len){
        // A chunk ending inside the left inset reports 0; otherwise the child holding start is
        // found and the chunk is walked child by child until len runs out.
        int ox=0;
        boolean inline=(getType()==0);
        if(inline){
            ox+=css.margin_left+css.border_left_width+css.padding_left;
            if(start+len<=ox)return 0;
        }else{
            ox+=css.text_indent;
            if(start+len<=ox)return 0;
        }
        int max=0,mdesc=0,schar=0;
        CSSBox ch=first;
        int ofs=ox;
        for(;ch!=null;){
            // A zero width child sitting exactly at start counts as holding it.
            if(ofs+ch.totalWidth>start||
                    (ofs==start&&ch.totalWidth==0))break;
            ofs+=ch.totalWidth;ch=ch.next;
        }
        if(ch==null)return 0;
        int cstart=start-ofs;
        // As in paintChildren, the part of the left inset in the chunk is left out.
        if(cstart<0){len+=cstart;cstart=0;}
        int clen=ch.totalWidth-cstart;
        if(clen>len)clen=len;
        // For vertical_align_type 16 the tallest child height, descent plus ascent, is returned as
        // the ascent with descent 0.
        if(inline&&css.vertical_align_type==16){
            int tt=ch.getChunkDescentAscent(cstart,clen);
            max=(tt>>16)+(tt&0xFFFF);
            ofs+=ch.totalWidth;
            ch=ch.next;
            int l=len-clen;
            for(;l>0&&ch!=null;l-=clen,ch=ch.next){
                clen=ch.totalWidth;
                if(clen>l)clen=l;
                tt=ch.getChunkDescentAscent(0,clen);
                if((tt>>16)+(tt&0xFFFF)>max)
                    max=(tt>>16)+(tt&0xFFFF);
                ofs+=clen;
            }
        }else if(inline&&css.vertical_align_type==17){
            // For type 17 the first child's descent is kept and the ascent is the tallest height
            // less it; e.g. first child descent 4, ascent 10 and a later 3 and 20 give descent 4,
            // ascent 19.
            int tt=ch.getChunkDescentAscent(cstart,clen);
            mdesc=tt>>16;
            max=mdesc+(tt&0xFFFF);
            ofs+=ch.totalWidth;
            ch=ch.next;
            int l=len-clen;            
            for(;l>0&&ch!=null;l-=clen,ch=ch.next){
                clen=ch.totalWidth;
                if(clen>l)clen=l;
                tt=ch.getChunkDescentAscent(0,clen);
                if((tt>>16)+(tt&0xFFFF)>max)
                    max=(tt>>16)+(tt&0xFFFF);
                ofs+=clen;
            }
            max=max-mdesc;
        }else{
            // Otherwise ascent and descent are each the largest over the children in the chunk.
            int tt=ch.getChunkDescentAscent(cstart,clen);
            mdesc=tt>>16;
            schar=tt&0xFFFF;
            ofs+=ch.totalWidth;
            ch=ch.next;
            int l=len-clen;
            for(;l>0&&ch!=null;l-=clen,ch=ch.next){
                clen=ch.totalWidth;
                if(clen>l)clen=l;
                tt=ch.getChunkDescentAscent(0,clen);
                if((tt&0xFFFF)>schar)schar=(tt&0xFFFF);
                if(mdesc<(tt>>16))mdesc=(tt>>16);
                ofs+=clen;
            }
            max=schar;
        }
        // Descent goes in the high 16 bits, so both values must fit in 16 bits for callers to
        // split them.
        return (mdesc<<16)+max;
    }


    /**
     * Chunk paint of inline
     */
    void paintChunk(Graphics os,
            int start,int len,int ascent,int descent){

        if(!isVisible())return;

        int ox=0,oy=0;
        if(css.position==125){
            if(css.left!=CSSAttribs.AUTO)ox=css.left;
            if(css.right!=CSSAttribs.AUTO)oy=css.top;
            if(ox==0&&css.right!=CSSAttribs.AUTO)ox=-css.right;
            if(oy==0&&css.bottom!=CSSAttribs.AUTO)oy=-css.bottom;
        }
        Rectangle r=os.getClipBounds();
        int par_x=start,
        par_w=len;
        // The first chunk starts its background after the left margin and the last chunk stops
        // before the right margin.
        if(start==0){
            par_x=css.margin_left;
            par_w-=par_x;
        }
        if(start+len==totalWidth){
            par_w-=css.margin_right;
        }
        // The border box reaches above by top padding and border and below by bottom padding and
        // border, around the ascent plus descent line height.
        int par_y=-css.padding_top-css.border_top_width,
        par_h=-par_y+ascent+descent+
        css.padding_bottom+css.border_bottom_width;
        paintBackground(os,r,par_x,0,par_w,ascent+descent,0);
        // The left border is drawn only on the chunk starting at 0 and the right only on the chunk
        // ending at totalWidth, so a box split over lines draws each side once.
        paintBorders(os,r,par_x,par_y,par_w,par_h,
                css.border_top_width>0&&
                css.border_top_style!=CSSLookup.K_NONE,
                css.border_bottom_width>0&&
                css.border_bottom_style!=CSSLookup.K_NONE,
                css.border_left_width>0&&
                css.border_left_style!=CSSLookup.K_NONE&&start==0,
                css.border_right_width>0&&
                css.border_right_style!=CSSLookup.K_NONE&&start+len==totalWidth);
        paintChildren(os,start,len,ascent,descent);
    }

    protected void paintChildren(Graphics os,
            int start,int len,int ascent,int descent){
        // Trims len by the right inset when the chunk reaches the end and by the left inset when
        // it starts at 0, skips children lying wholly before start, then paints the first child
        // from its inner offset and later ones from 0 until len runs out.
        int ox=0,
        or=0;
        if(getType()==0){
            ox+=css.margin_left+css.border_left_width+css.padding_left;
            or+=css.margin_right+css.border_right_width+css.padding_right;
            if(start+len<=ox)return;//eliminate invisible (0 width) boxes
        }else{
            ox+=css.text_indent;
            if(start+len<=ox)return;
        }
        if(start+len==totalWidth)len-=or;
        if(start==0)len-=ox;
        //
        CSSBox ch=first;
        int ofs=ox;
        for(;ch!=null&&ofs+ch.totalWidth<=start;){
            ofs+=ch.totalWidth;
            ch=ch.next;
        }
        if(ch==null)return;
        int cstart=start-ofs;
        if(cstart<0)cstart=0;
        int clen=ch.totalWidth-cstart;
        if(clen>len)clen=len;
        OutlinePainter opaint=
            cssLayout.outlinePainter;
        // Graphics and outline painter are both moved to the child's start and back again, so each
        // child paints in its own coordinates.
        os.translate(ofs,0);
        opaint.translate(ofs,0);
        ch.paintChunk(os,cstart,clen,ascent,descent);
        os.translate(-ofs,0);
        opaint.translate(-ofs,0);
        ofs+=ch.totalWidth;
        ch=ch.next;
        for(int l=len-clen;l>0&&ch!=null;l-=clen,ch=ch.next){
            clen=ch.totalWidth;
            if(clen>l)clen=l;
            os.translate(ofs,0);
            opaint.translate(ofs,0);
            ch.paintChunk(os,0,clen,ascent,descent);
            os.translate(-ofs,0);
            opaint.translate(-ofs,0);
            ofs+=clen;
        }
    }
}
