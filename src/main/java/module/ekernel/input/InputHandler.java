package module.ekernel.input;

/**
 * Marker for an object that handles input; GameController stores one and never calls it.
 */
public interface InputHandler {
}
