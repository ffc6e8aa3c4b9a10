package ext.core.event;

/**
 * Stand-in for the billing SDK's callback interface (the SDK cannot be had): the order screen calls
 * onStop when the order finishes and onReset when it is left without an order.
 */
public interface Listener {
    void onStop();

    void onReset();
}
