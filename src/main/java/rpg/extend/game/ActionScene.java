/*
 * Battle actor whose move check acts only on frame 0: once checkScene passes, it records the
 * scene's focus id for its slot in BattleConfig and returns the result of runScript.
 */
package rpg.extend.game;

import module.ekernel.animation.Animation;
import rpg.basic.scene.SceneEvent;

public class ActionScene extends BattleActor
{
	public ActionScene(int i, Animation a)
	{
		super(i, a); // 构造
	}
	
	public boolean loadData(SceneEvent event)
	{
		super.loadData(event);
		return true;
	}
	
	protected boolean canMove() // 检查场景
	{
		switch(this.frameIndex)
		{
			case 0:
				if(this.checkScene())
				{
					BattleConfig.markInfo(this.scene.getFocusId(), slot);
					return this.runScript();
				}
				break;
			default:
				break;
		}
		return false;
	}

}
