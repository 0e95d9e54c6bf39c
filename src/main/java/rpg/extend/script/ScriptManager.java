/*
 * Holds at most one running ScriptExecutor as a process-wide singleton. start succeeds only while
 * no script is held, update and dispatch do nothing without one, and clear or reset drop it so
 * that the next start can succeed.
 */
package rpg.extend.script;

public class ScriptManager {
  private static ScriptManager instance = null;
  
  private ScriptExecutor runner;
  
  public static final ScriptManager getInstance() {
    if (instance == null)
      instance = new ScriptManager();
    return instance;
  }
  
  private ScriptManager() {}
  
  // only one script runs at a time
  public final boolean start(ScriptCommand[] script, ScriptRunner scriptListener) {
    if (this.runner == null) {
      this.runner = new ScriptExecutor(script, scriptListener);
      return true;
    }
    return false;
  }
  
  public final boolean isRunning() {
    return this.runner != null;
  }
  
  public final void update() {
    if (this.runner != null)
    {
      this.runner.update();
    }
  }
  
  /**
   * Calls the executor without a null check, so it needs a running script.
   */
  public final void dispatchEnd(int scriptId) {
    this.runner.dispatchEnd(scriptId);
  }
  
  public final void dispatch(ScriptRunner scriptListener) {
    if (this.runner != null)
    {
      this.runner.dispatch(scriptListener);
    }
  }
  
  public final void clear()
  {
    this.runner = null;
  }
  
  public final void reset() {
    this.runner = null;
  }
}
