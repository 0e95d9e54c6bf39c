/*
 * Keeps a key and five int registers. Reads outside 0 to 4 return -1, and writes at index 5 or
 * above are ignored.
 */
package rpg.extend.script;

public class ScriptRegisters
{
  private int key;
  
  private int[] registers;
  
  public ScriptRegisters(int key)
  {
    this.key = key;
    this.registers = new int[5];
  }
  
  public void setRegister(int regIndex, int value) {
    if (regIndex < 5) {
      this.registers[regIndex] = value;
    }
  }
  
  public int getRegister(int regIndex) {
    if ((regIndex >= 0) && (regIndex < 5)) {
      return this.registers[regIndex];
    }
    return -1;
  }
}
