/*
 * Supplies the event code that LogoScreen polls each frame in its subtitle state.
 */
package rpg.extend.gLogo;

public interface LogoStage {

    public int getStage();
}
