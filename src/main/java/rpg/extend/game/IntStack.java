/*
 * A fixed-capacity stack of ints. top indexes the last pushed value and is -1 when empty; callers
 * must stay within capacity, or the array index throws.
 */
package rpg.extend.game;

class IntStack {
    private int[] stack;
    private int top;

    public IntStack(int size) {
        stack = new int[size];
        clear();
    }

    public final int pop() {
        return stack[top--];
    }

    public final void push(int value) {
        stack[++top] = value;
    }

    public final void clear() {
        top = -1;
    }
}
