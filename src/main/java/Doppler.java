/*
 * Animates a point source moving right while it emits circular wavefronts, drawn through two
 * offscreen images. clear() paints the static background into bgImage: the three parameter arrows,
 * their labels and the start dot. Each update() copies bgImage into fgImage, adds the circles, the
 * moving source and the ruler, then draws the result below the button strip. A low-priority thread
 * calls advanced() about every 50 ms while running, which grows the source position sc and the
 * leading wave radius wc. Mouse handlers drag the arrow tips to set Vw, Vs and waveLength, which
 * restarts the run, drag the ruler, or toggle running with a plain click.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class Doppler extends Applet implements  Runnable

{  int  yOffset = 40;
   String   tField = "";
   double time = 0;
   double ts=0;
   Dimension   area;
   Image       bgImage, fgImage;
   Graphics    gb, g;
   Color bgColor = Color.cyan;
   String rts;
   /**
    * Button labels, the time prefix and the arrow captions; init() replaces each one with the
    * applet parameter of the same name when that parameter is given.
    */
   String[] STR = {
                  "Reset", "Start", "Time", "waveSpeed", "sourceSpeed", "wavelength"};
   int xx, yy;

   boolean     running = false;
   Thread      animThread;
   long        startTime = 0;
   long        lastTime;
   long        delay = 50;
   long delta;

   boolean  rightClick=false;
   boolean  dragLine = false;
   int dragging=0;

   int  ox,oy;
   int  xs,ys;
   int ddx;
   boolean  moving=false, cursor=false;

   int  xt,yt;
   FontMetrics    fm;

   int            chy;
   int            size = 2;
   int            size2 = 2 * size;

   int            x0, y0;
   int            height = 45;

   int  count,cycle;
   int Vw,Vs;
   int  waveLength;

   double  sc,wc;
   double  Vcst;
   int wsx, wsy,ssx, ssy;
   int  wlx, wly;
   int xmax;
   int  rax,ry,rbx,rc;

   Color[] c = {Color.blue, Color.gray, Color.darkGray};
   double dx;
   int    len = 3;

   public void init()
   {
      for (int i = 0; i < STR.length; i++)
         if ((rts = getParameter(STR[i])) != null)
            STR[i] = rts;

      Container p = new Panel();
      p.add(new Button(STR[0]));
      p.add(new Button(STR[1]));
      add("North", p);

      // The drawing area leaves out the top yOffset pixels, where the button panel sits.
      area = size();
      area.height -= yOffset;
      reset();
      setBackground(bgColor);
   }

   public boolean action(Event evt, Object arg)
   {
      if (evt.target instanceof Button)
      {
         String label = (String)arg;
         // Buttons are matched by their label text, so STR[0] and STR[1] must stay distinct after
         // parameters replace them.
         if (label.equals(STR[0]))
            reset();
         else if (label.equals(STR[1])) {
            clear();
            running = true;
         }
      }
      return true;
   }

   void reset(){
      Vs = 40;
      Vw = 80;
      waveLength = 20;

      wlx = ssx = wsx = 120;
      wsy = 10;
      ssy = wsy+15;
      wly = ssy+15;

      clear();
   }

   String d2String(double d){
      // Truncates toward zero at two decimals: 3.14159 becomes 314, then 3.14.
      String s = String.valueOf((float)((int)(d*100)/100.0));
      if (s.indexOf(".") ==-1) return s+".0";
      else                     return s;
   }

   public void start()
   {
      if (animThread == null)
      {
         animThread = new Thread(this);
         animThread.start();
      }
      // Sets the base of the tick schedule; run() adds delay to startTime on each pass, so sleeps
      // aim at fixed 50 ms ticks and get shorter when a frame runs late.
      lastTime = startTime = System.currentTimeMillis();
      time = 0;
   }

   public void stop()
   {
      // With animThread null, the run loop's condition fails and the thread ends after its current
      // sleep.
      animThread = null;
      running = false;
   }

   public void run()
   {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      while (Thread.currentThread() == animThread)
      {
         // delta is the real elapsed time, so simulated time follows the wall clock even when
         // ticks slip.
         delta = System.currentTimeMillis() - lastTime;
         lastTime += delta;

         if (running)
              advanced(delta/1000.0);

         startTime += delay;
         try {
                 // Math.max keeps the sleep from going negative when the loop is behind schedule.
                 Thread.sleep(Math.max(0, startTime - System.currentTimeMillis()));
         }
         catch (InterruptedException e) {
                 break;
         }
      }
   }

   synchronized void advanced(double dt) {

       time += dt;
       // Once the source passes xmax, the run stops and a path line and the dt/dx summary go into
       // bgImage, so they stay on every frame until the next clear().
       if (sc > xmax) {
          running = false;
          gb.setColor(Color.lightGray);
          gb.drawLine(0, y0, area.width, y0);
          gb.setColor(Color.blue);
          gb.drawString("dt="+d2String(dx/Vs)+", dx="+d2String(dx), 5, area.height - 5);
       }
       else {
          // sc is the source's x in pixels and wc is the radius of the first wavefront; both grow
          // linearly with dt.
          sc += Vs * dt;
          wc += Vw *dt;
       }
       repaint();
   }

   public boolean mouseDown(Event evt, int x, int yo)
   {
           int y;
           // y is measured from the top of the drawing area, and presses on the button strip are
           // ignored.
           if ((y = yo-yOffset) < 0) return false;
           if (evt.modifiers == Event.META_MASK) rightClick=true;
           else rightClick=false;

           // A press within 10 px of an arrow tip picks 1 to 3, and one on the ruler's row near
           // its left end, right end or centre picks 4 to 6.
           if (Math.sqrt((x-wsx-Vw)*(x-wsx-Vw)+(y-wsy)*(y-wsy))<10) dragging = 1;
           else if (Math.sqrt((x-ssx-Vs)*(x-ssx-Vs)+(y-ssy)*(y-ssy))<10) dragging = 2;
           else if (Math.sqrt((x-wlx-waveLength)*(x-wlx-waveLength)+(y-wly)*(y-wly))<10) dragging = 3;
           else if (Math.abs(y - ry) < size) {
                if (Math.abs(x - rax) < size) dragging = 4;
                else if (Math.abs(x - rbx) < size) dragging = 5;
                else if (Math.abs(x - rc) < size) dragging = 6;
           }
           else dragging = 0;

           // ox,oy keep the press point for the dx/dy readout and the guide line, while xs,ys
           // follow the latest drag point.
           xs = ox = x;
           ys = oy = y;
      return true;
   }

   public boolean mouseDrag(Event evt, int x, int yo)
   {
      int y = yo-yOffset;
      dragLine = true;
      // The x > origin checks keep Vw, Vs and waveLength at 1 or more, so the division in update()
      // never sees zero.
      if (dragging == 1 && x > wsx) Vw  = x-wsx;
      else if (dragging == 2 && x > ssx) Vs = x-ssx;
      else if (dragging == 3 && x > wlx) waveLength = x-wlx;
      else if (dragging == 4) {
         rax = x;
         ry = y;
         rc = (rax+rbx)/2;
      }
      else if (dragging == 5) {
         rbx = x;
         ry = y;
         rc = (rax+rbx)/2;
      }
      else if (dragging == 6) {
         // A centre drag moves both ends by the step since the last event, so the ruler keeps its
         // length.
         ddx = x-xs;
         rax += ddx;
         rbx += ddx;
         rc += ddx;
         ry = y;
      }
      xs = x;
      ys = y;
      // Arrow drags repaint the background so it shows the new value, while ruler drags only need
      // a new frame.
      if (dragging>0 && dragging < 4) clear();
      else repaint();

      writeText(x, y);
      return true;
   }

   void writeText(int x, int y)
   {
      // Shows the angle from the source to the pointer in degrees; scaling by 1800/PI and then
      // dividing by 10 keeps one decimal.
      if (rightClick)  tField = "angle="+ String.valueOf((int)(Math.atan((y0-y)/(sc-x))*1800/Math.PI)/10.0);
      else if (dragging < 4) tField = "dx=" + String.valueOf(x - ox) + ", dy=" + String.valueOf(oy - y);
      else if (dragging>0)   tField = "x=" + String.valueOf(x -x0) + ", y=" + String.valueOf(y0-y);
   }

   public synchronized boolean mouseUp(Event evt, int x, int yo)
   {
      if (yo-yOffset < 0) return false;

      // A plain click toggles pause and any other drag pauses, but after an arrow drag the run
      // restarts from x0.
      if (dragging == 0) running = !running;
      else  running = false;
      if (dragging>0 && dragging<4) {
         sc = x0;
         wc = 0;
         time = 0;
         running = true;
      }
      dragging = 0;
      dragLine = false;
      repaint();
   return true;
   }

   public boolean mouseMove(Event evt, int x, int y)
   {
      xt = x;
      yt = y;
      // cursor tells update() to reuse the last frame and add only the readout and a crosshair.
      if (!dragLine && yt >= yOffset) {
          int yp = yt - yOffset;
          tField = "x=" + String.valueOf(xt-x0) + ", y=" + String.valueOf(y0-yp);
          cursor = true;
          repaint();
          return true;
      }
   return true;
   }

   synchronized void clear(){
       // The images and the ruler's first position are made only on the first call, so later calls
       // keep the ruler where it was dragged.
       if (g == null) {
           bgImage = createImage(area.width, area.height);
           gb = bgImage.getGraphics();
           fgImage = createImage(area.width, area.height);
           g = fgImage.getGraphics();

           fm = gb.getFontMetrics();
           chy = fm.getHeight();

           // y0, the source's path, is centred in the space below a band of height pixels used by
           // the arrows.
           y0 = (area.height+height)/2;
           rax = 10;
           rbx = rax+20;
           ry = height+20;
       }
       rc = (rax+rbx)/2;

       gb.setColor(bgColor);
       gb.fillRect(0, 0, area.width, area.height);

       gb.setColor(Color.black);

       x0 = 10;
       // The run stops at four fifths of the width.
       xmax = area.width-area.width/5;

       drawHArrow(wsx, wsy, Vw, Color.white);
       drawHArrow(ssx, ssy, Vs, Color.white);
       drawHArrow(wlx, wly, waveLength, Color.white);

       sc = x0;
       wc = 0;
       time = 0;

       init_plot();
   }

   void init_plot() {
       gb.setColor(Color.black);
       gb.drawString(STR[3], 1, wsy);
       gb.drawString(STR[4], 1, ssy);
       gb.drawString(STR[5], 1, wly);
       drawHArrow(wsx, wsy, Vw, Color.black);
       drawHArrow(ssx, ssy, Vs, Color.black);
       drawHArrow(wlx, wly, waveLength, Color.black);

       gb.fillOval((int)sc-size, y0-size, size2, size2);

       repaint();
   }

   void drawHArrow(int x, int y, double l, Color c){
       int x1;
       gb.setColor(c);
       gb.drawLine(x, y, x1=x+(int)l, y);
       gb.drawLine(x1, y, x1-3, y+3);
       gb.drawLine(x1, y, x1-3, y-3);
       gb.drawString(String.valueOf(l), x1+5, y);
   }

   void drawCircle(int x, int y, int r) {
      if (r < 0) return;
      g.drawOval(x-r, y-r, 2*r, 2*r);

      g.fillOval(x-size, y-size, size2, size2);
      // The radius line is drawn only while the circle stays below the top of the area and the
      // source is slower than the wave.
      if (r < y0 && Vs < Vw)  g.drawLine(x, y, x, y-r);
   }

   public void paint(Graphics g)
   {
      update(g);
   }

   public void update(Graphics g2)
   {
      // xt,yt are window coordinates, so the crosshair is drawn straight on screen without the
      // yOffset shift.
      if (cursor) {
          g2.drawImage(fgImage,0,yOffset,this);
          g2.drawString(tField, area.width/2, yOffset+chy);
          g2.drawLine(xt-len,yt,xt+len,yt);
          g2.drawLine(xt,yt-len,xt,yt+len);
          cursor = false;
          return;
      }
      // Every frame starts from a fresh copy of the background, which erases the last frame's
      // circles.
      g.drawImage(bgImage,0,0,this);

      g.setColor(Color.black);
      g.drawString(STR[2]+d2String(time), area.width - 100, chy);

      g.setColor(Color.red);
      g.fillOval((int)sc-size, y0-size, size2, size2);

      // With Vs=40, waveLength=20, Vw=80 this gives 800/80 = 10 px, the distance
      // the source moves during one wave period.
      dx = (double)Vs*waveLength/Vw;
      // Wavefront i was sent out at x0 + i*dx and has radius wc - i*waveLength: with wc=100 and
      // waveLength=20, i=1 gives 80 and i=5 gives 0, and later ones are negative and skipped by
      // drawCircle.
      double x = x0+dx;
      double i   = 1;
      while (x  < sc){
         g.setColor(Color.gray);
         drawCircle((int)x, y0, (int)(wc-i*waveLength));
         x += dx;
         i += 1.0;
      }
      // The red guide line appears only during a drag that began away from the arrows and the
      // ruler.
      if (sc > x0 && dragLine && dragging == 0) {
          g.setColor(Color.red);
          if (rightClick) g.drawLine((int)sc, y0, xs, ys);
          else g.drawLine(ox, oy, xs, ys);
      }
      g.setColor(Color.red);
      g.drawLine(rax, ry, rbx, ry);
      g.fillOval(rc-size, ry-size, size2, size2);
      g.drawString(String.valueOf(rbx-rax), rax, ry-5);

      g2.drawImage(fgImage,0,yOffset,this);
      g2.drawString(tField, area.width/2, yOffset+chy);
   }
}
