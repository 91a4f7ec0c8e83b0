import java.awt.AWTEvent;
import java.awt.Toolkit;

class MouseTracer extends ButtonTracer {
    MouseTracer (Toolkit tk) {
        // 501 and 502 are the AWT mouse pressed and released event ids.
        pressed = 501; released = 502;
        mask = 5120;
        tk.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
    }

}
