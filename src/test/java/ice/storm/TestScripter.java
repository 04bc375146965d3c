/*
 * Implements the Scripter contract without running anything: init keeps the base until dispose
 * clears it, eval stores its viewport and code for tests to inspect and returns null, and the
 * event and timer hooks report false.
 */
package ice.storm;

/** A scripter that only records what it was asked to evaluate. */
public class TestScripter extends Scripter {
    StormBase base;
    Viewport lastView;
    String lastCode;

    public String scripterName() { return "Test"; }
    public void init(StormBase base) { this.base = base; }
    public void dispose() { base = null; }
    public Object eval(Viewport viewport, String code, String resourcename, int firstline) {
        lastView = viewport;
        lastCode = code;
        return null;
    }
    public boolean evalEventHandler(Viewport v, DynamicObject fn, Object event, DynamicObject target) { return false; }
    public boolean evalTimerCode(Viewport viewport, Object code, Object[] args) { return false; }
    public void clearViewport(Viewport viewport) {}
    public void suspend() {}
    public void resume() {}
}
