package ice.storm;

/**
 * Holder for the viewport specific graphic tools that a client attaches with
 * Viewport.setGuiParams; the storm itself reads nothing from it.
 */
public class ViewportGuiParams {
}
