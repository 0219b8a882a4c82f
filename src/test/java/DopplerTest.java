/*
 * Tests a Doppler applet by hosting it in a null-layout Frame whose stub answers getParameter from
 * the params map, then driving it with button actions, AWT 1.0 mouse events and direct calls to
 * advanced(). Every interaction runs on the event thread through invokeAndWait, so each assertion
 * sees the state the handler left. Each test except the d2String one calls open() first, which
 * stops the animation thread so that only advanced() moves time. repaintAll() and shows() then
 * check pixels of the drawn images against text or points drawn at known places.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** Each job of JOBS.md, with Doppler shown in a Frame and started as IcedTea-Web starts it. */
public class DopplerTest {
   /**
    * Must be filled before open(), since the stub reads it on every getParameter call; a missing
    * key gives null.
    */
   final Map<String, String> params = new HashMap<>();
   final Frame frame = new Frame();
   Doppler a;

   /** Opens Doppler as the host does, then takes the host's stop(): the test alone moves time. */
   void open() throws Exception {
      a = new Doppler();
      a.setStub(new AppletStub() {
         public boolean isActive() { return true; }
         public URL getDocumentBase() { return null; }
         public URL getCodeBase() { return null; }
         public String getParameter(String name) { return params.get(name); }
         public AppletContext getAppletContext() { return null; }
         public void appletResize(int w, int h) {}
      });
      frame.setLayout(null);
      // With the frame's null layout this fixes the applet at 500x300, and the coordinates used in
      // the tests rely on that size.
      a.setBounds(0, 0, 500, 300);
      frame.add(a);
      frame.setSize(500, 300);
      frame.setVisible(true);
      // init() and start() run back to back on the event thread, as a host calls them.
      EventQueue.invokeAndWait(() -> { a.init(); a.start(); });
      // Read before stop(), so the join waits on the thread that start() created, whatever stop()
      // does to the field.
      Thread t = a.animThread;
      a.stop();
      t.join(2000);
   }

   @After
   public void close() {
      // a stays null in tests that never call open(), such as d2StringTruncatesTowardZero.
      if (a != null) a.stop();
      frame.dispose();
   }

   /**
    * Buttons are found by position inside the applet's first component: 0 is Reset and 1 is Start,
    * going by the first test's labels.
    */
   Button button(int i) { return (Button) ((Container) a.getComponent(0)).getComponent(i); }

   void press(int i) throws Exception {
      Button b = button(i);
      // The command is the button's current label, so buttons renamed by parameters go through the
      // same path.
      EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
   }

   /** An AWT 1.0 mouse event at applet coordinates, handled on the event thread. */
   void mouse(int id, int x, int y, int modifiers) throws Exception {
      Event e = new Event(a, 0, id, x, y, 0, modifiers);
      EventQueue.invokeAndWait(() -> a.handleEvent(e));
   }

   void click(int x, int y) throws Exception {
      mouse(Event.MOUSE_DOWN, x, y, 0);
      mouse(Event.MOUSE_UP, x, y, 0);
   }

   void drag(int x1, int y1, int x2, int y2) throws Exception {
      mouse(Event.MOUSE_DOWN, x1, y1, 0);
      mouse(Event.MOUSE_DRAG, x2, y2, 0);
      mouse(Event.MOUSE_UP, x2, y2, 0);
   }

   /** A full repaint on the event thread, and a copy of the frame it drew, safe from later repaints. */
   BufferedImage repaintAll() throws Exception {
      BufferedImage[] copy = new BufferedImage[1];
      EventQueue.invokeAndWait(() -> {
         // update() is called directly rather than through repaint(), so drawing has finished
         // before invokeAndWait returns.
         a.update(a.getGraphics());
         BufferedImage fg = (BufferedImage) a.fgImage;
         // copyData(null) gives the copy its own raster, so later drawing into fgImage leaves it
         // unchanged.
         copy[0] = new BufferedImage(fg.getColorModel(), fg.copyData(null), false, null);
      });
      return copy[0];
   }

   static boolean is(Image i, int x, int y, Color c) {
      // Alpha is masked off, so only the RGB channels are compared.
      return (((BufferedImage) i).getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff);
   }

   /** Whether, in the box of text drawn at (x, y), img holds colour c just where drawString puts it. */
   boolean shows(Image img, String text, int x, int y, Color c) {
      // The text is drawn alone on a scratch image with gb's font. Inside the glyphs' pixel box,
      // each pixel must have colour c in both images or in neither, so any other mark inside that
      // box also makes it fail.
      Image e = a.createImage(a.area.width, a.area.height);
      Graphics g = e.getGraphics();
      g.setFont(a.gb.getFont());
      g.setColor(c);
      g.drawString(text, x, y);
      Rectangle r = g.getFont().createGlyphVector(((Graphics2D) g).getFontRenderContext(), text).getPixelBounds(null, x, y);
      for (int i = r.x; i < r.x + r.width; i++)
         for (int j = r.y; j < r.y + r.height; j++)
            if (is(e, i, j, c) != is(img, i, j, c)) return false;
      return true;
   }

   @Test
   public void opensWithButtonsArrowsRulerAndSource() throws Exception {
      open();
      Image fg = repaintAll();
      assertEquals("Reset", button(0).getLabel());
      assertEquals("Start", button(1).getLabel());
      assertTrue(shows(a.bgImage, "waveSpeed", 1, a.wsy, Color.black));
      assertTrue(shows(a.bgImage, "80.0", a.wsx + 85, a.wsy, Color.black));
      assertTrue(shows(a.bgImage, "40.0", a.ssx + 45, a.ssy, Color.black));
      assertTrue(shows(a.bgImage, "20.0", a.wlx + 25, a.wly, Color.black));
      assertTrue(shows(fg, "20", a.rax, a.ry - 5, Color.red));
      assertTrue(is(fg, a.x0, a.y0, Color.red));
      assertTrue(shows(fg, "Time0.0", a.area.width - 100, a.chy, Color.black));
   }

   @Test
   public void startRunsTheSourceAndSpreadsTheWaves() throws Exception {
      open();
      press(1);
      assertTrue(a.running);
      // Moves the model one second without the animation thread.
      a.advanced(1.0);
      Image fg = repaintAll();
      // The readout later puts x0 at 10 (pointer at 110 reads x=100), so with Vs 40 the source is
      // at 10 + 40·1 = 50.
      assertEquals(50.0, a.sc, 1e-9);
      // The first wave left x=20 after 0.25 s, so its radius is now 60 and its right edge at x=80.
      assertTrue(is(fg, 80, a.y0, Color.gray));
      assertTrue(shows(fg, "Time1.0", a.area.width - 100, a.chy, Color.black));
   }

   @Test
   public void runHaltsAtFourFifthsWithAxisAndSummary() throws Exception {
      open();
      press(1);
      // The loop is capped at 100 half-second steps, so a run that never halts fails instead of
      // hanging; it repaints after each step as the host would.
      for (int i = 0; a.running && i < 100; i++) {
         a.advanced(0.5);
         repaintAll();
      }
      assertFalse(a.running);
      assertTrue(a.sc > a.xmax);
      assertTrue(is(a.bgImage, a.area.width - 1, a.y0, Color.lightGray));
      assertTrue(shows(a.bgImage, "dt=0.25, dx=10.0", 5, a.area.height - 5, Color.blue));
   }

   @Test
   public void resetPutsBackTheValues() throws Exception {
      open();
      // These drags stretch the wave-speed, source-speed and wavelength arrows, so Reset has to
      // undo all three.
      drag(200, 50, 320, 50);
      drag(160, 65, 200, 65);
      drag(140, 80, 150, 80);
      press(0);
      assertEquals(80, a.Vw);
      assertEquals(40, a.Vs);
      assertEquals(20, a.waveLength);
      assertEquals(a.x0, a.sc, 0);
      // The pixel at x=300 on the wave-speed row is background again, so the stretched arrow was
      // erased.
      assertTrue(is(a.bgImage, 300, a.wsy, a.bgColor));
   }

   @Test
   public void plainClickPausesAndGoesOnButNotInTheButtonStrip() throws Exception {
      open();
      press(1);
      // (300, 250) lies below the button strip, while (50, 20) lies inside it.
      click(300, 250);
      assertFalse(a.running);
      click(300, 250);
      assertTrue(a.running);
      click(50, 20);
      assertTrue(a.running);
   }

   @Test
   public void draggingAnArrowTipSetsItsValueAndRestarts() throws Exception {
      open();
      mouse(Event.MOUSE_DOWN, 160, 65, 0);
      mouse(Event.MOUSE_DRAG, 180, 65, 0);
      // A 20 px drag of the tip raises Vs by 20, from 40 to 60.
      assertEquals(60, a.Vs);
      assertEquals("dx=20, dy=0", a.tField);
      assertTrue(shows(a.bgImage, "60.0", a.ssx + 65, a.ssy, Color.black));
      mouse(Event.MOUSE_UP, 180, 65, 0);
      assertTrue(a.running);
      assertEquals(a.x0, a.sc, 0);
   }

   @Test
   public void arrowTipRules() throws Exception {
      open();
      // Left of its arrow's start a tip leaves the value as it was.
      drag(140, 80, 100, 80);
      assertEquals(20, a.waveLength);
      // A source that moves less than a pixel a period keeps its true step, not a zero one
      // that would never move the emission points past it.
      drag(160, 65, 121, 65);
      // The 39 px pull takes Vs from 40 to 1, and the step is then Vs·dt = 1·0.25 = 0.25.
      assertEquals(1, a.Vs);
      repaintAll();
      assertEquals(0.25, a.dx, 1e-9);
   }

   @Test
   public void rulerEndsSetItsLengthAndItsMiddleMovesIt() throws Exception {
      open();
      // Mouse y is 40 more than drawing y (the ruler at ry 65 is grabbed at 105); dragging the
      // right end 40 px takes the length from 20 to 60.
      drag(30, 105, 70, 105);
      assertEquals(60, a.rbx - a.rax);
      assertEquals("x=60, y=" + (a.y0 - 65), a.tField);
      // Grabbing the middle shifts both ends by (10, 20): rax 10→20, rbx 70→80, ry 65→85.
      drag(40, 105, 50, 125);
      assertEquals(20, a.rax);
      assertEquals(80, a.rbx);
      assertEquals(85, a.ry);
      // The left end goes from 20 to 0, taking the length from 60 to 80, and its label is drawn at
      // (rax, ry−5) = (0, 80).
      drag(20, 125, 0, 125);
      assertEquals(80, a.rbx - a.rax);
      Image fg = repaintAll();
      assertTrue(shows(fg, "80", 0, 80, Color.red));
   }

   @Test
   public void pointerReadoutMeasuresFromTheSourceStart() throws Exception {
      open();
      // After the 40 px offset the readout's y counts up from y0, so this point reads y=50.
      mouse(Event.MOUSE_MOVE, 110, 40 + a.y0 - 50, 0);
      assertEquals("x=100, y=50", a.tField);
      repaintAll();
      // y=20 lies in the button strip: the readout keeps its last value and the cursor flag is
      // cleared.
      mouse(Event.MOUSE_MOVE, 110, 20, 0);
      assertEquals("x=100, y=50", a.tField);
      assertFalse(a.cursor);
   }

   @Test
   public void draggingOnEmptyGroundMeasuresAndTheRightButtonGivesTheAngle() throws Exception {
      open();
      press(1);
      a.advanced(1.0);
      mouse(Event.MOUSE_DOWN, 200, 240, 0);
      mouse(Event.MOUSE_DRAG, 250, 220, 0);
      assertEquals("dx=50, dy=20", a.tField);
      Image fg = repaintAll();
      // (225, 190) is the midpoint of the measuring line, whose ends are (200, 200) and (250, 180)
      // in drawing coordinates.
      assertTrue(is(fg, 225, 190, Color.red));
      mouse(Event.MOUSE_UP, 250, 220, 0);
      // From the source at (50, y0) to 100 px right of it and 100 px up.
      mouse(Event.MOUSE_DOWN, 300, 140, Event.META_MASK);
      mouse(Event.MOUSE_DRAG, 150, 40 + a.y0 - 100, Event.META_MASK);
      assertEquals("angle=-45.0", a.tField);
      fg = repaintAll();
      // Midpoint of the angle line from (50, y0) to (150, y0−100).
      assertTrue(is(fg, 100, a.y0 - 50, Color.red));
   }

   @Test
   public void parametersRenameTheLabelsAndTheButtonsStillWork() throws Exception {
      params.put("Reset", "Neu");
      params.put("Start", "Los");
      params.put("Time", "Zeit");
      params.put("waveSpeed", "Welle");
      open();
      assertEquals("Neu", button(0).getLabel());
      assertEquals("Los", button(1).getLabel());
      assertTrue(shows(a.bgImage, "Welle", 1, a.wsy, Color.black));
      press(1);
      assertTrue(a.running);
      a.advanced(1.0);
      press(0);
      Image fg = repaintAll();
      assertEquals(a.x0, a.sc, 0);
      assertTrue(shows(fg, "Zeit0.0", a.area.width - 100, a.chy, Color.black));
   }

   @Test
   public void hostStopEndsTheThreadAndTheRunAndStartBeginsANewOne() throws Exception {
      open();
      // This start() keeps its animation thread, so time moves in real time here.
      EventQueue.invokeAndWait(a::start);
      Thread t = a.animThread;
      press(1);
      // Polls for up to about 5 s until the thread has advanced time.
      for (int i = 0; a.time == 0 && i < 500; i++) Thread.sleep(10);
      assertTrue(a.time > 0);
      EventQueue.invokeAndWait(a::stop);
      t.join(2000);
      assertFalse(t.isAlive());
      assertFalse(a.running);
      EventQueue.invokeAndWait(a::start);
      assertNotSame(t, a.animThread);
      assertTrue(a.animThread.isAlive());
   }

   @Test
   public void d2StringTruncatesTowardZero() {
      Doppler d = new Doppler();
      // Cuts to two decimals without rounding, so −2.567 gives −2.56 rather than −2.57, and a
      // whole 3 prints as "3.0".
      assertEquals("2.56", d.d2String(2.567));
      assertEquals("-2.56", d.d2String(-2.567));
      assertEquals("3.0", d.d2String(3));
   }
}
