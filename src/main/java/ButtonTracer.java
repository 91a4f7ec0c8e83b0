import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;

/**
 * Keeps whether one of the traced buttons is held; the subclass sets the event ids and the
 * modifier-ex mask of the traced buttons.
 */
class ButtonTracer implements AWTEventListener {
    int pressed, released, mask;
    boolean held = false;

    public void eventDispatched(AWTEvent event) {
        if (event.getID() == pressed || event.getID() == released) {
            // The modifiers after the event are used, so releasing one of two held buttons leaves
            // held true.
            held = (((InputEvent) event).getModifiersEx() & mask) != 0;
        }
    }
}
