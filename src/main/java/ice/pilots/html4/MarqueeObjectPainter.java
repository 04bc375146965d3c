/*
 * Moves the parent element's inner text across an object box, driven by a thread that calls
 * displayNext every 100 ms and asks the box to repaint. setBox reads behaviour, text, font, colour
 * and size; setPainterSize then sets the baseline and starts the thread once. The thread ends when
 * displayNext returns false, after a slide finishes or after setBox(null).
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class MarqueeObjectPainter implements ObjectPainter{
	//
	private static class Timer extends Thread{
		private MarqueeObjectPainter anim;
		private int interval;
		//
		public Timer(MarqueeObjectPainter anim,int interval){
			this.anim=anim;
			this.interval=interval;
		}
		//
		public void run(){
			boolean b=true;
			while(b){
				long time1=System.currentTimeMillis();
				b=anim.displayNext();
				long time2=System.currentTimeMillis();
				// Sleeps only for what is left of the interval after displayNext, so steps stay
				// near one per interval.
				long sleep=time1+interval-time2;
				if(sleep>0){
					try{
						Thread.sleep(sleep);
					}catch(InterruptedException e){
					}
				}
			}
		}
	}
	//
	private static final int delay=100;
	//
	private static final int SCROLL		=0;
	private static final int ALTERNATE	=1;
	private static final int SLIDE		=2;
	//
	private ObjectBox box;
	private int width,height; // screen width/height
	private int prefWidth,prefHeight;
	//
	private int behavior=SCROLL;
	private Font font;
	private FontMetrics fm;
	private Color textcolor;
	//
	private String text;
	//
	private boolean running=false,done=false;
	private int textLength=-1;
	private int _x,_y;
	private int _dx=-2;
	//
	private void init(){
		DElement e=(DElement)box.parentBox.getDomNode();
		String behave=e.getAttribute("behavior");
		// Both spellings are read; values other than alternate and slide keep the default scroll.
		if(behave==null)behave=e.getAttribute("behaviour");
		if(behave!=null){
			if(behave.equalsIgnoreCase("alternate"))behavior=ALTERNATE;
			else if(behave.equalsIgnoreCase("slide"))behavior=SLIDE;
		}
		text=e.getInnerText();
		font=box.css.getFont();
		fm=box.css.getFontMetrics();
		prefHeight=box.css.height;
		prefWidth=box.css.width;
		textcolor=box.css.color;
		textLength=fm.stringWidth(text);
	}
	//
	public int getPrefWidth(){
		return prefWidth;
	}
	public int getPrefHeight(){
		return prefHeight;
	}
	//
	public void setPainterSize(int w,int h){
		width=w;
		height=h;
		// Baseline is max ascent plus leading plus 1 below the top.
		_y=fm.getMaxAscent()+fm.getLeading()+1;
		// A slide starts at the right edge, at width.
		if(behavior==SLIDE&&width!=0&&!done)_x=width;
		if(!running&&!done){
			running=true;
			(new Timer(this,delay)).start();
		} 
	}
	//
	public void dispose(){
	}
	//
	public void setBox(ObjectBox b){
		this.box=b;
		if(b==null){
			running=false;
			return;
		}
		init();
	}
	//
	public ObjectBox getBox(){
		return box;
	}
	//
	public void setForeground(Color fore){
	}
	//
	public void setBackground(Color back){
	}
	//
	public void draw(Graphics g){
		g=g.create(0,0,width,height);
		if(g.getFont()!=font)g.setFont(font);
		g.setColor(textcolor);
		g.drawString(text,_x,_y);
		g.dispose();
	}
	//
	public void onElementAttrChange(DElement e,DAttr a){
	}
	//
	boolean displayNext(){
		// Moves 2 pixels a step; alternate reverses at an edge, text narrower than the box
		// bouncing inside it and wider text bouncing so it keeps covering the box.
		_x=_x+_dx;
		if(behavior==ALTERNATE){
			if(_dx<0){
				if(textLength<width){
					if(_x<0){
						_dx=-_dx;
						_x=_x+_dx;
					}
				}else{
					if(_x+textLength<width){
						_dx=-_dx;
						_x=_x+_dx;
					}
				}
			}else{
				if(textLength<width){
					if(_x+textLength>width){
						_dx=-_dx;
						_x=_x+_dx;
					}
				}else{
					if(_x>0){
						_dx=-_dx;
						_x=_x+_dx;
					}
				}
			}
		}else if(behavior==SLIDE){
			if(textLength<width){
				if(_x<=0){
					_x=0;
					done=true;
				}
			}else{
				if(_x+textLength<=width){
					_x=width-textLength;
					done=true;
				}
			}
		}else{
			// Scroll jumps back to the right edge once the text has fully left on the left.
			if(_x+textLength<0)_x=width;
		}
		// Returning false ends the timer thread.
		if(running&&!done){
			if(box!=null)box.reqRepaint();
			return true;
		} 
		return false;
	}
}
