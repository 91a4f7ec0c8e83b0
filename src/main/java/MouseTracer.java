/*
 * Sets the ButtonTracer fields to mouse press and release with left or right button, then listens
 * to all mouse events.
 */
import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

class MouseTracer extends ButtonTracer {
    MouseTracer (Toolkit tk) {
        pressed = MouseEvent.MOUSE_PRESSED; released = MouseEvent.MOUSE_RELEASED;
        mask = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
        tk.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
    }

}
